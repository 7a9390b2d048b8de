/*
 * Holds the response body stream and the Apache request behind it, on top of the shared HttpData
 * state; content stays null until setContent is called.
 */
package com.minonia.android.transport.http;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpResponseData extends HttpData {

    private HttpRequestBase request;
    private InputStream content = null;


    public final InputStream getContent() {
        return content;
    }

    public final void setContent(InputStream content) {
        this.content = content;
    }

    public final void setRequest(HttpRequestBase request) {
        this.request = request;
    }
  
}
