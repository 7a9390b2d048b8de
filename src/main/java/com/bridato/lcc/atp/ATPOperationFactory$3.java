package com.bridato.lcc.atp;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.ProvisioningDetails;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;

import org.json.JSONObject;

class ATPOperationFactory$3 extends ATPOperationFactory$ATPLCCOperation {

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
	LCCCallback callback4;
	ATPOperationFactory factory;
	  
	@Override
	public final RESTOperation createOperation() {
	    // Provisioning call with the same credential and device parameters as the token request.
	    return new Provision(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null)
	          .post(false, requestBody, new ATPOperationFactory$ATPRESTCallback(factory, callback4) {
	      			public void onResponse(RESTResponse restResponse) {
	        			try {
	          			InputStream is = restResponse.getInputStream();
	          			JSONObject json = new JSONObject(ATPOperationFactory.readStream(is));
	          
	          			// "lcid" marks a successful provisioning reply; any other body is treated
	          			// as an error payload.
	          			if (json.has("lcid")) {
	            			// ProvisioningDetails reads its own fields from the JSON object.
	            			ProvisioningDetails provisioningDetails = new ProvisioningDetails(json);
	            			RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(),
	                provisioningDetails);
	            			callback4.onResponse(new LCCResponse(response));
	          			} else {
	            			// check error
	            			factory.handleError(restResponse, callback4, json);
	          			}
	        			} catch (Throwable t) {
	          			// Catches Throwable so a bad body reaches the caller as a mapped error.
	          			callback4.onError(ThrowableMapper.map(t));
	        			}
	      			}
	    			}, null, factory.configuration.getStringValue("applicationIdentifier")
	    			, factory.configuration.getStringValue("service"), username, password, clientId, clientSecret, grantType, scope
	          , deviceId, deviceType, appVersion, language, factory.getContentType());
	  	}

}
