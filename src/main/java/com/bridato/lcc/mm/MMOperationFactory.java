package com.bridato.lcc.mm;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class MMOperationFactory {

    private Configuration configuration;

    RESTDispatcher dispatcher;
    HttpUtils httpUtils;
    String userUid;
    String clientId;
    DateFormatter dateFormatter;
    static final String[] contentTypes = new String[]{
            "application/vnd.bridato.message-1.0+json"
    };
    /**
     * The base URL is read from the "defaultServer" configuration entry on every call, not cached.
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
     * Reads the whole stream into a string with the platform default charset, 2048 chars at a
     * time. The stream is closed only after the end is reached; if an IOException is thrown it is
     * left open for the caller's finally block.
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
        String result = sb.toString();

        return result;
    }

    /**
     * Pattern handed to the date formatter for the start and end date query values.
     */
    static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Lists the user's messages by types, filter, dates and limit. */
    public final LCCOperation getMessages(String filter, String[] types, Date startDate, Date endDate,
            Integer limit, Object object, LCCCallback callback) {
        MMOperationFactory$1 op = new MMOperationFactory$1();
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
        MMOperationFactory$2 op = new MMOperationFactory$2();
        op.factory = this;
        op.path = path;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Message counts. */
    public final LCCOperation getCounts(Object object, LCCCallback callback) {
        MMOperationFactory$3 op = new MMOperationFactory$3();
        op.factory = this;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** One message by id. */
    public final LCCOperation getMessage(String messageId, Object object, LCCCallback callback) {
        MMOperationFactory$4 op = new MMOperationFactory$4();
        op.factory = this;
        op.messageId = messageId;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Deletes the messages of the given types. */
    public final LCCOperation deleteMessages(String[] types, Object object, LCCCallback callback) {
        MMOperationFactory$5 op = new MMOperationFactory$5();
        op.factory = this;
        op.types = types;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Purges deleted messages. */
    public final LCCOperation purge(String id, Object object, LCCCallback callback) {
        MMOperationFactory$6 op = new MMOperationFactory$6();
        op.factory = this;
        op.id = id;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Stores messages (signed POST); the answer is the import results. */
    public final LCCOperation importMessages(Messages messages, Object object, LCCCallback callback) {
        MMOperationFactory$7 op = new MMOperationFactory$7();
        op.factory = this;
        op.messages = messages;
        op.object = object;
        op.callback = callback;
        return start(op, callback);
    }

    /** Gives the operation its callback and runs it. */
    private static LCCOperation start(MMOperationFactory$MMLCCOperation op, LCCCallback callback) {
        op.callback = callback;
        op.run();
        return op;
    }
}
