package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Sends a request to a caller-supplied path instead of building the URL from userUid. The reply is
 * parsed as a message list.
 */
class MMOperationFactory$2 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    MMOperationFactory factory;
    Object object;
    String path;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        return factory.dispatcher.get(false, null,
                path, null, MMOperationFactory.getContentType(),
                factory.getClientId(), object, new MMOperationFactory$MMRESTCallback(
                factory, callback) {
            @Override
            public final void onResponse(RESTResponse response) {
                // A Messages instance selects the list conversion below. Change the type here to
                // change how the body is parsed.
                MMObject message = new Messages();

                InputStream contentStream = null;
                RESTResponse newResponse;
                try {
                    // The stream is assigned first so the finally block can close it even if
                    // reading or JSON parsing fails.
                    contentStream = response.getInputStream();
                    JSONObject obj = new JSONObject(
                            MMOperationFactory.readStream(contentStream));
                    MMObject sObject;
                    if (message instanceof Message) {
                        sObject = MMJSONConvertor.toMessage(obj);
                    } else if (message instanceof Messages) {
                        sObject = MMJSONConvertor.toMessages(obj);
                    } else if (message instanceof MessagesCounts) {
                        sObject = MMJSONConvertor.toMessagesCounts(obj);
                    } else {
                        sObject = MMJSONConvertor.toImportResults(obj);
                    }
                    newResponse = new RESTResponse(
                            response.getStatus(),
                            response.getHeaders(), sObject);

                    callback
                            .onResponse(new LCCResponse(
                                    newResponse));
                } catch (Throwable t) {
                    // Read, parse and convert failures go to the callback as mapped errors and are
                    // not rethrown.
                    callback.onError(ThrowableMapper
                            .map(t));
                } finally {
                    if  (contentStream != null) {
                        try {
                            contentStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }



}
