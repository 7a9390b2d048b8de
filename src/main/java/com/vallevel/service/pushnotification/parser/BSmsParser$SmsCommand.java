package com.vallevel.service.pushnotification.parser;

public enum BSmsParser$SmsCommand {
    NONE,
    COMMAND_UNKNOWN,
    SYNC_SETTINGS,
    SYNC;
}
