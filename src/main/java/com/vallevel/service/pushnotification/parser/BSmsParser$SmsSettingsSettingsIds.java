package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsSettingsIds
{
    // Settings Ids in global settings group
    public static final int SETTINGS_USER_ADDRESS = 0;
    public static final int SETTINGS_SERVICE_ADDRESS = 1;
    public static final int SETTINGS_SERVICE_CODE = 2;
    public static final int SETTINGS_USE_ROAMING = 5;

    // settings id in scheduler group
    public static final int SETTINGS_SCHEDULE_TYPE = 101;
    public static final int SETTINGS_SCHEDULE_PARAM1 = 102;
    public static final int SETTINGS_SCHEDULE_PARAM2 = 103;
    
    // Settings Id in database groups
    public static final int SETTINGS_ON = 19;
}
