package com.minonia.android.transport.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * What requests and responses share: a status, header elements and header names to remove.
 */
public abstract class HttpData {

    private int statusCode;
    private String statusMessage;
    private final ArrayList<HttpElement> headerElements = new ArrayList<HttpElement>();
    private final ArrayList<String> removedHeaders = new ArrayList<String>();

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final int getResponseCode() {
        return statusCode;
    }

    public final void setResponseCode(int responseCode) {
        this.statusCode = responseCode;
    }

    public final void setResponseMessage(String responseMessage) {
        this.statusMessage = responseMessage;
    }

    public void addHeader(String name, String value) {
        headerElements.add(new HttpElement(name, value));
    }

    /**
     * The value of the first header element of that name (case ignored), or null.
     */
    public final String getHeader(String name) {
        for (HttpElement element : headerElements) {
            if (element.getName().equalsIgnoreCase(name)) {
                return element.getValue() == null ? null : element.getValue().toString();
            }
        }
        return null;
    }

    public final ArrayList<HttpElement> getHeaderElements() {
        return headerElements;
    }

    /**
     * The header is taken off the request after the default headers are added.
     */
    public final void removeHeader(String name) {
        removedHeaders.add(name);
    }

    public final ArrayList<String> getRemovedHeaders() {
        return removedHeaders;
    }

    /**
     * "name=value&name2=value2", values URL-encoded.
     */
    protected static String formatElements(List<HttpElement> elements) {
        StringBuilder result = new StringBuilder();
        for (HttpElement element : elements) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(element.getName()).append('=');
            if (element.getValue() != null) {
                try {
                    result.append(URLEncoder.encode(element.getValue().toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    result.append(element.getValue());
                }
            }
        }
        return result.toString();
    }
}
