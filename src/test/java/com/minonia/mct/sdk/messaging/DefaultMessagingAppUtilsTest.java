package com.minonia.mct.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.SmsManager;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.mct.sdk.messaging.services.SmsReceiverService;
import com.minonia.mct.sdk.messaging.services.TransactionService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Taking the default SMS role enables the SMS/MMS components and remembers the previous
 * default app to give the role back; a new MMS then arrives, is fetched and stored, and its
 * notification names the message and its sender. Queued texts go out one after another, each
 * filed as sent once the radio confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultMessagingAppUtilsTest {

    @Test
    public void defaultRoleEnablesTheMessagingComponentsAndRemembersThePreviousApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        PackageManager pm = app.getPackageManager();
        DefaultMessagingAppUtils utils = new DefaultMessagingAppUtils(app, MctTestSupport.log(), pm);

        assertTrue(utils.ensureDefaultMessagingApp(true));
        assertTrue(utils.enableMessagingComponents());

        for (Class<?> component : new Class<?>[]{SmsReceiver.class, PushReceiver.class, ComposeSmsActivity.class,
                NoConfirmationSendService.class}) {
            assertEquals(component.getSimpleName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, component)));
        }
        assertEquals("com.android.messaging", MessagingUtils.getPreviousDefaultSmsApp(app));

        // a new MMS: the message is fetched from the operator's server that the push names
        HttpServer mmsc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] retrieved = ("\u008c\u0084\u0089\u0015\u0080+15550100/TYPE=PLMN\u0000").getBytes("ISO-8859-1");
        mmsc.createContext("/mms/1", exchange -> {
            exchange.sendResponseHeaders(200, retrieved.length);
            exchange.getResponseBody().write(retrieved);
            exchange.close();
        });
        mmsc.start();
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        byte[] push = ("\u008c\u0082\u0083http://127.0.0.1:" + mmsc.getAddress().getPort() + "/mms/1\u0000").getBytes("ISO-8859-1");
        // Android delivers the push to the default SMS app's receiver, now enabled
        new PushReceiver().onReceive(app, new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").putExtra("data", push));
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TransactionService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
        }
        mmsc.stop(0);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message from +15550100", shown.extras.getString(Notification.EXTRA_TITLE));
        // on a channel that Android holds, so that it shows it, with a name that says what it is
        assertEquals("Messages", String.valueOf(notifications.getNotificationChannel(shown.getChannelId()).getName()));
        assertTrue(String.valueOf(shown.extras.get(Notification.EXTRA_TEXT)).startsWith("Multimedia message 1, "));
    }

    @Test
    public void aTextThatAnotherAppHandsOverIsSentOnlyOnceTheUserConfirmsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100")).putExtra("sms_body", "On my way");

        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class, compose).setup().get();

        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(NoConfirmationSendService.class.getName(), send.getComponent().getClassName());
        assertEquals("On my way", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = Radio.class)
    public void aQueuedTextIsFiledAsSentOnceTheRadioConfirmsItAndTheNextOneGoesOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Uri first = queue(app, "+15550100", 1L);
        Uri second = queue(app, "+15550101", 2L);
        SmsReceiverService service = Robolectric.buildService(SmsReceiverService.class).create().get();
        // the phone's one SMS manager, made with this test's radio
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        service.onStartCommand(new Intent("com.android.mms.transaction.SEND_MESSAGE"), 0, 1);
        for (int i = 0; i < 50 && radio.getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(100);
        }
        // the radio sent the text: Android fires its sent intent, which SmsReceiver hands on with the result
        List<PendingIntent> sent = radio.getLastSentMultipartTextMessageParams().getSentIntents();
        service.onStartCommand(shadowOf(sent.get(sent.size() - 1)).getSavedIntent().putExtra("result", Activity.RESULT_OK), 0, 2);
        for (int i = 0; i < 50 && type(app, second) != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, type(app, first));
        assertEquals("+15550101", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    private static Uri queue(Context context, String address, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", "On my way");
        v.put("date", date);
        v.put("type", 6);
        v.put("thread_id", 1);
        return context.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    private static int type(Context context, Uri message) {
        Cursor c = context.getContentResolver().query(message, new String[]{"type"}, null, null, null);
        c.moveToFirst();
        int type = c.getInt(0);
        c.close();
        return type;
    }

    /** The phone's radio: a text goes out in one part. */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<String>(Collections.singletonList(text));
        }
    }

    /** The phone's SMS store with its queued box (content://sms/queued) and one message by its uri. */
    public static class SmsProvider extends TelephonyTestProvider {
        private static String selection(Uri uri) {
            String box = uri.getLastPathSegment();
            return box == null ? null : "queued".equals(box) ? "type=6" : "_id=" + box;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return super.query(uri, projection, selection(uri), args, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return super.update(uri, values, selection(uri), args);
        }
    }

    /** The phone's MMS store: messages, their addresses and their parts, one table each. */
    public static class MmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_box INTEGER, m_type INTEGER, ct_l TEXT, date INTEGER, read INTEGER)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT)");
            return true;
        }

        /** content://mms/inbox and content://mms/N: pdu; content://mms/N/addr and /part: those tables. */
        private static String table(Uri uri) {
            return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "pdu";
        }

        private static String selection(Uri uri, String selection) {
            String id = uri.getPathSegments().get(0);
            if (!id.matches("[0-9]+")) {
                return selection;
            }
            String own = "pdu".equals(table(uri)) ? "_id=" + id : ("addr".equals(table(uri)) ? "msg_id=" : "mid=") + id;
            return selection == null ? own : own + " AND " + selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("inbox".equals(table(uri)) ? "pdu" : table(uri), null, values);
            return Uri.parse("content://mms/" + ("part".equals(table(uri)) ? "part/" : "") + id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection(uri, selection), args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "mms-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
