package com.vallevel.service.pushnotification.parser;

public class BSmsParser$SmsSettingsTypes {
}
