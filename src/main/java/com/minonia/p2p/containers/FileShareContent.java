/*
 * Process-wide holder, created lazily on the first getInstance call, for the file-share mode flag,
 * the share Intent and the ItemCollection to share; each value stays as last set until replaced.
 */
package com.minonia.p2p.containers;

import android.content.Intent;

public class FileShareContent {

	/**
	 * Starts false; only setFileShareMode changes it.
	 */
	private boolean fileShareMode = false;

	private Intent shareIntent;

	private ItemCollection itemCollection;

	private static FileShareContent instance = null;

	private FileShareContent() {

	}

	public static FileShareContent getInstance() {
		if (instance == null)
			instance = new FileShareContent();

		return instance;
	}

	public final boolean isFileShareMode() {
		return fileShareMode;
	}

	public final void setFileShareMode(boolean fileShareMode) {
		this.fileShareMode = fileShareMode;
	}

	public final void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("FileShareContent {");
		builder.append("isFileShareMode=").append(fileShareMode);
		builder.append(", fileshareIntent=").append(shareIntent);
		builder.append(", itemCollection count=");
		// A null collection prints as empty instead of calling count, so toString works before
		// setItemCollection.
		builder.append(itemCollection == null ? "empty" : itemCollection.count());
		builder.append('}');

		return builder.toString();
	}

	public final ItemCollection getItemCollection() {
		return itemCollection;
	}

	public final void setItemCollection(ItemCollection itemCollection) {
		this.itemCollection = itemCollection;
	}

}
