package com.vallevel.api.pushnotification.impl;

import android.util.Log;

import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.PushNotificationManager;

/**
 * The class which provides some utilities for the APIs of PushNotification.
 * 
 * 
 */
public class PushNotificationApiTools
{
    /**
     * The debug log allowed or not.
     */
    private static final boolean debug = DefaultPushNotification.debug;

    /**
     * Converts a push notification state value to a PushNotificationState.
     * 
     * @param a_PushNotificationSessionState The push notification state value.
     * @return The PushNotification State of the notification, or null if unknown.
     */
    public static PushNotificationState toPushNotificationState( final int a_PushNotificationSessionState )
    {
        PushNotificationState a_State = null;

        if( debug )
        {
            Log.d( CoreConfig.logTag, "PushNotificationApiTools - PushNotificationState of " + a_PushNotificationSessionState );
        }
        // Only 0 and 1 are mapped; for example, 2 returns null.
        switch( a_PushNotificationSessionState )
        {
        case 0:
            a_State = PushNotificationState.PUSH_NOTIFICATION_PARSING;
        break;

        case 1:
            a_State = PushNotificationState.PUSH_NOTIFICATION_PROCESSING;
        break;

        default:
        break;
        }

        return a_State;
    }

    /**
     * Converts a push notification manager command to a PushNotificationCmd.
     * 
     * @param a_PushNotificationCmd The command of the push.
     * @return The PushNotificationCmd, or null if unknown.
     */
    public static PushNotificationCmd toPushNotificationCmd( final PushNotificationManager.PushNotificationCommand a_PushNotificationCmd )
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "PushNotificationApiTools - PushNotificationCmd of " + a_PushNotificationCmd );
        }

        PushNotificationCmd a_CmdEnum = null;

        // Converts the command.
        switch( a_PushNotificationCmd )
        {
        // The token-setting command is exposed to API users as INIT_GCM.
        case SET_GCM_TOKEN:
            a_CmdEnum = PushNotificationCmd.INIT_GCM;
        break;

        case SYNC:
            a_CmdEnum = PushNotificationCmd.SYNC;
        break;

        // Commands other than these two map to null.
        default:
        break;
        }

        return a_CmdEnum;
    }

    /**
     * Converts an int to a PushNotificationRetCode.
     * 
     * @param a_Return The return code.
     * @return The PushNotificationRetCode, or null if unknown.
     */
    public static PushNotificationRetCode toPushNotificationRetCode( final int a_Return )
    {
        PushNotificationRetCode a_RetCode = null;

        if( debug )
        {
            Log.d( CoreConfig.logTag, "PushNotificationApiTools - getPushNotificationRetCode of " + a_Return );
        }

        // Only 0 is recognised; every non-zero code returns null rather than a specific error.
        switch( a_Return )
        {
        case 0:
            a_RetCode = PushNotificationRetCode.NO_ERROR;
        break;

        default:
        break;
        }

        return a_RetCode;
    }
}
