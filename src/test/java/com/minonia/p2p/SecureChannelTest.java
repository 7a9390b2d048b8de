package com.minonia.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The encrypted channel over plain HTTP, with a session key both phones hold. (The HTTPS
 * port needs a keystore whose secret the code hides; it is not used here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecureChannelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void contentTravelsEncryptedAndArrivesPlain() throws Exception {
		byte[] secret = "a photo nobody else should see".getBytes("UTF-8");
		File file = folder.newFile("p.jpg");
		FileUtils.writeByteArrayToFile(file, secret);
		Phones.Data data = new Phones.Data();
		Item item = new Item("p", file.getPath(), "image/jpeg", "pending", secret.length, new Date());
		data.items.put("p", item);

		Encryption session = new Encryption("0123456789abcdef".getBytes("UTF-8"), new byte[16]);
		Server server = Phones.startServer(data);
		server.setEncryption(session);
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		client.setEncryption(session);
		DownloadTest.Download download = new DownloadTest.Download();
		byte[] onTheWire;
		byte[] asked;
		try {
			client.getItem(item, Phones.TIMEOUT, download);
			onTheWire = read(server, "yes");
			asked = read(server, "no");
		} finally {
			server.stop();
		}
		assertNull(download.error);
		assertArrayEquals(secret, download.content);
		assertEquals(secret.length, onTheWire.length);
		assertFalse(Arrays.equals(secret, onTheWire));
		// a client may ask for the plain body
		assertArrayEquals(secret, asked);
	}

	static byte[] read(Server server, String encrypt) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getItemContent?id=p").openConnection();
		connection.setRequestProperty("x-encrypt", encrypt);
		return DownloadTest.body(connection);
	}
}
