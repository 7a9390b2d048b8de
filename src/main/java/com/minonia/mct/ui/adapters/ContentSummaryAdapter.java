/*
 * Builds the expandable summary list shown after a content transfer or restore, with one group row
 * per ItemCategory and child rows explaining what did not complete. getGroupView draws each
 * category's count text, status icon and progress bar, using the static progressMax, progressValue
 * and activeCategory fields so a live contacts, messages or call log count can be shown.
 * getChildrenCount and getChildView must agree on one child layout: row 0 is a status line, rows 1
 * to n are the category's failed items, and later rows are partially transferred contacts. Icons,
 * count text and status text come from the Callback, and restore status is read from shared
 * preferences on each bind.
 */
package com.minonia.mct.ui.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.storage.factory.FileFactory;

import java.util.List;
import java.util.Map;

public class ContentSummaryAdapter extends BaseExpandableListAdapter {
    /**
     * Static, so every adapter instance sees the same value; getGroupView shows the live progress
     * bar only for the category named here, compared case-insensitively, and only when it is
     * contacts, messages or call logs.
     */
    public static String activeCategory = null;
    public static String currentCategoryKey = null;
    public static String currentCategoryName = null;
    /**
     * Shared live progress range for the active category; when progressMax is 0, getGroupView
     * replaces it with the category's total file count.
     */
    public static int progressMax = 100;
    public static int progressValue = 0;
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private static final int[][] STATE_SET_TABLE = {EMPTY_STATE_SET, EXPANDED_STATE_SET};
    private Callback callback;
    private List<ItemCategory> categories;
    private String customSettingsText;
    private final FileFactory fileFactory;
    /**
     * Categories that failed as a whole, keyed by category name; a key here limits the category to
     * its status row plus one more row when it has items, and forces the pending icon while
     * restoring.
     */
    final Map<String, ItemCategory> failedCategories;
    private final LayoutInflater inflater;
    /**
     * Failed items per category name; a missing key and an empty list both mean the category has
     * no item rows.
     */
    private final Map<String, List<Item>> itemsByCategory;
    private boolean musicSyncEnabled = false;
    private ProgressBar progressBar;
    /**
     * Reloaded from the RESTORE_DETAILS preferences on every getChildView call.
     */
    public SharedPreferences restorePrefs;
    private final boolean restoring;
    private final Context context;
    /**
     * Stays null when restoring, since the constructor only registers it otherwise.
     */
    private BroadcastReceiver partialContactsReceiver;

    /**
     * Only when not restoring does this register a receiver for partially transferred contacts, so
     * the list refreshes once those rows are known. unregisterReceiver removes it.
     */
    public ContentSummaryAdapter(Context context, List<ItemCategory> categories, Map<String, List<Item>> itemsByCategory, Callback callback, FileFactory fileFactory, boolean restoring, Map<String, ItemCategory> failedCategories) {
        this.context = context;
        this.callback = callback;
        this.inflater = LayoutInflater.from(this.context);
        this.categories = categories;
        this.itemsByCategory = itemsByCategory;
        this.fileFactory = fileFactory;
        this.restoring = restoring;
        this.failedCategories = failedCategories;
        if (!this.restoring) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.registerReceiver(partialContactsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast means the partial contact data in RestoreManager changed, so
                    // counts and rows are rebuilt on the next draw.
                    ContentSummaryAdapter.this.notifyDataSetChanged();
                }
            }, new IntentFilter("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts"));
        }
    }

    /**
     * Unregisters the partially transferred contacts receiver, if the constructor registered one.
     */
    public final void unregisterReceiver() {
        MCTBroadcastManager.unregisterReceiver(partialContactsReceiver);
    }

    /**
     * Children are rendered from their positions alone in getChildView, so no child object or id
     * is exposed.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Matches only the exact name contacts.sync and only when not restoring, the same condition
     * under which the constructor registers the partial contacts receiver.
     */
    private boolean isPartialContactsCategory(String categoryName) {
        return "contacts.sync".equals(categoryName) && !this.restoring;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so no text or visibility from a recycled view
        // carries over into this one.
        View v = this.inflater.inflate(R.layout.f, null);
        this.restorePrefs = this.context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        TextView childTitle = (TextView) v.findViewById(R.id.E);
        String title = "";
        ItemCategory category = this.categories.get(groupPosition);
        String categoryName = category.getName();
        // The music subscription text is only a starting value; for child 0 the branches below may
        // replace it.
        if (categoryName.equalsIgnoreCase("music.sync") && this.musicSyncEnabled) {
            title = this.context.getString(R.string.summary_music_subscription);
        }
        // Child 0 is the status row; its title and the secondary text view depend on the category
        // kind and on the stop reason saved in preferences, which defaults to 0 when absent.
        if (childPosition == 0) {
            int stopReason = this.restorePrefs.getInt("TRANSFER_STOP_REASON", 0);
            if ("application_shortcuts.sync".equalsIgnoreCase(categoryName)) {
                title = getStopReasonText(stopReason);
            } else if (TransferConstants.settingKeys.containsKey(categoryName)) {
                ItemCategory settingsGroup = (ItemCategory) getGroup(groupPosition);
                if (settingsGroup.getName().equals("settings_restore_failed")) {
                    title = this.context.getString(R.string.summary_settings_failed);
                } else if (settingsGroup.getName().equals("custom_restore_settings")) {
                    title = this.customSettingsText;
                } else {
                    String count = this.callback.getCategoryCountText(settingsGroup.getName());
                    if (count != null && count.contains("Set")) {
                        count = count.substring(0, count.length() - 4);
                    }
                    title = this.context.getString(R.string.summary_settings_not_restored, new Object[]{count});
                }
            } else if (this.restoring && category.getTotalFiles() != category.getCompletedFiles()) {
                ItemCategory partialGroup = (ItemCategory) getGroup(groupPosition);
                title = this.context.getString(R.string.summary_partly_restored, new Object[]{Integer.valueOf(partialGroup.getCompletedFiles()), Integer.valueOf(partialGroup.getTotalFiles())});
                TextView errorStatus = (TextView) v.findViewById(R.id.D);
                errorStatus.setVisibility(View.VISIBLE);
                errorStatus.setText(getStopReasonText(stopReason));
            }
            List<Item> items = this.itemsByCategory.get(categoryName);
            // Item-based stop reasons apply only while restoring with at least one item; otherwise
            // a whole-category failure during restore uses the ae title and, if the callback
            // returns a non-empty status, shows that status in the secondary text.
            if (!this.restoring || items == null || items.size() <= 0) {
                if (this.restoring && this.failedCategories.get(categoryName) != null) {
                    title = this.context.getString(R.string.ae);
                    String statusString = this.callback.getCategoryStatus(categoryName);
                    if (!TextUtils.isEmpty(statusString)) {
                        TextView errorStatus = (TextView) v.findViewById(R.id.D);
                        errorStatus.setVisibility(View.VISIBLE);
                        errorStatus.setText(statusString);
                        childTitle.setText(title);
                        childTitle.setVisibility(View.VISIBLE);
                        childTitle.setTextColor(-16777216);
                    }
                }
            } else {
                // Map the first failed item's HTTP status to a stop reason
                Item item = items.get(0);
                // The item's index field is read as a request status and compared with HttpStatus
                // codes: not found, gone and internal error all give 209, which getStopReasonText
                // turns into the items-not-found text; unauthorized gives 207, which falls to the
                // default stopped text; any other code keeps the saved preference value.
                int errorCode = item.getIndex();
                if (HttpStatus.NOT_FOUND.getRequestStatus() == errorCode) {
                    stopReason = 209;
                } else if (HttpStatus.GONE.getRequestStatus() == errorCode) {
                    stopReason = 209;
                } else if (HttpStatus.INTERNAL_ERROR.getRequestStatus() == errorCode) {
                    stopReason = 209;
                } else if (HttpStatus.UNAUTHORIZED.getRequestStatus() == errorCode) {
                    stopReason = 207;
                }
                if (stopReason >= 0) {
                    String stopReasonText = getStopReasonText(stopReason);
                    TextView errorStatus = (TextView) v.findViewById(R.id.D);
                    errorStatus.setVisibility(View.VISIBLE);
                    errorStatus.setText(stopReasonText);
                }
            }
        } else {
            // Rows after 0 are positional: rows 1 to itemSize map to list index childPosition - 1,
            // and later rows map into the partial contacts list at childPosition - 1 - itemSize,
            // so with 3 items child 5 shows partial contact 1.
            int itemSize = 0;
            List<Item> list = this.itemsByCategory.get(categoryName);
            if (list != null) {
                itemSize = list.size();
            }
            if (childPosition > itemSize) {
                // Rows after the item rows list partially transferred contacts
                if (isPartialContactsCategory(categoryName)) {
                    IPIMPartiallyTransferredItem partialDetail = RestoreManager.getPartiallyTransferredItems().get((childPosition - 1) - itemSize);
                    title = parent.getResources().getString(R.string.summary_partial_contact, new Object[]{partialDetail.getId()});
                    for (IPIMNotTransferredField notTransferredField : partialDetail.getNotTransferredFields()) {
                        // Each field that was not transferred is appended to the contact's line,
                        // with its reason constant lower-cased and underscores turned into spaces,
                        // so a constant named A_B reads as "a b".
                        String contactsText = parent.getResources().getString(R.string.summary_field_not_transferred, new Object[]{notTransferredField.getFieldType().name(), notTransferredField.getReason().name().toLowerCase().replace("_", " ")});
                        title = title + contactsText;
                    }
                }
            } else {
                Item item = list.get(childPosition - 1);
                // Only the file name from the item's path is shown, not the full path.
                title = this.fileFactory.createFile(item.getPath()).getName();
            }
        }
        childTitle.setText(title);
        // For accessibility, each slash in the title is replaced by a spoken word in the content
        // description, while the visible text keeps the slash.
        if (title != null && title.contains("/")) {
            childTitle.setContentDescription(title.replaceAll("/", this.context.getString(R.string.summary_slash_spoken)));
        }
        if (childPosition > 0) {
            childTitle.setTextColor(-16777216);
        }
        return v;
    }

    /**
     * Maps a saved or derived stop reason to display text: 200 to 203 and 206 give stopped, 205
     * and 225 give cancelled, 209 gives items not found, 211 gives interrupted, and any other
     * value, 0 included, also gives stopped.
     */
    private String getStopReasonText(int stopReason) {
        String stoppedStr;
        switch (stopReason) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 206:
                stoppedStr = this.context.getString(R.string.summary_stopped);
                break;
            case 205:
            case 225:
                stoppedStr = this.context.getString(R.string.summary_cancelled);
                break;
            case 209:
                stoppedStr = this.context.getString(R.string.summary_items_not_found);
                break;
            case 211:
                stoppedStr = this.context.getString(R.string.summary_interrupted);
                break;
            default:
                stoppedStr = this.context.getString(R.string.summary_stopped);
                break;
        }
        return stoppedStr;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Must match the row layout in getChildView. The base is 1 for a status row when the group
        // has error files, non-empty custom settings text or partial contacts; item rows and
        // partial contact rows are added to it. A failed category resets the count to 1, one more
        // is added when items exist, and music sync with the flag on adds one. Example: 2 error
        // files and 3 items outside contacts give 1 + 3 + 1 = 5.
        ItemCategory group = this.categories.get(groupPosition);
        int kidsCount = (group.getErrorFiles() > 0 || (group.getName().equalsIgnoreCase("custom_restore_settings") && !TextUtils.isEmpty(this.customSettingsText))
                || (isPartialContactsCategory(group.getName()) && RestoreManager.getPartiallyTransferredCount() > 0)) ? 1 : 0;
        List<Item> items = this.itemsByCategory.get(group.getName());
        if (items != null && !items.isEmpty()) {
            kidsCount += items.size();
        }
        if (isPartialContactsCategory(group.getName())) {
            kidsCount += RestoreManager.getPartiallyTransferredCount();
        }
        if (this.failedCategories.containsKey(group.getName())) {
            kidsCount = 1;
        }
        if (items != null && items.size() > 0) {
            kidsCount++;
        }
        if (group.getName().equalsIgnoreCase("music.sync") && this.musicSyncEnabled) {
            return kidsCount + 1;
        }
        return kidsCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows, unlike child rows, reuse convertView, so every view touched below must be
        // set on each bind or it keeps values from another category.
        View v = convertView;
        if (v == null) {
            v = this.inflater.inflate(R.layout.e, null);
        }
        ItemCategory category = (ItemCategory) getGroup(groupPosition);
        String categoryName = category.getName();
        ImageView expandArrow = (ImageView) v.findViewById(R.id.k);
        List<Item> items = this.itemsByCategory.get(categoryName);
        int isExpandable = 0;
        if (items != null && !items.isEmpty()) {
            isExpandable = 0 + items.size();
        }
        // Collapses to 1 or 0: the arrow is shown when the category has items, failed as a whole
        // or has error files, and also for music sync with the flag on or custom settings with
        // text.
        isExpandable = (isExpandable == 0 && !this.failedCategories.containsKey(categoryName) && category.getErrorFiles() == 0) ? 0 : 1;
        if (category.getName().equalsIgnoreCase("music.sync") && this.musicSyncEnabled) {
            isExpandable = 1;
        }
        if (categoryName.equalsIgnoreCase("custom_restore_settings") && !TextUtils.isEmpty(this.customSettingsText)) {
            isExpandable = 1;
        }
        if (expandArrow != null) {
            expandArrow.setImageResource(isExpanded ? R.drawable.q : R.drawable.r);
            // 0 and 4 are View.VISIBLE and View.INVISIBLE; invisible rather than gone keeps the
            // row layout fixed.
            expandArrow.setVisibility(isExpandable != 0 ? 0 : 4);
        }
        // Settings and shortcut categories show only the callback's count text; every other
        // category prefixes the completed file count, except contacts.sync whose live progress has
        // reached its max, which shows progressMax instead, e.g. 250 when progressValue and
        // progressMax are both 250.
        String menuTitle = (TransferConstants.settingKeys.containsKey(categoryName) || "application_shortcuts.sync".equalsIgnoreCase(categoryName)) ? this.callback.getCategoryCountText(categoryName) : this.failedCategories.containsKey(categoryName) ? String.valueOf(category.getCompletedFiles()) + " " + this.callback.getCategoryCountText(categoryName) : (!"contacts.sync".equalsIgnoreCase(categoryName) || progressMax != progressValue) ? String.valueOf(category.getCompletedFiles()) + " " + this.callback.getCategoryCountText(categoryName) : String.valueOf(progressMax) + " " + this.callback.getCategoryCountText(categoryName);
        if (isPartialContactsCategory(categoryName)) {
            int partialItems = RestoreManager.getPartiallyTransferredCount();
            if (partialItems > 0) {
                menuTitle = menuTitle + this.context.getString(R.string.summary_partial_count, new Object[]{Integer.valueOf(partialItems)});
            }
        }
        ((TextView) v.findViewById(R.id.C)).setText(menuTitle);
        ImageView row = (ImageView) v.findViewById(R.id.i);
        // The field keeps the bar of the most recently bound group row.
        this.progressBar = (ProgressBar) v.findViewById(R.id.e);
        // Live progress is drawn only for the active category, and only when it is contact-like
        // and has not failed as a whole.
        boolean inProgress = activeCategory != null && activeCategory.equalsIgnoreCase(categoryName) && (activeCategory != null && isContactLikeCategory(activeCategory)) && !this.failedCategories.containsKey(categoryName);
        boolean isRotating;
        if (inProgress) {
            progressMax = progressMax == 0 ? category.getTotalFiles() : progressMax;
            this.progressBar.setMax(progressMax);
            this.progressBar.setProgress(progressValue);
            // While progress is below the max, the text becomes value/max plus count text, e.g.
            // 40/100, and isRotating hides the status icons further down.
            isRotating = progressValue != progressMax;
            if (isRotating) {
                ((TextView) v.findViewById(R.id.C)).setText(String.format("%d/%d %s", new Object[]{Integer.valueOf(progressValue), Integer.valueOf(progressMax), this.callback.getCategoryCountText(categoryName)}));
                row.setVisibility(View.GONE);
            }
        } else {
            // Categories without live progress show a full bar at 100 of 100.
            this.progressBar.setMax(100);
            this.progressBar.setProgress(100);
            row.setVisibility(View.GONE);
            isRotating = false;
        }
        // A missing entry defaults to NA, so only an explicit pending status for a contact-like,
        // non-failed category shows the waiting animation.
        String optinPermissionStatus = this.context.getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE).getString(categoryName, "NA");
        if (isContactLikeCategory(categoryName) && optinPermissionStatus.equalsIgnoreCase("pending") && !this.failedCategories.containsKey(categoryName)) {
            this.progressBar.setVisibility(View.INVISIBLE);
            ((ImageView) v.findViewById(R.id.B)).setVisibility(View.INVISIBLE);
            ((ImageView) v.findViewById(R.id.d)).setVisibility(View.INVISIBLE);
            if (row != null) {
                // On API 24 and above the background is started as a looping AnimationDrawable;
                // older versions get a static drawable instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    row.setBackgroundResource(R.drawable.p);
                    AnimationDrawable animationDrawable = (AnimationDrawable) row.getBackground();
                    animationDrawable.setOneShot(false);
                    animationDrawable.start();
                } else {
                    row.setBackgroundResource(R.drawable.s);
                }
                row.setVisibility(View.VISIBLE);
            }
        } else {
            if (category.getName().equalsIgnoreCase("music.sync") && this.musicSyncEnabled) {
                ImageView statusImage = (ImageView) v.findViewById(R.id.B);
                int resourceId = this.callback.getPendingIcon();
                if (resourceId == 0 || isRotating) {
                    statusImage.setVisibility(View.INVISIBLE);
                } else {
                    statusImage.setVisibility(View.VISIBLE);
                }
                statusImage.setImageResource(resourceId);
            } else {
                ImageView statusImage = (ImageView) v.findViewById(R.id.B);
                // Pending icon when there are error files, when nothing of a non-empty total
                // completed, or when the category failed during restore; otherwise the completed
                // icon only when completed equals total, e.g. 10 of 10, and pending for 7 of 10.
                int resourceId = (category.getErrorFiles() > 0 || (category.getCompletedFiles() == 0 && category.getTotalFiles() > 0) || (this.restoring && this.failedCategories != null && this.failedCategories.get(category.getName()) != null)) ? this.callback.getPendingIcon() : category.getTotalFiles() == category.getCompletedFiles() ? this.callback.getCompletedIcon() : this.callback.getPendingIcon();
                // A zero resource id or a live count in progress hides the icon.
                if (resourceId == 0 || isRotating) {
                    statusImage.setVisibility(View.INVISIBLE);
                } else {
                    statusImage.setVisibility(View.VISIBLE);
                }
                statusImage.setImageResource(resourceId);
            }
            ImageView typeImage = (ImageView) v.findViewById(R.id.d);
            typeImage.setImageResource(category == null || category.getName() == null ? 0 : this.callback.getCategoryIcon(category.getName(), isRotating));
            typeImage.setVisibility(View.VISIBLE);
            row.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        }
        // Reports on every group bind whether the restore_end preference holds YES, compared
        // case-insensitively, with NO as the default.
        this.callback.setRestoreFinished(this.context.getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE).getString("restore_end", "NO").equalsIgnoreCase("YES"));
        return v;
    }

    /**
     * Exact, case-sensitive match against the contacts, messages and call log names; null gives
     * false.
     */
    private static boolean isContactLikeCategory(String category) {
        return category != null && ("messages.sync".equals(category) || "calllogs.sync".equals(category) || "contacts.sync".equals(category));
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public final void setMusicSyncEnabled(boolean selectable) {
        this.musicSyncEnabled = selectable;
    }

    public final void setCustomSettingsText(String customSettingsText) {
        this.customSettingsText = customSettingsText;
    }

    /**
     * Sets both static fields together.
     */
    public static void setCurrentCategory(String key, String name) {
        currentCategoryKey = key;
        currentCategoryName = name;
    }

    public interface Callback {
        int getCategoryIcon(String categoryName, boolean inProgress);

        String getCategoryCountText(String categoryName);

        String getCategoryStatus(String categoryName);

        int getCompletedIcon();

        int getPendingIcon();

        void setRestoreFinished(boolean finished);
    }
}
