package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

/**
 * Listens for user directory events during logout operation.
 */
class NabServiceImpl$LogoutListener extends CoreServiceListener implements UserDirectoryObserver {

    final NabServiceImpl owner;

    public NabServiceImpl$LogoutListener(NabServiceImpl owner) {
        super(owner.log, owner.sdkAccess);
        this.owner = owner;
        register(this);
    }

    @Override
    public void onUserState(UserState state, Map<UserStateKey, Object> infos) {

        owner.log.debug(NabServiceImpl.TAG, "onUserState, state = " + state);
        if (state == UserState.LOGOUT) {
            if (owner.operationObserver != null) {
                // This assumes infos and ERROR_CODE are present on LOGOUT.
                UserDirectoryRetCode e = (UserDirectoryRetCode) infos.get(UserStateKey.ERROR_CODE);
                OperationResult o = new OperationResult();
                if (e.equals(UserDirectoryRetCode.NO_ERROR)) {
                    o.setResultCode(0);
                }
                else {
                    owner.log.debug(NabServiceImpl.TAG, "Logout, error = " + e);
                    o.setResultCode(3);
                }
                owner.operationObserver.onEnd(o);
                owner.operationObserver = null;
            }
        }
    }
}
