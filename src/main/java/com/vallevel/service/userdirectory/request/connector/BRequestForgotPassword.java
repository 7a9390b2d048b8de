/*
 * Asks the server for a password reset for one email address. It uses the forgot-password URL that
 * BRequestGetDeployment saved under prefurlforgotpassword in userdirectorymanagerprefsfile. No
 * body is parsed, and saveResponse reports success only when checkError finds nothing.
 */
package com.vallevel.service.userdirectory.request.connector;

import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.Map;

/**
 * Class to run forgot password request
 */
public class BRequestForgotPassword extends BAbstractRequestXmlConnector {
    @Override
    public String getServiceUrl() {
        // Gives an empty string, not null, when no URL was ever saved.
        SharedPreferencesManager prefs = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");

        return prefs.getString("prefurlforgotpassword", "");
    }

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public void startElement(String a_Name, Map<String, String> attrs) {
    }

    @Override
    public void endElement(String a_Name) {
    }

    @Override
    public void dataElement(String a_Data) {
    }

    @Override
    public boolean hasResponseToParse(InputStream a_pData) {
        return false;
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    public void saveResponse() {
        // Info: no response to save
        if (!checkError()) {
            setResponse(0, null, -1);
        }
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    public void getRequestParameters(Map<String, String> a_pParams) {

        // The email is the first string parameter. When there are no string parameters the map is
        // cleared, dropping anything already put in it.
        if (_stringParameters != null) {
            super.getRequestParameters(a_pParams);
            a_pParams.put("email", _stringParameters[0]);
        } else {
            a_pParams.clear();
        }
    }
}
