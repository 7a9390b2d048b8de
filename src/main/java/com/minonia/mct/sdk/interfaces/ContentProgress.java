package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Progress events for content collection: start, overall progress, per-type items, errors, finish.
 * Every event is optional (no-op by default): the launcher's listeners only answer hasPermission.
 */
public interface ContentProgress {
    default void onStarted() {}

    default void onProgress(ProgressInfo progressInfo) {}

    default void onError(Exception ex) {}

    default void onItemProgress(String type, long itemSize) {}

    default void onItemInfo(String categoryType, ProgressInfo progressInfo) {}

    default void onItemError(String type, Exception ex) {}

    default void onFinished() {}

    /** Whether the content may be read; true unless the listener says otherwise. */
    default boolean hasPermission() {
        return true;
    }
}
