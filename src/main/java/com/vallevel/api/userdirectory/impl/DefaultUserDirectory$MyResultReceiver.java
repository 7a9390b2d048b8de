package com.vallevel.api.userdirectory.impl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryManager$AuthenticationState;
import com.vallevel.service.userdirectory.UserStorage;

@SuppressLint("ParcelCreator")
public class DefaultUserDirectory$MyResultReceiver extends ResultReceiver {
        final DefaultUserDirectory directory;
        
        public DefaultUserDirectory$MyResultReceiver(DefaultUserDirectory directory, Handler handler) {
            super(handler);
            this.directory = directory;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
         */
        @Override
        protected void onReceiveResult(int a_ResultCode, Bundle resultData) {
            if (DefaultUserDirectory.debug) {
                Log.d(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - a_ResultCode = " + a_ResultCode);
            }

            try {
                if ((a_ResultCode == 1) && (resultData != null)) {
                    UserDirectoryManager$AuthenticationState authenticationStateUDir = (UserDirectoryManager$AuthenticationState) resultData
                            .getSerializable("authentication_state_param");

                    if (null == authenticationStateUDir) {
                        authenticationStateUDir = UserDirectoryManager$AuthenticationState.NONE;
                    }

                    directory.authenticationState = UserDirectoryApiTools.getAuthenticationState(authenticationStateUDir);
             
                    // notify to all observers we have no more state received
                    try {
                        directory.notifyState(UserState.NONE, null);
                    } catch (UserDirectoryException e) {
                        Log.e(CoreConfig.logTag, "DefaultUserDirectory - onReceive - error while sending NONE state.", e);
                    }

                    if (DefaultUserDirectory.debug) {
                        Log.i(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - Code RECEIVER_RESULT_CODE_AUTHENTICATION_STATE - State = " + " - Authentication State = " + directory.authenticationState);
                    }
                    
                    if (!directory.authenticationPending) {
                        //remote update
                        directory.user._userName = resultData.getString("authentication_state_login");
                        directory.user._passWord = resultData.getString("authentication_state_pwd");
                        directory.user._msisdn = resultData.getString("authentication_state_msisdn");
                        directory.user._authToken = resultData.getString("authentication_state_token");
                    }
                    
                    // Set storage
                    UserStorage storageUDir = resultData.getParcelable("storage_param");
                    directory.storage = UserDirectoryApiTools.getStorage(storageUDir);

                    directory.initialized = true;
                }

                if (directory.initialized) {
                    directory.onServiceStartedAndInitialized();
                }
                
            } catch (Exception e) {
                Log.e(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - Exception", e);
            }
        }

    }
