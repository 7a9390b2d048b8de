package com.minonia.thumbnails;

import java.util.concurrent.Future;

/**
 * A submitted download task with its params; cancelled once it was picked to make room.
 */
class TaskAndParamWrapper {
    Future<ThumbnailDownloadParams> future;
    ThumbnailDownloadParams params;
    boolean cancelled;
}
