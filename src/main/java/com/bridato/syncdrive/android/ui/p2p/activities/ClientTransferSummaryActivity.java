/*
 * Shows the summary screen after a client-side restore and keeps it in step with restore progress
 * that arrives as changes in the RESTORE_DETAILS shared preferences. onCreate reads the saved
 * counts and decides whether message restoring is still pending. It then registers a listener that
 * updates the progress bar, status text, adapter rows and the Next button as COUNT,
 * CATEGORY_NAME_END, ERROR and EXCEPTION keys change. The static messagesRestoreCompleted flag
 * gates both updateSummary's call to disableMessagingComponents and onResume's re-enabling of the
 * action button. While nextPending is set, onPause and onStop post a notification that reopens
 * this activity, and onCreate records the return when launched from it.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.utils.MctUtils;

import javax.inject.Inject;

public class ClientTransferSummaryActivity extends AbstractTransferSummaryActivity implements Constants {
    protected static final String logTag = ClientTransferSummaryActivity.class.getSimpleName();
    /**
     * Static, so its value carries over from one instance to the next; it is set once message
     * restore counts as finished and is read by updateSummary and onResume.
     */
    static boolean messagesRestoreCompleted = false;
    /**
     * The latest sms and mms counts read by the listener; mmsCount falls back to mmsTotalCount
     * when the count is 0 but a total exists.
     */
    long smsCount = 0, mmsCount = 0, mmsTotalCount = 0;
    private static boolean restoreAborted = false;
    /**
     * Snapshots of the superclass's completed counts taken in onCreate; totalMessages is the
     * target that the restored sms and mms counts are compared against.
     */
    long totalMessages = 0, callLogsTotal = 0, contactsTotal = 0;
    protected ProgressBar progressBar;
    TextView statusText;
    Button nextButton;
    public SharedPreferences restorePrefs;
    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;
    /**
     * The raw sum of the sms and mms COUNT preferences, with a missing key read as 0, unlike
     * mmsCount, which may be replaced by the total.
     */
    long restoredMessages = 0;
    /**
     * Held in a field so the listener can unregister itself by reference and stays strongly
     * reachable while it is registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set by the listener on API 16 to 18 and never cleared afterwards.
     */
    boolean dummyServiceEnabled;
    /**
     * The time the screen was created, in milliseconds; the elapsed whole seconds are stored as
     * post_processing_time, e.g. 7,400 ms later stores 7.
     */
    long startTime = 0;
    /**
     * backgroundNotified is set when this instance was opened from the background notification and
     * feeds the feedback task in onClick.
     */
    private boolean backgroundNotified = false, notificationShown = false;
    /**
     * True while message restore is pending above API 19; onPause and onStop post the background
     * notification only while it is set.
     */
    boolean nextPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the count checks further down. messagesRestoreCompleted may still be true
        // from an earlier instance, in which case this call already triggers
        // disableMessagingComponents.
        updateSummary(false);
        hideIcons();
        // In OTG mode the transfer is stopped as soon as the summary screen opens.
        if (isOtgModeActive()) {
            OTGManager.initialize(getApplicationContext(), mLog, null).stopTransfer();
        }
        // null check for bundle to avoid null pointer exception
        Bundle b = getIntent().getExtras();
        // The app_in_background_notification extra is put on the intent built in
        // showBackgroundNotification, so this branch records a return from that notification.
        if (getResources().getBoolean(R.bool.background_notification_enabled) && b != null && b.containsKey("app_in_background_notification")) {
            setAdditionalValue("app_back_to_fg",
                    new java.text.SimpleDateFormat(
                                    "MMM dd,yyyy HH:mm").format(new java.util.Date (System.currentTimeMillis())));
            // The boolean is concatenated into the string true or false.
            setAdditionalValue("app_back_to_fg_msg_permission", mPermissionManager.hasMessagingPermission() + "");
            backgroundNotified = true;
        }

        startTime = System.currentTimeMillis();
        progressBar = (ProgressBar) findViewById(R.id.restore_progress);
        statusText = (TextView) findViewById(R.id.restore_status);
        if (isBlackBerryDevice()) {
            statusText.setText(R.string.restore_status_blackberry);
        }
        totalMessages = completedMessages;
        callLogsTotal = completedCallLogs;
        contactsTotal = completedContacts;
        if(getResources().getBoolean(R.bool.show_transfer_subtitle) && getSupportActionBar() != null) {
            TextView subtitle = (TextView) getWindow().getDecorView()
                    .findViewById(R.id.action_bar_subtitle);
            if(subtitle != null) {
                subtitle.setText(isBlackBerryDevice() ? R.string.restore_status_blackberry :
                        R.string.restore_complete);
                subtitle.setVisibility(isBlackBerryDevice() ? View.VISIBLE : View.GONE);
            }
        }
        restorePrefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        mLog.d(logTag, "%s=%s", "RESTORE_INPROGRESS",
                restorePrefs.getString("RESTORE_INPROGRESS", "????"));
        // Missing keys read as -1 for counts and -2 for totals; the totals are only logged, and
        // the counts are clipped to 0 in the sum below.
        long smsCountRestored = restorePrefs.getLong("RESTORE_sms.sync_COUNT", -1);
        long smsTotalCountRestored = restorePrefs.getLong(
                "RESTORE_sms.sync_TOTALCOUNT", -2);
        mLog.d(logTag, "%s=%d, %s=%d", "RESTORE_sms.sync_COUNT", smsCountRestored,
                "RESTORE_sms.sync_TOTALCOUNT", smsTotalCountRestored);
        long mmsCountRestored = restorePrefs.getLong(
                "RESTORE_mms.sync_COUNT", -1);
        long mmsTotalCountRestored = restorePrefs.getLong(
                "RESTORE_mms.sync_TOTALCOUNT", -2);
        mLog.d(logTag, "%s=%d, %s=%d", "RESTORE_mms.sync_COUNT", mmsCountRestored,
                "RESTORE_mms.sync_TOTALCOUNT", mmsTotalCountRestored);
        mLog.d(logTag, "%s=%s", "RESTORE_ERROR",
                restorePrefs.getString("RESTORE_ERROR", "<err???>"));
        mLog.d(logTag, "%s=%s", "RESTORE_EXCEPTION",
                restorePrefs.getString("RESTORE_EXCEPTION", "<except???>"));
        nextButton = (Button) findViewById(R.id.aP);
        // Read once and captured by the listener, which uses it for all of its API-level gates.
        int os = android.os.Build.VERSION.SDK_INT;
        mLog.d(logTag, "prepare NEXT button os=%d, totalMessagesTransferred=%d", os,
                totalMessages);
        // Adds up only the positive restored COUNT entries, not the TOTALCOUNT entries. Example:
        // sms count 40, sms total 40, no mms keys gives a sum of 40.
        long sum = (smsCountRestored > 0 ? smsCountRestored : 0) +
                (mmsCountRestored > 0 ? mmsCountRestored : 0);
        mLog.d(logTag,
                "Total sum of restored (positive) SMS and MMS counters = %d", sum);
        // Messages are pending when some were expected but fewer are saved as restored, e.g.
        // totalMessages 100 and sum 60. Only above API 19 does that disable Next and set
        // nextPending; at 19 or below nothing changes here, and the static flag keeps whatever
        // value it had. Otherwise, including totalMessages 0, restore counts as complete.
        if (totalMessages > 0 && sum < totalMessages) {
            if (os > 19) {
                nextButton.setEnabled(false);
                nextPending = true;
                messagesRestoreCompleted = false;
                updateSummary(false);
            }
        } else {
            messagesRestoreCompleted = true;
            updateSummary(true);
        }


        registerCategoryStatusListener();

        // Runs on every change to RESTORE_DETAILS, including changes written while this activity
        // is not in front, until it unregisters itself.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                  String key) {

                mLog.d(logTag, "Settings key changed:Key=%s", key);

                // A missing RESTORE_INPROGRESS reads as NO, so the listener also unregisters when
                // the key is removed.
                if (key.equals("RESTORE_INPROGRESS")) {
                    mLog.d(logTag, "from shared prefs listener " + key);
                    // no longer need to listen
                    if (prefs.getString(
                            "RESTORE_INPROGRESS", "NO").equalsIgnoreCase(
                            "NO")) {
                        mLog.d(logTag, "unregisterOnSharedPreferenceChangeListener");
                        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
                    }
                }
                // Any key change while restore is not in progress is ignored, including ERROR and
                // EXCEPTION keys.
                if(prefs.getString(
                        "RESTORE_INPROGRESS", "NO").equalsIgnoreCase(
                        "NO")) {
                    mLog.d(logTag, "Restore not in progress -- return ");
                    return;
                }


                // Call log and contact counts update their adapter rows against the completed
                // totals; e.g. RESTORE_contacts.sync_COUNT = 25 with completedContacts 30 gives
                // setAdapterStatus(30, 25, "contacts.sync"). Both values are cast to int.
                if (key.equals("RESTORE_calllogs.sync_COUNT") ||
                        key.equals("RESTORE_contacts.sync_COUNT") ) {
                    long calllogscount = prefs.getLong(key, 0);
                    int calls = (int)completedCallLogs;
                    int calcount = (int)calllogscount;
                    String category = "calllogs.sync";
                    if (!key.equals("RESTORE_calllogs.sync_COUNT")) {
                        calls = (int)completedContacts;
                        category = "contacts.sync";
                    }
                    setAdapterStatus(calls, calcount, category);
                }
                // on API 16 to 18 the dummy service runs while restoring
                if ((os == 16) || (os == 17) || (os == 18)) {
                    dummyServiceEnabled = true;
                }
                if (key.equals("RESTORE_sms.sync_COUNT") ||
                        key.equals("RESTORE_mms.sync_COUNT")) {
                    // Above API 19, any sms or mms count change first disables Next; it is enabled
                    // again only when the completion test below passes or a category end, error or
                    // exception key arrives.
                    if (os > 19) {
                        nextButton.setEnabled(false);
                        updateSummary(false);
                    }
                    smsCount = prefs.getLong("RESTORE_sms.sync_COUNT", 0);
                    mmsTotalCount = prefs.getLong(
                            "RESTORE_mms.sync_TOTALCOUNT", 0);
                    mmsCount = prefs.getLong(
                            "RESTORE_mms.sync_COUNT", 0);
                    // A zero mms count with a positive mms total is shown as all mms restored,
                    // e.g. sms 40, mms count 0 and mms total 5 give a counter of 45.
                    if(mmsTotalCount > 0 && mmsCount == 0) {
                        mmsCount = mmsTotalCount;
                    }
                    // With no expected messages, Next is enabled again right after being disabled
                    // above.
                    if (totalMessages <= 0) {
                        nextButton.setEnabled(true);
                    }
                    restoredMessages = prefs.getLong("RESTORE_sms.sync_COUNT", 0) +
                            prefs.getLong("RESTORE_mms.sync_COUNT", 0);
                    int counter = (int) (smsCount + mmsCount);
                    int total = (int) totalMessages;
                    String initialStatusText = getResources().getString(R.string.restoring_messages);
                    // The status shows the label and then, on a new line, counter/total, e.g.
                    // 5/20.
                    String val = String.format("%d/%d", counter, total);
                    statusText.setText(String.format("%s %s ",
                            initialStatusText, "\n" + val));
                    setAdapterStatus(total, counter, "messages.sync");
                    // Only positive values are applied, so a zero total or counter leaves the
                    // bar's earlier max and progress in place.
                    if(total > 0) {
                        progressBar.setMax(total);
                    }
                    if(counter > 0) {
                        progressBar.setProgress(counter);
                    }
                    // Both tests must hold: with totalMessages 45, sms 40, mms count 0 and mms
                    // total 5, counter is 45 but restoredMessages is 40, so completion waits for a
                    // later change.
                    if (counter == total && restoredMessages >= totalMessages) {
                        messagesRestoreCompleted = true;
                        mLog.d(logTag, "isMessagesRestoreCompleted : " + restoredMessages + " : " + totalMessages + " : " + messagesRestoreCompleted);
                        statusText.setText(R.string.restore_complete);
                        if (Build.VERSION.SDK_INT > 19) {
                            nextButton.setEnabled(true);
                            nextPending = false;
                            mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("post_processing_time",
                                    (int)((System.currentTimeMillis() - startTime) / 1000));
                            updateSummary(true);
                        }
                    }
                } else if (dummyServiceEnabled) {
                    if ((key.equals("RESTORE_contacts.sync_COUNT")) ||
                            (key.equals("RESTORE_sms.sync_COUNT")) ||
                            (key.equals("RESTORE_mms.sync_COUNT")) ||
                            (key.equals("RESTORE_calllogs.sync_COUNT"))) {
                        // The dummy service is started only if it reports that it is not already
                        // running.
                        if (!restoreDummyService.isRunning) {
                            startService(new Intent(
                                    ClientTransferSummaryActivity.this,
                                    restoreDummyService.class));
                        }
                        // stop the dummy service after every 10 restored items
                        if (key.equals("RESTORE_contacts.sync_COUNT")) {
                            long cc = prefs.getLong(
                                    "RESTORE_contacts.sync_COUNT", 0);
                            // The service is stopped whenever the count is a multiple of 10, e.g.
                            // at 10 or 20, and also when the key reads 0.
                            if (cc % 10 == 0) {
                                stopService(new Intent(
                                        ClientTransferSummaryActivity.this,
                                        restoreDummyService.class));
                            }
                        } else if (key.equals("RESTORE_sms.sync_COUNT")) {
                            long cc = prefs.getLong(
                                    "RESTORE_sms.sync_COUNT", 0);
                            if (cc % 10 == 0) {
                                stopService(new Intent(
                                        ClientTransferSummaryActivity.this,
                                        restoreDummyService.class));
                            }
                        } else if (key.equals("RESTORE_mms.sync_COUNT")) {
                            long cc = prefs.getLong(
                                    "RESTORE_mms.sync_COUNT", 0);
                            if (cc % 10 == 0) {
                                stopService(new Intent(
                                        ClientTransferSummaryActivity.this,
                                        restoreDummyService.class));
                            }
                        } else if (key.equals("RESTORE_calllogs.sync_COUNT")) {
                            long cc = prefs.getLong(
                                    "RESTORE_calllogs.sync_COUNT", 0);
                            if (cc % 10 == 0) {
                                stopService(new Intent(
                                        ClientTransferSummaryActivity.this,
                                        restoreDummyService.class));
                            }
                        }
                    }
                }
                // A category end key marks the end of one category. For messages.sync, the
                // messages state is finished whatever the counts show. For contacts.sync, the
                // contacts row is refreshed from its count and total.
                if (key.equals("RESTORE_CATEGORY_NAME_END")
                        && os > 19) {
                    restoredMessages = prefs.getLong("RESTORE_sms.sync_COUNT", 0) +
                            prefs.getLong("RESTORE_mms.sync_COUNT", 0);
                    if (prefs.getString(
                            "RESTORE_CATEGORY_NAME_END", "").equalsIgnoreCase("messages.sync")) {
                        if (Build.VERSION.SDK_INT > 19) {
                            // The SDK check inside the block repeats the os > 19 gate, so above
                            // API 19 this always runs.
                            mDefaultMessagingAppUtils.disableMessagingComponents();
                        }
                        nextButton.setEnabled(true);
                        nextPending = false;
                        mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("post_processing_time",
                                (int)((System.currentTimeMillis() - startTime) / 1000));
                        messagesRestoreCompleted = true;
                        updateSummary(true);
                    } else if (prefs.getString(
                            "RESTORE_CATEGORY_NAME_END", "").equalsIgnoreCase("contacts.sync")) {
                        long totalContacts = prefs.getLong("RESTORE_contacts.sync_TOTALCOUNT", 0);
                        int total = (int) totalContacts;
                        long ccp = prefs.getLong("RESTORE_contacts.sync_COUNT", 0);
                        int counter = (int) ccp;
                        setAdapterStatus(total, counter, "contacts.sync");
                    }
                } else if (os > 19 && (key.equals("RESTORE_EXCEPTION") ||
                        key.equals("RESTORE_ERROR"))) {
                    if (Build.VERSION.SDK_INT > 19) {
                        mDefaultMessagingAppUtils.disableMessagingComponents();
                    }
                    nextButton.setEnabled(true);
                    nextPending = false;
                    mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("post_processing_time",
                            (int)((System.currentTimeMillis() - startTime) / 1000));
                    messagesRestoreCompleted = true;
                    updateSummary(true);
                }
            }
        };
        // The listener is registered only after the initial state has been computed from the saved
        // counts.
        restorePrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        try {
            // Blocks the main thread for 100 ms before onCreate returns; an interrupt is printed
            // and otherwise ignored.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Always refreshes the title and icons. It calls disableMessagingComponents only when the
     * caller asks and the static completed flag is set.
     */
    private void updateSummary(boolean showHomeOption) {
        // A resource flag chooses between the normal and the alternative summary title.
        int messageResId = R.string.transfer_summary_title;
        if(getResources().getBoolean(R.bool.use_alternative_summary_title)) {
            messageResId = R.string.transfer_summary_title_alternative;
        }
        setActionBarTitleRes(messageResId);
        hideIcons();
        if(showHomeOption && messagesRestoreCompleted) {
            disableMessagingComponents();
        }
    }

    /**
     * Once the messages are restored the app gives up the messaging components, on API levels
     * above 19 (as ClientTransferStoppedSummaryActivity does).
     */
    final void disableMessagingComponents() {
        if (Build.VERSION.SDK_INT > 19) {
            mDefaultMessagingAppUtils.disableMessagingComponents();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("TransferSummaryView");
        try {
            // The background notification is cancelled by the same id it is posted with. If
            // restore finished while the activity was away, the action button is enabled again and
            // nextPending is cleared. Any exception in this block is swallowed.
            if (getResources().getBoolean(R.bool.background_notification_enabled)) {
                NotificationManager notiManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notiManager.cancel(12345);
                mLog.d(logTag, "onResume() : isMessageRestoreCompleted : " + restoredMessages + " : " +
                        totalMessages + " : " + messagesRestoreCompleted);
                if (messagesRestoreCompleted && this.actionButton != null) {
                    this.actionButton.setEnabled(true);
                    this.actionButton.invalidate();
                    nextPending = false;
                }
                notificationShown = false;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posting happens in onPause as well as in onStop, but both use the same id, so a second
        // post replaces the first rather than adding one.
        if (nextPending) {
            if (getResources().getBoolean(R.bool.background_notification_enabled)) {
                notificationShown = true;
                showBackgroundNotification();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No notification is posted when the activity is finishing, because there is no screen
        // left to return to.
        if (!isFinishing()) {
            if (nextPending) {
                if (getResources().getBoolean(R.bool.background_notification_enabled)) {
                    notificationShown = true;
                    showBackgroundNotification();
                }
            }
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();
        updateSettingsProgressImage();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.client_transfer_summary;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the Next button is handled; any other view id does nothing here.
        if (i == R.id.aP) {
            if (getResources().getBoolean(
                    R.bool.finish_transfer_on_next)) {
                // The work runs off the UI thread. A RemoteException from userFinished is logged,
                // and the connection check still runs afterwards.
                if (!isOtgModeActive() && getResources().getBoolean(R.bool.reconnect_wifi_on_next)) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (transferService != null) {
                                try {
                                    transferService.userFinished();
                                } catch (RemoteException e) {
                                    mLog.d(logTag, "Error mServiceInterface.userFinished()", e);
                                }
                            }
                            checkConnectionWarning(mAutoConnectionHandler, true, false);
                        }
                    }).start();
                }
            }
            InAppFeedbackAsyncTask task = new InAppFeedbackAsyncTask
                    (mLog, getApplicationContext(), mPreferencesEndPoint, 0);
            // The feedback task counts as launched from the notification only when this instance
            // came from it and summaryAdapter is null.
            task.launchedFromNotification = summaryAdapter == null && backgroundNotified;
            task.execute(mMobileContentTransfer);
        }
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_TransferSummary";
    }

    private void showBackgroundNotification() {
        try {
            Context context = getApplicationContext();
            Bundle extras = new Bundle();
            // onCreate checks for this key to record that the app came back to the foreground.
            extras.putInt("app_in_background_notification", 12345);
            Intent i = new Intent(this, ClientTransferSummaryActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            // The intent is a MAIN/LAUNCHER intent with FLAG_ACTIVITY_NEW_TASK, which is needed
            // because it is started from a notification rather than from inside an activity.
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtras(extras);
            String channelId = context.getString(R.string.notification_channel_id);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The request code is the low 32 bits of the current time, so successive notifications
            // usually get different pending intents.
            PendingIntent startAppPendingIntent = PendingIntent.getActivity(context,
                    (int) (System.currentTimeMillis()), i, 0);
            // The channel is created only when the target SDK is at least O; the channel id string
            // also serves as its description.
            if (MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, this)) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.notification_channel_id));
                notificationManager.createNotificationChannel(channel);
            }
            String notificationText = getResources().getString(R.string.restore_running_in_background);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_large_icon);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setContentIntent(startAppPendingIntent).setTicker(notificationText);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setLargeIcon(icon);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            Notification notification = builder.build();
            // NotificationCompat 25 has no channel setter; the channel is put on the built notification.
            if (Build.VERSION.SDK_INT >= 26) {
                notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
            }
            // The same id 12345 is cancelled in onResume.
            notificationManager.notify(12345, notification);
            mLog.d(logTag, "isNotificationDisplayed = " + notificationShown);
            // This timestamp pairs with the app_back_to_fg value that onCreate records when the
            // user returns.
            setAdditionalValue("app_sent_to_bg",new java.text.SimpleDateFormat
                    ("MMM dd,yyyy HH:mm").format(new java.util.Date (System.currentTimeMillis())));
        } catch (Exception e) {
            // Any failure while building or posting the notification is logged and printed, and
            // the activity carries on.
            mLog.d(logTag, "Exception in Notification : "+e.getMessage());
            e.printStackTrace();
        }
    }
}
