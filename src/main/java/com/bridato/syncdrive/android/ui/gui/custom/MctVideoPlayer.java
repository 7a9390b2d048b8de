/*
 * Wraps a VideoView to play either a bundled raw video or a remote URL, and reports playback
 * events to a VideoPlayerListener. setVideoPath chooses the source, checking network connectivity
 * at that moment. startVideo builds the URI, registers this object as the completion, error and
 * prepared callback, and starts playback. pauseVideo saves the current position, and resumeVideo
 * seeks back to it. setListener must be called before playback, because stopVideo, onCompletion
 * and onPrepared call the listener without a null check.
 */
package com.bridato.syncdrive.android.ui.gui.custom;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

public class MctVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    String videoUrl;

    Log logger;

    Context context;

    VideoView videoView;

    VideoPlayerListener listener;

    boolean looping;

    boolean playFromCache;

    /**
     * Playback position in milliseconds saved by pauseVideo; it is 0 until the first pause, so a
     * resume before any pause starts from the beginning.
     */
    int savedPosition = 0;

    MediaPlayer mediaPlayer;



    /**
     * This is the constructor that takes parameters
     * @param context context
     * @param videoView video view
     * @param logger logger object
     */
    public MctVideoPlayer(Context context, VideoView videoView, Log logger){
        this.context = context;
        this.videoView = videoView;
        this.logger = logger;
    }


    /**
     * This function is used to start the video playback
     */
    public final void startVideo() {
        try {
            if (videoView != null) {
                Uri videoUri;
                // The bundled source is a resource URI built from the package name and the raw
                // resource id.
                if (playFromCache) {
                    videoUri = Uri.parse(
                            "android.resource://" + context.getPackageName() + "/" + R.raw.cached_video);
                } else {
                    videoUri = Uri.parse(videoUrl);
                }

                logger.d("VideoPlayerView", "getCachedVideoPath: uri = " + videoUri.toString());

                videoView.setVideoURI(videoUri);
                videoView.requestFocus();
                // The callbacks are registered before start, so the prepared, completion and error
                // events of this playback reach this object.
                videoView.setOnCompletionListener(MctVideoPlayer.this);
                videoView.setOnErrorListener(MctVideoPlayer.this);
                videoView.setOnPreparedListener(MctVideoPlayer.this);
                videoView.start();
                logger.d("VideoPlayerView", "startVideo: ");
            }
        } catch (Exception e) {
            logger.d("VideoPlayerView","Exception in initVideoView() : VideoActivity", e);
            e.printStackTrace();
        }
    }

    /**
     * This function is used to stop the video playback
     */
    public final void stopVideo() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                // The listener receives the same ended event for a manual stop as for a natural
                // end of playback.
                listener.onPlaybackEnded();
                logger.d("VideoPlayerView", "stopVideo: ");
            }
        } catch (Exception e) {
            logger.d("VideoPlayerView","Exception in stopVideo() : VideoPlayerView", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        logger.d("VideoPlayerView", "onCompletion() : ");
        // When looping, playback is restarted here only if the view is not already playing;
        // onPrepared also passes the looping flag to the MediaPlayer.
        if (looping) {
            if (videoView != null && !videoView.isPlaying()) {
                videoView.start();
            }
        } else {
           listener.onPlaybackEnded();
        }
    }

    /**
     * This function is invoked, when an error occurs while playing the content
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logger.d("VideoPlayerView","in the onError() : " + what + " : " + extra);

        if (listener != null) {
            listener.onPlaybackError(what, extra);
        }

        // Returning false reports the error as not handled by this callback.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        logger.d("VideoPlayerView", "onPrepared() : ");
        this.mediaPlayer = mediaPlayer;
        listener.onPlaybackPrepared();
        // The view is made visible only once the media is prepared.
        videoView.setVisibility(View.VISIBLE);
        mediaPlayer.setLooping(looping);
    }

    /**
     * This function is used to resume the video playback
     */
    public final void resumeVideo() {
        if (videoView != null) {
            logger.d("VideoPlayerView", "resumeVideoPlay: ");
            try {
                videoView.seekTo(savedPosition);
                videoView.start();
            } catch (Exception e) {
                logger.d("VideoPlayerView","Exception in resumeVideoPlay() : VideoPlayerView", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * This function is used to pause the video playback
     */
    public final void pauseVideo() {
        if (videoView != null) {
            logger.d("VideoPlayerView", "onPauseVideoPlay: ");
            // The position is read before pausing, so resumeVideo can seek back to it.
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }



    /**
     * This function returns, whether the internet connection is available are
     * not.
     * @return boolean
     */
    private boolean isInternetAvailable() {
        boolean isConnectedToInternet = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when there is an active network and it is connected; any exception leaves
            // it false, which selects the bundled video.
            isConnectedToInternet = networkInfo != null && networkInfo.isConnected();
            logger.d("VideoPlayerView", "isInternetAvailable() : " + isConnectedToInternet);
        } catch (Exception e) {
            logger.d("VideoPlayerView","Exception in isInternetAvailable() : VideoPlayerView", e);
            e.printStackTrace();
        }
        return isConnectedToInternet;
    }

    public final void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    public final void setVideoPath(String videoUrl) {
        this.videoUrl = videoUrl;
        // Falls back to the bundled video unless a URL is given and the network is up.
        playFromCache = true;
        // For example, a null or empty URL, or no connection, selects the bundled video, while a
        // non-empty URL with a connection selects the remote one. Connectivity is checked only
        // here, not again when startVideo runs.
        if (videoUrl != null && !videoUrl.isEmpty() && isInternetAvailable()) {
            playFromCache = false;
        }
        logger.d("VideoPlayerView", "isPlayFromCache : " + playFromCache);
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Callbacks for playback end (natural or from stopVideo), player errors with their codes, and
     * the prepared state.
     */
    public interface VideoPlayerListener {

        void onPlaybackEnded();

        void onPlaybackError(int what, int extra);

        void onPlaybackPrepared();
    }
}
