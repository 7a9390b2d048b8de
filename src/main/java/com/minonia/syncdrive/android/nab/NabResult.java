/*
 * Holds the outcome of one call, either an action with its parameters or a NabException, and hands
 * it to the caller's NabResultHandler when deliver runs. The constructor chosen sets which of the
 * two is filled; the other one stays null.
 */
package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

class NabResult {

    final NabResultLauncher launcher;

    private final NabResultHandler handler;

    private final NabActions actions;

    private final Map<String, Object> params;

    private final NabException exception;

    public NabResult(NabResultLauncher launcher, NabResultHandler handler, NabException e) {
        this.launcher = launcher;
        this.handler = handler;
        this.actions = null;
        this.params = null;
        this.exception = e;
    }

    public NabResult(NabResultLauncher launcher, NabResultHandler handler, NabActions actions,
            Map<String, Object> params) {
        this.launcher = launcher;
        this.handler = handler;
        this.actions = actions;
        this.params = params;
        this.exception = null;
    }

    /**
     * Deliver the result of the operation
     */
    public final void deliver() {
        // A null handler makes delivery do nothing. When the handler is present, a non-null
        // exception sends the failure and otherwise the success is sent.
        if (handler != null) {
            if (exception != null) {
                handler.onNabCallFail(exception);
            } else {
                handler.onNabCallSuccess(actions, params);
            }
        }
    }

}
