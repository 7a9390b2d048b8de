/*
 * Sends a form-encoded request that registers or updates this device's agent record at a URL taken
 * from the bundle, then stores the record locally. getServiceUrl must run first: it captures the
 * device id, the package name and the create flag, which getBodyParameters, getMethod and
 * checkError read later. getBodyParameters builds the form fields and a local
 * UserDirectoryDeviceAgent from the same bundle values. parseResponse copies the Location response
 * header into that agent, and saveResponse persists it through UserDirectoryTools when checkError
 * finds no error. The XML callbacks are empty because the result comes from a header, not from the
 * body.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.InputStream;
import java.util.Map;

/**
 * Class to request device agent creation
 */
public class BRequestDeviceAgent extends BAbstractRequestXmlConnector
{
    /**
     * Filled only by getServiceUrl. getBodyParameters sends deviceId and appId only when they are
     * non-empty, so both are left out if getServiceUrl has not run.
     */
    private String deviceId = null;
    private String appId = null;
    /**
     * Null until getBodyParameters runs, then either the bundle's smscode or an empty string.
     * checkError treats null and empty alike as no code.
     */
    protected String smsCode;
    private boolean useStandardPort = false;
    private String text = null;
    /**
     * Read from the bundle key create in getServiceUrl and false when that key is absent. It
     * selects the code returned by getMethod and turns off the 409 exception in checkError.
     */
    private boolean createMode = false;

    /**
     * Manage the startElement of the xml answer
     *
     * @param a_Name : name of the element
     * @param attrs : map containing attributes of this element
     */
    @Override
    public void startElement(String a_Name, Map<String, String> attrs) {
    }

    /**
     * Manage the endElement of the xml answer
     *
     * @param a_Name : name of the element
     */
    @Override
    public void endElement(String a_Name) {
    }

    /**
     * Manage data elements in the xml answer
     *
     * @param a_Data : data read in the xml response
     */
    @Override
    public void dataElement(String a_Data) {
    }

    @Override
    public String getSuffixUrl() {
        return null;
    }

    /**
     * Returns the bundle's urlDeviceAgent value. It returns null when there is no bundle, when
     * that value is missing or empty, or when reading the bundle throws. Before that it stores
     * deviceId and appId, and createMode inside the try, which later steps depend on.
     */
    @Override
    public String getServiceUrl() {
        deviceId = DeviceTools.getDeviceId(_context);
        appId = _context.getPackageName();

        try {
            if (_bundleParameter != null) {
                if (_bundleParameter.containsKey("create")) {
                    createMode = _bundleParameter.getBoolean("create");
                }
                if (_bundleParameter.containsKey("urlDeviceAgent")
                        && !TextUtils.isEmpty(_bundleParameter.getString("urlDeviceAgent"))) {
                    return _bundleParameter.getString("urlDeviceAgent");
                } else {
                    if (CoreConfig.DEBUG) {
                        Log.i(CoreConfig.logTag, "BRequestDeviceAgent - getServiceUrl - Error: No deviceagents url");
                    }
                }
            } else {
                if (CoreConfig.DEBUG) {
                    Log.i(CoreConfig.logTag, "BRequestDeviceAgent - getServiceUrl - Error: No deviceagents url");
                }
            }

        } catch (Exception e) {
            Log.e(CoreConfig.logTag, "BRequestDeviceAgent - getServiceUrl - exception while calling getServiceUrl()", e);
        }

        return null;
    }

    @Override
    protected boolean checkError() {
        // Status 412 is always reported as an error
        if (_iHttpStatusCode == 412) {
            // The error type is set before setResponse so that the same value is both kept and
            // reported. Returning true makes saveResponse skip storing the agent.
            _errorType = 23;
            setResponse(30, deviceAgent.url, _errorType);
            return true;
        }
        // A 409 is not an error when an sms code is given and no creation is requested
        if (!createMode && _iHttpStatusCode == 409 && !TextUtils.isEmpty(smsCode)) {
            return false;
        } else {
            return super.checkError();
        }
    }

    /**
     * Save in preference the response if the response has been correctly parsed.
     */
    @Override
    public void saveResponse() {

        // On error nothing is stored here. Otherwise the response data is the agent URL only if
        // UserDirectoryTools accepted the agent; it is null when no agent was built or when
        // storing it returned false.
        if (!checkError()) {
            boolean isDeviceAgentsCreationDone = false;
            if (deviceAgent != null) {
                isDeviceAgentsCreationDone = UserDirectoryTools.setDeviceAgents(_context, deviceAgent);
            }

            if (isDeviceAgentsCreationDone) {
                setResponse(0, deviceAgent.url, 0);
            } else {
                setResponse(0, null, 0);
            }
        }
    }

    /**
     * Get parameter t add to the body request
     *
     * @param a_pParams map of parameter - must be filled in by this method
     */
    @Override
    public void getBodyParameters(Map<String, String> a_pParams) {

        super.getBodyParameters(a_pParams);

        // A new agent is built on every call and replaces any earlier one, so parseResponse and
        // saveResponse work on the agent from the latest call.
        deviceAgent = new UserDirectoryDeviceAgent();
        // With no bundle only the parent's parameters are sent, and the agent keeps every field
        // unset.
        if (_bundleParameter != null) {
            if (!TextUtils.isEmpty(deviceId)) {
                a_pParams.put("deviceId", deviceId);
                deviceAgent.deviceId = deviceId;
            }
            if (!TextUtils.isEmpty(appId)) {
                a_pParams.put("appId", appId);
                deviceAgent.appId = appId;
            }
            if (_bundleParameter.containsKey("addressToken")) {
                deviceAgent.addressToken = _bundleParameter.getString("addressToken");
                a_pParams.put("addressToken", deviceAgent.addressToken);
            }
            if (_bundleParameter.containsKey("deviceType")) {
                deviceAgent.deviceType = _bundleParameter.getString("deviceType");
                a_pParams.put("deviceType", deviceAgent.deviceType);
            }
            if (_bundleParameter.containsKey("addressMsisdn")) {
                deviceAgent.addressMsisdn = _bundleParameter.getString("addressMsisdn");
                a_pParams.put("addressMsisdn", deviceAgent.addressMsisdn);
            }
            // forceValidation is sent only when true, and useStandardPort below only when false.
            // In the opposite case, or when the key is absent, the field is left out.
            if (_bundleParameter.containsKey("forceValidation")) {
                boolean forceValidation = _bundleParameter.getBoolean("forceValidation");
                if (forceValidation) {
                    a_pParams.put("forceValidation", "true");
                }
            }
            // A missing or empty smscode resets smsCode to an empty string, so a code from an
            // earlier call does not reach checkError.
            if (_bundleParameter.containsKey("smscode") && !TextUtils.isEmpty(_bundleParameter.getString("smscode"))) {
                smsCode = _bundleParameter.getString("smscode");
                a_pParams.put("smscode", smsCode);
            } else {
                smsCode = "";
            }
            if (_bundleParameter.containsKey("useStandardPort")) {
                useStandardPort = _bundleParameter.getBoolean("useStandardPort");
                if (!useStandardPort) {
                    a_pParams.put("useStandardPort", "false");
                }
            }

            if (_bundleParameter.containsKey("text")) {
                text = _bundleParameter.getString("text");
                if (!TextUtils.isEmpty(text)) {
                    a_pParams.put("text", text);
                }
            }

            if (_bundleParameter.containsKey("batteryLevel")) {
                // The integer is turned into text, so a batteryLevel of 80 is sent as the string
                // 80.
                a_pParams.put("batteryLevel", "" + _bundleParameter.getInt("batteryLevel"));
            }

            // These keys are read without containsKey: a missing networkType gives null, and a
            // missing integer gives 0.
            String netType = _bundleParameter.getString("networkType");
            int netStre = _bundleParameter.getInt("signalStrength");
            int netRoam = _bundleParameter.getInt("roaming");

            StringBuilder netInfo = new StringBuilder();

            // networkStatus joins type, strength and roaming with #. For example, networkType LTE,
            // signalStrength 3 and roaming 0 give LTE#3#0. With no type, or with a negative
            // strength, the builder stays empty and the field is omitted.
            if (!TextUtils.isEmpty(netType) && netStre >= 0) {
                netInfo.append(netType);
                netInfo.append("#");
                netInfo.append(netStre);
                netInfo.append("#");
                netInfo.append(netRoam);
            }

            String networkStatus = netInfo.toString();
            if (!TextUtils.isEmpty(networkStatus)) {
                a_pParams.put("networkStatus", networkStatus);
            }

            if (_bundleParameter.containsKey("statusRespDate")) {
                String statusRespDate = _bundleParameter.getString("statusRespDate");
                if (!TextUtils.isEmpty(statusRespDate)) {
                    a_pParams.put("statusRespDate", statusRespDate);
                }
            }
        }
    }

    @Override
    protected StringBuilder getParam(Map<String, String> a_pParams, boolean a_bIsForUrl) {

        // Parameters are form-encoded through the parent's getUrlEncoded, which matches the
        // content type given by getContentType.
        return super.getUrlEncoded(a_pParams, a_bIsForUrl);
    }

    /**
     * Method to return the type of request (post, get, put delete ...)
     *
     * @return corresponding int code
     */
    @Override
    public int getMethod() {
        // Returns 1 when create mode was set by getServiceUrl and 2 otherwise, so it returns 2 if
        // called before getServiceUrl.
        return (!createMode ? 2 : 1);
    }

    /**
     * Get map of header to add to http request
     *
     * @param a_pHeaders : map de header to send as key/value element - must be filled in by this method
     */
    @Override
    public void getHeaders(Map<String, String> a_pHeaders) {
        // Content-Type is placed in the map before super.getHeaders adds the parent's headers.
        if (getMethod() == 1 || getMethod() == 2) {
            String contentType = getContentType();
            if (!TextUtils.isEmpty(contentType)) {
                a_pHeaders.put("Content-Type", contentType);
            } else {
                Log.w(CoreConfig.logTag, "BRequestDeviceAgent - getHeaders - method post or put without content type");
            }
        }
        super.getHeaders(a_pHeaders);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    public boolean hasResponseToParse(InputStream a_pData) {
        // Returns true for any stream. parseResponse reads only the Location header and never the
        // body.
        return true;
    }

    @Override
    public void parseResponse(InputStream a_pData) {
        if (deviceAgent != null) {
            // url and physicalDeviceUri receive the same Location value, and saveResponse later
            // reports it as the response data.
            deviceAgent.url = deviceAgent.physicalDeviceUri = getResponseHeader("Location");
        } else {
            Log.e(CoreConfig.logTag, "BRequestDeviceAgent - parseResponse - no local deviceagent created.");
        }
    }

    /**
     * Created in getBodyParameters, completed in parseResponse and persisted in saveResponse. It
     * is null before the first getBodyParameters call.
     */
    private UserDirectoryDeviceAgent deviceAgent;

    /**
     * Only error code 403 is replaced, by 40000012. The response code, data and error type pass
     * through unchanged.
     */
    @Override
    protected void setResponse(int a_RequestResponseCode, String a_sData, int a_iErrorCode, int a_iErrorType) {
        if (a_iErrorCode == 403) {
            super.setResponse(a_RequestResponseCode, a_sData,
                    40000012, a_iErrorType);
        } else {
            super.setResponse(a_RequestResponseCode, a_sData, a_iErrorCode, a_iErrorType);
        }
    }
}
