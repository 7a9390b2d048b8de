package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sending phone's server starts, routes requests to its handlers and stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerTest {

	static int get(Server server, String path, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		connection.setRequestMethod(method);
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void servesItsRoutesOnItsAddressUntilStopped() throws IOException {
		Server server = Phones.startServer(new Phones.Data());
		try {
			assertTrue(server.getLocalAddress(), server.getLocalAddress().startsWith("/127.0.0.1:"));
			assertEquals(220, get(server, "/getglobalstatus", "GET"));
			// unknown paths, and POST-only paths asked with GET, are bad requests
			assertEquals(400, get(server, "/nosuchroute", "GET"));
			assertEquals(400, get(server, "/setglobalstatus", "GET"));
		} finally {
			server.stop();
		}
		assertFalse(server.isHttpRunning());
		assertEquals("", server.getLocalAddress());
	}

	@Test
	public void refusesToStartWithoutCallback() {
		try {
			new Server(Phones.CONFIG, Phones.LOG).start(0, null);
			fail();
		} catch (IllegalArgumentException expected) {
			// every handler needs the callback
		}
	}
}
