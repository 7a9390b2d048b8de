package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for import progress and calls observers.
 */
class NabServiceImpl$ContactImportListener implements ContactsImportObserver {

    final NabServiceImpl owner;

    IContactsImportProgressListener progressListener;
    ContactsImportManager importManager;
    long totalCount;
    
    /**
     * Bridges SDK import state events to the progress listener and to the owner's pending
     * observer.
     */
    public NabServiceImpl$ContactImportListener(NabServiceImpl owner, IContactsImportProgressListener progress, ContactsImportManager cim) {
        this.owner = owner;
        this.totalCount = 0; // Init the count
        this.progressListener = progress;
        this.importManager = cim;
    }

    @Override
    public void onImportState(ContactsImportState importState, Map<ContactsImportStateKey, Object> infos) {
        owner.log.debug(NabServiceImpl.TAG, "onImportState, state = " + importState);
        switch (importState) {
            case START_IMPORT:
                if (infos != null) {
                    // Keeps the total so that later SENDING_ITEMS events can report position
                    // against it; it stays 0 if START_IMPORT carries no infos.
                    totalCount = (Long) infos.get(ContactsImportStateKey.ITEMS_COUNT);
                }
                break;

            case SENDING_ITEMS:
                if (infos != null) {
                    progressListener.onImportProgress(totalCount, (Long) infos.get(ContactsImportStateKey.ITEM_POSITION),
                            (String) infos.get(ContactsImportStateKey.ITEM_DISPLAY_NAME));
                    
                    owner.log.debug(NabServiceImpl.TAG, "onImportState SENDING_ITEMS : Total: " + totalCount +  " position: " + (Long) infos.get(ContactsImportStateKey.ITEM_POSITION)+ 
                            " display name: " + (String) infos.get(ContactsImportStateKey.ITEM_DISPLAY_NAME) );
                }

                break;

            case END_IMPORT:
                if (importManager != null) {
                    // Unregisters on END_IMPORT before anything else, so later events from the
                    // manager are not handled twice.
                    importManager.unregisterObserver(this);
                }
                if (infos != null) {
                    OperationResult result = new OperationResult();
                    // Any return code other than OK, including a missing one, becomes failure code
                    // 3.
                    if ((ContactsImportRetCode) infos.get(ContactsImportStateKey.ERROR_CODE) == ContactsImportRetCode.OK) {
                        result.setResultCode(0);
                    } else {
                        result.setResultCode(3);
                    }
                    // Counts are passed through unchanged, so any of them may be null when the SDK
                    // omits it.
                    Map <String, Object> extras = new HashMap<String, Object>();
                    extras.put("nab_contacts_to_import", infos.get(ContactsImportStateKey.ITEMS_COUNT));
                    extras.put("nab_contacts_imported", infos.get(ContactsImportStateKey.ITEMS_IMPORTED));
                    extras.put("nab_contacts_partially_imported", infos.get(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED));
                    extras.put("nab_contacts_not_imported", infos.get(ContactsImportStateKey.ITEMS_NOT_IMPORTED));
                    result.setExtras(extras);
                    if (owner.operationObserver != null) {
                        owner.operationObserver.onEnd(result);
                        owner.operationObserver = null;
                    }
                }
                break;
        }
    }
}
