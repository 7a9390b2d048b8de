/*
 * Collects the user's phone number (MDN) and hands it back to the calling activity. onCreate
 * pre-fills the field and sets the result to canceled, so leaving without submitting reports
 * RESULT_CANCELED. Enter in the field or the continue button runs submitMdnEntry, which checks
 * length, connectivity and carrier network. It then saves the number, passes it to
 * DataCollectorHandler, and finishes with RESULT_OK and the number in the "manual_mdn" extra.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.utils.MctUtils;

public class MctMdnEntryActivity extends ContentTransferBaseActivity implements View.OnKeyListener {
	private TextView mdnInput = null;
    private Button continueButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.mdn_entry_title);
        hideIcons();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the number can be typed at once; a successful submit
        // and onPause hide it again when a continue button exists.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        setContentView(R.layout.mct_mdn_entry);
        mdnInput = (TextView) findViewById(R.id.mdn_input);
        mdnInput.setOnKeyListener(this);

    	// The device's own line number takes priority. The value saved under "manual_mdn" by an
    	// earlier submit is read only when the line number is empty after stripping.
    	String mdn = stripNonDigits(mTelephonyManager.getLine1Number());
    	if (!TextUtils.isEmpty(mdn)) {
            mdnInput.setText(mdn);
    	} else {
    		mdn = mPreferencesEndPoint.getString("manual_mdn");
    		if (!TextUtils.isEmpty(mdn)) {
            	mdnInput.setText(mdn);
    		}
    	}

    	continueButton = (Button) findViewById(R.id.continue_button);
    	if (continueButton != null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	submitMdnEntry();
                }
            });
            // A pre-filled number that is not on a valid network shows the carrier error at once,
            // before the user submits.
            if (!TextUtils.isEmpty(mdn) && !isValidNetwork(mdn)) {
            	showCarrierNetworkError();
            }
            // The button starts hidden and is shown only when the show_continue_button flag is
            // set; otherwise Enter in the field is the way to submit.
            continueButton.setVisibility(View.GONE);
    }
        
        if (getResources().getBoolean(R.bool.show_continue_button)) {
            continueButton.setVisibility(View.VISIBLE);
        }

        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_MdnEntryTarget";
    }
    
	/*
	 * This is called when the user presses the Back key on their keypad.
	 * Quit the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity and still passes the key to the superclass, keeping the
	    // RESULT_CANCELED set in onCreate.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handledKey = false;

        // Only the key-down of Enter submits, so the key-up of the same press does not submit a
        // second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
        	handledKey = submitMdnEntry();
        }

        return handledKey;
    }

    /**
     * Returns false only when the connectivity check fails. An invalid number (toast), a wrong
     * carrier (dialog) and a successful submit all return true, so onKey reports Enter as
     * consumed.
     */
    final boolean submitMdnEntry() {
        boolean success = true;
    	String mdn = stripNonDigits(mdnInput.getText().toString().trim());
    	// At least 10 characters are required after stripping; for example, a 9-digit entry shows
    	// the invalid-number toast and the screen stays open.
    	boolean isValidMdn = (mdn != null) && (mdn.length() >= 10);

    	mLog.d("MCT_MdnEntryTarget", "isValidMdn(%s): %b", mdn, isValidMdn);
    	if (isValidMdn) {
            // With a status provider present, either Wi-Fi or mobile data must be connected; with
            // no provider the check is skipped.
            if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected()
                    && !mWifiStatusProvider.isMobileNetworkConnected()) {
                showErrorDialog(R.string.mdn_network_error_title, R.string.mdn_network_error_message,
                        MctUtils.getAppLabel(getApplicationContext()));
                success = false;
            } else if (getResources().getBoolean(R.bool.allow_any_network) || isValidNetwork(mdn)) {
                mLog.d("MCT_MdnEntryTarget", "persistManualMdn(%s)", mdn);
    			mPreferencesEndPoint.putString("manual_mdn", mdn);

                mLog.d("MCT_MdnEntryTarget", "persistManualMdn(%s): Calling DataCollectorHandler.populate for %s",
                        mdn, mdn);
    			// Holding the wrapper's lock keeps other code that synchronizes on it from
    			// changing the collection while its account is read and device info is populated.
    			synchronized (mDataCollectionWrapper) {
                    DataCollectorHandler.populateDeviceInfo(this,
                            mDataCollectionWrapper.getCollection().getAccount(), mdn,
                            isDcUserConsent());
    			}

                if (continueButton != null) {
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                Intent i = new Intent();
                i.putExtra("manual_mdn", mdn);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
	    		showCarrierNetworkError();
	    	}
    	} else {
			Toast.makeText(getApplicationContext(), R.string.invalid_mdn_message, Toast.LENGTH_LONG).show();
    	}

        return success;
    }

    /**
     * Shows an icon-less warning whose OK button only cancels the dialog, leaving the user on the
     * entry screen to correct the number.
     */
    private void showCarrierNetworkError() {
        mLog.d("MCT_MdnEntryTarget", "showAcmeNetworkError");
    	String title = getString(R.string.carrier_network_error_title);
    	String errorMsg = getString(R.string.carrier_network_error_message);

        DialogDetails details = new DialogDetails(this, MessageType.WARNING,
                title, errorMsg, getResources().getString(R.string.ok), null);
        details.setIconEnabled(false);
        details.setPositiveListener(new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        DialogFactory.createAlertDialog(details).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        final int requestCodeIn = requestCode;
        switch (requestCodeIn) {
            // A successful result for request code 49502 closes this screen as well; any other
            // code goes to the superclass.
            case 49502:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (continueButton != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
}
