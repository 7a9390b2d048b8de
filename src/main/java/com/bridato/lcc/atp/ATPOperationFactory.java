package com.bridato.lcc.atp;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.atp.model.Captcha;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds ATP REST operations and turns their JSON or XML bodies into model objects or mapped
 * errors passed to an LCCCallback.
 */
public class ATPOperationFactory {

	HttpUtils httpUtils;
	RESTDispatcher dispatcher;
	Configuration configuration;

	private boolean useJson;

	/**
	 * useJson picks the content type sent and expected on errors: application/json when true,
	 * application/xml otherwise.
	 */
	public ATPOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Configuration configuration,
			boolean useJson) {
		this.dispatcher = dispatcher;
		this.httpUtils = httpUtils;
		this.configuration = configuration;
		this.useJson = useJson;
	}

	/**
	 * Used both as the request content type and as the prefix an error response's Content-Type
	 * must start with before its body is parsed as JSON.
	 */
	final String getContentType() {
		return useJson ? "application/json" : "application/xml";
	}

	/**
	 * A body without an "errors" key still reaches the callback as a RESTException carrying only
	 * status and headers, so every failure is reported.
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
	 * Returns an empty Errors when "errors" is absent or not an array; entries that are not JSON
	 * objects are skipped.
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
					// The error is added before its fields are set, so it is in the list even if a
					// later step throws.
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
						error.setSnsUid(snsUidObj.optString("$"));
					}

					// statusCode
					JSONObject statusCodeObj = errorObj.optJSONObject("statusCode");
					if (statusCodeObj != null) {
						String statusC = statusCodeObj.optString("$");
						if (statusC != null) {
							// A non-numeric "$" throws NumberFormatException out of parseErrors;
							// callers catch Throwable and report it through the callback.
							error.setStatusCode(new Integer(Integer.parseInt(statusC)));
						}
					}
				}

			}
		}
		return errors;
	}

	/**
	 * Reads with the platform default charset and closes the stream only after a successful read;
	 * if read throws, the stream is left open.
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
		ATPOperationFactory$1 op = new ATPOperationFactory$1();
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
		ATPOperationFactory$2 op = new ATPOperationFactory$2();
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
		ATPOperationFactory$3 op = new ATPOperationFactory$3();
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
	private static LCCOperation start(ATPOperationFactory$ATPLCCOperation op, LCCCallback callback) {
		op.callback = callback;
		op.run();
		return op;
	}
}
