package com.bridato.lcc.mm;

import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Operation that uploads the given messages as JSON to user/{userUid}/messages. The reply is
 * converted as import results.
 */
class MMOperationFactory$7 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    Object object;
    Messages messages;
    MMOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {

        byte[] messagesData = null;
        String messageString = MMJSONConvertor
                .toJson(messages);
        // The body is sent as UTF-8 bytes whatever the platform default charset is.
        messagesData = messageString.getBytes("UTF-8");

        // Signed POST to user/{userUid}/messages
        String paramURI = null;
        UriBuilder uriBuilder = new UriBuilder(factory.httpUtils);
        uriBuilder.addPathSegment(factory.getServerUrl());
        uriBuilder.addPathSegment("user/{userUid}");
        uriBuilder.addPathSegment("messages");
        // Fills the {userUid} placeholder in the path segment when the URI is built.
        Hashtable pathParams = new Hashtable();
        pathParams.put("userUid",factory.userUid);
        KeyValuePair[] queryParam = null;
        Vector queryParams = new Vector();
        Vector headers = new Vector();
        // queryParam stays null unless entries are added to queryParams first.
        if (queryParams.size() > 0) {
            queryParam = new KeyValuePair[queryParams
                    .size()];
            for (int i = 0; i < queryParams.size(); i++) {
                queryParam[i] = (KeyValuePair) queryParams
                        .elementAt(i);
            }
        }
        paramURI = uriBuilder.buildUri(pathParams, null);
        // The token is computed from the method and the fully built URI, so it must come after
        // buildUri. Any path change must happen before this point.
        String token = factory.httpUtils.getAuthorizationHeader("POST",
                paramURI, queryParam, null, null);
        KeyValuePair[] headerElements = null;
        // The Authorization header is added only when a token was produced. With no headers,
        // headerElements stays null.
        if (token != null) {
            headers.addElement(new KeyValuePair("Authorization", token));
        }
        if (headers.size() > 0) {
            headerElements = new KeyValuePair[headers.size()];
            for (int i = 0; i < headers.size(); i++) {
                headerElements[i] = (KeyValuePair) headers.elementAt(i);
            }
        }
        return factory.dispatcher.postBytes(false, messagesData,
                "application/vnd.bridato.message-1.0+json", queryParam, paramURI, headerElements,
                MMOperationFactory.getContentType(), factory.clientId, object,
                new MMOperationFactory$MMRESTCallback(factory, callback) {
                    @Override
                    public final void onResponse(RESTResponse response) {
                        // ImportResults matches none of the three instanceof checks, so its body
                        // is converted by the final branch.
                        MMObject message = new ImportResults();
                        InputStream contentStream = null;
                        RESTResponse newResponse;
                        try {
                            // The stream is assigned before reading so the finally block can close
                            // it after a failure.
                            contentStream = response.getInputStream();
                            JSONObject obj = new JSONObject(
                                    MMOperationFactory.readStream(contentStream));
                            MMObject sObject;
                            if (message instanceof Message) {
                                sObject = MMJSONConvertor.toMessage(obj);
                            } else if (message instanceof Messages) {
                                sObject = MMJSONConvertor
                                        .toMessages(obj);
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
                            // Read, parse and convert failures go to the callback as mapped
                            // errors.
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
                }
        );
    }

}
