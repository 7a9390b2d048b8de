// Part of the stand-in for the maker's cloud REST services (see CloudServer): CsService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Share service under /cs (application/vnd.bridato.cloud.share-1.0+xml): sign-in and refresh,
 * shares of a user, members with invitations (each invited member gets an invite key; sending the PIN
 * makes a new one for that invitation), resources, visibility, notifications, accept/decline/leave and
 * the enterprise listing. Listings apply filter ("owned", "shared", else a part of the name), sortBy
 * ("name" or "created", "-" before it for descending), createdAfter/createdBefore and paging.
 * The caller is the user of the "Authorization: Bearer" token answered by auth.
 */
public class CsService {

	static final String TYPE = "application/vnd.bridato.cloud.share-1.0+xml";
	static final String DATE = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** One share. */
	public static class Share {
		public String uid;
		public String owner;
		public String name;
		public String visibility = "private";
		public String created;
		/** Members by uid: {status, role, inviteKey}. */
		public final Map<String, String[]> members = new LinkedHashMap<String, String[]>();
		public final List<String[]> resources = new ArrayList<String[]>();
		public final List<String> notifications = new ArrayList<String>();
	}

	public final Map<String, Share> shares = new LinkedHashMap<String, Share>();
	/** Signed-in users by access token, and by refresh token. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	/** Invitations by key: {shareUid, memberUid, pinSent, pinVerified, pin}. */
	public final Map<String, String[]> invitations = new LinkedHashMap<String, String[]>();
	private int next = 1;
	private final Random random = new Random();

	CsService(CloudServer s) {
		s.handle("POST", "/cs/auth", this::auth);
		s.handle("POST", "/cs/auth/refresh", this::refresh);
		s.handle("GET", "/cs/shares", r -> list(r, shares.values()));
		s.handle("GET", "/cs/shares/count", r -> xml(200, "<count>" + visible(r, shares.values()).size() + "</count>"));
		s.handle("POST", "/cs/user/{userUid}/shares", this::create);
		s.handle("GET", "/cs/user/{userUid}/shares/{shareUid}", r -> share(r, null));
		s.handle("GET", "/cs/shares/{shareUid}", r -> share(r, null));
		s.handle("GET", "/cs/shares/{shareUid}/view", r -> share(r, null));
		s.handle("POST", "/cs/shares/{shareUid}/members", this::addMembers);
		s.handle("PUT", "/cs/shares/{shareUid}/members", this::updateMember);
		s.handle("DELETE", "/cs/shares/{shareUid}/members", this::removeMembers);
		s.handle("POST", "/cs/shares/{shareUid}/resources", this::addResources);
		s.handle("GET", "/cs/shares/{shareUid}/resources", this::resources);
		s.handle("PUT", "/cs/shares/{shareUid}/visibility", r -> share(r, "visibility"));
		s.handle("POST", "/cs/shares/{shareUid}/notifications", this::notify);
		s.handle("POST", "/cs/shares/{shareUid}/accept", r -> membership(r, "accepted"));
		s.handle("POST", "/cs/shares/{shareUid}/decline", r -> membership(r, "declined"));
		s.handle("POST", "/cs/shares/{shareUid}/leave", r -> membership(r, null));
		s.handle("GET", "/cs/invite/{inviteKey}/share", this::invitation);
		s.handle("POST", "/cs/invite/{inviteKey}/pin/send", r -> pin(r, false));
		s.handle("POST", "/cs/invite/{inviteKey}/pin/verify", r -> pin(r, true));
		s.handle("GET", "/cs/enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares",
				r -> list(r, shares.values()));
	}

	private CloudServer.Response auth(CloudServer.Request r) {
		String user = r.param("username");
		if (user == null || r.param("password") == null || r.param("password").length() == 0) {
			return error(401, "unauthorized", "Wrong user name or password");
		}
		return session(user);
	}

	private CloudServer.Response refresh(CloudServer.Request r) {
		String user = refreshTokens.remove(r.param("refresh_token"));
		return user == null ? error(401, "invalid_refresh_token", "Unknown refresh token") : session(user);
	}

	private CloudServer.Response session(String user) {
		String token = "cs-" + next++;
		String refresh = "csr-" + next++;
		tokens.put(token, user);
		refreshTokens.put(refresh, user);
		return xml(200, "<auth><accessToken>" + token + "</accessToken><refreshToken>" + refresh
				+ "</refreshToken><userUid>" + CloudServer.esc(user) + "</userUid></auth>");
	}

	private String caller(CloudServer.Request r) {
		return tokens.get(r.bearer());
	}

	private List<Share> visible(CloudServer.Request r, Iterable<Share> all) {
		String user = caller(r);
		boolean admin = r.var("adminUid") != null;
		String filter = r.param("filter");
		Date after = date(r.param("createdAfter"));
		Date before = date(r.param("createdBefore"));
		List<Share> out = new ArrayList<Share>();
		for (Share s : all) {
			boolean owned = s.owner.equals(user);
			if ((admin || owned || s.members.containsKey(user)) && matches(filter, s, owned)
					&& (after == null || date(s.created).after(after))
					&& (before == null || date(s.created).before(before))) {
				out.add(s);
			}
		}
		final String sortBy = r.param("sortBy");
		if (sortBy != null) {
			final String key = sortBy.startsWith("-") ? sortBy.substring(1) : sortBy;
			Comparator<Share> c = new Comparator<Share>() {
				@Override
				public int compare(Share a, Share b) {
					return "created".equals(key) ? date(a.created).compareTo(date(b.created))
							: String.valueOf(a.name).compareTo(String.valueOf(b.name));
				}
			};
			Collections.sort(out, sortBy.startsWith("-") ? Collections.reverseOrder(c) : c);
		}
		return out;
	}

	private static boolean matches(String filter, Share s, boolean owned) {
		if (filter == null) {
			return true;
		}
		if ("owned".equals(filter) || "shared".equals(filter)) {
			return owned == "owned".equals(filter);
		}
		return s.name != null && s.name.contains(filter);
	}

	private static Date date(String s) {
		try {
			return s == null ? null : new SimpleDateFormat(DATE).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	private CloudServer.Response list(CloudServer.Request r, Iterable<Share> all) {
		List<Share> l = visible(r, all);
		int offset = r.param("offset") == null ? 0 : Integer.parseInt(r.param("offset"));
		int limit = r.param("limit") == null ? l.size() : Integer.parseInt(r.param("limit"));
		StringBuffer sb = new StringBuffer("<shares total=\"" + l.size() + "\">");
		for (int i = offset; i < l.size() && i < offset + limit; i++) {
			sb.append(shareXml(l.get(i)));
		}
		return xml(200, sb.append("</shares>").toString());
	}

	private CloudServer.Response create(CloudServer.Request r) {
		if (caller(r) == null) {
			return error(401, "unauthorized", "Sign in first");
		}
		Share s = new Share();
		s.uid = "share-" + next++;
		s.owner = r.var("userUid");
		s.created = new SimpleDateFormat(DATE).format(new Date());
		String body = r.text();
		s.name = CloudServer.element(body, "name");
		if (CloudServer.element(body, "visibility") != null) {
			s.visibility = CloudServer.element(body, "visibility");
		}
		shares.put(s.uid, s);
		return xml(201, shareXml(s));
	}

	private CloudServer.Response share(CloudServer.Request r, String set) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		if ("visibility".equals(set)) {
			s.visibility = r.param("visibility");
		}
		return xml(200, shareXml(s));
	}

	private CloudServer.Response addMembers(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		for (String m : CloudServer.elements(r.text(), "member")) {
			String key = "invite-" + next++;
			s.members.put(m, new String[] { "invited", "viewer", key });
			invitations.put(key, new String[] { s.uid, m, "false", "false", null });
		}
		return xml(200, membersXml(s));
	}

	private CloudServer.Response updateMember(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		String member = r.param("memberId") != null ? r.param("memberId") : caller(r);
		String[] m = s == null ? null : s.members.get(member);
		if (m == null) {
			return error(404, "not_found", "No member " + member);
		}
		if (r.param("status") != null) {
			m[0] = r.param("status");
		}
		if (r.param("role") != null) {
			m[1] = r.param("role");
		}
		return xml(200, membersXml(s));
	}

	private CloudServer.Response removeMembers(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		for (String m : r.params("memberId")) {
			s.members.remove(m);
		}
		return xml(200, membersXml(s));
	}

	private CloudServer.Response addResources(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		String body = r.text();
		List<String> ids = CloudServer.elements(body, "resourceId");
		List<String> types = CloudServer.elements(body, "type");
		for (int i = 0; i < ids.size(); i++) {
			s.resources.add(new String[] { ids.get(i), i < types.size() ? types.get(i) : "file" });
		}
		return resourcesXml(s.resources, 0, s.resources.size());
	}

	private CloudServer.Response resources(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		List<String[]> l = new ArrayList<String[]>();
		List<String> ids = r.params("resourceId");
		for (String[] res : s.resources) {
			if ((ids.isEmpty() || ids.contains(res[0])) && (r.param("type") == null || r.param("type").equals(res[1]))) {
				l.add(res);
			}
		}
		int from = r.param("pageToken") == null ? 0 : Integer.parseInt(r.param("pageToken"));
		int size = r.param("pageSize") == null ? l.size() : Integer.parseInt(r.param("pageSize"));
		return resourcesXml(l, from, size);
	}

	private CloudServer.Response notify(CloudServer.Request r) {
		Share s = shares.get(r.var("shareUid"));
		if (s == null) {
			return error(404, "not_found", "No share " + r.var("shareUid"));
		}
		s.notifications.add(r.text());
		return xml(201, "<notification><shareUid>" + s.uid + "</shareUid><recipients>" + s.members.size()
				+ "</recipients></notification>");
	}

	private CloudServer.Response membership(CloudServer.Request r, String status) {
		Share s = shares.get(r.var("shareUid"));
		String user = caller(r);
		if (s == null || !s.members.containsKey(user)) {
			return error(404, "not_found", "Not a member of " + r.var("shareUid"));
		}
		if (status == null) {
			s.members.remove(user);
		} else {
			s.members.get(user)[0] = status;
		}
		return xml(200, membersXml(s));
	}

	private CloudServer.Response invitation(CloudServer.Request r) {
		String[] inv = invitations.get(r.var("inviteKey"));
		return inv == null ? error(404, "not_found", "No invitation") : xml(200, shareXml(shares.get(inv[0])));
	}

	private CloudServer.Response pin(CloudServer.Request r, boolean verify) {
		String[] inv = invitations.get(r.var("inviteKey"));
		if (inv == null) {
			return error(404, "not_found", "No invitation");
		}
		if (!verify) {
			inv[2] = "true";
			inv[4] = String.format("%04d", random.nextInt(10000));
			return xml(200, "<pin><sent>true</sent></pin>");
		}
		if (inv[4] == null || !inv[4].equals(r.param("pin"))) {
			return error(403, "wrong_pin", "Wrong PIN");
		}
		inv[3] = "true";
		return xml(200, "<pin><verified>true</verified><shareUid>" + inv[0] + "</shareUid></pin>");
	}

	private static String shareXml(Share s) {
		return "<share><shareUid>" + s.uid + "</shareUid><ownerUid>" + CloudServer.esc(s.owner) + "</ownerUid><name>"
				+ CloudServer.esc(s.name) + "</name><visibility>" + CloudServer.esc(s.visibility)
				+ "</visibility><created>" + CloudServer.esc(s.created) + "</created><memberCount>" + s.members.size() + "</memberCount><resourceCount>"
				+ s.resources.size() + "</resourceCount></share>";
	}

	private static String membersXml(Share s) {
		StringBuffer sb = new StringBuffer("<members>");
		for (Map.Entry<String, String[]> e : s.members.entrySet()) {
			sb.append("<member><memberId>").append(CloudServer.esc(e.getKey())).append("</memberId><status>")
					.append(e.getValue()[0]).append("</status><role>").append(e.getValue()[1])
					.append("</role><inviteKey>").append(e.getValue()[2]).append("</inviteKey></member>");
		}
		return sb.append("</members>").toString();
	}

	private static CloudServer.Response resourcesXml(List<String[]> l, int from, int size) {
		StringBuffer sb = new StringBuffer("<resources>");
		for (int i = from; i < l.size() && i < from + size; i++) {
			sb.append("<resource><resourceId>").append(CloudServer.esc(l.get(i)[0])).append("</resourceId><type>")
					.append(CloudServer.esc(l.get(i)[1])).append("</type></resource>");
		}
		if (from + size < l.size()) {
			sb.append("<nextPageToken>").append(from + size).append("</nextPageToken>");
		}
		return xml(200, sb.append("</resources>").toString());
	}

	static CloudServer.Response error(int status, String code, String message) {
		return xml(status, "<errors><error><code>" + code + "</code><message>" + CloudServer.esc(message)
				+ "</message></error></errors>");
	}

	static CloudServer.Response xml(int status, String body) {
		return CloudServer.Response.of(status, TYPE, body);
	}
}
