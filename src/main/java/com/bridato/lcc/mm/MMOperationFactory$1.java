package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.user.useruid.Messages;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;

/**
 * Operation that lists the messages of factory.userUid, with optional types, filter, date range
 * and limit.
 */
class MMOperationFactory$1 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    Object object;
    MMOperationFactory factory;
    String filter;
    String[] types;
    Date startDate;
    Date endDate;
    Integer limit;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Messages messages = new Messages(factory.dispatcher,
                factory.httpUtils,
                factory.getServerUrl(), null, null,
                factory.userUid
        );
        // A null startDate, endDate or limit is passed as null. Dates are formatted with
        // dateFormat, and the limit as its decimal string, e.g. 25 becomes "25".
        return messages
                    .get(
                            false,
                            object,
                            new MMOperationFactory$MMRESTCallback(factory, callback) {
                                @Override
                                public final void onResponse(RESTResponse response) {
                                    // The parser below picks its converter from the type of this
                                    // instance. A Messages instance selects the list conversion,
                                    // so changing this line changes how the body is parsed.
                                    MMObject message = new com.bridato.lcc.mm.model.Messages();

                                    InputStream contentStream = null;
                                    RESTResponse newResponse;
                                    try {
                                        // The stream is assigned before reading so the finally
                                        // block can close it even if reading or JSON parsing
                                        // throws.
                                        contentStream = response.getInputStream();
                                        JSONObject obj = new JSONObject(
                                                MMOperationFactory.readStream(contentStream));
                                        MMObject sObject;
                                        if (message instanceof Message) {
                                            sObject = MMJSONConvertor.toMessage(obj);
                                        } else if (message instanceof com.bridato.lcc.mm.model.Messages) {
                                            sObject = MMJSONConvertor
                                                    .toMessages(obj);
                                        } else if (message instanceof MessagesCounts) {
                                            sObject = MMJSONConvertor.toMessagesCounts(obj);
                                        } else {
                                            sObject = MMJSONConvertor.toImportResults(obj);
                                        }
                                        // Keeps the first two values of the original response and
                                        // replaces the body with the converted object.
                                        newResponse = new RESTResponse(
                                                response.getStatus(),
                                                response.getHeaders(), sObject);

                                        callback
                                                .onResponse(new LCCResponse(
                                                        newResponse));
                                    } catch (Throwable t) {
                                        // Any failure in reading, parsing or converting reaches
                                        // the callback as a mapped error and is not rethrown.
                                        callback.onError(ThrowableMapper
                                                .map(t));
                                    } finally {
                                        if (contentStream != null) {
                                            try {
                                                contentStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                            }, factory.clientId,
                            null, types,
                            filter,
                            startDate != null ? factory.dateFormatter.format(startDate, MMOperationFactory.dateFormat) : null,
                            endDate != null ? factory.dateFormatter.format(endDate, MMOperationFactory.dateFormat): null,
                            limit != null ? limit.toString(): null,
                            null,
                            MMOperationFactory.getContentType()
                    );
    }
}
