package com.bridato.lcc.dv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Folder;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DVOperationFactoryTest extends LccServerTestBase {

	private final Platform platform = AndroidPlatformFactory.createPlatform();
	private DVOperationFactory dv;

	@Before
	public void setUp() {
		dv = new DVOperationFactory(dispatcher(configuration("/dv")), httpUtils, platform, configuration("/dv"), "en",
				"dv-token", null);
	}

	private static String el(Result r, String name) {
		return first(r.text(), name);
	}

	private static String first(String xml, String name) {
		int s = xml.indexOf("<" + name + ">");
		return s < 0 ? null : xml.substring(s + name.length() + 2, xml.indexOf("</" + name + ">", s));
	}

	private String repository(String name) {
		Result r = new Result();
		dv.createRepository("/" + name, name, null, r);
		return el(r, "name");
	}

	private String folder(String repo, String name, String parentId) {
		Result r = new Result();
		dv.createFolder(name, parentId, repo, null, r);
		return el(r, "id");
	}

	private File localFile(String text) throws Exception {
		File f = File.createTempFile("lcc", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Stores the bytes in object storage, then adds them as a vault file; answers the file id. */
	private String file(String repo, String parentId, String name, String text) throws Exception {
		OSGOperationFactory osg = new OSGOperationFactory(dispatcher(configuration("/osg")), httpUtils, platform,
				AndroidPlatformFactory.createLog(configuration("/osg")), configuration("/osg"), "me", "dv-token");
		Result stored = new Result();
		osg.upload(localFile(text).getPath(), "text/plain", false, 0, false, null, null, stored);
		LCCObject entry = new LCCObject();
		entry.setProperty("name", name);
		entry.setProperty("contentToken", ((LCCObject) stored.object()).getProperty("contentToken"));
		Files files = new Files();
		files.setProperty("file", new Vector<LCCObject>(Arrays.asList(entry)));
		Result r = new Result();
		dv.uploadFiles(files, repo, parentId, null, null, null, r);
		return el(r, "id");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void repositoriesAreCreatedListedSavedRenamedAndDeleted() {
		repository("photos");
		Repository saved = new Repository();
		saved.setProperty("name", "music");
		saved.setProperty("path", "/music");
		dv.saveRepository(saved, null, new Result());
		Result list = new Result();
		dv.listRepositories(null, list);
		assertTrue(list.text().contains("<name>photos</name>") && list.text().contains("<name>music</name>"));
		dv.renameRepository("photos", "pictures", null, new Result());
		Result got = new Result();
		dv.getRepository("pictures", null, got);
		assertEquals("/photos", el(got, "path"));
		Result deleted = new Result();
		dv.deleteRepository("music", null, deleted);
		assertEquals(204, deleted.response.getStatusCode());
		Result gone = new Result();
		dv.getRepository("music", null, gone);
		assertEquals(404, ((LCCException) gone.error).getStatusCode());
	}

	@Test
	public void foldersAreCreatedUpdatedListedAndDeleted() {
		String repo = repository("docs");
		String top = folder(repo, "2026", null);
		String sub = folder(repo, "taxes", top);
		Folder change = new Folder();
		change.setProperty("id", sub);
		change.setProperty("name", "tax");
		dv.updateFolder(change, repo, null, new Result());
		Result found = new Result();
		dv.getFolder("tax", top, null, null, found);
		assertEquals(sub, el(found, "id"));
		Result listed = new Result();
		dv.listFolders(null, top, Boolean.TRUE, null, Integer.valueOf(10), Integer.valueOf(0), null, repo, null, listed);
		assertEquals(sub, el(listed, "id"));
		Result all = new Result();
		dv.listUserFolders(new String[] { top, sub }, null, null, null, null, null, null, all);
		assertEquals(2, all.text().split("<folder>").length - 1);
		Result content = new Result();
		dv.listFolderContent(top, null, Boolean.FALSE, null, null, null, null, null, content);
		assertEquals(sub, el(content, "id"));
		dv.deleteFolders(repo, new String[] { top }, Boolean.TRUE, null, new Result());
		assertTrue(server.dv.repos.get(repo).items.isEmpty());
	}

	@Test
	public void filesAreUploadedDownloadedAndDeleted() throws Exception {
		String repo = repository("notes");
		String dir = folder(repo, "inbox", null);
		String a = file(repo, dir, "a.txt", "first note");
		String b = file(repo, dir, "b.txt", "second note");
		Result one = new Result();
		dv.downloadFile(dir, null, "a.txt", null, one);
		assertEquals("first note", read(one.response.getInputStream()));
		Result both = new Result();
		dv.downloadFiles(repo, new String[] { a, b }, null, null, null, both);
		ZipInputStream zip = new ZipInputStream(both.response.getInputStream());
		assertEquals("a.txt", zip.getNextEntry().getName());
		assertEquals("b.txt", zip.getNextEntry().getName());
		zip.close();
		dv.deleteFiles(new String[] { a }, Boolean.FALSE, repo, null, new Result());
		assertTrue(server.dv.repos.get(repo).items.get(a).trashed);
	}

	@Test
	public void searchSummaryAttributesAndDedupLookup() throws Exception {
		String repo = repository("books");
		String id = file(repo, null, "novel.txt", "once upon a time");
		file(repo, null, "essay.txt", "thesis");
		Result search = new Result();
		dv.search("nov", null, null, null, null, null, search);
		assertEquals(id, el(search, "id"));
		Result summary = new Result();
		dv.getSummary(null, null, null, null, null, null, null, null, null, null, repo, null, summary);
		assertEquals("2", el(summary, "fileCount"));
		Result found = new Result();
		dv.find(null, null, null, null, "essay.txt", null, found);
		assertEquals("essay.txt", el(found, "name"));
		Result sys = new Result();
		dv.getSysattr(new String[] { id }, true, null, null, sys);
		assertEquals("16", el(sys, "size"));
		Result sysUnder = new Result();
		dv.findSysattr(null, null, false, "essay.txt", null, sysUnder);
		assertEquals("essay.txt", el(sysUnder, "name"));
		Result same = new Result();
		dv.findContent(localFile("once upon a time").getPath(), null, same);
		assertEquals(id, el(same, "id"));
		Result other = new Result();
		dv.findContent(localFile("never stored").getPath(), null, other);
		assertEquals("<contents></contents>", other.text());
	}

	@Test
	public void usageAndUserRecord() throws Exception {
		file(repository("r"), null, "x.bin", "12345");
		Result usage = new Result();
		dv.getUsage(null, usage);
		assertEquals("5", el(usage, "used"));
		Result user = new Result();
		dv.getUser(null, user);
		assertEquals("1", el(user, "repositoryCount"));
		assertTrue(server.log.contains("GET /dv/user/me/usage"));
	}

	@Test
	public void snapshotsAreCreatedListedFetchedAndDeleted() throws Exception {
		String repo = repository("camera");
		String id = file(repo, null, "img.jpg", "jpeg");
		Result created = new Result();
		dv.createSnapshot("before trip", new String[] { id }, repo, null, created);
		String snap = el(created, "id");
		Result list = new Result();
		dv.listSnapshots(repo, null, list);
		assertEquals(snap, el(list, "id"));
		Result got = new Result();
		dv.getSnapshot(snap, repo, null, got);
		assertEquals("before trip", el(got, "name"));
		dv.deleteSnapshot(snap, repo, null, new Result());
		assertTrue(server.dv.repos.get(repo).snapshots.isEmpty());
	}

	@Test
	public void trashIsListedAndPurged() throws Exception {
		String repo = repository("tmp");
		String id = file(repo, null, "old.txt", "old");
		dv.deleteFiles(new String[] { id }, null, repo, null, new Result());
		Result trash = new Result();
		dv.listTrash(null, null, null, null, null, null, null, trash);
		assertEquals(id, el(trash, "id"));
		dv.purgeTrash(repo, null, new Result());
		assertFalse(server.dv.repos.get(repo).items.containsKey(id));
	}

	@Test
	public void changeFeedAndFullsync() throws Exception {
		String repo = repository("sync");
		String dir = folder(repo, "d", null);
		String f = file(repo, dir, "f.txt", "v1");
		dv.deleteFiles(new String[] { f }, Boolean.TRUE, repo, null, new Result());
		Result changes = new Result();
		dv.getChanges(repo, null, null, changes);
		List<String> ops = Arrays.asList(changes.text().split("<op>"));
		assertEquals(4, ops.size());
		assertTrue(ops.get(3).startsWith("delete"));
		Result full = new Result();
		dv.getFullsync(repo, null, full);
		assertEquals(dir, el(full, "id"));
		assertNotNull(el(full, "cursor"));
	}
}
