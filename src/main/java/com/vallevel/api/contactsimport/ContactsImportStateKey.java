package com.vallevel.api.contactsimport;

/**
 * Keys of the details map that comes with a ContactsImportState.
 */
public enum ContactsImportStateKey {
    ITEMS_COUNT,
    ITEM_POSITION,
    ITEM_DISPLAY_NAME,
    ERROR_CODE,
    ITEMS_IMPORTED,
    ITEMS_PARTIALLY_IMPORTED,
    ITEMS_NOT_IMPORTED
}
