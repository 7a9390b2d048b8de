/*
 * Translates the integer state and error codes carried in service intents into RemoteAccessState
 * and RemoteAccessRetCode values for DefaultRemoteAccess. Both methods are plain switches with no
 * shared state. Any integer without a case yields null rather than an exception.
 */
package com.vallevel.api.remotecontacts.impl;

import android.util.Log;

import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.app.CoreConfig;

public class RemoteAccessApiTools
{
  /**
   * Follows the flag of DefaultRemoteAccess, so these classes log together.
   */
  private static final boolean debug  = DefaultRemoteAccess.debug;

  /**
   * Only 1 is mapped. Every other value, including the -1 used when the intent lacks a state
   * extra, returns null; notifyState rejects a null state with an exception, so such an event
   * reaches no observer.
   */
  public static RemoteAccessState toRemoteAccessState(int state)
  {
    if (debug) Log.d(CoreConfig.logTag, "RemoteAccessApiTools - RemoteAccessState of " + state);
    RemoteAccessState result = null;
    switch (state)
    {
      case 1: 
        result = RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END;
        break;
    }
    return result;
  }

  /**
   * Receives the error code extra. A missing extra gives -1, which like any unlisted code returns
   * null, and that null is then stored as the ERROR_CODE entry.
   */
  public static RemoteAccessRetCode toRemoteAccessRetCode(int state)
  {
    if (debug) Log.d(CoreConfig.logTag, "RemoteAccessApiTools - getRemoteAccessRetCode of " + state);
    RemoteAccessRetCode result = null;
      switch (state) {
          case 0:
              result = RemoteAccessRetCode.NO_ERROR;
              break;
          // Two codes share one value: 10 and 400 both give ERROR_INTERNAL, so the result cannot
          // tell which code arrived.
          case 10:
          case 400:
              result = RemoteAccessRetCode.ERROR_INTERNAL;
              break;
          case 11:
              result = RemoteAccessRetCode.ERROR_SAME_REQUEST_ONGOING;
              break;
          case 12:
              result = RemoteAccessRetCode.ERROR_MISSING_PARAMETER;
              break;
          case 13:
              result = RemoteAccessRetCode.ERROR_INVALID_PARAMETER;
              break;
          case 20:
              result = RemoteAccessRetCode.ERROR_COMMUNICATION;
              break;
          case 21:
              result = RemoteAccessRetCode.ERROR_NO_CERTIFICATE;
              break;
          case 23:
              result = RemoteAccessRetCode.ERROR_PRECONDITION_FAILED;
              break;
          case 24:
              result = RemoteAccessRetCode.ERROR_SERVER_NO_RESPONSE;
              break;
          case 25:
              result = RemoteAccessRetCode.ERROR_CONNECTION_TIME_OUT;
              break;
          case 26:
              result = RemoteAccessRetCode.ERROR_COMMUNICATION_RETRY;
              break;
          case 30:
              result = RemoteAccessRetCode.ERROR_APPLICATION;
              break;
          case 31:
              result = RemoteAccessRetCode.ERROR_SIM_SWAP_FORBIDDEN;
              break;
          case 32:
              result = RemoteAccessRetCode.ERROR_LOW_BATTERY;
              break;
          case 33:
              result = RemoteAccessRetCode.ERROR_NETWORK_UNAVAILABLE;
              break;
          case 34:
              result = RemoteAccessRetCode.ERROR_PASSWORD_DONT_MATCH;
              break;
          case 35:
              result = RemoteAccessRetCode.ERROR_INVALID_SMS_CODE;
              break;
          case 401:
              result = RemoteAccessRetCode.ERROR_AUTHENTICATION;
              break;
          case 403:
              result = RemoteAccessRetCode.ERROR_FORBIDDEN;
              break;
          case 404:
              result = RemoteAccessRetCode.ERROR_NOT_FOUND;
              break;
          case 406:
              result = RemoteAccessRetCode.ERROR_DEVICE_TYPE_NOT_FOUND;
              break;
          case 408:
              result = RemoteAccessRetCode.ERROR_SESSION_TIMEOUT;
              break;
          case 409:
              result = RemoteAccessRetCode.ERROR_USER_ALREADY_EXIST;
              break;
          case 500:
              result = RemoteAccessRetCode.ERROR_SERVER_INTERNAL;
              break;
          case 503:
              result = RemoteAccessRetCode.ERROR_SERVER_UNAVAILABLE;
              break;
          // Large codes are matched exactly like the small ones; 40000001, for instance, has no
          // case and returns null.
          case 40000000:
              result = RemoteAccessRetCode.ERROR_CONNECTOR_FILE_ALREADY_EXIST;
              break;
          case 40000002:
              result = RemoteAccessRetCode.ERROR_PARSING_XML;
              break;
          case 40000010:
              result = RemoteAccessRetCode.ERROR_STATUS_CHANGE;
              break;
          case 40000011:
              result = RemoteAccessRetCode.ERROR_COSID_CHANGE;
              break;
          case 40000012:
              result = RemoteAccessRetCode.ERROR_TOO_MANY_DEVICES;
              break;
          case 40000013:
              result = RemoteAccessRetCode.ERROR_DEVICE_AGENT_DELETED_ON_SERVER;
              break;
          // 5 sits out of numeric order here; notifyIntent treats it like 0 and expects a contact
          // list with it.
          case 5:
              result = RemoteAccessRetCode.ERROR_NO_MODIFICATION;
              break;
          // Last case, so no break is needed.
          case 4:
              result = RemoteAccessRetCode.ERROR_STOPPED;
      }

    return result;
  }
}
