/*
 * Answers the extraction cancel check from a private flag that starts out false.
 */
package com.minonia.mct.sdk;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;

public class Mct$RestoreCancelHandler implements MctMessagesUtil.CancelHandler {
    private boolean cancelled;
    @Override
    public final boolean isCancelled() {
        return cancelled;
    }
}
