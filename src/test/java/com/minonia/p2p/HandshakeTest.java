package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.handlers.client.GetSourceInfo;
import com.minonia.p2p.utilities.Compatibility;
import com.minonia.p2p.utilities.Version;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Source info exchange, version headers and the payload rewrite for an older peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandshakeTest {

	static class Info implements IGetSourceInfoCallback {
		SourceInfo received;
		P2PException error;
		@Override public void onSourceInfo(SourceInfo sourceInfo) { received = sourceInfo; }
		@Override public SourceInfo getSourceInfo() { return new SourceInfo(); }
		@Override public String getSourceId() { return "14.3.0.0"; }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	@Test
	public void exchangesSourceInfoAndVersions() throws Exception {
		Phones.Data data = new Phones.Data();
		data.sourceInfo = new SourceInfo(new JSONObject("{\"os\":\"ios\",\"internalVersion\":\"19.1.0.9\",\"linkSpeed\":72,\"ssid\":\"home\"}"));
		Server server = Phones.startServer(data);
		server.getCompatibility().setClientVersion(new Version("19.1.0.9"));
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		client.getCompatibility().setClientVersion(new Version("14.3.0.0"));
		Info callback = new Info();
		try {
			new GetSourceInfo(Phones.LOG, Phones.CONFIG, client.getPeer(), null, null, Phones.TIMEOUT, callback).start(client.compatibilityCallback);
		} finally {
			server.stop();
		}
		assertNull(callback.error);
		assertEquals("ios", callback.received.getOs());
		assertEquals(72, callback.received.getLinkSpeedForSSID("home"));
		assertEquals("ios", BaseHandler.sourceOs);
		assertEquals("19.1.0.9", client.getServerVersion().toString());
		// the newer server sees the client as older
		assertEquals(1, client.getEngine().compareVersion(client.getVersion()));
	}

	@Test
	public void missingSourceInfoIsAnHttpError() {
		Server server = Phones.startServer(new Phones.Data());
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		Info callback = new Info();
		try {
			new GetSourceInfo(Phones.LOG, Phones.CONFIG, client.getPeer(), null, null, Phones.TIMEOUT, callback).start(client.compatibilityCallback);
		} finally {
			server.stop();
		}
		assertTrue(callback.error instanceof P2PHttpException);
		assertEquals(404, ((P2PHttpException) callback.error).getStatusCode());
	}

	@Test
	public void olderPeerGetsMessagesMergedIntoOneClass() throws Exception {
		JSONObject json = new JSONObject("{\"standardClasses\":[{\"sms.sync\":3},{\"contacts.sync\":{\"count\":5}},{\"mms.sync\":2}]}");
		JSONArray classes = new Compatibility(new Version("19.1.0.0"), new Version("14.3.0.0")).adaptForVersion(json).getJSONArray("standardClasses");
		assertEquals("[{\"contacts.sync\":5},{\"messages.sync\":5}]", classes.toString());
		// same major and minor: left as it is
		JSONObject same = new JSONObject("{\"standardClasses\":[{\"sms.sync\":3}]}");
		assertEquals(same.toString(), new Compatibility(new Version("14.3.1.0"), new Version("14.3.0.0")).adaptForVersion(same).toString());
	}

	@Test
	public void olderWindowsPeerKeepsPlainContactsAndCallLogCounts() throws Exception {
		Compatibility compatibility = new Compatibility(new Version("19.1.0.0"), new Version("14.3.0.0"));
		compatibility.setOs(SourceInfo.Os.windows.toString());
		JSONObject json = new JSONObject("{\"standardClasses\":[{\"contacts.sync\":5},{\"calllogs.sync\":7}]}");
		JSONArray classes = compatibility.adaptForVersion(json).getJSONArray("standardClasses");
		assertEquals("[{\"contacts.sync\":5},{\"calllogs.sync\":7}]", classes.toString());
	}
}
