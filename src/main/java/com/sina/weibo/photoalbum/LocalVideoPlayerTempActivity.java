/*
 * A variant of the local video player with no cover image and no next button: it installs
 * LocalTempMediaController instead of the base controller and skips the index badge. Returning to
 * it resumes playback right away.
 */
package com.sina.weibo.photoalbum;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

public class LocalVideoPlayerTempActivity extends LocalVideoPlayerActivity {

    @Override
    protected void initViews() {
        super.initViews();
        coverImage.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        // The base shows the cover and resets the controller views, then playback resumes and the
        // controller's play/pause state is synced to it.
        super.onRestart();
        playVideo();
        if (mediaController != null) {
            mediaController.updatePausePlay();
        }
    }

    @Override
    protected void initMediaController() {
        mediaController = new LocalTempMediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoAttachment.getVideoPath());
        videoView.requestFocus();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void updateIndexVisibility() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        updateIndexVisibility();
        new Handler().postDelayed(new PlayerStopRunnable(this), 600);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        runOnUiThread(new PlayerCompletionRunnable(this));
    }
}
