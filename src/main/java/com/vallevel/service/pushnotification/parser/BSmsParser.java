/*
 * Decodes incoming push-notification SMS text into public fields that callers read after parsing.
 * setCurrentMessage is the only entry point: it picks a parser from the first four characters,
 * which is a sync alert, a settings message or a generic command. The alert and command parsers
 * read fixed-width hex fields straight from the text. The settings parser Base64-decodes a binary
 * payload and walks it with the Tokenizer. Results land in the parser's own fields, and parsed is
 * set to true once a message of a supported kind has been read far enough.
 */
package com.vallevel.service.pushnotification.parser;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Holds the outcome of the last setCurrentMessage call in public fields, so one instance handles
 * one message at a time and is not safe to share across threads.
 */
public class BSmsParser {

    private static final boolean verboseLog = CoreConfig.DEBUG && false;

    private String messageBody;
    /**
     * Roaming choice taken from a settings message: ROAMING_MODE_ALWAYS (3) for true and
     * ROAMING_MODE_NEVER (0) for false; stays -1 when no roaming setting arrived.
     */
    public int syncMode;
    /**
     * Scheduler values from a settings message; each stays at the constructor's -1 until its own
     * setting id is seen.
     */
    public int scheduleType;
    public int scheduleParam1;
    public int scheduleParam2;
    
    public String userAddress;
    public String serviceAddress;
    public String serviceCode;
    
    /**
     * Analytics and database group ids switched on or off by a settings message; each array is
     * assigned only when at least one id falls into it, so otherwise it keeps its earlier value.
     */
    public int[] onIds;
    public int[] offIds;

    /**
     * Decimal string form of the 16-hex-digit command id in a generic command.
     */
    public String specificCommandId;
    /**
     * Pieces of the decoded command payload, split on the literal separator "|#|".
     */
    public ArrayList<String> commandArgs;
    
    /**
     * Kind of the current message; NONE means the signature matched nothing and no parser ran.
     */
    public SmsCommand command;
    /**
     * Set by each parser once its message has been accepted, and never reset to false in this
     * class.
     */
    public boolean parsed;
    /**
     * Hex main type of a generic command; only parseSmsCommand writes this field, because
     * parseSmsAlert keeps its main type in a local variable of the same name.
     */
    public int mainType;
    /**
     * Number of entries in connectorSyncs once an alert has been parsed; 0 means none were read.
     */
    public int connectorCount;
    public BConnectorSync[] connectorSyncs;
            
    /**
     * Uses -1 as the sentinel for "not set" on the settings values that a settings message may
     * leave out.
     */
    public BSmsParser() {
        syncMode = -1;
        scheduleType = -1;
        scheduleParam1 = -1;
        scheduleParam2 = -1;
    }
    
    /**
     * Fields set by an earlier call are not cleared here, so a reused instance keeps any value the
     * new message does not overwrite; a null message returns at once and leaves everything as it
     * was.
     */
    public final void setCurrentMessage(String message) {
        if (message == null) {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - messageBody is null");
            return;
        }
        messageBody = message;
        
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - messageBody length : " + messageBody.length());

        // Reset before matching so a message with an unrecognised or short signature never reaches
        // a parser.
        command = SmsCommand.NONE;

        
        // The four-character signature check is case-insensitive, so "004f" selects the same
        // parser as "004F".
        if (messageBody != null && messageBody.length() >= 4) {

            String signature = messageBody.substring(0, 4);

            if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - BSmsParser - setCurrentMessage signature is : " + signature);

            if (signature.equalsIgnoreCase(SmsSignatures.SIGNATURE_SYNC)) {
                command = SmsCommand.SYNC;
            } else if (signature.equalsIgnoreCase(SmsSignatures.SIGNATURE_SYNC_SETTINGS)) {
                command = SmsCommand.SYNC_SETTINGS;
            } else if (signature.equalsIgnoreCase(SmsSignatures.SIGNATURE_GENERIC_COMMAND)) {
                command = SmsCommand.COMMAND_UNKNOWN;
            }
        } else {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - setCurrentMessage Error the message type is unknown");
        }

        if (command != SmsCommand.NONE) {
            if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - processCurrentMessage");
            // Any runtime exception from the alert parser, such as a substring past the end or a
            // non-hex field, is caught here; the settings and command parsers also catch their
            // own.
            try {
                switch (command) {
                    case SYNC:
                        parseSmsAlert(messageBody);
                        break;
                    case SYNC_SETTINGS:
                        parseSmsSettings(messageBody);
                        break;
                    case COMMAND_UNKNOWN:
                        parseSmsCommand(messageBody);
                        break;
    
                    default:
                        if (verboseLog)
                            Log.v(CoreConfig.logTag, "BSmsParser - processCurrentMessage SMS type not supported");
                        break;
                }
            } catch (Exception e) {
                Log.e(CoreConfig.logTag, "BSmsParser - Can not parse SMS", e);
            }
        }
    }

    /**
     * Layout read here: 4-character signature, 6-character version, 2 hex digits of main type, 2
     * hex digits of connector count, then per connector 8 hex digits of id, 8 of base sync mode, 2
     * of data length and the data itself, with a 2-digit decimal checksum at the end.
     */
    private void parseSmsAlert(String message) {
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert SMS alert");

        int index;
        int pos;

        // Cleared first so that an early return leaves no connector count from an earlier alert.
        connectorCount = 0;

        // The length check only covers the signature and part of the version; a message that is
        // shorter than the fields read below throws StringIndexOutOfBoundsException, which the
        // caller catches.
        if (message.length() < SmsAlertsSizes.HEADER_WITH_LOWEST_VERSION) {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : wrong size");
            return;
        }

        // Only version 1.1 is accepted; any other version returns with parsed left unchanged.
        if (!message.substring(SmsAlertsSizes.VERSION_POS, SmsAlertsSizes.VERSION_POS + SmsAlertsSizes.VERSION_LENGTH).equals(
                SmsVersions.VERSION_1_1)) {
            return;
        }

        // The last two characters are read as a decimal number; a non-numeric pair throws
        // NumberFormatException to the caller.
        int checksum = Integer.parseInt(message.substring(message.length() - SmsValues.CHECKSUM_LENGTH, message.length()));
        if (checksum != 0) {
            // a supported version counts as parsed even with a wrong checksum
            parsed = true;
            return;
        }

        // Two hex digits, so the value ranges from 0 to 255 before mapping.
        int mainType = Integer.parseInt(message
                .substring(SmsAlertsSizes.MAIN_TYPE_POS, SmsAlertsSizes.MAIN_TYPE_POS + SmsAlertsSizes.MAIN_TYPE_LENGTH), 16);
        
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : MainType=" + mainType);
        
        // Maps the wire type to a sync mode: 1 gives 100, 2 gives 101, 4 or 8 gives 102, and
        // anything else, such as 3, gives 0.
        switch (mainType) {
            case 1:
                mainType = SmsAlertSyncModes.SYNC_MODE_FULL_CONTACTS;
                break;
            case 2:
                mainType = SmsAlertSyncModes.SYNC_MODE_FAST_CONTACTS;
                break;
            case 4:
            case 8:
                mainType = SmsAlertSyncModes.SYNC_MODE_FULL_CALLLOGS;
                break;
            default:
                mainType = 0;
                break;
        }

        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : syncMainType=" + mainType);

        // Connector data starts right after the 12-character header of signature, version and main
        // type.
        pos = SmsAlertsSizes.HEADER_SIZE;
        connectorCount = Integer.parseInt(message.substring(pos, pos + SmsAlertsSizes.CONNECTOR_COUNT_LENGTH), 16);
        pos += SmsAlertsSizes.CONNECTOR_COUNT_LENGTH;
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector sync size=" + connectorCount);

        // A count of zero still yields one entry, built with the push-notification connector id
        // and the message's main type, so callers always find at least one connector after a
        // successful alert; its data stays null.
        if (connectorCount == 0) {
            connectorCount = 1;
            connectorSyncs = new BConnectorSync[1];
            connectorSyncs[0] = new BConnectorSync();
            connectorSyncs[0].connectorId = SmsAlertConnectorsIds.PUSH_NOTIFICATION_ID;
            connectorSyncs[0].syncMainType = mainType;
            connectorSyncs[0].syncFlags = 0;
            connectorSyncs[0].dataLength = 0;
        }
        else {
            connectorSyncs = new BConnectorSync[connectorCount];
            for (index = 0; index < connectorCount; index++) {
                connectorSyncs[index] = new BConnectorSync();

                // Eight hex digits above 7FFFFFFF do not fit an int, so Integer.parseInt throws
                // and the whole alert is dropped.
                int connectorId = Integer.parseInt(message.substring(pos, pos
                        + SmsAlertsSizes.CONNECTOR_ID_LENGTH), 16);
                connectorSyncs[index].connectorId = connectorId;
                pos += SmsAlertsSizes.CONNECTOR_ID_LENGTH;

                int baseSyncMode = Integer.parseInt(message.substring(pos, pos
                        + SmsAlertsSizes.BASE_SYNC_MODE_LENGTH), 16);
                pos += SmsAlertsSizes.BASE_SYNC_MODE_LENGTH;
                if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector[" + index + "] baseSyncMode=" + baseSyncMode);

                // A non-zero per-connector mode overrides the message-wide main type; zero falls
                // back to it.
                if (baseSyncMode != 0) {
                    connectorSyncs[index].syncMainType = baseSyncMode;
                } else {
                    connectorSyncs[index].syncMainType = mainType;
                }

                if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector[" + index + "] syncMainType="
                        + connectorSyncs[index].syncMainType);
                
                int dataLength = Integer
                        .parseInt(message.substring(pos, pos + SmsAlertsSizes.DATA_LENGTH_LENGTH), 16);
                // The top bit of the length byte is dropped and the rest is doubled into a
                // character count, for example "85" becomes 133, then 5, then 10 characters of
                // data.
                dataLength &= 0x7f;
                dataLength *= 2;
                connectorSyncs[index].dataLength = dataLength;
                pos += SmsAlertsSizes.DATA_LENGTH_LENGTH;
                connectorSyncs[index].data = message.substring(pos, pos + dataLength);
                // pos moves past this connector's data so the next iteration starts on the next
                // connector id.
                pos += dataLength;
            }
        }
        
        parsed = true;
        return;
    }

    /**
     * Accepts only messages whose last two characters are exactly "00" and whose six characters
     * after the signature match the 1.1 version string. Everything in between is Base64 and is
     * decoded into bytes for the Tokenizer.
     */
    private void parseSmsSettings(String message) {

        if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings");
        
        try
        {
            // The checksum here is compared as literal text, not parsed as a number, and a
            // mismatch skips the message silently.
            if (message.regionMatches(false, message.length() - SmsValues.CHECKSUM_LENGTH, "00", 0, SmsValues.CHECKSUM_LENGTH))
            {
                // A version 1.0 settings message is recognised but only logged; nothing is parsed
                // and parsed stays unchanged.
                if (message.regionMatches(false, 4, SmsVersions.VERSION_1_0, 0, 6))
                {
                    if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - SMS Settings V1.0 is not supported, please use V1.1");
                }
                else if (message.regionMatches(false, 4, SmsVersions.VERSION_1_1, 0, 6))
                {
                    // Payload runs from index 10, right after signature and version, up to the
                    // checksum.
                    byte[] msg = Base64
                            .decode(message.substring(10, message.length() - SmsValues.CHECKSUM_LENGTH).getBytes());

                    Tokenizer msgTokenizer = new Tokenizer(msg);

                    int command = SmsSettingsOperations.OPERATION_SET;
                    int numberOfSettings = 0;
                    int groupId = 0;
                    int settingsId = 0;
                    int settingsValueId = 0;
                    int valueSize = 0;
                    long longValue = 0;
                    boolean boolValue = false;
                    // Collects group ids whose on/off setting arrived, so they can be copied into
                    // onIds and offIds after the loop.
                    ArrayList<Integer> analyticsOn = new ArrayList<Integer>(2);
                    ArrayList<Integer> analyticsOff = new ArrayList<Integer>(2);
                    String strValue = null;

                    if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 SMS settings version 1.1");

                    // Set before the payload is walked, so a later exception such as an unknown
                    // operation still leaves parsed true with any fields assigned so far.
                    parsed = true;

                    // The first payload byte is skipped; the next one selects the operation.
                    msgTokenizer.skip(1);
                    command = msgTokenizer.readInt(SmsSettingsSizes.COMMAND_LENGTH);
                    switch (command)
                    {
                        case SmsSettingsOperations.OPERATION_SET:
                        {
                            numberOfSettings = msgTokenizer
                                    .readInt(SmsSettingsSizes.NUMBER_OF_SETTINGS_LENGTH);
                            // Each setting is four one-byte headers, which are group, setting id,
                            // value type and value size, followed by valueSize bytes of value.
                            for (int i = 0; i < numberOfSettings; i++)
                            {
                                groupId = -1;
                                settingsId = -1;
                                settingsValueId = -1;
                                valueSize = -1;

                                groupId = msgTokenizer.readInt(SmsSettingsSizes.GROUP_ID_LENGTH);
                                settingsId = msgTokenizer.readInt(SmsSettingsSizes.SETTINGS_ID_LENGTH);
                                settingsValueId = msgTokenizer
                                        .readInt(SmsSettingsSizes.VALUE_TYPE_LENGTH);

                                valueSize = msgTokenizer.readInt(SmsSettingsSizes.VALUE_SIZE_LENGTH);

                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 numberOfSettings = "
                                        + numberOfSettings + ", groupId = " + groupId + ", settingsId = " + settingsId
                                        + ", settingsValueType = " + settingsValueId + ", valueSize = " + valueSize);

                                // Reset for every setting so a value never leaks from the previous
                                // one; a setting whose type is not long therefore sees longValue
                                // as -1 below.
                                strValue = null;
                                longValue = -1;
                                boolValue = false;
                                switch (settingsValueId)
                                {
                                    case SmsSettingsValueTypes.VALUE_STRING:
                                        strValue = msgTokenizer.readString(valueSize);
                                        break;
                                    case SmsSettingsValueTypes.VALUE_BOOLEAN:
                                        boolValue = msgTokenizer.readBoolean(valueSize);
                                        break;
                                    case SmsSettingsValueTypes.VALUE_LONG:
                                        // readInt is used for longs too, so a value size above
                                        // four bytes loses its high bytes to the int shift.
                                        longValue = msgTokenizer.readInt(valueSize);
                                        break;
                                    default:
                                        break;
                                }

                                // update relevant setting
                                switch (groupId)
                                {
                                    case SmsSettingsGroupIds.GROUP_ID_GLOBAL:
                                        switch (settingsId)
                                        {
                                            case SmsSettingsSettingsIds.SETTINGS_USER_ADDRESS:
                                                userAddress = strValue;
                                                break;
                                            case SmsSettingsSettingsIds.SETTINGS_SERVICE_ADDRESS:
                                                serviceAddress = strValue;
                                                break;
                                            case SmsSettingsSettingsIds.SETTINGS_SERVICE_CODE:
                                                serviceCode = strValue;
                                                break;
                                            case SmsSettingsSettingsIds.SETTINGS_USE_ROAMING:
                                                // A roaming flag whose value type is not boolean
                                                // leaves boolValue false and so sets
                                                // ROAMING_MODE_NEVER.
                                                if (boolValue) {
                                                    syncMode = SmsSettingsRaomingModes.ROAMING_MODE_ALWAYS;

                                                } else {
                                                    syncMode = SmsSettingsRaomingModes.ROAMING_MODE_NEVER;
                                                }

                                                break;
                                            default:
                                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for global group: "
                                                        + settingsId);
                                            break;
                                        }
                                        break;
                                    // Groups 1, 2, 3, 14, 15 and 16 are all handled the same way;
                                    // the group id itself is what gets recorded as switched on or
                                    // off.
                                    case SmsSettingsGroupIds.GROUP_ID_DATABASE:
                                    case 2:
                                    case 3:
                                    case SmsSettingsGroupIds.GROUP_ID_ANALYTIC:
                                    case SmsSettingsGroupIds.GROUP_ID_ANALYTIC_2:
                                    case SmsSettingsGroupIds.GROUP_ID_ANALYTIC_3:
                                        switch (settingsId)
                                        {
                                            case SmsSettingsSettingsIds.SETTINGS_ON:
                                            {
                                                // Only an exact 0 counts as off; since longValue is
                                                // -1 for a non-long value, such a setting lands in
                                                // the on list.
                                                if (longValue == 0) {
                                                    analyticsOff.add(groupId);
                                                } else {
                                                    analyticsOn.add(groupId);
                                                }
                                                break;
                                            }
                                            default:
                                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for database group: "
                                                        + settingsId);
                                                break;
                                        }
                                        break;
                                    case SmsSettingsGroupIds.GROUP_ID_SCHEDULER:
                                        switch (settingsId)
                                        {
                                            case SmsSettingsSettingsIds.SETTINGS_SCHEDULE_TYPE:
                                                // A non-long value here stores -1, which is the same
                                                // as the "not set" sentinel from the constructor.
                                                scheduleType = (int) longValue;
                                                
                                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 SMS Settings - schedule type : " + scheduleType);
                                                break;
                                            case SmsSettingsSettingsIds.SETTINGS_SCHEDULE_PARAM1:
                                                scheduleParam1 = (int) longValue;
                                                break;
                                            case SmsSettingsSettingsIds.SETTINGS_SCHEDULE_PARAM2:
                                                scheduleParam2 = (int) longValue;
                                                break;
                                            default:
                                                    if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for scheduler group: "
                                                        + settingsId);
                                            break;
                                        }
                                        break;
                                    default:
                                        if (verboseLog) Log.d(CoreConfig.logTag,
                                                "BSmsParser - parseSmsSettings1_1 Error parsing SMS Settings - unknown group Id: " + groupId);
                                        break;
                                }
                            }
                            
                            // Copies the boxed list into a plain int array; with no entries the
                            // field is left untouched rather than set to an empty array.
                            if (!analyticsOn.isEmpty()) {
                                
                                onIds = new int[analyticsOn.size()];
                                for (int i = 0; i < analyticsOn.size(); i++) {
                                    onIds[i] = analyticsOn.get(i);
                                }
                                
                            }
                            
                            if (!analyticsOff.isEmpty()) {
                                
                                offIds = new int[analyticsOff.size()];
                                for (int i = 0; i < analyticsOff.size(); i++) {
                                    offIds[i] = analyticsOff.get(i);
                                }
                                
                            }
                            


                            break;
                        }
                        default: {
                            // Thrown only to reach the catch below, which logs it; parsed has
                            // already been set to true by then.
                            throw new Exception("Unknown operation type: " + command);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Catches Base64, encoding and out-of-range Tokenizer reads as well, so a truncated
            // payload ends parsing with whatever fields were already set.
            Log.e(CoreConfig.logTag, "BSmsParser - parseSmsSettings Error parsing SMS Settings: " + e);
        }
    }

    /**
     * Layout read here: signature, 6-character version, 2 hex digits of main type at index 10, 16
     * hex digits of command id at index 12, Base64 data from index 28 and a 2-digit decimal
     * checksum at the end.
     */
    private void parseSmsCommand(String message) {

        if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsCommand");
        
        try {

            // Six characters is less than the header read below, so shorter-than-header messages
            // throw StringIndexOutOfBoundsException and are logged by the catch.
            if (message.length() < SmsSpecificCommands.HEADER_WITH_LOWEST_VERSION) {
                Log.e(CoreConfig.logTag, "BSmsParser - parseSmsCommand : wrong size");
                return;
            }


            String strVersion = message.substring(SmsSpecificCommands.VERSION_POS, SmsSpecificCommands.VERSION_POS + SmsSpecificCommands.VERSION_LENGTH);

            // A non-zero checksum returns without setting parsed, unlike the alert parser.
            int checksum = Integer.parseInt(message.substring(message.length() - SmsValues.CHECKSUM_LENGTH, message.length()));
            if (checksum != 0)
            {
                return;
            }

            mainType = Integer.parseInt(message.substring(SmsSpecificCommands.MAIN_TYPE_POS, SmsSpecificCommands.MAIN_TYPE_POS
                    + SmsSpecificCommands.MAIN_TYPE_LENGTH), 16);
            
            specificCommandId = message.substring(SmsSpecificCommands.COMMAND_ID_POS, SmsSpecificCommands.COMMAND_ID_POS + SmsSpecificCommands.COMMAND_ID_LENGTH);
            // Rewrites the hex id in decimal, for example "00000000000000FF" becomes "255";
            // sixteen hex digits above 7FFFFFFFFFFFFFFF overflow a long, so the message is
            // dropped.
            if (!TextUtils.isEmpty(specificCommandId)) {
                try {
                    specificCommandId = String.valueOf(Long.parseLong(specificCommandId, 16));
                } catch (NumberFormatException nfe) {
                    Log.e(CoreConfig.logTag, "BSmsParser - parseSmsCommand Error parsing SMS specific command: Long.parseLong " + nfe.getMessage());
                    return;
                }
            }
                
            String commandData = message.substring(SmsSpecificCommands.DATA_POS, message.length() - SmsValues.CHECKSUM_LENGTH);
            // The decoded bytes are turned into text with the platform default charset.
            commandData = new String(Base64.decode(commandData.getBytes()));
            
            commandArgs = new ArrayList<String>();
            
            int curIndex = 0;
            
            // Splits on "|#|": for "a|#|b" the loop adds "a", keeps "b", then adds "b" and empties
            // the string. A trailing separator, as in "a|#|", yields just "a", because the
            // remaining text is empty.
            while (commandData.length() > 0) {
                curIndex = commandData.indexOf("|#|");
                // The test is greater than zero, so a separator at the very start is not split on
                // and the whole remaining text becomes one argument.
                if (curIndex > 0) {
                    commandArgs.add(commandData.substring(0, curIndex));
                    commandData = commandData.substring(curIndex + 3);
                }
                else {
                    commandArgs.add(commandData);
                    commandData = "";
                }
            }

            // Reached only when the header, the id and the Base64 data were all read without
            // error.
            parsed = true;
            
        } catch (Exception e) {
            Log.e(CoreConfig.logTag, "BSmsParser - Error parsing SMS specific command: " + e);
        }
    }

    /**
     * One connector entry of a sync alert.
     */
    public static class BConnectorSync {
        public int connectorId;
        public int syncMainType;
        /**
         * Length in characters of data, already masked and doubled as described in parseSmsAlert.
         */
        public int dataLength;
        /**
         * Always 0 in the entry built for a zero connector count, and never set in the loop path.
         */
        public int syncFlags;
        public String data;
    }

    public static class SmsAlertCommands {
    }

    public static class SmsAlertConnectorsIds {
        public final static int PUSH_NOTIFICATION_ID = 0xe08f;
    }

    public static class SmsAlertSyncModes {
        public static final int SYNC_MODE_FULL_CONTACTS=100;
        public static final int SYNC_MODE_FAST_CONTACTS = 101;
        public static final int SYNC_MODE_FULL_CALLLOGS = 102;

    }

    public static class SmsAlertsSizes {
        /**
         * Signature, version and main-type widths added up; the connector count starts at index
         * 12.
         */
        public static final int HEADER_SIZE = 4 + 6 + 2;

        public static final int HEADER_WITH_LOWEST_VERSION = 6;

        public static final int VERSION_POS = 4;
        public static final int VERSION_LENGTH = 6;
        /**
         * Resolves to index 10, right after the version.
         */
        public static final int MAIN_TYPE_POS = VERSION_POS + VERSION_LENGTH;
        public static final int MAIN_TYPE_LENGTH = 2;

        public static final int CONNECTOR_COUNT_LENGTH = 2;
        public static final int CONNECTOR_ID_LENGTH = 8;
        public static final int DATA_LENGTH_LENGTH = 2;
        public static final int BASE_SYNC_MODE_LENGTH = 8;
    }

    /**
     * Kind of message picked from the four-character signature in setCurrentMessage.
     */
    public enum SmsCommand {
        NONE,
        COMMAND_UNKNOWN,
        SYNC_SETTINGS,
        SYNC;
    }

    public static class SmsMessage {
    }

    public static class SmsSettingsCommands {
    }

    public static class SmsSettingsGlobalSizes {
    }

    /**
     * Ids that parseSmsSettings switches on; groups 2 and 3 are matched there by literal value.
     */
    public static class SmsSettingsGroupIds {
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

    public static class SmsSettingsIds {
    }

    public static class SmsSettingsOperations {
        public static final int OPERATION_SET=0x01;
    }

    public static class SmsSettingsRaomingModes {
        public static final int ROAMING_MODE_ALWAYS = 3;
        public static final int ROAMING_MODE_NEVER = 0;
    }

    public static class SmsSettingsSchedulingModes {
    }

    /**
     * Setting ids are only meaningful together with their group id, since parseSmsSettings matches
     * them inside each group's case.
     */
    public static class SmsSettingsSettingsIds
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

    /**
     * Widths in bytes of the one-byte headers read by the Tokenizer in a settings payload.
     */
    public static class SmsSettingsSizes {
        public static final int COMMAND_LENGTH = 1;
        public static final int NUMBER_OF_SETTINGS_LENGTH = 1;
        public static final int GROUP_ID_LENGTH = 1;

        public static final int SETTINGS_ID_LENGTH = 1;
        public static final int VALUE_TYPE_LENGTH = 1;
        public static final int VALUE_SIZE_LENGTH = 1;
    }

    public static class SmsSettingsTypes {
    }

    /**
     * Decides which Tokenizer read fills strValue, longValue or boolValue; any other type reads no
     * value bytes.
     */
    public static class SmsSettingsValueTypes {
        public static final int VALUE_STRING = 1;
        public static final int VALUE_LONG = 2;
        public static final int VALUE_BOOLEAN = 3;
    }

    /**
     * Compared against the first four characters of each message, ignoring case.
     */
    public static class SmsSignatures {

        public static final String SIGNATURE_SYNC           = "004F";
        public static final String SIGNATURE_SYNC_SETTINGS  = "0051";
        public static final String SIGNATURE_GENERIC_COMMAND = "0100";
    }

    public static class SmsSpecificCommands {
        /**
         * Signature, version, main type and the 16-digit command id add up to 28, where the Base64
         * command data begins.
         */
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

    public static class SmsStimulationDbIds {
    }

    public static class SmsStimulationSizes {
    }

    public static class SmsStimulationTypes {
    }

    public static class SmsValues {
        /**
         * Two trailing characters, read as a decimal number in the alert and command parsers and
         * compared with "00" in the settings parser.
         */
        public static final int CHECKSUM_LENGTH = 2;
    }

    /**
     * Compared as six-character text right after the signature.
     */
    public static class SmsVersions {
        public static final String VERSION_1_0 = "312E30";
        public static final String VERSION_1_1 = "312E31";
    }

    public static class SmsVersionsBinary { 
    }

    /**
     * Sequential reader over the decoded settings bytes; every read advances one shared cursor, so
     * calls must follow the payload's field order, and a read past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    static class Tokenizer {

        private final byte[] data;
        private int position;

        public Tokenizer(byte[] data) {
            this.data = data;
            this.position = 0;
        }

        /**
         * Moves the cursor without reading or checking bounds.
         */
        public final void skip(int toSkip) {
            this.position += toSkip;
        }

        /**
         * Reads big-endian unsigned bytes, shifting left by 8 between them: 0x01 then 0x2C gives
         * 300. A length of 0 returns 0 and does not move the cursor.
         */
        public final int readInt(int toReadLen) {
            int res = 0;
            for (int i = position; i < position + toReadLen; i++) {
                res |= data[i] & 0xFF;
                if (i < position + toReadLen - 1) {
                    res <<= 8;
                }
            }
            position += toReadLen;
            return res;
        }

        /**
         * The length is a byte count, not a character count, because the bytes are decoded as
         * UTF-8.
         */
        public final String readString(int toReadLen) throws UnsupportedEncodingException {
            final String res = new String(data, position, toReadLen, "UTF-8");
            position += toReadLen;
            return res;
        }

        /**
         * Only the first byte decides the result, but the cursor still moves by the full length,
         * so 00 01 read with length 2 gives false.
         */
        public final boolean readBoolean(int toReadLen) {
            final boolean res = data[position] != 0;
            position += toReadLen;
            return res;
        }
    }
}
