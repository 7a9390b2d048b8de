/*
 * Keeps two separate stores of Item: a map of category name to items keyed by id, and a Hashtable
 * keyed by an arbitrary item key. Nothing links the two, so count, getCategoryNames and findItem
 * see only the category store, while getItem, getItemKeys and the put and remove item methods
 * touch only the keyed table. Name and dirty flag change only through their setters.
 */
package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ItemCollection {

	// items grouped by category
	private HashMap<String, HashMap<String, Item>> itemsByCategory = new HashMap<String, HashMap<String, Item>>();
	private Hashtable<String, Item> itemsByKey = new Hashtable<String, Item>();
	private Additional additional = new Additional();

	private String name;
	private boolean dirty;

	public final Additional getAdditional() {
		return additional;
	}

	public final void setAdditional(Additional additional) {
		this.additional = additional;
	}

	/**
	 * Sums the sizes of all category maps; entries in the keyed table are not counted.
	 */
	public final int count() {
		int count = 0;
		for (Map.Entry<String, HashMap<String, Item>> category : itemsByCategory
				.entrySet()) {
			count += category.getValue().size();
		}
		return count;
	}

	public final int getCategorySize(String category) {
		HashMap<String, Item> c = getCategory(category);
		return c != null ? c.size() : 0;
	}

	/**
	 * Returns the live map, so changes through it alter this collection.
	 */
	public final HashMap<String, Item> getCategory(String category) {
		return itemsByCategory.containsKey(category) ? itemsByCategory
				.get(category) : null;
	}

	public final Item getItem(String key) {
		return itemsByKey.containsKey(key) ? itemsByKey.get(key) : null;
	}

	public final String[] getCategoryNames() {
		return itemsByCategory.keySet().toArray(
				new String[itemsByCategory.keySet().size()]);
	}

	public final String[] getItemKeys() {
		return itemsByKey.keySet().toArray(
				new String[itemsByKey.keySet().size()]);
	}

	/**
	 * Ids are unique across all categories: after adding id a to photos, adding another item with
	 * id a to music returns false, keeps the first item and creates no music map.
	 */
	public final boolean addItem(Item item, String category) {
		boolean added = false;
		String id = item.getId();
		Item tmp = null;
		Iterator<String> it = itemsByCategory.keySet().iterator();
		while (it.hasNext() && tmp == null) {
			String categoryName = it.next();
			HashMap<String, Item> c = itemsByCategory.get(categoryName);
			if (c.containsKey(id)) {
				tmp = c.get(id);
			}

		}
		if (tmp == null) {
			if (!itemsByCategory.containsKey(category)) {
				itemsByCategory.put(category, new HashMap<String, Item>());
			}
			itemsByCategory.get(category).put(item.getId(), item);
			added = true;
		}
		return added;
	}

	public final boolean removeCategory(String categoryId) {
		boolean success = false;
		if (itemsByCategory.containsKey(categoryId)) {
			itemsByCategory.remove(categoryId);
			success = true;
		}
		return success;
	}

	/**
	 * Scans the category's items in map order and returns the first whose path equals the given
	 * one, or null if the category is absent or nothing matches.
	 */
	public final Item findItem(String category, String path) {
		Item item = null;
		HashMap<String, Item> c = itemsByCategory.get(category);
		if (c != null) {
			Iterator<Item> i = c.values().iterator();
			while (i.hasNext()) {
				Item tmp = i.next();
				if (tmp.getPath().equals(path)) {
					item = tmp;
					break;
				}
			}
		}
		return item;
	}

	/*
	 * Methods for the items hashtable keyed by item key.
	 */

	public final Hashtable<String, Item> getItemTable() {
		return itemsByKey;
	}

	public final void putItem(String key, Item item) {
		itemsByKey.put(key, item);
	}

	/**
	 * Stores a placeholder with empty path, status pending, size 0 and the current time under the
	 * key, replacing any item already there.
	 */
	public final void putPendingItem(String key, int count) {
		Item emptyItem = new Item(key, "", "pending", 0, count);
		itemsByKey.put(key, emptyItem);
	}

	public final boolean removeItem(String key) {
		boolean success = false;
		if (itemsByKey.containsKey(key)) {
			itemsByKey.remove(key);
			success = true;
		}
		return success;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
