package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

/**
 * Applies one progress snapshot on the UI thread, or switches to the complete state once every
 * category is done.
 */
class AbstractSourceTransferInProgressActivity$3 implements Runnable
{

	final AbstractSourceTransferInProgressActivity activity;
	final AllTransferableCategories categories;
	final TransferableCategory category;
	final long totalBytes;
	final long transferredBytes;
	final long speed;

	AbstractSourceTransferInProgressActivity$3(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity, AllTransferableCategories alltransferablecategories, TransferableCategory transferablecategory, long totalBytes, long transferredBytes, long speed)
	{
		this.activity = abstractsourcetransferinprogressactivity;
		this.categories = alltransferablecategories;
		this.category = transferablecategory;
		this.totalBytes = totalBytes;
		this.transferredBytes = transferredBytes;
		this.speed = speed;
	}

	@Override
    public void run()
	{
		// a hidden connecting view first takes the configured visibility, then is hidden
		if (activity.connectingView.getVisibility() != View.VISIBLE && activity.animationDuration <= 0)
			activity.connectingView.setVisibility(activity.animationDuration);
		// The connecting view always ends up GONE on the first update.
		activity.connectingView.setVisibility(View.GONE);
		if (!categories.isComplete())
		{
			// Video is used until it has played through once; after that the pulse takes over.
			if (activity.getResources().getBoolean(R.bool.use_transfer_video) && !activity.videoCompleted)
			{
				if (!activity.videoPlaying)
					activity.startVideoPlayer();
			} else
			{
				activity.onNextClicked();
			}
			// The status text changes only once a category has moved at least one file.
			if (category != null && category.getTransferredFiles() > 0)
			{
				TextView textview = activity.statusText;
				AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity = activity;
				String name = category.getName();
				int transferredFiles = category.getTransferredFiles();
				String formatProgressText = abstractsourcetransferinprogressactivity.formatProgressText(name, transferredFiles, category.getCount());
				textview.setText(formatProgressText);
			}
			if (totalBytes > 0L)
			{
				// values beyond the int range are scaled down to kilobytes
				int total = (int)totalBytes;
				int progress = (int)transferredBytes;
				// For example, 3,000,000,000 bytes exceeds 2,147,483,647, so it becomes a max of
				// 2,929,687 KB.
				if (totalBytes > 0x7fffffffL)
				{
					total = (int)(totalBytes / 1024L);
					 progress = (int)(transferredBytes / 1024L);
				}
				// A zero max after scaling is skipped, leaving the previous max in place.
				if (total > 0)
					activity.progressBar.setMax(total);
				activity.progressBar.setProgress(progress);
			}
			if (speed > 0L)
			{
				TextView speedView = activity.speedText;
				MobileContentTransferUtils mobilecontenttransferutils = activity.mMobileContentTransferUtils;
				speedView.setText(MobileContentTransferUtils.formatFileSize(speed) + " " + activity.sizeUnit);
			}
		} else
		{
			activity.showTransferComplete(false);
		}
	}
}
