package com.vallevel.transfer;

/**
 * One field that could not be carried over, with the reason.
 */
public interface IPIMNotTransferredField
{
    /**
     * To get the field type.
     * @return the field type
     */
    EPIMFieldType getFieldType();

    /**
     * To get the reason why this field cannot be transferred.
     * @return the reason why this field cannot be transferred.
     */
    EPIMNotTransferredReason getReason();
}
