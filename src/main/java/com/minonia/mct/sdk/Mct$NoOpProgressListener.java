/*
 * Implements the extraction progress listener by ignoring every callback, for callers that need a
 * listener but do not track completion, progress, errors or cancellation.
 */
package com.minonia.mct.sdk;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;

class Mct$NoOpProgressListener implements MctMessagesUtil.ProgressListener {
    @Override
    public final void onComplete(int results) {

    }

    @Override
    public final void onProgress(int counter, int total) {

    }

    @Override
    public final void onError(Exception error) {

    }

    @Override
    public final void onCancelled(int counter) {

    }
}
