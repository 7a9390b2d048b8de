package com.vallevel.transfer;

import java.util.List;

/**
 * An item that was transferred without some of its fields.
 */
public interface IPIMPartiallyTransferredItem
{
    /**
     * To get notTransferredFields list of this partially transferred contact.
     * @return the notTransferredFields list of this partially transferred contact.
     */
    List<IPIMNotTransferredField> getNotTransferredFields();

    /**
     * To get the identifier of this partially transferred item.
     * @return the identifier of this partially transferred item.
     */
    String getId();
}
