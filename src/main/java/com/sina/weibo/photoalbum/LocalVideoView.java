/*
 * A SurfaceView that owns one MediaPlayer per URI, sizes itself to the video's aspect ratio, and
 * exposes playback through the MediaPlayerControl interface used by LocalMediaController.
 * setVideoURI stores the URI and calls openVideo, which does nothing while surfaceHolder is null.
 * When it runs, it asks music apps to pause, releases any old player, wires the internal
 * listeners, and prepares asynchronously. Calls to start, pause, seek and query reach the
 * MediaPlayer only once isInPlaybackState holds; before that they record targetState or
 * seekWhenPrepared. Touch, trackball and media keys show, hide or drive the attached controller.
 */
package com.sina.weibo.photoalbum;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sina.weibo.utils.Logger;

import java.io.IOException;

/**
 * SurfaceView player driving a MediaPlayer. currentState is -1 on open failure, 0 when idle or
 * released, 1 after prepareAsync, 2 once prepared, 3 after start, 4 after pause and 5 at the end
 * (2 and 5 are set by its player listeners). targetState records what start or pause last asked
 * for.
 */
public class LocalVideoView extends SurfaceView implements LocalMediaController.MediaPlayerControl {
    /**
     * Cached length in ms; -1 means not yet known, and openVideo resets it for each new player.
     */
    private int duration;
    private OnStartedListener onStartedListener;

    public static interface OnStartedListener {
        void onStarted(MediaPlayer mp);
    }

    public void setOnStartedListener(OnStartedListener l) {
        onStartedListener = l;
    }

    String TAG = "VideoView";
    private Uri videoUri;
    /**
     * Pending seek in ms, stored when seekTo is called before the player is ready.
     */
    int seekWhenPrepared;
    int videoWidth;
    int videoHeight;
    int surfaceWidth;
    int surfaceHeight;
    LocalMediaController mediaController;
    MediaPlayer.OnCompletionListener onCompletionListener;
    MediaPlayer.OnPreparedListener onPreparedListener;
    int bufferPercentage;
    private android.content.Context appContext;
    int currentState = 0;
    int targetState = 0;
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    boolean canPauseFlag;
    boolean canSeekBack;
    boolean canSeekForward;

    public LocalVideoView(android.content.Context context) {
        super(context);
        appContext = context;
        initVideoView();
    }

    public LocalVideoView(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the video's aspect ratio inside the measured box. A 1920x1080 video in 1080x1440:
        // 1920*1440 > 1080*1080, so height becomes 1080*1080/1920 = 607. A 1080x1920 video in
        // 1080x1080 instead narrows width to 607.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else {
                if (videoWidth * height < videoHeight * width) {
                    width = videoWidth * height / videoHeight;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    public LocalVideoView(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
        appContext = context;
        initVideoView();
    }

    /**
     * Registers the surface callback and makes the view focusable so key events reach onKeyDown.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        // A new source drops any pending seek; requestLayout lets onMeasure pick up the new video
        // size.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    final void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }
        //通知音乐播放器暂停
        android.content.Intent i = new android.content.Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        appContext.sendBroadcast(i);
        // Passing false keeps targetState, so a start requested before reopening is not lost.
        releaseMediaPlayer(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(onPreparedInternal);
            mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            // Forces getDuration to ask the new player instead of returning the old cached length.
            duration = -1;
            mediaPlayer.setOnCompletionListener(onCompletionInternal);
            mediaPlayer.setOnErrorListener(onErrorInternal);
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateInternal);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(appContext, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation finishes on the prepared listener; the state stays 1 until then.
            mediaPlayer.prepareAsync();
            currentState = 1;
            // attachMediaController does nothing without a player, so it is repeated here once one
            // exists.
            attachMediaController();
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            onErrorInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            onErrorInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception ex) {
            Log.w(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            onErrorInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setMediaController(LocalMediaController controller) {
        // The previous controller is hidden before being replaced.
        if (mediaController != null) {
            mediaController.hide(true);
        }
        mediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // Anchors to the parent when it is a View, otherwise to this view.
            android.view.View anchorView = this.getParent() instanceof android.view.View ? (android.view.View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            // At open time the state is 1, so the controller starts disabled.
            mediaController.setEnabled(isInPlaybackState());
            mediaController.show();
        }
    }

    MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new VideoSizeChangedListener(this);

    MediaPlayer.OnPreparedListener onPreparedInternal = new VideoPreparedListener(this);
    private MediaPlayer.OnCompletionListener onCompletionInternal = new VideoCompletionListener(this);
    private MediaPlayer.OnErrorListener onErrorInternal = new VideoErrorListener(this);
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateInternal = new VideoBufferingUpdateListener(this);

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    MediaPlayer.OnErrorListener onErrorListener;

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    /**
     * Replaces the internal buffering listener; openVideo reads this field when registering, so it
     * applies only to players opened afterwards.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateInternal = l;
    }

    SurfaceHolder.Callback surfaceCallback = new VideoSurfaceCallback(this);

    /**
     * reset before release; targetState is cleared only when asked, while currentState always
     * returns to 0.
     */
    void releaseMediaPlayer(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (cleartargetstate) {
                targetState = 0;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.debug(TAG, "call onTouchEvent");
        // Taps toggle the controller only once playable, and false leaves the event unconsumed.
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are excluded so they keep their default handling.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            // Headset hook and play/pause toggle playback; play only starts, stop and pause only
            // pause; any other supported key toggles the controller and still reaches the
            // superclass.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide(false);
                }
                return true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (!mediaPlayer.isPlaying()) {
                        start();
                        mediaController.hide(false);
                    }
                    return true;
                } else {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        if (mediaPlayer.isPlaying()) {
                            pause();
                            mediaController.show();
                        }
                        return true;
                    } else {
                        toggleMediaController();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaController() {
        if (mediaController.isShowing()) {
            mediaController.hide(false);
        } else {
            mediaController.show();
        }
    }

    @Override
    public void start() {
        // onStarted fires on every call in playback state, even when already playing.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
            if (onStartedListener != null) {
                onStartedListener.onStarted(mediaPlayer);
            }
            // The controller's progress ticker stops while paused; show() starts it again.
            if (mediaController != null) {
                mediaController.show();
            }
        }
        // Set even when not yet playable, so the request is recorded.
        targetState = 3;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // The state moves to paused only if the player was actually playing.
                currentState = 4;
            }
        }
        targetState = 4;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            // The first positive length is cached, e.g. 15000 ms, and returned without asking the
            // player again; outside playback the cache is reset to -1.
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // Seeking while playable cancels any pending seek; otherwise the position waits in
            // seekWhenPrepared.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Returns the last buffering percentage only while a player exists, else 0.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    private boolean isInPlaybackState() {
        // False without a player, on error, when idle, and while preparing.
        return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
    }

    @Override
    public boolean canPause() {
        return canPauseFlag;
    }
}
