/*
 * Renders one grid cell for a local video: a thumbnail, its formatted duration, a checkbox, a
 * selection cover and a dimming overlay for videos that break the upload limits. bindVideo fills
 * the cell from a DeviceUtils.VideoInfo, hands the thumbnail view to the agent, and uses the
 * upload configuration to decide whether the video can be selected. onClick then toggles selection
 * in the attachment list shared through PhotoAlbumManager, refuses a second video attachment, and
 * reports the change to the agent. A successful bindVideo must come before any click, because
 * onClick reads videoInfo without a null check.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.resources.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.FileUtils;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;
import com.sina.weibo.view.ImageSquareGrideViewItem;
import com.sina.weibo.view.IndexScaleAnimation;

public class ItemVideoView extends ImageSquareGrideViewItem implements View.OnClickListener {
    private Context mContext;
    private ImageView thumbnailView;
    ImageView selectCoverView;
    private ImageView disableBgView;
    TextView selectView;
    private View selectClickRegion;
    private ImageView videoIconView;
    private TextView durationView;
    private DeviceUtils.VideoInfo videoInfo;
    /**
     * Set on each bind and may be null, in which case no thumbnail request is made and selection
     * changes go unreported.
     */
    private ItemVideoAgent itemAgent;

    /**
     * onVideoBound receives the cell's thumbnail ImageView with the video, and is the only way a
     * real thumbnail reaches this cell. onSelectChanged fires after the shared attachment list has
     * been updated.
     */
    public interface ItemVideoAgent {
        void onVideoBound(ImageView imageView, DeviceUtils.VideoInfo videoInfo);

        void onSelectChanged(boolean selected);
    }

    private void init(Context context) {
        this.mContext = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this cell and the
        // findViewById calls below search them.
        inflater.inflate(R.layout.video_album_gridview_item, this, true);
        thumbnailView = (ImageView) findViewById(R.id.video_album_grideview_item_image);
        selectCoverView = (ImageView) findViewById(R.id.video_album_grideview_item_image_select_cover);
        disableBgView = (ImageView) findViewById(R.id.video_album_grideview_item_disable_bg);
        selectView = (TextView) findViewById(R.id.video_album_grideview_item_select);
        selectClickRegion = findViewById(R.id.video_album_grideview_item_select_click_region);
        videoIconView = (ImageView) findViewById(R.id.video_album_gridview_item_vedio_icon);
        durationView = (TextView) findViewById(R.id.video_album_gridview_item_duration);
        applyTheme();
    }

    private void applyTheme() {
        ThemeManager theme = ThemeManager.getInstance(mContext);
        selectView.setTextColor(theme.getColor(R.color.toggle_button_text_color));
        selectView.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_default));
        videoIconView.setImageDrawable(theme.getDrawable(R.drawable.timeline_image_video));
    }

    public ItemVideoView(Context context) {
        super(context);
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void bindVideo(DeviceUtils.VideoInfo videoInfo, boolean singleSelect, ItemVideoAgent agent) {
        ThemeManager theme = ThemeManager.getInstance(mContext);
        // The loading placeholder is set before the null check, so even a rejected bind replaces
        // whatever thumbnail the recycled cell showed.
        thumbnailView.setImageDrawable(theme.getDrawable(R.drawable.timeline_image_loading));
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.getFilePath())) {
            return;
        }
        this.videoInfo = videoInfo;
        itemAgent = agent;
        if (itemAgent != null) {
            itemAgent.onVideoBound(thumbnailView, videoInfo);
        }
        durationView.setText(DeviceUtils.formatDuration(videoInfo.getDuration()));
        selectCoverView.setVisibility(videoInfo.isSelected() ? View.VISIBLE : View.GONE);
        // Single-select mode hides the checkbox and detaches its click region. Multi-select shows
        // the box as checked only if the video is flagged selected and its path is in the shared
        // attachment list.
        if (singleSelect) {
            selectView.setVisibility(View.GONE);
            selectClickRegion.setOnClickListener(null);
        } else {
            selectView.setVisibility(View.VISIBLE);
            selectClickRegion.setOnClickListener(this);
            updateSelectView(selectView, videoInfo.isSelected(), videoInfo.getPath());
        }

        // Limits are configured in megabytes and seconds
        long uploadVideoMaxSize = PhotoAlbumManager.getInstance().getVideoUploadConfig().getSize() * 1024L * 1024L;
        // Example: a configured size of 50 and duration of 300 give 52,428,800 bytes and 300,000,
        // which getDuration() is compared against unconverted. The L suffixes keep the products in
        // long arithmetic.
        long uploadVideoMaxDuration = PhotoAlbumManager.getInstance().getVideoUploadConfig().getDuration() * 1000L;

        // A video passes only if it is within both limits and has a supported type. Otherwise the
        // overlay covers it and takes its clicks so onClick can explain the refusal, and the
        // checkbox is hidden even in multi-select mode.
        if (ScreenUtils.getFileSize(videoInfo.getFilePath()) <= uploadVideoMaxSize
                && videoInfo.getDuration() <= uploadVideoMaxDuration
                && DeviceUtils.isSupportedVideo(videoInfo.getFilePath())) {
            disableBgView.setVisibility(View.GONE);
            disableBgView.setOnClickListener(null);
        } else {
            disableBgView.setVisibility(View.VISIBLE);
            disableBgView.setOnClickListener(this);
            selectView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_album_grideview_item_select_click_region) {
            if (!FileUtils.exists(videoInfo.getFilePath())) {
                ToastUtils.show(mContext, R.string.photo_album_file_deiete, Toast.LENGTH_SHORT);
            } else {
                MediaAttachmentList attachments = PhotoAlbumManager.getInstance().getSelectedAttachments();
                VideoAttachment videoAtt = attachments.getVideoAttachment();
                // Deselecting clears the flag and removes the attachment before animating, so
                // updateSelectView no longer finds the path and draws the unchecked box.
                if (videoInfo.isSelected()) {
                    videoInfo.setSelected(!videoInfo.isSelected());
                    PhotoAlbumManager.getInstance().removeAttachment(videoInfo.getFilePath());
                    showSelectAnimation(false, videoInfo.getPath());
                    if (itemAgent != null) {
                        itemAgent.onSelectChanged(false);
                    }
                } else {
                    // Selecting works only while the shared list has no video attachment; a second
                    // video just shows the limit message.
                    if (videoAtt == null) {
                        videoInfo.setSelected(!videoInfo.isSelected());
                        PhotoAlbumManager.getInstance().addAttachment(VideoAttachment.createVideoAttachment(videoInfo));
                        showSelectAnimation(true, videoInfo.getPath());
                        if (itemAgent != null) {
                            itemAgent.onSelectChanged(true);
                        }
                    } else {
                        showMaxSizeMessage();
                    }
                }
            }
        } else if (id == R.id.video_album_grideview_item_disable_bg) {
            // Recomputes the same limits as bindVideo. If size and duration fit, the only
            // remaining reason for the overlay is an unsupported type. Otherwise one message
            // covers both a file that is too large and a video that is too long.
            long uploadVideoMaxSize = PhotoAlbumManager.getInstance().getVideoUploadConfig().getSize() * 1024L * 1024L;
            long uploadVideoMaxDuration = PhotoAlbumManager.getInstance().getVideoUploadConfig().getDuration() * 1000L;
            if (ScreenUtils.getFileSize(videoInfo.getFilePath()) <= uploadVideoMaxSize
                    && videoInfo.getDuration() <= uploadVideoMaxDuration) {
                if (!DeviceUtils.isSupportedVideo(videoInfo.getFilePath())) {
                    ToastUtils.show(mContext, R.string.photo_album_upload_video_type_unsupported, Toast.LENGTH_SHORT);
                }
            } else {
                ToastUtils.show(mContext, R.string.photo_album_upload_video_size_too_large, Toast.LENGTH_SHORT);
            }
        }
    }

    private void showSelectAnimation(boolean select, String videoPath) {
        // Passing true leaves the decision to the attachment list, which onClick has already
        // updated. The box therefore ends checked after selecting and unchecked after deselecting.
        updateSelectView(selectView, true, videoPath);
        if (select)
            selectCoverView.setVisibility(View.VISIBLE);
        IndexScaleAnimation animation;
        if (select) {
            // With fill disabled on both animations, the view keeps no transform once the
            // animation ends.
            animation = new IndexScaleAnimation(new float[]{1.2f, 1.0f});
        } else {
            animation = new IndexScaleAnimation(new float[]{0.98f});
        }
        animation.setFillAfter(false);
        animation.setFillEnabled(false);
        // The follow-up runnable is delayed by the animation's duration, so it runs about when the
        // animation finishes; it carries this cell, the path and the direction.
        selectView.postDelayed(new VideoViewUpdateRunnable(this, videoPath, select), animation.getDuration());
        selectView.startAnimation(animation);
    }

    /**
     * Text is always cleared. The checked background appears only when selected is true and the
     * path is in the selected attachments; a negative index counts as not selected.
     */
    void updateSelectView(TextView view, boolean selected, String path) {
        ThemeManager theme = ThemeManager.getInstance(mContext);
        MediaAttachmentList attachments = PhotoAlbumManager.getInstance().getSelectedAttachments();
        int index = attachments.indexOf(path);
        if (selected && index >= 0) {
            view.setText("");
            view.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_right));
        } else {
            view.setText("");
            view.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_default));
        }
    }

    private void showMaxSizeMessage() {
        ToastUtils.show(mContext, R.string.video_album_max_message, Toast.LENGTH_SHORT);
    }
}
