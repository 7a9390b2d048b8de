package com.vallevel.transfer;

import java.io.IOException;
import java.util.List;

/**
 * Contact set that can be imported and that reports the contacts carried over with some fields
 * dropped.
 */
public interface IContactVcard extends IPIMItems {

    /**
     * To import the contacts.
     * @param listener
     * @throws IOException
     */
    void importContacts(final IContactImportListener listener) throws IOException;

    /**
     * To get all partially transferred contacts.
     * @return the notTransferredItemsList
     */
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems();
}
