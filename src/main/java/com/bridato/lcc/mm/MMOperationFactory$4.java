package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.user.useruid.messages.MessageId;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Operation that fetches the single message named by messageId for factory.userUid.
 */
class MMOperationFactory$4 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    Object object;
    MMOperationFactory factory;
    String messageId;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        MessageId message = new MessageId(factory.dispatcher,
                factory.httpUtils,
                factory.getServerUrl(), null, null,
                messageId,
                factory.userUid
        );
        return message.get(false, object, new MMOperationFactory$MMRESTCallback(factory, callback) {
            @Override
            public final void onResponse(RESTResponse response) {
                // A Message instance selects the single-message conversion below. The chain checks
                // it first, so a Message never reaches the list or counts branches.
                MMObject message = new Message();

                InputStream contentStream = null;
                RESTResponse newResponse;
                try {
                    // The stream is assigned first so the finally block can close it even when
                    // JSON parsing throws.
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
                    // Read, parse and convert failures are passed to the callback as mapped errors
                    // and are not rethrown.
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

        }, factory.clientId, null, MMOperationFactory.getContentType());
    }

}
