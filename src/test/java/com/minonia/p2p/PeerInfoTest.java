package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IGetCapabilitiesCallback;
import com.minonia.p2p.callbacks.IGetDeviceInfoCallback;
import com.minonia.p2p.callbacks.IGetStorageSpaceCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.containers.StorageSpace;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.handlers.client.GetCapabilities;
import com.minonia.p2p.handlers.client.GetDeviceInfo;
import com.minonia.p2p.handlers.client.GetStorageSpace;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The peer's capabilities and storage space, as their requests hand them on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeerInfoTest {

	static class Answer implements IGetCapabilitiesCallback, IGetStorageSpaceCallback, IGetDeviceInfoCallback {
		CapabilitiesMatrix capabilities;
		StorageSpace space;
		boolean complete;
		P2PException error;
		@Override public void onCapabilities(CapabilitiesMatrix capabilities) { this.capabilities = capabilities; }
		@Override public void onStorageSpace(StorageSpace storageSpace) { space = storageSpace; }
		@Override public void onDeviceInfo(DeviceInfo deviceInfo) { }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { complete = true; }
	}

	@Test
	public void capabilitiesReachTheCallbackAndAPeerWithoutThemCompletes() throws IOException {
		HttpServer peer = Phones.answering("/getCapabilities", 200, "{\"os\":\"ios\",\"version\":\"2.1\"}");
		Answer answer = new Answer();
		try {
			new GetCapabilities(Phones.LOG, Phones.CONFIG, Phones.peer(peer), null, null, Phones.TIMEOUT, answer).start(null);
		} finally {
			peer.stop(0);
		}
		assertNull(answer.error);
		assertEquals("ios", answer.capabilities.getString("os"));

		// this app's server has no capabilities to tell and answers 404
		Server server = Phones.startServer(new Phones.Data());
		Answer none = new Answer();
		try {
			new GetCapabilities(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, none).start(null);
		} finally {
			server.stop();
		}
		assertNull(none.error);
		assertTrue(none.complete);
	}

	@Test
	public void storageSpaceReachesTheCallback() throws IOException {
		HttpServer peer = Phones.answering("/getStorageSpace", 200, "{\"total\":64,\"used\":40}");
		Answer answer = new Answer();
		try {
			new GetStorageSpace(Phones.LOG, Phones.CONFIG, Phones.peer(peer), null, null, Phones.TIMEOUT, answer).start(null);
		} finally {
			peer.stop(0);
		}
		assertNull(answer.error);
		assertEquals(24, answer.space.getAvailable());
	}

	@Test
	public void deviceInfoErrorReachesTheCallback() {
		// this app's server has no device info to tell and answers 404
		Server server = Phones.startServer(new Phones.Data());
		Answer answer = new Answer();
		try {
			new GetDeviceInfo(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, answer).start(null);
		} finally {
			server.stop();
		}
		assertEquals(404, ((P2PHttpException) answer.error).getStatusCode());
	}
}
