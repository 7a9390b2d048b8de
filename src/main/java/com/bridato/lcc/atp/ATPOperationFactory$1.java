package com.bridato.lcc.atp;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.Auth;
import com.bridato.lcc.atp.model.Token;
import com.bridato.lcc.atp.sng.test.auth.Wrap;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import org.json.JSONObject;

class ATPOperationFactory$1 extends ATPOperationFactory$ATPLCCOperation {
	
	String accountId;
	String deviceId;
	Object requestBody;
	LCCCallback callback2;
	ATPOperationFactory factory;
	  
	
	@Override
	public final RESTOperation createOperation() {
    // Sends a Wrap request to the configured "defaultServer"; a body with an "auth" key yields an
    // Auth, anything else goes to handleError.
    return new Wrap(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null).post(false, requestBody, new ATPOperationFactory$ATPRESTCallback(factory, callback2) {
      public void onResponse(RESTResponse restResponse) {
        try {
          // The body is read fully before parsing; malformed JSON throws and is reported by the
          // catch below.
          JSONObject json = new JSONObject(ATPOperationFactory.readStream(restResponse.getInputStream()));
          if (json.has("auth")) {
            
            Auth auth = null;
            JSONObject authObj = json.optJSONObject("auth");
            if (authObj != null) {
              auth = new Auth();
              
              JSONObject userUid = authObj.optJSONObject("userUid");
              // Leaf values are objects whose text sits under "$"; a missing object leaves the
              // field null.
              auth.setUserUid(userUid != null ? userUid.optString("$") : null);
              
              JSONObject msisdn = authObj.optJSONObject("msisdn");
              auth.setMsisdn(msisdn != null ? msisdn.optString("$") : null);
              
              JSONObject tokenObj = authObj.optJSONObject("token");
              if (tokenObj != null) {
                Token token = new Token();
                auth.setToken(token);
                
                // optString never returns null, so a missing attribute passes "" to IsoDate.stringToDate
                // rather than null.
                String created = tokenObj.optString("@created");
                token.setCreated(created != null ? IsoDate.stringToDate(created, 3) : null);
                String expires = tokenObj.optString("@expires");
                token.setExpires(expires != null ? IsoDate.stringToDate(expires, 3) : null);
                String expired = tokenObj.optString("@expired");
                // Any value other than "true", ignoring case, gives Boolean.FALSE, including a
                // missing attribute.
                token.setExpired(expired != null ? new Boolean("true".equalsIgnoreCase(expired)) : null);
                
                token.setValue(tokenObj.optString("$"));
              }
            }
            
            // Keeps the original status and headers but swaps the body for the parsed Auth.
            RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(), auth);
            callback2.onResponse(new LCCResponse(response));
          } else {
            // check error
            factory.handleError(restResponse, callback2, json);
          }
        } catch (Throwable t) {
          // Catches Throwable so parse or callback failures become a callback result instead of
          // escaping the REST thread.
          callback2.onError(ThrowableMapper.map(t));
        }
      }

    }, null, factory.configuration.getStringValue("service"), accountId, deviceId, factory.getContentType());
  }
}
