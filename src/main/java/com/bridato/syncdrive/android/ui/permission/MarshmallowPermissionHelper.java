package com.bridato.syncdrive.android.ui.permission;

import android.content.Context;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Follows which content categories cannot be transferred because the user denied their runtime
 * permission (contacts, messages, call logs), so the selection and summary screens can show them
 * as such, and keeps the user's data-collection consent given with the permissions.
 */
public class MarshmallowPermissionHelper {

    private static final String TAG = "MarshmallowPermissionHelper";
    static final String DC_USER_CONSENT = "dc_user_consent";

    private final Context mContext;
    private final Log mLog;
    private final PermissionManager mPermissionManager;
    private final PreferencesEndPoint mPreferencesEndPoint;

    private final Map<String, ItemCategory> deniedCategories = new LinkedHashMap<String, ItemCategory>();

    @Inject
    public MarshmallowPermissionHelper(Context context, Log log, PermissionManager permissionManager,
            PreferencesEndPoint preferencesEndPoint) {
        mContext = context;
        mLog = log;
        mPermissionManager = permissionManager;
        mPreferencesEndPoint = preferencesEndPoint;
    }

    /** Records the categories whose permission is missing now. */
    public void checkPermissions() {
        deniedCategories.clear();
        if (!mPermissionManager.hasContactsPermission()) {
            deny("contacts.sync");
        }
        if (!mPermissionManager.hasMessagesPermission()) {
            deny("messages.sync");
        }
        if (!mPermissionManager.hasCallLogsPermission()) {
            deny("calllogs.sync");
        }
        mLog.d(TAG, "checkPermissions: denied %s", deniedCategories.keySet());
    }

    private void deny(String key) {
        deniedCategories.put(key, new ItemCategory(key, 0, 0, 0, 0L, 0L));
    }

    /** Marks the selection of a category whose permission is denied. */
    public void updateDeniedSelection(String key, MctSelection selection) {
        if (deniedCategories.containsKey(key)) {
            selection.setSelectionType(MctSelection.SelectionType.PERMISSION_DENY);
            selection.setChecked(false);
        }
    }

    /** The denied categories, listed beside the transferred ones in the summary. */
    public List<ItemCategory> getDeniedCategories() {
        return new ArrayList<ItemCategory>(deniedCategories.values());
    }

    /** The denied categories by name, shown as not transferred. */
    public Map<String, ItemCategory> getDeniedCategoryMap() {
        return new LinkedHashMap<String, ItemCategory>(deniedCategories);
    }

    public void setUserConsent(boolean consent) {
        mPreferencesEndPoint.getPreferences().edit().putBoolean(DC_USER_CONSENT, consent).apply();
    }

    public void setDcUserConsent(boolean consent) {
        setUserConsent(consent);
    }

    public boolean isUserConsent() {
        return mPreferencesEndPoint.getPreferences().getBoolean(DC_USER_CONSENT, false);
    }

    /** Logs which permissions the user granted, once the permission screen is done. */
    public void reportPermissionStatus() {
        checkPermissions();
        mLog.i(TAG, "permissions: contacts=%b, messages=%b, calllogs=%b, consent=%b",
                mPermissionManager.hasContactsPermission(), mPermissionManager.hasMessagesPermission(),
                mPermissionManager.hasCallLogsPermission(), isUserConsent());
    }

    public void reportPermissions() {
        reportPermissionStatus();
    }

    public void onPermissionsGranted() {
        reportPermissionStatus();
    }
}
