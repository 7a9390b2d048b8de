package com.bridato.lcc.mm;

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

class MMOperationFactory$MMRESTCallback implements RESTCallback {
    final MMOperationFactory factory;
    protected LCCCallback callback;

    public MMOperationFactory$MMRESTCallback(MMOperationFactory factory, LCCCallback mpCallback) {
        this.factory = factory;
        callback = mpCallback;
    }

    /**
     * The default passes the response on unparsed. Subclasses override this to convert the JSON
     * body.
     */
    @Override
    public void onResponse(RESTResponse response) {
        callback.onResponse(new LCCResponse(response));
    }

    @Override
    public final void onError(Throwable exception) {
        // Exceptions that are not RESTException are mapped and passed on directly.
        if (exception instanceof RESTException) {
            RESTException restException = (RESTException) exception;
            InputStream stream = restException.getInputStream();
            KeyValuePair[] headers = restException.getHeaders();

            String contentType = null;
            // Takes the first Content-Type header, matched case-insensitively. The headers array
            // must not be null.
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].getKey().equalsIgnoreCase("Content-Type")) {
                    contentType = headers[i].getValue();
                    break;
                }
            }

            // Error bodies in the message content type carry a JSON error description
            if (contentType != null && contentType.startsWith(MMOperationFactory.contentTypes[0])) {

                try {
                    if (stream != null) {
                        String jsons = MMOperationFactory.readStream(stream);
                        // An empty body falls back to reporting the original exception.
                        if (jsons != null && !jsons.equals("")) {
                            callback.onError(ThrowableMapper.map(new RESTException(
                                    restException.getStatusCode(), headers,
                                    MMJSONConvertor.toErrors(new JSONObject(jsons)), null, null)));
                        } else {
                            callback.onError(ThrowableMapper.map(exception));
                        }
                    } else {
                        callback.onError(ThrowableMapper.map(exception));
                    }
                } catch (Throwable t) {
                    // If the error body fails to parse, that failure is reported instead of the
                    // original error.
                    callback.onError(ThrowableMapper
                            .map(t));
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // For other content types the body stream is handed on unread inside a new
                // exception and is not closed here.
                callback.onError(ThrowableMapper.map(new RESTException(
                        restException.getStatusCode(), headers, null,
                        stream, null)));
            }
        } else {
            callback.onError(ThrowableMapper.map(exception));
        }
    }


}
