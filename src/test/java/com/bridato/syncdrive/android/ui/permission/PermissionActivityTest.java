package com.bridato.syncdrive.android.ui.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The permission screen asks for what the next step needs and answers its caller. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static Intent request(int requestCode, boolean mandatory) {
        return new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_REQUEST_CODE, requestCode)
                .putExtra(PermissionActivity.EXTRA_TYPE, 1)
                .putExtra(PermissionActivity.EXTRA_MANDATORY, mandatory);
    }

    @Test
    public void theUserGrantsThePermissionsAndTheCallerGetsOk() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request(6, true)).setup().get();
        assertTrue(Screens.visibleTexts(screen).contains(screen.getString(R.string.permission_message)));
        screen.findViewById(R.id.permission_continue).performClick();
        // the system dialog asks for the send set
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(6, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // the user allows all
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        screen.onRequestPermissionsResult(6, asked.requestedPermissions, granted);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aDeniedMandatoryPermissionExplainsAndReportsCancelled() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request(7, true)).setup().get();
        screen.findViewById(R.id.permission_continue).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(7, asked.requestedPermissions, denied);
        Screens.idle(100);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(PermissionsDenyDialog.TAG));
    }

    @Test
    public void anInterruptedRequestGrantsNothing() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request(7, false)).setup().get();
        screen.findViewById(R.id.permission_continue).performClick();
        // the system dialog was interrupted: it answers with no permissions and no results
        screen.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void permissionsAlreadyGrantedNeedNoQuestion() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstant.RECEIVE_PERMISSIONS);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request(7, false)).setup().get();
        screen.findViewById(R.id.permission_continue).performClick();
        assertEquals(null, shadowOf(screen).getLastRequestedPermission());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
