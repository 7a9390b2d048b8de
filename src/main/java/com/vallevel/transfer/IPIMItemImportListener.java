package com.vallevel.transfer;

/**
 * Progress callbacks for importing items one at a time.
 */
public interface IPIMItemImportListener
{
    /**
     * to implement the method called each time a pim item is imported.
     * @param itemCount
     * @param totalItemCount
     */
    void onProgress(int itemCount, int totalItemCount);

    /**
     * to implement the method called when the last item was imported.
     */
    void onFinished();
}
