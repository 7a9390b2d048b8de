/*
 * Abstract base for the sending side's transfer screen. setTransferLayout inflates the layout that
 * initTransferViews then searches by id. Subclasses supply the completed-status text and the
 * per-category progress wording. Each progress report from updateProgressUi is copied into a
 * ProgressUpdateRunnable on the UI thread. That runnable hides the connecting view, keeps either
 * the transfer video or the pulse animation going, and updates the status, bar and speed. Once the
 * categories report complete, it switches to showTransferComplete. While started, the activity
 * listens for connectivity changes. The wifiWarningShown flag stops a disconnect from raising more
 * than one warning until a reconnect or an activity result clears it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.custom.MctVideoPlayer;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.ui.controls.AnimatedView;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

import javax.inject.Inject;

public abstract class AbstractSourceTransferInProgressActivity extends AbstractTransferInProgressActivity
        implements View.OnClickListener,
        ConnectivityState.Listener {

    @Inject
    ConnectivityState mConnectivityState;
    @Inject
    protected DialogFactory mDialogFactory;
    /**
     * Guards the Wi-Fi warning and the connection-lost path. It is only touched through the
     * synchronized accessors. It is cleared by onConnected and after every activity result.
     */
    private boolean wifiWarningShown = false;
    /**
     * Keeps startPulseAnimation, which runs on every progress update, from reloading and
     * restarting the pulse. stopPulseAnimation resets it.
     */
    private boolean pulseRunning = false;
    /**
     * True from onStart until onStop. isListening returns it.
     */
    private boolean started;
    protected TextView statusText;
    protected TextView speedText;
    protected TextView countText;
    protected TextView subtitleText;
    protected CandyStripeProgressBar progressBar;
    protected Button nextButton;
    protected View animatedView;
    protected View connectingView;
    int animationDuration;
    private ImageView leftPulseView;
    private ImageView rightPulseView;
    private Animation leftPulseAnimation;
    private Animation rightPulseAnimation;
    protected View transferControls;
    protected View completeView;
    /**
     * Unit label appended after the formatted speed in each progress update.
     */
    protected String sizeUnit;
    VideoView videoView;
    RelativeLayout videoLayout;
    MctVideoPlayer videoPlayer;
    private RelativeLayout placeholderLayout;
    /**
     * Set to true by showTransferComplete.
     */
    public boolean transferFinished;
    /**
     * True from startVideoPlayer until stopVideoPlayer. Progress updates check it so they do not
     * create a new player each time.
     */
    boolean videoPlaying = false;
    /**
     * Set when playback ends. From then on, progress updates use the pulse animation instead of
     * starting the video again.
     */
    boolean videoCompleted = false;


    @Override
    protected final void setTransferLayout() {
        // This layout must be in place before initTransferViews, because every view there is
        // looked up by id in it.
        setContentView(R.layout.source_transfer_in_progress);
    }

    @Override
    protected final void initTransferViews() {
        connectingView = findViewById(R.id.connecting_view);
        animationDuration = getResources().getInteger(R.integer.connecting_view_visibility);
        transferControls = findViewById(R.id.transfer_controls);
        completeView = findViewById(R.id.complete_view);
        // Stays hidden until showTransferComplete makes it visible in place of transferControls.
        completeView.setVisibility(View.INVISIBLE);
        speedText = (TextView) findViewById(R.id.speed_text);
        // Blank until the first progress update with a positive speed.
        speedText.setText("");
        sizeUnit = getString(R.string.speed_unit);

        animatedView = findViewById(R.id.animated_view);
        leftPulseView = (ImageView) findViewById(R.id.left_pulse_view);
        rightPulseView = (ImageView) findViewById(R.id.right_pulse_view);
        countText = (TextView) findViewById(R.id.count_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        statusText = (TextView) findViewById(R.id.status_text);
        progressBar = (CandyStripeProgressBar) findViewById(R.id.progress_bar);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        onTransferReady();
        placeholderLayout = (RelativeLayout)findViewById(R.id.placeholder_layout);
        videoView = (VideoView)findViewById(R.id.video_view);
        videoLayout = (RelativeLayout)findViewById(R.id.video_layout);
        // The video area starts hidden, with the placeholder shown instead. showVideo swaps them
        // once playback is prepared. The placeholder may be absent from the layout, hence the null
        // check.
        videoLayout.setVisibility(View.INVISIBLE);
        if (placeholderLayout != null) {
            placeholderLayout.setVisibility(View.VISIBLE);
        }

        // animatedView must be an AnimatedView or an ImageView. Anything else fails the cast
        // below. An AnimatedView runs its own animation, while an ImageView gets the
        // connecting_animation resource.
        if (animatedView instanceof AnimatedView) {
            ((AnimatedView) animatedView).start(1000);
        } else {
            ImageView imageView = (ImageView) animatedView;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.connecting_animation);
            imageView.startAnimation(animation);
        }
        // Only an AnimatedView reports its full height
        if (animatedView instanceof AnimatedView) {
            ViewGroup.LayoutParams params = animatedView.getLayoutParams();
            params.height = ((AnimatedView) animatedView).getTotalHeight();
            animatedView.setLayoutParams(params);
        }
    }

    /**
     * super is not called, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        //Do Nothing
    }

    protected abstract String getCompletedStatusText();
    protected abstract String formatProgressText(String category, int count, int total);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.info("AbstractSourceTransferInProgressActivity", "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        // 101 shuts the app down only on RESULT_OK. 102 opens the overview screen if an installed
        // app label matches, or else the intro when the flavor strings match, and otherwise
        // nothing. 21253 is the code showWifiConnectionWarning uses, and it opens the Wi-Fi
        // options whatever the result. Other codes go to super.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    SyncDrive.shutdown(getApplicationContext());
                }
                break;
            case 102:
                if(MctUtils.hasAppLabelContaining(this.getApplicationContext(), this.getString(R.string.overview_app_label))) {
                    launchActivity(ATTOverviewTransferActivity.class);
                } else if (this.getString(R.string.app_flavor)
                        .equalsIgnoreCase(this.getString(R.string.intro_flavor))) {
                    launchActivity(MobileContentTransferIntro.class);
                }
                break;
            // result of the wifi connection warning
            case 21253:
                launchActivity(MctWiFiOptionsActivity.class);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        // Cleared after every result, including ones passed to super, so a later disconnect can
        // warn again.
        setWifiWarningShown(false);
    }

    protected final void startPulseAnimation() {
        if (!pulseRunning) {
            // Fresh animation objects are loaded on each start, so stopPulseAnimation can cancel
            // exactly the pair attached here.
            leftPulseAnimation = AnimationUtils
                    .loadAnimation(getApplicationContext(), R.anim.left_pulse);
            rightPulseAnimation = AnimationUtils
                    .loadAnimation(getApplicationContext(), R.anim.right_pulse);
            leftPulseView.setBackgroundResource(R.drawable.left_pulse_background);
            leftPulseView.setImageResource(R.color.pulse_color);
            leftPulseView.setAnimation(leftPulseAnimation);
            leftPulseAnimation.start();
            rightPulseView.setBackgroundResource(R.drawable.right_pulse_background);
            rightPulseView.setAnimation(rightPulseAnimation);
            rightPulseView.setImageResource(R.color.pulse_color);
            rightPulseAnimation.start();
            pulseRunning = true;
        }
    }

    /**
     * Can run before any pulse ever started, for example from showTransferCancelled. The null
     * checks cover that case.
     */
    private void stopPulseAnimation() {
        if (leftPulseAnimation != null) {
            leftPulseAnimation.cancel();
        }
        if (rightPulseAnimation != null) {
            rightPulseAnimation.cancel();
        }
        leftPulseView.clearAnimation();
        rightPulseView.clearAnimation();
        // Restores the idle look: the pulse colour moves to the background and the idle drawables
        // become the images, the reverse of the running setup.
        leftPulseView.setBackgroundResource(R.color.pulse_color);
        rightPulseView.setBackgroundResource(R.color.pulse_color);
        leftPulseView.setImageResource(R.drawable.left_pulse_idle);
        rightPulseView.setImageResource(R.drawable.right_pulse_idle);
        pulseRunning = false;
    }

    /**
     * Only an AnimatedView is stopped here. An ImageView keeps the animation started in
     * initTransferViews.
     */
    protected final void stopAnimation() {
        if (animatedView instanceof AnimatedView) {
            ((AnimatedView) animatedView).stop();
        }
    }

    @Override
    public final void onConnectionLost() {
        mLog.debug("AbstractSourceTransferInProgressActivity", "showConnectionLost : checking if Wifi is Enabled and connected ");
        // Nothing happens unless a Wi-Fi status provider exists and reports no connection.
        if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected()) {
            stopAnimation();
            // The same resource flag that chose video or pulse in ProgressUpdateRunnable decides
            // which one to stop.
            if (getResources().getBoolean(R.bool.use_transfer_video)){
                stopVideoPlayer();
            } else {
                stopPulseAnimation();
            }
            // The dialog is posted through runOnUiThread, so this method can be reached from any
            // thread.
            runOnUiThread(new ShowConnectionLostDialogRunnable(this));

        }

  }

    protected void showTransferCancelled() {
        // Both animations are stopped even when the resource flag below suppresses the dialog.
        stopAnimation();
        stopPulseAnimation();
        if (getResources().getBoolean(R.bool.show_transfer_cancelled_dialog)) {
            mLog.debug("AbstractSourceTransferInProgressActivity", "showTransferCancelledDialog");
            runOnUiThread(new ShowTransferCancelledDialogRunnable(this));
        }
    }

    /** The transfer is over: its end time goes into the transfer report. */
    final void markTransferCompleted() {
        mDataCollectionWrapper.getCollection().getApplication().setTransferEnd(new java.util.Date());
    }

    /** The connection-lost dialog is on screen. */
    final void onConnectionLostShown() {
        warningShown = true;
    }

    public final void showTransferComplete(boolean complete) {
        // Runs when the categories report complete. The end time is recorded through
        // markTransferCompleted before the screen changes.
        transferFinished = true;
        stopAnimation();
        stopPulseAnimation();
        if (getResources().getBoolean(R.bool.use_transfer_video)){
            // The player is stopped only if it is still playing. After onPlaybackEnded, the video
            // is already hidden.
            if (videoPlaying){
                stopVideoPlayer();
            }
        }
        setActionBarTitleRes(R.string.transfer_complete_title);
        markTransferCompleted();
        statusText.setText(getCompletedStatusText());
        // A max of 1 with progress equal to max fills the bar, whatever byte scale earlier updates
        // used.
        progressBar.setMax(1);
        progressBar.setProgress(progressBar.getMax());
        transferControls.setVisibility(View.INVISIBLE);
        completeView.setVisibility(View.VISIBLE);
        speedText.setText("");
        nextButton.setText("Next");

        getResources().getBoolean(R.bool.report_transfer_complete);
    }

    @Override
    protected final void updateProgressUi(final AllTransferableCategories categories, final long overallSpeed, final TransferableCategory lastCompletedCategory, final long bytesTransferredForCategory, final long bytesTotalForCategory) {

        // The runnable's constructor takes total bytes before transferred bytes and the speed
        // last. The arguments follow that order. The values are held in final fields, so the UI
        // thread draws this exact report.
        runOnUiThread(new ProgressUpdateRunnable(this, categories, lastCompletedCategory,
                bytesTotalForCategory, bytesTransferredForCategory, overallSpeed));
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player exists only after startVideoPlayer, so both lifecycle hooks skip it until
        // then.
        if (videoPlayer != null) {
            videoPlayer.resumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pauseVideo();
        }
    }

    @Override
    protected void onStart() {
        // The connectivity listener is registered while started and removed on stop, and
        // isListening reports started.
        super.onStart();
        started = true;
        mConnectivityState.addListener(this);
    }

    @Override
    protected void onStop() {
        started = false;
        // The listener is removed before super.onStop, matching the registration made after
        // super.onStart.
        mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public final boolean isListening() {
        return started;
    }

    @Override
    public final void onDisconnected() {
        // A Wi-Fi Direct error opens the warning screen. Any other disconnect goes through
        // onConnectionLost.
        if (AutomaticWifiDirect.isWifiDirectError()) {
            showWifiConnectionWarning();
        } else {
            mLog.info("AbstractSourceTransferInProgressActivity", "onDisconnected(): WiFiDirectError==false....");
            if (!isWifiWarningShown()) {
                onConnectionLost();
                // The flag is set even when onConnectionLost returns without a dialog because
                // Wi-Fi still reports connected. Further disconnects stay silent until onConnected
                // or an activity result clears it.
                setWifiWarningShown(true);
            }
        }
    }

    @Override
    public final void onConnected(int networkType) {
        // The network type is not used. Any connection re-arms the warnings.
        setWifiWarningShown(false);
    }

    /**
     * It locks the same monitor as the accessors, so the check and the set below cannot interleave
     * with another caller on this activity.
     */
    private synchronized void showWifiConnectionWarning() {
        if (!isWifiWarningShown()) {
            mLog.info("AbstractSourceTransferInProgressActivity", "showing wifi connection warning");
            setWifiWarningShown(true);
            String title = getString(R.string.wifi_warning_title);
            String body = getString(R.string.wifi_warning_body);
            Intent intent = new Intent(getApplicationContext(), WarningResultActivity.class);
            intent.putExtra("TITLE_FULL", title);
            intent.putExtra("BODY_FULL", body);
            // The result arrives in onActivityResult under 21253, which opens the Wi-Fi options
            // and clears the flag.
            startActivityForResult(intent, 21253);
        }
    }

    public final synchronized boolean isWifiWarningShown() {
        return wifiWarningShown;
    }

    private synchronized void setWifiWarningShown(boolean wifiWarningShown) {
        this.wifiWarningShown = wifiWarningShown;
    }

    public final void startVideoPlayer(){
        // Each call builds a new player. ProgressUpdateRunnable calls this only while videoPlaying
        // is false.
        videoPlayer = new MctVideoPlayer(this, videoView, mLog);
        videoPlayer.setLooping(getResources().getBoolean(R.bool.loop_transfer_video));
        videoPlayer.setVideoPath(getResources().getString(R.string.transfer_video_path));
        videoPlayer.setListener(new TransferVideoListener(this));
        videoPlayer.startVideo();
        // Set at once, before playback is prepared, so the next progress update does not start a
        // second player.
        videoPlaying = true;
    }

    /**
     * The inverse of showVideo. Each view may be missing from the layout, so each is null-checked.
     */
    public final void hideVideo(){
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (videoLayout != null) {
            videoLayout.setVisibility(View.INVISIBLE);
        }

        if (placeholderLayout != null) {
            placeholderLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void showVideo(){
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }

        if (videoLayout != null) {
            videoLayout.setVisibility(View.VISIBLE);
        }

        if (placeholderLayout != null) {
            placeholderLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing if no player was ever created. Otherwise it stops playback, hides the video,
     * and lets a later update start a new one.
     */
    private void stopVideoPlayer(){
        if (videoPlayer != null) {
            videoPlayer.stopVideo();
            hideVideo();
            videoPlaying = false;
        }
    }

    static class ShowConnectionLostDialogRunnable implements Runnable
    {

    	final AbstractSourceTransferInProgressActivity activity;

    	ShowConnectionLostDialogRunnable(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
    	{
    		activity = abstractsourcetransferinprogressactivity;
    	}

    	@Override
        public void run()
    	{
    		activity.mLog.debug("AbstractSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
    		String title = activity.getString(R.string.connection_lost_title);
    		String message = activity.getString(R.string.connection_lost_message);
    		// An information dialog with only an OK button. The null stands where a second
    		// button's text would go.
    		DialogDetails dialogdetails = new DialogDetails(activity, MessageType.INFORMATION, title, message, activity.getString(R.string.ok_button), null);
    		dialogdetails.setIconEnabled(false);
    		dialogdetails.setPositiveListener(new ConnectionLostOkListener(this));
    		android.support.v7.app.AlertDialog alertdialog = activity.mDialogFactory.createAlertDialog(dialogdetails);
    		alertdialog.show();
    		// The activity is told after show(), so its warningShown flag marks a dialog that is
    		// already on screen.
    		activity.onConnectionLostShown();
    	}

        static class ConnectionLostOkListener
                implements DialogInterface.OnClickListener
        {

            final ShowConnectionLostDialogRunnable owner;

            ConnectionLostOkListener(ShowConnectionLostDialogRunnable runnable)
            {
                owner = runnable;
            }

            @Override
            public void onClick(DialogInterface dialoginterface, int which)
            {
                dialoginterface.cancel();
                // After closing the dialog, it goes to the overview screen if an installed app
                // label matches, or else to the intro. There is no flavor check here, unlike
                // request code 102.
                if (MctUtils.hasAppLabelContaining(owner.activity.getApplicationContext(), owner.activity.getString(R.string.overview_app_label)))
                    owner.activity.launchActivity(ATTOverviewTransferActivity.class);
                else
                    owner.activity.launchActivity(MobileContentTransferIntro.class);
            }
        }
    }

    static class ShowTransferCancelledDialogRunnable implements Runnable
    {

    	final AbstractSourceTransferInProgressActivity activity;

    	ShowTransferCancelledDialogRunnable(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
    	{
    		activity = abstractsourcetransferinprogressactivity;
    	}

    	@Override
        public void run()
    	{
    		activity.mLog.debug("AbstractSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
    		String title = activity.getString(R.string.transfer_cancelled_title);
    		String content = activity.getString(R.string.transfer_cancelled_message);
    		TransferCancelledOkListener listener = new TransferCancelledOkListener(this);
    		// The only listener given is for the OK button, which dismisses the dialog and shuts
    		// the app down.
    		AlertDialogUtil.showAlert(MessageType.WARNING, activity.mDialogFactory, activity, title, content, null, null, activity.getString(R.string.ok_button), listener, null, false);
    	}

        static class TransferCancelledOkListener
                implements DialogInterface.OnClickListener
        {

            final ShowTransferCancelledDialogRunnable owner;

            TransferCancelledOkListener(ShowTransferCancelledDialogRunnable runnable)
            {
                owner = runnable;
            }

            @Override
            public void onClick(DialogInterface dialoginterface, int which)
            {
                dialoginterface.dismiss();
                SyncDrive.shutdown(owner.activity.getApplicationContext());
            }
        }
    }

    static class ProgressUpdateRunnable implements Runnable
    {

    	final AbstractSourceTransferInProgressActivity activity;
    	final AllTransferableCategories categories;
    	final TransferableCategory category;
    	final long totalBytes;
    	final long transferredBytes;
    	final long speed;

    	ProgressUpdateRunnable(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity, AllTransferableCategories alltransferablecategories, TransferableCategory transferablecategory, long totalBytes, long transferredBytes, long speed)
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
    		// The connecting view is hidden on every update, whatever happened on the line above.
    		activity.connectingView.setVisibility(View.GONE);
    		// Until the categories report complete, each update refreshes the animation and text.
    		// The first complete report switches to the completed screen.
    		if (!categories.isComplete())
    		{
    			// The video is used only while the resource flag is on and playback has not ended.
    			// After that, or with the flag off, the pulse animation runs.
    			if (activity.getResources().getBoolean(R.bool.use_transfer_video) && !activity.videoCompleted)
    			{
    				if (!activity.videoPlaying)
    					activity.startVideoPlayer();
    			} else
    			{
    				activity.startPulseAnimation();
    			}
    			// Status text changes only once the category has sent at least one file. For
    			// example, the name, 3 and 10 give formatProgressText(name, 3, 10).
    			if (category != null && category.getTransferredFiles() > 0)
    			{
    				TextView textview = activity.statusText;
    				String name = category.getName();
    				int transferredFiles = category.getTransferredFiles();
    				textview.setText(activity.formatProgressText(name, transferredFiles, category.getCount()));
    			}
    			if (totalBytes > 0L)
    			{
    				// values beyond the int range are scaled down to kilobytes
    				int total = (int)totalBytes;
    				int progress = (int)transferredBytes;
    				// For example, 3,000,000,000 bytes exceeds 2,147,483,647, so the max becomes
    				// 2,929,687 and the progress is also divided by 1024. That keeps both on the
    				// same scale.
    				if (totalBytes > Integer.MAX_VALUE)
    				{
    					total = (int)(totalBytes / 1024L);
    					 progress = (int)(transferredBytes / 1024L);
    				}
    				if (total > 0)
    					activity.progressBar.setMax(total);
    				activity.progressBar.setProgress(progress);
    			}
    			// A zero or negative speed leaves the last speed text in place.
    			if (speed > 0L)
    			{
    				TextView speedView = activity.speedText;
    				speedView.setText(MobileContentTransferUtils.formatFileSize(speed) + " " + activity.sizeUnit);
    			}
    		} else
    		{
    			activity.showTransferComplete(false);
    		}
    	}
    }

    static class TransferVideoListener
            implements MctVideoPlayer.VideoPlayerListener
    {

        final AbstractSourceTransferInProgressActivity activity;

        TransferVideoListener(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
        {
            activity = abstractsourcetransferinprogressactivity;
        }

        @Override
        public final void onPlaybackEnded()
        {
            // videoCompleted makes later progress updates run the pulse animation instead of
            // restarting the video.
            activity.hideVideo();
            activity.videoCompleted = true;
        }

        @Override
        public final void onPlaybackError(int what, int extra)
        {
            // The player's two error codes are logged as they are, and the video area is hidden in
            // favour of the placeholder.
            activity.mLog.debug("AbstractSourceTransferInProgressActivity", (new StringBuilder("in the onError of video player : ")).append(what).append(" : ").append(extra).toString());
            activity.hideVideo();
        }

        @Override
        public final void onPlaybackPrepared()
        {
            // The video becomes visible only once it is ready to play, so the placeholder stays up
            // while it loads.
            activity.showVideo();
        }
    }
}
