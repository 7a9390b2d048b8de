// Part of the stand-in for the maker's cloud REST services (see CloudServer): MmService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message store under /mm/user/{userUid}/messages: import (POST), list with type, date range,
 * limit and page token (GET), counts, one message, delete by types and purge. Answers are
 * application/vnd.bridato.message-1.0+json.
 */
public class MmService {

	static final String TYPE = "application/vnd.bridato.message-1.0+json";

	/** Stored messages of each user, by id (JSON as imported, plus "id" and "deleted"). */
	public final Map<String, Map<String, JSONObject>> store = new LinkedHashMap<String, Map<String, JSONObject>>();
	private int next = 1;

	MmService(CloudServer s) {
		String base = "/mm/user/{userUid}/messages";
		s.handle("GET", base + "/counts", this::counts);
		s.handle("POST", base + "/purge", this::purge);
		s.handle("POST", base, this::importMessages);
		s.handle("GET", base, this::list);
		s.handle("DELETE", base, this::delete);
		s.handle("GET", base + "/{messageId}", this::get);
	}

	private Map<String, JSONObject> of(CloudServer.Request r) {
		Map<String, JSONObject> m = store.get(r.var("userUid"));
		if (m == null) {
			m = new LinkedHashMap<String, JSONObject>();
			store.put(r.var("userUid"), m);
		}
		return m;
	}

	private CloudServer.Response importMessages(CloudServer.Request r) throws Exception {
		JSONArray in = new JSONObject(r.text()).getJSONArray("messages");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject m = in.getJSONObject(i);
			String id = "m" + next++;
			m.put("id", id);
			of(r).put(id, m);
			ids.put(id);
		}
		return json(201, new JSONObject().put("imported", in.length()).put("failed", 0).put("ids", ids));
	}

	private List<JSONObject> live(CloudServer.Request r, List<String> types) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : of(r).values()) {
			if (!m.optBoolean("deleted") && (types.isEmpty() || types.contains(m.optString("type")))) {
				out.add(m);
			}
		}
		return out;
	}

	private CloudServer.Response list(CloudServer.Request r) throws Exception {
		List<JSONObject> all = live(r, r.params("type"));
		String filter = r.param("filter");
		long start = time(r.param("startDate"), Long.MIN_VALUE);
		long end = time(r.param("endDate"), Long.MAX_VALUE);
		for (Iterator<JSONObject> it = all.iterator(); it.hasNext();) {
			JSONObject m = it.next();
			long t = m.optLong("sent", m.optLong("received", 0));
			if (t < start || t > end || (filter != null && !m.optString("body").contains(filter))) {
				it.remove();
			}
		}
		int from = r.param("pageToken") == null ? 0 : Integer.parseInt(r.param("pageToken"));
		int limit = r.param("limit") == null ? all.size() : Integer.parseInt(r.param("limit"));
		JSONArray page = new JSONArray();
		for (int i = from; i < all.size() && i < from + limit; i++) {
			page.put(all.get(i));
		}
		JSONObject o = new JSONObject().put("messages", page);
		if (from + limit < all.size()) {
			o.put("nextPageToken", String.valueOf(from + limit));
		}
		return json(200, o);
	}

	private CloudServer.Response counts(CloudServer.Request r) throws Exception {
		JSONObject counts = new JSONObject();
		List<JSONObject> all = live(r, r.params("type"));
		for (JSONObject m : all) {
			counts.put(m.optString("type"), counts.optLong(m.optString("type")) + 1);
		}
		return json(200, new JSONObject().put("counts", counts).put("total", all.size()));
	}

	private CloudServer.Response get(CloudServer.Request r) throws Exception {
		JSONObject m = of(r).get(r.var("messageId"));
		if (m == null || m.optBoolean("deleted")) {
			return json(404, new JSONObject().put("errors", new JSONArray()
					.put(new JSONObject().put("code", "not_found").put("message", "No message " + r.var("messageId")))));
		}
		return json(200, new JSONObject().put("message", m));
	}

	private CloudServer.Response delete(CloudServer.Request r) throws Exception {
		List<JSONObject> l = live(r, r.params("type"));
		for (JSONObject m : l) {
			m.put("deleted", true);
		}
		return json(200, new JSONObject().put("deleted", l.size()));
	}

	private CloudServer.Response purge(CloudServer.Request r) throws Exception {
		int n = 0;
		for (Iterator<JSONObject> it = of(r).values().iterator(); it.hasNext();) {
			JSONObject m = it.next();
			if (m.optBoolean("deleted") && (r.param("id") == null || r.param("id").equals(m.optString("id")))) {
				it.remove();
				n++;
			}
		}
		return json(200, new JSONObject().put("purged", n));
	}

	/** Dates come as yyyy-MM-dd'T'HH:mm:ssZ. */
	private static long time(String s, long dflt) throws Exception {
		return s == null ? dflt : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US).parse(s).getTime();
	}

	private static CloudServer.Response json(int status, JSONObject o) {
		return CloudServer.Response.of(status, TYPE, o.toString());
	}
}
