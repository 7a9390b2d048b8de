/*
 * Lists the app shortcuts that RestoreManager reports as restored and lets the user select them.
 * It then creates home-screen shortcuts that open each app's store page before moving on to
 * ClientTransferSummaryActivity. From SDK 26 one shortcut is pinned per call, and shortcutIndex
 * records progress; onResume calls installShortcuts again, so each resume pins the next one. Below
 * SDK 26 all selected shortcuts are broadcast in one pass. A SharedPreferences listener rebuilds
 * the list when RESTORED_SHORTCUTS_TIME is written with a time later than the activity's creation.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctAppShortcutAdapter;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.p2p.containers.ApplicationShortcut;

import java.util.ArrayList;

public class ClientAppShortcutActivity extends ContentTransferBaseActivity
                                      implements MctAppShortcutAdapter.OnItemListener {

    protected static final String TAG = ClientAppShortcutActivity.class.getSimpleName();

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    protected final Object getLogTag() {
        return "MCT_AppShortcutTarget";
    }

    /**
     * Snapshot of the selected items, taken only when an install run starts at shortcutIndex 0, so
     * later checkbox changes do not shift the items being pinned.
     */
    private ArrayList<ApplicationShortcut> shortcuts;
    MctAppShortcutAdapter adapter;
    private ListView listView;
    private SharedPreferences preferences;
    private Context context;
    private String packageName;
    /**
     * Overwritten by loadShortcutResources with a resource string plus a trailing space.
     */
    private String shortcutLabelPrefix = "Install";
    private Switch selectAllSwitch;
    private Button installButton;
    /**
     * Baseline for the preference listener; preference writes stamped at or before this time are
     * ignored.
     */
    long creationTime;
    /**
     * 0 means no install run has started; while it is below shortcuts.size() it is the next item
     * to pin; once it exceeds the size, installShortcuts opens the summary screen.
     */
    private int shortcutIndex = 0;
    private PackageManager packageManager;
    /**
     * Set only by the dialog's positive button; once true, the restore message is not shown again.
     */
    boolean messageAcknowledged = false;
    /**
     * Taken from the launching intent and passed on to the summary screen only when it equals 225.
     */
    public int summaryType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the listener is registered, so any update written after this point
        // counts as new.
        creationTime = System.currentTimeMillis();
        Bundle exrtras = getIntent().getExtras();
        if(exrtras != null && exrtras.containsKey("stop_summary_type")) {
            summaryType = exrtras.getInt("stop_summary_type");
        }
        setContentView(R.layout.H);
        listView = (ListView) findViewById(R.id.h);
        hideIcons();
        setActionBarTitle(getString(R.string.fd));
        // Loaded early so prefix, context and package name are ready before any install call.
        loadShortcutResources();

        preferences = getApplicationContext().getSharedPreferences("RESTORE_APP_SHORTCUTS",
            MODE_PRIVATE);

        // The listener is built once per instance and removed again in onDestroy.
        if (preferenceListener == null) {
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    mLog.log(TAG,"shared event: key=%s", key);
                    if (key.equalsIgnoreCase("RESTORED_SHORTCUTS_TIME")) {
                        long updTime = prefs.getLong(key, 0);
                        mLog.log(TAG,"shared event: upd time=%d, activity init time=%d", updTime,
                            creationTime);

                        // inflateShortcuts(true) either rebuilds the adapter or, when the list is
                        // empty, shows a toast and moves toward the summary screen.
                        if (updTime > creationTime) {
                            inflateShortcuts(true);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                mLog.log(TAG,"Alerted that underlying data has changed...");
                            }
                        }
                    }
                }
            };
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        selectAllSwitch = (Switch) findViewById(R.id.i);
        // Checking selects every item. Unchecking clears the selection only when all items are
        // selected, so the programmatic setChecked(false) from onItemChecked after one item is
        // unchecked leaves the other selections intact. Every toggle, including programmatic ones,
        // may show the restore message.
        selectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                mLog.log(TAG, "Select All : " + isChecked);
                showAppShortcutRestoreMessage();
                if (adapter != null) {
                    if (isChecked) {
                        adapter.setSelectAll(isChecked);
                    } else if (adapter.getSelectedItems().size() == adapter.getCount()) {
                        adapter.setSelectAll(isChecked);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        installButton = (Button) findViewById(R.id.g);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                installShortcuts();
            }
        });

        // Without prompt, an empty list disables both buttons and only shows a toast.
        inflateShortcuts(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // After a run has started, each return to the activity handles the next shortcut. Example
        // with two selected on SDK 26: the click pins index 0 (index becomes 1); the first resume
        // pins index 1 (index 2); the next resume finds 2 >= 2, bumps the index to 3, and 2 < 3
        // opens the summary.
        if (shortcutIndex > 0) {
            installShortcuts();
        }
    }

    @Override
    protected void onDestroy() {
        if (preferenceListener != null) {
            // Nulling the field keeps a second onDestroy path from unregistering again.
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }

        super.onDestroy();
    }

    private void setButtonsEnabled(boolean enabled) {
        if (null != selectAllSwitch) {
            selectAllSwitch.setEnabled(enabled);
        }
        if (null != installButton) {
            installButton.setEnabled(enabled);
        }
    }

    protected final void installShortcuts() {
        if (adapter != null) {
            // Resources are refreshed and the selection snapshotted only at the start of a run.
            if (shortcutIndex == 0) {
                loadShortcutResources();
                shortcuts = adapter.getSelectedItems();
            }
            // With nothing left to pin, or no snapshot, the index is bumped past the size so the
            // check at the end navigates. An empty selection goes 0 to 1 here and reaches the
            // summary on the first click.
            if (shortcuts == null || shortcutIndex >= shortcuts.size()) {
                mLog.log(TAG, "want to get out of this crap: %d were installed", shortcutIndex++);

            } else {
                ApplicationShortcut shortcut = shortcuts.get(shortcutIndex);
                mLog.log(TAG, "AppShort on %s device: label=%s, package=%s, selected=%b", Build.MODEL,
                    shortcut.getString("short_label"), shortcut
                        .getString("package_name"),
                    shortcut.isSelected());

                if (Build.VERSION.SDK_INT >= 26) { //supporting pinned shortcuts from Android 8
                    String idStr = shortcut.getString("package_name");

                    // Combining this app's package with the target package gives one id per target
                    // app, so repeated requests for the same app reuse the id.
                    String uniqID = packageName + "-" + idStr;
                    ShortcutInfoCompat shortcutInfo =
                        new ShortcutInfoCompat.Builder(context, uniqID)
                            .setShortLabel(prefixLabel(shortcut.getString("short_label")))
                            .setIcon(IconCompat.createWithBitmap(shortcut.getIcon()))
                            .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + shortcut.getString("package_name"))))
                            .build();

                    if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                        //Pinning supported
                        boolean rc = ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo,
                            null);
                        mLog.log(TAG, "tried to pin %s(%d). rc=%b",
                            prefixLabel(shortcut.getString("short_label")),
                            shortcutIndex, rc);
                    } else {
                        mLog.log(TAG, "pinned Shortcut is not supported here, osVer=%s(%d)",
                            Build.VERSION.CODENAME, Build.VERSION.SDK_INT);
                    }
                    // The index advances even when pinning is unsupported, so the run still
                    // reaches the summary screen.
                    shortcutIndex++;
                } else {
                    //supporting pure shortcuts till Android 7
                    for (ApplicationShortcut appShort : shortcuts) {
                        Intent targetShortCutIntent = new Intent();
                        Intent targetIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + appShort
                            .getString("package_name")));
                        targetShortCutIntent
                            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
                        targetShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                            prefixLabel(appShort.getString("short_label")));
                        targetShortCutIntent
                            .putExtra(Intent.EXTRA_SHORTCUT_ICON, appShort.getIcon());
                        targetShortCutIntent.putExtra("duplicate", false);
                        targetShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        context.sendBroadcast(targetShortCutIntent);
                        mLog.log(TAG, "sent broadcast to install shortcut for %s(%d)",
                            prefixLabel(appShort.getString("short_label")),
                            shortcutIndex);
                    }
                    // size + 1 is greater than the size, so the check below navigates in this same
                    // call.
                    shortcutIndex = shortcuts.size() + 1;
                }
            }
        }

        // A null snapshot also navigates, which covers the case where no adapter exists.
        if (shortcuts == null || shortcuts.size() < shortcutIndex) {
            mLog.d(TAG, "navigateToTransferSummaryScreen");
            Context appContext = getApplicationContext();
            Intent intent = new Intent(appContext, ClientTransferSummaryActivity.class);
            // Clearing the task removes this activity from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (summaryType == 225) {
                intent.putExtra("stop_summary_type", summaryType);
            }

            startActivity(intent);
        }
    }

    /**
     * Each call builds a new adapter from RestoreManager's current list, so earlier selections are
     * not carried over.
     */
    private void inflateShortcuts(boolean enablePrompt) {
        mLog.log(TAG, "inflateShortcutsAdapter() - START");
        ArrayList<ApplicationShortcut> restoredShortcuts = RestoreManager.getRestoredShortcuts();

        if (restoredShortcuts != null && restoredShortcuts.size() > 0) {
            adapter = new MctAppShortcutAdapter(this, this, mLog);
            adapter.addAll(restoredShortcuts);
            listView.setAdapter(adapter);
            setButtonsEnabled(true);

        } else if (enablePrompt) {
            Toast.makeText(ClientAppShortcutActivity.this, R.string.cW,
                Toast.LENGTH_LONG).show();
            // Bumping the index stops installShortcuts from taking a new snapshot; if no snapshot
            // exists yet, shortcuts is null and it goes straight to the summary screen.
            shortcutIndex += 1;
            installShortcuts();

        } else {
            setButtonsEnabled(false);
            Toast.makeText(ClientAppShortcutActivity.this, R.string.fw,
                Toast.LENGTH_SHORT).show();
        }
        mLog.log(TAG, "inflateShortcutsAdapter() - END");
    }

    /**
     * Called by the adapter when an item's checkbox has been checked or unchecked;
     * updates the item and the select-all switch.
     *
     * @param itemContainer ApplicationShortcut object
     * @param checkedValue  new checked state
     */
    @Override
    public final void onItemChecked(ApplicationShortcut itemContainer, boolean checkedValue) {
        mLog.log(TAG, "OnItemCheckedChanged : " + checkedValue);
        // The message is offered only when an item is checked, not when it is unchecked.
        if (checkedValue) {
            showAppShortcutRestoreMessage();
        }
        if (itemContainer != null) {
            itemContainer.setSelected(checkedValue);

            // setChecked triggers the select-all listener; its rule that unchecking clears only a
            // fully selected list keeps this sync from wiping other selections. adapter is assumed
            // non-null because items only come from it.
            Switch selectAllchkbox = (Switch) findViewById(R.id.i);
            if (adapter.getSelectedItems().size() == adapter.getCount()) {
                selectAllchkbox.setChecked(true);
            } else {
                selectAllchkbox.setChecked(false);
            }
        }
    }

    final void showAppShortcutRestoreMessage() {
        mLog.log(TAG, "showAppShortcutRestoreMessage");
        // Shown again on each trigger until the positive button sets messageAcknowledged.
        if (!messageAcknowledged) {
            String titleStr = getResources().getString(R.string.fb);
            String appName = getResources().getString(R.string.cD);
            String desc = getString(R.string.fc, appName, appName);
            DialogDetails details =
                    new DialogDetails(this, MessageType.ERROR, titleStr, desc,
                            getResources().getString(R.string.fG), null);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    messageAcknowledged = true;
                    dialog.cancel();
                }
            };
            details.setPositiveListener(clickListener);
            details.setHandled(true);
            DialogFactory.createAlertDialog(details).show();

        }

    }

    private void loadShortcutResources() {
        // The trailing space separates prefix and label in prefixLabel.
        shortcutLabelPrefix = getResources().getString(R.string.cC) + " ";
        packageName = getPackageName();
        packageManager = getPackageManager();
        context = ClientAppShortcutActivity.this;
    }

    private CharSequence prefixLabel(String shortcutLabel) {
        // If the prefix resource reads "Install", a label "Maps" becomes "Install Maps".
        return shortcutLabelPrefix + shortcutLabel;
    }
}
