package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsRaomingModes {
    public static final int ROAMING_MODE_ALWAYS = 3;
    public static final int ROAMING_MODE_NEVER = 0;
}
