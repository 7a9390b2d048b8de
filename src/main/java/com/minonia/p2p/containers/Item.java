/*
 * Describes one transferable file by id, path, optional local path, MIME type, status, size,
 * modified date, DRM flag and count, and converts to and from JSON. The public constructors all
 * funnel into the private full constructor, filling unset values with null, false, zero or the
 * current time. Only id, size, mimetype, path, status, modified, drm and count go into JSON, so
 * localPath, index and version do not survive a round trip.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Item implements IJSONConstants {

	private String mimeType;
	private String path;
	private String localPath;

	Date modified;

	public final void setId(String id) {
		this.id = id;
	}

	private String id;
	private int index;
	private long size;
	private String status;
	private int version;
	private boolean drm;
	private int count;

	public Item(String id, String path, String mimeType, String status,
			long size, Date modified) {
		this(id, path, mimeType, status, size, modified, false, 0);
	}

	/**
	 * Used for pending placeholders: MIME type is null and the modified date is the time of
	 * construction.
	 */
	public Item(String id, String path, String status, long size, int nbr) {

		this(id, path, null, status, size, new Date(), false, nbr);

	}		
	

	/**
	 * Note the order: localPath comes before path, and status follows path.
	 */
	public Item(String id, String localPath, String path,
			String status, long size, int count) {

		this(id, path, null, status, size, new Date(), false, count);
		this.localPath = localPath;
	}	
	
	private Item(String id, String path, String mimeType, String status,
			long size, Date modified, boolean drm, int count) {
		this.id = id;
		this.path = path;
		this.mimeType = mimeType;
		this.status = status;
		this.size = size;
		this.modified = modified;
		this.drm = drm;
		this.count = count;
	}

	/**
	 * id, path and size are required; absent keys default to a null MIME type, status pending, the
	 * current time, no DRM and count 0, and drm is true only for the text true in any case.
	 */
	public Item(JSONObject json) throws JSONException {

		this(json.getString("id"), json.getString("path"), json
				.has("mimetype") ? json
				.getString("mimetype") : null, json
				.has("status") ? json.getString("status") : "pending", // default status
				json.getLong("size"), json.has("modified") ? Utils.parseDate(json
						.getString("modified")) : new Date(), json
						.has("drm") ? json.getString("drm").toLowerCase().equals("true")
								: false, json.has("count") ? json.getInt("count")
								: 0);
	}

	public final JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("size", size);
		// A null MIME type is dropped by JSONObject.put, so it reads back as null.
		json.put("mimetype", mimeType);
		json.put("path", path);
		json.put("status", status);
		if (modified != null) {
			json.put("modified", Utils.formatDate(modified));
		}
		json.put("drm", drm ? "true" : "false");
		json.put("count", count);
		return json;
	}

	@Override
	public String toString() {
		String s;
		try {
			s = asJson().toString();
		} catch (JSONException e) {
			s = super.toString();
		}
		return s;
	}

	public final String getId() {
		return id;
	}

	public final String getPath() {
		return path;
	}

	public final String getLocalPath() {
		return localPath;
	}
	
	public final void setPath(String path) {
		this.path = path;
	}

	public final void setLocalPath(String localPath) {
		this.localPath = localPath;
	}	
	
	public final String getMimeType() {
		return mimeType;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public final long getSize() {
		return size;
	}

	public final Date getModified() {
		return modified;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

}
