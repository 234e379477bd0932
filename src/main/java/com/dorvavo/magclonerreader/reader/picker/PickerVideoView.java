/*
 * Plays a picker's video or audio inside a zoomable frame through a MediaPlayer drawn on a
 * TextureView, and is its own MediaController control and audio-focus listener. bind stores the
 * picker, issue and callback once and starts preparation; prepareMediaPlayer picks a stored file
 * or the hyperlink and prepares asynchronously, and onPrepared sizes the texture and starts
 * playback if a request was waiting. The surface and the player can appear in either order, and
 * losing the surface or a double tap releases and nulls the player, so later playback requests
 * build a new one. The prepared, autoPlayPending and needsReload flags tie taps, page visibility
 * and player callbacks together.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

public class PickerVideoView extends PickerZoomFrame implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl, OverlayLifecycle {

    /**
     * Sent to onPickerClicked in place of a playback position when a tap on a playing auto-start
     * video is handed to the callback.
     */
    public static final int NO_POSITION = -100;
    private static final String TAG = "PickerVideo";
    public Picker picker;
    private TextureView textureView;

    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private ProgressBar progressBar;
    /**
     * Set by onPrepared and cleared when the player is released; start, pause and seekTo do
     * nothing while it is false.
     */
    private boolean prepared = false;
    private Context context;
    private Issue issue;
    private AudioManager audioManager;
    private ImageView imageView;
    /**
     * Records a playback request made before the player was ready; onPrepared reads it to start
     * playback then.
     */
    private boolean autoPlayPending;
    private GestureDetector gestureDetector;
    /**
     * Set by onError and cleared by a successful onPrepared; while true, togglePlayback does
     * nothing.
     */
    private boolean needsReload = false;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it.
     */
    private boolean pausedForFocusLoss;

    public PickerVideoView(Context context) {
        super(context);
        initViews(context, false);
    }

    public PickerVideoView(Context context, boolean isCustomBuild) {
        super(context);
        initViews(context, isCustomBuild);
    }

    /**
     * The texture fills the frame, and a centered spinner is added hidden. The frame consumes
     * every touch and hands it to the gesture detector.
     */
    private void initViews(Context context, boolean isCustomBuild) {
        setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        textureView.setLayoutParams(lp);
        textureView.setBackgroundColor(Color.TRANSPARENT);
        addView(textureView);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp1);
        addView(progressBar);
        progressBar.setVisibility(View.GONE);
        gestureDetector = new GestureDetector(context, new GestureHandler());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true keeps the whole touch sequence coming, which the detector needs
                // to tell single taps from double taps.
                return true;
            }
        });
        // The texture stays invisible until start or showTexture reveals it.
        hideTexture();
    }

    public void bind(Picker _picker, Issue _issue,
                     Context _activityContext, PickerCallback _callback,
                     AnalyticsTracker2 tracker, boolean custom) {
        // Only the first call binds; once picker is set, later calls are ignored, so showing
        // another picker needs a new view.
        if (picker == null) {
            this.picker = _picker;
            this.issue = _issue;
            this.context = _activityContext;
            listener = _callback;
            // Runs after the fields are set because it reads picker.Hyperlink and the issue
            // folder.
            prepareMediaPlayer();

            // Audio pickers get a cover image on a black background, added hidden; togglePlayback
            // shows it when playback starts.
            if (picker.LinkTypeId == Picker.TYPE_AUDIO) {
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                imageView.setImageResource(AppResources.DrawableIds.videoCover);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(Color.BLACK);
                addView(imageView);
                imageView.setVisibility(View.GONE);
                tracker.trackAudioPlayed(issue.getTitleId(), context.getResources().getConfiguration(),
                        issue.getId(), picker.Id, custom);
            } else {

                tracker.trackVideoViewed(issue.getTitleId(), context.getResources().getConfiguration(),
                        issue.getId(), picker.Id, custom);
            }
        }
    }

    /**
     * Creates the player only when none exists and hands it the texture's surface if that is
     * already available; otherwise onSurfaceTextureAvailable does. If setup throws, the method
     * returns without loading anything. Links containing "youtube" get no data source and are
     * never prepared, so prepared stays false for them.
     */
    public void prepareMediaPlayer() {
        hideTexture();
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                if (textureView != null && textureView.isAvailable()) {
                    mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
                }
            }
            if (audioManager == null) {
                audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            }
        } catch (Exception e) {
            return;
        }
        if (picker != null && !picker.Hyperlink.contains("youtube")) {
            try {
                // A copy stored under the issue folder's "video/" directory is preferred;
                // otherwise the hyperlink is streamed.
                if (IssueFiles.hasVideoFile(getContext(), issue, picker.Hyperlink)) {
                    Logger.verbose(TAG, "Loading video from storage");
                    String videoPath = IssueFiles.getIssueFolder(getContext(), issue)
                            + "video/"
                            + IssueFiles.getVideoFileName(picker.Hyperlink);
                    mediaPlayer.setDataSource(videoPath);
                } else {
                    Logger.verbose(TAG, "Loading video from website");
                    mediaPlayer.setDataSource(getContext(), Uri.parse(picker.Hyperlink));
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideOnError();
                return;
            }
            try {
                // Returns at once; onPrepared runs when the player is ready.
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                hideOnError();
            } catch (Exception e) {
                e.printStackTrace();
                hideOnError();
            }
        }
    }

    /**
     * INVISIBLE keeps the texture in the layout, unlike GONE.
     */
    private void hideTexture() {
        setBackgroundColor(Color.TRANSPARENT);
        if (textureView != null) {
            textureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Auto-start videos show over a transparent background; others get black behind the fitted
     * video. Needs picker to be bound.
     */
    private void showTexture() {
        if (picker.isAutoStartVideo()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.BLACK);
        }
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface videoSurface = new Surface(surface);
        try {
            if (mediaPlayer != null) {
                // The surface can arrive before or after the player exists. If the player is null
                // here, prepareMediaPlayer gives the surface to the player it creates later.
                mediaPlayer.setSurface(videoSurface);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            hideOnError();
        }
    }

    /**
     * Stopping can throw if playback never started; that is ignored so reset and release still
     * run. The player is nulled so the next request prepares a new one. Returning true lets the
     * TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            if (mediaPlayer != null) {
                prepared = false;
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {}
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {}

        if (mediaController != null) {
            mediaController.hide();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Registered by start and abandoned by pause and by a permanent focus loss.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedForFocusLoss) {
                        pausedForFocusLoss = false;
                        start();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Any loss pauses playback; a permanent loss also gives up focus, and a
                    // transient one resumes on gain. Ducking leaves playback running.
                    pausedForFocusLoss = false;
                    if (isPlaying()) {
                        mediaPlayer.pause();
                    }
                    audioManager.abandonAudioFocus(focusListener);
                    break;
                // No action; playback continues unchanged.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        mediaPlayer.pause();
                        pausedForFocusLoss = true;
                    }
                    break;
            }
        }
    };


    /**
     * Stopping is tried separately so reset and release still run when stop throws; a null player
     * only produces caught exceptions. Unlike onSurfaceTextureDestroyed, it leaves the field and
     * the prepared flag as they are.
     */
    public void releasePlayer() {
        try {
            mediaPlayer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        needsReload = false;
        // Auto-start videos get no controller; others get one anchored to this frame.
        if (!picker.isAutoStartVideo()) {
            try {
                mediaController = new MediaController(context);
                mediaController.setMediaPlayer(this);
                mediaController.setAnchorView(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (textureView != null) {
            float boxWidth = textureView.getWidth();
            float boxHeight = textureView.getHeight();
            float videoWidth = this.mediaPlayer.getVideoWidth();
            float videoHeight = this.mediaPlayer.getVideoHeight();
            float wr = boxWidth / videoWidth;
            float hr = boxHeight / videoHeight;
            // The smaller ratio fits the video inside the box. For a 1080x720 box and a 1920x1080
            // video, wr is 0.5625 and hr is 0.667, so the texture becomes 1080x607. With no video
            // track both dimensions are 0 and the size works out to 0x0.
            float aspectRatio = Math.min(wr, hr);
            int width = (int) (videoWidth * aspectRatio);
            int height = (int) (videoHeight * aspectRatio);
            if (textureView != null) {
                ViewGroup.LayoutParams lp = textureView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                textureView.setLayoutParams(lp);
            }
            // If playback was requested before the player was prepared,
            // start it now, unless this is a hotspot that is not visible.
            // Otherwise onPageVisible will call startIfAutoStart.
            if (autoPlayPending) {
                if (!picker.IsHotSpot || (picker.isHotSpotVisible)) {
                    togglePlayback();
                }
            }
            // Hides the spinner that togglePlayback shows while waiting for preparation.
            progressBar.setVisibility(View.GONE);
        } else {
            // Without a texture the preparation is discarded, and needsReload makes taps do
            // nothing.
            prepared = false;
            needsReload = true;
        }
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap hands the current position to the callback, for example to continue
            // elsewhere. The player is released and nulled, so the next playback request on this
            // view prepares a new one.
            try {
                int pos = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                prepared = false;
                if (listener != null) {
                    listener.onPickerClicked(picker, pos, 0, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            togglePlayback();
            return true;
        }
    }

    /**
     * With no player it prepares one and marks playback pending; while preparing it shows a black
     * background and the spinner. When prepared, a playing auto-start video is handed to the
     * callback with NO_POSITION and this view, any other playing media pauses, and stopped media
     * starts with its cover shown.
     */
    private void togglePlayback() {
        if (needsReload) {
            skipPlayback();
        } else {
            setVisibility(View.VISIBLE);
            try {
                if (mediaPlayer == null) {
                    prepareMediaPlayer();
                    // onPrepared reports back later, so setting the flag after the call still
                    // takes effect.
                    autoPlayPending = true;
                } else if (prepared) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            if (shouldAutoStart()) {
                                listener.onPickerClicked(picker, PickerVideoView.NO_POSITION, 0, PickerVideoView.this);
                            } else {
                                pause();
                            }
                        } else {
                            showTexture();
                            if (imageView != null) {
                                imageView.setVisibility(View.VISIBLE);
                            }
                            start();
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                } else if (mediaPlayer != null) {
                    autoPlayPending = true;
                    setBackgroundColor(Color.BLACK);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void skipPlayback() {
    }

    private void hideOnError() {
        hideTexture();
    }

    /**
     * The controller offers pause only while playing; seeking and buffer progress are not offered.
     */
    @Override
    public boolean canPause() {
        return isPlaying();
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Reports 0 when the player is missing or in a state that throws.
     */
    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return currentPosition;
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * False when there is no player or it throws, so callers can use it before preparation.
     */
    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (mediaPlayer != null) {
            try {
                playing = mediaPlayer.isPlaying();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        return playing;
    }

    /**
     * Giving up focus here means a later focus gain does not restart playback.
     */
    @Override
    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
    }

    @Override
    public void seekTo(int position) {
        try {
            if (prepared) {
                mediaPlayer.seekTo(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Playback starts first and audio focus is requested afterwards; the result of the request is
     * not checked.
     */
    @Override
    public void start() {
        if (prepared) {
            showTexture();
            mediaPlayer.start();
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

        }
    }

    /**
     * Returning true marks the error handled, so the player does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        hideOnError();
        needsReload = true;
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onPageHidden() {
        pause();
    }

    /**
     * A hotspot picker starts only while its hotspot is visible; any other picker always tries.
     */
    @Override
    public void onPageVisible() {
        if ((picker.IsHotSpot && picker.isHotSpotVisible)
                || !picker.IsHotSpot) {
            startIfAutoStart();
        }
    }


    /**
     * Affects only auto-start pickers. Unlike start, this path does not request audio focus.
     */
    public void startIfAutoStart() {
        if (picker.isAutoStartVideo()) {
            if (prepared) {
                showTexture();
                mediaPlayer.start();
            } else {
                autoPlayPending = true;
                // The player is released when the surface goes away; a new one is prepared here.
                if (mediaPlayer == null) {
                    prepareMediaPlayer();
                }
            }
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    private boolean shouldAutoStart() {
        return picker.isAutoStartVideo();
    }

    /**
     * The player is only paused here, not released; a missing player or a bad state is ignored.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            mediaPlayer.pause();
        } catch (Exception e) {

        }
    }
}
