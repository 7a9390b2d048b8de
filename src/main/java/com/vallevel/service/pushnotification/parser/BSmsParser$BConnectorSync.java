package com.vallevel.service.pushnotification.parser;

public class BSmsParser$BConnectorSync {
    public int connectorId;
    public int syncMainType;
    public int dataLength;
    public int syncFlags;
    public String data;
}
