package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.sdk.trial.TrialPeriod;

/**
 * Base of the start-up, landing and pairing screens: it knows which side this phone plays
 * (source sends, target receives), starts either side's pairing screen, applies the trial gate
 * to the landing buttons and offers to resume an unfinished restore.
 */
public abstract class MctAbstractStartupActivity extends ContentTransferBaseActivity {

    /** Request code of the resume-restore dialog; the landing pages resume on its result. */
    public static final int RESUME_RESTORE_REQUEST = 440;
    /** Request code of the phone number screen (MctMdnEntryActivity). */
    public static final int MDN_REQUEST = 441;

    /** Splash wait in ms before the service is polled. */
    protected int pairingTimeout = 1000;
    protected boolean isSource = false;
    protected boolean isTarget = false;
    /** True on the phone that shows the pairing code (the source). */
    protected boolean isPrimaryDevice = false;
    /** Phone number typed on the MDN screen, if the flow asked for one. */
    protected String manualMdn;
    protected Thread resumeRestoreThread;

    /**
     * The target's pairing screen: with a phone on the USB cable (OTG mode) its selection, as
     * ClientContentTransferIntro opens it; else QR scanning, over Wi-Fi Direct where that is enabled.
     */
    public static Class<? extends Activity> getClientPairingScreen(ContentTransferBaseActivity screen) {
        return screen.isOtgModeActive() ? ClientDynamicInventorySelectionActivity.class
                : screen.getResources().getBoolean(R.bool.wifi_direct_enabled)
                ? MCTQRCodeScanningWifiDirect.class : MCTQRCodeScanning.class;
    }

    /** Starts the receiving side: its pairing screen. */
    protected void launchClientPairingScreen() {
        isTarget = true;
        isSource = false;
        isPrimaryDevice = false;
        startActivity(new Intent(this, getClientPairingScreen(this)));
    }

    /** Starts the sending side: the QR code screen. */
    protected void startServerFlow() {
        isSource = true;
        isTarget = false;
        isPrimaryDevice = true;
        startActivity(new Intent(this, getResources().getBoolean(R.bool.wifi_direct_enabled)
                ? QRCodeGeneratorWifiDirect.class : QRCodeGenerator.class));
    }

    /**
     * Receiving needs its permissions first; without them the permission screen is shown and the
     * result (request code 7) comes back to the landing page. Then the phone number is asked for
     * (request code MDN_REQUEST) and kept in manualMdn.
     */
    protected void startDeviceScopeCheck() {
        if (mApiConfigManager != null && mApiConfigManager.isPermissionCheckEnabled()
                && !mPermissionManager.hasPermissions(this, PermissionConstant.RECEIVE_PERMISSIONS)) {
            mActivityLauncher.launchPermissionActivity(this, 7, 1, true);
        } else if (manualMdn == null) {
            // the device scope check needs this phone's number: the user gives it first
            startActivityForResult(new Intent(this, MctMdnEntryActivity.class), MDN_REQUEST);
        } else {
            launchClientPairingScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MDN_REQUEST && resultCode == Activity.RESULT_OK) {
            manualMdn = data.getStringExtra("manual_mdn");
            launchClientPairingScreen();
        }
    }

    /** Wi-Fi must be on unless a USB cable links the phones; otherwise the Wi-Fi warning shows. */
    protected final boolean isWifiReadyForTransfer() {
        if (isOtgModeActive() || isOtgSourceActive() || mWifiStatusProvider == null
                || mWifiStatusProvider.isWifiAvailable()) {
            return true;
        }
        showErrorDialog(R.string.wifi_not_ready_title, R.string.wifi_not_ready_message, null);
        return false;
    }

    protected final boolean isWifiConnected() {
        return mWifiStatusProvider != null && mWifiStatusProvider.isWifiConnected();
    }

    protected final void enableWifi() {
        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Trial gate: once the trial period (R.integer.trial_period_days from the build date) is over
     * the given buttons are disabled.
     */
    protected final void setViewsEnabledByTrial(View[] views) {
        boolean expired = new TrialPeriod(this, mLog.isDebugEnabled())
                .isExpired(getResources().getInteger(R.integer.trial_period_days));
        mLog.d(getLogTag().toString(), "trial expired=%b", expired);
        for (View view : views) {
            view.setEnabled(!expired);
        }
    }

    /** Asks (dialog theme) whether to resume the unfinished restore; the answer comes back as 440. */
    protected final void showRestoreInProgressDialog() {
        startActivityForResult(new Intent(this, ResumeRestoreActivity.class), RESUME_RESTORE_REQUEST);
    }

    /** An unfinished restore continues on this phone as the target; the service is bound for it. */
    protected final void startRestoreFlow() {
        isTarget = true;
        isSource = false;
        connectToService();
    }
}
