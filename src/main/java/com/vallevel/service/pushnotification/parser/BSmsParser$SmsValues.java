package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsValues {
    public static final int CHECKSUM_LENGTH = 2;
}
