/*
 * Lets the user enter a password, plus an SSID and security type for a manually added network, and
 * turns the input into a WifiConfiguration returned to the host activity. The arguments decide the
 * mode: a non-empty AP_SSID shows a read-only summary of a known access point, while no SSID shows
 * editable SSID and security fields. Every text change and spinner choice reruns
 * updateConnectButton, which enables Connect only when the input fits the chosen security type.
 * Connect or Cancel hands a bundle, or null, to FragmentsReplaceableInterface.returnResult and
 * then hides the soft keyboard.
 */
package com.minonia.mct.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.minonia.mct.sdk.R;

public class SetupWiFiNetworkFragment extends Fragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    protected String ssid = "";
    protected String security = "";
    /**
     * Security index shared by the spinner positions and the switch in onClick: 0 open, 1 WEP, 2
     * WPA-PSK, 3 no key settings.
     */
    protected int securityType = 0;
    protected int signalLevel = 0;
    /**
     * -1 is the id WifiConfiguration uses for a network that has not been saved.
     */
    protected int networkId = -1;
    protected boolean authError = false;

    protected EditText ssidField;
    protected EditText passwordField;
    protected View securityLayout;
    protected Spinner securitySpinner;
    protected Button connectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getString yields null when the key is absent, and TextUtils.isEmpty treats null like
            // an empty SSID, which selects the new-network mode.
            ssid = getArguments().getString("AP_SSID");
            security = getArguments().getString("AP_SECURITY");
            securityType = getArguments().getInt("AP_SECURITY_INT", securityType);
            signalLevel = getArguments().getInt("AP_SIGNAL", signalLevel);
            networkId = getArguments().getInt("AP_NETWORK_ID", networkId);
            authError = getArguments().getBoolean("AP_IS_AUTH_ERROR", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = null;

        // With no container nothing is inflated and null is returned, so the view fields stay
        // null. updateConnectButton then does nothing because connectButton is null.
        if (container != null) {
            contentView = inflater.inflate(R.layout.setup_wifi_network, null);
            View existingLayout = contentView.findViewById(R.id.existing_network_layout);
            View newLayout = contentView.findViewById(R.id.new_network_layout);
            securityLayout = contentView.findViewById(R.id.security_layout);
            if (!TextUtils.isEmpty(ssid)) {
                existingLayout.setVisibility(View.VISIBLE);
                newLayout.setVisibility(View.GONE);

                TextView ssidView = (TextView) contentView.findViewById(R.id.ssid_text);
                ssidView.setText(ssid);
                String[] levels = getActivity().getResources().getStringArray(R.array.signal_levels);
                // A signal level outside the string array's range leaves the signal text as the
                // layout set it.
                if (signalLevel >= 0 && signalLevel < levels.length) {
                    TextView qualityView = (TextView) contentView.findViewById(R.id.signal_text);
                    qualityView.setText(levels[signalLevel]);
                }
                TextView securityView = (TextView) contentView.findViewById(R.id.security_text);
                securityView.setText(security);
            } else {
                existingLayout.setVisibility(View.GONE);
                newLayout.setVisibility(View.VISIBLE);

                ssidField = (EditText) contentView.findViewById(R.id.ssid_edit);
                ssidField.addTextChangedListener(this);

                securitySpinner = (Spinner) contentView.findViewById(R.id.security_spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        getActivity().getBaseContext(), R.array.security_types,
                        android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                securitySpinner.setAdapter(adapter);
                securitySpinner.setOnItemSelectedListener(this);
                // The password row starts hidden. onItemSelected shows it once a security type
                // other than position 0 is chosen.
                securityLayout.setVisibility(View.GONE);
            }

            passwordField = (EditText) contentView.findViewById(R.id.password_edit);
            passwordField.addTextChangedListener(this);
            CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.show_password_checkbox);
            checkBox.setOnCheckedChangeListener(this);

            Button cancelButton = (Button) contentView.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(this);
            connectButton = (Button) contentView.findViewById(R.id.connect_button);
            connectButton.setOnClickListener(this);

            // Sets the initial enabled state before any text is typed.
            updateConnectButton();
        }

        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            finishWithResult(null);
        } else if (v.getId() == R.id.connect_button) {
            Bundle bundle = new Bundle();

            WifiConfiguration config = new WifiConfiguration();
            // A known network uses the securityType argument and keeps its networkId. A typed
            // network uses the spinner position instead and is marked as a hidden SSID.
            int selectedSecurity = securityType;

            if (!TextUtils.isEmpty(ssid)) {
                config.SSID = quote(ssid);
                config.networkId = networkId;
            } else {
                config.SSID = quote(ssidField.getText().toString());
                config.hiddenSSID = true;
                selectedSecurity = securitySpinner.getSelectedItemPosition();
            }

            switch (selectedSecurity) {
                case 0:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;

                case 1:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    // An empty password leaves wepKeys unset. Otherwise a hex string of 10, 26 or
                    // 58 digits is stored raw, and anything else is quoted as an ASCII key: abc
                    // becomes "abc" with the quotes included.
                    if (passwordField.length() != 0) {
                        int length = passwordField.length();
                        String password = passwordField.getText().toString();
                        // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                        if ((length == 10 || length == 26 || length == 58) &&
                                password.matches("[0-9A-Fa-f]*")) {
                            config.wepKeys[0] = password;
                        } else {
                            config.wepKeys[0] = '"' + password + '"';
                        }
                    }
                    break;

                case 2:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    if (passwordField.length() != 0) {
                        String password = passwordField.getText().toString();
                        // Exactly 64 hex digits is taken as a raw pre-shared key, and any other
                        // text is quoted as a passphrase, so a 63-character hex string is still
                        // quoted.
                        if (password.matches("[0-9A-Fa-f]{64}")) {
                            config.preSharedKey = password;
                        } else {
                            config.preSharedKey = '"' + password + '"';
                        }
                    }
                    break;

                // Index 3 leaves key management and keys unset, so only the SSID and related
                // fields are returned.
                case 3:
                    break;

                default:
                    // Unknown security type: no configuration is returned
                    config = null;
                    break;
            }

            // A null config is stored as is, so the receiver must handle AP_WIFI_CONFIGURATION
            // being null.
            bundle.putParcelable("AP_WIFI_CONFIGURATION", config);
            bundle.putBoolean("AP_IS_AUTH_ERROR", authError);
            finishWithResult(bundle);
        }
    }

    private void finishWithResult(final Bundle bundle) {
        FragmentActivity activity = getActivity();
        // Only a host that implements FragmentsReplaceableInterface gets the result, and only then
        // is the keyboard hidden; with any other host the click has no effect.
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).returnResult(bundle);
            final Activity hostActivity = getActivity();
            if (hostActivity != null && getView() != null) {
                InputMethodManager imm = (InputMethodManager) hostActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView()
                        .getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public void onCheckedChanged(
            CompoundButton compoundButton, boolean checked) {
        PasswordTransformationMethod method = checked ? null : PasswordTransformationMethod.getInstance();
        // Changing the transformation method can reset the cursor, so its position is saved and
        // restored. Checked means the password is shown as plain text.
        int start = passwordField.getSelectionStart();
        passwordField.setTransformationMethod(method);
        if (passwordField instanceof EditText) {
            passwordField.setSelection(start);
        }
    }

    private void updateConnectButton() {
        if (connectButton != null) {
            boolean enabled = true;
            // Example: a known WPA network (securityType 2) with a 7-character password keeps
            // Connect disabled until an eighth character is typed. A known network with
            // securityType 0 is always enabled.
            if (!TextUtils.isEmpty(ssid)) {
                if ((securityType == 1 &&
                        passwordField.length() == 0) ||
                        (securityType == 2 &&
                                passwordField.length() < 8)) {
                    enabled = false;
                }
            } else {
                // For a typed network the password rules apply only while the password row is
                // visible, and an empty SSID disables Connect whatever the security type.
                if (securityLayout.getVisibility() == View.VISIBLE &&
                        ((securitySpinner.getSelectedItemPosition() == 1 &&
                                passwordField.length() == 0) ||
                        (securitySpinner.getSelectedItemPosition() == 2 &&
                                passwordField.length() < 8))) {
                    enabled = false;
                }
                if (ssidField.length() == 0) {
                    enabled = false;
                }
            }
            connectButton.setEnabled(enabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The SSID and password fields share this watcher, so an edit to either one re-evaluates
        // Connect.
        updateConnectButton();
    }

    /** Simple static method for surrounding a string with quotes. */
    private static String quote(String string) {
        return '"' + string + '"';
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 needs no password, so its row is hidden, and hiding it also drops the
        // password rule in updateConnectButton.
        if (position == 0) {
            securityLayout.setVisibility(View.GONE);
        } else {
            securityLayout.setVisibility(View.VISIBLE);
        }

        updateConnectButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
