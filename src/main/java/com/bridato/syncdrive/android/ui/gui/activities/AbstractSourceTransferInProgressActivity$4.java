package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.custom.MctVideoPlayer;

/**
 * Video callbacks. A playback end or error hides the video; only a completed playback stops it
 * from restarting.
 */
class AbstractSourceTransferInProgressActivity$4
        implements MctVideoPlayer.VideoPlayerListener
{

    final AbstractSourceTransferInProgressActivity activity;

    AbstractSourceTransferInProgressActivity$4(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
    {
        activity = abstractsourcetransferinprogressactivity;
    }

    @Override
    public final void onPlaybackEnded()
    {
        activity.hideVideo();
        // Once set, progress updates switch to the pulse animation instead of replaying the video.
        activity.videoCompleted = true;
    }

    @Override
    public final void onPlaybackError(int i, int j)
    {
        ((AbstractSourceTransferInProgressActivity)activity).mLog.debug("AbstractSourceTransferInProgressActivity", (new StringBuilder("in the onError of video player : ")).append(i).append(" : ").append(j).toString());
        // videoCompleted is not set here, so a later progress update may restart the player.
        activity.hideVideo();
    }

    @Override
    public final void onPlaybackPrepared()
    {
        activity.showVideo();
    }
}
