package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsVersions {
    public static final String VERSION_1_0 = "312E30";
    public static final String VERSION_1_1 = "312E31";
}
