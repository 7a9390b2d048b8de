package com.vallevel.transfer;

/**
 * Progress and completion callbacks for an export or import.
 */
public interface ITransferListener
{
    /**
     * to notify about the progression of an export or import operation
     * 
     * @param descriptor
     * @param total
     * @param messageId
     */
    void onProgress(int descriptor, int total, int messageId);

    /**
     * above all operations, the 'finished' notification is expected to make sure we can dispose all resources
     */
    public void onFinished();
}
