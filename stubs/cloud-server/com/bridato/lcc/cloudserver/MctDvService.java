// Part of the stand-in for the maker's cloud REST services (see CloudServer): MctDvService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The vault calls of the content transfer SDK (dv-1.11 XML under the endpoint /dv/api): the
 * user's repositories, creating a repository and the storage usage. Register with
 * MctDvService.register(server); the SDK's DvConfiguration endpoint is then
 * server.getBaseUrl() + "/dv/api". Every call needs an Authorization header, else 401.
 */
public class MctDvService {

	static final String NS = "http://dv.bridato.com/ns/1.0";
	/** Quota of every user, in bytes. */
	public long quota = 5L * 1024 * 1024 * 1024;
	public long used = 0;
	public final Map<String, String> repositories = new LinkedHashMap<String, String>();

	public static MctDvService register(CloudServer server) {
		final MctDvService dv = new MctDvService();
		String user = "/dv/api/user/{uid}";
		server.handle("GET", user + "/repository", q -> dv.authorized(q) ? xml(200, dv.repositoriesXml()) : unauthorized());
		// The body is the repository to create (<repository><name>...</name></repository>).
		server.handle("POST", user + "/repository", q -> {
			if (!dv.authorized(q)) {
				return unauthorized();
			}
			String name = CloudServer.element(q.text(), "name");
			if (name == null) {
				return CloudServer.Response.of(400, "text/plain", "no repository name");
			}
			dv.repositories.put(name, name);
			return xml(201, "<repository xmlns=\"" + NS + "\"><name>" + name + "</name></repository>");
		});
		server.handle("DELETE", user + "/repository/{repository}", q -> !dv.authorized(q) ? unauthorized()
				: dv.repositories.remove(q.var("repository")) == null ? new CloudServer.Response(404) : new CloudServer.Response(204));
		server.handle("GET", user + "/usage", q -> dv.authorized(q) ? xml(200, "<usage xmlns=\"" + NS + "\"><quota>" + dv.quota
				+ "</quota><available>" + (dv.quota - dv.used) + "</available></usage>") : unauthorized());
		return dv;
	}

	boolean authorized(CloudServer.Request q) {
		String auth = q.header("Authorization");
		return auth != null && auth.trim().length() > 0;
	}

	String repositoriesXml() {
		StringBuilder sb = new StringBuilder("<repositories xmlns=\"" + NS + "\">");
		for (String name : repositories.keySet()) {
			sb.append("<repository><name>").append(name).append("</name></repository>");
		}
		return sb.append("</repositories>").toString();
	}

	static CloudServer.Response xml(int status, String text) {
		return CloudServer.Response.of(status, "application/vnd.bridato.dv-1.11+xml", text);
	}

	static CloudServer.Response unauthorized() {
		return CloudServer.Response.of(401, "text/plain", "unauthorized");
	}
}
