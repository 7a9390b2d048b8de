package com.minonia.mct.sdk.content.transfer.db;

import com.minonia.p2p.containers.Item;

/**
 * An item row of the transfer database with the category (type) it belongs to.
 */
public class ItemInfo {

    private final Item item;
    private final String type;

    public ItemInfo(Item item, String type) {
        this.item = item;
        this.type = type;
    }

    public final Item getItem() {
        return item;
    }

    public final String getType() {
        return type;
    }
}
