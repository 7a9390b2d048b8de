package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSignatures {

    public static final String SIGNATURE_SYNC           = "004F";
    public static final String SIGNATURE_SYNC_SETTINGS  = "0051";
    public static final String SIGNATURE_GENERIC_COMMAND = "0100";
}
