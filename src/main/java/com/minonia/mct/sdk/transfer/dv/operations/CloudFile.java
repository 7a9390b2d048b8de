/*
 * A file reached through the DV service, carrying an id path, a content token and a download URL,
 * and written to and read from JSON under the CLOUDFILE type.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file stored in the cloud.
 */
public class CloudFile extends File {

	private final String idPath;

	private final String contentToken;

	private final String downloadUrl;

	public CloudFile(String path, String idPath, String contentToken, String downloadUrl, long size) {
		super(path);
		this.setSize(size);
		this.idPath = idPath;
		this.contentToken = contentToken;
		this.downloadUrl = downloadUrl;
	}

	public CloudFile(JSONObject jsonObject) throws JSONException {
		super(jsonObject);

		// getString throws JSONException when a key is missing, so all three keys must be present.
		this.idPath = jsonObject.getString("idPathFile");
		this.contentToken = jsonObject.getString("contentToken");
		this.downloadUrl = jsonObject.getString("downloadUrl");
	}

	@Override
	protected final void fillJson(JSONObject jsonObject) throws JSONException {
		super.fillJson(jsonObject);

		// These are the same keys the JSON constructor reads, so fillJson output can rebuild the
		// object.
		jsonObject.put("idPathFile", this.idPath);
		jsonObject.put("contentToken", this.contentToken);
		jsonObject.put("downloadUrl", this.downloadUrl);
	}

	public final String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public final String getType() {
		// Matches the jsonType value that DvRemoteStorageManager.parseStorageObject tests for.
		return "CLOUDFILE";
	}
}
