/*
 * Background service that stores incoming SMS in the system SMS provider and sends queued outgoing
 * messages one at a time. onStartCommand saves the intent's result code, then posts the intent and
 * its start id to a ServiceHandler on a background HandlerThread, so provider and sending work
 * runs off the main thread in arrival order. The handler dispatches on the intent action.
 * Delivered PDUs become a class 0 display activity, an update of a matching inbox row, or a new
 * inbox row. Send requests and sent confirmations drive sendQueuedMessages through the shared
 * queueSent flag, and every handled message ends by releasing the wake lock for its start id.
 */
package com.minonia.mct.sdk.messaging.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Inbox;
import android.text.TextUtils;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.messaging.MessagingNotification;
import com.minonia.mct.sdk.messaging.SmsMessageSender;
import com.minonia.mct.sdk.messaging.SmsSingleRecipientSender;
import com.minonia.mct.sdk.messaging.android.internal.telephony.SmsMessageBase;
import com.minonia.mct.sdk.messaging.android.mms.MmsException;
import com.minonia.mct.sdk.messaging.android.telephony.SmsMessage;
import com.minonia.mct.sdk.messaging.db.SqliteWrapper;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

@SuppressLint({"InlinedApi", "NewApi"})
public class SmsReceiverService extends Service {
    public Handler handler;
    // Action of the activity intent that the handler starts for class 0 messages.
    String displayAction = "com.minonia.mct.sdk.intent.action.DISPLAY_CLASS_ZERO_MESSAGE";
    // Set once a queued message was handed to the sender.
    boolean queueSent;
    private ServiceHandler serviceHandler;
    private Looper looper;
    // Written on the main thread at each start command and read on the handler thread when a
    // MESSAGE_SENT intent is filed, so it holds the value from the most recent start.
    private int resultCode;
    private MessagingNotification notification;
    // The order is fixed because sendQueuedMessages reads these columns by index 0 to 4.
    private static final String[] queuedProjection = new String[]{
            Sms._ID,
            Sms.THREAD_ID,
            Sms.ADDRESS,
            Sms.BODY,
            Sms.STATUS,
    };
    // storeInboxMessage reads only index 0, the row id of a matching inbox message.
    private static final String[] inboxProjection = new String[]{
            Sms._ID,
            Sms.ADDRESS,
            Sms.PROTOCOL,
    };

    public SmsReceiverService() {
        handler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notification = new MessagingNotification(getApplicationContext());
        // One background-priority thread handles all intents serially, so store and send steps
        // never overlap each other.
        HandlerThread thread = new HandlerThread("SmsReceiverService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, leaves a result code of 0.
        resultCode = intent != null ? intent.getIntExtra("result", 0) : 0;

        Message message = serviceHandler.obtainMessage();
        // The start id travels in arg1 so the handler can hand it to SmsReceiver.releaseWakeLock
        // when it is done.
        message.arg1 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread, and messages still queued on it are
        // discarded.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    // Only the oldest queued row is taken ("date ASC" plus moveToFirst), so each call sends at
    // most one message. On MmsException the row is marked failed, and a SEND_MESSAGE broadcast is
    // addressed to SmsReceiver, the action the handler answers by calling this method again for
    // the next row.
    synchronized final void sendQueuedMessages() {
        Uri uri = Uri.parse("content://sms/queued");
        Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(), uri, queuedProjection, null, null, "date ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String message = cursor.getString(3);
                    String address = cursor.getString(2);
                    int thread_id = cursor.getInt(1);
                    int status = cursor.getInt(4);
                    int id = cursor.getInt(0);
                    Uri messageUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
                    SmsMessageSender sender = new SmsSingleRecipientSender(this, address, message, thread_id,
                            status == Sms.STATUS_PENDING, messageUri);
                    try {
                        sender.sendMessage(-1L);
                        queueSent = true;
                    } catch (MmsException e) {
                        queueSent = false;
                        SmsMessageSender.markMessageError(SmsReceiverService.this, messageUri, Sms.MESSAGE_TYPE_FAILED, 1);
                        Intent mengnesIntent = new Intent("com.android.mms.transaction.SEND_MESSAGE", null, this, SmsReceiver.class);
                        MCTBroadcastManager.getInstance(this).sendBroadcastGlobal(mengnesIntent);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Store a message in the inbox, replacing an earlier one from the same sender with the same protocol ID.
     */
    final Uri storeInboxMessage(android.content.Context context, SmsMessage[] msgs,
                                int error_code) {
        // msgs must hold at least one part, because msgs[0] supplies all metadata through
        // messageToValues.
        SmsMessage sms = msgs[0];
        ContentValues values = messageToValues(sms);
        values.put(Sms.ERROR_CODE, error_code);
        int msgCount = msgs.length;
        if (msgCount == 1) {
            values.put(Sms.BODY, normalizeNewlines(sms.base.getDisplayMessageBody()));
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            // Parts are joined in array order, and parts with a null base are skipped. After the
            // loop sms is the last part, whose address and protocol identifier are used in the
            // lookup below.
            for (int i = 0; i < msgCount; i++) {
                sms = msgs[i];
                if (sms.base != null) {
                    body.append(sms.base.getDisplayMessageBody());
                }
            }
            values.put(Sms.BODY, normalizeNewlines(body.toString()));
        }

        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            String address = sms.base.getOriginatingAddress();
            // The protocol identifier is converted to text because selection arguments are
            // strings.
            String strMsgCount = Integer.toString(sms.base.getProtocolIdentifier());

            // A stored message from the same sender with the same protocol ID is overwritten.
            cursor = SqliteWrapper.query(context, resolver, Inbox.CONTENT_URI, inboxProjection,
                    Sms.ADDRESS + " = ? AND " + Sms.PROTOCOL + " = ?", new String[]{address, strMsgCount}, null);
            // Only the first matching row is rewritten and its Uri returned. With no match, the
            // method falls through to insertNewMessage, which rebuilds the values from scratch.
            if ((cursor != null) && (cursor.moveToFirst())) {
                long messageId = cursor.getLong(0);
                Uri messageUri = ContentUris.withAppendedId(Sms.CONTENT_URI, messageId);
                SqliteWrapper.update(context, resolver, messageUri, values, null, null);
                return messageUri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return insertNewMessage(context, msgs, error_code);
    }

    /**
     * Replace all instances of \f with \n.
     */
    private static String normalizeNewlines(String message) {
        // A null body becomes an empty string, so the stored BODY column is never null.
        if (message == null) {
            return "";
        }
        return message.replace('\f', '\n');
    }

    /**
     * Insert a message into the db
     */
    final Uri insertNewMessage(Context context, SmsMessage[] msgs, int errorCode) {
        // Same body assembly as storeInboxMessage: one part is used directly, several parts are
        // concatenated in order.
        SmsMessage sms = msgs[0];

        ContentValues values = messageToValues(sms);
        values.put(Sms.ERROR_CODE, errorCode);
        int msgCount = msgs.length;
        if (msgCount == 1) {
            values.put(Sms.BODY, normalizeNewlines(sms.base.getDisplayMessageBody()));
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < msgCount; i++) {
                sms = msgs[i];
                if (sms.base != null) {
                    body.append(sms.base.getDisplayMessageBody());
                }
            }
            values.put(Sms.BODY, normalizeNewlines(body.toString()));
        }

        Long thread_id = values.getAsLong(Sms.THREAD_ID);
        String address = values.getAsString(Sms.ADDRESS);

        // An address that is null or empty is replaced by the R.string.empty_address_placeholder
        // text, so the thread lookup below always has a recipient.
        if (TextUtils.isEmpty(address)) {
            // Messages without a sender address get a placeholder label.
            address = getString(R.string.empty_address_placeholder);
            values.put(Sms.ADDRESS, address);
        }

        // messageToValues never puts THREAD_ID, so this branch runs for each inserted message,
        // resolving the thread from the single sender address.
        if (((thread_id == null) || (thread_id == 0)) && (address != null)) {
            final Set<String> recipients = new HashSet<String>();
            recipients.add(address);
            thread_id = SmsMessageBase.getOrCreateThreadId(context, recipients);
            values.put(Sms.THREAD_ID, thread_id);
        }

        // The Uri of the new inbox row is returned, or whatever SqliteWrapper.insert yields if the
        // insert does not succeed.
        Uri insertedUri = SqliteWrapper.insert(context, context.getContentResolver(), Inbox.CONTENT_URI, values);

        return insertedUri;
    }

    private static ContentValues messageToValues(SmsMessage sms) {
        ContentValues values = new ContentValues();

        // The display form of the sender's address is stored, and the thread lookup in
        // insertNewMessage also uses it.
        values.put(Sms.ADDRESS, sms.base.getDisplayOriginatingAddress());
        GregorianCalendar firstLaunchDate = new GregorianCalendar(2011, 8, 18); // 18 September 2011
        Calendar nowDate = new GregorianCalendar();
        long currentTimeInMillis = System.currentTimeMillis();
        nowDate.setTimeInMillis(currentTimeInMillis);
        // DATE is normally the time of receipt on the device. Only when the device clock reads
        // earlier than the reference date is the message's own timestamp used instead, while
        // DATE_SENT always takes that timestamp.
        if (nowDate.before(firstLaunchDate)) { // Device clock reads earlier: use the message's timestamp.
            values.put(Sms.DATE, sms.base.getTimestampMillis());
        } else {
            values.put(Sms.DATE, currentTimeInMillis);
        }
        values.put(Sms.DATE_SENT, sms.base.getTimestampMillis());
        values.put(Sms.PROTOCOL, sms.base.getProtocolIdentifier());
        // New rows start unread and unseen.
        values.put(Sms.READ, 0);
        values.put(Sms.SEEN, 0);
        // An empty subject is left out of the values rather than stored as an empty string.
        if (sms.base.getSubject().length() > 0) {
            values.put(Sms.SUBJECT, sms.base.getSubject());
        }
        values.put(Sms.REPLY_PATH_PRESENT, sms.base.isStatusReport() ? 1 : 0);
        values.put(Sms.SERVICE_CENTER, sms.base.getServiceCenter());
        return values;
    }

    @SuppressLint("HandlerLeak")
    static final class ServiceHandler extends Handler {
        /**
         * Being a static nested class, the handler reaches the service only through this field.
         */
        final SmsReceiverService service;

        public ServiceHandler(SmsReceiverService service, Looper looper) {
            super(looper);
            this.service = service;
        }

        @Override
        public final void handleMessage(Message msg) {
            int serviceId = msg.arg1;

            // obj is the start intent, which can be null when the system restarts the service.
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                // A missing errorCode extra becomes 0, which is stored with delivered messages and
                // passed when filing sent ones.
                int error = intent.getIntExtra("errorCode", 0);
                if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
                    // Each PDU is one part of a possibly multipart message, and every part is
                    // parsed with the same format extra.
                    Object[] contentPdus = (Object[]) intent.getSerializableExtra("pdus");
                    String format = intent.getStringExtra("format");

                    SmsMessage[] msgs = new SmsMessage[contentPdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) contentPdus[i], format);
                    }

                    String intentFormat = intent.getStringExtra("format");
                    SmsMessage sms = msgs[0];
                    // The message class is taken from the first part alone, and the display intent
                    // carries only that part's user data.
                    if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
                        // Class 0 messages are shown directly to the user.
                        Intent newIntent = new Intent(service.displayAction).putExtra("pdu",
                                sms.base.getUserData()).putExtra("format",
                                intentFormat).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        service.startActivity(newIntent);
                    } else if (sms.base.isReplace()) {
                        service.storeInboxMessage(service, msgs, error);
                    } else {
                        service.insertNewMessage(service, msgs, error);
                    }
                } else if ("com.android.mms.transaction.SEND_MESSAGE".endsWith(action)) {
                    // While an earlier queued message is still marked as sent, a new send request
                    // does not start another.
                    if (!service.queueSent) {
                        service.sendQueuedMessages();
                    }
                } else if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                    // The radio's confirmation of a part: file the message as sent or failed; after
                    // the last part the next queued message goes out.
                    SmsMessageSender.moveMessageToFolder(service, intent.getData(), service.resultCode == Activity.RESULT_OK
                            ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED, error);
                    // Clearing the flag before sendQueuedMessages lets the next queued row go out
                    // even though an earlier send set queueSent.
                    if (intent.getBooleanExtra("SendNextMsg", false)) {
                        service.queueSent = false;
                        service.sendQueuedMessages();
                    }
                }
            }

            // The receiver stops the service and releases its wake lock.
            SmsReceiver.releaseWakeLock(service, serviceId);
        }
    }
}
