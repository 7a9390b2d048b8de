/*
 * Builds and starts asynchronous message-service requests for one user and one client, then hands
 * parsed results or mapped errors to an LCCCallback. Each public factory method fills a small
 * operation object with this factory and the call's arguments and passes it to start, which sets
 * the base callback and runs the operation at once. The operation's createOperation builds a
 * RESTOperation through the dispatcher or a per-user resource class, and its MMRESTCallback turns
 * the JSON body into a model object or turns an error body into a RESTException. The dispatcher,
 * HttpUtils, configuration, user uid and client id are shared by every operation this factory
 * creates.
 */
package com.bridato.lcc.mm;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.user.useruid.messages.Counts;
import com.bridato.lcc.mm.user.useruid.messages.MessageId;
import com.bridato.lcc.mm.user.useruid.messages.Purge;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Holds the per-user settings each operation reads through its factory field; dispatcher,
 * httpUtils, userUid, clientId and dateFormatter are package-visible so the nested operation
 * classes read them directly.
 */
public class MMOperationFactory {

    /**
     * Read only through getServerUrl, so the server base URL is looked up under the
     * "defaultServer" key when a request is built.
     */
    private Configuration configuration;

    RESTDispatcher dispatcher;
    HttpUtils httpUtils;
    String userUid;
    String clientId;
    DateFormatter dateFormatter;
    /**
     * Single content type; getContentType and MMRESTCallback.onError both read element 0, so
     * changing the first element changes both the type requests carry and which error bodies are
     * parsed as JSON.
     */
    static final String[] contentTypes = new String[]{
            "application/vnd.bridato.message-1.0+json"
    };
    /**
     * Stores the collaborators without checking them; a null dispatcher or httpUtils only fails
     * later inside an operation's run, where the base callback receives the error.
     */
    public MMOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Configuration configuration,
            DateFormatter dateFormatter, String userUid, String clientId) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.configuration = configuration;
        this.dateFormatter = dateFormatter;
        this.userUid = userUid;
        this.clientId = clientId;
    }

    /**
     * Called again by each createOperation rather than cached here, so each request uses whatever
     * value the configuration returns at that moment.
     */
    final String getServerUrl() {
        return configuration.getStringValue("defaultServer");
    }

    static String getContentType() {
        return contentTypes[0];
    }

    public final String getClientId() {
        return clientId;
    }

    /**
     * Reads the whole stream into a String in 2048-char chunks, decoding with the platform default
     * charset because no charset is given to the reader. It closes the stream after the last
     * chunk; callers close it again in their finally blocks, which covers a read that throws
     * before this close is reached. An empty stream yields "", which the JSONObject constructor in
     * the callers rejects, so that case ends in onError.
     */
    static String readStream(InputStream inputStream) throws IOException {
        InputStreamReader r = new InputStreamReader(inputStream);
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[2048];
        int len;
        while ((len = r.read(buffer, 0, 2048)) != -1) {
            sb.append(buffer, 0, len);
        }
        inputStream.close();
        return sb.toString();
    }

    /**
     * Pattern for the startDate and endDate query values: four-digit year, month and day, a
     * literal T, 24-hour time to seconds, then a numeric zone offset such as +0100. It is static,
     * so every factory uses the same pattern.
     */
    static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Lists the user's messages by types, filter, dates and limit. */
    public final LCCOperation getMessages(String filter, String[] types, Date startDate, Date endDate,
            Integer limit, Object object, LCCCallback callback) {
        // Dates and limit are kept as objects here and turned into strings only in
        // createOperation; a null for any of them is passed to the resource as null.
        GetMessagesOperation op = new GetMessagesOperation();
        op.factory = this;
        op.filter = filter;
        op.types = types;
        op.startDate = startDate;
        op.endDate = endDate;
        op.limit = limit;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists the messages at a full URL (e.g. the next page of an earlier answer). */
    public final LCCOperation getMessagesByPath(String path, Object object, LCCCallback callback) {
        // The path reaches the dispatcher as given, with no server URL or user uid added, so it
        // must already be a full URL.
        GetMessagesByPathOperation op = new GetMessagesByPathOperation();
        op.factory = this;
        op.path = path;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Message counts. */
    public final LCCOperation getCounts(Object object, LCCCallback callback) {
        // Counts needs nothing beyond the user uid and client id the factory already holds.
        GetCountsOperation op = new GetCountsOperation();
        op.factory = this;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** One message by id. */
    public final LCCOperation getMessage(String messageId, Object object, LCCCallback callback) {
        // messageId is not checked here; it is handed to the MessageId resource together with the
        // user uid in createOperation.
        GetMessageOperation op = new GetMessageOperation();
        op.factory = this;
        op.messageId = messageId;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Deletes the messages of the given types. */
    public final LCCOperation deleteMessages(String[] types, Object object, LCCCallback callback) {
        // The types array goes unchanged to the delete call; the reply is passed on unparsed by
        // the plain MMRESTCallback.
        DeleteMessagesOperation op = new DeleteMessagesOperation();
        op.factory = this;
        op.types = types;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Purges deleted messages. */
    public final LCCOperation purge(String id, Object object, LCCCallback callback) {
        // Like delete, the purge reply reaches the callback as the raw RESTResponse wrapped in an
        // LCCResponse.
        PurgeOperation op = new PurgeOperation();
        op.factory = this;
        op.id = id;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Stores messages (signed POST); the answer is the import results. */
    public final LCCOperation importMessages(Messages messages, Object object, LCCCallback callback) {
        // Serialization to JSON happens inside run, so a conversion failure reaches the callback's
        // onError instead of being thrown to the caller.
        ImportMessagesOperation op = new ImportMessagesOperation();
        op.factory = this;
        op.messages = messages;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Gives the operation its callback and runs it. */
    private static LCCOperation start(MMLCCOperation op, LCCCallback callback) {
        // Each subclass declares its own callback field, which hides this one in MMLCCOperation;
        // the factory methods fill the subclass field used by the REST callbacks, and this line
        // fills the base field that run uses when building the request fails. Without it a failure
        // in createOperation would call onError on a null field.
        op.callback = callback;
        // createOperation runs on the caller's thread, so request building and any failure it
        // raises happen before the operation is returned.
        op.run();
        return op;
    }

    /**
     * Lists the user's messages through the per-user Messages resource, passing the optional
     * filter, types, date range and limit, and parses the reply body into a model object.
     */
    static class GetMessagesOperation extends MMLCCOperation {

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
            // Only the dispatcher, HttpUtils, server URL and user uid come from the factory; the
            // two nulls are passed as they stand.
            com.bridato.lcc.mm.user.useruid.Messages messages = new com.bridato.lcc.mm.user.useruid.Messages(factory.dispatcher,
                    factory.httpUtils,
                    factory.getServerUrl(), null, null,
                    factory.userUid
            );
            // Optional values are converted here: each Date goes through the factory's formatter
            // with dateFormat, and limit becomes its decimal string, so 25 is sent as "25"; a null
            // Date or limit is passed on as null.
            return messages
                        .get(
                                false,
                                object,
                                new MMRESTCallback(factory, callback) {
                                    @Override
                                    public final void onResponse(RESTResponse response) {
                                        // The instanceof chain below is tested in order Message,
                                        // Messages, MessagesCounts, then the rest, so the first
                                        // class this model Messages placeholder is an instance of
                                        // decides the converter.
                                        MMObject message = new com.bridato.lcc.mm.model.Messages();

                                        InputStream contentStream = null;
                                        RESTResponse newResponse;
                                        // Any failure while reading, parsing or converting the
                                        // body is caught and reaches callback.onError through
                                        // ThrowableMapper; because onResponse is inside the try, a
                                        // listener that throws from onResponse also receives
                                        // onError.
                                        try {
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
                                            // The converted model object replaces the body, while
                                            // status and headers are copied from the original
                                            // response.
                                            newResponse = new RESTResponse(
                                                    response.getStatus(),
                                                    response.getHeaders(), sObject);

                                            // Inside this anonymous class callback names the
                                            // inherited MMRESTCallback field, which holds the same
                                            // listener passed to its constructor.
                                            callback
                                                    .onResponse(new LCCResponse(
                                                            newResponse));
                                        } catch (Throwable t) {
                                            callback.onError(ThrowableMapper
                                                    .map(t));
                                        } finally {
                                            // contentStream stays null if getInputStream failed or
                                            // returned null; close errors are only printed and do
                                            // not reach the callback.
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

    /**
     * Fetches a ready-made URL with the dispatcher's generic GET and parses the reply body the
     * same way GetMessagesOperation does.
     */
    static class GetMessagesByPathOperation extends MMLCCOperation {

        LCCCallback callback;
        MMOperationFactory factory;
        Object object;
        String path;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            // Unlike the resource-based operations, the client id is read through getClientId and
            // no server URL or user uid is added, so path alone selects the target.
            return factory.dispatcher.get(false, null,
                    path, null, MMOperationFactory.getContentType(),
                    factory.getClientId(), object, new MMRESTCallback(
                    factory, callback) {
                @Override
                public final void onResponse(RESTResponse response) {
                    // Here Messages is the imported model class; as elsewhere, the first class in
                    // the chain below that the placeholder is an instance of picks the converter.
                    MMObject message = new Messages();

                    InputStream contentStream = null;
                    RESTResponse newResponse;
                    try {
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

    /**
     * Reads the user's message counts through the Counts resource and parses the reply with a
     * MessagesCounts placeholder choosing the converter.
     */
    static class GetCountsOperation extends MMLCCOperation {

        LCCCallback callback;
        Object object;
        MMOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            // Built the same way as the Messages resource in GetMessagesOperation, from the
            // factory's dispatcher, HttpUtils, server URL and user uid.
            Counts counts = new Counts(factory.dispatcher,
                    factory.httpUtils,
                    factory.getServerUrl(), null, null,
                    factory.userUid
            );
            return counts.get(
                    false,
                    object,
                    new MMRESTCallback(factory, callback) {
                        @Override
                        public final void onResponse(RESTResponse response) {
                            MMObject messageCounts = new MessagesCounts();

                            InputStream contentStream = null;
                            RESTResponse newResponse;
                            try {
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

    /**
     * Reads one message through the MessageId resource, which receives both the message id and the
     * user uid.
     */
    static class GetMessageOperation extends MMLCCOperation {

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
            return message.get(false, object, new MMRESTCallback(factory, callback) {
                @Override
                public final void onResponse(RESTResponse response) {
                    // A Message placeholder matches the first instanceof test, so the body always
                    // goes through MMJSONConvertor.toMessage.
                    MMObject message = new Message();

                    InputStream contentStream = null;
                    RESTResponse newResponse;
                    try {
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

    /**
     * Deletes by types through the same per-user Messages resource that listing uses, but with the
     * plain MMRESTCallback, so the reply body is not parsed.
     */
    static class DeleteMessagesOperation extends MMLCCOperation {

        LCCCallback callback;
        String[] types;
        Object object;
        MMOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            com.bridato.lcc.mm.user.useruid.Messages messages = new com.bridato.lcc.mm.user.useruid.Messages(factory.dispatcher,
                    factory.httpUtils,
                    factory.getServerUrl(), null, null,
                    factory.userUid
            );
            return messages.delete(false, object, new MMRESTCallback(factory, callback),
                    factory.clientId,
                    types, MMOperationFactory.getContentType());
        }

    }

    /**
     * Posts the id to the Purge resource and passes the reply on without conversion.
     */
    static class PurgeOperation extends MMLCCOperation {

        LCCCallback callback;
        String id;
        Object object;
        MMOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            Purge purge = new Purge(factory.dispatcher,
                    factory.httpUtils, factory.getServerUrl(),
                    null, null,
                    factory.userUid);
            return purge.post(false, object, new MMRESTCallback(factory, callback),
                    factory.clientId,
                    id,
                    MMOperationFactory.getContentType());
        }

    }

    /**
     * Sends the messages as a signed POST whose URI and Authorization header are assembled here
     * rather than through a resource class, then parses the reply with an ImportResults
     * placeholder.
     */
    static class ImportMessagesOperation extends MMLCCOperation {

        LCCCallback callback;
        Object object;
        Messages messages;
        MMOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {

            byte[] messagesData = null;
            // The messages are serialized to JSON and encoded as UTF-8 bytes, which form the
            // request body; a conversion or encoding failure throws here and reaches the base
            // callback through run.
            String messageString = MMJSONConvertor
                    .toJson(messages);
            messagesData = messageString.getBytes("UTF-8");

            // Signed POST to user/{userUid}/messages
            String paramURI = null;
            // The URI is assembled as server URL, then "user/{userUid}", then "messages", and
            // buildUri fills {userUid} from pathParams. The resulting string is both signed and
            // requested, so the signature and the request name the same address.
            UriBuilder uriBuilder = new UriBuilder(factory.httpUtils);
            uriBuilder.addPathSegment(factory.getServerUrl());
            uriBuilder.addPathSegment("user/{userUid}");
            uriBuilder.addPathSegment("messages");
            Hashtable pathParams = new Hashtable();
            pathParams.put("userUid",factory.userUid);
            KeyValuePair[] queryParam = null;
            Vector queryParams = new Vector();
            Vector headers = new Vector();
            // Copies collected query parameters into an array; queryParam stays null when there
            // are none. The same array goes to the signer and to postBytes, so the signed and the
            // sent parameters match.
            if (queryParams.size() > 0) {
                queryParam = new KeyValuePair[queryParams
                        .size()];
                for (int i = 0; i < queryParams.size(); i++) {
                    queryParam[i] = (KeyValuePair) queryParams
                            .elementAt(i);
                }
            }
            paramURI = uriBuilder.buildUri(pathParams, null);
            // The token is computed from the method, URI and query parameters; an Authorization
            // header is added only when a token comes back, and headerElements stays null when no
            // header was added.
            String token = factory.httpUtils.getAuthorizationHeader("POST",
                    paramURI, queryParam, null, null);
            KeyValuePair[] headerElements = null;
            if (token != null) {
                headers.addElement(new KeyValuePair("Authorization", token));
            }
            if (headers.size() > 0) {
                headerElements = new KeyValuePair[headers.size()];
                for (int i = 0; i < headers.size(); i++) {
                    headerElements[i] = (KeyValuePair) headers.elementAt(i);
                }
            }
            // The body type is given as a literal string equal to contentTypes[0], and the same
            // type is passed again through getContentType.
            return factory.dispatcher.postBytes(false, messagesData,
                    "application/vnd.bridato.message-1.0+json", queryParam, paramURI, headerElements,
                    MMOperationFactory.getContentType(), factory.clientId, object,
                    new MMRESTCallback(factory, callback) {
                        @Override
                        public final void onResponse(RESTResponse response) {
                            // The placeholder's type picks the converter below; the chain is
                            // tested in order, and toImportResults is reached through the final
                            // else.
                            MMObject message = new ImportResults();
                            InputStream contentStream = null;
                            RESTResponse newResponse;
                            try {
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

    /**
     * Base for every operation: run asks the subclass for a RESTOperation, keeps it in operation
     * and starts it.
     */
    abstract static class MMLCCOperation implements LCCOperation {

        LCCCallback callback;
        /**
         * Set only by run; stays null if createOperation throws.
         */
        RESTOperation operation;

        @Override
        public void run() {
            // Anything thrown while building or starting the request goes straight to the base
            // callback without ThrowableMapper, unlike errors delivered by MMRESTCallback, so
            // listeners can get both raw and mapped throwables.
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable e) {
                callback.onError(e);
            }

        }

        protected abstract RESTOperation createOperation() throws Throwable;

    }

    /**
     * Adapts RESTCallback to LCCCallback; the default onResponse wraps the raw response,
     * subclasses override it to parse the body, and the final onError is shared by all of them.
     */
    static class MMRESTCallback implements RESTCallback {
        final MMOperationFactory factory;
        protected LCCCallback callback;

        public MMRESTCallback(MMOperationFactory factory, LCCCallback callback) {
            this.factory = factory;
            this.callback = callback;
        }

        @Override
        public void onResponse(RESTResponse response) {
            // Used unchanged by delete and purge, whose replies are passed through without reading
            // the body.
            callback.onResponse(new LCCResponse(response));
        }

        @Override
        public final void onError(Throwable exception) {
            // Throwables other than RESTException skip body handling and go through
            // ThrowableMapper directly.
            if (exception instanceof RESTException) {
                RESTException restException = (RESTException) exception;
                InputStream stream = restException.getInputStream();
                KeyValuePair[] headers = restException.getHeaders();

                String contentType = null;
                // The first Content-Type header, matched case-insensitively, wins; a reply without
                // one leaves contentType null and takes the raw-stream branch below.
                for (int i = 0; i < headers.length; i++) {
                    if (headers[i].getKey().equalsIgnoreCase("Content-Type")) {
                        contentType = headers[i].getValue();
                        break;
                    }
                }

                // Error bodies in the message content type carry a JSON error description
                if (contentType != null && contentType.startsWith(MMOperationFactory.contentTypes[0])) {

                    // Reached only for the message content type; startsWith also accepts a value
                    // with parameters appended, such as the type followed by "; charset=UTF-8". A
                    // non-empty body is parsed as JSON errors and rewrapped with the original
                    // status and headers; a null or empty body passes the original exception on,
                    // and a parse failure reports the parse error instead.
                    try {
                        if (stream != null) {
                            String jsons = MMOperationFactory.readStream(stream);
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
                        callback.onError(ThrowableMapper
                                .map(t));
                    } finally {
                        // In this branch the stream is closed here after readStream has already
                        // closed it once; the branch below does not close it.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    // Other content types keep the body unread: the stream is handed to the new
                    // RESTException instead of parsed errors and is not closed here, so whoever
                    // reads the mapped exception owns it.
                    callback.onError(ThrowableMapper.map(new RESTException(
                            restException.getStatusCode(), headers, null,
                            stream, null)));
                }
            } else {
                callback.onError(ThrowableMapper.map(exception));
            }
        }


    }
}
