package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsGroupIds {
    // Global settings group
    public static final int GROUP_ID_GLOBAL = 0;

    // Database group
    public static final int GROUP_ID_DATABASE = 1;

    // Scheduler group
    public static final int GROUP_ID_SCHEDULER = 13;

    public static final int GROUP_ID_ANALYTIC = 14;
    public static final int GROUP_ID_ANALYTIC_2 = 15;
    public static final int GROUP_ID_ANALYTIC_3 = 16;

}
