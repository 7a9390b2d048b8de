/*
 * Hosts one of two Wi-Fi fragments in a container: a network-selection fragment, or a
 * network-setup fragment when the launching extras name an access point without a saved
 * configuration. returnResult is the one place fragments change, and it first requires coarse
 * location permission; if that is missing it only requests it, and onRequestPermissionsResult
 * calls returnResult again on grant or finishes on denial. When permitted, it rewrites the
 * intent's extras and stores the new fragment's tag under FRAGMENT_ID, so a recreated activity can
 * find the fragment in onCreate. The next-button intent is carried through the intent and the
 * fragment arguments, and onNextClicked launches it.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.ui.fragments.FragmentsReplaceableInterface;
import com.minonia.mct.ui.fragments.SelectWiFiNetworkFragment;
import com.minonia.mct.ui.fragments.SetupWiFiNetworkFragment;
import com.minonia.util.Log;

public class MctWiFiOptionsActivity extends MctAbstractStartupActivity implements FragmentsReplaceableInterface, SelectWiFiNetworkFragment.SelectWiFiNetworkFragmentInterface {

    /**
     * Request code that ties the location permission request built in returnResult to its answer
     * in onRequestPermissionsResult.
     */
    private final int locationPermissionRequestCode = 11;
    /**
     * Fragment now in the container: detached when another replaces it, found again by tag after
     * recreation, and tested by type on the back key.
     */
    private Fragment currentFragment;
    /**
     * Intent to launch when the user presses next; read once in onCreate and written back into the
     * intent after every extras replacement.
     */
    private Intent nextButtonIntent = null;
    /**
     * Static, so it is shared by all instances: true from any instance's onStart until an onStop.
     */
    static boolean started = false;

    @Override
    protected final Object getLogTag() {
        return "MCT_Wifi_Options";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the superclass reports it is exiting, no layout or fragment is set up at all.
        if (!isExiting()) {
            setContentView(R.layout.mct_wifi_options);
            setActionBarTitleRes(R.string.mct_wifi_options_title);

            // Read before returnResult runs, because returnResult replaces all of the intent's
            // extras and relies on this field to put the value back.
            nextButtonIntent = getIntent().getParcelableExtra("next_button_intent");
            if (findViewById(R.id.fragment_container) != null) {
                // Fresh start: extras are passed on only when absent or when they contain AP_SSID;
                // any other extras become null, which shows the selection fragment. For example,
                // extras holding only next_button_intent give returnResult(null).
                if (savedInstanceState == null) {
                    Bundle b = getIntent().getExtras();
                    if ((b == null) || ((b != null) && b.containsKey("AP_SSID"))) {
                        returnResult(b);
                    } else {
                        returnResult(null);
                    }
                } else {
                    // Recreated: the fragment manager has restored the fragments, so the current
                    // one is looked up by the tag that returnResult stored under FRAGMENT_ID.
                    currentFragment = getSupportFragmentManager().findFragmentByTag(getIntent().getStringExtra("FRAGMENT_ID"));
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A null current fragment also counts as "not the selection fragment", so the key then
        // shows the selection fragment and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = false;
            if (!(currentFragment instanceof SelectWiFiNetworkFragment)) {
                // if current fragment isn't select network replace it - otherwise just finish
                returnResult(null);
                handled = true;
            }

            if (handled) {
                return true;
            } else {
                // On the selection fragment the activity finishes, and the key still goes on to
                // the superclass handler below.
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sent after the default back handling has run; the event code and message are passed to
        // the broadcast as they stand.
        MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(),
            16, null, null, "User clicked back");
    }

    @Override
    public final void returnResult(Bundle bundle) {
        // Without the permission nothing else happens here; the request's answer arrives in
        // onRequestPermissionsResult, which calls this method again.
        if (!mPermissionManager.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            PermissionRequest request = new PermissionRequest.Builder(locationPermissionRequestCode)
                .addPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .build();
            mPermissionManager.requestPermission(this, request);
        } else {
            // All extras are replaced by the bundle, which is why the next-button intent has to be
            // added back straight away.
            getIntent().replaceExtras(bundle);
            getIntent().putExtra("next_button_intent", nextButtonIntent);
            // A whitelisted SSID on the primary device only logs an error: no fragment is created
            // and currentFragment is unchanged.
            if ((bundle != null) && bundle.containsKey("AP_SSID")
                && mRoutersList.isWhitelisted(bundle.get("AP_SSID").toString())
                && isPrimaryDevice) {
                mLog.e(LOG_TAG, "replaceFragment(): Bundle has whilelist SSID=" +
                    "%s, but autoconnect here would not happen. Do it in the parent activity!",
                    bundle.get("AP_SSID").toString());
            } else {
                Fragment newFragment;
                // A bundle without AP_WIFI_CONFIGURATION selects the setup fragment; a null
                // bundle, or one that has a configuration, selects the selection fragment.
                if ((bundle != null) && (!bundle.containsKey("AP_WIFI_CONFIGURATION"))) {
                    newFragment = new SetupWiFiNetworkFragment();
                    getIntent().putExtra("FRAGMENT_ID", "mct_wifi_setup");
                } else {
                    newFragment = new SelectWiFiNetworkFragment();

                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putParcelable("next_button_intent", nextButtonIntent);
                    bundle.putBoolean("mct_auto_manage_data",
                        getResources().getBoolean(R.bool.mct_auto_manage_data));
                    bundle.putBoolean("mct_enable_wifi_conn_error_text",
                        getResources().getBoolean(R.bool.mct_enable_wifi_conn_error_text));
                    // The next button is always enabled only when both resource flags are true;
                    // either one false gives false.
                    bundle.putBoolean("mct_wifi_always_enabled_next_button",
                        getResources().getBoolean(R.bool.mct_wifi_next_button_enabled) && getResources().getBoolean(R.bool.mct_wifi_always_enabled_next_button));
                    getIntent().putExtra("FRAGMENT_ID", "mct_wifi_select");
                }

                // The setup fragment gets the caller's bundle unchanged, while the selection
                // fragment gets the bundle built above.
                newFragment.setArguments(bundle);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                // The tag is the FRAGMENT_ID value just stored in the intent, which is what
                // onCreate uses to find this fragment after recreation.
                transaction.replace(R.id.fragment_container, newFragment, getIntent().getStringExtra("FRAGMENT_ID"));

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                // Commit the transaction
                transaction.commitAllowingStateLoss();

                // The previous fragment is detached in a second transaction after the replace is
                // committed; on the first call there is none.
                if (currentFragment != null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.detach(currentFragment);
                    transaction.commit();
                }
                currentFragment = newFragment;
            }
        }
    }

    @Override
    public final Log getLogger() {
        return mLog;
    }
    @Override
    public final AutoConnectionHandler getAutoConnectionHandler() {
        return mAutoConnectionHandler;
    }
    @Override
    public final RoutersList getRoutersList() {
        return mRoutersList;
    }
    @Override
    public final void onNextClicked() {
        // With no next-button intent, the activity still finishes.
        if (nextButtonIntent != null)  {
            startActivity(nextButtonIntent);
        }
        finish();
    }
    @Override
    public final SharedPreferences getPreferences() {
        return mPreferencesEndPoint.getSharedPreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The permission manager sees every result first; only the location request code goes on
        // to a fragment decision.
        mPermissionManager.handleResult(this, requestCode, permissions, grantResults);
        if (requestCode == locationPermissionRequestCode) {
            if (mPermissionManager.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Bundle b = getIntent().getExtras();
                // Same extras filter as onCreate, so a grant shows the fragment the first launch
                // would have shown.
                returnResult(((b == null) || b.containsKey("AP_SSID")) ? b : null);
            } else {
                // On denial no fragment is shown; the field holds an unattached selection fragment
                // and the activity finishes.
                currentFragment = new SelectWiFiNetworkFragment();
                finish();
            }
        }
    }
}
