package com.bridato.lcc.osg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.osg.model.Content;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadOperationTest extends LccServerTestBase {

	private OSGOperationFactory osg;
	private byte[] data;
	private File file;

	@Before
	public void setUp() throws Exception {
		osg = new OSGOperationFactory(dispatcher(configuration("/osg")), httpUtils,
				AndroidPlatformFactory.createPlatform(), AndroidPlatformFactory.createLog(configuration("/osg")),
				configuration("/osg"), "alice", "osg-token");
		data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		file = File.createTempFile("upload", ".bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private String sha256() throws Exception {
		StringBuffer sb = new StringBuffer("SHA256-");
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private int puts() {
		return Collections.frequency(server.log, "PUT /osg/upload/u1");
	}

	@Test
	public void resumableUploadGoesInCheckedChunks() throws Exception {
		Result r = new Result();
		osg.upload(file.getPath(), "application/octet-stream", true, 4096, true, null, null, r);
		Content content = (Content) r.object();
		assertEquals(sha256(), content.getProperty("checksum"));
		assertEquals(Long.valueOf(10000), content.getProperty("size"));
		assertEquals(3, puts());
		assertEquals(10000, server.osg.objects.get(content.getProperty("contentToken")).data.length);
	}

	@Test
	public void failedUploadResumesFromServerOffset() throws Exception {
		final int[] calls = new int[1];
		server.override("PUT", "/osg/upload/{id}",
				req -> ++calls[0] == 2 ? CloudServer.Response.of(500, "text/plain", "disk full") : null);
		Result failed = new Result();
		UploadOperation op = osg.upload(file.getPath(), "application/octet-stream", true, 4096, false, null, null,
				failed);
		assertNotNull(failed.error);
		assertNull(failed.response);

		Result resumed = new Result();
		op.callback = resumed;
		op.run();
		assertEquals(sha256(), ((Content) resumed.object()).getProperty("checksum"));
		assertEquals(1, Collections.frequency(server.log, "GET /osg/upload/u1"));
		assertEquals(4, puts());
	}

	@Test
	public void checkedUploadWhoseLastReplyWasLostIsFinalizedOnResume() throws Exception {
		final int[] calls = new int[1];
		server.override("PUT", "/osg/upload/{id}",
				req -> ++calls[0] == 3 ? CloudServer.Response.of(500, "text/plain", "lost") : null);
		Result failed = new Result();
		UploadOperation op = osg.upload(file.getPath(), "application/octet-stream", true, 4096, true, null, null,
				failed);
		assertNotNull(failed.error);
		// the server kept the last chunk, but its reply never came back
		HttpURLConnection put = (HttpURLConnection) new URL(op.uploadUrl).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.setRequestProperty("Content-Range", "8192-9999/10000");
		put.getOutputStream().write(data, 8192, data.length - 8192);
		assertEquals(200, put.getResponseCode());

		Result resumed = new Result();
		op.callback = resumed;
		op.run();
		assertEquals(sha256(), ((Content) resumed.object()).getProperty("checksum"));
	}

	@Test
	public void wholeUploadInOneRequest() throws Exception {
		Result r = new Result();
		osg.upload(file.getPath(), "image/png", false, 0, false, sha256(), null, r);
		Content content = (Content) r.object();
		assertEquals("image/png", content.getProperty("contentType"));
		assertEquals(1, content.getLinks().size());
	}

	@Test
	public void fileOverTwoGigabytesIsSentWithItsOwnSize() throws Exception {
		RandomAccessFile big = new RandomAccessFile(file, "rw");
		big.setLength((4L << 30) + 10000);
		big.close();
		file.deleteOnExit();
		final String[] range = new String[1];
		server.override("PUT", "/osg/upload/{id}", req -> {
			range[0] = req.header("Content-Range");
			return CloudServer.Response.of(500, "text/plain", "stop");
		});
		osg.upload(file.getPath(), "application/octet-stream", true, 4096, false, null, null, new Result());
		assertEquals("0-4095/4294977296", range[0]);
	}
}
