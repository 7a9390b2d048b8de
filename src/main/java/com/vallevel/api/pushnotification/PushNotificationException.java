package com.vallevel.api.pushnotification;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

/**
 * This generated exception is send on the PushNotification API fails.
 * 
 * 
 */
public class PushNotificationException
    extends ApiException
{
    /**
     * The serial version id.
     */
    final private static long serialVersionUID = 2L;

    /**
     * Specifies the token as invalid.
     */
    final public static int INVALID_TOKEN = 5;

    /**
     * Internal constructor.
     * @param a_id The exception id.
     */
    public PushNotificationException( final int a_id )
    {
        super( a_id );
    }

    /**
     * Returns the error message associated to the exception.
     */
    @Override
    public String getMessage()
    {
        if( CoreConfig.DEBUG )
        {
            Log.d( CoreConfig.logTag, "PushNotificationException - getMessage" );
        }

        String a_Message = null;

        // A message given to the parent takes precedence; the id-based text is used only when that
        // is empty.
        if( TextUtils.isEmpty( super.getMessage() ) )
        {
            // The text is built once and cached in _message, so later calls return the cached
            // value even if _id changes.
            if( TextUtils.isEmpty( _message ) )
            {
                switch( _id )
                {
                case INVALID_TOKEN:
                    _message = "The token parameter is invalid or not defined.";
                break;

                default:
                    // The error type is not appended to this text, so the message ends with
                    // "errorType = " and no value.
                    _message = "An unknown error occured! Please check error logs for more information - errorType = ";
                break;
                }
            }

            a_Message = _message;
        }
        else
        {
            a_Message = super.getMessage();
        }

        return a_Message;
    }
}
