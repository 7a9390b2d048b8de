/*
 * Shows the landing screen where the user chooses to send or receive content, and gates each
 * choice on permissions; the receive side can also be gated on vouchers and a device check.
 * onCreate wires the two buttons to static listener classes that keep a reference back to the
 * activity. It also builds a description with clickable link spans, subscribes to OTG events, and
 * goes straight to pairing when the application already holds a USB device. Send leads to
 * startServerFlow, and receive leads to launchClientPairingScreen, either at once or after a
 * delayed ScopeCheckRunnable. When the permission screen returns, onActivityResult resumes the
 * matching flow by request code, and onDestroy drops the OTG subscription taken in onCreate.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.Handler;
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
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.scope.ResourceManager;
import com.minonia.scope.ScopeHelper;

public class ClientContentTransferIntro extends MctAbstractStartupActivity {

    @Override
    protected final Object getLogTag() {
        return "MCT_LandingPage";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.e);

        setContentView(R.layout.o);

        // The action bar can be absent, for example under a theme without one, so it is hidden
        // only when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        final Button clientButton = (Button) findViewById(R.id.p);
        clientButton.setText(R.string.cN);
        // The send button is enabled here, but setViewsEnabledByTrial below may change that for
        // both buttons when the trial flag is set.
        clientButton.setEnabled(true);
        clientButton.setOnClickListener(new ClientContentTransferIntro.SendButtonClickListener(this));

        final Button serverButton = (Button) findViewById(R.id.u);
        serverButton.setOnClickListener(new ClientContentTransferIntro.ReceiveButtonClickListener(this));

        final TextView descriptionText = (TextView) findViewById(R.id.bK);
        int link = getResources().getColor(R.color.o);
        CharSequence s = getString(R.string.eG);
        // Each pass wraps text found between a pair of the given delimiter in a fresh span and
        // returns the new sequence. The next call takes that result, so earlier spans are carried
        // into later passes.
        s = SpanTokensHelper.applySpansBetweenTokens(s, "**", new ClientContentTransferIntro.AboutLinkSpan(this, link));

        s = SpanTokensHelper.applySpansBetweenTokens(s, "##", new ClientContentTransferIntro.TermsLinkSpan(this, link));
        s = SpanTokensHelper.applySpansBetweenTokens(s, "$$", new ClientContentTransferIntro.PrivacyLinkSpan(this, link));
        // The legal notice pass runs only when this resource flag is true; otherwise the "11" pass
        // is skipped entirely.
        boolean displayPrivacyAndTetms = getResources().getBoolean(R.bool.r);
        if (displayPrivacyAndTetms) {
            s = SpanTokensHelper.applySpansBetweenTokens(s, "11", new ClientContentTransferIntro.LegalNoticeLinkSpan(this, link));
        }

        descriptionText.setText(s, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the spans would still be drawn as links, but taps would never
        // reach their onClick.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        if (getResources().getBoolean(R.bool.m)) {
            setViewsEnabledByTrial(new View[] {
                    clientButton, serverButton
            });
        }
        // This subscription is paired with unsubscribeOtg in onDestroy; the four OTG callbacks
        // below only log.
        subscribeOtg();
        // Event 1 is sent each time the screen is created; the send and receive taps later send
        // events 4 and 3.
        MctUpdateBroadcast.buildAndSendEvent(this, 1, null, null, null);
        // When a USB device is already recorded, the choice is skipped and the receive-side
        // pairing path starts immediately.
        if (SyncDriveApplication.usbDevice != null) {
            launchClientPairingScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A progress dialog may still be up from the receive button's delayed scope check, so it
        // is dismissed before the window goes away.
        dismissProgressDialog();
        unsubscribeOtg();
    }

    @Override
    protected final void launchClientPairingScreen() {
        // The session id command is sent before any branch, so it goes out whichever screen
        // follows.
        MctLauncherWrapper.sendSessionIdCommand();
        if (isOtgModeActive()) {
            WifiDirectUtils.setPrevSsid(getWifiSsid());
            startActivityAndFinish(ClientDynamicInventorySelectionActivity.class);
        } else {
            VoucherHandler voucherHandler = new VoucherHandler(this, mLog);
            if (voucherHandler.isConfigured()) {
                voucherHandler.loadVouchers();
                // Voucher entry opens only when loading produced no vouchers; when vouchers exist,
                // the parent pairing flow runs as if no voucher handling were configured.
                if (VoucherHandler.hasNoVouchers()) {
                    mLog.d(getLogTag().toString(), "Voucher flow is enabled");
                    startActivity(new Intent(getApplicationContext(), MctVoucherEntryActivity.class));
                } else {
                    super.launchClientPairingScreen();
                }
            } else {
                super.launchClientPairingScreen();
            }

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.COMMON_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent());
                mPermissionHelper.reportPermissionStatus();
                startServerFlow();
            }
        } else if (requestCode == 7) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.COMMON_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent());
                mPermissionHelper.reportPermissionStatus();
                launchClientPairingScreen();
            }
        } else if (requestCode == 1) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.COMMON_PERMISSIONS)) {
                launchClientPairingScreen();
            }
        }
    }

    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getLogTag().toString(),
                "ActivityTracer : ClientContentTransferIntro OTG deviceAdded " + device.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getLogTag().toString(), "ActivityTracer : ClientContentTransferIntro OTG deviceRemoved");
    }

    @Override
    public void sourceModeStopped() {
        mLog.d(getLogTag().toString(), "ActivityTracer : ClientContentTransferIntro OTG sourceModeStopped");
    }

    @Override
    public void sourceModeStarted() {
        mLog.d(getLogTag().toString(), "ActivityTracer : ClientContentTransferIntro OTG sourceModeStarted");
    }

    /**
     * A static nested class, so it holds the activity through an explicit field rather than an
     * implicit outer reference.
     */
    static class SendButtonClickListener implements View.OnClickListener {

        final ClientContentTransferIntro activity;

        SendButtonClickListener(final ClientContentTransferIntro activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            // Both static flags are set together so exactly one of sender and receiver is marked;
            // the receive listener sets them the other way round.
            RootActivity.isReceiverFlow = false;
            RootActivity.isSenderFlow = true;
            MctUpdateBroadcast.buildAndSendEvent(activity.getApplicationContext(),
                    4, null, null, null);
            // The permission screen opens only when checking is enabled and a send permission is
            // missing. Its result comes back to onActivityResult as request code 6, which then
            // calls startServerFlow.
            if ((this.activity.mApiConfigManager.isPermissionCheckEnabled())
                    && (!this.activity.mPermissionManager.hasPermissions(this.activity, PermissionConstant.SEND_PERMISSIONS))) {
                this.activity.mActivityLauncher.launchPermissionActivity(this.activity,
                        6, 1,
                        true);
            } else {
                this.activity.startServerFlow();
            }
        }
    }

    static class ReceiveButtonClickListener implements View.OnClickListener {

        final ClientContentTransferIntro activity;

        ReceiveButtonClickListener(final ClientContentTransferIntro activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            RootActivity.isSenderFlow = false;
            RootActivity.isReceiverFlow = true;
            MctUpdateBroadcast.buildAndSendEvent(activity.getApplicationContext(),
                    3, null, null, null);
            if ((this.activity.mApiConfigManager.isPermissionCheckEnabled())
                    && (!this.activity.mPermissionManager.hasPermissions(this.activity, PermissionConstant.RECEIVE_PERMISSIONS))) {
                // The result returns as request code 7, which leads to launchClientPairingScreen
                // once the common permissions are held.
                this.activity.mActivityLauncher.launchPermissionActivity(this.activity,
                        7, 1,
                        true);
            } else {
                final Resources res = this.activity.getResources();
                // This flag decides whether the device scope check must pass before pairing; when
                // false, pairing starts at once.
                if (!Boolean.valueOf(res.getBoolean(R.bool.c)).booleanValue()) {
                    this.activity.launchClientPairingScreen();
                } else {
                    // The check is posted 250 ms later on this thread's looper. ScopeCheckRunnable
                    // dismisses the progress dialog itself once the check finishes.
                    this.activity.showProgressDialogById(R.string.gw);
                    final Handler scopeInitializer = new Handler();
                    scopeInitializer.postDelayed(new ClientContentTransferIntro.ReceiveButtonClickListener.ScopeCheckRunnable(this, res), 250);
                }
            }
        }

        /**
         * Runs the device scope check. It copies bundled resources into app storage, builds a
         * ScopeHelper and turns the outcome into one flag. When the flag is true it opens pairing;
         * otherwise it shows an error message.
         */
        static class ScopeCheckRunnable implements Runnable {

            final Resources resources;
            final ClientContentTransferIntro.ReceiveButtonClickListener listener;

            ScopeCheckRunnable(final ClientContentTransferIntro.ReceiveButtonClickListener listener, final Resources resources) {
                this.listener = listener;
                this.resources = resources;
            }

            @Override
            public void run() {
                final String filesDirPath = this.listener.activity.getFilesDir().getPath();
                final String dstPath = filesDirPath + "/Resources";
                final String wwwPath = dstPath + "/www";
                final ResourceManager resourceManager = new ResourceManager(filesDirPath,
                        this.listener.activity.getBaseContext());
                // The asset copy happens first so that the directories passed to ScopeHelper below
                // are populated.
                resourceManager.copyAssetsIfMissing("Resources", 0);
                Boolean scopeServiceEnabled = Boolean.valueOf(this.resources.getBoolean(R.bool.ax));
                final String topicName = this.resources.getText(R.string.gi).toString();
                final String zoneName = this.resources.getText(R.string.gj).toString();
                // The check runs only when the service flag is on and both topic and zone strings
                // are non-empty. For example, an empty zone string sets the result to false and
                // shows the error dialog without calling ScopeHelper.
                if ((scopeServiceEnabled.booleanValue()) && (topicName != null) && (zoneName != null)
                        && (!topicName.isEmpty()) && (!zoneName.isEmpty())) {
                    final String mdn = this.listener.activity.manualMdn;
                    // fall back to a fixed MDN when none was entered
                    String mdnFormatted;
                    if ((null != mdn) && (!mdn.isEmpty())) {
                        mdnFormatted = mdn;
                    } else {
                        mdnFormatted = "5555550100";
                    }
                    final ScopeHelper sh = new ScopeHelper(this.listener.activity.getBaseContext(), wwwPath,
                            dstPath, filesDirPath, mdnFormatted);
                    // The configuration flag is reused as the result. It ends true only when
                    // initialize succeeds and checkDeviceValid reports true after runScopeCheck;
                    // any other outcome is false.
                    if (sh.initialize()) {
                        sh.runScopeCheck();
                        if (ScopeHelper.checkDeviceValid()) {
                            scopeServiceEnabled = Boolean.valueOf(true);
                        } else {
                            scopeServiceEnabled = Boolean.valueOf(false);
                        }
                    } else {
                        scopeServiceEnabled = Boolean.valueOf(false);
                    }
                } else {
                    scopeServiceEnabled = Boolean.valueOf(false);
                }
                // The dialog is closed before either outcome, so neither pairing nor the error
                // dialog appears over it.
                this.listener.activity.dismissProgressDialog();
                if (scopeServiceEnabled.booleanValue()) {
                    this.listener.activity.launchClientPairingScreen();
                } else {
                    this.listener.activity.showMessageDialog(this.listener.activity.getString(R.string.dS));
                }
            }
        }
    }

    /**
     * Link span that opens the about page, underlined in the colour passed in.
     */
    static class AboutLinkSpan extends ClickableSpan {

        final ClientContentTransferIntro activity;
        final int linkColor;

        AboutLinkSpan(final ClientContentTransferIntro activity, final int linkColor) {
            this.activity = activity;
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(final View widget) {
            this.activity.startActivity(new Intent(activity.getApplicationContext(), MctAboutActivity.class));
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            // Overriding updateDrawState replaces the default link styling, so the text is
            // underlined in the colour resolved once in onCreate.
            ds.setUnderlineText(true);
            ds.setColor(this.linkColor);
        }
    }

    /**
     * Opens the shared privacy-and-terms screen, passing "Terms" under the "PrivacyAndTerms"
     * extra; PrivacyLinkSpan opens the same screen with "Privacy".
     */
    static class TermsLinkSpan extends ClickableSpan {

        final ClientContentTransferIntro activity;
        final int linkColor;

        TermsLinkSpan(final ClientContentTransferIntro activity, final int linkColor) {
            this.activity = activity;
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(final View widget) {
            final Intent intent = new Intent(activity.getApplicationContext(),
                    MctPrivacyAndTermsOfService.class);
            final Bundle bundle = new Bundle();
            bundle.putString("PrivacyAndTerms", "Terms");
            intent.putExtras(bundle);
            this.activity.startActivity(intent);
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(this.linkColor);
        }
    }

    static class PrivacyLinkSpan extends ClickableSpan {

        final ClientContentTransferIntro activity;
        final int linkColor;

        PrivacyLinkSpan(final ClientContentTransferIntro activity, final int linkColor) {
            this.activity = activity;
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(final View widget) {
            final Intent intent = new Intent(activity.getApplicationContext(),
                    MctPrivacyAndTermsOfService.class);
            final Bundle bundle = new Bundle();
            bundle.putString("PrivacyAndTerms", "Privacy");
            intent.putExtras(bundle);
            this.activity.startActivity(intent);
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(this.linkColor);
        }
    }

    /**
     * Link span that opens the legal notice page, underlined in the colour passed in.
     */
    static class LegalNoticeLinkSpan extends ClickableSpan {

        final ClientContentTransferIntro activity;
        final int linkColor;

        LegalNoticeLinkSpan(final ClientContentTransferIntro activity, final int linkColor) {
            this.activity = activity;
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(final View widget) {
            this.activity.startActivity(new Intent(activity.getApplicationContext(), MctLegalNotice.class));
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(this.linkColor);
        }
    }
}
