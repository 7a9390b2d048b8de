package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

/**
 * Contacts export for Android 6 and later without the vCard engine: the platform's own vCard
 * export of every contact into the contacts transfer file.
 */
public class ContactsExtractorMarshmallowCompat extends ContactsLegacyExtractor {

	public ContactsExtractorMarshmallowCompat(final Context context) {
		super(context, context.getCacheDir().getAbsolutePath() + java.io.File.separator
				+ RemoteStorageManager.contactsFileName, "contacts.sync");
	}
}
