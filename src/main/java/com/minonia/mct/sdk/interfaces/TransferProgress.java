/*
 * Declares required callbacks for a transfer: start, messages, per-type item progress, errors and
 * completion, and overall completion.
 */
package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

public interface TransferProgress {
    void onStart();

    void onError(Exception ex);
    void onMessage(String message);

    void onItemProgress(String type, ProgressInfo progressInfo);
    void onItemError(String  type, Exception ex);

    void onComplete();
    void onItemComplete(String type);

}
