/*
 * Maps an integer request type to a newly built user-directory connector and gives that connector
 * the caller's Android context. Callers pass one of the REQUEST_TYPE constants. newRequest
 * switches on it, creates a new connector object on each call, and sets its context before
 * returning it. Two pairs of types share a connector class: create/update device agent, and user
 * provisioning/finalize account. For those pairs, the type code is the only thing that tells the
 * two operations apart. Any other value yields null after an error log.
 */
package com.vallevel.service.userdirectory.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.request.connector.BRequestDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestForgotPassword;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDataUriConnector;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeployment;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceKey;
import com.vallevel.service.userdirectory.request.connector.BRequestGetProfile;
import com.vallevel.service.userdirectory.request.connector.BRequestGetRemoteAccounts;
import com.vallevel.service.userdirectory.request.connector.BRequestGetSummary;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUrlDatasRhm;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserInfo;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserRoot;
import com.vallevel.service.userdirectory.request.connector.BRequestUserProvisionning;

/**
 * Holds no per-instance state, so one instance can serve any number of newRequest calls.
 */
public class UserDirectoryRequestFactory implements IRequestFactory
{
    
    //new request
    public final static int REQUEST_TYPE_GET_USER_DIRECTORY = 11;
    public final static int REQUEST_TYPE_GET_USER_ROOT = 12;
    public final static int REQUEST_TYPE_GET_DEVICE_KEY = 13;
    public final static int REQUEST_TYPE_GET_DEPLOYMENT = 14;
    public final static int REQUEST_TYPE_GET_DEVICEAGENTS = 15;
    public final static int REQUEST_TYPE_FORGOT_PASSWORD = 16;
    public final static int REQUEST_TYPE_GET_SUMMARY = 17;
    public final static int REQUEST_TYPE_USER_PROVISIONNING = 18;
    /**
     * Create and update device agent have separate codes but get the same connector class in
     * newRequest, as do provisioning and finalize account.
     */
    public final static int REQUEST_TYPE_CREATE_DEVICEAGENT = 19;
    public final static int REQUEST_TYPE_UPDATE_DEVICEAGENT = 20;
    public final static int REQUEST_TYPE_FINALIZE_ACCOUNT = 21;
    public final static int REQUEST_TYPE_GET_RHM_DATAS_URL = 22;
    public final static int REQUEST_TYPE_GET_PROFILE = 23;
    /**
     * The codes run from 11 to 23 and then jump to 45 and 46. Each code is a case label in the
     * switch below, so every value must stay distinct or the switch will not compile.
     */
    public final static int REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE = 45;
    public final static int REQUEST_TYPE_GET_REMOTE_ACCOUNTS = 46;

    protected static final String TAG = "UserDirectoryRequestFactory - ";
    /**
     * Copied from the manager's flag once, when this class is initialized. It gates only the debug
     * log at the start of newRequest.
     */
    private static boolean LOCAL_DEBUG = UserDirectoryManager.LOCAL_DEBUG;

    /**
     * Returns a new connector for a_RequestType, or null for any value not listed in the switch.
     * The context is only handed to the connector, so callers must check the result for null
     * before using it.
     */
    @Override
    public BAbstractRequestConnector newRequest(Context context,
                                                      int a_RequestType)
    {
         if (LOCAL_DEBUG) {
        	 Log.d(CoreConfig.logTag, TAG + "newRequest a_RequestType : " + a_RequestType);
         }

        // Stays null when the default branch is taken, which is the case the check after the
        // switch tests for.
        BAbstractRequestConnector l_ConnectorReturned = null;
        
        switch (a_RequestType)
        {           
            //new request
            case REQUEST_TYPE_GET_USER_DIRECTORY :
                l_ConnectorReturned = new BRequestGetUserInfo();
                break;
            case REQUEST_TYPE_GET_USER_ROOT :
            	l_ConnectorReturned = new BRequestGetUserRoot();
                break;
            case REQUEST_TYPE_GET_DEVICE_KEY :
            	l_ConnectorReturned = new BRequestGetDeviceKey();
                break;
            case REQUEST_TYPE_GET_DEPLOYMENT :
            	l_ConnectorReturned = new BRequestGetDeployment();
                break;
            case REQUEST_TYPE_GET_DEVICEAGENTS :
            	l_ConnectorReturned = new BRequestGetDeviceAgent();
                break;
            case REQUEST_TYPE_FORGOT_PASSWORD :
            	l_ConnectorReturned = new BRequestForgotPassword();
                break;
            case REQUEST_TYPE_GET_SUMMARY :
            	l_ConnectorReturned = new BRequestGetSummary();
                break;
            // Same connector class as the update case below. Only the type code differs between
            // the two.
            case REQUEST_TYPE_CREATE_DEVICEAGENT :
            	l_ConnectorReturned = new BRequestDeviceAgent();
                break;
            case REQUEST_TYPE_UPDATE_DEVICEAGENT :
            	l_ConnectorReturned = new BRequestDeviceAgent();
                break;
            case REQUEST_TYPE_USER_PROVISIONNING :
            	l_ConnectorReturned = new BRequestUserProvisionning();
                break;
            // Reuses the provisioning connector class. Finalizing is told apart from provisioning
            // only by its type code.
            case REQUEST_TYPE_FINALIZE_ACCOUNT :
            	l_ConnectorReturned = new BRequestUserProvisionning();
                break;
            case REQUEST_TYPE_GET_RHM_DATAS_URL :
                l_ConnectorReturned = new BRequestGetUrlDatasRhm();
                break;
            case REQUEST_TYPE_GET_PROFILE :
                l_ConnectorReturned = new BRequestGetProfile();
                break;
            case REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE :
            	l_ConnectorReturned = new BRequestGetDataUriConnector();
                break;
            case REQUEST_TYPE_GET_REMOTE_ACCOUNTS:
            	l_ConnectorReturned = new BRequestGetRemoteAccounts();
            	break;
            default:
                break;
        }

        // setContext runs only on a real connector. For a value such as 30, nothing is built and
        // the error below is logged instead.
        if (l_ConnectorReturned != null)
        {
        	l_ConnectorReturned.setContext(context);
        }
        else
        {
            Log.e(CoreConfig.logTag, TAG + "newRequest FAILED " + "invalid request type");
        }

        return l_ConnectorReturned;
    }
}
