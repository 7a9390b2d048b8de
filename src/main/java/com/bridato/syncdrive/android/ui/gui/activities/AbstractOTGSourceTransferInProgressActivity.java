/*
 * Abstract activity for the source side of an OTG transfer. initTransferViews binds the layout's
 * views and starts the OTG animation. The boolean resource R.bool.o picks how progress is shown:
 * the video player when true, the top and bottom image animations otherwise.
 * showTransferCompleted, showTransferCancelled and onConnectionLost stop that display and then
 * either swap to the completed view or show a warning dialog whose button shuts the app down. The
 * activity listens to ConnectivityState only between onStart and onStop, and onDisconnected shows
 * a Wi-Fi warning at most once until onActivityResult clears the flag. Subclasses supply the
 * completed status text.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.custom.MctVideoPlayer;
import com.bridato.syncdrive.android.ui.gui.custom.MctVideoPlayer.VideoPlayerListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.ui.controls.AnimatedOTGView;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

import javax.inject.Inject;

public abstract class AbstractOTGSourceTransferInProgressActivity extends AbstractTransferInProgressActivity
    implements View.OnClickListener, ConnectivityState.Listener {

    protected View transferView;

    protected View transferringView;

    /** completed view */
    protected View completedView;

    protected TextView subtitleText;

    protected TextView countText;

    /** Title text */
    protected String title;

    /** OTG source */
    protected View otgView;

    protected TextView detailText;

    protected Button cancelButton;

    protected TextView statusText;

    protected CandyStripeProgressBar progressBar;

    /**
     * Keeps repeated disconnect callbacks from stacking Wi-Fi warning dialogs. It is read and
     * written only through the synchronized accessors, and every activity result resets it to
     * false.
     */
    private boolean wifiWarningShown = false;

    /**
     * True while the top and bottom images run their animations. stopAnimation clears it, and
     * startAnimation uses it to avoid restarting them.
     */
    private boolean animating = false;

    private Animation topAnimation, bottomAnimation;
    private ImageView topImage, bottomImage;

    /**
     * True between onStart and onStop; isListening returns it.
     */
    private boolean started;

    /**
     * Filled by the inject adapter. onStart calls addListener on it, so injection must happen
     * before the activity starts.
     */
    @Inject
    ConnectivityState mConnectivityState;

    /**
     * Supplies the status line text that showTransferCompleted writes.
     */
    protected abstract String getCompletedStatusText();

    VideoView videoView;

    RelativeLayout videoContainer;

    MctVideoPlayer videoPlayer;

    private RelativeLayout loadingLayout;

    @Override
    protected void setTransferLayout() {
        setContentView(R.layout.W);
    }

    /**
     * Set only in showTransferCompleted; nothing in this class clears it.
     */
    public boolean transferFinished;

    @Override
    protected final void initTransferViews() {
        transferView = findViewById( R.id.ag);
        transferringView = findViewById( R.id.bh);
        completedView = findViewById( R.id.G);
        // Stays hidden until showTransferCompleted swaps it in for the transferring view.
        completedView.setVisibility(View.INVISIBLE);

        subtitleText = (TextView) findViewById( R.id.ab);
        subtitleText.setText("");
        title = getString( R.string.du);
        topImage = (ImageView) findViewById( R.id.aU);
        bottomImage = (ImageView) findViewById( R.id.ao);

        /* Init the 'transferring' view. */
        otgView = findViewById( R.id.d);
        detailText = (TextView) findViewById( R.id.as);
        countText = (TextView) findViewById( R.id.H);
        statusText = (TextView) findViewById( R.id.aX);
        progressBar = (CandyStripeProgressBar) findViewById( R.id.aV);
        cancelButton = (Button) findViewById( R.id.bx);
        cancelButton.setOnClickListener(this);

        loadingLayout = (RelativeLayout) findViewById( R.id.aj);
        videoView = (VideoView) findViewById( R.id.aG);
        videoContainer = (RelativeLayout) findViewById( R.id.ak);

        // The video stays hidden behind the loading layout until the player reports it is prepared
        // and showVideo swaps them. loadingLayout is null-checked because findViewById returns
        // null when the layout has no view with that id.
        videoContainer.setVisibility(View.INVISIBLE);
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // The layout must supply either an AnimatedOTGView or an ImageView here; any other view
        // type fails the ImageView cast.
        if (otgView instanceof AnimatedOTGView) {
            ((AnimatedOTGView) otgView).start(100);
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.e);
            ((ImageView) otgView).startAnimation(anim);
        }
    }

    @Override
    public void onBackPressed() {
        // ignore hardkeys
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug("AbstractOTGSourceTransferInProgressActivity",
                "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);

        // Request 101 shuts the app down only on the positive button. Request 102 opens the ATT
        // overview only when an installed app's label contains the R.string.h text, and otherwise
        // just stays. Request 21253 always moves to Wi-Fi options. Any other code goes to the
        // superclass.
        switch (requestCode) {
            case 101:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    SyncDrive.shutdown(getApplicationContext());
                }
                break;
            case 102:
                boolean isATTInstalled = MctUtils.hasAppLabelContaining(
                        getApplicationContext(), getString(R.string.h));
                if (isATTInstalled) {
                    startActivityAndFinish(ATTOverviewTransferActivity.class);
                }
                break;
            case 21253:
                startActivityAndFinish(MctWiFiOptionsActivity.class);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        // Runs after every result, including those passed to the superclass, so the next Wi-Fi
        // Direct error can show the warning again.
        setWifiWarningShown(false);
    }

    /**
     * Starts both image animations once. Repeated calls do nothing until stopAnimation resets the
     * flag.
     */
    public final void startAnimation() {

        if (!animating) {
            topAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.c);
            bottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.d);
            topImage.setBackgroundResource(R.drawable.y);
            topImage.setImageResource(R.color.p);
            topImage.setAnimation(topAnimation);
            topAnimation.start();
            bottomImage.setBackgroundResource(R.drawable.s);
            bottomImage.setAnimation(bottomAnimation);
            bottomImage.setImageResource(R.color.p);
            bottomAnimation.start();
            animating = true;
        }
    }

    /**
     * Cancels and clears both image animations and restores the static images, so startAnimation
     * can start them again. The cancel calls are null-checked because the animations exist only
     * after startAnimation.
     */
    protected final void stopAnimation() {
        if (topAnimation != null) {
            topAnimation.cancel();
        }
        if (bottomAnimation != null) {
            bottomAnimation.cancel();
        }
        topImage.clearAnimation();
        bottomImage.clearAnimation();
        topImage.setBackgroundResource(R.color.p);
        bottomImage.setBackgroundResource(R.color.p);
        topImage.setImageResource(R.drawable.F);
        bottomImage.setImageResource(R.drawable.G);
        animating = false;

    }

    @Override
    public final void onConnectionLost() {
        // The views and the dialog are handled on the UI thread because this callback may arrive
        // from a non-UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same mode switch as in showTransferCancelled and showTransferCompleted. With
                // video mode, stopVideo does nothing if initVideoPlayer never ran.
                if (getResources().getBoolean(R.bool.o)) {
                    stopVideo();
                } else {
                    stopAnimation();
                }
                mLog.info("AbstractOTGSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
                String title = getString( R.string.be);
                String message = getString( R.string.dW);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        SyncDrive.shutdown(getApplicationContext());
                    }
                };
                // The dialog's only button dismisses it and shuts down the app, so a lost
                // connection always ends the session.
                AlertDialogUtil.showAlert(MessageType.WARNING, mDialogFactory, AbstractOTGSourceTransferInProgressActivity.this,
                        title, message, null, null, getString( R.string.fG), listener, null, false);
                performHapticFeedback();
            }
        });

    }

    protected void showTransferCancelled() {
        // Unlike onConnectionLost, the video or animation is stopped on the caller's thread. Only
        // the dialog is posted to the UI thread, and it appears only when R.bool.R is true.
        if (getResources().getBoolean(R.bool.o)) {
            stopVideo();
        } else {
            stopAnimation();
        }
        if (getResources().getBoolean(R.bool.R)) {
            mLog.info("AbstractOTGSourceTransferInProgressActivity", "showTransferCancelledDialog");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.info("AbstractOTGSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
                    String title = getString( R.string.bj);
                    String message = getString( R.string.bO);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.dismiss();
                            SyncDrive.shutdown(getApplicationContext());
                        }
                    };
                    AlertDialogUtil.showAlert(MessageType.WARNING, mDialogFactory, AbstractOTGSourceTransferInProgressActivity.this,
                            title, message, null, null, getString( R.string.fG), listener, null, false);
                }
            });
        }

    }

    /**
     * Switches the progress bars and the texts to 'Transfer completed' state.
     */
    public final void showTransferCompleted(boolean isSuccessful) {
        transferFinished = true;
        // The completed view is shown whichever mode ran, and isSuccessful does not change the
        // result here.
        if (getResources().getBoolean(R.bool.o)) {
            stopVideo();
        } else {
            stopAnimation();
        }
        setActionBarTitleRes(R.string.Y);


        statusText.setText(getCompletedStatusText());
        // Setting max to 1 and progress to max fills the bar no matter how many items were sent:
        // max 1, progress 1, full bar.
        progressBar.setMax(1);
        progressBar.setProgress(progressBar.getMax());

        transferringView.setVisibility(View.INVISIBLE);
        completedView.setVisibility(View.VISIBLE);
        subtitleText.setText("");
        getResources().getBoolean(R.bool.at);
    }

    @Override
    protected final void updateProgressUi(AllTransferableCategories trCategories,
            long itemsCurrent, TransferableCategory currentCat, long itemsCurrentCategory,
            long currentItemSize) {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added while the activity is started and removed in onStop.
        // isListening follows the same flag.
        started = true;
        // Paired with removeListener in onStop, so callbacks arrive only while started is true.
        mConnectivityState.addListener(this);
    }

    @Override
    protected void onStop() {
        started = false;
        // started is cleared before the listener is removed, so a callback arriving in between
        // sees isListening return false.
        mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public final boolean isListening() {
        return started;
    }

    @Override
    public final void onConnected(int networkType) {
    }

    @Override
    public final void onDisconnected() {
        // A disconnect only warns when AutomaticWifiDirect reports a Wi-Fi Direct error. Other
        // disconnects are just logged.
        if (AutomaticWifiDirect.isWifiDirectError()) {
            showWifiConnectionWarning();
            performHapticFeedback();
        } else {
            mLog.debug("AbstractOTGSourceTransferInProgressActivity",
                    "onDisconnected(): WiFiDirectError==false....");
        }
    }

    /**
     * Synchronized, so the flag check and set happen under one lock; when two disconnects race,
     * only the first posts a dialog. The flag is set before the dialog is posted, not when it
     * appears.
     */
    private synchronized void showWifiConnectionWarning() {
        if (!isWifiWarningShown()) {
            mLog.debug("AbstractOTGSourceTransferInProgressActivity", "showing wifi connection warning");
            setWifiWarningShown(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.info("AbstractOTGSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
                    String title = getString( R.string.cw);
                    String message = getString( R.string.cv);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.dismiss();
                            SyncDrive.shutdown(getApplicationContext());
                        }
                    };
                    AlertDialogUtil.showAlert(MessageType.WARNING, mDialogFactory, AbstractOTGSourceTransferInProgressActivity.this,
                            title, message, null, null, getString( R.string.fG), listener, null, false);
                }
            });
        }
    }

    private synchronized boolean isWifiWarningShown() {
        return wifiWarningShown;
    }

    private synchronized void setWifiWarningShown(boolean wifiWarningShown) {
        this.wifiWarningShown = wifiWarningShown;
    }

    /**
     * Builds the player on videoView. Looping comes from R.bool.p and the path from R.string.fl.
     * The listener swaps between loading and video: prepared shows the video, while ended and
     * error show the loading screen. Ended also sets videoCompleted. Must run after
     * initTransferViews, which looks up videoView.
     */
    public final void initVideoPlayer() {
        videoPlayer = new MctVideoPlayer(this, videoView, mLog);
        videoPlayer.setLooping(getResources().getBoolean(R.bool.p));
        videoPlayer.setVideoPath(getResources().getString(R.string.fl));
        videoPlayer.setListener(new VideoPlayerListener() {
            @Override
            public final void onPlaybackEnded() {
                showLoading();
                videoCompleted = true;
            }

            @Override
            public final void onPlaybackPrepared() {
                showVideo();
            }

            @Override
            public final void onPlaybackError(int errorType, int whatError) {
                mLog.info("AbstractOTGSourceTransferInProgressActivity", "in the onError of video player : " + errorType + " : " + whatError);
                showLoading();
            }
        });
        videoPlayer.startVideo();
        // Set right after startVideo returns, before the player reports prepared, so it means
        // playback was requested rather than visible.
        videoPlaying = true;
    }

    /**
     * Becomes true in initVideoPlayer and false only in stopVideo.
     */
    public boolean videoPlaying = false;

    /**
     * Becomes true when playback ends; nothing in this class clears it.
     */
    public boolean videoCompleted = false;

    /**
     * Hides the video, and shows the loading screen
     * */
    public final void showLoading() {
        // Each view is null-checked so this works before initTransferViews or with a layout
        // missing one of them.
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (videoContainer != null) {
            videoContainer.setVisibility(View.INVISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading screen, and shows the video
     * */
    public final void showVideo() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
        if (videoContainer != null) {
            videoContainer.setVisibility(View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    public final void stopVideo() {
        // Does nothing if initVideoPlayer never ran; videoPlaying is cleared only when a player
        // exists.
        if (videoPlayer != null) {
            videoPlayer.stopVideo();
            showLoading();
            videoPlaying = false;
        }
    }

    /**
     * Like pauseVideo, a no-op until initVideoPlayer has created the player.
     */
    public final void resumeVideo() {
        if (videoPlayer != null) {
            videoPlayer.resumeVideo();
        }
    }

    public final void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pauseVideo();
        }
    }
}
