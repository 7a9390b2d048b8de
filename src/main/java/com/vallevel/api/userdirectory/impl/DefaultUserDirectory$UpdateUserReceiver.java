package com.vallevel.api.userdirectory.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.api.userdirectory.AuthenticationState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryManager$AuthenticationState;
import com.vallevel.service.userdirectory.UserStorage;

class DefaultUserDirectory$UpdateUserReceiver extends BroadcastReceiver
    {
        final DefaultUserDirectory directory;
        
        DefaultUserDirectory$UpdateUserReceiver(DefaultUserDirectory directory) {
            this.directory = directory;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DefaultUserDirectory.debug) {
                Log.d(CoreConfig.logTag, "DefaultUserDirectory - UpdateUserReceiver - onReceive intent " + intent.getAction());
            }
            try {

                if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters"))) {
                    
                    AuthenticationState authenticationStateUDir;
                    
                    UserDirectoryManager$AuthenticationState authenticationState = (UserDirectoryManager$AuthenticationState) intent.getSerializableExtra("authentication_state_param");
                    
                    if (null == authenticationState) {
                        authenticationState = UserDirectoryManager$AuthenticationState.NONE;
                    }
                    
                    authenticationStateUDir = UserDirectoryApiTools.getAuthenticationState(authenticationState);
                    
                    //Local update
                    directory.authenticationState = authenticationStateUDir;
                    if (DefaultUserDirectory.debug) {
                        Log.d(CoreConfig.logTag, "DefaultUserDirectory - onReceive - Action UPDATE_USER_PARAMETERS - State = " + " - Authentication State = " + directory.authenticationState);
                    }

                    directory.user._userName = intent.getStringExtra("authentication_state_login");
                    directory.user._passWord = intent.getStringExtra("authentication_state_pwd");
                    directory.user._msisdn = intent.getStringExtra("authentication_state_msisdn");
                    directory.user._authToken = intent.getStringExtra("authentication_state_token");
                    
                    // Set storage
                    UserStorage storageUDir = intent.getParcelableExtra("storage_param");
                    directory.storage = UserDirectoryApiTools.getStorage(storageUDir);
                }

            } catch (Throwable e) {
                Log.e(CoreConfig.logTag, "DefaultUserDirectory - UpdateUserReceiver - Throwable", e);
            }
        }
    }
