package com.bridato.lcc.atp;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Default callback passes raw responses through and turns REST errors into mapped exceptions,
 * parsing the error body when its type matches.
 */
class ATPOperationFactory$ATPRESTCallback implements RESTCallback {
	protected LCCCallback callback;

	final ATPOperationFactory factory;

	public ATPOperationFactory$ATPRESTCallback(ATPOperationFactory atpoperationfactory, LCCCallback lcccallback) {
		factory = atpoperationfactory;
		callback = lcccallback;
	}

	public void onResponse(RESTResponse restResponse) {
		LCCResponse response = new LCCResponse(restResponse);
		callback.onResponse(response);
	}

	final public void onError(Throwable e) {
		if (e instanceof RESTException) {
			RESTException restError = (RESTException) e;
			InputStream is = restError.getInputStream();
			// Content-Type is normally "application/xml" or "application/json" so
			// compare only the first characters
			KeyValuePair[] headers = restError.getHeaders();
			String cType = null;
			// Header names are matched ignoring case, and only the first Content-Type header is
			// used.
			for (int i = 0; i < headers.length; i++) {
				KeyValuePair hdr = headers[i];
				if (hdr.getKey().equalsIgnoreCase("Content-Type")) {
					cType = hdr.getValue();
					break;
				}
			}
			// startsWith allows parameters such as a charset after the media type.
			boolean isContentTypeOk = cType != null && cType.startsWith(factory.getContentType());

			if (isContentTypeOk) {
				try {
					if (is != null) {
						String s = ATPOperationFactory.readStream(is);
						// An empty body gives nothing to parse, so the original exception is
						// passed on unchanged.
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
					callback.onError(ThrowableMapper.map(e2));
				} finally {
					if (is != null) {
						try {
							// Closes the stream on every parse path, including when readStream
							// already closed it.
							is.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}

			} else {
				// On a content-type mismatch the unread stream is handed on inside the new
				// exception and is not closed here.
				callback.onError(ThrowableMapper.map(new RESTException(restError.getStatusCode(), headers,
						null, is, null)));
			}
		} else {
			callback.onError(ThrowableMapper.map(e));
		}
	}
}
