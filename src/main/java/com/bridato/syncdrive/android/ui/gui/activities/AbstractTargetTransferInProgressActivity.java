/*
 * Target-side transfer screen. It shows the per-category progress list, a byte progress bar, ETA
 * and free-storage text, and, when a resource flag enables it, a bottom sheet of recommended apps
 * whose selection is saved through mPreferencesEndPoint. Progress arrives through
 * updateProgressUi, which sorts and filters the categories and then, on the UI thread, either
 * updates the bar, the ETA and the broadcasts or runs the completion path. Closing the screen is
 * gated by the finishing, recommendationDone, dialogDismissed and userSkipped flags. When
 * recommendations are needed, the screen closes through finishIfDone only after the transfer has
 * completed and the sheet has been dismissed or skipped. The ETA code reads and rewrites the
 * static ContentTransferBaseActivity.initialEta, which is shared with the base activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.adapters.ApplicationRecomendationAdapter;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentProgressAdapter;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.FileFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractTargetTransferInProgressActivity extends AbstractTransferInProgressActivity {

    public static final String TAG = AbstractTargetTransferInProgressActivity.class.getSimpleName();

    /**
     * Starts with no rows, and updateProgressUi refills it with sorted categories only while
     * sShowRecommendations is true.
     */
    protected ContentProgressAdapter contentAdapter;

    protected Button cancelButton;

    protected TextView statusText;

    protected TextView sizeText;

    protected TextView detailText;

    protected TextView etaText;

    protected View progressLayout;

    protected View completedLayout;

    protected CandyStripeProgressBar progressBar;

    protected LinearLayout bottomButtonsLayout;

    protected Dialog overlayDialog;

    /**
     * Set by RecommendationDismissListener. finishIfDone accepts either this flag or userSkipped
     * as the user's answer to the sheet.
     */
    protected boolean dialogDismissed = false;

    /**
     * Set when the sheet is dismissed or onNothingSelected reports no choice. finishIfDone clears
     * it again after it closes the screen.
     */
    protected boolean userSkipped = false;

    /**
     * Guards the single finish. Once it is set, neither the completion branch of updateProgressUi
     * nor finishIfDone runs its closing path again.
     */
    boolean finishing = false;

    /**
     * Set when the transfer reports completion. finishIfDone does nothing until it is true.
     */
    boolean recommendationDone = false;

    public boolean hasAppShortcuts = false;

    /**
     * Used only to log the total transfer time in seconds on cancel and on completion.
     */
    public long startTimeMillis = 0;

    private boolean cancelled = false;

    /**
     * Set true only by shouldShowRecommendation and never cleared in this class. When true,
     * completion waits in finishIfDone for the sheet instead of finishing directly.
     */
    public boolean recommendationNeeded = false;

    /**
     * When true, every progress update replaces the ETA with calculateEta's value, which also ends
     * the restore-mode ETA branch.
     */
    public boolean showEta = false;

    /**
     * Static, so it is shared by every instance. This class only ever sets it to true, and it
     * gates contentAdapter.setItems.
     */
    public static boolean sShowRecommendations = true;

    protected long previousTransferredBytes;
    protected long previousTotalBytes;

    protected String etaSuffix;

    /**
     * The last byte counts stored by updateProgressUi. calculateEta subtracts totalBytes from
     * transferredBytes to get the bytes it estimates for.
     */
    protected long transferredBytes;

    protected long totalBytes;

    /**
     * Category order for ItemCategorySortComparator, read from a string-array resource in
     * onCreate.
     */
    protected List<String> orderedCategoryNames;

    /**
     * Labels of unfinished categories, rebuilt on each progress update. It is null before the
     * first update.
     */
    protected List<String> pendingCategoryNames;

    private ListView appListView;

    private ImageView recommendationCloseButton;

    protected ImageView closeImage;

    private RelativeLayout appRecommendationContainer;

    ApplicationRecomendationAdapter recommendationAdapter;

    BottomSheetDialog recommendationSheet;

    /**
     * Kept in step with selectedAppNames: each item click adds or removes one package and its
     * label together.
     */
    protected ArrayList<String> selectedAppBundles = new ArrayList<String>();

    protected ArrayList<String> selectedAppNames = new ArrayList<String>();

    @Inject
    public DialogFactory mDialogFactory;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    FileFactory mFileFactory;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.orderedCategoryNames = Arrays.asList(getResources().getStringArray(R.array.l));
        restoreInProgress = getResources().getBoolean(R.bool.as);
        // Without file share the initial ETA is reset to 1000 ms, the floor the ETA code treats
        // as "no estimate yet"; with file share the earlier estimate is kept and restore mode is
        // forced.
        if (!fileShareActive) {
            ContentTransferBaseActivity.initialEta = 1000;
        } else {
            mLog.d(TAG, "OTG initial_ETA:" + ContentTransferBaseActivity.initialEta);
            restoreInProgress = true;
        }
        // the target's transfer starts once its screen is up, as the source's does
        onTransferReady();
    }

    /**
     * Assigns the views that setProgressVisible, updateEta and updateProgressUi dereference, so it
     * must run before any of them.
     */
    @Override
    protected void initTransferViews() {
        // The callback maps category types to row labels and icons. Rows in progress use the
        // selected icon variant and finished rows use the plain category icon.
        contentAdapter = new ContentProgressAdapter(new ItemCategory[0], this, new ContentProgressAdapter.Callback() {
            @Override
            public String getDisplayName(String type) {
                String displayName = getCategoryLabel(type);
                if (!fileShareActive && "contacts.sync".equals(type)) {
                }
                return displayName;
            }

            @Override
            public int getCategoryIcon(String type) {
                return getCategoryIconSelected(type);
            }

            @Override
            public int getCompleteIcon() {
                return R.drawable.g;
            }

            @Override
            public int getErrorIcon() {
                return R.drawable.r;
            }

            @Override
            public int getCompletedIcon(String type) {
                return AbstractTargetTransferInProgressActivity.this.getCategoryIcon(type);
            }
        });
      // Resets the stored recommendation state for this run to status -1 and not completed.
      // Because shouldShowRecommendation runs later in this method, its status-0 case cannot match
      // in that call.
      if(mPreferencesEndPoint != null) {
        mPreferencesEndPoint.putInt("recommend_status", -1);
      }
        mPreferencesEndPoint.putBoolean("recommendation_completed", false);

        statusText = (TextView) findViewById(R.id.aX);
        etaText = (TextView) findViewById(R.id.ab);
        progressLayout = findViewById(R.id.G);
        progressLayout.setVisibility(View.INVISIBLE);
        completedLayout = findViewById(R.id.bh);
        progressBar = (CandyStripeProgressBar) findViewById(R.id.aV);
        sizeText = (TextView) findViewById(R.id.X);

        detailText = (TextView) findViewById(R.id.as);

        // One detail string covers a plain transfer, and a second one covers file share or OTG
        // mode.
        if (!fileShareActive && !isOtgModeActive()) {
            detailText.setText(getString(R.string.bl));
        } else {
            detailText.setText(getString(R.string.bm));
        }

        ListView listView = (ListView) findViewById(R.id.ar);
        bottomButtonsLayout = (LinearLayout) findViewById(R.id.n);
        cancelButton = (Button) findViewById(R.id.aW);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmStopTransfer();
            }
        });
        // With the recommendation flag set, the sheet layout and its app list are built even if
        // the sheet ends up hidden, because shouldShowRecommendation needs the adapter's
        // packageNames.
        if (getResources().getBoolean(R.bool.a)) {
            LayoutInflater inflater = getLayoutInflater();
            View recommendationLayout = inflater.inflate(R.layout.t, null);
            TextView textViewDescription = (TextView) recommendationLayout.findViewById(com.bridato.syncdrive.android.ui.R.id.bl);
            if (textViewDescription != null) {
                textViewDescription.setText(getString(R.string.dD, getString(R.string.e)));
            }
            appListView = (ListView) recommendationLayout.findViewById(R.id.e);
            recommendationAdapter = new ApplicationRecomendationAdapter(this, mLog, mApiConfigManager);
            if (appListView != null) {
                appListView.setAdapter(recommendationAdapter);
                appListView.setFocusable(true);
                appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // A row click toggles the row's checkbox itself, and the new checked state
                        // decides whether the app is added or removed.
                        CheckBox checkbox = (CheckBox) view.findViewById(R.id.A);
                        checkbox.setChecked(!checkbox.isChecked());
                        boolean isChecked = checkbox.isChecked();
                        // position indexes packageNames and appLabels, so both lists must match
                        // the adapter rows in length and order.
                        String bundle = recommendationAdapter.packageNames.get(position);
                        String name = recommendationAdapter.appLabels.get(position);

                        if (isChecked) {
                            selectedAppBundles.add(bundle);
                            selectedAppNames.add(name);
                        } else {
                            selectedAppBundles.remove(bundle);
                            selectedAppNames.remove(name);
                        }
                        // toString gives a bracketed, comma-and-space list, and the regex strips
                        // the brackets and all whitespace. For example, [a.b, c.d] becomes
                        // a.b,c.d, and spaces inside an entry are dropped too.
                        String list_app_bundles = selectedAppBundles.toString().replaceAll("[\\s\\[\\]]", "");
                        mPreferencesEndPoint.putString("download_app_bundle", list_app_bundles);
                        String list_app_names = selectedAppNames.toString().replaceAll("[\\s\\[\\]]", "");
                        mPreferencesEndPoint.putString("download_app_name", list_app_names);
                        // Every toggle re-derives the stored status, so emptying the selection
                        // again counts as declining.
                        updateRecommendationStatus();

                        mLog.d(getLogTag().toString(), "onItemClick@@= " + list_app_bundles + "Names= " + list_app_names);
                    }
                });
                appListView.invalidate();
            }
            recommendationCloseButton = (ImageView) recommendationLayout.findViewById(R.id.a);
            recommendationCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (recommendationSheet != null) {
                        recommendationSheet.dismiss();
                    }
                }
            });

            cancelButton.setVisibility(View.VISIBLE);
            // Called only after recommendationAdapter exists, since the check needs at least one
            // package name in the adapter.
            if (!shouldShowRecommendation()) {
                appRecommendationContainer = (RelativeLayout) findViewById(R.id.f);
                appRecommendationContainer.setVisibility(View.GONE);
            } else {
                appRecommendationContainer = (RelativeLayout) findViewById(R.id.f);
                appRecommendationContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (recommendationSheet != null && !recommendationSheet.isShowing()) {
                                recommendationSheet.show();
                        }
                    }
                });

                // The sheet is shown at once, and tapping the container reopens it after a
                // dismissal.
                recommendationSheet = new BottomSheetDialog(this);
                recommendationSheet.setContentView(recommendationLayout);
                recommendationSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                      // A dismissal counts as the user skipping. If the transfer has already
                      // completed, finishIfDone closes the screen here.
                      if(mPreferencesEndPoint != null) {
                        userSkipped = true;
                        sShowRecommendations = true;
                        mLog.d(getLogTag().toString(), "onClickNO@@" + userSkipped);
                        updateRecommendationStatus();
                        finishIfDone();
                      }
                    }
                });
                recommendationSheet.show();

            }
            // In recommendation mode the bottom buttons end hidden whichever branch ran, which
            // overrides the VISIBLE set above.
            cancelButton.setVisibility(View.GONE);
            bottomButtonsLayout.setVisibility(View.GONE);
        } else {
            appRecommendationContainer = (RelativeLayout) findViewById(R.id.f);
            appRecommendationContainer.setVisibility(View.GONE);

            // Without recommendations, this resource flag alone decides whether the cancel button
            // and bottom bar show.
            if (getResources().getBoolean(R.bool.u)) {
                cancelButton.setVisibility(View.GONE);
                bottomButtonsLayout.setVisibility(View.GONE);
            } else {
                bottomButtonsLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
        closeImage = (ImageView) findViewById(R.id.an);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSkipClicked();
            }
        });
        listView.setAdapter(contentAdapter);
    }

    @Override
    protected void onDestroy() {
        // The sheet is dismissed and dropped before super.onDestroy, so its window is not left
        // attached to a destroyed activity.
        if (recommendationSheet != null) {
            recommendationSheet.dismiss();
            recommendationSheet = null;
        }
        super.onDestroy();
    }

    protected abstract void onSkipClicked();

    protected abstract void confirmStopTransfer();

    protected abstract void showCompletedSummary();

    /**
     * Index 0 must be a format string that takes the active category label, and index 1 the
     * completion text, so at least two ids are needed.
     */
    protected abstract int[] getStatusTextIds();

    /**
     * Runs on the UI thread just before finish, with the reason passed to cancelTransfer.
     */
    protected abstract void onCancelled(final int reason);

    protected abstract void showAppShortcuts();

    /**
     * Receives the same argument as setProgressVisible: true at transfer start and false on
     * completion.
     */
    protected abstract void setTransferTitle(final boolean transferring);

    /**
     * Disables cancel, stops the OTG transfer when OTG mode is on, and stops the transfer. It
     * then, on the UI thread, sends the cancel event, lets the subclass react and finishes the
     * screen.
     */
    public final void cancelTransfer(final int reason) {
        cancelButton.setEnabled(false);
        if (isOtgModeActive()) {
            OTGManager otgManager = OTGManager.initialize(this.getApplicationContext(), mLog, null);
            otgManager.cancelTransfer();
        }
        long endTimeMilli = System.currentTimeMillis();
        // The elapsed time is logged in whole seconds: 125400 ms becomes 125.
        long totalTime = (endTimeMilli - startTimeMillis) / 1000;
        mLog.d(TAG, "Transfer CANCEL, total_transfer_time=%d(sec)", totalTime);
        stopTransfer();
        cancelled = true;
        // Only reason 205 stores download_app_stop as true. The next shouldShowRecommendation then
        // offers the sheet again and resets the flag to false.
        if (reason == 205) {
            mPreferencesEndPoint.putBoolean("download_app_stop", cancelled);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MctUpdateBroadcast.sendEvent(getApplicationContext(), 13);
                onCancelled(reason);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // implement this to prevent the user from backing out of this screen
    }

    /**
     * A non-empty selection stores status 1 with recommendation_completed false and records the
     * names joined with commas. An empty selection stores status -1 with recommendation_completed
     * true and records the declined text.
     */
    final void updateRecommendationStatus() {
        mPreferencesEndPoint.getInt("recommend_status", 0);
        int status = 1;
        if (this.selectedAppNames != null && this.selectedAppNames.size() == 0) {
            status = -1;
        }

        if (status == -1) {
            mPreferencesEndPoint.putInt("recommend_status", -1);
            mPreferencesEndPoint.putBoolean("recommendation_completed", true);
            setAdditionalValue("appRecommendation", getResources().getString(R.string.dB));
        } else {
            mPreferencesEndPoint.putInt("recommend_status", 1);
            mPreferencesEndPoint.putBoolean("recommendation_completed", false);
            setAdditionalValue("selectedapp", StringUtils.join(this.selectedAppNames, ','));
            setAdditionalValue("appRecommendation", getResources().getString(R.string.dC));
        }
    }

    /**
     * true hides progressLayout, shows completedLayout and enables cancel. false does the opposite
     * and disables cancel. The flag is then passed on to setTransferTitle.
     */
    private void setProgressVisible(final boolean visible) {
        progressLayout.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        completedLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setEnabled(visible);
        setTransferTitle(visible);
    }

    /**
     * The category list is sorted and filtered on the calling thread, while all view changes
     * happen in one Runnable posted with runOnUiThread.
     */
    @Override
    protected final void updateProgressUi(
            final AllTransferableCategories categories,
            final long initial_ETA,
            final TransferableCategory activeCategory,
            final long total,
            final long transferred) {
        List<ItemCategory> categoriesList = mMobileContentTransferUtils.getItemCategories(categories);
        // Categories whose names are not in orderedCategoryNames have index -1, so they sort ahead
        // of the listed ones.
        Collections.sort(categoriesList, new ItemCategorySortComparator(this));
        if (categories != null && categories.isAppShortcutSelected()) {
            hasAppShortcuts = true;
        }

        // The settings category is dropped when these two resource strings match, ignoring case.
        if (getString(R.string.n).equalsIgnoreCase(getString(R.string.cx))) {
            for (int i = 0; i < categoriesList.size(); i++) {
                if (categoriesList.get(i).getName().equalsIgnoreCase("settings.sync")) {
                    categoriesList.remove(i);
                }
            }
        }
        pendingCategoryNames = new ArrayList<String>();

        // A category is pending only when both its files and its bytes are short of their totals.
        // For example, 3/10 files with 100/500 bytes is pending, while 10/10 files is not.
        for (int i = 0; i < categoriesList.size(); i++) {
            if (categoriesList.get(i).getCompletedFiles() < categoriesList.get(i).getTotalFiles() &&
                    categoriesList.get(i).getCompletedBytes() < categoriesList.get(i).getTotalBytes() &&
                    !(categoriesList.get(i).getName()).equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                pendingCategoryNames.add(getCategoryLabel(categoriesList.get(i).getName()));
            }
            // The non-transferable contacts category never counts as pending and is removed from
            // the rows.
            if (categoriesList.get(i).getName().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                categoriesList.remove(i);
                // the next element moved into this index
                i--;
            }
        }

        transferredBytes = transferred;
        totalBytes = total;
        // The list is copied into an array before posting, so the Runnable uses this update's
        // rows.
        final ItemCategory[] nonEmptyCategories = categoriesList.toArray(new ItemCategory[categoriesList.size()]);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sShowRecommendations) {
                    contentAdapter.setItems(nonEmptyCategories);
                }
                if (fileShareActive) {
                    sizeText.setVisibility(View.GONE);
                } else if (getResources().getBoolean(R.bool.H)) {
                    // Free space is shown as available bytes minus (transferred - total), floored
                    // at 0. For example, 5000 - (3000 - 1000) = 3000 is shown, and any negative
                    // result shows 0.
                    String sdCardString = mMobileContentTransferUtils.getStorageDirectory().getAbsolutePath();
                    String deviceStorage = getString(R.string.bk);
                    if (!TextUtils.isEmpty(sdCardString)) {
                        long retval = mMobileContentTransferUtils.getAvailableBytes(mFileFactory.createFile(sdCardString)) - (transferred - total);
                        String sizeFree = MobileContentTransferUtils.formatSize(
                                retval <= 0 ? 0 : retval);
                        sizeText.setText(Html.fromHtml(deviceStorage + "  <b>" + sizeFree + "</b>"));
                    }
                }

                // On completion the bar is filled, the completion text and event are set, and the
                // restore resumes. The screen then closes here, or it waits in finishIfDone when
                // recommendations are needed.
                if (categories.isComplete()) {
                    setProgressVisible(false);
                    recommendationDone = true;
                    // A maximum of 1 with progress equal to the maximum shows a full bar whatever
                    // the byte counts were.
                    progressBar.setMax(1);
                    progressBar.setProgress(progressBar.getMax());
                    statusText.setText(getStatusTextIds()[1]);
                    long endTimeMilli = System.currentTimeMillis();
                    long totalTime = (endTimeMilli - startTimeMillis) / 1000;
                    mLog.d(getLogTag().toString(), "UpdateProgress@@: transfer COMPLETE, total_transfer_time=%d(sec)", totalTime);

                    MctUpdateBroadcast.sendEvent(getApplicationContext(), 12);
                    resumeRestore();
                    // recommendationDone was set just above, so finishIfDone closes the screen at
                    // once if the sheet was already dismissed or skipped.
                    if (recommendationNeeded) {
                        mLog.d(getLogTag().toString(), "UpdateProgress@@ ");
                        finishIfDone();
                    } else if (!finishing) {
                        finishing = true;

                        // Exactly one of these runs before finish: the app shortcuts step, or the
                        // summary with haptic feedback.
                        if (shouldOfferAppShortcuts()) {
                            showAppShortcuts();
                        } else {
                            showCompletedSummary();
                            performHapticFeedback();
                        }
                        finish();
                    }
                } else if (total >= 0
                        && transferred > 0) {

                    int intTransferred = 0;
                    int intTotal = 0;
                    // scale down to KB when the byte counts do not fit into an int
                    if (transferred > Integer.MAX_VALUE) {
                        intTransferred = (int)(transferred / 1024);
                        intTotal = (int)(total / 1024);
                    } else {
                        intTransferred = (int)transferred;
                        intTotal = (int)total;
                    }

                    if (restoreInProgress) {
                        // An initial ETA of 1000 or less means no real estimate yet, so one is
                        // taken from wireStatistic and held to a 1000 ms floor.
                        if (ContentTransferBaseActivity.initialEta <= 1000) {// take ETA from wireStatistic
                            ContentTransferBaseActivity.initialEta = wireStatistic.calculateMilliseconds(transferred);
                            if (transferred > 0 && ContentTransferBaseActivity.initialEta < 1000) {
                                ContentTransferBaseActivity.initialEta = 1000;// Minimum value for ETA
                            }
                        }
                        // For example, with transferred 1000, total 250 and initialEta 8000,
                        // remaining is 0.75 and the estimate is 6000 ms.
                        if (transferred > total) {
                            // estimate of the remaining time, scaled by the remaining share of bytes
                            float remaining = ((float) (transferred - total) / transferred);
                            long estimatedrestoreTime = (long) (ContentTransferBaseActivity.initialEta * remaining);
                            mLog.d(TAG, "total=%d, transf=%d, rem=%f, IE=%d, est=%d",
                                    transferred, total, remaining, ContentTransferBaseActivity.initialEta, estimatedrestoreTime);
                            // Estimates under 1000 ms are not shown.
                            if (estimatedrestoreTime >= 1000) {
                                int requiredpercent = (int) (remaining * 100);
                                updateEta(estimatedrestoreTime, activeCategory.getTransferredFiles(), activeCategory.getCount());
                            }
                        }
                    } else {
                        // Outside restore mode the ETA given by the caller is shown as it is.
                        if (initial_ETA >= 1000) {//show Eta for more than 1 sec, if less than 1 sec just avoid calling for update
                            updateEta(initial_ETA, activeCategory.getTransferredFiles(), activeCategory.getCount());
                        }
                    }

                    // This runs after the branches above, so its estimate overwrites whatever ETA
                    // they displayed.
                    if (showEta) {
                        mLog.d(TAG, "updating New ETA");
                        final long currenttime = System.currentTimeMillis();
                        final long newEta = calculateEta();
                        updateEta(newEta, activeCategory.getTransferredFiles(), activeCategory.getCount());
                    }

                    String labelText = getString(getStatusTextIds()[0],
                            getCategoryLabel(activeCategory.getName()));
                    // Hidden categories get no status text or bar update, but their progress is
                    // still broadcast below.
                    if (!MobileContentTransferUtils.isHiddenCategory(activeCategory.getName())) {
                        statusText.setText(labelText + getString(R.string.fe));
                        // The first byte value sets the bar's maximum and the second its progress,
                        // each only when it is positive.
                        if (intTransferred > 0) {
                            progressBar.setMax(intTransferred);
                        }
                        if (intTotal > 0) {
                            progressBar.setProgress(intTotal);
                        }
                    }
                    // For example, a size of 800 with 300 remaining gives 500. When remaining is
                    // not below the size, the value stays 0.
                    long completedBytes = 0;
                    if (activeCategory.getSizeInBytes() > activeCategory.getRemaining()) {
                        completedBytes = activeCategory.getSizeInBytes() - activeCategory.getRemaining();
                    }
                    final ItemCategory categoryItem = new ItemCategory(activeCategory.getName(), activeCategory.getCount(), activeCategory.getTransferredFiles(), 0, activeCategory.getSizeInBytes(), completedBytes);
                    // Holds only the active category for the broadcast. Its byte getters report 0,
                    // and getCategories copies the map values in HashMap iteration order.
                    RestoreDetails restoreDetails = new RestoreDetails() {

                        private HashMap<String, ItemCategory> categoryMap = new HashMap<String, ItemCategory>();

                        private long bytes = 0;

                        @Override
                        public long getTotalBytes() {
                            return bytes;
                        }

                        @Override
                        public long getProcessedBytes() {
                            return 0;
                        }

                        @Override
                        public long getRemainingBytes() {
                            return 0;
                        }

                        @Override
                        public void setCategory(String category, ItemCategory item) {
                            categoryMap.put(category, item);
                        }

                        @Override
                        public ItemCategory[] getCategories() {
                            ItemCategory[] array = new ItemCategory[categoryMap.size()];
                            int i = 0;
                            for (Map.Entry<String, ItemCategory> entry : categoryMap.entrySet()) {
                                array[i] = entry.getValue();
                                i++;
                            }
                            return array;
                        }

                        @Override
                        public ItemCategory getCategory(String category) {
                            return categoryMap.get(category);
                        }
                    };

                    restoreDetails.setCategory(categoryItem.getName(), categoryItem);
                    MctUpdateBroadcast.buildAndSendEvent(
                            getApplicationContext(), 11, restoreDetails, activeCategory.getName(),
                            "Transfer In Progress");
                }
            }
        });
    }

    /**
     * True only when the shortcut resource flag is on and shortcuts were selected, and the
     * application_shortcuts.sync item is not in the pending state. A missing item also gives true,
     * because status stays false.
     */
    protected final boolean shouldOfferAppShortcuts() {
        if (getResources().getBoolean(R.bool.Y) && hasAppShortcuts) {
            Map<String, Item> standardItems = mMobileContentTransfer.getItemMap();
            Iterator it = standardItems.entrySet().iterator();
            boolean status = false;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if ("application_shortcuts.sync".equalsIgnoreCase((String) pair.getKey())) {
                    status = standardItems.get((String) pair.getKey()).getStatus().equalsIgnoreCase("pending");
                    mLog.d(TAG, "standardItems type=%s  num=%d  status=%s pending=%b", pair.getKey(), standardItems.get((String) pair.getKey()).getCount(), standardItems.get((String) pair.getKey()).getStatus(), status);
                    break;
                }
            }
            return !status;
        }
        return false;
    }

    /**
     * Marks a skip at most once, and only while recommendations are enabled and the sheet has not
     * been dismissed. It records the declined text but does not call finishIfDone.
     */
    protected final void onNothingSelected() {
        mLog.d(getLogTag().toString(), "nothingSelected @@" + userSkipped + " : " + dialogDismissed);
        if (getResources().getBoolean(R.bool.a) && !dialogDismissed && !userSkipped) {
            userSkipped = true;
            setAdditionalValue("appRecommendation", getResources().getString(R.string.dB));
        }
    }

    /**
     * Proceeds only when the screen is not already finishing, the transfer is done, and the sheet
     * was dismissed or skipped. It then clears those flags and closes once with either the
     * shortcuts step or the summary.
     */
    final void finishIfDone() {
        if (finishing || !recommendationDone || (!dialogDismissed && !userSkipped)) {
            return;
        }
        finishing = true;
        dialogDismissed = false;
        userSkipped = false;
        recommendationDone = false;
        if (shouldOfferAppShortcuts()) {
            showAppShortcuts();
        } else {
            showCompletedSummary();
            performHapticFeedback();
        }
        finish();
    }

    /**
     * Offers the sheet when the feature flag is on and the adapter has at least one package, and
     * either completion tracking is off or it is on with recommendation_completed false and the
     * status 0 or the stop flag set. For example, with tracking on, completed false, three
     * packages and stop true, the method clears stop and returns true. Because
     * recommendationNeeded is never cleared, an earlier true result also keeps this method
     * returning true.
     */
    private boolean shouldShowRecommendation() {
        int recommendStatus = mPreferencesEndPoint.getInt(
                "recommend_status", 0);
        boolean stop = mPreferencesEndPoint.getBoolean(
                "download_app_stop");
        boolean recommendation_completed = mPreferencesEndPoint.getBoolean(
                "recommendation_completed");
        boolean recommendationsEnabled = getResources().getBoolean(R.bool.a);
        boolean trackCompletion = getResources().getBoolean(R.bool.am);
        if (recommendationsEnabled && (!recommendation_completed || !trackCompletion)) {
            if (recommendationAdapter != null && recommendationAdapter.packageNames.size() > 0) {
                if (recommendStatus == 0 || stop || !trackCompletion) {
                    mPreferencesEndPoint.putBoolean("download_app_stop", false);
                    recommendationNeeded = true;
                    sShowRecommendations = true;
                }
            }
        }
        return recommendationNeeded;
    }

    /**
     * Both format branches build the same text: the label, the formatted duration and etaSuffix.
     */
    private void updateEta(long newEta, int completedFiles, int totalFiles) {
        String etaString;
        if (getResources().getBoolean(R.bool.J)) {
            String completedTotal = String.format("%d/%d ",
                    completedFiles, totalFiles);
            etaString = String.format("%s %s%s", getResources().getString(R.string.c),
                    MobileContentTransferUtils.formatDuration(newEta), etaSuffix);
        } else {
            etaString = String.format("%s %s%s", getResources().getString(R.string.c),
                    MobileContentTransferUtils.formatDuration(newEta), etaSuffix);
        }

        // Nothing is shown when totalFiles is 0. Before any files finish in file share, or when
        // the new ETA is above the stored initial ETA in restore, the stored one is shown instead.
        if (totalFiles > 0) {
            if ((fileShareActive &&
                    completedFiles <= 0)
                    || (restoreInProgress
                    && newEta > ContentTransferBaseActivity.initialEta)) {
                mLog.d(TAG, "Completed files are less", newEta, etaString);
                // A stored value under 2 is raised to 1 before it is formatted.
                if (ContentTransferBaseActivity.initialEta < 2) {
                    ContentTransferBaseActivity.initialEta = 1 << 0;
                }
                etaString = String.format("%s %s%s", getResources().getString(R.string.c),
                        MobileContentTransferUtils.formatDuration(ContentTransferBaseActivity.initialEta), etaSuffix);
            }
            etaText.setText(etaString);
            mLog.d(TAG, "was displayed eta=%d, formatted=%s", newEta, etaString);
        }
    }

    /**
     * Returns the list itself, not a copy, and it is null before the first progress update.
     */
    public final List<String> getPendingCategoryNames() {
        return this.pendingCategoryNames;
    }

    /**
     * Clears restoreInProgress, so later updates use the caller-ETA branch of updateProgressUi.
     * Without wireStatistic, the stored initialEta is returned unchanged.
     */
    protected final long calculateEta() {
        long remainingBytes = transferredBytes - totalBytes;
        restoreInProgress = false;
        if (wireStatistic != null) {
            ContentTransferBaseActivity.initialEta = wireStatistic.calculateMilliseconds(remainingBytes);
        }
        return ContentTransferBaseActivity.initialEta;
    }

    /**
     * Shows the transfer state through setProgressVisible(true) and then evaluates the
     * recommendation flags.
     */
    @Override
    protected final void onTransferReady() {
        super.onTransferReady();
        setProgressVisible(true);
        shouldShowRecommendation();
    }

    @Override
    protected final void onServiceReady() {
        confirmStopTransfer();
    }

    // Sorts categories by their position in orderedCategoryNames
    private static class ItemCategorySortComparator implements Comparator {

        final AbstractTargetTransferInProgressActivity activity;

        private ItemCategorySortComparator(AbstractTargetTransferInProgressActivity activity) {
            this.activity = activity;
        }

        /**
         * The result is the difference of the two list positions. With the order [a, b, c],
         * comparing c with a gives 2, so a sorts first, and a name missing from the list gets -1.
         */
        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            ItemCategory lhs = (ItemCategory) lhsObj;
            ItemCategory rhs = (ItemCategory) rhsObj;
            return activity.orderedCategoryNames.indexOf(lhs.getName()) -
                    activity.orderedCategoryNames.indexOf(rhs.getName());
        }
    }

}
