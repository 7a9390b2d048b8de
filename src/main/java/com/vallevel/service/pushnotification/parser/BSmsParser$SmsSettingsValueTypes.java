package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsValueTypes {
    public static final int VALUE_STRING = 1;
    public static final int VALUE_LONG = 2;
    public static final int VALUE_BOOLEAN = 3;
}
