/*
 * Plays one local video from the photo album full-screen in portrait and lets the user add it to
 * or remove it from the selected-media list, then hands that list back as the activity result.
 * onCreate restores saved flags, reads the attachment and flags from the launching intent, and
 * finishes at once when there is no video path. Otherwise it builds and sizes the views, attaches
 * the controller and video path, and loads a cover thumbnail on a background task. LocalVideoView
 * callbacks then drive the screen: onPrepared refreshes the index badge and next-button text,
 * onStarted hides the cover, and errors open a dialog. mediaList comes from the PhotoAlbumManager
 * singleton and is edited in place, so every exit path returns that same object.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.resources.R;
import com.sina.weibo.BaseActivity;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.DialogUtils;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;
import com.sina.weibo.view.IndexScaleAnimation;

import java.io.File;

public class LocalVideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, LocalVideoView.OnStartedListener {
    protected static final String TAG = LocalVideoPlayerActivity.class.getSimpleName();

    protected TextView leftButton;
    protected TextView rightButton;

    protected MediaAttachmentList mediaList;
    protected LocalVideoView videoView;
    protected LocalMediaController mediaController;
    protected ImageView playPauseButton;
    protected TextView indexText;
    protected View indexLayout;
    protected VideoAttachment videoAttachment;

    protected ImageView coverImage;
    protected RelativeLayout previewLayout;
    protected ImageView playPauseBottomButton;

    protected boolean showDeleteButton = false;
    protected boolean showIndex = false;
    protected boolean showTitleBarCount = false;
    protected boolean fromSquareCamera = false;
    protected boolean showEditButton = false;

    protected ThemeManager themeManager;

    /**
     * Attached to the video view in initViews alongside the view's own touch handling.
     */
    private View.OnTouchListener touchListener = new PlayerTouchListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initData, so intent extras win: the restored booleans only serve as defaults
        // for getBooleanExtra, and videoAttachment is replaced by the intent's extra whenever an
        // intent is present.
        restoreState(savedInstanceState);

        // Window features must be requested before setContentView, so this order cannot change.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(getResources().getDrawable(android.R.color.black));
        themeManager = ThemeManager.getInstance(this);
        setContentView(R.layout.local_video_player_with_mutable_toolbar);
        initData();
        // Without a playable path no views are bound, which is why onStop checks videoView for
        // null before pausing.
        if (videoAttachment == null || TextUtils.isEmpty(videoAttachment.getVideoPath())) {
            finish();
        } else {
            initViews();
            applyTheme();
            // The thumbnail lands in coverImage, which initViews leaves invisible until onRestart
            // shows it.
            TaskExecutor.getInstance().execute(new LoadCoverTask(videoAttachment.getVideoPath()));
        }
    }

    protected void initData() {
        mediaList = PhotoAlbumManager.getInstance().getSelectedMediaList();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null here, which onCreate treats as a reason to finish.
            videoAttachment = (VideoAttachment) intent.getSerializableExtra("video_play_attachment");
            showDeleteButton = intent.getBooleanExtra("edit_is_show_delete_button", showDeleteButton);
            showIndex = intent.getBooleanExtra("edit_is_video_show_index", showIndex);
            showTitleBarCount = intent.getBooleanExtra("edit_is_video_show_title_bar_count", showTitleBarCount);
            fromSquareCamera = intent.getBooleanExtra("is_from_square_camera", fromSquareCamera);
            showEditButton = intent.getBooleanExtra("edit_is_video_show_edit_button", showEditButton);
        }
    }

    protected void initViews() {
        videoView = (LocalVideoView) findViewById(R.id.video_player_video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnStartedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(touchListener);

        previewLayout = (RelativeLayout) findViewById(R.id.video_player_preview_layout);
        coverImage = (ImageView) findViewById(R.id.video_player_preview_video_cover);
        playPauseButton = (ImageView) findViewById(R.id.video_player_play_pause);
        playPauseBottomButton = (ImageView) findViewById(R.id.video_player_play_pause_bottom);

        leftButton = (TextView) findViewById(R.id.photoalbum_tool_bar_left_btn);
        rightButton = (TextView) findViewById(R.id.photoalbum_tool_bar_right_btn);

        indexText = (TextView) findViewById(R.id.video_player_index);
        indexLayout = findViewById(R.id.video_player_index_root);


        // Square-camera videos get a width-by-width box. Otherwise the box is 4:3 portrait, so a
        // 1080 px wide screen gives (int)(1080 * 4 / 3) = 1440 px.
        int screenWidth = ScreenUtils.getScreenWidth(this);
        if (fromSquareCamera) {
            videoView.getLayoutParams().height = screenWidth;
            previewLayout.getLayoutParams().height = screenWidth;

            playPauseBottomButton.setVisibility(View.VISIBLE);

            // Only the bottom button is sized from the space left under the square video; the
            // centre button keeps its layout size.
            playPauseBottomButton.getLayoutParams().width = getControlSize();
            playPauseBottomButton.getLayoutParams().height = getControlSize();

            playPauseButton.setVisibility(View.GONE);

        } else {
            videoView.getLayoutParams().height = (int) (screenWidth * 4f / 3f);
            previewLayout.getLayoutParams().height = (int) (screenWidth * 4f / 3f);

            playPauseButton.setVisibility(View.VISIBLE);

            playPauseBottomButton.setVisibility(View.GONE);

            // The centre button starts with no image, so nothing overlays the frame until
            // pauseVideo puts the play icon on it.
            playPauseButton.setImageDrawable(null);
        }

        // INVISIBLE rather than GONE keeps the cover's layout space while the thumbnail loads.
        coverImage.setVisibility(View.INVISIBLE);

        playPauseButton.setOnClickListener(this);
        playPauseBottomButton.setOnClickListener(this);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        indexText.setOnClickListener(this);
        indexLayout.setOnClickListener(this);

        // Runs last because it needs videoView bound; subclasses override it to install a
        // different controller.
        initMediaController();

    }

    protected void initMediaController() {
        mediaController = new LocalMediaController(this);
        videoView.setMediaController(mediaController);
        // openVideo inside LocalVideoView returns early while the view has no surface holder, so
        // this call may not open the player yet.
        videoView.setVideoPath(videoAttachment.getVideoPath());
        videoView.requestFocus();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Splits the height left under a square video and a 44 dp toolbar into sevenths and takes
     * three. For a 1080x1920 screen at 3x density the toolbar is 132 px: (1920 - 1080 - 132) / 7 =
     * 101 with integer division, times 3 gives 303 px.
     */
    protected int getControlSize() {
        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);
        int toolBarHeight = ScreenUtils.dpToPx(this, 44f);
        return ((height - width - toolBarHeight) / 7) * 3;
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "call onStart..");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.debug(TAG, "call onRestart..");
        super.onRestart();
        // Shows the cover again after returning to the activity; onStarted hides it once playback
        // restarts.
        if (coverImage != null && coverImage.getVisibility() != View.VISIBLE) {
            coverImage.setVisibility(View.VISIBLE);
        }
        if (this.mediaController != null) {
            this.mediaController.resetViews();
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "call onResume..");
        super.onResume();
        // Portrait is requested again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "call onStop..");
        super.onStop();
        // videoView is null when onCreate finished early for lack of a video path.
        if (videoView != null) {
            pauseVideo();
        }
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "call onPause..");
        super.onPause();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        rightButton.setTextColor(themeManager.getColor(R.color.title_navagationtextcolor));
        leftButton.setTextColor(themeManager.getColor(R.color.mediaalbum_title_cancel_textcolor));

    }

    /**
     * Uses the same keys as the intent extras and onSaveInstanceState, so a recreated activity
     * sees the same flags.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            showDeleteButton = savedInstanceState.getBoolean("edit_is_show_delete_button", showDeleteButton);
            videoAttachment = (VideoAttachment) savedInstanceState.getSerializable("video_play_attachment");
            showIndex = savedInstanceState.getBoolean("edit_is_video_show_index", showIndex);
            showTitleBarCount = savedInstanceState.getBoolean("edit_is_video_show_title_bar_count", showTitleBarCount);
            fromSquareCamera = savedInstanceState.getBoolean("is_from_square_camera", fromSquareCamera);
            showEditButton = savedInstanceState.getBoolean("edit_is_video_show_edit_button", showEditButton);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("edit_is_show_delete_button", showDeleteButton);
        outState.putSerializable("video_play_attachment", videoAttachment);
        outState.putBoolean("edit_is_video_show_index", showIndex);
        outState.putBoolean("edit_is_video_show_title_bar_count", showTitleBarCount);
        outState.putBoolean("is_from_square_camera", fromSquareCamera);
        outState.putBoolean("edit_is_video_show_edit_button", showEditButton);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.debug(TAG, "call onWindowFocusChanged hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // On regaining focus, ShowControlsRunnable is posted 200 ms later; on losing focus the
            // surface view is hidden.
            new Handler().postDelayed(new ShowControlsRunnable(this), 200);
        } else {
            if (videoView.getVisibility() != View.GONE) {
                videoView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The left toolbar button cancels but still returns the current list.
        if (viewId == R.id.photoalbum_tool_bar_left_btn) {
            finishWithoutChange();

        } else if (viewId == R.id.video_player_index || viewId == R.id.video_player_index_root) {
            if (videoAttachment != null && !TextUtils.isEmpty(videoAttachment.getVideoPath())) {
                int index = mediaList.indexOf(videoAttachment.getVideoPath());
                if (index < 0) {
                    if (mediaList.getVideoAttachment() != null) {
                        showMaxMessage();
                    } else {
                        mediaList.getMediaAttachments().add(videoAttachment);
                        animateIndex(true, mediaList.indexOf(videoAttachment.getVideoPath()));
                    }
                } else {
                    mediaList.remove(videoAttachment.getVideoPath());
                    animateIndex(false, mediaList.indexOf(videoAttachment.getVideoPath()));
                }
                // Refreshes the count in the next button after either change.
                updateNextButton();
            }

        } else if (viewId == R.id.video_player_play_pause || viewId == R.id.video_player_play_pause_bottom) {
            if (videoView != null && videoView.isPlaying()) {
                pauseVideo();
            } else {
                playVideo();
            }

        } else if (viewId == R.id.photoalbum_tool_bar_right_btn) {
            if (videoAttachment != null && !TextUtils.isEmpty(videoAttachment.getVideoPath())) {
                if (fromSquareCamera) {
                    //从方形相机进入时，替换已选中的视频
                    if (mediaList.getVideoAttachment() != null) {
                        mediaList.removeLastVideoAttachment();
                    }
                    mediaList.getMediaAttachments().add(0, videoAttachment);
                    animateIndex(true, mediaList.indexOf(videoAttachment.getVideoPath()));
                } else {
                    // Otherwise the video is added only when it is not already present and the
                    // list is empty, so with other media selected the list goes back unchanged.
                    int index = mediaList.indexOf(videoAttachment.getVideoPath());
                    if (index < 0 && mediaList.size() == 0) {
                        mediaList.getMediaAttachments().add(0, videoAttachment);
                        animateIndex(true, mediaList.indexOf(videoAttachment.getVideoPath()));
                    }
                }
            }
            // This result is built even when neither branch changed the list; the returned data
            // URI is the file path of the viewed video.
            Intent data = new Intent();
            data.putExtra("return_media_data", mediaList);
            data.putExtra("default_show_capture_media_type", 2);
            data.setData(Uri.fromFile(new File(videoAttachment.getVideoPath())));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request 8208 with RESULT_OK, a returned video with a path replaces any selected
            // video at the front of the list and becomes the result. The activity finishes on any
            // RESULT_OK, even if no result was set. Other result codes leave it open.
            case 8208:
                if (resultCode == Activity.RESULT_OK) {
                    VideoAttachment resultAttachment = (VideoAttachment) data.getSerializableExtra("return_video_data");
                    MediaAttachmentList selectMediaList = PhotoAlbumManager.getInstance().getSelectedMediaList();
                    if (resultAttachment != null && !TextUtils.isEmpty(resultAttachment.getVideoPath())) {
                        if (selectMediaList.getVideoAttachment() != null) {
                            selectMediaList.removeLastVideoAttachment();
                        }
                        selectMediaList.getMediaAttachments().add(0, resultAttachment);
                        Intent intent = new Intent();
                        intent.putExtra("return_media_data", selectMediaList);
                        intent.putExtra("default_show_capture_media_type", 2);
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Showing switches the badge to its selected drawable first, then scales 1.2 down to 1.0.
     * Hiding scales to 0.98. HideControlsRunnable is posted for the animation's duration, so it
     * runs once the animation ends.
     */
    public void animateIndex(boolean show, int index) {
        IndexScaleAnimation animation;

        if (show) {
            updateIndexBackground(index);
            animation = new IndexScaleAnimation(new float[]{1.2f, 1.0f});
        } else {
            animation = new IndexScaleAnimation(new float[]{0.98f});
        }
        indexText.postDelayed(new HideControlsRunnable(this, show, index), animation.getDuration());
        indexText.startAnimation(animation);
    }

    /**
     * Any negative index shows the unselected drawable and zero or more shows the selected one;
     * the text is cleared in both cases, so no number appears.
     */
    public void updateIndexBackground(int index) {
        if (indexText != null) {
            if (index < 0) {
                indexText.setBackgroundDrawable(themeManager.getDrawable(R.drawable.compose_photo_preview_default));
                indexText.setText("");
            } else {
                indexText.setBackgroundDrawable(themeManager.getDrawable(R.drawable.compose_photo_preview_right));
                indexText.setText("");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the cancel result before the key still passes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithoutChange();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the list even on cancel, so edits made by the badge toggle reach the caller.
     */
    public void finishWithoutChange() {
        Intent intent = new Intent();
        intent.putExtra("return_media_data", mediaList);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "call onDestroy..");
        super.onDestroy();
    }

    /**
     * Called from onPrepared, so the badge and button reflect the list only once the video is
     * ready.
     */
    protected void updateIndexVisibility() {
        indexLayout.setVisibility(this.showIndex ? View.VISIBLE : View.GONE);
        refreshIndexState();
        updateNextButton();
    }

    private void refreshIndexState() {
        // Stays -1 without a path, which updateIndexBackground draws as unselected.
        int index = -1;
        if (videoAttachment != null && !TextUtils.isEmpty(videoAttachment.getVideoPath())) {
            index = mediaList.indexOf(videoAttachment.getVideoPath());
        }
        updateIndexBackground(index);
    }

    protected void updateNextButton() {
        // With showIndex on and, say, two items selected, the count is formatted into the resource
        // string and appended to the next title; with an empty list the bare title shows.
        int count = mediaList.size();
        String title = getString(R.string.image_album_next);
        if (count > 0 && this.showIndex) {
            title += String.format(getString(R.string.image_preview_album_save_number), count);
        }
        if (rightButton != null) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(title);
        }
    }

    /**
     * The path is captured by the constructor, so the varargs of doInBackground are ignored and
     * execute is called with no arguments.
     */
    private class LoadCoverTask extends BackgroundTask<String, Void, Bitmap> {
        private String videoPath;

        public LoadCoverTask(String videoPath) {
            this.videoPath = videoPath;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return DeviceUtils.createVideoThumbnail(videoPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null thumbnail leaves the cover empty instead of clearing it.
            if (bitmap != null) {
                coverImage.setImageBitmap(bitmap);
            }
        }
    }

    private void showMaxMessage() {
        ToastUtils.showToast(this, R.string.video_album_max_message, Toast.LENGTH_SHORT);
    }

    /**
     * Starting the view triggers onStarted, which hides the cover; the centre button is blanked
     * and the bottom one shows the pause icon.
     */
    protected void playVideo() {
        if (videoView != null) {
            videoView.start();
            playPauseButton.setImageDrawable(null);
            playPauseBottomButton.setImageDrawable(themeManager.getDrawable(R.drawable.multimedia_videocard_suspend_big));
        }
    }

    /**
     * Both buttons show the play icon after a pause, whichever layout is in use.
     */
    protected void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
            playPauseButton.setImageDrawable(themeManager.getDrawable(R.drawable.multimedia_videocard_play_big));
            playPauseBottomButton.setImageDrawable(themeManager.getDrawable(R.drawable.multimedia_videocard_play_big));
        }
    }

    protected void onVideoEvent(int event) {

    }

    /**
     * The dialog's confirm and cancel behaviour lives in PlayerDialogCallback and
     * PlayerCancelListener.
     */
    private void showParseError() {
        DialogUtils.DialogClickCallback callback = new PlayerDialogCallback(this);
        DialogUtils.DialogBuilder.create(this, callback).setMessage(getString(R.string.media_video_parser_error_dialog_text)).setConfirmText(getString(R.string.ok)).show()
                .setOnCancelListener(new PlayerCancelListener(this));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onError::" + videoAttachment.toString());
        // Every error code gets the same parse-error dialog.
        showParseError();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug(TAG, "onPrepared::" + videoAttachment.toString());
        updateIndexVisibility();
        // PlayerStopRunnable is posted 600 ms after preparation.
        new Handler().postDelayed(new PlayerStopRunnable(this), 600);
    }

    @Override
    public void onStarted(MediaPlayer mp) {
        Logger.debug(TAG, "onStarted::" + videoAttachment.toString());
        if (coverImage != null && coverImage.getVisibility() != View.GONE) {
            coverImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.debug(TAG, "onCompletion::" + videoAttachment.toString());
        // Completion work is forced onto the UI thread before it touches views.
        runOnUiThread(new PlayerCompletionRunnable(this));
    }
}
