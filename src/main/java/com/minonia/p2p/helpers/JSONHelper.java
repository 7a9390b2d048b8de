package com.minonia.p2p.helpers;

import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.Additional;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.discovery.Identity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON forms of the transfer data model as the peers exchange them.
 * An item collection is {"categories": {name: [item, ...]}, "standardClasses": [{key: item}],
 * "additional": {name: value}}; "standardClasses" is the list that Compatibility rewrites for
 * older peers, where an entry may also be a bare count.
 */
public class JSONHelper {

	public final JSONObject collectionToJson(ItemCollection collection) throws JSONException {
		JSONObject root = new JSONObject();
		JSONObject categories = new JSONObject();
		for (String name : collection.getCategoryNames()) {
			JSONArray items = new JSONArray();
			for (Item item : collection.getCategory(name).values()) {
				items.put(item.asJson());
			}
			categories.put(name, items);
		}
		root.put("categories", categories);
		JSONArray standardClasses = new JSONArray();
		for (String key : collection.getItemKeys()) {
			JSONObject entry = new JSONObject();
			entry.put(key, collection.getItem(key).asJson());
			standardClasses.put(entry);
		}
		root.put("standardClasses", standardClasses);
		if (collection.getAdditional() != null) {
			root.put("additional", collection.getAdditional().asJson());
		}
		return root;
	}

	public static ItemCollection parseItemCollection(JSONObject json) throws P2PJsonException {
		try {
			ItemCollection collection = new ItemCollection();
			JSONObject categories = json.optJSONObject("categories");
			if (categories != null) {
				Iterator<String> names = categories.keys();
				while (names.hasNext()) {
					String name = names.next();
					JSONArray items = categories.getJSONArray(name);
					for (int i = 0; i < items.length(); i++) {
						collection.addItem(new Item(items.getJSONObject(i)), name);
					}
				}
			}
			JSONArray standardClasses = json.optJSONArray("standardClasses");
			if (standardClasses != null) {
				for (int i = 0; i < standardClasses.length(); i++) {
					JSONObject entry = standardClasses.getJSONObject(i);
					String key = entry.keys().next();
					Object value = entry.get(key);
					if (value instanceof JSONObject) {
						collection.putItem(key, new Item((JSONObject) value));
					} else {
						collection.putPendingItem(key, entry.getInt(key));
					}
				}
			}
			JSONObject additional = json.optJSONObject("additional");
			if (additional != null) {
				collection.setAdditional(new Additional(additional));
			}
			return collection;
		} catch (JSONException e) {
			throw new P2PJsonException(e.getMessage());
		}
	}

	public final ItemCollection itemCollectionFromJson(JSONObject json) throws P2PJsonException {
		return parseItemCollection(json);
	}

	public final JSONArray categoriesToJson(ItemCategory[] categories) throws JSONException {
		JSONArray array = new JSONArray();
		if (categories != null) {
			for (ItemCategory category : categories) {
				JSONObject json = new JSONObject();
				json.put("name", category.getName());
				json.put("total", category.getTotalFiles());
				json.put("completed", category.getCompletedFiles());
				json.put("errors", category.getErrorFiles());
				json.put("totalBytes", category.getTotalBytes());
				json.put("completedBytes", category.getCompletedBytes());
				array.put(json);
			}
		}
		return array;
	}

	public final ItemCategory[] categoriesFromJson(JSONArray array) throws JSONException {
		ItemCategory[] categories = new ItemCategory[array.length()];
		for (int i = 0; i < categories.length; i++) {
			JSONObject json = array.getJSONObject(i);
			categories[i] = new ItemCategory(json.getString("name"), json.optInt("total"), json.optInt("completed"),
					json.optInt("errors"), json.optLong("totalBytes"), json.optLong("completedBytes"));
		}
		return categories;
	}

	public final JSONObject contactToJson(Contact contact) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", contact.getId());
		json.put("name", contact.getDisplayName());
		json.put("phones", new JSONArray(java.util.Arrays.asList(contact.getPhoneNumbers())));
		json.put("emails", new JSONArray(java.util.Arrays.asList(contact.getEmails())));
		return json;
	}

	public final Contact[] contactsFromJson(JSONArray array) throws P2PJsonException {
		try {
			Contact[] contacts = new Contact[array.length()];
			for (int i = 0; i < contacts.length; i++) {
				JSONObject json = array.getJSONObject(i);
				contacts[i] = new Contact(json.optString("id", null), json.optString("name", null),
						strings(json.optJSONArray("phones")), strings(json.optJSONArray("emails")));
			}
			return contacts;
		} catch (JSONException e) {
			throw new P2PJsonException(e.getMessage());
		}
	}

	private static String[] strings(JSONArray array) throws JSONException {
		String[] result = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.getString(i);
		}
		return result;
	}

	public static JSONObject identityToJson(Identity identity) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("key", identity.getKey());
		json.put("name", identity.getName());
		json.put("address", identity.getAddress());
		json.put("port", identity.getPort());
		return json;
	}

	public static Identity identityFromJson(JSONObject json) throws P2PJsonException {
		try {
			return new Identity(json.getString("key"), json.optString("name", null), json.optString("address", null), json.optInt("port"));
		} catch (JSONException e) {
			throw new P2PJsonException(e.getMessage());
		}
	}

	public static JSONObject feedbackScoreToJson(FeedbackScore score) throws JSONException {
		return score.toJson();
	}

	public static FeedbackScore parseFeedbackScore(JSONObject json) throws P2PJsonException {
		try {
			FeedbackScore score = new FeedbackScore();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				score.putString(key, json.getString(key));
			}
			return score;
		} catch (JSONException e) {
			throw new P2PJsonException(e.getMessage());
		}
	}
}
