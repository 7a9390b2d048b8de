package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Progress events for content collection: start, overall progress, per-type items, errors, finish.
 */
public interface ContentProgress {
    void onStarted();

    void onProgress(ProgressInfo progressInfo);

    void onError(Exception ex);

    void onItemProgress(String type, long itemSize);

    void onItemInfo(String categoryType, ProgressInfo progressInfo);

    void onItemError(String type, Exception ex);

    void onFinished();
}
