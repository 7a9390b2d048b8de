/*
 * Builds a provisioning record from a parsed JSON answer. Each known key that is present is read
 * as a string, and a missing key leaves its field null. Key spellings mix styles
 * ("authorization_code", "phoneNumber", "_id"), and each must match the JSON exactly. A
 * JSONException raised while reading is rethrown as an IOException.
 */
package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningDetails extends LCCObject {
    private String lcid;
    private String authorizationCode;
    private String phoneNumber;
    private String accountType;
    private String displayName;
    private String tenantId;
    private String type;
    private String id;

    public ProvisioningDetails(JSONObject o) throws IOException
    {
        try
        {
            if (o.has("lcid"))                 lcid              = o.getString("lcid");
            if (o.has("authorization_code"))   authorizationCode = o.getString("authorization_code");
            if (o.has("phoneNumber"))          phoneNumber       = o.getString("phoneNumber");
            // namespace is kept in the field inherited from LCCObject
            if (o.has("namespace"))            namespace         = o.getString("namespace");
            if (o.has("accountType"))          accountType       = o.getString("accountType");
            if (o.has("displayName"))          displayName       = o.getString("displayName");
            if (o.has("tenant_id"))            tenantId          = o.getString("tenant_id");
            // The underscore-prefixed keys feed the plain-named type and id fields; a key without
            // the underscore is not read.
            if (o.has("_type"))                type              = o.getString("_type");
            if (o.has("_id"))                  id                = o.getString("_id");
        }
        catch (JSONException e)
        {
            // Only the message is carried over, so the JSONException is not chained as the cause
            // of the IOException.
            throw new IOException(e.getMessage());
        }
    }
}
