/*
 * Drives a playback controller shown in a PopupWindow over an anchor view, with play/pause, a seek
 * bar, time labels, title and bottom bars and preview buttons. setAnchorView inflates the layout
 * into the popup and wires its views to helper listeners built around this instance, and
 * setMediaPlayer supplies the MediaPlayerControl that all playback calls use. show places the
 * popup at the anchor and queues handler messages that refresh progress and later hide it.
 * Touches, trackball events and media keys toggle playback and restart that timeout. Several
 * methods read player without a null check, so it must be set before input arrives.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.resources.R;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;

import java.util.Formatter;
import java.util.Locale;

public class LocalMediaController extends FrameLayout {

    static final String TAG = LocalMediaController.class.getSimpleName();
    MediaPlayerControl player;

    private Context context;
    private PopupWindow popupWindow;
    private View anchorView;
    private View controllerView;
    private ThemeManager theme;

    /**
     * Set only by this class when it shows the popup; show checks it together with
     * popupWindow.isShowing so the popup is never opened twice.
     */
    boolean showing;

    protected RelativeLayout titleBar;
    protected RelativeLayout bottomBar;
    protected ImageView deleteButton;
    protected TextView nextButton;
    protected View previewIndexRoot;
    protected TextView previewIndexView;
    protected ImageButton pauseButton;
    protected TextView titleCancelView;
    protected TextView titleCountView;
    protected ProgressBar progressBar;
    protected TextView totalTimeView;
    protected TextView currentTimeView;

    boolean dragging;
    /**
     * Shared by stringForTime, which empties the builder before each format so results don't pile
     * up.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    ActionButtonClickListener actionButtonListener;

    @Override
    public void onFinishInflate() {
        if (controllerView != null) {
            initControllerView(controllerView);
        }
    }

    public LocalMediaController(Context context) {
        super(context);
        this.context = context;
        theme = ThemeManager.getInstance(context);
        initPopup();
    }

    /**
     * A non-focusable popup leaves key focus with the window underneath.
     */
    private void initPopup() {
        popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(true);
    }

    public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
        this.player = mediaPlayerControl;
        // updatePausePlay returns early until setAnchorView has created the controller view, so
        // before that only the reference is stored.
        updatePausePlay();
    }

    public void setAnchorView(View view) {
        this.anchorView = view;
        // Clears this frame's own children; the controller layout lives in the popup, which spans
        // the parent's width and wraps its content's height.
        removeAllViews();
        controllerView = createControllerView();
        popupWindow.setContentView(controllerView);
        popupWindow.setWidth(LayoutParams.FILL_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        initControllerView(controllerView);
    }

    protected View createControllerView() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflate.inflate(R.layout.local_media_controller, null);
        return controllerView;
    }

    protected void initControllerView(View v) {
        Logger.debug("LocalVideoPlayerActivity", "call LocalMediaController initControllerView ");
        v.setOnTouchListener(touchListener);
        bottomBar = (RelativeLayout) v.findViewById(R.id.local_media_controller_bottombar);
        deleteButton = (ImageView) v.findViewById(R.id.video_player_preview_delete);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(clickListener);
        }
        nextButton = (TextView) v.findViewById(R.id.video_player_preview_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(clickListener);
        }
        previewIndexView = (TextView) v.findViewById(R.id.video_player_preview_index);
        if (previewIndexView != null) {
            previewIndexView.setOnClickListener(clickListener);
        }
        previewIndexRoot = v.findViewById(R.id.video_player_preview_index_root);
        if (previewIndexRoot != null) {
            previewIndexRoot.setOnClickListener(clickListener);
        }
        pauseButton = (ImageButton) v.findViewById(R.id.local_media_controller_play_pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(clickListener);
        }
        progressBar = (ProgressBar) v.findViewById(R.id.local_media_controller_seekbar);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekListener);
            }
            // Progress always uses a 0–1000 scale whatever the video length, and setProgress
            // converts positions into it. Only a SeekBar gets the seek listener; a plain
            // ProgressBar only displays progress.
            progressBar.setMax(1000);
        }
        titleBar = (RelativeLayout) v.findViewById(R.id.local_media_controller_titlebar);
        titleCancelView = (TextView) v.findViewById(R.id.local_media_controller_btn_cancel);
        if (titleCancelView != null) {
            titleCancelView.setOnClickListener(clickListener);
        }
        titleCountView = (TextView) v.findViewById(R.id.local_media_controller_count);
        totalTimeView = (TextView) v.findViewById(R.id.local_media_controller_time_total);
        currentTimeView = (TextView) v.findViewById(R.id.local_media_controller_time_current);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        adjustBottomBarHeight();
        applyTheme();
    }

    private void applyTheme() {
        if (bottomBar != null) {
            bottomBar.setBackgroundDrawable(theme.getDrawable(R.drawable.camera_toolbar_background));
        }
        if (deleteButton != null) {
            deleteButton.setImageDrawable(theme.getDrawable(R.drawable.camera_button_delete_bg));
        }
        if (nextButton != null) {
            nextButton.setBackgroundDrawable(theme.getDrawable(R.drawable.common_button_orange_bg));
            nextButton.setTextColor(theme.getColor(R.color.main_button_text_color_for_deep_color_button));
        }
        if (previewIndexView != null) {
            previewIndexView.setTextColor(theme.getColor(R.color.toggle_button_text_color));
        }
        if (titleBar != null) {
            titleBar.setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        if (titleCancelView != null) {
            titleCancelView.setBackgroundDrawable(theme.getDrawable(R.drawable.userinfo_buttonicon_back_icon));
        }
    }

    protected void adjustBottomBarHeight() {
        int topBarHeight = getResources().getDimensionPixelSize(R.dimen.video_preview_top_bar_size);
        int minBottomBarHeight = getResources().getDimensionPixelSize(R.dimen.video_preview_bottom_bar_size);
        int screenWidth = ScreenUtils.getScreenWidth((Activity) context);
        int screenHeight = ScreenUtils.getScreenHeight((Activity) context);
        // Example: on a 1080×1920 screen the picture takes 1080*4/3 = 1440 px. With a 144 px top
        // bar, 336 px remain, and the bottom bar gets all of them only if that beats the minimum
        // size; otherwise its height is untouched. The casts require context to be an Activity.
        int picDisPlayHeight = screenWidth * 4 / 3;
        if ((screenHeight - topBarHeight - picDisPlayHeight) > minBottomBarHeight) {
            if (bottomBar != null) {
                ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
                layoutParams.height = screenHeight - topBarHeight - picDisPlayHeight;
                bottomBar.setLayoutParams(layoutParams);
            }
        }
    }

    // ~ Methods for Interface
    public void setDeleteButtonVisibility(boolean isShowDeleteButton) {
        if (deleteButton != null) {
            deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
        }
    }

    public void setPreviewIndexVisibility(boolean isShowPreviewIndex) {
        if (previewIndexRoot != null) {
            previewIndexRoot.setVisibility(isShowPreviewIndex ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleBarCountVisibility(boolean isShowTitleBarCount) {
        if (titleCountView != null) {
            titleCountView.setVisibility(isShowTitleBarCount ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses a 3000 ms auto-hide timeout.
     */
    public void show() {
        show(3000);
    }

    /**
     * Can only disable the button, never re-enable it. An IncompatibleClassChangeError from the
     * canPause call is swallowed and the button is left as it was.
     */
    private void updatePlayPauseEnabled() {
        try {
            if (pauseButton != null && !player.canPause()) {
                pauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    public void show(int timeout) {

        // Opens the popup once, and only if the anchor has a window token, which showAtLocation
        // needs. It goes at the anchor's top-left corner in screen coordinates; the code after
        // this block runs on every call.
        if (!popupWindow.isShowing() && !showing && anchorView != null && anchorView.getWindowToken() != null) {

            if (pauseButton != null) {
                pauseButton.requestFocus();
            }

            updatePlayPauseEnabled();
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            Logger.debug(TAG, "show---->location" + location[0] + " " + location[1]);
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
            showing = true;
        }
        updatePausePlay();

        // message 2 refreshes the progress, message 1 hides the controller after the timeout
        handler.sendEmptyMessage(2);
        Message msg = handler.obtainMessage(1);
        // A zero timeout queues no hide and keeps any hide already queued. A nonzero timeout
        // replaces the pending hide, restarting the countdown.
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void resetViews() {
        Logger.debug(TAG, "call resetViews..");
        if (pauseButton != null) {
            pauseButton.setImageDrawable(theme.getDrawable(R.drawable.multimedia_videocard_play_big));
        }
        // Stops the progress refresh so the zeroed bar and time label are not overwritten from the
        // player.
        handler.removeMessages(2);
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(stringForTime(0));
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide(boolean isForce) {
        if (anchorView == null)
            return;

        // Dismisses only when showing and forced. An IllegalArgumentException from dismiss is
        // logged, and the flag is still cleared.
        if (showing && isForce) {
            try {
                handler.removeMessages(2);
                popupWindow.dismiss();
            } catch (IllegalArgumentException ex) {
                Logger.warn(TAG, "already removed");
            }
            showing = false;
        }
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so hours 1, minutes 2 and seconds 5, giving "1:02:05";
     * 65,000 ms gives "01:05". Results without hours always use two-digit minutes.
     */
    final String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Skipped while dragging is true, so the bar does not fight the user's thumb. Returns 0 in
     * that case or when no player is set.
     */
    final int setProgress() {
        int position = 0;
        if (player != null && !dragging) {
            position = player.getCurrentPosition();
            int duration = player.getDuration();
            if (progressBar != null) {
                if (duration > 0) {
                    // Example: position 30,000 of duration 120,000 gives 1000*30000/120000 = 250.
                    // Long arithmetic avoids int overflow once the position passes about 2,147,483
                    // ms. A duration of zero or less leaves the primary progress unchanged.
                    long pos = 1000L * position / duration;
                    progressBar.setProgress((int) pos);
                }
                int percent = player.getBufferPercentage();
                // The buffer percentage is scaled by 10 onto the 0–1000 range, so 40 becomes 400.
                progressBar.setSecondaryProgress(percent * 10);
            }
            if (totalTimeView != null)
                totalTimeView.setText(stringForTime(duration));

            if (currentTimeView != null)
                currentTimeView.setText(stringForTime(position));

        }
        return position;
    }

    /**
     * Toggles playback, restarts the 3-second timeout and consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.debug(TAG, "call onTouchEvent...");
        doPauseResume();
        show(3000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        Logger.debug(TAG, "call onTrackballEvent...");
        doPauseResume();
        show(3000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        // Acts only on the first ACTION_DOWN of a press and ignores repeats and key-up. These keys
        // still report handled for those events, so the events go no further.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(3000);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !player.isPlaying()) {
                player.start();
                updatePausePlay();
                show(3000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && player.isPlaying()) {
                player.pause();
                updatePausePlay();
                show(3000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys pass straight through without showing the controller; unlisted keys show
            // it first and then pass through.
            handled = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide(false);
            }
        } else {
            show(3000);
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Field initializers run before the constructor body, so these helpers already exist when
     * initControllerView attaches them.
     */
    private OnTouchListener touchListener = new ControllerTouchListener(this);

    Handler handler = new ControllerHandler(this);

    private OnClickListener clickListener = new ControllerClickListener(this);

    private SeekBar.OnSeekBarChangeListener seekListener = new ControllerSeekBarListener(this);

    public void setOnActionButtonClickListener(ActionButtonClickListener actionListener) {
        actionButtonListener = actionListener;
    }

    public void updatePausePlay() {
        if (controllerView == null || pauseButton == null)
            return;

        if (player.isPlaying()) {
            // While playing, the button image is cleared to transparent, so the large play icon
            // appears only when paused.
            pauseButton.setImageResource(android.R.color.transparent);
        } else {
            pauseButton.setImageDrawable(theme.getDrawable(R.drawable.multimedia_videocard_play_big));
        }
    }

    /**
     * Chooses the action from the player's current state, then updates the icon; player must be
     * non-null.
     */
    public void doPauseResume() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // Runs after enabling, so a player that cannot pause leaves the pause button disabled even
        // when enabled is true.
        updatePlayPauseEnabled();
        super.setEnabled(enabled);
    }

    /**
     * Positions and durations are treated as milliseconds by stringForTime and setProgress. The
     * ×10 scaling in setProgress fits a buffer percentage of 0–100 onto the bar.
     */
    public interface MediaPlayerControl {
        void start();
        void seekTo(int position);
        void pause();
        int getDuration();
        int getCurrentPosition();
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
    }

    /**
     * Registered through setOnActionButtonClickListener and kept in actionButtonListener.
     */
    public static interface ActionButtonClickListener {
        /**
         * 点击回退按钮的回调
         */
        void onBackClick();

        /*
         * 点击删除按钮的回调
         */
        void onDeleteClick();

        /*
         * 点击下一步按钮的回调
         */
        void onNextClick();

        /*
         * 点击上一个视频的回调
         */
        void onPreviousClick();
    }
}
