package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.handlers.client.Authenticate;
import com.minonia.p2p.handlers.client.GeneratePin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PIN pairing and authentication against the sending phone's server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PairingTest {
	private Server server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	static class Auth implements IAuthCallback, IGeneratePinCallback {
		int pinGenerated;
		int authenticated;
		P2PException error;
		@Override public void onPinGenerated() { pinGenerated++; }
		@Override public void onAuthenticated() { authenticated++; }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	@Test
	public void pinFromTheServerAuthenticatesTheClient() {
		Phones.Data data = new Phones.Data();
		data.pin = "2468";
		server = Phones.startServer(data);
		Auth callback = new Auth();

		new GeneratePin(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, Phones.TIMEOUT, "0000", callback).start(null);
		new Authenticate(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, Phones.TIMEOUT, "2468", callback).start(null);

		assertEquals(1, callback.pinGenerated);
		assertEquals(1, callback.authenticated);
		assertNull(callback.error);
	}

	@Test
	public void wrongPinIsRefusedAndDebugModeComparesTheEncodedPin() {
		Phones.Data data = new Phones.Data();
		data.pin = "2468";
		server = Phones.startServer(data, Phones.config(Os.android, true));
		Auth callback = new Auth();
		new GeneratePin(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, Phones.TIMEOUT, "0000", callback).start(null);

		// a 403 reaches onError, not onAuthenticated
		new Authenticate(Phones.LOG, Phones.config(Os.android, true), Phones.peer(server), null, Phones.TIMEOUT, "1357", callback).start(null);
		assertEquals(0, callback.authenticated);
		assertNotNull(callback.error);

		// in debug mode the client sends the MD5 of the PIN and the server compares with the MD5 of its own
		new Authenticate(Phones.LOG, Phones.config(Os.android, true), Phones.peer(server), null, Phones.TIMEOUT, "2468", callback).start(null);
		assertEquals(1, callback.authenticated);
	}
}
