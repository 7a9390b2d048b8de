package com.bridato.lcc.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.cloudserver.CloudServer;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest extends LccServerTestBase {

	private final List<CloudServer.Request> seen = new ArrayList<CloudServer.Request>();
	private int status;

	private HttpCallback callback() {
		return new HttpCallback() {
			public void onResponse(HttpOperation operation, int s, KeyValuePair[] headers, InputStream body) {
				status = s;
			}

			public void onError(HttpOperation operation, Throwable error) {
				throw new AssertionError(error);
			}
		};
	}

	@Test
	public void httpManagerSendsVerbsQueriesBodiesAndToken() {
		server.handle("POST", "/echo", r -> { seen.add(r); return new CloudServer.Response(201); });
		server.handle("GET", "/echo", r -> { seen.add(r); return new CloudServer.Response(200); });
		Configuration c = configuration("");
		HttpManager http = AndroidPlatformFactory.createHttpManager(c, AndroidPlatformFactory.createLog(c));
		KeyValuePair[] query = { new KeyValuePair("q", "a b"), new KeyValuePair("skip", null) };
		String url = server.getBaseUrl() + "/echo";
		http.post(false, query, url, null, "application/json", "t-1", null, callback()).run();
		assertEquals(201, status);
		http.get(true, query, url, null, null, null, null, callback()).run();
		http.postBytes(false, "{}".getBytes(), "application/json", query, url,
				new KeyValuePair[] { new KeyValuePair("Authorization", "Basic x") }, null, "t-2", null, callback()).run();

		CloudServer.Request form = seen.get(0);
		assertEquals("q=a%20b", form.text());
		assertEquals("Bearer t-1", form.header("Authorization"));
		assertEquals("application/json", form.header("Accept"));
		CloudServer.Request overridden = seen.get(1);
		assertEquals("GET", overridden.method);
		assertEquals("a b", overridden.param("q"));
		CloudServer.Request bytes = seen.get(2);
		assertEquals("{}", bytes.text());
		assertEquals("a b", bytes.param("q"));
		assertEquals("Basic x, Bearer t-2", bytes.header("Authorization"));
	}

	@Test
	public void platformReadsFilesDigestsAndEncodes() throws Exception {
		File f = File.createTempFile("platform", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("abc".getBytes("UTF-8"));
		out.close();
		Platform p = AndroidPlatformFactory.createPlatform();
		assertEquals(3, p.getFileFactory().getFile(f.getPath()).length());
		InputStream in = p.getFileSystem().openFile(f.getPath());
		byte[] buf = new byte[3];
		assertEquals(3, in.read(buf));
		in.close();
		MessageDigest d = p.getMessageDigest("SHA-256");
		d.update(buf, 0, 3);
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", p.getEncoder().encode(d.digest()));
		assertEquals("abc", new String(p.getEncoder().decode("YWJj"), "UTF-8"));
	}

	@Test
	public void localCookiesSurviveANewStore() {
		Context context = RuntimeEnvironment.getApplication();
		BasicClientCookie cookie = new BasicClientCookie("session", "s1");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		AndroidPlatformFactory.createLocalCookieStore(context).addCookie(cookie);
		List<Cookie> reloaded = AndroidPlatformFactory.createLocalCookieStore(context).getCookies();
		assertEquals(1, reloaded.size());
		assertEquals("s1", reloaded.get(0).getValue());
	}

	@Test
	public void clearedLocalCookiesStayClearedInANewStore() {
		Context context = RuntimeEnvironment.getApplication();
		BasicClientCookie cookie = new BasicClientCookie("session", "s1");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		CookieStore store = AndroidPlatformFactory.createLocalCookieStore(context);
		store.addCookie(cookie);
		store.clear();
		assertTrue(AndroidPlatformFactory.createLocalCookieStore(context).getCookies().isEmpty());
	}

	@Test
	public void remoteCookiesGoThroughTheProvider() {
		Robolectric.setupContentProvider(CookieProvider.class, "cookies.test");
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("content://cookies.test/cookies");
		Configuration c = configuration("");
		CookieStore store = AndroidPlatformFactory.createRemoteCookieStore(context, uri, AndroidPlatformFactory.createLog(c));
		BasicClientCookie cookie = new BasicClientCookie("pref", "dark");
		cookie.setDomain("example");
		cookie.setPath("/");
		cookie.setExpiryDate(new Date(4102444800000L));
		store.addCookie(cookie);
		assertEquals(1, store.getCookies().size());
		assertEquals(new Date(4102444800000L), store.getCookies().get(0).getExpiryDate());
		store.clear();
		assertTrue(store.getCookies().isEmpty());
	}

	/** The host app's cookie provider: rows in memory, observers told of each change. */
	public static class CookieProvider extends ContentProvider {
		private static final String[] COLUMNS = { "name", "value", "comment", "commentUrl", "expiryDate", "persistent",
				"domain", "path", "ports", "secure", "version" };
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(COLUMNS);
			for (ContentValues v : rows) {
				Object[] row = new Object[COLUMNS.length];
				for (int i = 0; i < COLUMNS.length; i++) {
					row[i] = v.get(COLUMNS[i]);
				}
				c.addRow(row);
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		public int delete(Uri uri, String s, String[] a) {
			int n = rows.size();
			rows.clear();
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}
}
