package com.minonia.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetItemsAsZipCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.handlers.client.GetItemsAsZip;
import com.minonia.p2p.io.ItemContainerStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Downloading items whole and as a container, and the refusals for unknown items and bad ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Download implements IGetItemCallback {
		byte[] content;
		P2PException error;
		@Override public void onItem(InputStream stream, Map<String, List<String>> headers) {
			try {
				content = IOUtils.toByteArray(stream);
			} catch (IOException e) {
				error = new P2PException(e);
			}
		}
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	Item photo(Phones.Data data, String id, byte[] bytes) throws IOException {
		File file = folder.newFile(id + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		Item item = new Item(id, file.getPath(), "image/jpeg", "pending", bytes.length, new Date());
		data.items.put(id, item);
		return item;
	}

	static byte[] body(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void downloadsAnItemAndRefusesAnUnknownOne() throws IOException {
		Phones.Data data = new Phones.Data();
		byte[] bytes = "JPEG bytes of the first photo".getBytes("UTF-8");
		Item item = photo(data, "photo-1", bytes);
		Server server = Phones.startServer(data);
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		Download download = new Download();
		Download missing = new Download();
		Item unknown = new Item("photo-9", "/sdcard/none.jpg", "image/jpeg", "pending", 5, new Date());
		try {
			client.getItem(item, Phones.TIMEOUT, download);
			client.getItem(unknown, Phones.TIMEOUT, missing);
		} finally {
			server.stop();
		}
		assertNull(download.error);
		assertArrayEquals(bytes, download.content);
		assertEquals(410, ((P2PHttpException) missing.error).getStatusCode());
		assertEquals(410, unknown.getIndex());
	}

	@Test
	public void sendsSeveralItemsAsOneContainer() throws Exception {
		Phones.Data data = new Phones.Data();
		photo(data, "a", "first".getBytes("UTF-8"));
		photo(data, "b", "second".getBytes("UTF-8"));
		Server server = Phones.startServer(data);
		byte[] zipped;
		try {
			zipped = body((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getItemsZipped?ids=a,b").openConnection());
		} finally {
			server.stop();
		}
		// the container starts with the item list; the contents follow in its order
		ItemContainerStream container = new ItemContainerStream(new java.io.ByteArrayInputStream(zipped));
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		int b;
		while ((b = container.read()) != -1) rest.write(b);
		assertEquals("firstsecond", rest.toString("UTF-8"));
	}

	@Test
	public void zipRequestHandsTheContainerToItsCallback() throws Exception {
		Phones.Data data = new Phones.Data();
		Item first = photo(data, "a", "first".getBytes("UTF-8"));
		Item second = photo(data, "b", "second".getBytes("UTF-8"));
		Server server = Phones.startServer(data);
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final P2PException[] error = new P2PException[1];
		try {
			new GetItemsAsZip(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, Arrays.asList(first, second), null,
					new IGetItemsAsZipCallback() {
						@Override public void onItems(ItemContainerStream stream) {
							try {
								int b;
								while ((b = stream.read()) != -1) received.write(b);
							} catch (IOException e) {
								error[0] = new P2PException(e);
							}
						}
						@Override public void onError(P2PException e) { error[0] = e; }
						@Override public void onComplete() { }
					}).start(null);
		} finally {
			server.stop();
		}
		assertNull(error[0]);
		assertEquals("firstsecond", received.toString("UTF-8"));
	}

	@Test
	public void chunkedReadNeedsAValidRange() throws IOException {
		Server server = Phones.startServer(new Phones.Data());
		try {
			assertEquals(400, chunk(server, null));
			assertEquals(400, chunk(server, "10-20-30"));
			assertEquals(400, chunk(server, "start-end"));
		} finally {
			server.stop();
		}
	}

	static int chunk(Server server, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getItemContentChunked?id=a").openConnection();
		if (range != null) connection.setRequestProperty("content-range", range);
		return connection.getResponseCode();
	}
}
