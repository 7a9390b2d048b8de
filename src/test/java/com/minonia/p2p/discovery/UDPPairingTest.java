package com.minonia.p2p.discovery;

import static org.junit.Assert.assertEquals;

import com.minonia.p2p.helpers.JSONHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * LAN discovery, kept on loopback. broadcast() sends to the x.x.x.255 address of the one it is
 * given, so 127.0.0.1 keeps the announcement on this machine; discover() joins the fixed multicast
 * group 239.255.255.250 on the LAN, so it is not run: the announcement is received on port 2934
 * and read back as discover() reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UDPPairingTest {

	@Test
	public void announcesItsIdentityOnTheDiscoveryPort() throws Exception {
		Identity identity = new Identity("pair-42", "Ann's phone", "127.0.0.1", 9999);
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.255", 2934));
		socket.setSoTimeout(5000);
		UDPPairing pairing = new UDPPairing();
		try {
			pairing.broadcast(new InetSocketAddress("127.0.0.1", 0), identity, 1000);
			byte[] buffer = new byte[5 * 1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			Identity heard = JSONHelper.identityFromJson(new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
			assertEquals("pair-42", heard.getKey());
			assertEquals("Ann's phone", heard.getName());
			assertEquals(9999, heard.getPort());
		} finally {
			pairing.stop();
			socket.close();
		}
		assertEquals("127.0.0.255", UDPPairing.toBroadcastAddress(new InetSocketAddress("127.0.0.1", 0)).getHostAddress());
	}
}
