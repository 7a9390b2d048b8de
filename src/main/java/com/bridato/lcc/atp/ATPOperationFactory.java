/*
 * Builds and starts three asynchronous calls against the configured server: exchanging an account
 * and device for an Auth, an OAuth2 token request that yields an AccessToken, and device
 * provisioning that yields ProvisioningDetails. Each public method copies its arguments into an
 * ATPLCCOperation subclass, sets its callback, runs it at once and returns it. createOperation
 * builds the REST request from the "defaultServer" and "service" configuration values, adds
 * "applicationIdentifier" for the token and provisioning calls, and uses the content type chosen
 * in the constructor. Its anonymous ATPRESTCallback reads the whole body as JSON. A success
 * becomes a model object inside an LCCResponse, any other body goes to handleError, and transport
 * failures go through ATPRESTCallback.onError; both error paths build Errors with parseErrors.
 */
package com.bridato.lcc.atp;

import com.bridato.http.HttpUtils;
import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.atp.model.Auth;
import com.bridato.lcc.atp.model.Captcha;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.atp.model.ProvisioningDetails;
import com.bridato.lcc.atp.model.Token;
import com.bridato.lcc.atp.sng.test.auth.Wrap;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATPOperationFactory {

	/**
	 * Shared by every operation the factory creates; configuration values are looked up each time
	 * createOperation runs, not once at construction.
	 */
	HttpUtils httpUtils;
	RESTDispatcher dispatcher;
	Configuration configuration;

	private boolean useJson;

	/**
	 * useJson picks the content type asked for: application/json when true, application/xml
	 * otherwise.
	 */
	public ATPOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Configuration configuration,
			boolean useJson) {
		this.dispatcher = dispatcher;
		this.httpUtils = httpUtils;
		this.configuration = configuration;
		this.useJson = useJson;
	}

	/**
	 * The content type asked for in the requests.
	 */
	final String getContentType() {
		return useJson ? "application/json" : "application/xml";
	}

	/**
	 * Called from the onResponse handlers when the expected key is absent. Parsed Errors are
	 * attached only when the body has an "errors" key, so a body such as {"foo":1} yields a
	 * RESTException carrying only the status and headers.
	 */
	final void handleError(RESTResponse response, LCCCallback callback, JSONObject json) throws IOException {
		if (json.has("errors")) {
			callback.onError(ThrowableMapper.map(new RESTException(response.getStatus(), response
					.getHeaders(), parseErrors(json), null, null)));
		} else {
			callback.onError(ThrowableMapper.map(new RESTException(response.getStatus(), response
					.getHeaders(), null, null, null)));
		}
	}

	/**
	 * Returns an empty Errors, never null, when "errors" is missing or is not an array. Array
	 * entries that are not objects are skipped, and a missing "code" or "message" becomes ""
	 * through optString.
	 */
	Errors parseErrors(JSONObject json) throws IOException {
		Errors errors = new Errors();
		JSONArray errorsArray = json.optJSONArray("errors");
		if (errorsArray != null) {
			errors = new Errors();
			for (int i = 0; i < errorsArray.length(); i++) {
				JSONObject errorObj = errorsArray.optJSONObject(i);
				if (errorObj != null) {
					com.bridato.lcc.atp.model.Error error = new com.bridato.lcc.atp.model.Error();
					errors.getErrors().addElement(error);

					error.setCode(errorObj.optString("code"));
					error.setMessage(errorObj.optString("message"));

					// Captcha
					JSONObject captchaObj = errorObj.optJSONObject("captcha");
					if (captchaObj != null) {
						Captcha captcha = new Captcha();
						error.setCaptcha(captcha);

						captcha.setCaptchaImage(captchaObj.optString("captchaImage"));
						captcha.setCaptchaToken(captchaObj
								.optString("captchaToken"));
					}

					// snsUid
					JSONObject snsUidObj = errorObj.optJSONObject("snsUid");
					if (snsUidObj != null) {
						// The value sits under "$" inside its own object, so
						// {"snsUid":{"$":"abc"}} stores "abc".
						error.setSnsUid(snsUidObj.optString("$"));
					}

					// statusCode
					JSONObject statusCodeObj = errorObj.optJSONObject("statusCode");
					if (statusCodeObj != null) {
						String statusC = statusCodeObj.optString("$");
						if (statusC != null) {
							// "404" becomes Integer 404. A missing "$" gives "", and that or any
							// other non-numeric text makes Integer.parseInt throw
							// NumberFormatException, which leaves parseErrors.
							error.setStatusCode(new Integer(Integer.parseInt(statusC)));
						}
					}
				}

			}
		}
		return errors;
	}

	/**
	 * Reads with the platform default charset, at most 256 chars per read, so 600 chars may arrive
	 * as reads of 256, 256 and 88 before -1. The stream is closed only after EOF; if a read
	 * throws, the close is skipped.
	 */
	static String readStream(InputStream is) throws IOException {
		InputStreamReader reader = new InputStreamReader(is);
		StringBuffer buf = new StringBuffer();
		final int bufsize = 256;
		char[] cbuf = new char[bufsize];

		int r;
		while ((r = reader.read(cbuf, 0, bufsize)) != -1) { // EOF
			buf.append(cbuf, 0, r);
		}

		is.close();

		return buf.toString();
	}

	/** Exchanges a Wrap (SNS) account and device for an ATP Auth. */
	public final LCCOperation wrapAuth(String accountId, String deviceId, Object requestBody, LCCCallback callback2) {
		// The fields are filled before start, because start calls run, and with it
		// createOperation, before returning.
		WrapAuthOperation op = new WrapAuthOperation();
		op.factory = this;
		op.accountId = accountId;
		op.deviceId = deviceId;
		op.requestBody = requestBody;
		op.callback2 = callback2;
		return start(op, callback2);
	}

	/** OAuth2 sign-in: the answer is an AccessToken. */
	public final LCCOperation getAccessToken(String username, String password, String clientId,
			String clientSecret, String grantType, String scope, String deviceId, String deviceType,
			String appVersion, String language, Object requestBody, LCCCallback callback3) {
		GetAccessTokenOperation op = new GetAccessTokenOperation();
		op.factory = this;
		op.username = username;
		op.password = password;
		op.clientId = clientId;
		op.clientSecret = clientSecret;
		op.grantType = grantType;
		op.scope = scope;
		op.deviceId = deviceId;
		op.deviceType = deviceType;
		op.appVersion = appVersion;
		op.language = language;
		op.requestBody = requestBody;
		op.callback3 = callback3;
		return start(op, callback3);
	}

	/** Provisions the device: the answer is a ProvisioningDetails. */
	public final LCCOperation provision(String username, String password, String clientId, String clientSecret,
			String grantType, String scope, String deviceId, String deviceType, String appVersion,
			String language, Object requestBody, LCCCallback callback4) {
		ProvisionOperation op = new ProvisionOperation();
		op.factory = this;
		op.username = username;
		op.password = password;
		op.clientId = clientId;
		op.clientSecret = clientSecret;
		op.grantType = grantType;
		op.scope = scope;
		op.deviceId = deviceId;
		op.deviceType = deviceType;
		op.appVersion = appVersion;
		op.language = language;
		op.requestBody = requestBody;
		op.callback4 = callback4;
		return start(op, callback4);
	}

	/** Gives the operation its callback and runs it. */
	private static LCCOperation start(ATPLCCOperation op, LCCCallback callback) {
		// Must come before run: run's catch reports through callback, so a throw from
		// createOperation would otherwise meet a null callback.
		op.callback = callback;
		op.run();
		// Returned after run has been called; results reach the caller only through the callback.
		return op;
	}

	/**
	 * Posts requestBody through Wrap with accountId and deviceId. callback2 holds the same
	 * LCCCallback as the inherited callback, since wrapAuth passes it to both.
	 */
	static class WrapAuthOperation extends ATPLCCOperation {

		String accountId;
		String deviceId;
		Object requestBody;
		LCCCallback callback2;
		ATPOperationFactory factory;


		@Override
		public final RESTOperation createOperation() {
	    // Only builds the request here; ATPLCCOperation.run starts it.
	    return new Wrap(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null).post(false, requestBody, new ATPRESTCallback(factory, callback2) {
	      public void onResponse(RESTResponse restResponse) {
	        try {
	          JSONObject json = new JSONObject(ATPOperationFactory.readStream(restResponse.getInputStream()));
	          // The "auth" key alone decides success. If its value is not an object, auth stays
	          // null and a response with a null body is still delivered.
	          if (json.has("auth")) {

	            Auth auth = null;
	            JSONObject authObj = json.optJSONObject("auth");
	            if (authObj != null) {
	              auth = new Auth();

	              JSONObject userUid = authObj.optJSONObject("userUid");
	              // Each scalar is an object with its text under "$". A missing object gives null,
	              // while an object lacking "$" gives "".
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
	                token.setCreated(created != null ? IsoDate.stringToDate(created, IsoDate.DATE_TIME) : null);
	                String expires = tokenObj.optString("@expires");
	                token.setExpires(expires != null ? IsoDate.stringToDate(expires, IsoDate.DATE_TIME) : null);
	                String expired = tokenObj.optString("@expired");
	                // "true" in any letter case gives Boolean.TRUE; any other text, including ""
	                // for a missing attribute, gives FALSE.
	                token.setExpired(expired != null ? new Boolean("true".equalsIgnoreCase(expired)) : null);

	                token.setValue(tokenObj.optString("$"));
	              }
	            }

	            RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(), auth);
	            callback2.onResponse(new LCCResponse(response));
	          } else {
	            // check error
	            factory.handleError(restResponse, callback2, json);
	          }
	        } catch (Throwable t) {
	          // Any failure while reading or parsing, including malformed JSON or a date that
	          // IsoDate rejects, is mapped and reported here instead of escaping into the
	          // dispatcher.
	          callback2.onError(ThrowableMapper.map(t));
	        }
	      }

	    }, null, factory.configuration.getStringValue("service"), accountId, deviceId, factory.getContentType());
	  }
	}

	/**
	 * Posts to the OAuth2 token resource; the credential and device fields are handed to post in
	 * order, after the configuration values.
	 */
	static class GetAccessTokenOperation extends ATPLCCOperation {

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
		    return new com.bridato.lcc.atp.oauth2.Token(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null).post(false, requestBody, new ATPRESTCallback(factory, callback3) {
		      public void onResponse(RESTResponse restResponse) {
		        try {
		          InputStream is = restResponse.getInputStream();
		          JSONObject json = new JSONObject(ATPOperationFactory.readStream(is));
		          // An "access_token" key marks success, and the whole JSON object is given to
		          // AccessToken, so every field it reads comes from this same body.
		          if (json.has("access_token")) {
		            AccessToken accessToken = new AccessToken(json);
		            RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(),
		                accessToken);
		            callback3.onResponse(new LCCResponse(response));
		          } else {
		            // check error
		            factory.handleError(restResponse, callback3, json);
		          }
		        } catch (Throwable t) {
		          callback3.onError(ThrowableMapper.map(t));
		        }
		      }
		    }, null, factory.configuration.getStringValue("applicationIdentifier"), factory.configuration.getStringValue("service"), null
		        , username, password, clientId, clientSecret, grantType, scope, deviceId, deviceType
		        , appVersion, language, factory.getContentType());
		  }

	}

	/**
	 * Follows the same pattern as GetAccessTokenOperation, but posts through Provision, whose
	 * argument list has no null between the service value and username.
	 */
	static class ProvisionOperation extends ATPLCCOperation {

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
		    return new Provision(factory.dispatcher, factory.httpUtils, factory.configuration.getStringValue("defaultServer"), null, null)
		          .post(false, requestBody, new ATPRESTCallback(factory, callback4) {
		      			public void onResponse(RESTResponse restResponse) {
		        			try {
		          			InputStream is = restResponse.getInputStream();
		          			JSONObject json = new JSONObject(ATPOperationFactory.readStream(is));

		          			// An "lcid" key marks success; without it the body is treated as an
		          			// error response.
		          			if (json.has("lcid")) {
		            			ProvisioningDetails provisioningDetails = new ProvisioningDetails(json);
		            			RESTResponse response = new RESTResponse(restResponse.getStatus(), restResponse.getHeaders(),
		                provisioningDetails);
		            			callback4.onResponse(new LCCResponse(response));
		          			} else {
		            			// check error
		            			factory.handleError(restResponse, callback4, json);
		          			}
		        			} catch (Throwable t) {
		          			callback4.onError(ThrowableMapper.map(t));
		        			}
		      			}
		    			}, null, factory.configuration.getStringValue("applicationIdentifier")
		    			, factory.configuration.getStringValue("service"), username, password, clientId, clientSecret, grantType, scope
		          , deviceId, deviceType, appVersion, language, factory.getContentType());
		  	}

	}

	/**
	 * Holds the started RESTOperation and the callback that start sets; run relies on callback
	 * already being set.
	 */
	abstract static class ATPLCCOperation implements LCCOperation {
		RESTOperation operation;

		LCCCallback callback;

		/**
		 * Any Throwable from building the request or from operation.run is caught in run and
		 * passed to callback.onError as it is, without ThrowableMapper.
		 */
		protected abstract RESTOperation createOperation() throws Throwable;

		public void run() {
			try {
				// create the operation and run it
				operation = createOperation();
				operation.run();
			} catch (Throwable t) {
				callback.onError(t);
			}
		}
	}

	/**
	 * Base callback for the three operations. They override only onResponse, while onError is
	 * final, so every transport error takes the same path; the factory is kept for parseErrors.
	 */
	static class ATPRESTCallback implements RESTCallback {
		protected LCCCallback callback;

		final ATPOperationFactory factory;

		public ATPRESTCallback(ATPOperationFactory factory, LCCCallback callback) {
			this.factory = factory;
			this.callback = callback;
		}

		public void onResponse(RESTResponse restResponse) {
			callback.onResponse(new LCCResponse(restResponse));
		}

		/**
		 * Failures other than RESTException are mapped and passed on directly. A RESTException has
		 * its body parsed into Errors when the response is JSON.
		 */
		final public void onError(Throwable e) {
			if (e instanceof RESTException) {
				RESTException restError = (RESTException) e;
				InputStream is = restError.getInputStream();
				// Content-Type is normally "application/xml" or "application/json" so
				// compare only the first characters
				KeyValuePair[] headers = restError.getHeaders();
				String cType = null;
				// Uses the first Content-Type header in any letter case. The headers array must
				// not be null, since its length is read.
				for (int i = 0; i < headers.length; i++) {
					KeyValuePair hdr = headers[i];
					if (hdr.getKey().equalsIgnoreCase("Content-Type")) {
						cType = hdr.getValue();
						break;
					}
				}
				// Only a JSON body can be parsed here, whatever type was asked for; startsWith allows
				// parameters such as a charset after the media type.
				boolean isContentTypeOk = cType != null && cType.startsWith("application/json");

				if (isContentTypeOk) {
					try {
						if (is != null) {
							String s = ATPOperationFactory.readStream(is);
							// An empty body cannot be parsed, so the original exception is mapped
							// instead; a 500 with an empty JSON body reports e itself.
							if (s != null && !s.equals("")) {
								JSONObject json = new JSONObject(s);
								callback.onError(ThrowableMapper.map(new RESTException(restError.getStatusCode(), headers,
										factory.parseErrors(json), null, null)));
							} else {
								callback.onError(ThrowableMapper.map(e));
							}
						} else {
							callback.onError(ThrowableMapper.map(e));
						}

					} catch (Throwable e2) {
						// Parse failures, such as a non-JSON body under a JSON content type,
						// replace the original error with the parse error.
						callback.onError(ThrowableMapper.map(e2));
					} finally {
						// readStream already closes the stream after a full read; this covers the
						// case where reading or parsing failed part way.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
					}

				} else {
					// A non-JSON body is left unread and handed on inside a new RESTException, so
					// whoever handles the error can still read it from the stream.
					callback.onError(ThrowableMapper.map(new RESTException(restError.getStatusCode(), headers,
							null, is, null)));
				}
			} else {
				callback.onError(ThrowableMapper.map(e));
			}
		}
	}
}
