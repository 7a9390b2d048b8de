package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.callbacks.IGetRawContentCallback;
import com.minonia.p2p.callbacks.IGetRawStream;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.handlers.client.GetRawContent;
import com.minonia.p2p.handlers.client.GetRawStream;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Raw content and raw stream requests. The server answers raw stream requests with no content, so
 * the raw stream client is shown against a peer that answers with data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RawContentTest {

	@Test
	public void rawContentTriggersTheSourceAndAnswersNoContent() throws IOException {
		Phones.Data data = new Phones.Data();
		Server server = Phones.startServer(data);
		final P2PException[] error = new P2PException[1];
		IGetRawContentCallback callback = new IGetRawContentCallback() {
			@Override public void onRawContent(InputStream stream) { }
			@Override public void onError(P2PException e) { error[0] = e; }
			@Override public void onComplete() { }
		};
		try {
			new GetRawContent(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, "contacts",
					Collections.singletonMap("x-raw-kind", "vcf"), callback).start(null);
			assertNull(error[0]);
			assertEquals(1, data.rawContentRequests);
			assertEquals(400, ServerTest.get(server, "/getRawContent", "GET"));
			assertEquals(1, data.rawContentRequests);
			assertEquals(204, ServerTest.get(server, "/getRawStream?kind=log", "GET"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void rawStreamHandsTheDataToItsCallback() throws IOException {
		HttpServer peer = Phones.answering("/getRawStream", 200, "raw log");
		final String[] received = new String[1];
		final P2PException[] error = new P2PException[1];
		try {
			new GetRawStream(Phones.LOG, Phones.CONFIG, Phones.peer(peer), null, null, Phones.TIMEOUT,
					Collections.singletonMap("kind", "log"), new IGetRawStream() {
						@Override public void onRawStream(InputStream stream) {
							try {
								received[0] = IOUtils.toString(stream, "UTF-8");
							} catch (IOException e) {
								error[0] = new P2PException(e);
							}
						}
						@Override public void onError(P2PException e) { error[0] = e; }
						@Override public void onComplete() { }
					}).start(null);
		} finally {
			peer.stop(0);
		}
		assertNull(error[0]);
		assertEquals("raw log", received[0]);
	}

	@Test
	public void rawContentHandsTheDataToItsCallback() throws IOException {
		HttpServer peer = Phones.answering("/getRawContent", 200, "raw vcf");
		final String[] received = new String[1];
		final P2PException[] error = new P2PException[1];
		try {
			new GetRawContent(Phones.LOG, Phones.CONFIG, Phones.peer(peer), null, null, Phones.TIMEOUT, "contacts",
					Collections.<String, String>emptyMap(), new IGetRawContentCallback() {
						@Override public void onRawContent(InputStream stream) {
							try {
								received[0] = IOUtils.toString(stream, "UTF-8");
							} catch (IOException e) {
								error[0] = new P2PException(e);
							}
						}
						@Override public void onError(P2PException e) { error[0] = e; }
						@Override public void onComplete() { }
					}).start(null);
		} finally {
			peer.stop(0);
		}
		assertNull(error[0]);
		assertEquals("raw vcf", received[0]);
	}
}
