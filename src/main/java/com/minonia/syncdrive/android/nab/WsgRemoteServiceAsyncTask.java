/*
 * Runs one NabActions request for a NabRemoteAccess and turns the OperationResult into a callback
 * to the caller's handler. runOperation first calls tryAuthenticate, and only when that returns
 * null does it send the action to proxy.getRemoteAccess() with this task as the callback. onEnd
 * receives the operation's result. On an expired token it authenticates again through the owner's
 * NabManager and then replays the action with makeServiceCall. It also updates the owner's shared
 * tokenRetryCount and activities fields.
 */
package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
class WsgRemoteServiceAsyncTask extends WsgServiceAsyncTask {

    /**
     * Tasks started from the same owner share its log, nabManager, tokenRetryCount and activities.
     */
    final NabRemoteAccess access;

    public WsgRemoteServiceAsyncTask(NabRemoteAccess access, NabActions actions,
            Map<String, Object> params, NabResultHandler resultHandler) {
        // The log and nabManager come from access, so access must not be null.
        super(access.log, actions, params, resultHandler, access.nabManager);
        this.access = access;
    }

    @Override
    protected final OperationResult runOperation() {
        // Check the status
        OperationResult oResult = tryAuthenticate(true);
        // When tryAuthenticate returns a result, that result is returned as is and no action is
        // sent.
        if (oResult == null) {
            try {
                switch (actions) {
                case GET_REMOTE_ACCOUNTS:
                    proxy.getRemoteAccess().getRemoteAccounts(this);
                    break;
                case REFRESH_ACTIVITY:
                    proxy.getRemoteAccess().refreshActivity(this);
                    break;
                case SET_PUSH_TOKEN:
                    // params must not be null and must hold the token as a String under "token",
                    // as setPushToken builds it. Otherwise this throws a NullPointerException or a
                    // ClassCastException.
                    proxy.getRemoteAccess().setPushToken((String) params.get("token"), this);
                    break;
                // For any other action nothing is sent and null is returned.
                default:
                    break;
                }
            } catch (NabException ex) {
                access.log.debug(NabRemoteAccess.TAG, "Operation Result Code " + ex.getErrorCode(), ex);
                // A thrown NabException goes to the handler if there is one, and null is still
                // returned.
                if (hasResultHandler()) {
                    notifyError(ex);
                }
            }
        }
        return oResult;
    }

    @Override
    public void onEnd(OperationResult opResult) {
        access.log.debug(NabRemoteAccess.TAG, "onEnd : " + actions);
        try {
            // A null result does nothing here apart from the disconnect in finally.
            if (opResult != null) {

                access.log.debug(NabRemoteAccess.TAG, "onEnd - Operation Result Code " + opResult.getResultCode());

                // 7: the token has expired
                if (opResult.getResultCode() == 7) {
                    access.log.debug(NabRemoteAccess.TAG, "RESULT_TOKEN_EXPIRED " + access.tokenRetryCount);
                    // The count rises before the check. Starting from 0, the first three expiries
                    // in a row give 1, 2 and 3 and each authenticates again. The fourth gives 4,
                    // which resets the count to 0 and reports the error, so at most three
                    // re-authentications happen in a row.
                    access.tokenRetryCount++;
                    if (access.tokenRetryCount <= 3) {
                        NabResultHandler newHandler = null;
                        if (hasResultHandler()) {
                            final NabResultHandler handler = getResultHandler();
                            // This wrapper sits between authentication and the caller. If the new
                            // authentication succeeds, the original action is resent with its
                            // original params and handler; if it fails, the caller receives the
                            // authentication error.
                            newHandler = new NabResultHandler() {

                                @Override
                                public void onNabCallSuccess(NabActions completedActions, Map<String, Object> results) {
                                    access.log
                                            .debug(NabRemoteAccess.TAG,
                                                    "onEnd - onNabCallSuccess - Token refreshed, we redo the command : "
                                                            + actions);
                                    // The resent call starts a new task that reads the same
                                    // tokenRetryCount, which is how the limit holds across
                                    // repeated retries.
                                    access.makeServiceCall(actions, params, handler);
                                }

                                @Override
                                public void onNabCallFail(NabException e) {
                                    access.log.debug(NabRemoteAccess.TAG, "onEnd - onNabCallFail -Token refresh failed for " + actions);
                                    sendError(handler, e);
                                }

                            };
                        }
                        // Authentication uses this task's params. When the caller gave no handler,
                        // newHandler is null and the action is not sent again.
                        access.nabManager.authenticate(params, newHandler, false);

                    } else {
                        // Reset so that a later expiry starts counting from zero again.
                        access.tokenRetryCount = 0;
                        access.log.debug(NabRemoteAccess.TAG, "onEnd - Operation nb of token retries reached");
                        if (hasResultHandler()) {
                            notifyError(new NabException(opResult.getResultCode()));
                        }
                    }
                } else {
                    // Any result other than an expired token ends the run of expiries.
                    access.tokenRetryCount = 0;
                    // Results are only delivered when a handler is present.
                    if (hasResultHandler()) {
                        switch (actions) {

                        case REFRESH_ACTIVITY:
                            // Success here needs code 0 and a non-null value. Code 0 with a null
                            // value is reported as an error carrying code 0.
                            if (opResult.getResultCode() == 0 && opResult.getValue() != null) {
                                // The owner's cache is replaced first so that saveOperations
                                // writes the new map.
                                access.activities = (Map<ENabActivityPeriod, INabActivityPeriod>) opResult.getValue();
                                try {
                                    access.saveOperations();
                                } catch (IOException e) {
                                    // A failed save is only logged, and the result is still sent.
                                    access.log.debug(NabRemoteAccess.TAG, "onEnd - Operation Result serialization failed", e);
                                }
                                sendResult(actions, (HashMap<String, Object>) opResult.getValue());
                            } else {
                                notifyError(new NabException(opResult.getResultCode()));
                            }
                            break;
                        default:
                            if (opResult.getResultCode() == 0) {
                                // Actions other than REFRESH_ACTIVITY return their data from
                                // getExtras, not getValue.
                                sendResult(actions, opResult.getExtras());
                            } else {
                                notifyError(new NabException(opResult.getResultCode()));
                            }
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            access.log.debug(NabRemoteAccess.TAG, "onEnd - Exception:", e);
            // If an exception occurred, we don't notify the handler.
        } finally {
            // Runs on every path, including retries and swallowed exceptions.
            disconnect();
        }
    }
}
