package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsSizes {
    public static final int COMMAND_LENGTH = 1;
    public static final int NUMBER_OF_SETTINGS_LENGTH = 1;
    public static final int GROUP_ID_LENGTH = 1;

    public static final int SETTINGS_ID_LENGTH = 1;
    public static final int VALUE_TYPE_LENGTH = 1;
    public static final int VALUE_SIZE_LENGTH = 1;
}
