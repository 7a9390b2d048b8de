/*
 * Base screen for a transfer summary. A subclass supplies the layout, and onCreate wires the
 * views, loads the category sort order and may show a connection warning. initViews builds a
 * ContentSummaryAdapter on a background task from the transfer's categories and attaches it to the
 * expandable list when the task returns. summaryAdapter is the shared target that
 * setAdapterStatus, the preference listener and onDestroy update or release; each checks it for
 * null, since the adapter may not exist yet.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.ui.adapters.ContentSummaryAdapter;
import com.minonia.mct.ui.adapters.ContentSummaryAdapter.Callback;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.storage.factory.FileFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractTransferSummaryActivity extends
		ContentTransferBaseActivity implements View.OnClickListener {

	protected TextView headerText;
	protected Button actionButton;
	ExpandableListView summaryList;
	protected ContentSummaryAdapter summaryAdapter = null;
	protected List<String> categoryOrder;
	private boolean errorDialogShown = false;

	@Inject
	FileFactory mFileFactory;
	SharedPreferences categoryStatusPrefs;
	/**
	 * The listener is kept in a field because SharedPreferences holds change listeners only
	 * weakly, so an unreferenced listener could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in this block is caught and ignored, so the steps after the failing one
		// are skipped.
		try {
			setContentView(getLayoutId());
			initViews();
			categoryOrder = Arrays.asList(getResources().getStringArray(
					R.array.l));
			if (getResources().getBoolean(R.bool.ao)) {
				checkConnectionWarning(mAutoConnectionHandler, true, false);
			}

		} catch (Exception e) {

		}

	}

	protected void initViews() {
		try {

			headerText = (TextView) findViewById(R.id.aX);
			ProgressBar actionBarprogressBar = (ProgressBar) findViewById(R.id.aV);
			actionBarprogressBar.setProgress(actionBarprogressBar.getMax());

			summaryList = (ExpandableListView) findViewById(R.id.cb);

			Display d = getWindowManager().getDefaultDisplay();

			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);

			// The group indicator takes the rightmost 64 dp: with density 2.0 and a 1080 px
			// display, arrowWidth is 128 and the indicator spans 952 to 1080.
			int arrowWidth = (int) (64 * dm.density);

			int x = d.getWidth();

			int bounds = x - arrowWidth;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				summaryList.setIndicatorBounds(bounds, x);
			} else {
				summaryList.setIndicatorBoundsRelative(bounds, x);
			}

			actionButton = (Button) findViewById(R.id.aP);
			actionButton.setOnClickListener(this);
			// Loaded before the background task starts so MCTItemCategorySortComparator has an
			// order when it sorts; onCreate assigns the same array again afterwards.
			categoryOrder = Arrays.asList(getResources().getStringArray(
					R.array.l));

			// Update category item and category status
			new AsyncTask(mLog) {

				@Override
				protected Object runInBackground(Object[] params) {
					// Without a transfer object no adapter is built, and the task returns the
					// current summaryAdapter, which is null unless set earlier.
					if (mMobileContentTransfer != null) {
						List<ItemCategory> itemcategories = mMobileContentTransferUtils
								.getVisibleCategories(mMobileContentTransfer
										.getCategoryList());
						Map<String, ItemCategory> group = new HashMap<String, ItemCategory>();
						// Categories are keyed by name, so a repeated name keeps only the last
						// one. A category is also skipped when the two configured strings match
						// and it is excluded.
						for (ItemCategory category : itemcategories) {
							if (getString(R.string.n)
									.equalsIgnoreCase(
											getString(R.string.cx))
									&& mMobileContentTransferUtils
									.isExcludedCategory(category.getName())) {
								continue;
							}
							if (!AbstractTransferSummaryActivity
									.isCategoryHidden(category)) {
								group.put(category.getName(), category);
								logSettingsCategory(category.getName());
							}

						}
						// Denied-permission categories go in first, then the kept ones, and the
						// sort reorders everything by categoryOrder. Because Collections.sort is
						// stable, entries with equal index keep this insertion order.
						itemcategories.clear();
						// Permission categories are listed together with the
						// transferred ones.
						itemcategories.addAll(mPermissionHelper.getDeniedCategories());
						itemcategories.addAll(group.values());
						Collections.sort(itemcategories,
								new MCTItemCategorySortComparator());
						summaryAdapter = new ContentSummaryAdapter(
								AbstractTransferSummaryActivity.this,
								itemcategories,
								mMobileContentTransfer.getFailedItems(),
								new Callback() {
									@Override
									public int getCompletedIcon() {
										return R.drawable.g;

									}

									@Override
									public int getPendingIcon() {
										return R.drawable.r;

									}

									@Override
									public String getCategoryStatus(
											String category) {
										return getResources().getString(
												R.string.fJ,
												getString(R.string.e))
												+ " "
												+ getCategoryLabel(category)
												+ getResources().getString(
												R.string.fI,
												getCategoryLabel(category));
									}

									@Override
									public int getCategoryIcon(String category,
											boolean isChecked) {
										return isChecked ? getCategoryIconSelected(category)
												: AbstractTransferSummaryActivity.this.getCategoryIcon(category);
									}

									@Override
									public String getCategoryCountText(
											String category) {
										return getCategoryLabel(category);
									}

									@Override
									public void setRestoreFinished(
											final boolean finished) {
										updateScreenHeader(finished);
									}
								}, mFileFactory,
								getResources().getBoolean(R.bool.aq),
								mPermissionHelper.getDeniedCategoryMap());
						// Music sync is set on the adapter only for an iOS source with flag k on;
						// otherwise it is not touched here.
						if (sourceInfo != null) {
							if (sourceInfo.getOs().equalsIgnoreCase(
									SourceInfo.Os.ios.toString())) {
								if (getResources().getBoolean(R.bool.k)) {
									summaryAdapter
											.setMusicSyncEnabled(sourceInfo
													.isMusicSubscriptionAvailable());
								}
							}
						}
						if (getResources().getBoolean(R.bool.h)) {
							summaryAdapter.setCustomSettingsText(
									getCustomSettingsText());
						}
					}
					return summaryAdapter;
				}

				@Override
				protected void onResult(Object result) {
					// Receives runInBackground's return value, which is null when no adapter was
					// built.
					summaryList
							.setAdapter((ContentSummaryAdapter) result);
				}
			}.start();
			updateCategoryStats();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each supported category's label is followed by a newline, so two categories give "A\nB\n".
	 * If an exception occurs partway, the labels appended so far are returned; with no categories
	 * the result is empty.
	 */
	public String getCustomSettingsText() {
		StringBuffer customSettingsCategories = new StringBuffer();
		try {
			List<ItemCategory> categories = mMobileContentTransfer.getSupportedCategories();

			for (int i = 0; i < categories.size(); i++) {
				customSettingsCategories.append(getCategoryLabel(categories
						.get(i).getName()) + "\n");

			}

		} catch (Exception Ex) {
			Ex.printStackTrace();

		}
		return customSettingsCategories.toString();
	}

	@Override
	protected void onDestroy() {
		// Null when the background task never built an adapter.
		if (summaryAdapter != null) {
			summaryAdapter.unregisterReceiver();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back button is disabled on this screen
	}

	abstract protected int getLayoutId();

	/** Whether the summary screens use the alternative wording (R.bool.use_alternative_summary_title). */
	protected final boolean useAlternateLabel() {
		return getResources().getBoolean(R.bool.use_alternative_summary_title);
	}

	/**
	 * Categories that are not displayed in the transfer summary.
	 */
	public static boolean isCategoryHidden(ItemCategory category) {
		// && binds tighter than ||, so wifi and wallpapers are always hidden, while settings.sync
		// is hidden only with zero error files. A settings.sync category with 2 error files stays
		// visible. Names compare case-insensitively.
		return category.getName().equalsIgnoreCase("wifi")
				|| category.getName().equalsIgnoreCase("wallpapers")
				|| category.getName().equalsIgnoreCase("settings.sync")
				&& category.getErrorFiles()== 0;
	}

	

	/**
	 * Starts from the e image and switches to the a image and the bi header only when flag y is
	 * off and items are pending. headerText must already be set by initViews.
	 */
	protected final void updateSettingsProgressImage() {
		ImageView settingsProgressBarImageView = (ImageView) findViewById(R.id.G);
		settingsProgressBarImageView.setImageResource(R.drawable.e);
		if (!(getResources().getBoolean(R.bool.y))) {
			// If there are pending items then show error screen
			if (hasPendingItems()) {
				settingsProgressBarImageView
						.setImageResource(R.drawable.a);
				headerText.setText(R.string.bi);
			}
		}
	}

	public final void setAdapterStatus(int maxValue, int currentValue,
			String categoryName) {
		// Before the adapter exists, nothing is stored, so progress reported then is lost.
		if (summaryAdapter != null) {
			// The adapter keeps the current transfer progress in static fields
			ContentSummaryAdapter.currentCategoryName = categoryName;
			ContentSummaryAdapter.progressMax = maxValue;
			ContentSummaryAdapter.progressValue = currentValue;
			summaryAdapter.notifyDataSetChanged();
		}

	}

	protected final void registerCategoryStatusListener() {
		// Get SharedPrefrences
		categoryStatusPrefs = getSharedPreferences(
				"RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE);

		// Create A listener to listen to the sharedPrefs update
		prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String changedKey) {

				// A removed key yields "NA" as its value.
				String key = prefs.getString(changedKey, "NA");

				if (summaryAdapter != null) {

					summaryAdapter.setCurrentCategory(changedKey, key);
					summaryAdapter.notifyDataSetChanged();

				}

			}

		};

		// Register the listener
		categoryStatusPrefs
				.registerOnSharedPreferenceChangeListener(prefsChangeListener);
	}

	/**
	 * The default title is eR. With flag E, a finished restore picks eQ when the log tag is
	 * MCT_TransferSummaryStopped and bN otherwise, and an unfinished one picks en. This method is
	 * reached from the adapter's setRestoreFinished callback.
	 */
	protected final void updateScreenHeader(boolean finished) {
		int actionBarTitle = R.string.eR;
		if (getResources().getBoolean(R.bool.E)) {
			if (finished) {
				// Set the screen title according to the MctActivity
				if (getLogTag().toString()
						.equalsIgnoreCase("MCT_TransferSummaryStopped")) {
					actionBarTitle = R.string.eQ;
				} else {
					actionBarTitle = R.string.bN;
				}

			} else {
				actionBarTitle = R.string.en;
			}
			mLog.debug(LOG_TAG,
					"updateScreenHeader:" + getResources().getString(actionBarTitle));
		}
		setActionBarTitleRes(actionBarTitle);
		hideIcons();
		setActionBarShadow(false);
	}

	/**
	 * Orders categories by their index in categoryOrder. A name missing from the list gets -1 and
	 * sorts ahead of every listed name: with order [a, b], "x" against "b" gives -1 - 1 = -2. Null
	 * categories or names compare as empty strings, and with no order loaded every pair is equal.
	 */
	class MCTItemCategorySortComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			String lhsName = "";
			if (lhs != null)
				lhsName = ((ItemCategory) lhs).getName();
			String rhsName = "";
			if (rhs != null)
				rhsName = ((ItemCategory) rhs).getName();
			if (lhsName == null)
				lhsName = "";
			if (rhsName == null)
				rhsName = "";
			if (categoryOrder == null)
				return 0;
			return categoryOrder.indexOf(lhsName)
					- categoryOrder.indexOf(rhsName);
		}
	}

	/**
	 * errorDialogShown limits this to one dialog per activity instance. The positive button only
	 * cancels the dialog.
	 */
	public final void showOtgSourceErrorDialog() {
		if (isOtgSourceActive() && getResources().getBoolean(R.bool.ab)
				&& !errorDialogShown) {
			String title = getResources().getString(R.string.cB);
			String message = getResources().getString(R.string.cA);
			String positiveMessage = getResources().getString(R.string.cz);

			DialogDetails detail = new DialogDetails(this,
					MessageType.ERROR, title, message,
					positiveMessage, null);
			detail.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();

				}
			});
			Dialog dialog = DialogFactory.createAlertDialog(detail);
			dialog.show();
			errorDialogShown = true;
		}
	}
}
