/*
 * Landing screen where the user picks the sending (source) or receiving (client) role for a
 * transfer. onCreate wires the two role buttons, the three link texts, the battery-saver and
 * location checks, the OTG subscription and the pending-restore state. It then jumps straight to
 * client pairing when SyncDriveApplication.usbDevice is set, or to source mode when there is
 * shared file content. Both role listeners read RESUME_RESTORE from preferences that onCreate
 * loads, so onCreate must run before any click. onActivityResult resumes the server or client flow
 * after permission screens, and request code 440 resumes a restore on a background thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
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
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.utils.MctUtils;

@SuppressWarnings("deprecation")
public class ATTOverviewTransferActivity extends MctAbstractStartupActivity {
    protected Context context = null;
    private DefaultMessagingAppUtils messagingAppUtils;
    public int transferState = 0;
    /**
     * Loaded in onCreate from the private RESTORE_DETAILS preferences; both button listeners read
     * it without a null check, so they rely on onCreate having assigned it.
     */
    SharedPreferences restorePreferences;

    /**
     * While a restore is pending (RESUME_RESTORE true), the source button only shows the
     * in-progress dialog; otherwise it enters source mode, but only if isWifiReadyForTransfer()
     * returns true.
     */
    class SourceButtonClickListener implements android.view.View.OnClickListener {

        SourceButtonClickListener() {
            super();
        }

        public final void onClick(View view) {
            if (true == restorePreferences.getBoolean("RESUME_RESTORE", false))
            {
                showRestoreInProgressDialog();
                return;
            }
            if (isWifiReadyForTransfer()) {
                startSourceMode();
            }
        }
    }

    /**
     * Uses the same restore guard as the source listener; when Wi-Fi is ready it sets the shared
     * RootActivity role flags to target, sends update event 3 (source mode sends 4), and opens
     * client pairing.
     */
    class ClientButtonClickListener implements android.view.View.OnClickListener {

        ClientButtonClickListener() {
            super();
        }

        public final void onClick(View view) {
            if (true == restorePreferences.getBoolean("RESUME_RESTORE", false))
            {
                showRestoreInProgressDialog();
                return;
            }
            if (isWifiReadyForTransfer()) {
                RootActivity.isSourceRole = false;
                RootActivity.isTargetRole = true;
                MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(), 3, null, null, null);
                launchClientPairingScreen();
            }
        }
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_LandingPage";
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle bundle) {
        // This calls onCreate(bundle, true) instead of super.onCreate(bundle), which is why MissingSuperCall is
        // suppressed.
        super.onCreate(bundle, true);
        setContentView(R.layout.overview_transfer);
        Button button = (Button)findViewById(R.id.source_button);
        button.setEnabled(true);
        // Only the source button is explicitly enabled here; the client button keeps its layout
        // state.
        button.setOnClickListener(new SourceButtonClickListener());
        button = (Button)findViewById(R.id.client_button);
        button.setOnClickListener(new ClientButtonClickListener());
        TextView aboutText = (TextView)findViewById(R.id.about_text);
        TextView termsText = (TextView)findViewById(R.id.terms_text);
        TextView privacyText = (TextView)findViewById(R.id.privacy_text);
        // One Bundle is shared by the terms and privacy spans, and each click overwrites the
        // PrivacyAndTerms key before launching, so the link tapped last decides whether
        // MctPrivacyAndTermsOfService shows "Terms" or "Privacy".
        final Bundle termsExtra = new Bundle();
        CharSequence aboutSequence;
        // getColor returns the resolved color value, not a resource id; each span's
        // updateDrawState applies it together with an underline.
        final int colorId = this.getResources().getColor(R.color.link_color);
        // The about and terms strings mark their link text with "**" tokens, while the privacy
        // string below uses "$$".
        aboutSequence = SpanTokensHelper.applySpansBetweenTokens(getString(R.string.about_link), "**",
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        ActivityHelper.launchActivity(ATTOverviewTransferActivity.this, MctAboutActivity.class);
                    }

                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                        ds.setColor(colorId);
                    }
                }
                );
        CharSequence termsSequence = SpanTokensHelper.applySpansBetweenTokens(getString(R.string.terms_link), "**",
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        termsExtra.putString("PrivacyAndTerms", "Terms");
                        ActivityHelper.launchActivityWithExtras(ATTOverviewTransferActivity.this
                                , MctPrivacyAndTermsOfService.class, termsExtra);
                    }

                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                        ds.setColor(colorId);
                    }
                }
        );
        ClickableSpan privacySpan = new android.text.style.ClickableSpan() {

            public final void onClick(View view) {
                termsExtra.putString("PrivacyAndTerms", "Privacy");
                ActivityHelper.launchActivityWithExtras(ATTOverviewTransferActivity.this, MctPrivacyAndTermsOfService.class, termsExtra);
            }

            public final void updateDrawState(TextPaint textpaint) {
                super.updateDrawState(textpaint);
                textpaint.setUnderlineText(true);
                textpaint.setColor(colorId);
            }

        };
        CharSequence privacySequence = SpanTokensHelper.applySpansBetweenTokens(getString(R.string.privacy_link), "$$", privacySpan);
        aboutText.setText(aboutSequence);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links would
        // be drawn but would not respond.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(termsSequence);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setText(privacySequence);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Logs the running API level and whether isTargetSdkAtLeast accepts that same level for
        // this app.
        mLog.d("MCT_LandingPage", "This device is running android version %d, app supports %s", Integer.valueOf(android.os.Build.VERSION.SDK_INT), MctUtils.isTargetSdkAtLeast(android.os.Build.VERSION.SDK_INT, getApplicationContext()) ? "true" : "false");
        if (MctUtils.isTargetSdkAtLeast(21, getApplicationContext()))
        {
            // The battery-saver check runs only when isTargetSdkAtLeast(21, ...) is true.
            checkBatterySaver();
        }
        // Paired with unsubscribeOtg in onDestroy.
        subscribeOtg();
        messagingAppUtils = new DefaultMessagingAppUtils(getApplicationContext(), mLog, getApplicationContext().getPackageManager());

        if (restorePreferences == null)
        {
            restorePreferences = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        }
        // For a pending restore, startRestoreFlow always runs, but the in-progress dialog appears
        // only when TransferHandler.isTransferRunning is false.
        if (true == restorePreferences.getBoolean("RESUME_RESTORE", false))
        {
            startRestoreFlow();
            if(!TransferHandler.isTransferRunning)
            {
                showRestoreInProgressDialog();
            }
        }
        // A stored USB device takes priority; the file-share path needs both shared content and
        // the file_sharing_source_enabled flag.
        if (SyncDriveApplication.usbDevice != null) {
            launchClientPairingScreen();
        } else if (SyncDriveApplication.fileShareContent != null
                && this.getResources().getBoolean(R.bool.file_sharing_source_enabled)) {
            mLog.d("MCT_LandingPage", "Launched as file sharing source!");
            startSourceMode();
        }

        // The location warning is independent of the branches above and can appear on top of a
        // screen they started.
        if (!isLocationEnabled()) {
            showLocationWarning();
        }
    }

    /**
     * Shared by the source button and the file-share launch: it sets the role flags to source,
     * sends update event 4, then starts the server flow.
     */
    final void startSourceMode() {
        RootActivity.isTargetRole = false;
        RootActivity.isSourceRole = true;
        MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(), 4, null, null, null);
        startServerFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeOtg();
    }

    /**
     * These OTG callbacks only log and change no state in this activity.
     */
    @Override
    public void deviceAdded(UsbDevice usbdevice, MtpDevice mtpdevice) {
        mLog.d(getLogTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG:  deviceAdded");
    }

    @Override
    public void deviceRemoved(UsbDevice usbdevice, MtpDevice mtpdevice) {
        mLog.d(getLogTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG deviceRemoved");
    }

    @Override
    public void sourceModeStopped() {
        mLog.d(getLogTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG sourceModeStopped");
    }

    @Override
    public void sourceModeStarted() {
        mLog.d(getLogTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG sourceModeStarted");
    }

    @Override
    protected final void launchClientPairingScreen() {
        cleanupRestoreDetails();
        MctLauncherWrapper.sendSessionIdCommand();
        VoucherHandler handler = new VoucherHandler( this, mLog );
        if (handler.isConfigured()) {
            handler.loadVouchers();
            if (VoucherHandler.hasNoVouchers()) {
                mLog.d("MCT_LandingPage", "Voucher flow is enabled");
                startActivity(new Intent(getApplicationContext(), MctVoucherEntryActivity.class));
            } else {
                super.launchClientPairingScreen();
            }
        } else {
            super.launchClientPairingScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 6 and 7 re-check server or client permissions, report consent and
        // permissions, and then continue the server flow or client pairing; code 1 checks the
        // server permission set before opening client pairing. If a check fails, nothing happens
        // and the user stays on this screen.
        if (requestCode == 6) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.EVERYTHING_SERVER)) {
                mPermissionHelper.setDcUserConsent(isDcUserConsent());
                mPermissionHelper.reportPermissions();
                startServerFlow();
            }
        } else if (requestCode == 7) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.EVERYTHING_CLIENT)) {
                mPermissionHelper.setDcUserConsent(isDcUserConsent());
                mPermissionHelper.reportPermissions();
                launchClientPairingScreen();
            }
        } else if (requestCode == 1) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.EVERYTHING_SERVER)) {
                launchClientPairingScreen();
            }
        } else if(requestCode == 440) {
            // A new thread is created whenever the previous one has already been started, so
            // start() runs on a fresh Thread object on every result with code 440.
            if (resumeRestoreThread == null || resumeRestoreThread.getState() != Thread.State.NEW) {
                resumeRestoreThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // resumeRestore is a remote service call made off the main thread; a
                        // RemoteException is only logged, and the restore is not retried.
                        try
                        {
                            mLog.e("MCT_LandingPage", "resumeRestore");
                            transferService.resumeRestore();
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                            mLog.e("MCT_LandingPage", "Exception in resumeRestore");
                        }
                    }
                });
            }
            resumeRestoreThread.start();
        }
    }

    /**
     * The creator must assign dialog before the listener is attached, because onClick dismisses it
     * without a null check.
     */
    static class DismissDialogClickListener
        implements android.view.View.OnClickListener
    {

        AlertDialog dialog;

        public final void onClick(View view)
        {
            dialog.dismiss();
        }
    }

    /**
     * Both dialog and activity must be assigned before use; a click dismisses the dialog and then
     * restarts the app through the activity.
     */
    static class DismissAndRestartClickListener
        implements View.OnClickListener
    {

        AlertDialog dialog;
        ATTOverviewTransferActivity activity;

        public final void onClick(View view)
        {
            dialog.dismiss();
            activity.doRestartApp();
        }
    }
}
