package com.vallevel.service.pushnotification.parameters;

/**
 * Settings received by push. The -1 values mean "not sent".
 */
public class SettingsParameters {
    public String userAddress;
    public String serviceAddress;
    public String serviceCode;
    public int syncMode;
    public int scheduleType;
    public int scheduleParam1;
    public int scheduleParam2;
    public int[] onIds;
    public int[] offIds;
}
