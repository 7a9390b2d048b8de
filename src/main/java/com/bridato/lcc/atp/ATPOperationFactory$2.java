package com.bridato.lcc.atp;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.atp.oauth2.Token;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;

import org.json.JSONObject;

class ATPOperationFactory$2 extends ATPOperationFactory$ATPLCCOperation {

	String username;
	String password;
	String clientId;
	String clientSecret;
	String grantType;
	String scope;
	String deviceId;
	String deviceType;
	String appVersion;
	String language;
	Object requestBody;
	LCCCallback callback3;
	ATPOperationFactory factory;
	  
	@Override
	public final RESTOperation createOperation() {
	    // Requests an OAuth2 token; success is decided only by the presence of "access_token" in
	    // the body.
	    return new Token(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null).post(false, requestBody, new ATPOperationFactory$ATPRESTCallback(factory, callback3) {
	      public void onResponse(RESTResponse restResponse) {
	        try {
	          InputStream is = restResponse.getInputStream();
	          // The whole body is buffered as a string, since JSONObject is built from text.
	          JSONObject json = new JSONObject(ATPOperationFactory.readStream(is));
	          if (json.has("access_token")) {
	            // AccessToken reads its own fields from the JSON object.
	            AccessToken accessToken = new AccessToken(json);
	            RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(),
	                accessToken);
	            callback3.onResponse(new LCCResponse(response));
	          } else {
	            // check error
	            factory.handleError(restResponse, callback3, json);
	          }
	        } catch (Throwable t) {
	          // Any failure, including a malformed body, is mapped and sent to the same callback
	          // as success.
	          callback3.onError(ThrowableMapper.map(t));
	        }
	      }
	    }, null, factory.configuration.getStringValue("applicationIdentifier"), factory.configuration.getStringValue("service"), null
	        , username, password, clientId, clientSecret, grantType, scope, deviceId, deviceType
	        , appVersion, language, factory.getContentType());
	  }

}
