/*
 * Fetches deployment settings and saves four service URLs from the XML answer into the
 * userdirectorymanagerprefsfile preferences. The request goes to the base URL in the first string
 * parameter, with deployment as the suffix. startElement records the open element in _current,
 * dataElement copies its text into the matching field, and endElement clears _current so stray
 * text is dropped. saveResponse stores all four fields when checkError reports no error, and
 * reports the SyncML URL on success.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

/**
 * Class used to get provisioning, forgot password, DM service and SyncML urls from server
 */
public class BRequestGetDeployment extends BAbstractRequestXmlConnector
{
    private String provisioningUrl;
    private String forgotPasswordUrl;
    private String dmServiceUrl;
    private String syncMlServiceUrl;

    private static String SUFFIX_URL = "deployment";

    /**
     * Manage the startElement of the xml answer
     *
     * @param a_Name : name of the element
     * @param attrs : map containing attributes of this element
     */
    @Override
    public void startElement(String a_Name, Map<String, String> attrs) {

        // An html element sets _errorType to 1 without changing _current, which marks an HTML page
        // received in place of the expected XML.
        if (!TextUtils.isEmpty(a_Name)) {
            if (a_Name.equalsIgnoreCase("html")) {
                _errorType = 1;
            } else {
                if ("provisionningUrl".equalsIgnoreCase(a_Name)) {
                    _current = "provisionningUrl";
                } else if ("forgotPasswordUrl".equalsIgnoreCase(a_Name)) {
                    _current = "forgotPasswordUrl";
                } else if ("dmService".equalsIgnoreCase(a_Name)) {
                    _current = "dmService";
                } else if ("syncMlService".equalsIgnoreCase(a_Name)) {
                    _current = "syncMlService";
                } else {
                    // Unknown elements still become _current, so their text reaches dataElement,
                    // which logs it as an unknown tag.
                    _current = a_Name;
                }

                if (LOCAL_DEBUG_ELEMENT) {
                    Log.d(CoreConfig.logTag, "BRequestGetDeployment - startElement" + " - current: " + a_Name);
                }
            }
        }
    }

    /**
     * Manage the endElement of the xml answer
     *
     * @param a_Name : name of the element
     */
    @Override
    public void endElement(String a_Name) {
        // Cleared on every end tag, so text that follows a closed child inside its still-open
        // parent is not credited to any field.
        _current = null;

        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetDeployment - endElement" + " - current: " + a_Name);
        }
    }

    /**
     * Manage data elements in the xml answer
     *
     * @param a_Data : data read in the xml response
     */
    @Override
    public void dataElement(String a_Data) {

        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetDeployment - dataElement" + " - current: " + _current
                    + " - a_Data: " + a_Data);
        }

        // Empty text is skipped, so a field whose element is empty or absent stays null.
        if (!TextUtils.isEmpty(a_Data)) {
            if (!TextUtils.isEmpty(_current)) {
                if (_current.equalsIgnoreCase("provisionningUrl")) {
                    provisioningUrl = a_Data;
                } else if (_current.equalsIgnoreCase("forgotPasswordUrl")) {
                    forgotPasswordUrl = a_Data;
                } else if (_current.equalsIgnoreCase("dmService")) {
                    dmServiceUrl = a_Data;
                } else if (_current.equalsIgnoreCase("syncMlService")) {
                    syncMlServiceUrl = a_Data;
                } else {
                    Log.w(CoreConfig.logTag, "BRequestGetDeployment - dataElement - unknown tag in xml file: "
                            + _current);
                }
            }
        }
    }

    @Override
    public String getSuffixUrl() {
        return SUFFIX_URL;
    }

    @Override
    public String getServiceUrl() {
        String d_sServiceUrl = null;
        // The base URL is required: an empty first string parameter logs an error and returns
        // null.
        if (!TextUtils.isEmpty(_stringParameters[0])) {
            d_sServiceUrl = _stringParameters[0];
        } else {
            Log.e(CoreConfig.logTag, "BRequestGetDeployment - getServiceUrl - Error: No url");
        }

        return d_sServiceUrl;
    }

    /**
     * Save in preference the response if the response has been correctly parsed.
     */
    @Override
    public void saveResponse() {
        boolean specificError = false;

        specificError = checkError();

        if (!specificError) {
            SharedPreferencesManager prefsmgr = new SharedPreferencesManager(_context,
                    "userdirectorymanagerprefsfile");

            // All four values are written, whether or not their element was found in the answer.
            prefsmgr.putString("prefurlcreateuser", provisioningUrl);
            prefsmgr.putString("prefurlforgotpassword", forgotPasswordUrl);
            prefsmgr.putString("prefurldmservice", dmServiceUrl);
            prefsmgr.putString("prefurlsync", syncMlServiceUrl);

            // Success reports the SyncML URL as data with error code 0. A failed commit reports -2
            // with error code 30.
            if (prefsmgr.commit()) {
                setResponse(0, syncMlServiceUrl, 0);
            } else {
                setResponse(-2, null, 30);
            }
        }
    }
}
