package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsAlertsSizes {
    public static final int HEADER_SIZE = 4 + 6 + 2;

    public static final int HEADER_WITH_LOWEST_VERSION = 6;

    public static final int VERSION_POS = 4;
    public static final int VERSION_LENGTH = 6;
    public static final int MAIN_TYPE_POS = VERSION_POS + VERSION_LENGTH;
    public static final int MAIN_TYPE_LENGTH = 2;

    public static final int CONNECTOR_COUNT_LENGTH = 2;
    public static final int CONNECTOR_ID_LENGTH = 8;
    public static final int DATA_LENGTH_LENGTH = 2;
    public static final int BASE_SYNC_MODE_LENGTH = 8;
}
