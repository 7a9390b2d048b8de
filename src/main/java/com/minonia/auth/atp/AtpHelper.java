/*
 * Base class for login helpers. Its nested LoginResult receives the outcome of a library call as
 * an LCCCallback and records it in fields for the caller to inspect afterwards.
 */
package com.minonia.auth.atp;

import com.minonia.util.Log;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.Errors;

public abstract class AtpHelper {

    protected Log log;

    /**
     * Only onSuccess sets completed. A failure leaves it false and stores the cause, plus any
     * Errors object and a client-error flag.
     */
    public static class LoginResult implements LCCCallback {

        protected LCCResponse response;
        protected boolean completed;
        protected boolean clientError;
        protected Errors errors;
        protected Throwable error;
        AtpHelper helper;

        @Override
        public final void onFailure(final Throwable cause) {
            error = cause;
            if(error != null && error instanceof LCCException) {
                int statusCode = ((LCCException)error).getStatusCode();
                Object errObj = ((LCCException)error).getObject();
                if(errObj instanceof Errors) {
                    errors = (Errors)errObj;
                }

                // helper must be assigned before an LCCException failure arrives, because its log
                // is used here.
                this.helper.log.debug("AtpHelper", "LoginResult, statusCode=%d", Integer.valueOf(statusCode));
                // Status 404 marks a client error; 399 or 500 does not.
                if(statusCode >= 400 && statusCode < 500) {
                    clientError = true;
                }
            }

        }

        @Override
        public final void onSuccess(final LCCResponse response) {
            this.response = response;
            completed = true;
        }

    }
}
