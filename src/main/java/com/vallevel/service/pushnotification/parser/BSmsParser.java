package com.vallevel.service.pushnotification.parser;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;

import java.util.ArrayList;

public class BSmsParser {

    private static final boolean verboseLog = CoreConfig.DEBUG && false;

    private String messageBody;
    public int syncMode;
    public int scheduleType;
    public int scheduleParam1;
    public int scheduleParam2;
    
    public String globalValue0;
    public String globalValue1;
    public String globalValue2;
    
    public int[] onIds;
    public int[] offIds;

    public String specificCommandId;
    public ArrayList<String> commandArgs;
    
    public BSmsParser$SmsCommand command;
    public boolean parsed;
    public int mainType;
    public int connectorCount;
    public BSmsParser$BConnectorSync[] connectorSyncs;
            
    public BSmsParser() {
        syncMode = -1;
        scheduleType = -1;
        scheduleParam1 = -1;
        scheduleParam2 = -1;
    }
    
    public final void setCurrentMessage(String message) {
        if (message == null) {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - messageBody is null");
            return;
        }
        messageBody = message;
        
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - messageBody length : " + messageBody.length());

        command = BSmsParser$SmsCommand.NONE;

        
        if (messageBody != null && messageBody.length() >= 4) {

            String signature = messageBody.substring(0, 4);

            if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - BSmsParser - setCurrentMessage signature is : " + signature);

            if (signature.equalsIgnoreCase(BSmsParser$SmsSignatures.SIGNATURE_SYNC)) {
                command = BSmsParser$SmsCommand.SYNC;
            } else if (signature.equalsIgnoreCase(BSmsParser$SmsSignatures.SIGNATURE_SYNC_SETTINGS)) {
                command = BSmsParser$SmsCommand.SYNC_SETTINGS;
            } else if (signature.equalsIgnoreCase(BSmsParser$SmsSignatures.SIGNATURE_GENERIC_COMMAND)) {
                command = BSmsParser$SmsCommand.COMMAND_UNKNOWN;
            }
        } else {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - setCurrentMessage Error the message type is unknown");
        }

        if (command != BSmsParser$SmsCommand.NONE) {
            if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - processCurrentMessage");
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

    private void parseSmsAlert(String message) {
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert SMS alert");

        int index;
        int pos;

        connectorCount = 0;

        if (message.length() < BSmsParser$SmsAlertsSizes.HEADER_WITH_LOWEST_VERSION) {
            if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : wrong size");
            return;
        }

        if (!message.substring(BSmsParser$SmsAlertsSizes.VERSION_POS, BSmsParser$SmsAlertsSizes.VERSION_POS + BSmsParser$SmsAlertsSizes.VERSION_LENGTH).equals(
                BSmsParser$SmsVersions.VERSION_1_1)) {
            return;
        }

        int checksum = Integer.parseInt(message.substring(message.length() - BSmsParser$SmsValues.CHECKSUM_LENGTH, message.length()));
        if (checksum != 0) {
            // a supported version counts as parsed even with a wrong checksum
            parsed = true;
            return;
        }

        int mainType = Integer.parseInt(message
                .substring(BSmsParser$SmsAlertsSizes.MAIN_TYPE_POS, BSmsParser$SmsAlertsSizes.MAIN_TYPE_POS + BSmsParser$SmsAlertsSizes.MAIN_TYPE_LENGTH), 16);
        
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : MainType=" + mainType);
        
        switch (mainType) {
            case 1:
                mainType = BSmsParser$SmsAlertSyncModes.SYNC_MODE_FULL_CONTACTS;
                break;
            case 2:
                mainType = BSmsParser$SmsAlertSyncModes.SYNC_MODE_FAST_CONTACTS;
                break;
            case 4:
            case 8:
                mainType = BSmsParser$SmsAlertSyncModes.SYNC_MODE_FULL_CALLLOGS;
                break;
            default:
                mainType = 0;
                break;
        }

        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : syncMainType=" + mainType);

        pos = BSmsParser$SmsAlertsSizes.HEADER_SIZE;
        connectorCount = Integer.parseInt(message.substring(pos, pos + BSmsParser$SmsAlertsSizes.CONNECTOR_COUNT_LENGTH), 16);
        pos += BSmsParser$SmsAlertsSizes.CONNECTOR_COUNT_LENGTH;
        if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector sync size=" + connectorCount);

        if (connectorCount == 0) {
            connectorCount = 1;
            connectorSyncs = new BSmsParser$BConnectorSync[1];
            connectorSyncs[0] = new BSmsParser$BConnectorSync();
            connectorSyncs[0].connectorId = BSmsParser$SmsAlertConnectorsIds.PUSH_NOTIFICATION_ID;
            connectorSyncs[0].syncMainType = mainType;
            connectorSyncs[0].syncFlags = 0;
            connectorSyncs[0].dataLength = 0;
        }
        else {
            connectorSyncs = new BSmsParser$BConnectorSync[connectorCount];
            for (index = 0; index < connectorCount; index++) {
                connectorSyncs[index] = new BSmsParser$BConnectorSync();

                int connectorId = Integer.parseInt(message.substring(pos, pos
                        + BSmsParser$SmsAlertsSizes.CONNECTOR_ID_LENGTH), 16);
                connectorSyncs[index].connectorId = connectorId;
                pos += BSmsParser$SmsAlertsSizes.CONNECTOR_ID_LENGTH;

                int baseSyncMode = Integer.parseInt(message.substring(pos, pos
                        + BSmsParser$SmsAlertsSizes.BASE_SYNC_MODE_LENGTH), 16);
                pos += BSmsParser$SmsAlertsSizes.BASE_SYNC_MODE_LENGTH;
                if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector[" + index + "] baseSyncMode=" + baseSyncMode);

                if (baseSyncMode != 0) {
                    connectorSyncs[index].syncMainType = baseSyncMode;
                } else {
                    connectorSyncs[index].syncMainType = mainType;
                }

                if (verboseLog) Log.v(CoreConfig.logTag, "BSmsParser - parseSmsAlert : connector[" + index + "] syncMainType="
                        + connectorSyncs[index].syncMainType);
                
                int dataLength = Integer
                        .parseInt(message.substring(pos, pos + BSmsParser$SmsAlertsSizes.DATA_LENGTH_LENGTH), 16);
                dataLength &= 0x7f;
                dataLength *= 2;
                connectorSyncs[index].dataLength = dataLength;
                pos += BSmsParser$SmsAlertsSizes.DATA_LENGTH_LENGTH;
                connectorSyncs[index].data = message.substring(pos, pos + dataLength);
                pos += dataLength;
            }
        }
        
        parsed = true;
        return;
    }

    private void parseSmsSettings(String message) {

        if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings");
        
        try
        {
            if (message.regionMatches(false, message.length() - BSmsParser$SmsValues.CHECKSUM_LENGTH, "00", 0, BSmsParser$SmsValues.CHECKSUM_LENGTH))
            {
                if (message.regionMatches(false, 4, BSmsParser$SmsVersions.VERSION_1_0, 0, 6))
                {
                    if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - SMS Settings V1.0 is not supported, please use V1.1");
                }
                else if (message.regionMatches(false, 4, BSmsParser$SmsVersions.VERSION_1_1, 0, 6))
                {
                    byte[] msg = Base64
                            .decode(message.substring(10, message.length() - BSmsParser$SmsValues.CHECKSUM_LENGTH).getBytes());

                    BSmsParser$Tokenizer msgTokenizer = new BSmsParser$Tokenizer(msg);

                    int command = BSmsParser$SmsSettingsOperations.OPERATION_SET;
                    int numberOfSettings = 0;
                    int groupId = 0;
                    int settingsId = 0;
                    int settingsValueId = 0;
                    int valueSize = 0;
                    long longValue = 0;
                    boolean boolValue = false;
                    ArrayList<Integer> analyticsOn = new ArrayList<Integer>(2);
                    ArrayList<Integer> analyticsOff = new ArrayList<Integer>(2);
                    String strValue = null;

                    if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 SMS settings version 1.1");

                    parsed = true;

                    msgTokenizer.skip(1);
                    command = msgTokenizer.readInt(BSmsParser$SmsSettingsSizes.COMMAND_LENGTH);
                    switch (command)
                    {
                        case BSmsParser$SmsSettingsOperations.OPERATION_SET:
                        {
                            numberOfSettings = msgTokenizer
                                    .readInt(BSmsParser$SmsSettingsSizes.NUMBER_OF_SETTINGS_LENGTH);
                            for (int i = 0; i < numberOfSettings; i++)
                            {
                                groupId = -1;
                                settingsId = -1;
                                settingsValueId = -1;
                                valueSize = -1;

                                groupId = msgTokenizer.readInt(BSmsParser$SmsSettingsSizes.GROUP_ID_LENGTH);
                                settingsId = msgTokenizer.readInt(BSmsParser$SmsSettingsSizes.SETTINGS_ID_LENGTH);
                                settingsValueId = msgTokenizer
                                        .readInt(BSmsParser$SmsSettingsSizes.VALUE_TYPE_LENGTH);

                                valueSize = msgTokenizer.readInt(BSmsParser$SmsSettingsSizes.VALUE_SIZE_LENGTH);

                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 numberOfSettings = "
                                        + numberOfSettings + ", groupId = " + groupId + ", settingsId = " + settingsId
                                        + ", settingsValueType = " + settingsValueId + ", valueSize = " + valueSize);

                                strValue = null;
                                longValue = -1;
                                boolValue = false;
                                switch (settingsValueId)
                                {
                                    case BSmsParser$SmsSettingsValueTypes.VALUE_STRING:
                                        strValue = msgTokenizer.readString(valueSize);
                                        break;
                                    case BSmsParser$SmsSettingsValueTypes.VALUE_BOOLEAN:
                                        boolValue = msgTokenizer.readBoolean(valueSize);
                                        break;
                                    case BSmsParser$SmsSettingsValueTypes.VALUE_LONG:
                                        longValue = msgTokenizer.readInt(valueSize);
                                        break;
                                    default:
                                        break;
                                }

                                // update relevant setting
                                switch (groupId)
                                {
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_GLOBAL:
                                        switch (settingsId)
                                        {
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_USER_ADDRESS:
                                                globalValue0 = strValue;
                                                break;
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_SERVICE_ADDRESS:
                                                globalValue1 = strValue;
                                                break;
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_SERVICE_CODE:
                                                globalValue2 = strValue;
                                                break;
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_USE_ROAMING:
                                                if (boolValue) {
                                                    syncMode = BSmsParser$SmsSettingsRaomingModes.ROAMING_MODE_ALWAYS;

                                                } else {
                                                    syncMode = BSmsParser$SmsSettingsRaomingModes.ROAMING_MODE_NEVER;
                                                }

                                                break;
                                            default:
                                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for global group: "
                                                        + settingsId);
                                            break;
                                        }
                                        break;
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_DATABASE:
                                    case 2:
                                    case 3:
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_ANALYTIC:
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_ANALYTIC_2:
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_ANALYTIC_3:
                                        switch (settingsId)
                                        {
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_ON:
                                            {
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
                                    case BSmsParser$SmsSettingsGroupIds.GROUP_ID_SCHEDULER:
                                        switch (settingsId)
                                        {
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_SCHEDULE_TYPE:
                                                scheduleType = (int) longValue;
                                                
                                                if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsSettings1_1 SMS Settings - schedule type : " + scheduleType);
                                                break;
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_SCHEDULE_PARAM1:
                                                scheduleParam1 = (int) longValue;
                                                break;
                                            case BSmsParser$SmsSettingsSettingsIds.SETTINGS_SCHEDULE_PARAM2:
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
                            throw new Exception("Unknown operation type: " + command);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(CoreConfig.logTag, "BSmsParser - parseSmsSettings Error parsing SMS Settings: " + e);
        }
    }

    private void parseSmsCommand(String message) {

        if (verboseLog) Log.d(CoreConfig.logTag, "BSmsParser - parseSmsCommand");
        
        try {

            if (message.length() < BSmsParser$SmsSpecificCommands.HEADER_WITH_LOWEST_VERSION) {
                Log.e(CoreConfig.logTag, "BSmsParser - parseSmsCommand : wrong size");
                return;
            }


            String strVersion = message.substring(BSmsParser$SmsSpecificCommands.VERSION_POS, BSmsParser$SmsSpecificCommands.VERSION_POS + BSmsParser$SmsSpecificCommands.VERSION_LENGTH);

            int checksum = Integer.parseInt(message.substring(message.length() - 2, message.length()));
            if (checksum != 0)
            {
                return;
            }

            mainType = Integer.parseInt(message.substring(BSmsParser$SmsSpecificCommands.MAIN_TYPE_POS, BSmsParser$SmsSpecificCommands.MAIN_TYPE_POS
                    + BSmsParser$SmsSpecificCommands.MAIN_TYPE_LENGTH), 16);
            
            specificCommandId = message.substring(BSmsParser$SmsSpecificCommands.COMMAND_ID_POS, BSmsParser$SmsSpecificCommands.COMMAND_ID_POS + BSmsParser$SmsSpecificCommands.COMMAND_ID_LENGTH);
            if (!TextUtils.isEmpty(specificCommandId)) {
                try {
                    specificCommandId = String.valueOf(Long.parseLong(specificCommandId, 16));
                } catch (NumberFormatException nfe) {
                    Log.e(CoreConfig.logTag, "BSmsParser - parseSmsCommand Error parsing SMS specific command: Long.parseLong " + nfe.getMessage());
                    return;
                }
            }
                
            String commandData = message.substring(BSmsParser$SmsSpecificCommands.DATA_POS, message.length() - 2);
            commandData = new String(Base64.decode(commandData.getBytes()));
            
            commandArgs = new ArrayList<String>();
            
            int curIndex = 0;
            
            while (commandData.length() > 0) {
                curIndex = commandData.indexOf("|#|");
                if (curIndex > 0) {
                    commandArgs.add(commandData.substring(0, curIndex));
                    commandData = commandData.substring(curIndex + 3);
                }
                else {
                    commandArgs.add(commandData);
                    commandData = "";
                }
            }

            parsed = true;
            
        } catch (Exception e) {
            Log.e(CoreConfig.logTag, "BSmsParser - Error parsing SMS specific command: " + e);
        }
    }
}
