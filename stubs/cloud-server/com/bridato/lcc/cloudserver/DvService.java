// Part of the stand-in for the maker's cloud REST services (see CloudServer): DvService answers on 127.0.0.1.
package com.bridato.lcc.cloudserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Digital vault under /dv (XML): repositories of the signed-in user ("user/me"), their folders
 * and files (a file's bytes are the object-storage object named by its contentToken), search,
 * summary, usage, snapshots, trash, change feed, system attributes and lookup by SHA-256.
 */
public class DvService {

	/** A folder or file. */
	public static class Item {
		public String id;
		public String name;
		public String parentId;
		public boolean folder;
		public String contentToken;
		public long size;
		public String checksum;
		public boolean trashed;
	}

	/** A repository. */
	public static class Repo {
		public String name;
		public String path;
		public final Map<String, Item> items = new LinkedHashMap<String, Item>();
		public final Map<String, String[]> snapshots = new LinkedHashMap<String, String[]>();
		/** {seq, op, id, name}. */
		public final List<String[]> changes = new ArrayList<String[]>();
	}

	static final String TYPE = "application/xml";
	public final Map<String, Repo> repos = new LinkedHashMap<String, Repo>();
	private final CloudServer server;
	private int next = 1;

	DvService(CloudServer s) {
		server = s;
		String u = "/dv/user/me";
		String r = u + "/repository/{repository}";
		s.handle("GET", u + "/repository", q -> xml(200, reposXml()));
		s.handle("POST", u + "/repository", q -> repoXml(201, repo(q.param("name"), q.param("path"))));
		s.handle("PUT", u + "/repository", q -> repoXml(200, repo(CloudServer.element(q.text(), "name"),
				CloudServer.element(q.text(), "path"))));
		s.handle("GET", r, q -> repoXml(200, repos.get(q.var("repository"))));
		s.handle("PUT", r, this::rename);
		s.handle("DELETE", r, q -> repos.remove(q.var("repository")) == null ? notFound() : new CloudServer.Response(204));
		s.handle("POST", r + "/folder", this::createFolder);
		s.handle("PUT", r + "/folder", this::updateFolder);
		s.handle("GET", r + "/folder", q -> items(q, true));
		s.handle("DELETE", r + "/folder", this::delete);
		s.handle("GET", "/dv/folder", this::findFolder);
		s.handle("GET", u + "/folder", q -> items(q, true));
		s.handle("GET", "/dv/folder/list", q -> items(q, false));
		s.handle("GET", r + "/file", this::download);
		s.handle("POST", r + "/file", this::upload);
		s.handle("DELETE", r + "/file", this::delete);
		s.handle("GET", "/dv/file", this::download);
		s.handle("GET", u + "/search", q -> list("results", match(q, q.param("query"), false)));
		s.handle("GET", u + "/summary", this::summary);
		s.handle("GET", r + "/summary", this::summary);
		s.handle("GET", u + "/usage", this::usage);
		s.handle("GET", u, this::user);
		s.handle("POST", r + "/snapshot", this::snapshot);
		s.handle("GET", r + "/snapshot", this::snapshots);
		s.handle("GET", r + "/snapshot/{snapshotUid}", this::snapshots);
		s.handle("DELETE", r + "/snapshot/{snapshotUid}", this::deleteSnapshot);
		s.handle("GET", u + "/trash", q -> list("trash", match(q, q.param("name"), true)));
		s.handle("DELETE", r + "/trash", this::purge);
		s.handle("GET", r + "/changes", this::changes);
		s.handle("GET", r + "/fullsync", this::fullsync);
		s.handle("GET", "/dv/repository/sysattr", this::sysattr);
		s.handle("GET", u + "/content/query", this::contentQuery);
	}

	private Repo repo(String name, String path) {
		Repo repo = repos.get(name);
		if (repo == null) {
			repo = new Repo();
			repo.name = name;
			repos.put(name, repo);
		}
		if (path != null) {
			repo.path = path;
		}
		return repo;
	}

	private void change(Repo repo, String op, Item item) {
		repo.changes.add(new String[] { String.valueOf(next++), op, item.id, item.name });
	}

	private CloudServer.Response rename(CloudServer.Request q) {
		Repo repo = repos.remove(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		repo.name = q.param("name");
		repos.put(repo.name, repo);
		return repoXml(200, repo);
	}

	private Item add(Repo repo, String name, String parentId, boolean folder) {
		Item item = new Item();
		item.id = (folder ? "folder-" : "file-") + next++;
		item.name = name;
		item.parentId = parentId;
		item.folder = folder;
		repo.items.put(item.id, item);
		change(repo, "add", item);
		return item;
	}

	private CloudServer.Response createFolder(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		return repo == null ? notFound() : xml(201, itemXml(add(repo, q.param("name"), q.param("parentId"), true)));
	}

	private CloudServer.Response updateFolder(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		Item item = repo == null ? null : repo.items.get(CloudServer.element(q.text(), "id"));
		if (item == null) {
			return notFound();
		}
		if (CloudServer.element(q.text(), "name") != null) {
			item.name = CloudServer.element(q.text(), "name");
		}
		if (CloudServer.element(q.text(), "parentId") != null) {
			item.parentId = CloudServer.element(q.text(), "parentId");
		}
		change(repo, "update", item);
		return xml(200, itemXml(item));
	}

	/** Folders (or, for folder/list, folders and files) by repository, ids, name, parent, path. */
	private CloudServer.Response items(CloudServer.Request q, boolean foldersOnly) {
		List<Item> out = new ArrayList<Item>();
		String parent = q.param("parentId");
		boolean recursive = "true".equals(q.param("recursive"));
		for (Repo repo : repos.values()) {
			if ((q.var("repository") != null && !repo.name.equals(q.var("repository")))
					|| (q.param("path") != null && !repo.name.equals(q.param("path")))) {
				continue;
			}
			for (Item i : repo.items.values()) {
				if (i.trashed || (foldersOnly && !i.folder) || (!q.params("id").isEmpty() && !q.params("id").contains(i.id))
						|| (q.param("name") != null && !q.param("name").equals(i.name))) {
					continue;
				}
				if (parent == null || parent.equals(i.parentId) || (recursive && under(repo, i, parent))) {
					out.add(i);
				}
			}
		}
		int offset = q.param("offset") == null ? 0 : Integer.parseInt(q.param("offset"));
		int limit = q.param("limit") == null ? out.size() : Integer.parseInt(q.param("limit"));
		return list(foldersOnly ? "folders" : "items", out.subList(Math.min(offset, out.size()), Math.min(offset + limit, out.size())));
	}

	private static boolean under(Repo repo, Item i, String parent) {
		for (Item p = repo.items.get(i.parentId); p != null; p = repo.items.get(p.parentId)) {
			if (p.id.equals(parent)) {
				return true;
			}
		}
		return false;
	}

	private CloudServer.Response findFolder(CloudServer.Request q) {
		for (Repo repo : repos.values()) {
			for (Item i : repo.items.values()) {
				if (i.folder && !i.trashed && i.name.equals(q.param("name"))
						&& (q.param("parentId") == null || q.param("parentId").equals(i.parentId))) {
					return xml(200, itemXml(i));
				}
			}
		}
		return notFound();
	}

	private CloudServer.Response upload(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		String body = q.text();
		List<String> names = CloudServer.elements(body, "name");
		List<String> tokens = CloudServer.elements(body, "contentToken");
		List<Item> added = new ArrayList<Item>();
		for (int n = 0; n < names.size(); n++) {
			OsgService.StoredObject o = n < tokens.size() ? server.osg.objects.get(tokens.get(n)) : null;
			if (o == null) {
				return CsService.xml(400, "<errors><error><code>no_content</code></error></errors>");
			}
			Item old = null;
			for (Item i : repo.items.values()) {
				if (!i.folder && !i.trashed && i.name.equals(names.get(n))) {
					old = i;
				}
			}
			if (old != null && q.param("etag") != null && !q.param("etag").equalsIgnoreCase(old.checksum)) {
				return CsService.xml(412, "<errors><error><code>etag_mismatch</code></error></errors>");
			}
			Item item = old != null ? old : add(repo, names.get(n), q.param("folderId"), false);
			item.contentToken = o.token;
			item.size = o.data.length;
			item.checksum = o.checksum.substring("SHA256-".length());
			if (old != null) {
				change(repo, "update", item);
			}
			added.add(item);
		}
		return list("files", added);
	}

	private CloudServer.Response download(CloudServer.Request q) throws Exception {
		List<Item> found = new ArrayList<Item>();
		for (Repo repo : repos.values()) {
			if (q.var("repository") != null && !repo.name.equals(q.var("repository"))) {
				continue;
			}
			for (Item i : repo.items.values()) {
				if (!i.folder && !i.trashed && (q.params("id").contains(i.id) || (q.params("id").isEmpty()
						&& i.name.equals(q.param("name")) && (q.param("parentId") == null || q.param("parentId").equals(i.parentId))))) {
					found.add(i);
				}
			}
		}
		if (found.isEmpty()) {
			return notFound();
		}
		if (found.size() == 1) {
			OsgService.StoredObject o = server.osg.objects.get(found.get(0).contentToken);
			CloudServer.Response resp = new CloudServer.Response(200).header("Content-Type",
					o.contentType == null ? "application/octet-stream" : o.contentType);
			resp.body = o.data;
			return resp;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Item i : found) {
			zip.putNextEntry(new ZipEntry(i.name));
			zip.write(server.osg.objects.get(i.contentToken).data);
			zip.closeEntry();
		}
		zip.close();
		CloudServer.Response resp = new CloudServer.Response(200).header("Content-Type", "application/zip");
		resp.body = bytes.toByteArray();
		return resp;
	}

	/** Deletes go to the trash, or away at once with force=true; a folder takes its content along. */
	private CloudServer.Response delete(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		boolean force = "true".equals(q.param("force"));
		List<Item> gone = new ArrayList<Item>();
		for (String id : q.params("id")) {
			for (Item i : repo.items.values()) {
				if (i.id.equals(id) || under(repo, i, id)) {
					gone.add(i);
				}
			}
		}
		for (Item i : gone) {
			if (force) {
				repo.items.remove(i.id);
			} else {
				i.trashed = true;
			}
			change(repo, "delete", i);
		}
		return new CloudServer.Response(204);
	}

	private List<Item> match(CloudServer.Request q, String text, boolean trashed) {
		List<Item> out = new ArrayList<Item>();
		for (Repo repo : repos.values()) {
			for (Item i : repo.items.values()) {
				if (i.trashed == trashed && (text == null || i.name.contains(text))
						&& (q.params("id").isEmpty() || q.params("id").contains(i.id))) {
					out.add(i);
				}
			}
		}
		return out;
	}

	private CloudServer.Response summary(CloudServer.Request q) {
		int files = 0;
		int folders = 0;
		long size = 0;
		for (Repo repo : repos.values()) {
			if (q.var("repository") != null && !repo.name.equals(q.var("repository"))) {
				continue;
			}
			for (Item i : repo.items.values()) {
				if (!i.trashed) {
					if (i.folder) {
						folders++;
					} else {
						files++;
						size += i.size;
					}
				}
			}
		}
		return xml(200, "<summary><fileCount>" + files + "</fileCount><folderCount>" + folders
				+ "</folderCount><size>" + size + "</size></summary>");
	}

	private CloudServer.Response usage(CloudServer.Request q) {
		long used = 0;
		for (Repo repo : repos.values()) {
			for (Item i : repo.items.values()) {
				used += i.size;
			}
		}
		return xml(200, "<usage><quota>5368709120</quota><used>" + used + "</used></usage>");
	}

	private CloudServer.Response user(CloudServer.Request q) {
		if (q.param("name") != null || q.param("path") != null || q.param("query") != null) {
			String text = q.param("name") != null ? q.param("name") : q.param("query");
			return list("results", match(q, text, false));
		}
		return xml(200, "<user><userUid>me</userUid><repositoryCount>" + repos.size() + "</repositoryCount></user>");
	}

	private CloudServer.Response snapshot(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		String id = "snapshot-" + next++;
		repo.snapshots.put(id, new String[] { id, q.param("name"), String.join(",", q.params("id")) });
		return xml(201, snapshotXml(repo.snapshots.get(id)));
	}

	private CloudServer.Response snapshots(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		if (q.var("snapshotUid") != null) {
			String[] s = repo.snapshots.get(q.var("snapshotUid"));
			return s == null ? notFound() : xml(200, snapshotXml(s));
		}
		StringBuffer sb = new StringBuffer("<snapshots>");
		for (String[] s : repo.snapshots.values()) {
			sb.append(snapshotXml(s));
		}
		return xml(200, sb.append("</snapshots>").toString());
	}

	private CloudServer.Response deleteSnapshot(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		return repo == null || repo.snapshots.remove(q.var("snapshotUid")) == null ? notFound()
				: new CloudServer.Response(204);
	}

	private CloudServer.Response purge(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		for (Item i : new ArrayList<Item>(repo.items.values())) {
			if (i.trashed) {
				repo.items.remove(i.id);
			}
		}
		return new CloudServer.Response(204);
	}

	private CloudServer.Response changes(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		int cursor = q.param("cursor") == null ? 0 : Integer.parseInt(q.param("cursor"));
		StringBuffer sb = new StringBuffer();
		int last = cursor;
		for (String[] c : repo.changes) {
			if (Integer.parseInt(c[0]) > cursor) {
				sb.append("<change><seq>").append(c[0]).append("</seq><op>").append(c[1]).append("</op><id>").append(c[2])
						.append("</id><name>").append(CloudServer.esc(c[3])).append("</name></change>");
				last = Integer.parseInt(c[0]);
			}
		}
		return xml(200, "<changes><cursor>" + last + "</cursor>" + sb + "</changes>");
	}

	private CloudServer.Response fullsync(CloudServer.Request q) {
		Repo repo = repos.get(q.var("repository"));
		if (repo == null) {
			return notFound();
		}
		StringBuffer sb = new StringBuffer("<fullsync><cursor>");
		sb.append(repo.changes.isEmpty() ? "0" : repo.changes.get(repo.changes.size() - 1)[0]).append("</cursor>");
		for (Item i : repo.items.values()) {
			if (!i.trashed) {
				sb.append(itemXml(i));
			}
		}
		return xml(200, sb.append("</fullsync>").toString());
	}

	private CloudServer.Response sysattr(CloudServer.Request q) {
		StringBuffer sb = new StringBuffer("<sysattrs>");
		for (Item i : match(q, null, false)) {
			if ((q.param("name") == null || q.param("name").equals(i.name))
					&& (q.param("parentId") == null || q.param("parentId").equals(i.parentId))) {
				sb.append("<sysattr><id>").append(i.id).append("</id><name>").append(CloudServer.esc(i.name))
						.append("</name><size>").append(i.size).append("</size><checksum>")
						.append(i.checksum == null ? "" : i.checksum).append("</checksum></sysattr>");
			}
		}
		return xml(200, sb.append("</sysattrs>").toString());
	}

	private CloudServer.Response contentQuery(CloudServer.Request q) {
		StringBuffer sb = new StringBuffer("<contents>");
		for (Item i : match(q, null, false)) {
			if (i.checksum != null && q.params("checksum").contains(i.checksum)) {
				sb.append("<content><checksum>").append(i.checksum).append("</checksum><id>").append(i.id)
						.append("</id><name>").append(CloudServer.esc(i.name)).append("</name></content>");
			}
		}
		return xml(200, sb.append("</contents>").toString());
	}

	private String reposXml() {
		StringBuffer sb = new StringBuffer("<repositories>");
		for (Repo r : repos.values()) {
			sb.append("<repository><name>").append(CloudServer.esc(r.name)).append("</name><path>")
					.append(CloudServer.esc(r.path)).append("</path></repository>");
		}
		return sb.append("</repositories>").toString();
	}

	private static CloudServer.Response repoXml(int status, Repo r) {
		return r == null ? notFound() : xml(status, "<repository><name>" + CloudServer.esc(r.name) + "</name><path>"
				+ CloudServer.esc(r.path) + "</path><itemCount>" + r.items.size() + "</itemCount></repository>");
	}

	private static String itemXml(Item i) {
		String tag = i.folder ? "folder" : "file";
		StringBuffer sb = new StringBuffer("<" + tag + "><id>" + i.id + "</id><name>" + CloudServer.esc(i.name) + "</name>");
		if (i.parentId != null) {
			sb.append("<parentId>").append(i.parentId).append("</parentId>");
		}
		if (!i.folder) {
			sb.append("<size>").append(i.size).append("</size><checksum>").append(i.checksum)
					.append("</checksum><contentToken>").append(i.contentToken).append("</contentToken>");
		}
		return sb.append("</").append(tag).append(">").toString();
	}

	private static String snapshotXml(String[] s) {
		return "<snapshot><id>" + s[0] + "</id><name>" + CloudServer.esc(s[1]) + "</name><ids>" + s[2] + "</ids></snapshot>";
	}

	private static CloudServer.Response list(String tag, List<Item> items) {
		StringBuffer sb = new StringBuffer("<" + tag + ">");
		for (Item i : items) {
			sb.append(itemXml(i));
		}
		return xml(200, sb.append("</").append(tag).append(">").toString());
	}

	static CloudServer.Response notFound() {
		return xml(404, "<errors><error><code>not_found</code></error></errors>");
	}

	static CloudServer.Response xml(int status, String body) {
		return CloudServer.Response.of(status, TYPE, body);
	}
}
