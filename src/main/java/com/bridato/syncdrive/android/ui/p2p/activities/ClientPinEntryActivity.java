/*
 * Collects a pin code, uses it to connect to the transfer server and then downloads the server's
 * content. Pressing Enter in the pin field stores its text in pinCode and starts a background
 * thread that calls connectWithPin with a 10000 timeout. If the service then reports a connection,
 * continueContentRetrieving decodes the stored pin and starts the download. Otherwise an error
 * dialog is posted to the UI thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;

public class ClientPinEntryActivity extends MctContentRetrievingAbstractActivity implements View.OnKeyListener {

    /**
     * Set on the UI thread in onKey and read by the background thread and by
     * continueContentRetrieving; stays null until Enter is first pressed.
     */
    String pinCode = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.i);
        setActionBarTitleRes(R.string.X);

        EditText editText = (EditText) (findViewById(R.id.bc));
        editText.setOnKeyListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("TargetAccessCodeView");
    }

    @Override
    protected final void onServerConnected() {
    }

    @Override
    protected final void continueContentRetrieving() {
        // Relies on onKey having set pinCode, which is decoded here for the download request.
        downloadServerContent(null, 0, MobileContentTransferUtils.decodePin(pinCode, false),
                                     getCompatibilityVersion());
    }

    @Override
    public final void onConnected(final int networkType) {
    }

    @Override
    public final void onDisconnected() {
        waitForWifi();
    }

    @Override
    protected final void notifyStatus(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected final String getPairingNetworkName() {
        return "";
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_PinEntryTarget";
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        boolean handled = false;

        // Acts only on the key-down of Enter, so the matching key-up does not start a second
        // attempt. Other keys return false and reach the EditText as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

            pinCode = ((EditText) v).getText().toString();

            // The remote connect call runs off the UI thread, and only the failure dialog is
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transferService.connectWithPin(10000, pinCode);
                        if(transferService.isConnected()){
                        	continueContentRetrieving();
                        }
                        else{
                        	runOnUiThread(new Runnable() {
                        		@Override
                        		public void run() {
                        	String errorMessage = getString(R.string.bw);
                            showMessageDialog(errorMessage);
                        	}
                            });
                        }
                    } catch (RemoteException re) {
                        // A RemoteException is only logged, so the user sees no dialog on that
                        // path.
                        mLog.error("ClientPinEntryActivity", "ERROR on prepareTransfer()", re);
                    }
                }
            }).start();

            handled = true;
        }

        return handled;
    }

}
