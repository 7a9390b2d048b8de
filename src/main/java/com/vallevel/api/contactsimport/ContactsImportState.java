package com.vallevel.api.contactsimport;

/**
 * Progress states of a contacts import.
 */
public enum ContactsImportState {
    START_IMPORT,
    END_IMPORT,
    SENDING_ITEMS
}
