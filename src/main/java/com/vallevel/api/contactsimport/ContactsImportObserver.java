package com.vallevel.api.contactsimport;

import java.util.Map;

/**
 * Told each state of a contacts import, with its details.
 */
public interface ContactsImportObserver {
    void onImportState(ContactsImportState importState, Map<ContactsImportStateKey, Object> infos);
}
