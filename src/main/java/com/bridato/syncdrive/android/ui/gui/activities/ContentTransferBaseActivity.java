/*
 * Provides shared behaviour for the content-transfer screens: on create it reads the transfer
 * service objects from MctLauncherWrapper, registers a local status receiver and an exit receiver,
 * and installs a custom action bar. Each activity keeps one progress dialog that is dismissed in
 * onStop and rebuilt in onResume from the static progressMessage, so the text can carry over from
 * one screen to the next. Status events and many helper methods write timings, device, network and
 * consent values into the data-collection record, which uploadDataCollection later hands to
 * DataCollectorHandler. OTG state found in connectToService steers speed caps, battery thresholds,
 * category filtering and a full app restart when the USB device goes away. The static fields are
 * shared by every instance in the process, so they outlive the activity that set them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.mtp.MtpDevice;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.IDataCollectorConstants;
import com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.BatteryLevelManager;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.android.ui.launcher.ClientInventoryReceiver;
import com.minonia.mct.android.ui.launcher.StatusObserver;
import com.minonia.mct.android.ui.launcher.StatusUpdateReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Errors;
import com.minonia.p2p.containers.datacollector.Marketing;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONObject;

public abstract class ContentTransferBaseActivity extends RootActivity implements
        Constants, ErrorListener, IDataCollectorConstants, StatusObserver,
        MtpClient.Listener {

    public static final String           LOG_TAG                    = ContentTransferBaseActivity.class.getSimpleName();
    /**
     * Shared by all activities. getSpeedCaps sets its cap and seeds it with one sample, and the
     * bytes-per-second value it then reports is passed to the transfer service through
     * reportServiceSpeed.
     */
    public        static WireStatistic wireStatistic              = new WireStatistic();
    public        static long          initialEta                 = 0;
    /**
     * Set by pingPeer from the service's isActive result and kept between calls, so a failed ping
     * leaves the last known value in place.
     */
    protected static boolean           restoreInProgress          = false;
    protected static boolean           httpsUsed                  = false;
    /**
     * Loaded from boolean resources only in the two-argument onCreate. Until an activity goes
     * through that path, both flags stay false and every OTG check in this class answers false.
     */
    public static  boolean             otgSupported               = false;
    protected static boolean           otgTargetEnabled           = false;
    protected static boolean           activeTransferFlag         = false;
    protected static boolean           wifiTransferFlag           = false;
    protected static boolean           otgTransferFlag            = false;
    public static  boolean             fileShareActive            = false;
    protected static boolean           marketingUploaded          = false;
    /**
     * Filled by the download runnable that downloadSourceInfo starts and joins. getSpeedCaps reads
     * it to compare link speeds, and because it is static it stays set for later screens.
     */
    public static  SourceInfo          sourceInfo                 = null;
    /**
     * Set through setAccessPoint and handed to the auto-connection handler in
     * reconnectBlacklistedNetwork when Wi-Fi settings are put back.
     */
    private static AccessPoint         accessPoint                = null;
    /**
     * Text of the dialog to rebuild on resume. It is static, so the next activity's onResume also
     * shows this message unless a dismiss has set it back to null first.
     */
    public static  String              progressMessage            = null;
    /**
     * Millisecond timestamps written by onStatusUpdate. Each duration it records is a difference
     * of two of these divided by 1000, which gives whole seconds.
     */
    private static long                selectionStartTime         = 0;
    private static long                pairingStartTime           = 0;
    private static long                scanStartTime              = 0;
    /**
     * Null whenever no dialog window is attached; pauseProgressDialog sets it to null after
     * dismissing, and the progress methods test it to pick between updating and showing.
     */
    public         ProgressDialog      progressDialog;
    /**
     * Counts of completed items copied from the matching categories in updateCategoryStats; they
     * keep their old values for categories with no matching content entry.
     */
    protected      long                completedMessages;
    public         long                completedCallLogs;
    public         long                completedContacts;
    /**
     * Inflated layout used as the dialog's content. Unlike progressDialog it is not cleared on
     * pause, so it can refer to the view of a dialog that is already gone.
     */
    View progressView;
    /**
     * Holds the custom dialog created by showWifiWarning for preferred-network status 1.
     */
    protected CustomAlertDialog alertDialog;
    @Inject
    protected NetworkValidator      mNetworkValidator;
    @Inject
    protected PreferencesEndPoint   mPreferencesEndPoint;
    @Inject
    protected SyncDrive             mSyncDrive;
    @Inject
    protected TelephonyState        mTelephonyState;
    @Inject
    protected TelephonyManager      mTelephonyManager;
    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;
    @Inject
    public MobileContentTransfer    mMobileContentTransfer;
    @Inject
    public MobileContentTransferUtils mMobileContentTransferUtils;
    @Inject
    public WifiManager mWifiManager;
    @Inject
    public WifiStatusProvider mWifiStatusProvider;
    @Inject
    public ConnectivityManager mConnectivityManager;
    @Inject
    public AutoConnectionHandler mAutoConnectionHandler;
    @Inject
    public RoutersList mRoutersList;
    @Inject
    public DataCollectionWrapper mDataCollectionWrapper;
    @Inject
    public DialogFactory mDialogFactory;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    /**
     * X position stored at ACTION_DOWN and compared with the position at ACTION_UP to detect a
     * horizontal swipe.
     */
    public float touchDownX;
    /**
     * Values shown by renderProgressView only while showCurrentProgress is true; they go both into
     * the two format strings and into the two progress bars.
     */
    private int currentProgress     = 0;
    private int overallProgress     = 0;
    private boolean             showCurrentProgress = false;
    /**
     * Created once per activity, registered in registerStatusReceiver and unregistered in
     * onDestroy, where its observer is also cleared.
     */
    private StatusUpdateReceiver statusReceiver;
    /**
     * Set in cleanupRestoreDetails, which creates the helper and closes it straight away.
     */
    IContactVcard contactVcard =null;
    /**
     * Both are read from MctLauncherWrapper in connectToService. Many methods test transferService
     * for null before use, since it is null until the service is available.
     */
    public TransferServiceRemoteInterface    transferService            = null;
    private ServiceConnection                serviceConnection          = null;
    private boolean                          serviceBound               = false;
    public MctLauncherWrapper                launcherWrapper            = null;
    /**
     * Cleared when the user picks try later in showTryLaterDialog.
     */
    protected boolean                        restoreRequired            = false;
    /**
     * Recomputed from scratch on every connectToService call. isOtgModeActive and
     * isOtgSourceActive report them only when the matching OTG resource flags are on.
     */
    private boolean                          otgModeActive              = false;
    private boolean                          otgSourceActive            = false;
    public boolean                           warningShown               = false;
    /**
     * Direction codes passed to onSwipe: 1 when the finger moves from right to left, 2 when it
     * moves from left to right.
     */
    public final int swipeLeftDirection  = 1;
    public final int swipeRightDirection = 2;
    /**
     * Minimum horizontal travel in pixels between touch down and touch up before a swipe is
     * reported; a move of 119 is ignored, 120 counts.
     */
    final int swipeMinDistance = 120;
    /**
     * Comma-terminated list of settings item names built by logSettingsCategory and copied into
     * the collection by updateCategoryStats. Logging wifi_settings then screen_settings gives
     * wifi_settings,screen_settings, with a trailing comma.
     */
    protected StringBuffer               settingsLog                = new StringBuffer();
    /**
     * Guards subscribeOtg and unsubscribeOtg so the listener is added and removed only once each;
     * otgListener keeps the exact object that was added.
     */
    protected boolean                    otgSubscribed              = false;
    protected MtpClient.Listener         otgListener                = null;
    /**
     * deviceRemoved is set on any removal event. otgDisconnectHandled makes handleOtgDisconnect
     * queue its restart at most once per activity instance.
     */
    protected boolean                    deviceRemoved              = false;
    protected boolean                    otgDisconnectHandled       = false;
    public int[] speedCaps = {102400};
    public String extraInfo = "";
    public boolean               cleanupDone  = false;

    /**
     * Static, so the access point chosen on one screen is the one any later activity reconnects to
     * in reconnectBlacklistedNetwork.
     */
    public static void setAccessPoint(AccessPoint ap) {
        accessPoint = ap;
    }

    @Override
    protected void onResume() {
        mLog.debug(getLogTag().toString(), "%s.onResume", getClass().getName());
        super.onResume();
        // Records the landing under the subclass's log tag; it pairs with recordPageLeaving in
        // onPause, so each visit to a page is bracketed by the two calls.
        mDataCollectionWrapper.getCollection().getPages().recordPageLanding(getLogTag().toString());
        // Brings back a dialog dropped in onStop, or one whose text was left in the static
        // progressMessage by another activity.
        resumeProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, matching the landing record written in onResume under the same
        // page name.
        mDataCollectionWrapper.getCollection().getPages().recordPageLeaving(getLogTag().toString());
    }

    /**
     * Each subclass supplies its tag. Its toString is used as the log tag, the page name for data
     * collection and the observer name, so a null return would make those calls throw.
     */
    protected abstract Object getLogTag();

    /**
     * Starts the target before finishing this activity. The intent comes from createIntentFor and
     * carries no extras or flags.
     */
    public final void startActivityAndFinish(Class target) {
        mLog.debug("ActivityTracer", "Starting activity %s from %s",
                target.toString(), this.toString());
        startActivity(createIntentFor(target));
        finish();

    }

    protected final Intent createIntentFor(Class target) {
        return new Intent(this, target);
    }

    /**
     * Stops the OTG manager before tearing down activities so no USB session outlives the process.
     * relaunchAndExit ends with System.exit, so nothing after this call runs.
     */
    public final void doRestartApp() {
        // The order matters: OTG is stopped first, then this activity is marked exiting and
        // finished, then services are shut down, and only then is the new task launched.
        mLog.debug(getLogTag().toString(), "ActivityTracer : doRestartApp()");

        if (isOtgModeActive()) {
            OTGManager.getInstance().exitApp();
        }
        finishAllActivities();
        SyncDrive.shutdown(this);
        relaunchAndExit();
    }

    /**
     * Same teardown as doRestartApp but without the relaunch, so the process keeps running after
     * this returns.
     */
    protected final void exitApp() {
        mLog.debug(getLogTag().toString(), "ActivityTracer : doExitApp()");

        if (isOtgModeActive()) {
            OTGManager.getInstance().exitApp();
        }
        finishAllActivities();
        SyncDrive.shutdown(this);
    }

    public final void setProgressMessage(String msg) {

        // Changes only the dialog's message, not the inflated progress view. A null message or a
        // missing dialog leaves both the dialog and progressMessage as they were.
        if (progressDialog != null && msg != null) {
            progressDialog.setMessage(msg);
            progressMessage = msg;
            mLog.debug(getLogTag().toString(), "progressDialog : setProgressMessage(str) : %s",
                    progressMessage);
        }
    }

    public void showProgressDialogById(int resId) {
        // Resolves the resource id to text and hands it to showProgressDialog, which replaces any
        // dialog already open.
        String str = getString(resId);
        if (str != null) {
            showProgressDialog(str);
        }
    }

    /**
     * Returns an empty string, never null, when Wi-Fi is not connected, so callers can call string
     * methods such as replace on the result.
     */
    public final String getWifiSsid() {
        if (mWifiStatusProvider.isWifiConnected()) {
            return mWifiStatusProvider.getCurrentSsid();
        } else {
            return "";
        }
    }

    protected final void restoreWifiConfig(Activity activity) {
        // Compares the SSID saved before the transfer with the current one. Only when they differ
        // does it forget the transfer networks, reconnect the saved access point and restore the
        // other saved networks, in that order.
        final boolean wasUsingPreconnectedWiFi = WifiDirectUtils
                .ssidsMatch(WifiDirectUtils.getPrevSsid(),
                        getWifiSsid());
        mLog.debug(LOG_TAG, "restoreWiFiConfig: wasUsingPreconnectedWiFi=%b",
                wasUsingPreconnectedWiFi);
        if (!wasUsingPreconnectedWiFi) {
            forgetWifiNetwork();
            reconnectBlacklistedNetwork();
            WifiDirectUtils.restoreNetworks(activity, mLog,mRoutersList);
        }
    }

    protected final void forgetWifiNetwork() {
        // Does nothing until connectToService has set mMobileContentTransfer, or when
        // MctLauncherWrapper returned null for it.
        if (mMobileContentTransfer != null) {
            mLog.debug(getLogTag().toString(),
                    "forgetCurrentWiFiNetworkIfWhiteListed() is called!");
            mMobileContentTransfer.forgetWhitelistedNetworks();
        }
    }

    protected final void reconnectBlacklistedNetwork() {
        if (mAutoConnectionHandler != null && accessPoint != null) {
            mLog.debug(getLogTag().toString(), "reconnecttBlackListedNetwork() is called!");
        }
        mAutoConnectionHandler.connectToAccessPoint(accessPoint);
    }

    public final void showProgressDialog(String msg) {
        mLog.debug(getLogTag().toString(), "progressDialog : showProgressDialog() : " + msg
                + " this.isFinishing() = " + this.isFinishing());
        // Any earlier dialog is dismissed first, so at most one is attached. This also sets
        // progressMessage to null; it is set again below only when a dialog is actually shown.
        dismissProgressDialog();
        // A finishing activity gets no dialog, so progressDialog and progressMessage both stay
        // null after this call.
        if (!this.isFinishing()) {

            // Creates an indeterminate, non-cancelable dialog with no title or message; its
            // content is replaced by the custom progress layout below.
            progressDialog = ProgressDialog.show(this, null, null, true,
                    false);
            progressView = getLayoutInflater().inflate(R.layout.progress_dialog,
                    null);
            // Fills the new view before it becomes the content view, which also uses up the
            // one-shot showCurrentProgress request.
            renderProgressView(msg);
            progressDialog.setContentView(progressView);
            // The back key does not close it; only dismissProgressDialog or pauseProgressDialog
            // removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressMessage = msg;
            mLog.debug(getLogTag().toString(), "progressDialog : showingDialog : "
                    + progressMessage);
        }

    }

    /**
     * These values take effect on the next renderProgressView call. showCurrentProgress is reset
     * after one render, so it must be set again before each update that should show the two bars.
     */
    public final void setCurrentAndOverallProgress(boolean showProgress,
            int currentProgress, int overallProgress) {
        mLog.debug(getLogTag().toString(), "progressDialog : showingDialog : setCurrentAndOverallProgress : "+showProgress +":"+currentProgress+":"+overallProgress);
        this.showCurrentProgress = showProgress;
        this.currentProgress = currentProgress;
        this.overallProgress = overallProgress;
    }

    private void renderProgressView(String msg) {

        if (progressView != null) {
            // Looks each view up by name through getIdentifier rather than by generated id, so the
            // progress_dialog layout must contain views with exactly these id names or the casts
            // and calls fail.
            ProgressBar pb = (ProgressBar) progressView
                    .findViewById(getResources().getIdentifier(
                            "mainProgressBar", "id", getPackageName()));
            // Tints the spinner drawable with the progress_indicator colour using MULTIPLY mode.
            pb.getIndeterminateDrawable()
                    .setColorFilter(
                            ContextCompat.getColor(this, R.color.progress_indicator),
                            PorterDuff.Mode.MULTIPLY);
            pb.setVisibility(ProgressBar.VISIBLE);

            TextView tv = (TextView) progressView
                    .findViewById(getResources().getIdentifier(
                            "progressDialogMessage", "id", getPackageName()));
            tv.setText(msg);
            tv.setTextColor(getResources().getColor(R.color.progress_message_text));


            TextView currentTextView = (TextView) progressView.findViewById(getResources().getIdentifier(
                    "currentTextView", "id", getPackageName()));
            ProgressBar currentProgressBar = (ProgressBar) progressView.findViewById(getResources().getIdentifier(
                    "currentProgressBar", "id", getPackageName()));
            TextView overallTextView = (TextView) progressView.findViewById(getResources().getIdentifier(
                    "overallTextView", "id", getPackageName()));
            ProgressBar overallProgressBar = (ProgressBar) progressView.findViewById(getResources().getIdentifier(
                    "overallProgressBar", "id", getPackageName()));

            // With showCurrentProgress true the two labelled bars replace the spinner; otherwise
            // all four views are GONE and the spinner stays visible. For example,
            // setCurrentAndOverallProgress(true, 40, 75) followed by an update shows bar values 40
            // and 75 in the two format strings.
            int visibility = showCurrentProgress ? ProgressBar.VISIBLE : ProgressBar.GONE;
            currentTextView.setVisibility(visibility);
            overallTextView.setVisibility(visibility);
            currentProgressBar.setVisibility(visibility);
            overallProgressBar.setVisibility(visibility);
            if(showCurrentProgress) {
                pb.setVisibility(ProgressBar.GONE);
                currentTextView.setText(String.format(getString(R.string.current_progress_format), String.valueOf(currentProgress)));
                overallTextView.setText(String.format(getString(R.string.overall_progress_format), String.valueOf(overallProgress)));
                currentProgressBar.setProgress(currentProgress);
                overallProgressBar.setProgress(overallProgress);
            }
            progressView.invalidate();
        }
        // The flag is reset even when progressView is null, so a render without a view still
        // consumes the request.
        this.showCurrentProgress = false;
    }

    public final void updateProgressDialogById(int resId) {
        // Resolves the resource id and either re-renders the open dialog or shows a new one with
        // that text.
        updateOrShowProgressDialog(getString(resId));
    }

    public final void updateOrShowProgressDialog(String msg) {
        mLog.debug(getLogTag().toString(), "progressDialog : updateOrShowProgressDialog() : "
                + msg);

        // Re-renders in place when both the dialog and its view exist, otherwise builds a new
        // dialog; either way progressMessage ends equal to msg.
        if (progressDialog != null && progressView != null) {
            if (progressView != null) {
                renderProgressView(msg);
            }
            progressMessage = msg;
            mLog.debug(getLogTag().toString(), "progressDialog : updateDialog : %s",
                    progressMessage);
        } else { // dialog or progress bar gone, show again
            // showProgressDialog sets progressMessage only when the activity is not finishing; the
            // assignment after it keeps the message for the next resume even then.
            showProgressDialog(msg);
            progressMessage = msg;
        }
    }

    /**
     * A dismiss also forgets the message, so onResume will not bring the dialog back.
     * pauseProgressDialog keeps the message for exactly that purpose.
     */
    public void dismissProgressDialog() {
        mLog.debug(getLogTag().toString(), "progressDialog : dismissProgressDialog() : ");
        // Removes the window the same way onStop does, then also forgets the text so no later
        // resume rebuilds it.
        pauseProgressDialog();
        progressMessage = null;
    }

    /**
     * Used from onStop: it drops the window to avoid leaking it across stop, but keeps
     * progressMessage so resumeProgressDialog can recreate it.
     */
    private void pauseProgressDialog() {
        if (progressDialog != null) {
            mLog.debug(getLogTag().toString(), "progressDialog : pauseProgressDialog() : ");
            // Hidden before being dismissed; the field is then set to null so later calls know
            // that no window is attached.
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The message is cleared before re-showing because showProgressDialog calls dismiss, which
     * would wipe it. The local copy keeps the text.
     */
    public final void resumeProgressDialog() {
        if (progressMessage != null) {
            String msg = progressMessage;
            mLog.debug(getLogTag().toString(),
                    "progressDialog : resumeProgressDialog() : %s",
                    progressMessage);
            progressMessage = null;
            if (progressDialog != null && progressView != null) { // still
                                                                  // visible,
                                                                  // recreate it
                                                                  // with the message
                dismissProgressDialog();
                showProgressDialog(msg);
            } else {
                // With no dialog attached, updateOrShowProgressDialog builds one and sets
                // progressMessage again from the saved copy.
                updateOrShowProgressDialog(msg);
            }
        } else {
            mLog.debug(getLogTag().toString(), "progressDialog : resumeProgressDialog() : ");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Initialized on every create, before connectToService reads the wrapper's static getters
        // further down.
        launcherWrapper = MctLauncherWrapper
                .initialize(getApplicationContext());
        // Gives the utilities the injected preferences before anything below reads them.
        Utilities.setPreferences(mPreferencesEndPoint);
        // An activity started without the is_app_entry_activity extra (false by default) finishes
        // at once when an exit is pending; the entry activity always registers its receivers and
        // sets up the action bar.
        if (!getIntent().getBooleanExtra("is_app_entry_activity",
            false)) {
            if (mApiConfigManager.isExitPending()) {
                // After finish the method continues to the action bar setup and connectToService
                // below, since there is no return here.
                finish();
            } else {
                registerStatusReceiver();
                registerExitReceiver();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setElevation(0f);
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        } else {
            registerStatusReceiver();
            registerExitReceiver();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0f);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Runs on every path and overrides the home-as-up settings made above with the custom
        // layout, so the action_bar_title view exists before setActionBarTitleRes looks it up.
        if (getSupportActionBar() != null){
            getSupportActionBar().setElevation(0f);
            getSupportActionBar().setDisplayOptions(
                        ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(
                        R.layout.custom_action_bar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setActionBarTitleRes(R.string.app_name);
        }

        // Called even when the activity is finishing; if the service interface is null here,
        // connectToService restarts the whole app.
        connectToService();
        // Clears leftover feedback values so they do not carry into this screen; a stored int of 0
        // is left alone, since only non-zero values trigger the removal.
        if (mPreferencesEndPoint.getInt("FEEDBACK_TYPE") != 0) {
            mPreferencesEndPoint.remove("FEEDBACK_TYPE");
        }
        if (mPreferencesEndPoint.getString(
                "FEEDBACK_BUNDLE_NAME") != null) {
            mPreferencesEndPoint.remove("FEEDBACK_BUNDLE_NAME");
        }
    }

    /**
     * Second start path that, unlike the one-argument onCreate, loads the OTG resource flags and
     * can announce startup. It does not check the entry-activity extra or set up the action bar.
     */
    protected void onCreate(Bundle savedInstanceState, boolean first) {
        super.onCreate(savedInstanceState);
        mLog.debug(getLogTag().toString(), "%s.onCreate(...,first=%b)", getClass().getName(),
                first);
        launcherWrapper = MctLauncherWrapper
                .initialize(getApplicationContext());
        otgSupported = getResources().getBoolean(R.bool.otg_supported);
        otgTargetEnabled = getResources().getBoolean(R.bool.otg_target_enabled);

        // With first true the state becomes STARTING and event 1 is broadcast through
        // MctUpdateBroadcast; otherwise the state becomes RUNNING, but only while the app is not
        // exiting.
        if (first){
            mApiConfigManager.setApplicationState(ApplicationState.STARTING);
            MctUpdateBroadcast.buildAndSendEvent(this, 1, null, null, null);
        }
        // An exiting app skips receiver registration and the service connection.
        if(!this.isExiting()) {
            if (!first){
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
            }
            registerStatusReceiver();
            registerExitReceiver();
            connectToService();
        }

    }

    @Override
    protected void onDestroy() {
        // Tears down in reverse of setup: OTG listener first, then the status receiver, with its
        // observer cleared so it stops calling back into this activity, then the exit receiver.
        unsubscribeOtg();
        if (statusReceiver != null) {
            MCTBroadcastManager.getInstance(this.getBaseContext()).unregisterReceiverLocal(statusReceiver);
            statusReceiver.setObserver((StatusObserver) null);
        }
        unregisterExitReceiver();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps progressMessage, so onResume of this or the next activity can show the same dialog
        // again.
        pauseProgressDialog();
    }

    /**
     * Registers the local status receiver. The receiver is reused across
     * calls, and every call registers it again with the same action filter.
     */
    private void registerStatusReceiver() {
        // Created only once per activity; the observer and logger are set again on every call.
        if (statusReceiver == null) {
            statusReceiver = new StatusUpdateReceiver();
        }
        statusReceiver.setObserver(this);
        statusReceiver.setLogger(mLog);
        MCTBroadcastManager.getInstance(this.getBaseContext()).registerReceiverLocal(statusReceiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
    }

    @Override
    public final void onStatusUpdate(int eventID, String descr, String filename,
            String extra) {
        mLog.debug(LOG_TAG, "TRIGGERED eventID=%d, descr=%s", eventID, descr);

        // Event 34 only stamps scanStartTime and returns; it opens the interval that event 6
        // closes.
        if (34 == eventID) {
            scanStartTime = System.currentTimeMillis();
            return;
        }

        if (6 == eventID) {
            // Event 6 closes the scan interval and opens the selection interval. With
            // scanStartTime at 10000 ms and now at 75500 ms, (75500 - 10000) / 1000 = 65 is stored
            // as content_scanning_time; integer division drops the extra 500 ms.
            final long deltaTimeSec = (System.currentTimeMillis() - scanStartTime) / 1000;
            selectionStartTime = System.currentTimeMillis();
            mDataCollectionWrapper.getCollection().getFunctionalDuration()
                    .putInt("content_scanning_time",
                            (int) (deltaTimeSec));
            mLog.debug(getLogTag().toString(), "%s, total time=%d", descr, (int) deltaTimeSec);
            try {

                // Pushes the whole collection as JSON to the transfer service so the service side
                // also holds the scan time. Any failure, including a null transferService, is
                // caught and only logged.
                transferService.storeDataCollection(mDataCollectionWrapper
                        .getCollection().toJson()
                        .toString());
            }
            catch (Exception e) {
                mLog.debug(getLogTag().toString(),
                        "Unable to reset data collection - no scanning time from source",
                        e.getMessage());
            }
            return;
        }

        if (3 == eventID) {
            // Event 3 stamps the start of pairing, which events 7 and 31 later close.
            pairingStartTime = System.currentTimeMillis();
            return;
        }

        if (7 == eventID
                || 31 == eventID) {
            // Events 7 and 31 end the pairing interval and restart the selection clock. Unlike
            // event 6, they do not push the collection to the service.
            selectionStartTime = System.currentTimeMillis();
            final long deltaTimeSec = (selectionStartTime - pairingStartTime) / 1000;
            mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt(
                    "device_pairing_time", (int) deltaTimeSec);
            mLog.debug(getLogTag().toString(), "%s(selection started), total time=%d", descr,
                    (int) deltaTimeSec);

        }

        else if (33 == eventID) {
            // Event 33 closes the selection interval opened by event 6, 7 or 31 and stores it as
            // content_selection_time.
            final long deltaTimeSec = (System.currentTimeMillis() - selectionStartTime) / 1000;
            mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt(
                    "content_selection_time", (int) deltaTimeSec);
            mLog.debug(getLogTag().toString(), "End Selection(%s), total time=%d", descr,
                    (int) deltaTimeSec);

        } else {
            // Every other event id is only logged and leaves the collection unchanged.
            mLog.debug(getLogTag().toString(),
                    "just recognize (no DC) eventID=%d, descr=%s", eventID, descr);
        }
    }

    @Override
    public final String getObserverName() {
        // Uses the same text as the log tag, so each subclass appears under its own name to the
        // receiver.
        return getLogTag().toString();
    }

    /**
     * Always false when the build has OTG switched off, whatever connectToService found.
     */
    public final boolean isOtgModeActive() {
        if (otgSupported) {
            mLog.debug(getLogTag().toString(), "isOTGModeActive()=%b", otgModeActive);
            return otgModeActive;
        } else {
            return false;
        }
    }

    public final boolean isOtgSourceActive() {
        // Needs both resource flags; with otg_supported on but otg_target_enabled off it reports
        // false even if connectToService set otgSourceActive.
        if (otgSupported && otgTargetEnabled) {
            return otgSourceActive;
        } else {
            return false;
        }
    }

    protected final void subscribeOtg() {
        if (otgSupported) {
            mLog.debug(getLogTag().toString(),
                    "ActivityTracer : %s,  OTG: doOTGSubscribe : %b",
                    getLocalClassName(), otgSubscribed);
            // Adds this activity as listener at most once until unsubscribeOtg runs, using the
            // object returned by OTGManager.initialize each time.
            if (!otgSubscribed) {
                otgSubscribed = true;
                // The reference is kept so that unsubscribeOtg removes exactly the object that was
                // added.
                otgListener = this;
                OTGManager.initialize(getApplicationContext(), mLog, null)
                        .addListener(otgListener);
                mLog.debug(getLogTag().toString(),
                        "ActivityTracer : %s,  OTG: addListener subscribed: %s",
                        getLocalClassName(), otgListener);
            }
        }
    }

    public final void unsubscribeOtg() {
        if (otgSupported) {
            mLog.debug(getLogTag().toString(),
                    "ActivityTracer : %s,  OTG: doOTGUnSubscribe : %b",
                    getLocalClassName(), otgSubscribed);
            // Does nothing when not subscribed, so onDestroy can call it on every activity
            // regardless of whether subscribeOtg ran.
            if (otgSubscribed) {
                otgSubscribed = false;
                OTGManager.initialize(getApplicationContext(), mLog, null)
                        .removeListener(otgListener);
                mLog.debug(
                        getLogTag().toString(),
                        "ActivityTracer : %s,  OTG: removeListener un-subscribed: %s",
                        getLocalClassName(), otgListener);
                otgListener = null;
            }
        }
    }

    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        mLog.debug(getLogTag().toString(), "ActivityTracer : %s, OTG:  deviceAdded %s",
                getLocalClassName(), device.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
        mLog.debug(getLogTag().toString(), "ActivityTracer : %s, OTG:  deviceRemoved %s",
                getLocalClassName(), device.getDeviceName());
        // Set for any removal; only in OTG mode does the method also release the manager and
        // restart the app.
        deviceRemoved = true;

        if (isOtgModeActive()) {
            OTGManager.getInstance().release();
            handleOtgDisconnect();
        }
    }

    @Override
    public void sourceModeStopped() {
    }

    @Override
    public void sourceModeStarted() {

    }

    protected void handleOtgDisconnect() {
        // Guarded so that a second removal event on this instance does not queue a second restart.
        if (!otgDisconnectHandled) {
            otgDisconnectHandled = true;
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise, so the restart always happens on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the activity is already finishing, although the guard flag
                    // above stays set.
                    if (!ContentTransferBaseActivity.this.isFinishing()) {
                        mLog.debug(
                                "ActivityTracer",
                                "Restart App : Otg Disconnect ");
                        doRestartApp();
                    }
                }
            });
        }
    }

    public final void connectToService() {
        mLog.debug(getLogTag().toString(), "connectToService() : class " + getLocalClassName());
        // Reads the service objects from static getters on MctLauncherWrapper, replacing whatever
        // these fields held before.
        mMobileContentTransfer = MctLauncherWrapper.getMobileContentTransfer();
        serviceConnection = MctLauncherWrapper.getServiceConnection();
        transferService = MctLauncherWrapper.getTransferServiceRemoteInterface();
        // Without a service interface, every activity except MctStartupActivity restarts the whole
        // app; doRestartApp does not return because it ends the process.
        if ((transferService == null)
                && !(this instanceof MctStartupActivity)) {
            mLog.debug(getLogTag().toString(),
                    "ActivityTracer : RESTART after process was terminated");
            doRestartApp();
        }
        mLog.debug(getLogTag().toString(),
                "connectToService() last isOTGModeActive=%b", otgModeActive);
        // Both flags are reset before detection, so a device that has gone since the last call
        // turns OTG mode off.
        otgModeActive = otgSourceActive = false;
        // OTG mode needs the resource flag, an SDK object and a device the SDK reports present;
        // source mode also needs the SDK to report the device ready.
        if (otgSupported
                && mMobileContentTransfer != null
                && mMobileContentTransfer.isOtgDevicePresent()) {
            UsbDevice device = OTGManager.findOtgDevice(getApplicationContext());
            if (device == null) {
                mLog.debug(LOG_TAG, "connectToService() - no device found");
                // The SDK reports a device but none is found on USB, so the manager's device is
                // cleared to null and both flags stay false.
                OTGManager.initialize(getApplicationContext(), mLog, null).setOtgDevice((UsbDevice) null);
            } else {
                mLog.debug(LOG_TAG, "connectToService() - device found: %s", device.getDeviceName());
                otgModeActive = true;
                if (mMobileContentTransfer.isOtgDeviceReady())
                    otgSourceActive = true;
            }
        }

        mLog.debug(getLogTag().toString(),
                "connectToService() now isOTGModeActive=%b", otgModeActive);

    }

    protected void onTransferReady() {

    }

    public final void setActionBarTitleRes(int resid) {
        // Sets the text on the action_bar_title view from the custom layout; when that layout is
        // not installed the view is null and nothing changes.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
            TextView actionBarTextView = (TextView) getWindow()
                    .getDecorView().findViewById(R.id.action_bar_title);
            if (actionBarTextView != null) {
                actionBarTextView.setText(resid);
                actionBarTextView.setGravity(Gravity.CENTER);
                actionBarTextView.setMaxLines(1);
                actionBarTextView.setTextColor(getResources().getColor(
                        R.color.action_bar_title_text));
            }
        }

    }

    public final void setActionBarTitle(CharSequence title) {
        // Same as setActionBarTitleRes, but with ready-made text instead of a resource id.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
            TextView actionBarTextView = (TextView) getWindow()
                    .getDecorView().findViewById(R.id.action_bar_title);
            if (actionBarTextView != null) {
                actionBarTextView.setText(title);
                actionBarTextView.setGravity(Gravity.CENTER);
                actionBarTextView.setMaxLines(1);
                actionBarTextView.setTextColor(getResources().getColor(
                        R.color.action_bar_title_text));
            }
        }

    }

    public final void setActionBarShadow(boolean visibleFlag) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(
                    getResources().getDimension(
                            R.dimen.action_bar_elevation));
        }
    }

    public final void hideIcons() {
        // Expects the custom action bar layout in the window; it hides both the left and the right
        // icon views.
        ImageView icon = (ImageView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_icon);
        icon.setVisibility(View.GONE);
        ImageView proimg = (ImageView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_right_icon);
        proimg.setVisibility(View.GONE);
    }

    public final void showTitleWithAction(String titleWithAction,
            int contentDesc, boolean clickImplicitly, boolean ishiddenTitle) {
        // Shows the text in the action view and puts the same text on the right text view while
        // keeping it INVISIBLE, so it takes space without showing; contentDesc is a string
        // resource id used as the accessibility description on both.
        hideIcons();
        TextView txt = (TextView) getWindow().getDecorView().findViewById(
                R.id.action_bar_action_text);
        TextView rightTxt = (TextView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_right_text);
        txt.setVisibility(View.VISIBLE);
        txt.setText(titleWithAction);
        txt.setContentDescription(getResources().getString(contentDesc));

        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLog.debug(getLogTag().toString(),
                        "showTitleWithAction Click Event");
            }
        });
        rightTxt.setVisibility(View.INVISIBLE);
        rightTxt.setText(titleWithAction);
        rightTxt.setContentDescription(getResources().getString(contentDesc));
    }

    protected void onServiceReady() {
    }

    protected static void onPreCreate() {
    }

    public final void showIconButton(int icon, boolean clickImplicitly,
            boolean ishidden) {
        // The left icon gets the drawable but stays INVISIBLE and keeps its space, while the right
        // icon shows the same drawable as both image and background.
        ImageView imgButton = (ImageView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_icon);
        imgButton.setVisibility(View.INVISIBLE);
        imgButton.setImageResource(icon);
        imgButton.setBackgroundResource(icon);

        ImageView proimgButton = (ImageView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_right_icon);
        proimgButton.setVisibility(View.VISIBLE);
        proimgButton.setImageResource(icon);
        proimgButton.setBackgroundResource(icon);
        proimgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLog.debug(getLogTag().toString(),
                        "showIconButton Click Event");
            }
        });
    }

    protected static void onPrepareDialogs() {
    }

    protected void onBeforeStart() {
    }

    public final void setActionBarIconListener() {
        // Attaches a listener to the left icon that only writes a log line.
        ImageView imgButton = (ImageView) getWindow().getDecorView()
                .findViewById(R.id.action_bar_icon);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLog.debug(getLogTag().toString(),
                        "showCustomActionBar Click Event");
            }
        });
    }

    protected final String getCategoryLabel(String categoryKey) {
        // Maps a category key to its display label, testing message keys first. Unknown keys give
        // the literal INVALID_KEY rather than null; for example mms.sync gives label_messages and
        // sound_profile_mute gives label_sound_profile_mute. A null key throws in
        // isMessageCategory.
        if (isMessageCategory(categoryKey))
            return getString(R.string.label_messages);
        else if ("contacts.sync".equals(categoryKey))
            return getString(R.string.label_contacts);
        else if ("calllogs.sync".equals(categoryKey))
            return getString(R.string.label_call_logs);
        else if ("photos.sync".equals(categoryKey))
            return getString(R.string.label_photos);
        else if ("videos.sync".equals(categoryKey))
            return getString(R.string.label_videos);
        else if ("music.sync".equals(categoryKey))
            return getString(R.string.label_music);
        else if ("document.sync".equals(categoryKey))
            return getString(R.string.label_documents);
        else if (isNonTransferrable(categoryKey))
            return getString(R.string.label_non_transferable);
        else if ("settings.sync".equals(categoryKey)
                || "settings_restore_failed".equals(categoryKey)
                || "custom_restore_settings".equals(categoryKey))
            return getString(R.string.label_settings);
        else if ("wallpaper_settings".equals(categoryKey))
            return getString(R.string.label_wallpaper_settings);
        else if ("ringtone_settings".equals(categoryKey))
            return getString(R.string.label_ringtone_settings);
        else if ("sound_settings".equals(categoryKey))
            return getString(R.string.label_sound_settings);
        else if ("screen_settings".equals(categoryKey))
            return getString(R.string.label_screen_settings);
        else if ("notification_settings".equals(categoryKey))
            return getString(R.string.label_notification_settings);
        else if ("Ringer_mode".equals(categoryKey))
            return getString(R.string.label_ringer_mode);
        else if ("media_volume".equals(categoryKey))
            return getString(R.string.label_media_volume);
        else if ("notification_volume".equals(categoryKey))
            return getString(R.string.label_notification_volume);
        else if ("ring_volume".equals(categoryKey))
            return getString(R.string.label_ring_volume);
        else if ("system_volume".equals(categoryKey))
            return getString(R.string.label_system_volume);
        else if ("voice_call_volume".equals(categoryKey))
            return getString(R.string.label_voice_call_volume);
        else if ("alarm_volume".equals(categoryKey))
            return getString(R.string.label_alarm_volume);
        else if ("sound_profile_on".equals(categoryKey))
            return getString(R.string.label_sound_profile_on);
        else if ("sound_profile_mute".equals(categoryKey))
            return getString(R.string.label_sound_profile_mute);
        else if ("sound_profile_vibrate".equals(categoryKey))
            return getString(R.string.label_sound_profile_vibrate);
        else if ("application_shortcuts.sync".equals(categoryKey))
            return getString(R.string.label_app_shortcuts);
        else
            return "INVALID_KEY";
    }

    protected final int getCategoryIcon(String categoryKey) {
        // Returns unchecked-icon drawable ids and 0 for unknown keys. Every settings key shares
        // one icon, and the three nonTransferrable keys share non_transferable.
        if (isMessageCategory(categoryKey))
            return R.drawable.messages_unchecked;
        else if ("contacts.sync".equals(categoryKey))
            return R.drawable.contacts_unchecked;
        else if (isNonTransferrable(categoryKey))
            return R.drawable.non_transferable;
        else if ("calllogs.sync".equals(categoryKey))
            return R.drawable.calllog_unchecked;
        else if ("photos.sync".equals(categoryKey))
            return R.drawable.photos_unchecked;
        else if ("videos.sync".equals(categoryKey))
            return R.drawable.videos_unchecked;
        else if ("music.sync".equals(categoryKey))
            return R.drawable.music_unchecked;
        else if ("document.sync".equals(categoryKey))
            return R.drawable.document_unchecked;
        else if (isSettingsCategory(categoryKey)) {
            return R.drawable.settings_unchecked;
        } else if ("application_shortcuts.sync".equals(categoryKey)) {
            return R.drawable.app_shortcuts;
        } else
            return 0;
    }

    protected final int getCategoryIconSelected(String categoryKey) {
        // Checked-state variant of getCategoryIcon; non_transferable and app_shortcuts are the
        // same in both states, and unknown keys again give 0.
        if (isMessageCategory(categoryKey))
            return R.drawable.messages_checked;
        else if ("contacts.sync".equals(categoryKey))
            return R.drawable.contacts_checked;
        else if (isNonTransferrable(categoryKey))
            return R.drawable.non_transferable;
        else if ("calllogs.sync".equals(categoryKey))
            return R.drawable.calllog_checked;
        else if ("photos.sync".equals(categoryKey))
            return R.drawable.photos_checked;
        else if ("videos.sync".equals(categoryKey))
            return R.drawable.videos_checked;
        else if ("music.sync".equals(categoryKey))
            return R.drawable.music_checked;
        else if ("document.sync".equals(categoryKey))
            return R.drawable.document_checked;
        else if (isSettingsCategory(categoryKey))
            return R.drawable.settings_checked;
        else if ("application_shortcuts.sync".equals(categoryKey)) {
            return R.drawable.app_shortcuts;
        } else
            return 0;
    }

    protected static boolean isNonTransferrable(String categoryKey) {
        // Exact, case-sensitive matches for the three nonTransferrable keys only; a null key
        // throws.
        return categoryKey.equals("contacts.sync.nonTransferrable")
                || categoryKey.equals("videos.sync.nonTransferrable")
                || categoryKey.equals("photos.sync.nonTransferrable");
    }

    private static boolean isSettingsCategory(String categoryKey) {
        // Covers the same 18 settings keys that getCategoryLabel maps to settings labels, so icons
        // and labels agree for these keys.
        return categoryKey.equals("settings.sync")
                || categoryKey.equals("settings_restore_failed")
                || categoryKey.equals("custom_restore_settings")
                || categoryKey.equals("wallpaper_settings")
                || categoryKey.equals("sound_settings")
                || categoryKey.equals("screen_settings")
                || categoryKey.equals("notification_settings")
                || categoryKey.equals("Ringer_mode")
                || categoryKey.equals("media_volume")
                || categoryKey.equals("notification_volume")
                || categoryKey.equals("ring_volume")
                || categoryKey.equals("system_volume")
                || categoryKey.equals("voice_call_volume")
                || categoryKey.equals("alarm_volume")
                || categoryKey.equals("sound_profile_on")
                || categoryKey.equals("sound_profile_mute")
                || categoryKey.equals("sound_profile_vibrate")
                || categoryKey.equals("ringtone_settings");
    }

    public final void recordLinkType(String value) {
        // Records link_type; a value of otg in any case also blanks the peer's identifiers through
        // applyDataCollectionSettingsOtg, which acts only in OTG source mode. A null value throws.
        mDataCollectionWrapper.getCollection().getNetworking()
                .putString("link_type", value);
        if (value.equalsIgnoreCase("otg")) {
            applyDataCollectionSettingsOtg();
        }

    }

    // setup common DC settings
    protected final void applyDataCollectionSettings() {
        // Caches the dc_path value first, even when data collection is turned off.
        MctUtils.setCachedValue(getResources().getString(
                R.string.dc_path));
        if (getResources().getBoolean(R.bool.data_collection_enabled)) {
            mLog.verbose(getLogTag().toString(), "Data collection is enabled");
            getResources().getString(R.string.dc_post_url);
            getResources().getString(R.string.dc_password);
            getResources().getString(R.string.dc_username);
            getResources().getString(R.string.dc_path);
            getResources().getString(R.string.dc_app_id);
            // Device info is populated with the manually entered number from preferences and the
            // current consent state.
            final String mdnFromPrefs = mPreferencesEndPoint
                    .getString("manual_mdn");
            DataCollectorHandler.populateDeviceInfo(this,
                    mDataCollectionWrapper.getCollection().getAccount(),
                    mdnFromPrefs, isDcUserConsent());

            mDataCollectionWrapper.getCollection().getNpValues()
                    .setTimezone(TimeZone.getDefault().getID());
            // LocationPopup and LocationServices start as false and na; isLocationEnabled later
            // overwrites LocationServices with on or off on API 28 and above.
            setAdditionalValue("mct_unified", String.valueOf(getResources()
                    .getBoolean(R.bool.mct_unified)));
            setAdditionalValue("device_id", getAndroidId());
            setAdditionalValue("LocationPopup", "false");
            setAdditionalValue("LocationServices", "na");
            setCarrierInfo();

            final NPValues npValues = mDataCollectionWrapper.getCollection().getNpValues();
            final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // The active id comes from the registered network and the carrier id from the SIM;
            // both are MCC+MNC strings from TelephonyManager and are empty when unavailable.
            npValues.setActiveCarrierId(tm.getNetworkOperator());
            npValues.setCarrierId(tm.getSimOperator());
            npValues.putValue("carrier", getString(R.string.carrier_name));
            mLog.debug(LOG_TAG, "applyDataCollectionDeviceInfo");
            mDataCollectionWrapper.getCollection().getDevice()
                    .putString("os", getOsName());
            mDataCollectionWrapper.getCollection().getDevice()
                    .putString("os_version", getOsVersion());
            mDataCollectionWrapper.getCollection().getDevice()
                    .putString("manufacturer", Build.MANUFACTURER);
            mDataCollectionWrapper.getCollection().getDevice()
                    .putString("model", Build.MODEL);
            mDataCollectionWrapper.getCollection().getFunctionalDuration()
                    .putString("device_model", Build.MODEL);
            mDataCollectionWrapper.getCollection().getFunctionalDuration()
                    .putString("device_os", getOsName());
            mDataCollectionWrapper.getCollection().getFunctionalDuration()
                    .putString("device_id", getAndroidId());
            final String crashStr = mUncaughtExceptionHelper
                    .getUncaughtException();
            // A stored uncaught crash adds error code 1003 once; the containsKey check keeps
            // repeated calls from counting it again.
            if (crashStr != null) {
                final Errors errors = mDataCollectionWrapper.getCollection()
                        .getErrors();
                if (!errors.getErrorCounts().containsKey(1003)) {
                    mLog.debug(getLogTag().toString(), "applyCrashError: %s", crashStr);
                    errors.recordError(1003);
                }
            }
            // Runs last, so the blanking of the peer's identifiers comes after the device info
            // above is populated.
            applyDataCollectionSettingsOtg();
        } else {
            mLog.verbose(getLogTag().toString(), "Data collection is disabled");
        }
    }

    public final void recordTransferMethod() {
        // Starts from FIXED_AP and changes to the OTG pairing type when either OTG mode or OTG
        // source mode is active; enabled Wi-Fi keeps FIXED_AP, so only OTG changes the value.
        AutomaticWifiDirect.TransferMethods transferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;
        if (isOtgModeActive()) {
            transferMethod = AutomaticWifiDirect.TransferMethods.MCT_PAIRING_TYPE_OTG;
        } else if (isOtgSourceActive()) {
            transferMethod = AutomaticWifiDirect.TransferMethods.MCT_PAIRING_TYPE_OTG;
        } else if (mWifiManager.isWifiEnabled()) {
            transferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;
        }
        setAdditionalValue("transfer_method",
                transferMethod.get());
        // A hotspot running on this device records HOTSPOT-T as the link type, replacing any
        // earlier value.
        if (mWifiStatusProvider.isWifiApOn()) {
            recordLinkType("HOTSPOT-T");
        }
    }

    public final void setSessionType(boolean isShare) {
        // Stores share when isShare is true and transfer otherwise.
        mDataCollectionWrapper.getCollection().getApplication()
                .putString("session_type", (isShare ? "share" : "transfer"));
    }

    protected final void applyWifiDataCollection() {
        // Skipped when data collection is off. The SSID is stored only with user consent and
        // without quotes, so a quoted "Home" becomes Home; link speed from WifiInfo, in Mbps, is
        // always stored. Any exception, such as a null connection info, is caught and logged.
        if (getResources().getBoolean(R.bool.data_collection_enabled)) {
            try {
                final WifiInfo info = mWifiManager.getConnectionInfo();

                String currentSSID = getWifiSsid();
                mLog.verbose(getLogTag().toString(),
                        "applyDataCollectionWifiSettings setting SSID LinkSpeed and Channel Width");
                if (isDcUserConsent()) {
                    mDataCollectionWrapper.getCollection().getNetworking()
                            .putString("ssid",
                                    currentSSID.replace("\"", ""));
                }
                mDataCollectionWrapper.getCollection().getNetworking()
                        .putInt("link_speed", info.getLinkSpeed());
                mDataCollectionWrapper.getCollection().getNetworking()
                        .putInt("channel_width", info.getRssi());
            } catch (Exception e) {
                mLog.debug(getLogTag().toString(), "applyDataCollectionWifiSettings", e);
            }
        }
    }

    protected final void recordOtgDataCollection() {
        mLog.verbose(getLogTag().toString(), "recordOTGDataCollection ");
        // Writes otg into both the otg section and the networking link_type, which also triggers
        // the source-mode blanking.
        mDataCollectionWrapper.getCollection().getOtg()
                .putString("link_type", "otg");
        recordLinkType("otg");
    }

    private void applyDataCollectionSettingsOtg() {
        // When this side is an OTG source, blanks the account identifiers and SSID in the updated
        // collection that holds the other side's values.
        if (isOtgSourceActive()) {
            mLog.verbose(getLogTag().toString(),
                    "reset iOS OTG mode Source Data Collection ");
            mDataCollectionWrapper.getUpdatedCollection().getAccount()
                    .putString("iccid", "");
            mDataCollectionWrapper.getUpdatedCollection().getAccount()
                    .putString("imei", "");
            mDataCollectionWrapper.getUpdatedCollection().getAccount()
                    .putString("imsi", "");
            mDataCollectionWrapper.getUpdatedCollection().getAccount()
                    .putString("msisdn", "");
            mDataCollectionWrapper.getUpdatedCollection().getNetworking()
                    .putString("ssid", "");
        }
    }

    public final String getCompatibilityVersion(){
        final String compatibilityVersion = getString(R.string.compatibility_version);
        mLog.debug(LOG_TAG, "Compatibility version is set to %s", compatibilityVersion);
        return compatibilityVersion;
    }

    private void setCarrierInfo() {
        // Exactly one client mode is set: predator wins over standalone, and unified is used when
        // neither flag is on.
        if (getResources().getBoolean(R.bool.client_mode_predator)) {
            mDataCollectionWrapper.getCollection().getNpValues()
                    .setClientModePredator();
        } else if (getResources().getBoolean(R.bool.client_mode_standalone)) {
            mDataCollectionWrapper.getCollection().getNpValues()
                    .setClientModeStandalone();
        } else {
            mDataCollectionWrapper.getCollection().getNpValues()
                    .setClientModeUnified();
        }

        // Stays an empty string when the package lookup fails, so both version entries are still
        // written.
        String packageVersion = "";
        try {
            packageVersion = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            mLog.debug(LOG_TAG, "Cannot retrieve version", e);
        }
        mLog.debug(LOG_TAG, "Data Collection Application version is %s", packageVersion);
        setAdditionalValue("version", packageVersion.toString());
        mDataCollectionWrapper.getCollection().getApplication()
                .putString("version", packageVersion.toString());
    }

    private String getSourceAppVersion() {
        // Reads the internalVersion meta-data entry of this package; returns n/a when there is no
        // meta-data, the entry is missing or empty, or the lookup fails.
        String packageVersion = "n/a";
        try {
            ApplicationInfo ai;
            ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            final Bundle aInfoBundle = ai.metaData;
            if (aInfoBundle != null) {
                packageVersion = aInfoBundle.getString("internalVersion");
                if (packageVersion == null || packageVersion.length() == 0) {
                    packageVersion = "n/a";
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            mLog.debug(LOG_TAG, "Cannot retrieve version", e);
        }
        return packageVersion;
    }

    private String getAndroidId() {
        // Returns null when reading the setting throws; callers then store that null as the
        // device_id value.
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            mLog.debug(LOG_TAG, "Cannot retrieve device Id", e);
            e.printStackTrace();
        }
        return deviceId;
    }

    protected static void onStartup() {
    }

    public final void showMessageDialog(String msg) {
        // Both are one-button information dialogs whose OK press never finishes activities.
        showConfigurableDialog(
                getString(R.string.message_dialog_title), msg, false);
    }

    public final void showInfoDialog(String title, String msg) {
        showConfigurableDialog(title, msg, false);
    }

    public final void showConfigurableDialog(String title, String text,
            final boolean activityFinishCheck) {
        // Nothing is shown while this activity is finishing; with activityFinishCheck true,
        // pressing OK ends the app through finishAllActivities.
        if(!isFinishing()) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activityFinishCheck) {
                        ContentTransferBaseActivity.this
                                .finishAllActivities();
                    }
                }
            };
            AlertDialogUtil.showAlert(MessageType.INFORMATION, mDialogFactory, this, title, text, null, null, this.getString(R.string.ok), onClickListener, null, false);
        }
    }

    protected final void checkFileShare() {
        // Acts at most once per pending flag: in file-share mode it stops inventory extraction and
        // stores the shared items with Mct instead; the flag is cleared whether or not file-share
        // mode applied.
        if (fileShareCheckPending) {
            if (SyncDriveApplication.fileShareContent != null
                    && SyncDriveApplication.fileShareContent
                    .isFileShareMode()) {
                mLog.debug(LOG_TAG, "checkForFileShare:");
                Mct.getInstance().stopInventoryExtraction();
                Mct.getInstance()
                        .storeFileShareInventory(
                                SyncDriveApplication.fileShareContent
                                        .getItemCollection());

            }
            fileShareCheckPending = false;
        }
    }

    public final void finishAllActivities() {
        mLog.debug(getLogTag().toString(),
                "ActivityTracer: %s.finishAllActivities: state=%s",
                getClass().getName(), mApiConfigManager.getApplicationState());
        mLog.debug(getLogTag().toString(),
                "stacktrace(for debug): %s", Log.getStackTraceString(new Exception()));
        // Sets the exiting flag and the EXITING state; only this activity is finished here.
        setExiting(true);
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        if (!isFinishing()) {
            finish();
        }
        // Only requests a collection; the runtime may ignore the request.
        Runtime.getRuntime().gc();

    }

    protected final void relaunchAndExit() {
        Context context = getBaseContext();
        String packageName = context.getPackageName();
        mLog.debug(getLogTag().toString(),
                "ActivityTracer: re-starting app %s", packageName);
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null for a package with no launcher activity. The
        // intent then starts in a fresh task through NEW_TASK with CLEAR_TASK before the process
        // ends with status 0.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        mLog.debug(getLogTag().toString(),
                "ActivityTracer: exiting current instance");
        System.exit(0);
    }

    @Override
    protected final boolean isRunningState(ApplicationState state) {
        // Every state counts as running for this family of activities.
        return true;
    }

    @Override
    protected final boolean shouldTrackOnResume() {
        // Page tracking here is done through recordPageLanding and recordPageLeaving, with
        // tracking on resume turned off and on pause turned on.
        return false;
    }

    @Override
    protected final boolean shouldTrackOnPause() {
        return true;
    }

    protected static String stripNonDigits(final String mdn) {
        // Returns null for null or empty input; otherwise removes every non-digit, so (555)
        // 123-4567 becomes 5551234567.
        if (TextUtils.isEmpty(mdn)) {
            return null;
        }
        return mdn.replaceAll("\\D+", "");
    }

    protected final boolean isValidNetwork(String configuredNetworkMode)
    {
        boolean isValidNetwork = false;
        // Roaming always yields false without asking the validator.
        if (!mTelephonyState.isRoaming())
        {
            isValidNetwork = mNetworkValidator.isValid(configuredNetworkMode);
        }
        else
        {
            mLog.debug(getLogTag().toString(), "isValidNetwork: Roaming, returning false");
        }
        mLog.debug(getLogTag().toString(), "isValidNetwork: %b", isValidNetwork);
        return isValidNetwork;
    }

    public final void onAutoConnectAttempt() {
        // Opens WarningActivity in a new task; NO_HISTORY keeps it off the back stack once left,
        // and CLEAR_TOP clears any activities above an existing instance of it.
        Intent popupIntent = new Intent(this, WarningActivity.class);
        popupIntent.putExtra("TITLE_FULL",
                getResources().getString(R.string.auto_connect_warning_title));
        popupIntent.putExtra("BODY_FULL",
                getResources().getString(R.string.auto_connect_warning_body));
        popupIntent
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(popupIntent);
    }

    public final void checkConnectionWarning(AutoConnectionHandler ach,
            boolean fromAb, boolean showWarning) {
        // Applies only on devices with telephony, with a handler and with the warning resource on.
        // updateAutoConnect then always runs; the warning appears only when fromAb is false,
        // showWarning is true and the handler reports a change.
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)
                && ach != null
                && getResources().getBoolean(
                        R.bool.auto_connect_warning_enabled)) {
            boolean changed = ach.updateAutoConnect(fromAb);
            if (!fromAb && showWarning) {
                if (changed) {
                    onAutoConnectAttempt();
                }
            }
        }
    }

    public final void setRemoteDataCollection() {
        try {
            if (transferService != null) {
                // In OTG mode the peer's data-collection JSON comes from OTGManager, otherwise
                // from the service with the argument 40000; a non-null string replaces the updated
                // collection.
                String dcStr = isOtgModeActive() ? OTGManager.getInstance()
                        .getSourceDcStatus() : transferService.getPeerDeviceDetails(40000);
                mLog.info(LOG_TAG, "setRemoteDataCollection() : %s", dcStr);
                if (dcStr != null) {
                    mDataCollectionWrapper.setUpdatedCollection(
                            new DataCollection(new JSONObject(
                                    dcStr)));
                }
            }
            // Keeps the hotspot link type the same in both records: a target hotspot here is
            // copied into the peer's record, otherwise a source hotspot reported by the peer is
            // copied here. Any error, such as a missing link_type, is caught and logged.
            if (mDataCollectionWrapper.getCollection().getNetworking()
                    .getString("link_type")
                    .contains("HOTSPOT-T")) { // target HS active
                mDataCollectionWrapper
                        .getUpdatedCollection().getNetworking()
                        .putString("link_type", "HOTSPOT-T");
            } else if (mDataCollectionWrapper.getUpdatedCollection()
                    .getNetworking().getString("link_type")
                    .contains("HOTSPOT-S")) { // source HS active
                mDataCollectionWrapper.getCollection().getNetworking()
                        .putString("link_type", "HOTSPOT-S");
            }
        } catch (Exception e) {
            mLog.debug(LOG_TAG, "ERROR setRemoteDataCollection()", e);
        }
    }

    public final int[] getSpeedCaps() {
        int[] capacities;
        // In OTG mode the cap is fixed and one chunk size of 102400 is returned; over Wi-Fi the
        // cap comes from the link speed and two sizes are returned.
        if (isOtgModeActive()) {
            wireStatistic.setSpeedCap(8738L);
            capacities = new int[]{102400};
        } else {
            WifiInfo wInfo = mWifiManager.getConnectionInfo();
            if (wInfo != null) {
                // Takes the larger of this side's link speed and the speed the sender reported for
                // the same SSID; local 72 and remote 150 give 150.
                int local_lnkspd = wInfo.getLinkSpeed();
                if (sourceInfo != null) {
                    int remote_lnkspd = sourceInfo
                            .getLinkSpeedForSSID(wInfo.getSSID());
                    mLog.debug(LOG_TAG,
                            "link_speed here=%d, other side reports link_speed=%d",
                            local_lnkspd, remote_lnkspd);
                    local_lnkspd = Math.max(local_lnkspd, remote_lnkspd);
                }
                // The cap and the single seed sample are the link speed times 8, so a speed of 150
                // gives 1200 for both.
                wireStatistic.setSpeedCap(local_lnkspd * 8);
                wireStatistic.add(1L, local_lnkspd * 8);
                // The estimate derived from that sample is handed to the service as its working
                // speed.
                reportServiceSpeed(wireStatistic.getBytesPerSecond());
                mLog.debug(LOG_TAG,
                        "initial cap=%d bytes/mls, speed=%d bytes/sec",
                        wireStatistic.getSpeedCap(),
                        wireStatistic.getBytesPerSecond());
            }
            capacities = new int[]{1048576, 3145728};
        }
        return capacities;
    }

    void reportServiceSpeed(long speed) {
        // Does nothing without a service; errors from the remote calls are logged and not
        // rethrown.
        if (transferService != null) {
            try {
                transferService.setBytesPerSecond(speed);
                mLog.debug(LOG_TAG,
                        "set perceived service speed=%d (bytes/sec)",
                        transferService.getBytesPerSecond());
            } catch (Exception e) {
                mLog.debug(LOG_TAG, "ERROR testBandWidth()", e);
            }
        }
    }

    /**
     * Runs off the UI thread because each ping is a blocking remote call: each size is timed into
     * wireStatistic, and the speed measured is reported to the service.
     */
    protected final void startPingTest(final int[] sizes) {
        new Thread(new ContentTransferBaseActivity$PingTestRunnable(this, sizes)).start();
    }

    boolean pingPeer(int size) {
        boolean result = true;
        // The probe is written to a temp file named from the current time and removed afterwards,
        // whether or not the fetch worked.
        File resultFile = new File(mMobileContentTransferUtils.getTempDirectory()
                .getAbsolutePath() + String.valueOf(System.currentTimeMillis()));
        try {
            transferService.fetchProbeFile(size, resultFile.getAbsolutePath());
            // On a failed fetch httpsUsed keeps its previous value, and the HTTPSAvailable value
            // written below reflects it either way.
            httpsUsed = transferService.isActive();
            mLog.debug(LOG_TAG, "PING succeeded. HTTPS was used=%b", httpsUsed);
        } catch (RemoteException e) {
            mLog.debug(LOG_TAG, "ERROR ping(%d)", e, size);
            result = false;
        }
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue("HTTPSAvailable", httpsUsed ? "true" : "false");
        if (resultFile.exists()) {
            resultFile.delete();
        }
        return result;
    }

    private static String getOriginLabel() {
        // Reports source or target from the role flag, used both in the record and in its log
        // lines.
        return isSourceRole ? "source" : "target";
    }

    protected final void uploadMarketingData(String sessionId,
            Boolean marketingClick, SourceInfo sourceInfo, String sessionIdType) {

        // Builds a marketing record for the session and sends it through
        // DataCollectorHandler.reportAnalytics.
        final Marketing marketing = new Marketing();
        marketing.setSessionId(sessionId);
        marketing.setOrigin(getOriginLabel());
        marketing.setDcPath(getString(R.string.dc_path));
        try {
            // Identifiers are added only with consent; API 26 and above use getImei, older
            // versions getDeviceId. Without the phone permission a SecurityException skips them
            // and only an error is logged.
            if (isDcUserConsent()) {
                marketing.putString("imei", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? mTelephonyManager.getImei() : mTelephonyManager.getDeviceId());
                marketing.putString("msisdn", mTelephonyManager.getLine1Number());
            }
        } catch (SecurityException e) {
            mLog.error(
                    LOG_TAG,
                    "unable to set marketing table with device info on origin=%s",
                    getOriginLabel());
        }
        marketing.setMarketingClick(marketingClick);
        marketing.putString("source_app_ver", getSourceAppVersion());
        marketing.putString("source_manufacturer", Build.MANUFACTURER);
        marketing.putString("source_model", Build.MODEL);
        marketing.putString("source_os", "android");
        marketing.putString("session_id_type", sessionIdType);

        // Target version and OS come from the sourceInfo argument, which hides the static field of
        // the same name here.
        if (sourceInfo != null) {
            marketing.putString("target_app_ver",
                    sourceInfo.getInternalVersion());
            marketing.putString("target_os", sourceInfo.getOs());
        }
        mLog.debug(LOG_TAG,
                "about to upload session_id=%s, marketing click=%s from %s",
                sessionId, marketingClick.toString(), getOriginLabel());
        // Set before the handler is created, so it marks that an upload was started, not that it
        // finished.
        marketingUploaded = true;
        new DataCollectorHandler(mLog, "MCTMarketing", marketing,
                getApplicationContext(), mInstrumentationManager).reportAnalytics();
    }

    public final void uploadDataCollection() {
        // Stamps the end and upload dates on the local record, then passes the local and peer
        // records and the resource-configured endpoint values to
        // DataCollectorHandler.prepareCrashUpload.
        final Date end_date = new Date();
        mLog.debug(getLogTag().toString(),
                "uploading data Collection. local end_date=%s", end_date);
        String dc_path = getString(R.string.dc_path);
        String post_url = getString(R.string.dc_post_url);
        String dc_username = getString(R.string.dc_username);
        String dc_password = getString(R.string.dc_password);
        mDataCollectionWrapper.getCollection().getApplication()
                .setTransferEnd(end_date);
        mDataCollectionWrapper.getCollection().getApplication()
                .setUploadDate(new Date());
        new DataCollectorHandler(mLog, "", dc_path, mDataCollectionWrapper.getCollection(),
                mDataCollectionWrapper.getUpdatedCollection(), getApplicationContext(),
                post_url, dc_password, dc_username, mInstrumentationManager, mUncaughtExceptionHelper)
                .prepareCrashUpload();
    }

    public final void setAdditionalValue(String key, String value) {
        // Silently ignores the value when the wrapper, collection or NP values section is missing,
        // so it can be called before setup is complete.
        if(mDataCollectionWrapper==null || mDataCollectionWrapper.getCollection()==null || mDataCollectionWrapper.getCollection().getNpValues()==null)
            return;
        mLog.debug(getLogTag().toString(),
                "setAdditionalValues key=%s, value=%s", key, value);
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue(key, value);
    }

    public final void updateCategoryStats() {
        long totalBytes = 0;
        // For each category from the SDK, finds the first content entry whose name equals the raw
        // key, the plain title or the numbered title, then stops at that match.
        for (ItemCategory itemCategory : mMobileContentTransferUtils.getCategories(mMobileContentTransfer.getCategoryList()))
        {
            for (Content mc : mDataCollectionWrapper.getCollection().getContents().getContents())
            {
                if (mc.getString("name").equals(itemCategory.getName())
                        || mc.getString("name").equals(getCategoryTitle(itemCategory.getName(),false))
                        || mc.getString("name").equals(getCategoryTitle(itemCategory.getName(), true)))
                {
                    mLog.verbose(LOG_TAG, "setting values for category name: %s", mc.getString("name"));
                    mc.putLong("transferred_bytes", itemCategory.getCompletedBytes());
                    mc.putInt("transferred_items", itemCategory.getCompletedFiles());
                    // Failed counts are totals minus completed; 120 files with 100 completed give
                    // failed_items 20.
                    mc.putInt("failed_items", (itemCategory.getTotalFiles() - itemCategory.getCompletedFiles()));
                    mc.putLong("failed_bytes", (itemCategory.getTotalBytes() - itemCategory.getCompletedBytes()));
                    // Only categories with a matching content entry add to transferred_payload.
                    totalBytes = totalBytes + itemCategory.getCompletedBytes();
                    mLog.verbose(LOG_TAG, "Updated final content object %s",mc.toString());
                    if ("messages.sync".equals(itemCategory.getName()))
                    {
                        completedMessages = itemCategory.getCompletedFiles();
                    }
                    else if ("calllogs.sync".equals(itemCategory.getName()))
                    {
                        completedCallLogs = itemCategory.getCompletedFiles();
                    }
                    else if ("contacts.sync".equals(itemCategory.getName()))
                    {
                        completedContacts = itemCategory.getCompletedFiles();
                    }
                    break;
                }
            }
        }
        mDataCollectionWrapper.getCollection().getFunctionalDuration().putLong("transferred_payload", totalBytes);
        // The settings value is written only when at least one settings item was logged.
        if(settingsLog!=null && settingsLog.length()>0)
            mDataCollectionWrapper.getCollection().getNpValues().putValue("settings", settingsLog.toString());
    }

    protected final void logSettingsCategory(String itemName) {
        // Matches any name containing settings, case-sensitive, such as wifi_settings; repeated
        // names are appended again.
        if (itemName.contains("settings")) {
            settingsLog.append(itemName);
            settingsLog.append(",");
        }
    }

    public final void writeSpecialLog(String text) {
        // Appends one line to a file at a relative path only while debug logging is on; IO errors
        // are printed and ignored, and the writer is closed in finally.
        if (mLog.isDebugEnabled()) {
            File logFile = new File("sdcard/speciallog.txt");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            BufferedWriter buffWriter = null;
            try {
                buffWriter = new BufferedWriter(new FileWriter(logFile, true));
                buffWriter.append(text);
                buffWriter.newLine();
                buffWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (buffWriter != null) {
                    try {
                        buffWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private String getCategoryTitle(String title, boolean setNumbering) {
        // Returns the display titles used to match content entries. setNumbering appends
        // title_suffix after a space, but only for message and call log keys; unknown keys return
        // INVALID_KEY followed by the key.
        if (isMessageCategory(title))
            return (setNumbering ? getString(R.string.title_messages) + " "
                    + getString(R.string.title_suffix)
                    : getString(R.string.title_messages));
        else if ("contacts.sync".equals(title))
            return getString(R.string.title_contacts);
        else if ("calllogs.sync".equals(title))
            return (setNumbering ? getString(R.string.title_call_logs) + " "
                    + getString(R.string.title_suffix)
                    : getString(R.string.title_call_logs));
        else if ("photos.sync".equals(title))
            return getString(R.string.title_photos);
        else if ("videos.sync".equals(title))
            return getString(R.string.title_videos);
        else if ("music.sync".equals(title))
            return getString(R.string.title_music);
        else if ("document.sync".equals(title))
            return getString(R.string.title_documents);
        else if ("contacts.sync.nonTransferrable".equals(title)) {
            return getString(R.string.title_contacts_non_transferable);
        }else if(title.equals("settings.sync")){
            return getString(R.string.label_settings);
        }else if(title.equals("application_shortcuts.sync")){
            return getString(R.string.label_app_shortcuts);
        }

        else if (title
                        .equals("applications")) {
            return getString(R.string.title_applications);
        } else if (title
                        .equals("wallpapers")) {
            return getString(R.string.title_wallpapers);
        } else if (title
                        .equals("ringtones")) {
            return getString(R.string.title_ringtones);
        } else if (title
                        .equals("bookmarks")) {
            return getString(R.string.title_bookmarks);
        } else if (title
                        .equals("userdictionary")) {
            return getString(R.string.title_user_dictionary);
        } else if (title
                        .equals("wifi")) {
            return getString(R.string.title_wifi);
        } else {
            return "INVALID_KEY " + title;
        }
    }

    protected static String truncate(String s) {
        // Strings over 25 characters become their first 25 plus ..., 28 characters in all; null
        // and shorter strings pass through unchanged.
        if (s != null && s.length()>25)
            s = s.substring(0, 25) + "...";
        return s;
    }

    protected final boolean hasPendingItems() {
        // True when the SDK reports at least one failed item; false when there is no SDK object.
        return mMobileContentTransfer != null
                && !mMobileContentTransfer.getFailedItems().isEmpty();
    }

    public final SourceInfo downloadSourceInfo(final String host,
            final int port, String pin, String method, String siteID) {
        SourceInfo info;
        try {
            // Registers the peer with the service (pair method and site id, then host, port and
            // the p2p_use_https flag), sets the session key from the PIN, then waits for a thread
            // that fills the static sourceInfo.
            mLog.debug(LOG_TAG,
                    "downloadSourceInfo: ip=%s, port=%d, ver=%s", host,
                    port, method);
            writeSpecialLog("downloadSourceInfo: ip=" + host + " port=" + port
                    + " version=" + method);
            if (transferService != null) {
                if (!TextUtils.isEmpty(method))
                    transferService.putPair(method, siteID);

                if (!TextUtils.isEmpty(host))
                    transferService.registerPeer(
                            "p2p",
                            host, port, getResources().getBoolean(R.bool.p2p_use_https));
            }
            if (pin != null && pin.length() > 0 && transferService != null) {
                transferService.setSessionKey(pin);
            }
            // The started thread is joined at once, so this call blocks until the sender's info is read.
            Thread process = new Thread(new ContentTransferBaseActivity$DownloadSourceInfoRunnable(this));

            // Maximum priority affects only how the new thread is scheduled; the calling thread
            // waits in join either way.
            process.setPriority(Thread.MAX_PRIORITY);
            process.start();
            try {
                process.join();
            } catch (InterruptedException ie) {
            }
            // A sender with an empty compatibility version gets a fixed default one; a null
            // sourceInfo is returned as null.
            if ((sourceInfo != null)
                    && (sourceInfo.getCompatibilityVersion().length() == 0)) {
                sourceInfo
                        .setCompatibilityVersion("14.3.0.0");
            }
            info = sourceInfo;
        } catch (Exception e) {
            // Any exception records error 202 and returns a new, empty SourceInfo instead of null.
            mDataCollectionWrapper.getCollection().getErrors()
                    .recordError(202);
            mLog.debug(LOG_TAG, "ERROR (exception2), downloadSourceInfo()", e);
            e.printStackTrace();
            info = new SourceInfo();
        }
        return info;
    }

    protected final void showTryLaterDialog() {
        // Records try_later as true as soon as the dialog is built, whichever button is pressed
        // later.
        String msg_title = getResources().getString(R.string.try_later_title) ;
        String msg_body = getResources().getString(R.string.try_later_body);
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue("try_later", "true");
        DialogInterface.OnClickListener tryLaterListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                mLog.verbose(LOG_TAG,"Entered Try Later mode");
                // Choosing try later marks the device as pending restore and blanks the peer's
                // identifiers before saving the consent value and finishing.
                mDataCollectionWrapper.getCollection().getDevice()
                        .putString("device_status", "PENDING_RESTORE (try later)");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("iccid", "");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("imei", "");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("imsi", "");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("msisdn", "");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("mdn", "");
                mDataCollectionWrapper.getUpdatedCollection().getAccount()
                        .putString("account_id", "");
                // Overwrites the consent value; isDcUserConsent then treats try_later_consent as
                // no consent, since it is neither yes nor collect_data.
                saveUserConsent("dc_user_consent_allowed", "try_later_consent");
                restoreRequired = false;
                finish();
            }
        };


        DialogDetails tryLaterAlertDialog = new DialogDetails(
                this, MessageType.WARNING,
                msg_title, msg_body, getString(R.string.continue_label), null,
                getString(R.string.try_later_label), tryLaterListener);

        tryLaterAlertDialog.setPositiveListener(new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Continue also stores a value that isDcUserConsent reads as no consent, and only
                // closes the dialog.
                saveUserConsent("dc_user_consent_allowed", "dc_consent_page_2");
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = DialogFactory.createAlertDialog(tryLaterAlertDialog);
        alertDialog.setOwnerActivity(this);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keeps the dialog open on back
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        alertDialog.show();
    }

    public final void clearReminderFlags() {
        // Resets all three reminder values to false in the NP values section.
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue("try_later", "false");
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue("remind_me", "false");
        mDataCollectionWrapper.getCollection().getNpValues()
                .putValue("back_button", "false");
    }

    protected final void showTransferNotification(UsbDevice usbDevice) {

        try {
            // Builds a launch intent carrying the fixed id 1234 under remind_me_notification and,
            // if given, the USB device, then asks RestoreManager to show a notification; any
            // failure, such as a missing launch intent, is logged and swallowed.
            mLog.debug(LOG_TAG, "show_Notification");
            final String notificationTitle = getResources().getString(R.string.remind_me_notification_title);
            String applicationName = getResources().getString(R.string.app_name);
            Bundle bundle = new Bundle();
            int notificationId = 1234;
            bundle.putInt("remind_me_notification", notificationId);
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(this.getPackageName());
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (usbDevice != null) {
                mLog.debug(LOG_TAG, "Adding usb device to notification");
                launchIntent.putExtra("device", usbDevice);
            }

            launchIntent.putExtras(bundle);
            RestoreManager.showProgressNotification(getApplicationContext(), applicationName,
                    notificationTitle, 0, 0, true, launchIntent);
        } catch (Exception ee) {
            mLog.info(LOG_TAG, "Exception in Notification : ", ee);
        }
    }

    public final ArrayList<MctSelection> filterSelections(
            ArrayList<MctSelection> selections_in, QRCode.Os qrOs) {
        // Returns a new list of the allowed selections in their original order; null input gives
        // an empty list, never null.
        ArrayList<MctSelection> selections_out = new ArrayList<MctSelection>();
        if (selections_in != null) {
            for (MctSelection selection_in : selections_in) {
                if (isCategoryAllowed(selection_in.getKey(), qrOs)) {
                    selections_out.add(selection_in);
                }
            }
        }
        return selections_out;
    }

    protected final boolean isCategoryAllowed(String categoryName,
            QRCode.Os qrOs) {
        // Rules apply in order: a BlackBerry device drops messages, settings and call logs; a
        // ready OTG device allows only contacts, photos, call logs, messages, sms, mms and videos;
        // otherwise the peer OS decides. Null names, a null OS and unlisted OS values are allowed.
        if (categoryName != null) {

            if (isBlackBerryDevice()) {
                mLog.debug(LOG_TAG, "RIM target, filter category == %s",
                        categoryName);
                if (isMessageCategory(categoryName)
                        || "settings.sync"
                                .equals(categoryName)
                        || "calllogs.sync"
                                .equals(categoryName)) {
                    return false;
                }
            }

            // The OTG check comes before the OS switch, so with a ready device qrOs is ignored.
            if (OTGManager.initialize(getApplicationContext(), mLog, null)
                    .isOtgDeviceReady()) {

                if ("contacts.sync"
                        .equals(categoryName)
                        || "photos.sync"
                                .equals(categoryName)
                        || "calllogs.sync"
                                .equals(categoryName)
                        || "messages.sync"
                                .equals(categoryName)
                        || "sms.sync"
                                .equals(categoryName)
                        || "mms.sync"
                                .equals(categoryName)
                        || "videos.sync"
                                .equals(categoryName)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (qrOs != null) {
                    switch (qrOs) {
                    case android:
                        // Settings pass for Android peers only when the resource enables them and
                        // this is not a BlackBerry device.
                        if (getResources().getBoolean(
                                R.bool.settings_transfer_enabled)
                                && !isBlackBerryDevice() // Check for Blackberry
                                                         // restore
                                && "settings.sync"
                                        .equals(categoryName)) {
                            return true;
                        }

                        // Once the inventory is complete, messages and call logs are no longer
                        // allowed for Android peers: calllogs.sync returns false here but true
                        // before completion.
                        if (ClientInventoryReceiver.isInventoryComplete()) {
                            if (!isNonTransferrable(categoryName)
                                    && !isAppShortcutEnabled(categoryName)
                                    && !"contacts.sync"
                                            .equals(categoryName)
                                    && !"photos.sync"
                                            .equals(categoryName)
                                    && !"videos.sync"
                                            .equals(categoryName)
                                    && !"music.sync"
                                            .equals(categoryName)
                                    && !"document.sync"
                                            .equals(categoryName)) {
                                return false;
                            }
                        } else {
                            if (!isNonTransferrable(categoryName)
                                    && !isAppShortcutEnabled(categoryName)
                                    && !"contacts.sync"
                                            .equals(categoryName)
                                    && !isMessageCategory(categoryName)
                                    && !"calllogs.sync"
                                            .equals(categoryName)
                                    && !"photos.sync"
                                            .equals(categoryName)
                                    && !"videos.sync"
                                            .equals(categoryName)
                                    && !"music.sync"
                                            .equals(categoryName)
                                    && !"document.sync"
                                            .equals(categoryName)) {
                                return false;
                            }
                        }
                        return true;

                    case ios:
                        // iOS peers allow documents only in file-share mode; app shortcuts,
                        // settings, messages and call logs are always refused.
                        if (!isNonTransferrable(categoryName)
                                && !"contacts.sync"
                                        .equals(categoryName)
                                && !"photos.sync"
                                        .equals(categoryName)
                                && !"videos.sync"
                                        .equals(categoryName)
                                && !"music.sync"
                                        .equals(categoryName)
                                && !(FileShareContent.getInstance().isFileShareMode() && "document.sync"
                                        .equals(categoryName))) {
                            return false;
                        }

                        return true;
                    case windows:
                        // Windows and BlackBerry peers share one rule: documents are allowed,
                        // while messages, call logs, settings and app shortcuts are not.
                        if (!isNonTransferrable(categoryName)
                                && !"contacts.sync"
                                        .equals(categoryName)
                                && !"photos.sync"
                                        .equals(categoryName)
                                && !"videos.sync"
                                        .equals(categoryName)
                                && !"music.sync"
                                        .equals(categoryName)
                                && !"document.sync"
                                        .equals(categoryName)) {
                            return false;
                        }
                        return true;
                    case blackberry:
                        if (!isNonTransferrable(categoryName)
                                && !"contacts.sync"
                                        .equals(categoryName)
                                && !"photos.sync"
                                        .equals(categoryName)
                                && !"videos.sync"
                                        .equals(categoryName)
                                && !"music.sync"
                                        .equals(categoryName)
                                && !"document.sync"
                                        .equals(categoryName)) {
                            return false;
                        }

                        return true;
                    default:
                        return true;
                    }
                }
            }
        }
        return true;
    }

    protected static boolean isMessageCategory(String categoryName) {
        // Exact match on four keys, including mms.sync.attachments; a null name throws.
        return categoryName.equals("messages.sync")
                || categoryName.equals("sms.sync")
                || categoryName.equals("mms.sync")
                || categoryName.equals("mms.sync.attachments");
    }

    private boolean isAppShortcutEnabled(String categoryName) {
        // App shortcuts count as allowed only when the resource switch is on.
        return getResources().getBoolean(R.bool.app_shortcuts_enabled)
                && categoryName.equals("application_shortcuts.sync");
    }

    public final boolean isBulkCategory(String categoryName) {
        // Bulk means anything other than settings, contacts, call logs, message and
        // nonTransferrable keys; the first three checks ignore case but the message and
        // nonTransferrable checks do not. Null gives false.
        if (categoryName != null) {
            return !categoryName.equalsIgnoreCase("settings.sync")
                    && !categoryName.equalsIgnoreCase("contacts.sync")
                    && !isNonTransferrable(categoryName)
                    && !isMessageCategory(categoryName)
                    && !categoryName.equalsIgnoreCase("calllogs.sync");
        }
        return false;
    }

    protected final void showWifiWarning() {
        // Warns only when connected and the last SSID equals the wifi_warning_ssid resource,
        // ignoring case; of the preferred-network statuses, only 1 shows a dialog.
        if (mWifiStatusProvider != null && mWifiStatusProvider.isWifiConnected()) {
            final String currentSsid = getResources()
                    .getString(R.string.wifi_warning_ssid);
            final String  notAllowedSSID = getResources().getString(
                            R.string.not_allowed_ssid);
            String positiveLabel;
            if (notAllowedSSID != null
                    && !mWifiStatusProvider.getLastSsid().isEmpty()
                    && mWifiStatusProvider.getLastSsid()
                            .equalsIgnoreCase(currentSsid)) {
                switch (mWifiStatusProvider
                        .getPreferredNetworkStatus(notAllowedSSID)) {

                case 2:
                    String currentNWorSSID = getString(R.string.wifi_no_configuration_message);
                    break;
                case 3:
                    String currentNWSSIDToDisable = getResources().getString(
                            R.string.wifi_disable_network_message, notAllowedSSID);
                    break;
                case 1:
                    final String currentNWSSIDToDisableAndDisableAutomatic = getString(
                            R.string.wifi_disable_auto_connect_message, notAllowedSSID);
                    final String message_title = getResources().getString(
                            R.string.wifi_warning_title);
                    positiveLabel = getResources().getString(
                            R.string.wifi_warning_positive);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    };

                     DialogDetails wifiWarningDialog = new DialogDetails(
                            this, MessageType.WARNING,
                            message_title,
                            currentNWSSIDToDisableAndDisableAutomatic, positiveLabel,
                            listener, getString(R.string.cancel), null);
                    wifiWarningDialog.setNegativeListener(new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    // The custom dialog is kept in the alertDialog field; its cancel listener does
                    // nothing, so the dialog's default handling applies.
                    alertDialog = DialogFactory.createCustomAlertDialog(wifiWarningDialog);
                    alertDialog.setOwnerActivity(this);
                    alertDialog.show();

                    break;
                default:
                    break;
                }

            }
        }

    }

    // Convenience method for displaying error dialog box with Error title, text
    // and info
    public void showErrorDialog(int resTitle, int resMessage, String messageInfo) {
        // With messageInfo, the message resource is used as a format string with it as the
        // argument; the OK button only closes the dialog.
        String title = getString(resTitle);
        String message = messageInfo != null ? getString(resMessage, messageInfo)
                : getString(resMessage);

        DialogDetails errorDialogDetails = new DialogDetails(this, MessageType.ERROR, title,
                message, getResources().getString(R.string.ok), null);
        errorDialogDetails.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }

        });
        AlertDialog errorAlertDialog = DialogFactory.createAlertDialog(errorDialogDetails);
        errorAlertDialog.show();
    }

    protected final boolean checkBatteryLevel() {
        int battLevel;
        // Picks the OTG or normal minimum level from resources, and the OTG wording for either OTG
        // mode or OTG source mode; the result is whatever BatteryLevelManager returns after
        // deciding whether to warn.
        if (isOtgModeActive()) {
            battLevel = getResources().getInteger(R.integer.otg_min_battery_level);
        } else {
            battLevel = getResources().getInteger(R.integer.min_battery_level);
        }

        final BatteryLevelManager batLevelManager = new BatteryLevelManager(this,
                getApplicationContext(), battLevel, mDialogFactory);
        String message_body = getString(R.string.low_battery_message, ""
                + battLevel, getString(R.string.app_name));

        if (isOtgModeActive() || isOtgSourceActive()) {
            message_body = getString(R.string.low_battery_message_otg, ""
                    + battLevel);
        }
        return batLevelManager.showLowBatteryWarning(
                getString(R.string.low_battery_title), message_body);
    }

    protected final void sendPermissionFlags() {
        // Contacts, messages and call logs reflect real permissions; photos, videos, music and
        // documents are always reported as granted. Each is stored as 1 or 0 through setFlag.
        setFlag("permission_contacts",mPermissionManager.hasContactsPermission());
        setFlag("permission_messages",mPermissionManager.hasMessagesPermission());
        setFlag("permission_calllogs",mPermissionManager.hasCallLogsPermission());
        setFlag("permission_photos", true);
        setFlag("permission_videos", true);
        setFlag("permission_music", true);
        setFlag("permission_documents", true);
    }

    private void setFlag(String name, boolean flag) {
        setAdditionalValue(name, flag ? "1" : "0");
    }

    protected final void checkBatterySaver() {
        // Needs a target SDK of at least 21 and the resource switch. With power save on it records
        // BatterySaver true and shows a warning; otherwise it records false.
        if (!MctUtils.isTargetSdkAtLeast(21, getApplicationContext())) {
            mLog.debug(LOG_TAG, "Power save mode not supported in this api");
            return;
        }
        if (getResources().getBoolean(
                R.bool.battery_saver_check_enabled)) {

            try {
                PowerManager pwrManager = (PowerManager) getSystemService(POWER_SERVICE);

                if (pwrManager != null && pwrManager.isPowerSaveMode()) {
                    mLog.debug(LOG_TAG, "Power Saver Mode Enabled ");
                    setAdditionalValue("BatterySaver", "true");
                    String message_title = getString(R.string.battery_saver_title);
                    String message_body = getString(R.string.battery_saver_message,
                            getString(R.string.app_name));
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int id) {
                            dialog.dismiss();
                        }
                    };
                    DialogDetails dialog = new DialogDetails(
                            this, MessageType.WARNING, message_title,
                            message_body, getResources()
                                    .getString(R.string.ok), null);
                    dialog.setIconEnabled(false);
                    dialog.setPositiveListener(listener);
                    DialogFactory.createAlertDialog(dialog).show();

                } else {
                    mLog.debug(LOG_TAG, "Power Saver Mode DISABLED ");
                    setAdditionalValue("BatterySaver", "false");
                }
            } catch (Exception e) {
                mLog.debug(LOG_TAG,
                        "Exception in showBatterySaverModeEnabled() : ContentTransferBaseActivity",
                        new Object[]{e});
                e.printStackTrace();
            }
        }
    }

    @Override
    /*To track swipe action*/
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns false, so the event is not consumed. Only horizontal travel between down
        // and up is measured; vertical movement is not limited.
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            touchDownX = event.getX();
            break;
        }
        case MotionEvent.ACTION_UP: {

            float currentXPosition = event.getX();
            // Handling left to right screen swap.
            mLog.debug(LOG_TAG,
                    "onTouchEvent: swipe distance "
                            + Math.abs(touchDownX - currentXPosition));

            // Down at 300 and up at 150 gives a distance of 150, so onSwipe(1) is called for a
            // right-to-left swipe; up at 250 gives 50 and nothing happens.
            if (Math.abs(touchDownX - currentXPosition) >= swipeMinDistance) {
                if (touchDownX < currentXPosition) {
                    // Consider as a left to right swipe
                    onSwipe(swipeRightDirection);
                }

                // Handling right to left screen swap.
                if (touchDownX > currentXPosition) {
                    onSwipe(swipeLeftDirection);
                }
            }

            break;
        }
        }

        return false;
    }

    /*
     * Callback for handling swipe
     */
    public void onSwipe(int direction) {

    }

    public final boolean isDevBuild() {
        // Requires both debug logging and a build_type of dev, ignoring case.
        return mLog.isDebugEnabled()
                && "dev".equalsIgnoreCase(getString(R.string.build_type));
    }

    protected final void cleanupRestoreDetails() {
        try {
            // Clears the RESTORE_DETAILS preferences synchronously with commit, then creates a
            // vCard helper and closes it at once; errors are logged and swallowed.
            SharedPreferences restoreDetailsPrefs = getSharedPreferences(
                    "RESTORE_DETAILS", MODE_PRIVATE);
            final SharedPreferences.Editor restoreSharprefsEditor = restoreDetailsPrefs
                    .edit();
            restoreSharprefsEditor.clear();
            restoreSharprefsEditor.commit();
            mLog.debug(
                    LOG_TAG,
                    "cleanupPreviousRestoreDetails: "
                            + restoreDetailsPrefs.getAll());
            contactVcard = new ContactVcardImpl(getApplicationContext(),
                    com.minonia.mct.sdk.R.xml.contact_vcard_mapping);
            contactVcard.close();
        } catch (Exception e) {
            mLog.debug(LOG_TAG,
                    "Exception in cleanupPreviousRestoreDetails() : ContentTransferBaseActivity",
                    new Object[]{e});
            e.printStackTrace();
        }
    }

    public final void showLocationWarning() {
        // The positive button opens the system location settings; the negative one only closes the
        // dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        };

        String title = getString(R.string.location_warning_title);
        String message = getString(R.string.location_warning_message);

        String positiveLabel = getString(R.string.location_settings_label);
        String negativeLabel = getString(R.string.location_cancel_label);
        DialogDetails dialogDetails = new DialogDetails(this, MessageType.WARNING, title, message,
                positiveLabel, listener, negativeLabel, negativeListener);
        AlertDialog dialog = DialogFactory.createAlertDialog(dialogDetails);
        dialog.show();
        dialogDetails.setIconEnabled(false);
    }

    @SuppressWarnings("deprecation")
    protected final boolean isLocationEnabled() {
        // Returns true when the check is off, below API 28, or on error; only API 28 and above
        // read the real state and record on or off.
        if (getResources().getBoolean(R.bool.location_check_enabled)) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            try {
                if (currentapiVersion >= android.os.Build.VERSION_CODES.P) {
                    LocationManager lm = (LocationManager) getSystemService(
                            Context.LOCATION_SERVICE);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        boolean isLocationEnabled = lm.isLocationEnabled();
                        setAdditionalValue("LocationServices",
                                (isLocationEnabled ? "on" : "off"));
                        return isLocationEnabled;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 8: after returning, location is checked again and the warning
        // is shown again while it is still off; the result code is not read.
        if (requestCode == 8) {
            if (!isLocationEnabled()) {
                showLocationWarning();
            }
        }
    }

    public final void performHapticFeedback() {
        try {
            // Vibrates for 50 ms only if the system haptic setting is 1 and the resource switch is
            // on; the setting defaults to 0 when missing.
            int hapticFeedbackSetting = Settings.System.getInt(getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            mLog.debug(LOG_TAG, "HapticFeedback status : " + hapticFeedbackSetting);
            if (hapticFeedbackSetting == 1
                    && getResources().getBoolean(
                            R.bool.haptic_feedback_enabled)) {
                ((Vibrator) this.getSystemService(VIBRATOR_SERVICE))
                        .vibrate(50); // 50 is time in ms, Vibrates the device
                                      // for 50 milliseconds
            }
        } catch (Exception e) {
            mLog.debug(
                    LOG_TAG,
                    "Exception in performHapticFeedback() : ContentTransferBaseActivity",
                    new Object[]{e});
            e.printStackTrace();
        }
    }

    /**
     * The consent value goes to the GeneralPref file that isDcUserConsent reads.
     */
    public final void saveUserConsent(String consent_type, String consent_value) {
        try {
            // Writes into the private GeneralPref file under the given key, such as
            // dc_user_consent_allowed.
            SharedPreferences.Editor editor = getSharedPreferences(
                    "GeneralPref", Context.MODE_PRIVATE).edit();
            editor.putString(consent_type, consent_value)
                    .apply();
            editor.commit();
        } catch (Exception e) {
            mLog.debug(
                    LOG_TAG,
                    "Exception in saveUserConsent() : MCTUserConsentActivity",
                    new Object[]{e});
            e.printStackTrace();
        }
    }

    public final boolean isDcUserConsent() {
        // Consent means the stored value is yes or collect_data in any case; a missing value
        // defaults to no, and other values such as try_later_consent count as no.
        String userConsentAllowed = "no";
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "GeneralPref", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                userConsentAllowed = sharedPreferences.getString(
                        "dc_user_consent_allowed", "no");
            }

            mLog.debug(LOG_TAG, "Current DC User Consent state : "
                    + userConsentAllowed);
        } catch (Exception e) {
            mLog.debug(
                    LOG_TAG,
                    "Exception in isDcUserConsent() : ContentTransferBaseActivity",
                    new Object[]{e});
            e.printStackTrace();
        }

        return (userConsentAllowed.equalsIgnoreCase("yes") || userConsentAllowed
                .equalsIgnoreCase("collect_data"));

    }

    public final void recordUserConsent(String status) {
        // Records the status together with a formatted timestamp from getConsentTimestamp, which
        // may be null.
        setAdditionalValue("UserConsent", status);
        setAdditionalValue("UserConsentDate", getConsentTimestamp());
    }

    private String getConsentTimestamp() {
        String userConsentTimeStamp = null;
        try {
            Date userConsentSelectionTime = new Date();
            // The pattern gives the date, a literal T, the time, another literal T, then the zone
            // offset such as +0100 for the default zone; on failure the method returns null.
            SimpleDateFormat userConsentDate = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'T'Z");
            userConsentDate.setTimeZone(TimeZone.getDefault());
            userConsentTimeStamp = userConsentDate
                    .format(userConsentSelectionTime);
            mLog.debug(LOG_TAG, "User consent time stamp : "
                    + userConsentTimeStamp);
        } catch (Exception e) {
            mLog.debug(
                    LOG_TAG,
                    "Exception in getUserConsentSelectionDate() : MCTUserConsentActivity",
                    new Object[]{e});
            e.printStackTrace();
        }

        return userConsentTimeStamp;

    }

}
