package com.vallevel.sync.client.engine.engineclient;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.Map;

/**
 * Collects provider operations of a batch, in sets (one set a sync item), and applies them at
 * commit.
 */
public interface IBatchModeCollector {

	/**
	 * Result of a commit: the real ids that the virtual ids of the inserted sets got, and the error
	 * code of each failed set.
	 */
	public static class BatchModeResult {

		public Map<String, String> mapVirtualIds;

		public Map<String, Integer> cmdErrors;
	}

	int startSet(String setId);

	int startSet();

	int getNextOperationPosition();

	void endSet();

	int addInsert(ContentProviderOperation op);

	void addInsert(Uri uri, ContentValues values);

	void addUpdate(ContentProviderOperation op);

	void addDelete(ContentProviderOperation op);

	BatchModeResult commit();
}
