package com.bridato.lcc.mm;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
    final String getServerUrl() {
        return configuration.a("defaultServer");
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
}
