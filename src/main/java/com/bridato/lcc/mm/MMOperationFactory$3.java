package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.user.useruid.messages.Counts;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Operation that fetches the message counts of factory.userUid. The reply is converted into a
 * counts object.
 */
class MMOperationFactory$3 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    Object object;
    MMOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Counts counts = new Counts(factory.dispatcher,
                factory.httpUtils,
                factory.getServerUrl(), null, null,
                factory.userUid
        );
        return counts.get(
                false,
                object,
                new MMOperationFactory$MMRESTCallback(factory, callback) {
                    @Override
                    public final void onResponse(RESTResponse response) {
                        // A MessagesCounts instance selects the counts conversion below. The
                        // instanceof chain dispatches on this type alone, so replacing it changes
                        // which converter runs.
                        MMObject messageCounts = new MessagesCounts();

                        InputStream contentStream = null;
                        RESTResponse newResponse;
                        try {
                            // The stream is assigned before reading so the finally block can close
                            // it after a failed read or parse.
                            contentStream = response.getInputStream();
                            JSONObject obj = new JSONObject(
                                    MMOperationFactory.readStream(contentStream));
                            MMObject sObject;
                            if (messageCounts instanceof Message) {
                                sObject = MMJSONConvertor.toMessage(obj);
                            } else if (messageCounts instanceof Messages) {
                                sObject = MMJSONConvertor
                                        .toMessages(obj);
                            } else if (messageCounts instanceof MessagesCounts) {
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
                            // Any read, parse or conversion failure reaches the callback as a
                            // mapped error and is not thrown.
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
                }, factory.clientId,
                null, MMOperationFactory.getContentType());
    }

}
