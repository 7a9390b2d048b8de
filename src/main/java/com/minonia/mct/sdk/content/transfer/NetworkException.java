/*
 * Gives each listed networking exception, named by its fully qualified class name, a fixed numeric
 * return code in the 201xx range and a weight. One catch-all constant covers anything not listed.
 * Callers read the three values through the getters, and getDescription joins the code and the
 * name into one label.
 */
package com.minonia.mct.sdk.content.transfer;

public enum NetworkException {
    ConnectException("java.net.ConnectException",                   20101, 5),
    NoRouteToHostException("java.net.NoRouteToHostException",       20102, 3),
    SocketException("java.net.SocketException",                     20103, 4),
    SocketTimeoutException("java.net.SocketTimeoutException",       20104, 3),
    UnknownHostException("java.net.UnknownHostException",           20105, 3),
    UnknownServiceException("java.net.UnknownServiceException",     20110, 3),
    BindException("java.net.BindException",                         20111, 5),
    HttpRetryException("java.net.HttpRetryException",               20112, 2),
    MalformedURLException("java.net.MalformedURLException",         20120, 5),
    PortUnreachableException("java.net.PortUnreachableException",   20121, 5),
    ProtocolException("java.net.ProtocolException",                 20122, 5),
    SSLException("javax.net.ssl.SSLException",                      20130, 2),
    SSLHandshakeException("javax.net.ssl.SSLHandshakeException",    20131, 2),
    SSLKeyException("javax.net.ssl.SSLKeyException",                20132, 5),
    SSLPeerUnverifiedException("javax.net.ssl.SSLPeerUnverifiedException",    20133, 5),
    SSLProtocolException("javax.net.ssl.SSLProtocolException",                   20134, 5),
    /**
     * Its name is free text rather than a class name, and its weight of 1 is the lowest in the
     * table.
     */
    MiscCommunicationError("unknown exception, assumed minor",   20199, 1),

    ;
    private final String name;
    private final int retCode;
    private final int weight;

    NetworkException(String name, int code, int weight) {
        this.name = name;
        this.retCode = code;
        this.weight = weight;
    }

    public final String getName() {
        return name;
    }

    public final int getRetCode() {
        return retCode;
    }

    public final int getWeight() {
        return weight;
    }

    public final String getDescription() {
        // The code comes first, then a space, then the name, so ConnectException gives "20101
        // java.net.ConnectException".
        return retCode + " " + name;
    }
}
