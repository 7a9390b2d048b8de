/*
 * Summary screen shown after a transfer stops, which decides when the user may leave while SMS/MMS
 * restore may still be running. onCreate compares the restored SMS+MMS counters in the
 * "RESTORE_DETAILS" preferences with the completed file count of the "messages.sync" category, and
 * uses the result to enable or disable the Next button. A preference listener keeps the summary
 * statuses current and enables Next when message restore ends. A Next click either asks to stop
 * the restore or goes to ClientExitActivity. The flags nextEnabledOnCancel and cancelRequested
 * carry state between these paths.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.p2p.containers.ItemCategory;

import java.util.List;

import javax.inject.Inject;

public class ClientTransferStoppedSummaryActivity extends AbstractTransferSummaryActivity {
    private static String classNameTag = "ClientTransferStoppedSummaryActivity";

    protected static final String logTag = ClientTransferStoppedSummaryActivity.class.getSimpleName();

    public SharedPreferences restorePrefs;
    Button nextButton;
    private boolean stopRequested = false;

    /**
     * Read from the "stop_summary_type" extra and left at 0 without it; 205 and 225 count as a
     * user cancel, and 225 also starts the feedback task on Next.
     */
    public int summaryType = 0;

    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    private String restoreTotalKey;
    private SharedPreferences.OnSharedPreferenceChangeListener messageRestoreListener;
    int totalMessageCount = 0;
    /**
     * Preference keys of the restored SMS and MMS counters; the listener compares changed keys
     * against these.
     */
    String smsCountKey = "RESTORE_sms.sync_COUNT";
    String mmsCountKey = "RESTORE_mms.sync_COUNT";

    /**
     * True while Next is enabled although message restore is incomplete, so a click must confirm
     * the stop first. Cleared once the messages category reports its end.
     */
    boolean nextEnabledOnCancel = false;
    /**
     * Set when the user confirms the stop in the dialog, so the next click exits without asking
     * again.
     */
    boolean cancelRequested = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        restoreTotalKey = "RESTORE_sms.sync_TOTALCOUNT";
        if(extras != null){
            if(extras.containsKey("stop_summary_type")){
                summaryType = extras.getInt("stop_summary_type");
            }
        }

        setActionBarTitleRes(R.string.eQ);
        hideIcons();

        // get items counts
        List<ItemCategory> allCategories = mMobileContentTransfer.getCategoryList();
        List<ItemCategory> categories = mMobileContentTransferUtils.filterCategories(allCategories);
        // Only a category named "messages.sync" sets the count, and a later match overwrites an
        // earlier one. Without a match the count stays 0, which takes the "restore complete"
        // branch below.
        for (ItemCategory itemCategory : categories) {
            if ("messages.sync".equals(itemCategory.getName())) {
                totalMessageCount =itemCategory.getCompletedFiles();
            }
        }

        // prepare NEXT button state and finally set button state at the end
        restorePrefs = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        if (restorePrefs == null) {
            mLog.d(logTag, "Can not access shared preferences");
        }

        nextButton = (Button) findViewById(R.id.aP);
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        mLog.d(logTag, "prepare NEXT button os=%d, totalMessagesTransferred=%d", sdkVersion, totalMessageCount);

        if (restoreTotalKey == null) {
            restoreTotalKey = "RESTORE_sms.sync_TOTALCOUNT";
        }
        // Missing counters default to -1 and missing totals to -2, so the log shows which keys
        // were absent.
        long smsCount = restorePrefs.getLong(smsCountKey, -1);
        long totalSmsCount = restorePrefs.getLong(restoreTotalKey, -2);
        mLog.d(logTag, "%s=%d, %s=%d", smsCountKey, smsCount, restoreTotalKey, totalSmsCount);

        // The key variable is reused, so from here on it names the MMS total.
        restoreTotalKey = "RESTORE_mms.sync_TOTALCOUNT";
        long mmsCount = restorePrefs.getLong(mmsCountKey, -1);
        long totalMmsCount = restorePrefs.getLong(restoreTotalKey, -2);
        mLog.d(logTag, "%s=%d, %s=%d", mmsCountKey, mmsCount, restoreTotalKey, totalMmsCount);

        String key = "RESTORE_ERROR";
        String sErr = restorePrefs.getString(key, "<sErr???>");
        mLog.d(logTag, "%s=%s", key, sErr);

        key = "RESTORE_EXCEPTION";
        String sExc = restorePrefs.getString(key, "<sExc???>");
        mLog.d(logTag, "%s=%s", key, sExc);

        nextButton = (Button) findViewById(R.id.aP);

        // disable this button until message restore is complete
        if (mmsCount <= 0) {
            mmsCount = 0;
        }
        if (smsCount <= 0) {
            smsCount = 0;
        }
        long totalRestoredThusFar = mmsCount + smsCount;
        mLog.d(logTag, "Total sum of restored (positive) SMS and MMS counters = %d",
                totalRestoredThusFar);

        // Example: 100 messages expected and 40 restored leaves restore incomplete. Summary type
        // 205 or 225 then enables Next in cancel mode, and any other type disables Next until the
        // listener sees the end of messages. No expected messages, or all of them restored, turns
        // messaging components off and enables Next.
        if (totalMessageCount > 0 && totalRestoredThusFar < totalMessageCount) {
            if (summaryType == 205
                    || summaryType == 225) {
                mLog.d(logTag, "User cancelled transfer - enabling next button totalRestoredThusFar:"
                        + totalRestoredThusFar);
                nextEnabledOnCancel = true;
                nextButton.setEnabled(true);
            } else {
                mLog.d(logTag, "Disabling next button - will enable after message restore is complete totalRestoredThusFar:"
                        + totalRestoredThusFar);
                nextButton.setEnabled(false);
            }
        } else {
            disableMessagingComponents();
            nextButton.setEnabled(true);
        }

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly; a local reference could be collected and stop receiving changes.
        restorePrefs = this.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        messageRestoreListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                mLog.d(logTag, "Shared pref key changed:Key=%s", key);
                // For call logs and contacts, the new counter is the progress and the inherited
                // completed count is the maximum. A zero counter leaves the status unchanged.
                if (key.equals("RESTORE_calllogs.sync_COUNT")
                        || key.equals("RESTORE_contacts.sync_COUNT")
                        ) {
                    int progress = 0;
                    int max = 0;
                    String categoryName = "";
                    progress = (int) sharedPreferences.getLong(key, 0);
                    if (key.equals("RESTORE_calllogs.sync_COUNT")) {
                        max = (int) completedCallLogs;
                        categoryName = "calllogs.sync";
                    } else {
                        max = (int) completedContacts;
                        categoryName = "contacts.sync";
                    }

                    if (progress > 0) {
                        setAdapterStatus(max, progress, categoryName);
                    }

                } else if (key.equals(smsCountKey)
                        || key.equals(mmsCountKey)
                        || key.equals("RESTORE_CATEGORY_NAME_END")
                        ) {
                    String categoryName = "messages.sync";
                    // Both counters default to -1, so with both missing the sum is -2 and falls to
                    // the "removed" log. With only one missing, for example SMS 30 and MMS absent,
                    // the progress is 29.
                    long SMSValue = sharedPreferences.getLong(smsCountKey, -1);
                    long MMSValue = sharedPreferences.getLong(mmsCountKey, -1);
                    int progress = (int) (SMSValue + MMSValue);
                    int max = totalMessageCount;

                    showOtgSourceErrorDialog();

                    // The end key holds the name of the category whose restore finished.
                    if (key.equals("RESTORE_CATEGORY_NAME_END")) {
                        String string = sharedPreferences.getString("RESTORE_CATEGORY_NAME_END", "");

                        // End of messages leaves cancel mode, so a later Next click goes straight
                        // to the exit screen.
                        if (string.equalsIgnoreCase("messages.sync")) {
                            // disable message restore flag
                            nextEnabledOnCancel = false;
                            // make sure next button is enabled for Android
                            disableMessagingComponents();nextButton.setEnabled(true);
                            setAdapterStatus(max, progress, categoryName);
                        } else if (string.equalsIgnoreCase("contacts.sync")) {
                            // A contacts end uses the stored contacts total as the maximum instead
                            // of the completed count.
                            max = (int) sharedPreferences.getLong("RESTORE_contacts.sync_TOTALCOUNT", 0);
                            progress = (int) sharedPreferences.getLong("RESTORE_contacts.sync_COUNT", 0);
                            setAdapterStatus(max, progress, "contacts.sync");
                        }
                    } else if (progress >= 0) {
                        setAdapterStatus(max, progress, categoryName);
                    } else {
                        mLog.d(logTag, "Shared pref does not exist, possibly removed:Key=%s", key);
                    }
                }
            }
        };
        restorePrefs.registerOnSharedPreferenceChangeListener(messageRestoreListener);

        registerCategoryStatusListener();
    }

    @Override
    protected final void initViews() {
        super.initViews();

        // useAlternateLabel decides which of the two header strings is shown.
        if (useAlternateLabel()) {
            headerText.setText(R.string.bp);
        }
        else {
            headerText.setText(R.string.bj);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.j;
    }

    @Override
    public void onClick(View v) {
        // Order matters here: in cancel mode a click shows the dialog, or exits if a stop is
        // already confirmed. Summary type 225 then always starts the feedback task and returns.
        // Otherwise the click exits only outside cancel mode.
        if (v.getId() == R.id.aP) {
            if(nextEnabledOnCancel){
                if(!cancelRequested) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String title = getString(R.string.fC);
                            // Counters are read again at click time, so the estimate reflects
                            // progress made since onCreate.
                            long smsCount = restorePrefs.getLong(smsCountKey, -1);
                            long mmsCount = restorePrefs.getLong(mmsCountKey, -1);
                            smsCount = smsCount <= 0 ? 0 : smsCount;
                            mmsCount = mmsCount <= 0 ? 0 : mmsCount;
                            long totalRestoredThusFar = smsCount + mmsCount;
                            long totalNumberofRemainingMessages = totalMessageCount - totalRestoredThusFar;
                            StringBuilder timeRemainingSb = new StringBuilder();
                            // The remaining count is divided by 600 using integer division, with a
                            // floor of 1; 1500 remaining gives 2, while 300 or a non-positive
                            // remainder gives 1. The plural resource is chosen only when the
                            // quotient exceeds 1.
                            timeRemainingSb.append(String.valueOf(totalNumberofRemainingMessages > 0 ? totalNumberofRemainingMessages / 600 <= 0 ? 1 : totalNumberofRemainingMessages / 600 : 1));
                            timeRemainingSb.append(totalNumberofRemainingMessages / 600 > 1 ? getResources().getString(R.string.em) : getResources().getString(R.string.el));
                            String message = getString(R.string.gs, timeRemainingSb);
                            String positiveText = getString(R.string.eC);
                            String negativeText = getString(R.string.ew);

                            DialogDetails details = new DialogDetails(ClientTransferStoppedSummaryActivity.this, MessageType.INFORMATION, title, message, positiveText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive choice only dismisses the dialog, and message
                                    // restore keeps running.
                                    dialog.cancel();
                                }
                            }, negativeText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is set before the background stop, so another click
                                    // during it exits directly.
                                    cancelRequested=true;
                                    mLog.d(logTag, "Stopping the restore Service  ");
                                    // The remote cancel runs on a new thread rather than the
                                    // dialog callback. If transferService is null, only the flag
                                    // changes.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (transferService != null) {
                                                    mLog.d(logTag, "Sending cancelMessageRestore");
                                                    transferService.cancelMessageRestore(1);
                                                    disableMessagingComponents();
                                                    startActivityAndFinish(ClientExitActivity.class);
                                                }
                                            } catch (android.os.RemoteException re) {
                                                // A remote failure is only logged; the screen stays
                                                // open with cancelRequested already set.
                                                mLog.d(logTag, "Exception in cancelTransfer");
                                            }
                                        }
                                    }).start();
                                    dialog.cancel();
                                }
                            });
                            details.setIconEnabled(false);
                            details.setHandled(true);
                            AlertDialogUtil.showDetails(details, mDialogFactory);
                        }
                    });
                }else{
                    mLog.d(logTag, "Stopping the restore Service  ");
                    startActivityAndFinish(ClientExitActivity.class);
                }
            }
            if (summaryType == 225) {
                // Type 225 starts the feedback task and returns, so this path never starts the
                // exit activity itself.
                new InAppFeedbackAsyncTask(mLog, getApplicationContext(), mPreferencesEndPoint, 0)
                        .execute(new MobileContentTransfer[]{mMobileContentTransfer});
                return;
            }
            if(!nextEnabledOnCancel)
                startActivityAndFinish(ClientExitActivity.class);
        }
    }

    @Override
    protected final Object getLogTag() {
        // A fixed tag, separate from logTag, which is used for the mLog calls.
        return "MCT_TransferSummaryStopped";
    }

    /**
     * Disables the messaging components on API levels above 19.
     */
    final void disableMessagingComponents() {
        // Only API levels above 19 (SDK_INT greater than 19) switch the messaging components off;
        // on older levels this does nothing.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            mDefaultMessagingAppUtils.disableMessagingComponents();
        }
    }

}
