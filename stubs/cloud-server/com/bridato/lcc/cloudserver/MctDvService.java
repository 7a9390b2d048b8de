// Part of the stand-in for the maker's cloud REST services (see CloudServer): MctDvService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The vault calls of the content transfer SDK (dv-1.11 XML under the endpoint /dv/api): the
 * user's repositories, creating a repository, the storage usage, uploading a file (multipart:
 * the file's XML metadata and its content), listing the repository's files (a page at a time
 * when the query asks for one: page, from 1, and pageSize) and downloading one.
 * Register with MctDvService.register(server); the SDK's DvConfiguration endpoint is then
 * server.getBaseUrl() + "/dv/api". Every call needs an Authorization header carrying a token that
 * the server's ATP sign-in issued (Bearer or token="..."), else 401.
 */
public class MctDvService {

	static final String NS = "http://dv.bridato.com/ns/1.0";
	/** Quota of every user, in bytes. */
	public long quota = 5L * 1024 * 1024 * 1024;
	public long used = 0;
	public final Map<String, String> repositories = new LinkedHashMap<String, String>();
	/** Files uploaded, by repository then by path (parentPath/name): the content. */
	public final Map<String, Map<String, byte[]>> files = new LinkedHashMap<String, Map<String, byte[]>>();
	private final Map<String, String> paths = new LinkedHashMap<String, String>();
	private CloudServer server;

	public static MctDvService register(CloudServer server) {
		final MctDvService dv = new MctDvService();
		dv.server = server;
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
		String repo = user + "/repository/{repository}";
		server.handle("POST", repo + "/file", q -> dv.authorized(q) ? dv.upload(q) : unauthorized());
		server.handle("GET", repo + "/folder", q -> dv.authorized(q) ? xml(200, dv.folderXml(q)) : unauthorized());
		server.handle("GET", repo + "/content/{id}", q -> {
			if (!dv.authorized(q)) {
				return unauthorized();
			}
			byte[] content = dv.repository(q.var("repository")).get(dv.paths.get(q.var("id")));
			if (content == null) {
				return new CloudServer.Response(404);
			}
			CloudServer.Response r = new CloudServer.Response(200).header("Content-Type", "application/octet-stream");
			r.body = content;
			return r;
		});
		return dv;
	}

	boolean authorized(CloudServer.Request q) {
		String auth = q.header("Authorization");
		Matcher m = Pattern.compile("token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		String token = m.find() ? m.group(1) : q.bearer();
		return token != null && server.atp.tokens.containsKey(token);
	}

	Map<String, byte[]> repository(String name) {
		Map<String, byte[]> repo = files.get(name);
		if (repo == null) {
			repo = new LinkedHashMap<String, byte[]>();
			files.put(name, repo);
		}
		return repo;
	}

	/** The parts of a multipart body: the "files" metadata, and the content under the checksum. */
	CloudServer.Response upload(CloudServer.Request q) throws Exception {
		String type = q.header("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String meta = null;
		byte[] content = null;
		for (String part : new String(q.body, "ISO-8859-1").split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start < 0) {
				continue;
			}
			String data = part.substring(start + 4, part.length() - 2);
			if (part.substring(0, start).contains("name=\"files\"")) {
				meta = new String(data.getBytes("ISO-8859-1"), "UTF-8");
			} else {
				content = data.getBytes("ISO-8859-1");
			}
		}
		String name = meta == null ? null : CloudServer.element(meta, "name");
		if (name == null || content == null) {
			return CloudServer.Response.of(400, "text/plain", "no file metadata or content");
		}
		String parent = CloudServer.element(meta, "parentPath");
		String path = (parent.endsWith("/") ? parent : parent + "/") + name;
		repository(q.var("repository")).put(path, content);
		used += content.length;
		return xml(201, "<files xmlns=\"" + NS + "\">" + fileXml(q, path, content.length) + "</files>");
	}

	String folderXml(CloudServer.Request q) {
		Map<String, byte[]> repo = repository(q.var("repository"));
		StringBuilder sb = new StringBuilder("<folder xmlns=\"" + NS + "\"><count>" + repo.size() + "</count>");
		// one page (page from 1, pageSize files) when asked for, else all files
		int size = q.param("pageSize") == null ? repo.size() : Integer.parseInt(q.param("pageSize"));
		int first = q.param("page") == null ? 0 : (Integer.parseInt(q.param("page")) - 1) * size;
		int n = 0;
		for (Map.Entry<String, byte[]> e : repo.entrySet()) {
			if (n >= first && n < first + size) {
				sb.append(fileXml(q, e.getKey(), e.getValue().length));
			}
			n++;
		}
		return sb.append("</folder>").toString();
	}

	private String fileXml(CloudServer.Request q, String path, long size) {
		String id = String.valueOf(path.hashCode() & 0x7fffffff);
		paths.put(id, path);
		int slash = path.lastIndexOf('/');
		String base = server.getBaseUrl() + "/dv/api/user/" + q.var("uid") + "/repository/" + q.var("repository");
		return "<file><name>" + CloudServer.esc(path.substring(slash + 1)) + "</name><parentPath>"
				+ CloudServer.esc(slash == 0 ? "/" : path.substring(0, slash)) + "</parentPath><id>" + id + "</id><size>" + size
				+ "</size><link rel=\"file\" href=\"" + CloudServer.esc(path) + "\"/><link rel=\"content\" href=\"" + base
				+ "/content/" + id + "\"/></file>";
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
