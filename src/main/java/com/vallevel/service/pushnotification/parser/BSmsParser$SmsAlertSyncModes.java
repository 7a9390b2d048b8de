package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsAlertSyncModes {
    public static final int SYNC_MODE_FULL_CONTACTS=100;
    public static final int SYNC_MODE_FAST_CONTACTS = 101;
    public static final int SYNC_MODE_FULL_CALLLOGS = 102;

}
