package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsOperations {
    public static final int OPERATION_SET=0x01;
}
