package com.minonia.android.transport.http;

public interface ConnectionClientFactory {

    ConnectionClient getConnectionClient();
}
