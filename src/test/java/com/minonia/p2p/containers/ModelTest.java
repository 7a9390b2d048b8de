package com.minonia.p2p.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.helpers.JSONHelper;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The transfer data model as the peers send it and read it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelTest {

	@Test
	public void collectionAndStatusSurviveTheWire() throws Exception {
		ItemCollection collection = new ItemCollection();
		Date modified = new Date(1700000000000L);
		collection.addItem(new Item("p1", "/sdcard/DCIM/p1.jpg", "image/jpeg", "pending", 2048, modified), "photos.sync");
		collection.putItem("contacts.sync", new Item("contacts.sync", "/data/contacts.vcf", "text/x-vcard", "pending", 900, modified));
		collection.getAdditional().put("contacts.sync.nonTransferrable", "3");

		JSONObject wire = new JSONObject(new JSONHelper().collectionToJson(collection).toString());
		ItemCollection read = JSONHelper.parseItemCollection(wire);
		Item photo = read.getCategory("photos.sync").get("p1");
		assertEquals(2048, photo.getSize());
		assertEquals(modified, photo.getModified());
		assertEquals(900, read.getItem("contacts.sync").getSize());
		assertEquals("3", read.getAdditional().getValues().get("contacts.sync.nonTransferrable"));

		Status status = new Status(Status.PROGRESS, new ItemCategory[] {new ItemCategory("photos.sync", 10, 7, 1, 20480L, 14336L)}, "photos.sync", 1234L);
		Status back = Status.fromJson(new JSONObject(status.toString()));
		assertEquals(Status.Statuses.progress, back.getStatus());
		assertEquals(1234L, back.getEta());
		assertEquals(7, back.getCategories()[0].getCompletedFiles());
		assertEquals(14336L, back.getCategories()[0].getCompletedBytes());
	}

	@Test
	public void unreadablePayloadsAreRefused() throws Exception {
		try {
			JSONHelper.parseItemCollection(new JSONObject("{\"categories\":{\"photos.sync\":[{\"id\":\"p1\"}]}}"));
			fail();
		} catch (P2PJsonException expected) {
			// an item needs id, path and size
		}
		try {
			Status.fromJson(new JSONObject("{\"status\":\"Error\"}"));
			fail();
		} catch (P2PException expected) {
			// status names are exact
		}
	}
}
