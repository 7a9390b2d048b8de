package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

/**
 * This class is a request connector used to get the User Directory urls for commands, locations and profiles.<br>
 */
public class BRequestGetUrlDatasRhm extends BAbstractRequestXmlConnector {
    // XML Tag for the UrlData feature
    /** Tag holding the commands uri */
    private static final String URI_COMMANDS = "commands";
    /** Tag holding the locations uri */
    private static final String URI_LOCATIONS = "locations";
    /** Tag holding the profiles uri */
    private static final String URI_PROFILES = "profiles";
    // -----------------------------------------------------------------------------
    /** Uri read from the commands tag */
    private String commandUri = null;
    /** Uri read from the locations tag */
    private String locationUri = null;
    /** Uri read from the profiles tag */
    private String profileUri = null;

    @Override
    public void startElement(String a_Name, Map<String, String> a_Attributes) {
        if (TextUtils.isEmpty(a_Name)) {
            return;
        }

        if (a_Name.equalsIgnoreCase("html")) {
            // An html page instead of the expected xml means an error
            _errorType = 1;
        } else {
            if (URI_COMMANDS.equalsIgnoreCase(a_Name)) {
                _current = URI_COMMANDS;

                // If a tag has no attributes, its uri keeps its earlier value, which starts as
                // null.
                if (a_Attributes != null) {
                    // The urls are read from the "uri" attribute of each tag, not from element
                    // text, which is why dataElement only logs.
                    commandUri = a_Attributes.get("uri");

                    if (LOCAL_DEBUG_ELEMENT) {
                        Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - startElement - Command uri=" + commandUri);
                    }
                }
            } else if (URI_LOCATIONS.equalsIgnoreCase(a_Name)) {
                _current = URI_LOCATIONS;

                if (a_Attributes != null) {
                    locationUri = a_Attributes.get("uri");

                    if (LOCAL_DEBUG_ELEMENT) {
                        Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - startElement - Location uri=" + locationUri);
                    }
                }
            } else if (URI_PROFILES.equalsIgnoreCase(a_Name)) {
                _current = URI_PROFILES;

                if (a_Attributes != null) {
                    profileUri = a_Attributes.get("uri");

                    if (LOCAL_DEBUG_ELEMENT) {
                        Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - startElement - Profile uri=" + profileUri);
                    }
                }
            }

            if (LOCAL_DEBUG_ELEMENT) {
                Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - startElement - current: " + a_Name);
            }
        }
    }

    @Override
    public void endElement(String a_Name) {
        _current = null;

        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - endElement - current: " + a_Name);
        }
    }

    @Override
    public void dataElement(String a_Data) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetUrlDatasRhm - dataElement - current: " + _current + " - a_Data: " + a_Data);
        }
    }

    @Override
    public String getServiceUrl() {
        // The service url is the first item of the string parameters
        return _stringParameters[0];
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    public void saveResponse() {
        // The 304 check must come before checkError; on a 304 the body has no tags, so profileUri
        // is still null when it is reported here.
        if (_iHttpStatusCode == 304) {
            // Not modified: the stored urls are kept
            setResponse(0, profileUri, 0);
            return;
        }

        if (checkError()) {
            return;
        }

        // All three urls are written together and committed at once, and any uri that was not
        // received is stored as null.
        SharedPreferencesManager aSharedPrefs = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
        aSharedPrefs.putString("prefurlcommand", commandUri);
        aSharedPrefs.putString("prefurlprofile", profileUri);
        aSharedPrefs.putString("prefurllocation", locationUri);

        // Success is reported only if the urls were committed
        if (aSharedPrefs.commit()) {
            setResponse(0, profileUri, 0);
        } else {
            // A failed commit is reported with code -2 and 30 as the third value; the profile uri
            // is still passed back.
            setResponse(-2, profileUri, 30);
        }
    }
}
