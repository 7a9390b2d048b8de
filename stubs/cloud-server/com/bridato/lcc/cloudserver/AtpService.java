// Part of the stand-in for the maker's cloud REST services (see CloudServer): AtpService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ATP under /atp: OAuth2 tokens (oauth2/token), device provisioning (provision) and the Wrap/SNS
 * exchange (sng/test/auth/wrap). Sign-in is a plain stand-in: a user added with addUser must
 * give that password; any other name signs in with any non-empty password. Answers are JSON; the
 * Content-Type is the Accept the client sent.
 */
public class AtpService {

	private final Map<String, String> users = new HashMap<String, String>();
	/** Access tokens issued, by token: the user. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	/** Devices provisioned, by lcid: the device id. */
	public final Map<String, String> devices = new HashMap<String, String>();
	private int next = 1;

	AtpService(CloudServer s) {
		s.handle("POST", "/atp/oauth2/token", r -> token(r, false));
		s.handle("POST", "/atp/provision", r -> token(r, true));
		s.handle("POST", "/atp/sng/test/auth/wrap", this::wrap);
	}

	public void addUser(String name, String password) {
		users.put(name, password);
	}

	private CloudServer.Response token(CloudServer.Request r, boolean provision) throws Exception {
		String user = r.param("username");
		String password = r.param("password");
		if (user == null || password == null || password.length() == 0
				|| (users.containsKey(user) && !users.get(user).equals(password))) {
			return error(r, 401, "invalid_grant", "Wrong user name or password", null);
		}
		String n = String.valueOf(next++);
		JSONObject o = new JSONObject();
		String lcid = "lcid-" + user;
		if (provision) {
			devices.put(lcid, r.param("device_id"));
			o.put("lcid", lcid).put("authorization_code", "code-" + n).put("phoneNumber", user)
					.put("accountType", "consumer").put("displayName", user).put("tenant_id", "tenant-1")
					.put("_type", r.param("device_type")).put("_id", r.param("device_id"));
		} else {
			String token = "atp-" + n;
			tokens.put(token, user);
			o.put("access_token", token).put("token_type", "Bearer").put("expires_in", "3600")
					.put("refresh_token", "refresh-" + n).put("scope", r.param("scope")).put("lcid", lcid)
					.put("tenant_id", "tenant-1");
		}
		return CloudServer.Response.of(200, type(r), o.toString());
	}

	private CloudServer.Response wrap(CloudServer.Request r) throws Exception {
		String account = r.param("accountId");
		if (account == null || account.length() == 0) {
			JSONObject captcha = new JSONObject().put("captchaImage", "data:image/png;base64,AAAA")
					.put("captchaToken", "captcha-" + next++);
			return error(r, 403, "captcha_required", "Solve the captcha first", captcha);
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis() / 1000 * 1000;
		String token = "wrap-" + next++;
		tokens.put(token, account);
		JSONObject auth = new JSONObject().put("userUid", new JSONObject().put("$", account))
				.put("msisdn", new JSONObject().put("$", r.param("deviceId")))
				.put("token", new JSONObject().put("@created", f.format(new Date(now)))
						.put("@expires", f.format(new Date(now + 3600000L))).put("@expired", "false").put("$", token));
		return CloudServer.Response.of(200, type(r), new JSONObject().put("auth", auth).toString());
	}

	private static CloudServer.Response error(CloudServer.Request r, int status, String code, String message,
			JSONObject captcha) throws Exception {
		JSONObject e = new JSONObject().put("code", code).put("message", message)
				.put("statusCode", new JSONObject().put("$", String.valueOf(status)));
		if (captcha != null) {
			e.put("captcha", captcha);
		}
		return CloudServer.Response.of(status, type(r),
				new JSONObject().put("errors", new JSONArray().put(e)).toString());
	}

	private static String type(CloudServer.Request r) {
		String accept = r.header("Accept");
		return accept != null ? accept : "application/json";
	}
}
