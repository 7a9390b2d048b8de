/*
 * Runs the landing screen of the content-transfer feature and sends the user into a backup
 * (source) or pairing (target) flow. Both buttons first read the "RESUME_RESTORE" flag in the
 * "RESTORE_DETAILS" preferences, and if it is set they offer the unfinished restore instead of a
 * new transfer. Otherwise the backup button goes to startSourceMode, and the pairing button sets
 * the target role and goes to a device scope check or straight to launchClientPairingScreen, which
 * may send the user to voucher entry instead. onActivityResult picks these flows up again when
 * permission screens or the restore prompt return. The role flags, isPaused and the service
 * handles belong to the inherited startup activity and are shared with it.
 */
package com.bridato.syncdrive.android.ui.p2p;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctLegalNotice;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacyAndTermsOfService;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.utils.MctUtils;

/**
 * Overrides the base class's pairing launch and error dialog and adds the intro screen's buttons,
 * links and startup checks.
 */
public class MobileContentTransferIntro extends MctAbstractStartupActivity {


    /**
     * Holds the spanned text built in onCreate; privacyText and legalNoticeText stay null unless
     * their resource flags are true.
     */
    private CharSequence privacyText;
    private CharSequence termsText;
    private CharSequence legalNoticeText;
    /**
     * Package-private and loaded in onCreate only while still null, so a value already set is
     * kept.
     */
    SharedPreferences restoreDetails;


    /**
     * Rebuilt on every onCreate from the application context, the logger and the package manager.
     */
    private DefaultMessagingAppUtils messagingAppUtils;

    @Override
    protected final Object getLogTag() {
        // Returned as an Object, so the OTG callbacks below call toString on it before logging.
        return "MCT_LandingPage";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the lookups return null.
        setContentView(R.layout.mobile_content_transfer_intro);

        Button startBackupBtn = (Button) findViewById(R.id.start_backup_button);
        startBackupBtn.setText(R.string.start_backup);
        startBackupBtn.setEnabled(true);
        startBackupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the branch, so it holds for every path, including when Wi-Fi is not
                // ready and nothing starts.
                isPaused = true;
                // Read at click time, not cached, so a flag cleared after onCreate is seen; clicks
                // can only arrive after onCreate has loaded restoreDetails.
                if (true == restoreDetails.getBoolean("RESUME_RESTORE", false)) {
                    showRestoreInProgressDialog();
                } else {
                    // When Wi-Fi is not ready the click ends here, with no role or event change.
                    if (isWifiReadyForTransfer()) {
                        startSourceMode();
                    }
                }
            }
        });
        Button pairWirelessDevices = (Button) findViewById(R.id.pair_wireless_devices_button);
        pairWirelessDevices.setText(R.string.pair_wireless_devices);
        pairWirelessDevices.setEnabled(true);
        pairWirelessDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPaused = true;
                if (true == restoreDetails.getBoolean("RESUME_RESTORE", false)) {
                    showRestoreInProgressDialog();
                } else {

                    if (isWifiReadyForTransfer()) {

                        // These flags are set opposite to startSourceMode, marking this side
                        // as the pairing client rather than the server.
                        isSourceRole = false;
                        isTargetRole = true;
                        // Event 3 is sent before the Wi-Fi pairing check, so it goes out even when
                        // the error dialog follows.
                        MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(),
                            3, null, null, null);


                        if (getResources().getBoolean(R.bool.wifi_pairing_enabled)) {
                            // The error shows only when a provider exists and neither a Wi-Fi
                            // connection nor the hotspot is on; a null provider falls through to
                            // the scope check.
                            if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected() &&
                                    !mWifiStatusProvider.isWifiApOn()) {
                                // The app label is passed as deviceName, so showErrorDialog
                                // formats the message with it as the argument.
                                showErrorDialog(R.string.wifi_not_ready_title, R.string.wifi_not_ready_message, MctUtils.getAppLabel
                                    (getApplicationContext()));
                            } else {
                                startDeviceScopeCheck();
                            }


                        } else {

                            // With Wi-Fi pairing turned off by resource, the scope check is
                            // skipped and pairing opens directly.
                            launchClientPairingScreen();

                        }
                    }

                }
            }
        });

        TextView aboutTV = (TextView) findViewById(R.id.about_text);
        TextView termsOfService = (TextView) findViewById(R.id.terms_of_service_text);
        TextView privacyText = (TextView) findViewById(R.id.privacy_text);
        // Hidden by default and made visible only below when show_privacy_link is true.
        privacyText.setVisibility(View.GONE);
        TextView legalNoticeText = (TextView) findViewById(R.id.legal_notice_text);

        CharSequence aboutCS;
        Bundle b = new Bundle();
        // Read once and captured by all four link spans, so every link draws underlined in this
        // color.
        final int color = getResources().getColor(R.color.link_text_color);
        // Each link text uses its own token string ("**", "##", "$$", "11") to mark where its
        // ClickableSpan goes.
        aboutCS = SpanTokensHelper.applySpansBetweenTokens(getString(R.string.about_link_text),
            "**", new ClickableSpan() {

                @Override
                public void onClick(View tv) {
                    isPaused = true;
                    ActivityHelper.launchActivity(MobileContentTransferIntro.this,
                        MctAboutActivity.class);
                }
                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setUnderlineText(true);
                    tp.setColor(color);
                }
            });
        // Unlike the about text, which stays local, the terms text is kept in a field.
        termsText = SpanTokensHelper.applySpansBetweenTokens(getString(R.string.terms_link_text),
            "##", new ClickableSpan() {

                @Override
                public void onClick(View tv) {
                    isPaused = true;
                    Bundle b = new Bundle();
                    // The same activity opens for terms and for privacy; only the
                    // "PrivacyAndTerms" extra differs ("Terms" here, "Privacy" below).
                    b.putString("PrivacyAndTerms", "Terms");
                    ActivityHelper.launchActivityWithExtras(
                        MobileContentTransferIntro.this, MctPrivacyAndTermsOfService.class, b);

                }
                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setUnderlineText(true);
                    tp.setColor(color);
                }
            });


        if(getResources().getBoolean(R.bool.show_privacy_link)) {
            // The local TextView privacyText shadows the field, so "this." is needed to store the
            // spanned text in the field.
            this.privacyText = SpanTokensHelper.applySpansBetweenTokens(
                    getString(R.string.privacy_link_text), "$$", new ClickableSpan() {

                        @Override
                        public void onClick(View tv) {
                            isPaused = true;
                            Bundle b = new Bundle();
                            b.putString("PrivacyAndTerms", "Privacy");
                            ActivityHelper.launchActivityWithExtras(
                                    MobileContentTransferIntro.this,
                                    MctPrivacyAndTermsOfService.class, b);

                        }
                        @Override
                        public void updateDrawState(TextPaint tp) {
                            super.updateDrawState(tp);
                            tp.setUnderlineText(true);
                            tp.setColor(color);
                        }
                    });
            privacyText.setText(this.privacyText);
            // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            privacyText.setVisibility(View.VISIBLE);
        }

        if(getResources().getBoolean(R.bool.show_legal_notice_link)) {
            this.legalNoticeText = SpanTokensHelper.applySpansBetweenTokens(
                    getString(R.string.legal_notice_link_text), "11",
                    new ClickableSpan() {

                        @Override
                        public void onClick(View tv) {
                            isPaused = true;
                            ActivityHelper.launchActivity(MobileContentTransferIntro.this,
                                    MctLegalNotice.class);
                        }
                        @Override
                        public void updateDrawState(TextPaint tp) {
                            super.updateDrawState(tp);
                            tp.setUnderlineText(true);
                            tp.setColor(color);
                        }
                    });
        }

        aboutTV.setText(aboutCS, TextView.BufferType.SPANNABLE);
        aboutTV.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfService.setText(termsText);
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        // This runs even when show_legal_notice_link is false; the field is then still null and
        // the TextView shows empty text.
        legalNoticeText.setText(this.legalNoticeText);
        legalNoticeText.setMovementMethod(LinkMovementMethod.getInstance());

        aboutTV.setMovementMethod(LinkMovementMethod.getInstance());


        // Only in trial mode are both action buttons handed to setViewsEnabledByTrial.
        if(getResources().getBoolean(R.bool.trial_mode_enabled)){
            setViewsEnabledByTrial(new View[]{startBackupBtn, pairWirelessDevices});
        }
        // The battery saver check runs only on API level 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            checkBatterySaver();
        }

        // OTG changes
        subscribeOtg();
        messagingAppUtils = new DefaultMessagingAppUtils(
            getApplicationContext(), mLog, getApplicationContext().getPackageManager());
        // Event 1 is sent on every onCreate, including recreation after a configuration change.
        MctUpdateBroadcast.buildAndSendEvent(this, 1, null, null, null);

        if (restoreDetails == null) {
            restoreDetails = getApplicationContext().getSharedPreferences(
                    "RESTORE_DETAILS", Context.MODE_PRIVATE);
        }


        // Offer to resume a restore that was left unfinished
        if(getResources().getBoolean(R.bool.resume_restore_enabled)) {
            // startRestoreFlow always runs first; the prompt appears only if
            // TransferHandler.restoreInProgress is still false afterwards.
            if (true == restoreDetails.getBoolean("RESUME_RESTORE", false)) {
                startRestoreFlow();
                if (!TransferHandler.restoreInProgress) {
                    showRestoreInProgressDialog();
                }
            }
        }



        // A static USB device takes precedence over shared file content; at most one of the two
        // flows starts per onCreate.
        if (SyncDriveApplication.usbDevice != null) {
            // Check for pair button for OTG flow.
            launchClientPairingScreen();
        } else if (SyncDriveApplication.fileShareContent != null && getResources().getBoolean(R.bool.file_sharing_enabled)) {
            mLog.debug("MCT_LandingPage", "Launched as file sharing source!");

            startSourceMode();
        }
        // Runs last, after any flow started above, so the warning can appear on top of it.
        if(!isLocationEnabled()){
            showLocationWarning();
        }
    }

    /**
     * Sets the role flags opposite to the pairing button and sends event 4 before startServerFlow;
     * the backup button and file sharing both come here.
     */
    final void startSourceMode() {
        isTargetRole = false;
        isSourceRole = true;
        MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(),
            4, null, null, null);

        startServerFlow();
    }
    @Override
    protected final void launchClientPairingScreen() {

        // Runs first on every path, including the voucher path and the OTG flow from onCreate.
        cleanupRestoreDetails();
        MctLauncherWrapper.sendSessionIdCommand();
        VoucherHandler voucherHandler = new VoucherHandler(this, mLog);
        // Without voucher configuration the base pairing screen opens directly; with it, vouchers
        // are loaded and the static hasNoVouchers decides.
        if (voucherHandler.isConfigured()) {
            voucherHandler.loadVouchers();
            if (VoucherHandler.hasNoVouchers()) {
                mLog.debug("MCT_LandingPage", "Voucher flow is enabled");
                // With vouchers configured but none held, the voucher entry screen opens instead
                // of pairing.
                ActivityHelper.launchActivity(this, MctVoucherEntryActivity.class);
            } else {
                super.launchClientPairingScreen();
            }
        } else
            super.launchClientPairingScreen();
    }

    @Override
    public final void showErrorDialog(int title, int message, String deviceName) {
        String titleString = getString(title);
        // With a null deviceName the message resource is read without format arguments.
        String messageString = (null != deviceName) ? getString(message, deviceName) : getString(message);
        DialogDetails details = new DialogDetails(this, MessageType.ERROR,
            titleString, messageString, getResources().getString(R.string.ok), null);


        details.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                DialogInterface dialog, int which) {
                // In OTG mode the OK button goes back to pairing instead of only cancelling the
                // dialog.
                if(isOtgModeActive() || isOtgSourceActive()) {
                    launchClientPairingScreen();
                }
                else {
                    dialog.cancel();
                }
            }
        });

        Dialog dialog = DialogFactory.createAlertDialog(details);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 6 and 7 both re-check the required permissions, record consent and report the
        // grant, then go on to different flows; if permissions are still missing, nothing happens.
        if (requestCode == 6) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.REQUIRED_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent());
                mPermissionHelper.onPermissionsGranted();
                startServerFlow();

            }
        } else if (requestCode == 7) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.REQUIRED_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent());
                mPermissionHelper.onPermissionsGranted();
                startDeviceScopeCheck();

            }
        }else if (requestCode == 1) {
            // Code 1 goes on to the scope check without recording consent or reporting the grant.
            if (mPermissionManager.hasPermissions(this, PermissionConstant.REQUIRED_PERMISSIONS)) {
                startDeviceScopeCheck();
            }


        } else if (requestCode == 440) {
            // Resume the interrupted restore off the UI thread
            if (resumeRestoreThread == null || resumeRestoreThread.getState() != Thread.State.NEW) {
                // A new thread is created for each result with this request code, as a started
                // thread cannot be started again.
                // The remote call runs off the UI thread, and a RemoteException is only logged.
                resumeRestoreThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLog.info("MCT_LandingPage", "resumeRestore");
                            transferService.resumeRestore();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            mLog.info("MCT_LandingPage", "Exception in resumeRestore");
                        }
                    }
                });
            }
            // Called outside the if, so a thread that was created but never started (state NEW) is
            // reused, not replaced.
            resumeRestoreThread.start();
        }

    }

    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        // Only logs; the OTG callbacks on this screen change no state.
        mLog.debug(getLogTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG deviceAdded "
                + device.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
        mLog.debug(getLogTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG deviceRemoved");
    }

    @Override
    public void sourceModeStopped() {
        mLog.debug(getLogTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG sourceModeStopped");
    }
    @Override
    public void sourceModeStarted() {
        mLog.debug(getLogTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG sourceModeStarted");
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog and ends the OTG subscription made in onCreate.
        super.onDestroy();
        dismissProgressDialog();
        unsubscribeOtg();
    }

}
