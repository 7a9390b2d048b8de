package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.handlers.client.SetGlobalStatus;
import com.minonia.p2p.handlers.client.SetInventoryFilter;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.storage.preferences.PreferencesEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Inventory listing (ready and not ready) and the global status the client posts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InventoryTest {

	static class Items implements IItemCollectionCallback {
		ItemCollection collection;
		int percent = -1;
		String partial;
		P2PException error;
		@Override public void onItemResult(int status, String message) { percent = status; partial = message; }
		@Override public void onProgress(int total, Progress progress) { }
		@Override public void onCollection(ItemCollection itemCollection) { collection = itemCollection; }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	static IGetItemCollectionResult result(final ItemCollection primary, final int total) {
		return new IGetItemCollectionResult() {
			@Override public ItemCollection getPrimaryItems() { return primary; }
			@Override public ItemCollection getSecondaryItems() { return null; }
			@Override public int getTotalCount() { return total; }
		};
	}

	@Test
	public void listsTheInventoryOnceReady() {
		Phones.Data data = new Phones.Data();
		Server server = Phones.startServer(data);
		Client client = new Client(Phones.CONFIG, Phones.LOG, Phones.peer(server));
		try {
			data.collection = result(null, 40);
			Items notReady = new Items();
			client.getItems(Phones.TIMEOUT, "", 50, false, notReady);
			assertEquals(40, notReady.percent);
			assertEquals("", notReady.partial);

			ItemCollection folder = new ItemCollection();
			folder.getAdditional().put("DCIM/Camera", "Camera");
			data.collection = result(folder, 100);
			Items ready = new Items();
			client.getItems(Phones.TIMEOUT, "DCIM", 50, false, ready);
			assertNull(ready.error);
			assertEquals("Camera", ready.collection.getAdditional().getSubfolders().get("DCIM/Camera"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void postsTheTransferStatusAndTheInventoryFilter() throws Exception {
		// the app hands the p2p layer its preferences, where the server keeps the filter
		Utilities.setPreferences(new AppPreferences());
		Phones.Data data = new Phones.Data();
		Server server = Phones.startServer(data);
		final int[] success = new int[1];
		IMessageCallback callback = new IMessageCallback() {
			@Override public void onSuccess() { success[0]++; }
			@Override public void onError(P2PException e) { throw e; }
			@Override public void onComplete() { }
		};
		Status status = new Status(Status.PROGRESS, new ItemCategory[] {new ItemCategory("photos.sync", 10, 4, 1, 1000L, 400L)}, "photos.sync", 60000L);
		try {
			new SetGlobalStatus(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, status, callback).start(null);
			new SetInventoryFilter(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, new InventoryItems(new String[] {"photos.sync"}), callback).start(null);
			assertEquals("photos.sync", new InventoryItems(new org.json.JSONObject(Utilities.getPreference("filter"))).get(0).getName());
		} finally {
			server.stop();
			Utilities.setPreferences(null);
		}
		assertEquals(2, success[0]);
		Status received = data.statuses.get(0);
		assertEquals(Status.Statuses.progress, received.getStatus());
		assertEquals(60000L, received.getEta());
		assertEquals(4, received.getCategories()[0].getCompletedFiles());
	}

	/** The app's shared preferences as it hands them to the p2p layer. */
	static class AppPreferences implements PreferencesEndPoint {
		private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("p2p", Context.MODE_PRIVATE);
		@Override public SharedPreferences getPreferences() { return preferences; }
		@Override public String getString(String key) { return preferences.getString(key, null); }
		@Override public String getStringOrDefault(String key, String defaultValue) { return preferences.getString(key, defaultValue); }
		@Override public int getInt(String key) { return preferences.getInt(key, 0); }
		@Override public int getInt(String key, int defaultValue) { return preferences.getInt(key, defaultValue); }
		@Override public int getIntOrDefault(String key, int defaultValue) { return getInt(key, defaultValue); }
		@Override public boolean getBoolean(String key) { return preferences.getBoolean(key, false); }
		@Override public void putString(String key, String value) { preferences.edit().putString(key, value).commit(); }
		@Override public void putInt(String key, int value) { preferences.edit().putInt(key, value).commit(); }
		@Override public void putLong(String key, long value) { preferences.edit().putLong(key, value).commit(); }
		@Override public void putBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).commit(); }
		@Override public void remove(String key) { preferences.edit().remove(key).commit(); }
	}
}
