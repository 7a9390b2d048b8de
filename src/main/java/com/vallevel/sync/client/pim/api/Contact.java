package com.vallevel.sync.client.pim.api;

/**
 * A contact of a contact list.
 */
public interface Contact extends PIMItem {
}
