package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity;
import com.minonia.android.transport.http.HttpRequest;

import javax.inject.Inject;

/**
 * Voucher gate in front of pairing: the typed code is checked with the voucher server. A valid
 * code with uses left goes on to pairing, a used-up code to the end screen, anything else shows
 * an error and stays here.
 */
public class MctVoucherEntryActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    @Inject
    protected HttpRequest mHttpRequest;

    private EditText codeEdit;
    private TextView errorText;

    @Override
    protected final Object getLogTag() {
        return MctVoucherEntryActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_voucher_entry);
        setActionBarTitleRes(R.string.voucher_entry_title);
        codeEdit = (EditText) findViewById(R.id.voucher_code);
        errorText = (TextView) findViewById(R.id.voucher_error);
        findViewById(R.id.voucher_submit_button).setOnClickListener(this);
        findViewById(R.id.voucher_help_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.voucher_help_button) {
            startActivity(new Intent(this, MctVoucherActivityHelp.class));
            return;
        }
        final String code = codeEdit.getText().toString().trim();
        if (code.length() == 0) {
            errorText.setText(R.string.voucher_empty);
            return;
        }
        errorText.setText("");
        v.setEnabled(false);
        final View button = v;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VoucherHandler handler = new VoucherHandler(getApplicationContext(), mLog, mHttpRequest);
                handler.loadVouchers();
                final int result = handler.validateVoucher(code);
                final Integer usesLeft = VoucherHandler.voucherCounts == null ? null : VoucherHandler.voucherCounts.get(code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                        onVoucherChecked(result, usesLeft);
                    }
                });
            }
        }).start();
    }

    private void onVoucherChecked(int result, Integer usesLeft) {
        mLog.d(getLogTag().toString(), "voucher result %d, uses left %s", result, usesLeft);
        if (result == 0 && usesLeft != null && usesLeft >= 0) {
            startActivity(new Intent(this, MctAbstractStartupActivity.getClientPairingScreen(this)));
            finish();
        } else if (result == 0) {
            startActivity(new Intent(this, MctVoucherActivityEnd.class));
        } else {
            errorText.setText(R.string.voucher_invalid);
        }
    }
}
