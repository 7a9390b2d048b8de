package com.bridato.syncdrive.android.ui.permission.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.TextView;
import android.view.View;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Explains which permissions the next step needs and asks the system for them. The result is
 * RESULT_OK when all were granted, else RESULT_CANCELED; a mandatory request that was denied shows
 * PermissionsDenyDialog first.
 */
public class PermissionActivity extends RootActivity implements View.OnClickListener {

    public static final String EXTRA_REQUEST_CODE = "permission_request_code";
    public static final String EXTRA_TYPE = "permission_type";
    public static final String EXTRA_MANDATORY = "permission_mandatory";

    @Inject
    PermissionsDenyDialog mPermissionsDenyDialog;

    private int requestCode;
    private boolean mandatory;

    /** The permissions a caller's request code stands for: 6 sending, 7 receiving, else the common ones. */
    static String[] permissionsFor(int requestCode) {
        Set<String> permissions = new LinkedHashSet<String>();
        for (String p : PermissionConstant.COMMON_PERMISSIONS) {
            permissions.add(p);
        }
        String[] extra = requestCode == 6 ? PermissionConstant.SEND_PERMISSIONS
                : requestCode == 7 ? PermissionConstant.RECEIVE_PERMISSIONS : new String[0];
        for (String p : extra) {
            permissions.add(p);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
        mandatory = getIntent().getBooleanExtra(EXTRA_MANDATORY, false);
        ((TextView) findViewById(R.id.permission_message)).setText(R.string.permission_message);
        Button button = (Button) findViewById(R.id.permission_continue);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String[] permissions = permissionsFor(requestCode);
        if (mPermissionManager.hasPermissions(this, permissions)) {
            finishWith(true);
        } else {
            mPermissionManager.requestPermission(this,
                    new PermissionRequest(requestCode, getString(R.string.permission_title), null, permissions));
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        boolean granted = mPermissionManager.handleResult(this, code, permissions, grantResults);
        if (!granted && mandatory) {
            // stays open under the dialog; the result is already "denied"
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_REQUEST_CODE, requestCode));
            mPermissionsDenyDialog.show(getSupportFragmentManager(), PermissionsDenyDialog.TAG);
        } else {
            finishWith(granted);
        }
    }

    private void finishWith(boolean granted) {
        setResult(granted ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(EXTRA_REQUEST_CODE, requestCode));
        finish();
    }
}
