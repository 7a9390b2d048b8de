package com.vallevel.tools.sms;

import android.net.Uri;
import android.provider.Telephony;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;

public class SmsUriTools {

    /**
     * Always false because of "&& false".
     */
    public static boolean smsEnabled = CoreConfig.DEBUG && false;

    /**
     * From API 19 the Telephony provider constants are used; older releases parse the same
     * provider paths as literal strings. Every URI below follows this rule.
     */
    public static Uri inboxUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.Sms.Inbox.CONTENT_URI : Uri
            .parse("content://sms/inbox");
    public static Uri smsUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.Sms.CONTENT_URI : Uri
            .parse("content://sms");
    public static Uri conversationsUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
            : Uri.parse("content://mms-sms/conversations");
    public static Uri sentUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.Sms.Sent.CONTENT_URI : Uri
            .parse("content://sms/sent");
    public static Uri byPhoneUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.MmsSms.CONTENT_FILTER_BYPHONE_URI
            : Uri.parse("content://mms-sms/messages/byphone/");
    public static Uri mmsSmsUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.MmsSms.CONTENT_URI : Uri
            .parse("content://mms-sms");
    public static Uri threadsUri = (VersionTools.getSdkVersion() >= 19) ? Telephony.Threads.CONTENT_URI : Uri
            .parse("content://mms-sms/conversations");
}
