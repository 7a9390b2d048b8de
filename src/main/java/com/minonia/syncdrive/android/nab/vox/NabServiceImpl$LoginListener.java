package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

/**
 * Listens for user directory events during login operation.
 */
class NabServiceImpl$LoginListener extends CoreServiceListener implements UserDirectoryObserver {

    /**
     * Login completes in two steps: SET_AUTHENTICATION triggers login, and LOGIN ends the
     * operation.
     */
    final NabServiceImpl owner;

    public NabServiceImpl$LoginListener(NabServiceImpl owner) {
        super(owner.log, owner.sdkAccess);
        this.owner = owner;
        register(this);
    }

    @Override
    public void onUserState(UserState state, Map<UserStateKey, Object> infos) {
        owner.log.debug(NabServiceImpl.TAG, "onUserState, state = " + state);
        if (state == UserState.SET_AUTHENTICATION) {
            // login after set_authentication :
            if (infos != null && infos.containsKey(UserStateKey.ERROR_CODE) && ((UserDirectoryRetCode)infos.get(UserStateKey.ERROR_CODE)).equals(UserDirectoryRetCode.NO_ERROR)) {
                try {
                    // On success the observer stays pending until the LOGIN event arrives.
                    owner.sdkAccess.getUserDirectory().login();
                    return;
                } catch (UserDirectoryException e) {
                    owner.log.logException(NabServiceImpl.TAG, "setAuthentication", e);
                }
            }
            // send Error; this login is over, so the listener leaves the next login to its own.
            disconnect();
            if (owner.operationObserver != null) {
                owner.log.error(NabServiceImpl.TAG, "setAuthentication failed");
                OperationResult o = new OperationResult();
                o.setResultCode(3);
                owner.operationObserver.onEnd(o);
                owner.operationObserver = null;
            }
        }
        else if (state == UserState.LOGIN) {
            // login terminated :
            OperationResult o = new OperationResult();
            // Failure is the default, so a missing error code reports 3.
            o.setResultCode(3);
            if (infos != null && infos.containsKey(UserStateKey.ERROR_CODE)) {
                UserDirectoryRetCode error = (UserDirectoryRetCode) infos.get(UserStateKey.ERROR_CODE);
                // An already-existing user counts as a successful login.
                if (error.equals(UserDirectoryRetCode.NO_ERROR) || error.equals(UserDirectoryRetCode.ERROR_USER_ALREADY_EXIST)) {
                    o.setResultCode(0);
                }
                else {
                    owner.log.debug(NabServiceImpl.TAG, "login cannot start, error = " + error);
                    int nabError;
                    switch (error) {
                        // Never reached, because NO_ERROR is handled above.
                        case NO_ERROR:
                            nabError = 0;
                            break;

                        case ERROR_TOO_MANY_DEVICES:
                            // Too many devices maps to code 4, so callers can tell it apart from
                            // generic failure 3.
                            nabError = 4;
                            break;

                        default:
                            nabError = 3;
                            break;
                    }
                    o.setResultCode(nabError);
                }
            }

            disconnect();
            if (owner.operationObserver != null) {
                owner.operationObserver.onEnd(o);
                owner.operationObserver = null;
            }
        }

    }
}
