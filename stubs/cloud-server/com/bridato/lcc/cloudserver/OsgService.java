// Part of the stand-in for the maker's cloud REST services (see CloudServer): OsgService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object storage under /osg: whole uploads (POST user/{userUid}/objects) and resumable ones
 * (POST user/{userUid}/objects/resumable/create answers a Location; PUT chunks there with
 * Content-Range "start-end/total" and If-Match; GET tells Content-Range "0-last/total" and ETag;
 * HEAD tells the ETag; POST .../finalize with If-Match stores the object). ETags are
 * "SHA256-" + the hex SHA-256 of the bytes held. Stored objects are kept by content token.
 */
public class OsgService {

	/** A stored object. */
	public static class StoredObject {
		public String token;
		public String userUid;
		public String contentType;
		public byte[] data;
		public String checksum;
	}

	private static class Upload {
		String userUid;
		String contentType;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int total = -1;
	}

	public final Map<String, StoredObject> objects = new LinkedHashMap<String, StoredObject>();
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final CloudServer server;
	private int next = 1;

	OsgService(CloudServer s) {
		server = s;
		s.handle("POST", "/osg/user/{userUid}/objects/resumable/create", this::create);
		s.handle("POST", "/osg/user/{userUid}/objects", this::whole);
		s.handle("PUT", "/osg/upload/{id}", this::chunk);
		s.handle("GET", "/osg/upload/{id}", this::status);
		s.handle("HEAD", "/osg/upload/{id}", this::status);
		s.handle("POST", "/osg/upload/{id}/finalize", this::finish);
	}

	private CloudServer.Response whole(CloudServer.Request r) throws Exception {
		String sum = etag(r.body);
		if (r.param("checksum") != null && !r.param("checksum").equalsIgnoreCase(sum)) {
			return CloudServer.Response.of(412, "application/json", "{\"errors\":[{\"code\":\"checksum_mismatch\"}]}");
		}
		return content(201, store(r.var("userUid"), r.header("Content-Type"), r.body));
	}

	private CloudServer.Response create(CloudServer.Request r) {
		String id = "u" + next++;
		Upload u = new Upload();
		u.userUid = r.var("userUid");
		uploads.put(id, u);
		return new CloudServer.Response(201).header("Location", server.getBaseUrl() + "/osg/upload/" + id);
	}

	private CloudServer.Response chunk(CloudServer.Request r) throws Exception {
		Upload u = uploads.get(r.var("id"));
		if (u == null) {
			return new CloudServer.Response(404);
		}
		String ifMatch = r.header("If-Match");
		if (ifMatch != null && !ifMatch.equalsIgnoreCase(etag(u.data.toByteArray()))) {
			return new CloudServer.Response(412);
		}
		String range = r.header("Content-Range");
		int start = Integer.parseInt(range.substring(0, range.indexOf('-')));
		u.total = Integer.parseInt(range.substring(range.indexOf('/') + 1));
		u.contentType = r.header("Content-Type");
		if (start == u.data.size()) {
			u.data.write(r.body);
		}
		return state(200, u);
	}

	private CloudServer.Response status(CloudServer.Request r) throws Exception {
		Upload u = uploads.get(r.var("id"));
		return u == null ? new CloudServer.Response(404) : state(200, u);
	}

	private CloudServer.Response finish(CloudServer.Request r) throws Exception {
		Upload u = uploads.get(r.var("id"));
		if (u == null) {
			return new CloudServer.Response(404);
		}
		byte[] data = u.data.toByteArray();
		if (data.length != u.total || !etag(data).equalsIgnoreCase(r.header("If-Match"))) {
			return CloudServer.Response.of(412, "application/json", "{\"errors\":[{\"code\":\"precondition_failed\"}]}");
		}
		uploads.remove(r.var("id"));
		return content(201, store(u.userUid, u.contentType, data));
	}

	private CloudServer.Response state(int status, Upload u) throws Exception {
		return new CloudServer.Response(status).header("ETag", etag(u.data.toByteArray()))
				.header("Content-Range", "0-" + (u.data.size() - 1) + "/" + u.total);
	}

	private StoredObject store(String userUid, String contentType, byte[] data) throws Exception {
		StoredObject o = new StoredObject();
		o.token = "obj-" + next++;
		o.userUid = userUid;
		o.contentType = contentType;
		o.data = data;
		o.checksum = etag(data);
		objects.put(o.token, o);
		return o;
	}

	private CloudServer.Response content(int status, StoredObject o) throws Exception {
		JSONObject c = new JSONObject().put("checksum", o.checksum).put("contentToken", o.token)
				.put("size", o.data.length).put("contentType", o.contentType).put("link", new JSONArray()
						.put(new JSONObject().put("rel", "self").put("href", server.getBaseUrl() + "/osg/object/" + o.token)));
		return CloudServer.Response.of(status, "application/json", new JSONObject().put("content", c).toString());
	}

	static String etag(byte[] data) throws Exception {
		return "SHA256-" + hex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
