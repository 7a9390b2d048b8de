package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsAlertConnectorsIds {
    public final static int PUSH_NOTIFICATION_ID = 0xe08f;
}
