/*
 * Supplies the content URIs for the SMS and MMS provider tables as static fields. Each one is
 * chosen once, when the class loads: the platform Telephony constant on KitKat and later,
 * otherwise the same path parsed from a literal string.
 */
package com.vallevel.tools.sms;

import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;

public class SmsUriTools {

    /**
     * Evaluates to false whatever CoreConfig.DEBUG holds, because the && false operand fixes the
     * result.
     */
    public static boolean smsEnabled = CoreConfig.DEBUG && false;

    /**
     * The SDK check runs in each field's initializer at class load, so every URI stays fixed for
     * the life of the process.
     */
    public static Uri inboxUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.Sms.Inbox.CONTENT_URI : Uri
            .parse("content://sms/inbox");
    public static Uri smsUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.Sms.CONTENT_URI : Uri
            .parse("content://sms");
    public static Uri conversationsUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
            : Uri.parse("content://mms-sms/conversations");
    public static Uri sentUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.Sms.Sent.CONTENT_URI : Uri
            .parse("content://sms/sent");
    public static Uri byPhoneUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.MmsSms.CONTENT_FILTER_BYPHONE_URI
            : Uri.parse("content://mms-sms/messages/byphone/");
    public static Uri mmsSmsUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.MmsSms.CONTENT_URI : Uri
            .parse("content://mms-sms");
    /**
     * Below KitKat this parses the same literal as conversationsUri, so both fields name one path
     * there.
     */
    public static Uri threadsUri = (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) ? Telephony.Threads.CONTENT_URI : Uri
            .parse("content://mms-sms/conversations");
}
