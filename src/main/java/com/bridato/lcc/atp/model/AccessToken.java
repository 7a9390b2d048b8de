/*
 * Builds a token record from a parsed JSON answer. Each of eight keys that is present is read as a
 * string into its field, and a missing key leaves its field null, so a partial answer gives a
 * partly filled record. Any JSONException raised while reading is rethrown as an IOException that
 * keeps only the message.
 */
package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken extends LCCObject {
    private String accessToken;
    private String tokenType;
    private String lcid;
    private String expiresIn;
    private String scope;
    private String refreshToken;
    private String tenantId;
    private String locationUri;

    public AccessToken(JSONObject o) throws IOException
    {
        try
        {
            if (o.has("access_token"))   accessToken  = o.getString("access_token");
            if (o.has("token_type"))     tokenType    = o.getString("token_type");
            if (o.has("lcid"))           lcid         = o.getString("lcid");
            if (o.has("expires_in"))     expiresIn    = o.getString("expires_in");
            if (o.has("scope"))          scope        = o.getString("scope");
            if (o.has("refresh_token"))  refreshToken = o.getString("refresh_token");
            if (o.has("tenant_id"))      tenantId     = o.getString("tenant_id");
            // org.json treats "location.uri" as one literal key containing a dot, not as a nested
            // path, so the answer must carry exactly that key at top level.
            if (o.has("location.uri"))   locationUri  = o.getString("location.uri");
        }
        catch (JSONException e)
        {
            throw new IOException(e.getMessage());
        }
    }
}
