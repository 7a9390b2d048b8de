package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.mct.android.ui.MctLauncherWrapper;

/**
 * Landing page that lets the user pick the sending or receiving side of a content transfer, and
 * that jumps straight to client pairing when a USB device is already known.
 */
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

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        final Button clientButton = (Button) findViewById(R.id.p);
        clientButton.setText(R.string.cN);
        clientButton.setEnabled(true);
        clientButton.setOnClickListener(new ClientContentTransferIntro$1(this));

        final Button serverButton = (Button) findViewById(R.id.u);
        serverButton.setOnClickListener(new ClientContentTransferIntro$2(this));

        final TextView descriptionText = (TextView) findViewById(R.id.bK);
        int link = getResources().getColor(R.color.o);
        CharSequence s = getString(R.string.eG);
        // Each pass turns the text between a pair of tokens into a link, so the resource string
        // must carry matching token pairs or the text is left as it is.
        s = SpanTokensHelper.applySpansBetweenTokens(s, "**", new ClientContentTransferIntro$3(this, link));

        s = SpanTokensHelper.applySpansBetweenTokens(s, "##", new ClientContentTransferIntro$4(this, link));
        s = SpanTokensHelper.applySpansBetweenTokens(s, "$$", new ClientContentTransferIntro$5(this, link));
        // The "11" pair is only turned into a link when this flag is set; otherwise those tokens
        // stay in the text as typed.
        boolean displayPrivacyAndTetms = getResources().getBoolean(R.bool.r);
        if (displayPrivacyAndTetms) {
            s = SpanTokensHelper.applySpansBetweenTokens(s, "11", new ClientContentTransferIntro$6(this, link));
        }

        descriptionText.setText(s, TextView.BufferType.SPANNABLE);
        // Without a link movement method the clickable spans would draw but never receive taps.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        // Under this flag both choice buttons are handed to the trial check, which may leave them
        // disabled.
        if (getResources().getBoolean(R.bool.m)) {
            setViewsEnabledByTrial(new View[] {
                    clientButton, serverButton
            });
        }
        // Subscription here is matched by the unsubscribe in onDestroy; removing either leaves the
        // OTG callbacks unbalanced.
        subscribeOtg();
        MctUpdateBroadcast.buildAndSendEvent(this, 1, null, null, null);
        // A USB device already recorded by the application skips the choice screen and goes
        // straight to pairing.
        if (SyncDriveApplication.usbDevice != null) {
            launchClientPairingScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog2();
        unsubscribeOtg();
    }

    @Override
    protected final void launchClientPairingScreen() {
        MctLauncherWrapper.sendCommandEleven();
        if (isOtgModeActive()) {
            WifiDirectUtils.setPrevSsid(getWifiSsid());
            startActivityAndFinish(ClientDynamicInventorySelectionActivity.class);
        } else {
            VoucherHandler voucherHandler = new VoucherHandler(this, mLog);
            if (voucherHandler.isConfigured()) {
                voucherHandler.loadVouchers();
                if (VoucherHandler.hasNoVouchers()) {
                    mLog.d(getLogTag().toString(), "Voucher flow is enabled");
                    // This activity stays in the back stack here, unlike the OTG branch.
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
        // 6 is the send side: consent is recorded and reported before the server flow starts.
        if (requestCode == 6) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.COMMON_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent2());
                mPermissionHelper.reportPermissionStatus();
                startServerFlow();
            }
        } else if (requestCode == 7) {
            if (mPermissionManager.hasPermissions(this, PermissionConstant.COMMON_PERMISSIONS)) {
                mPermissionHelper.setUserConsent(isDcUserConsent2());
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
}
