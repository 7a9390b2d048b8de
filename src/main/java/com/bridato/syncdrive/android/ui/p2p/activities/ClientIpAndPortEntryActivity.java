/*
 * Lets the user type a server IP address and port by hand, and enables the connect button only
 * while both values are valid. On connect it asks the transfer service to prepare a peer-to-peer
 * transfer and start pairing. Text watchers and focus listeners on both fields all feed
 * updateConnectButton. That method uses the ipEdited and portEdited flags so that error hints
 * appear only after a field has held content or lost focus. A receiver registered in onResume and
 * unregistered in onPause waits for the server's pin-created result: success moves on to
 * ClientPinEntryActivity, and failure shows an info dialog.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class ClientIpAndPortEntryActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    private Button connectButton;
    EditText ipEditText;
    EditText portEditText;
    /**
     * Set to true once the field has held non-blank text or has lost focus, and never reset. Until
     * then an invalid value disables the button but shows no error; portEdited follows the same
     * rule for the port field.
     */
    boolean ipEdited = false;
    boolean portEdited = false;

    /**
     * Created on the first resume and reused after that, so the instance onPause unregisters is
     * the one onResume registered.
     */
    private BroadcastReceiver pinCreatedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActionBarTitleRes(R.string.V);
        setContentView(R.layout.h);

        connectButton = (Button) findViewById(R.id.aO);
        // Starts disabled because both fields start empty; in this class only updateConnectButton
        // changes it.
        connectButton.setEnabled(false);
        connectButton.setOnClickListener(this);

        ipEditText = (EditText) findViewById(R.id.ap);
        ipEditText.setFocusableInTouchMode(true);
        ipEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clears an earlier error while the user types. updateConnectButton cannot set it
				// again here, because it skips fields that have focus.
				ipEditText.setError(null);
				String ip = ipEditText.getText().toString().trim();
			    String port = portEditText.getText().toString().trim();
			    // Blank text does not count as an edit, so clearing a field that was never typed
			    // in shows no error.
			    if(!ipEdited && !TextUtils.isEmpty(ip)){
			    	ipEdited = true;
			    }
			    updateConnectButton(ip, port);
			}
		});
        
        ipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Losing focus marks the field as edited even when it is empty. Leaving a blank IP
                // field therefore fails isValidIp("") and shows the IP error.
                if (!focused) {
                    String ip = ipEditText.getText().toString().trim();
                    String port = portEditText.getText().toString().trim();
                    ipEdited = true;
                    updateConnectButton(ip, port);
                }
            }
        });
        
        
        portEditText = (EditText) findViewById(R.id.be);
        portEditText.setFocusableInTouchMode(true);
        portEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				portEditText.setError(null);
				String ip = ipEditText.getText().toString().trim();
			    String port = portEditText.getText().toString().trim();
			    if(!portEdited && !TextUtils.isEmpty(port)){
			    	portEdited = true;
			    }
			    updateConnectButton(ip, port);
			}
		});
        
        portEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    String ip = ipEditText.getText().toString().trim();
                    String port = portEditText.getText().toString().trim();
                    portEdited = true;
                    updateConnectButton(ip, port);
                }
            }
        });

        TextView tipTextView = (TextView) findViewById(R.id.bZ);
       tipTextView.setText(mMobileContentTransferUtils.getConnectionTip(ClientIpAndPortEntryActivity.this));
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pinCreatedReceiver == null){
            pinCreatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dismissProgressDialog();
                    // A missing result extra counts as failure.
                    boolean successful = intent.getBooleanExtra("result", false);
                    if(successful){
                        startActivityAndFinish(ClientPinEntryActivity.class);
                    }else{
                        // couldn't do the transfer
                        String title = getString(R.string.bu);
                        String message = getString(R.string.bt);
                        showInfoDialog(title, message);
                    }
                }
            };
    
        }        
        MCTBroadcastManager.getInstance(this);
        // Listens for the same action name that onClick passes to startPairing, so the server's
        // pin-created reply reaches pinCreatedReceiver.
        MCTBroadcastManager.registerReceiver(pinCreatedReceiver, new IntentFilter("com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT"));
        recordLinkType("manual");
    }

    @Override
    public void onPause() {
        super.onPause();
        MCTBroadcastManager.getInstance(this);
        // Pairs with the registration in onResume, so the receiver gets no broadcasts while the
        // activity is paused.
        MCTBroadcastManager.unregisterReceiver(pinCreatedReceiver);
    }

	/**
	 * Accepts decimal integers from 0 to 65535 inclusive. For example, "8080" passes and "70000"
	 * fails the range check, while "" or "80a" throws NumberFormatException and returns false.
	 */
	private static boolean isValidPort(String source) {
        boolean validNumber = false;
        try {
            int port = Integer.valueOf(source);
            if (port <= 65535 && port >= 0) {
                validNumber = true;
            }
        } catch (NumberFormatException e) {

        }
        return validNumber;
    }
	
	private static boolean isValidIp(String ip) {
        boolean validNumber = false;
        if (ip.length() > 0) {
            String[] octs = ip.split("\\.");
            if (octs.length == 4) {
                validNumber = true;
                for (String oct : octs) {
                    try {
                        int octet = Integer.valueOf(oct);
                        if (octet < 0 || octet > 255) {
                            validNumber = false;
                            break;
                        }

                    } catch (NumberFormatException e) {
                        validNumber = false;
                        break;
                    }
                }
            }
        }
        return validNumber;
    }
	
	@Override
	protected final Object getLogTag() {
	    return "MCT_ManualEntryTarget";
	}
	
	/**
	 * Recomputes the button state from both fields on every edit or focus loss. A field shows its
	 * error only when it is invalid, not focused and already marked edited, so a field still being
	 * typed in or never touched gets no warning.
	 */
	protected final void updateConnectButton(final String ip, final String port) {
        boolean ipValid = isValidIp(ip);
        boolean portValid = isValidPort(port);
        connectButton.setEnabled(ipValid && portValid);

        if (!ipValid && !ipEditText.isFocused() && ipEdited) {
            ipEditText.setError(getString(R.string.cE));
        } 

        if (!portValid &&  !portEditText.isFocused()&& portEdited) {
            portEditText.setError(getString(R.string.cG));
        }

    }

    /**
     * Runs only while the button is enabled, which means both trimmed values passed validation.
     * parseInt therefore gets a port string that isValidPort accepted.
     */
    @Override
    public void onClick(View v) {
        String ip = ipEditText.getText().toString().trim();
        String port = portEditText.getText().toString().trim();

        // The progress dialog stays up until the pin-created broadcast arrives or the remote call
        // throws; both paths dismiss it.
        showProgressDialogById(R.string.gD);

        int portNo = Integer.parseInt(port);

        // Prepares the transfer first and then requests pairing with the action pinCreatedReceiver
        // listens for. The outcome arrives later as a broadcast, not as a return value.
        try {
            transferService.prepareTransfer("p2p", ip, portNo, getResources().getBoolean(R.bool.N));

            //Now Ask the server to start the pairing
            transferService.startPairing(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
        } catch (RemoteException re) {
            // On failure the progress dialog shown above is dismissed and the failure is reported.
            mLog.error("MCT_ManualEntryTarget", "Error on prepareTransfer()", re);
            dismissProgressDialog();
            showInfoDialog(getString(R.string.bu), getString(R.string.bt));
        }
    }
}
