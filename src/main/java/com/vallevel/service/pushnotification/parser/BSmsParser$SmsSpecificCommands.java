package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSpecificCommands {
    public static final int HEADER_SIZE = 4 + 6 + 2 + 16;
    public static final int HEADER_WITH_LOWEST_VERSION = 6;

    public static final int VERSION_POS = 4;
    public static final int VERSION_LENGTH = 6;
    public static final int MAIN_TYPE_POS = 10;
    public static final int MAIN_TYPE_LENGTH = 2;
    public static final int COMMAND_ID_POS = 12;
    public static final int COMMAND_ID_LENGTH = 16;
    public static final int DATA_POS = HEADER_SIZE;
    
}
