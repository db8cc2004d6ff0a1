/*
 * Drives an album picker: a grid of media items sits under a title bar, and the title's middle
 * opens a slide-down panel listing buckets. onCreate builds a MediaProxy, then initData reads
 * settings from the intent or a saved bundle and builds the views. onResume, or the activity
 * result with code 36870, queues a bucket-list load through runLoader on a four-thread executor.
 * Results come back through handler to loadBucketInfos, loadMediaInfos, loadImageView and
 * showImageBucket, which fill the two adapters and pick a bucket through selectBucket. Decoded
 * bitmaps are shared by path in a soft-reference map and a strong map, and both are recycled in
 * onDestroy.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.resources.R;
import com.sina.weibo.BaseActivity;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.utils.DeviceUtils.BucketInfo;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;
import com.sina.weibo.utils.DeviceUtils.MediaInfo;
import com.sina.weibo.utils.DeviceUtils.VideoInfo;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.view.ImageSquareGrideView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract base for the album picker screens. Background loaders report back through handler (an
 * AlbumHandler), and subclasses supply the media source, the loading and the selection behaviour.
 */
public abstract class BaseAlbumActivity extends BaseActivity {

    /**
     * Built from the runtime subclass's simple name, so log lines identify the concrete screen.
     */
    protected final String logTag = "ALEX:" + getClass().getSimpleName();
    /**
     * Static, so it is shared by all instances; initData sets it from a dimension resource each
     * time it runs.
     */
    static int maxImageSize = 0;

    protected abstract void onTitleBackClick();

    protected abstract void onCameraItemClick();

    /**
     * The returned source's bucketFetchType picks which bucket list loadDefaultBucket requests,
     * and videoDirPosition compares it with VIDEO.
     */
    protected abstract MediaSource getSource();

    /**
     * Called by loadMediaInfos after autoSelect has changed the selection.
     */
    protected abstract void onSelectionChanged();

    /**
     * Called only when mediaProxy.onActivityResult returns true.
     */
    protected abstract void refreshUI();

    /**
     * Called by selectBucket right after the BUCKET_DATA load for the new bucket has been queued.
     */
    protected abstract void loadMedia();

    protected abstract void onMediaItemSelected(ImageInfo imageInfo, int position);

    protected abstract void onVideoItemSelected(VideoInfo videoInfo, int position);

    /**
     * The first argument to runLoader; BUCKET_DATA takes the BucketInfo to load as its parameter,
     * and the bucket-list types come from MediaSource.
     */
    public enum LoadType {
        RECENT, IMAGE_BUCKET, VIDEO_BUCKET, ALL_BUCKET, BUCKET_DATA
    }

    /**
     * Maps each media source to the LoadType that fetches its bucket list.
     */
    public enum MediaSource {
        IMAGE(LoadType.IMAGE_BUCKET), VIDEO(LoadType.VIDEO_BUCKET), ALL(LoadType.ALL_BUCKET);

        LoadType bucketFetchType;

        private MediaSource(LoadType bucketFetchType) {
            this.bucketFetchType = bucketFetchType;
        }
    }

    /**
     * Supplies every themed drawable and colour; set in initData before initViews and applyTheme
     * use it.
     */
    protected ThemeManager skinManager = null;

    // extras
    protected int maxSelectNumber = 1;
    /**
     * Applied to the grid in initViews; changing it later has no effect until initViews runs
     * again.
     */
    protected int columnCount = 3;
    /**
     * Together with defaultCaptureType, picks the camera cell mode in initViews: 1 gives a photo
     * camera cell, 2 a video one, and any other value or a false flag gives none.
     */
    protected boolean showCameraIcon = true;
    /**
     * Changed only by the extra on the 36870 activity result; when true and more than one bucket
     * exists, loads and the panel highlight go to videoDirPosition instead of the stored position.
     */
    protected boolean showVideoDir = false;
    protected int defaultCaptureType = 1;
    /**
     * Created in onCreate; receives the saved-state, restore, activity-result and Back-cancel
     * events.
     */
    protected MediaProxy mediaProxy;
    /**
     * Replaced by each initData call and set to null in onDestroy, after which runLoader does
     * nothing.
     */
    protected ExecutorService executor;
    protected int mediaType = 1;
    /**
     * Passed to mediaAdapter.autoSelect every time a bucket's items arrive.
     */
    protected int recentPicNumber = 0;

    // UI
    protected RelativeLayout titleBar;
    protected TextView titleLeftButton;
    protected TextView titleText;
    protected LinearLayout titleMiddle;
    protected ImageView titleArrowIcon;
    protected ImageView titleShadow;

    protected LinearLayout emptyView;
    protected TextView emptyTextView;
    protected TextView emptySubTextView;
    protected ImageSquareGrideView mediaGridView;
    protected BucketAdapter bucketAdapter;
    protected ListView bucketListView;
    protected FrameLayout bucketPanel;
    protected View bucketPanelBottom;
    protected AlbumAdapter mediaAdapter;
    protected Animation dismissAnimation;
    protected Animation showAnimation;
    protected int gridColumnIndex;
    /**
     * Index into bucketAdapter's list, not a ListView position; Integer.MIN_VALUE until the first
     * bucket is chosen.
     */
    protected int selectedBucketPosition;
    /**
     * Name of the bucket being shown; restored as the title when the panel closes and used as the
     * empty-state title.
     */
    protected String currentBucketTitle;
    protected View emptyTitleView;
    protected View emptyBottomView;

    // data
    private List<String> pendingPaths;


    /**
     * Checked before bitmapCache in getCachedBitmap; entries whose referent the garbage collector
     * has cleared are dropped on lookup.
     */
    private Map<String, SoftReference<Bitmap>> softBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Holds strong references; replaceCachedBitmap moves an entry from here into the soft map.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache = new BitmapCacheMap(this, 32, 0.75f, true);

    /**
     * While false, Back closes the panel instead of leaving the screen.
     */
    protected boolean bucketPanelClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenUtils.register(this);
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "call onCreate onSaveInstanceState == null ? " + (savedInstanceState == null));

        // A fresh start builds the proxy from the launching intent; a restore passes null and lets
        // loadInstanceState and onRestoreInstanceState hand it the saved bundle.
        if (savedInstanceState == null) {
            mediaProxy = MediaProxy.create(this, getIntent());
            if (mediaProxy.isInvalid()) {
                // Returning here skips initData, so views, adapters and executor stay null;
                // onResume's null check on the adapters then skips loading, and the null
                // pendingPaths makes a later onRestart run reinitData.
                return;
            }
        } else {
            mediaProxy = MediaProxy.create(this, null);
        }

        initData(savedInstanceState);
    }

    /**
     * Order matters: readIntentExtras, or loadInstanceState on a restore, must run before
     * initViews, because initViews reads showCameraIcon, defaultCaptureType and maxSelectNumber.
     * Each call creates a new four-thread executor.
     */
    private void initData(Bundle savedInstanceState) {
        // Besides tracking paths, a non-null list is what onRestart checks to see whether initData
        // has run.
        pendingPaths = new ArrayList<String>();
        maxImageSize = getResources().getDimensionPixelSize(R.dimen.photo_album_image_max_size);
        executor = Executors.newFixedThreadPool(4);
        skinManager = ThemeManager.getInstance(this);
        if (savedInstanceState == null) {
            readIntentExtras();
        }
        // Runs even with a null bundle so mediaProxy gets a loadInstanceState call on both paths.
        loadInstanceState(savedInstanceState);
        initViews();
        applyTheme();
    }

    /**
     * Rebuilds everything from the intent as on a fresh start; no saved bundle is read.
     */
    private void reinitData() {
        initData(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (pendingPaths == null) {// 如果在后台被系统回收掉了，则将数据初始化
            reinitData();
        }
    }

    protected void initViews() {
        setBaseContentView(R.layout.photo_album);
        contentLayout.loadingView.setVisibility(View.GONE);
        // The bucket panel starts collapsed, with the grid in view.
        bucketPanelClosed = true;

        titleBar = (RelativeLayout) findViewById(R.id.photo_album_title);
        titleShadow = (ImageView) findViewById(R.id.photo_album_title_shadow);
        titleMiddle = (LinearLayout) findViewById(R.id.photo_album_title_middle);
        titleMiddle.setOnClickListener(clickListener);
        titleLeftButton = (TextView) findViewById(R.id.photo_album_title_left);
        titleLeftButton.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.photo_album_title_text);
        titleArrowIcon = (ImageView) findViewById(R.id.photo_album_title_icon);

        emptyView = (LinearLayout) findViewById(R.id.photo_album_empty);
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.photo_album_show);
        dismissAnimation = AnimationUtils.loadAnimation(this, R.anim.photo_album_dismiss);
        // Only the dismiss animation gets the listener, whose callbacks are empty; the panel is
        // actually hidden by the delayed runnable in animateBucketPanel.
        dismissAnimation.setAnimationListener(animationListener);

        emptyTextView = (TextView) findViewById(R.id.photo_album_empty_text);
        emptyTextView.setText(getEmptyText());
        emptySubTextView = (TextView) findViewById(R.id.photo_album_empty_sub_text);
        emptySubTextView.setText(getEmptySubText());

        mediaGridView = (ImageSquareGrideView) findViewById(R.id.photo_album_gridview);
        mediaAdapter = new AlbumAdapter(this);
        mediaGridView.setAdapter(mediaAdapter);
        mediaGridView.setOnItemClickListener(mediaItemClickListener);
        mediaGridView.setNumColumns(columnCount);
        gridColumnIndex = 0;
        mediaGridView.setOnScrollListener(gridScrollListener);
        // The camera cell is grid position 3, which mediaItemClickListener turns into
        // onCameraItemClick.
        AlbumAdapter.CameraDisplayMode cameraMode = AlbumAdapter.CameraDisplayMode.NONE;
        if (showCameraIcon) {
            if (defaultCaptureType == 1) {
                cameraMode = AlbumAdapter.CameraDisplayMode.CAMERA_PHOTO;
            } else if (defaultCaptureType == 2) {
                cameraMode = AlbumAdapter.CameraDisplayMode.CAMERA_VIDEO;
            }
        }
        // isSingleSelect is true when maxSelectNumber is 1 or less, and maxSelectNumber is passed
        // as the selection cap.
        mediaAdapter.setDisplayOptions(cameraMode, isSingleSelect(), maxSelectNumber, mediaCallback);

        bucketPanel = (FrameLayout) findViewById(R.id.photo_album_bucket);
        bucketPanel.setOnClickListener(clickListener);
        bucketPanelBottom = findViewById(R.id.photo_album_bucket_bottom);
        bucketPanelBottom.setOnClickListener(clickListener);
        emptyTitleView = findViewById(R.id.empty_title);
        emptyTitleView.setOnClickListener(clickListener);
        emptyBottomView = findViewById(R.id.empty_bottom);
        emptyBottomView.setOnClickListener(clickListener);
        // A negative value means no bucket chosen yet; loadBucketInfos then selects bucket 0
        // without forcing a reload.
        selectedBucketPosition = Integer.MIN_VALUE;
        bucketListView = (ListView) findViewById(R.id.photo_album_listview);
        bucketAdapter = new BucketAdapter(this, bucketCallback);
        bucketListView.setAdapter(bucketAdapter);
        bucketListView.setOnItemClickListener(bucketItemClickListener);
    }

    /**
     * Each extra falls back to the current field value, except photo_select_number, which falls
     * back to 1; the keys match those written in onSaveInstanceState.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            showCameraIcon = intent.getBooleanExtra("photo_is_show_camera_icon", showCameraIcon);
            maxSelectNumber = intent.getIntExtra("photo_select_number", 1);
            mediaType = intent.getIntExtra("media_type", mediaType);
            defaultCaptureType = intent.getIntExtra(
                    "default_show_capture_media_type", defaultCaptureType);
            recentPicNumber = intent.getIntExtra("select_recent_pic_number",
                    recentPicNumber);
        } else {
            Logger.debug(logTag, "getIntent() == null");
        }
    }

    @Override
    public void applyTheme() {
        // Touches the views, so it must run after initViews.
        getWindow().setBackgroundDrawable(skinManager.getDrawable(R.drawable.compose_photo_background));
        titleBar.setBackgroundDrawable(skinManager.getDrawable(R.drawable.navigationbar_background));
        titleShadow.setBackgroundDrawable(skinManager.getDrawable(R.drawable.base_layout_shadow_up));
        titleMiddle.setBackgroundDrawable(skinManager.getDrawable(R.drawable.photoalbum_title_bg));
        titleText.setTextColor(skinManager.getColor(R.color.navigationbar_title_color));
        int paddingSize = getResources().getDimensionPixelSize(R.dimen.photo_album_title_button_padding);
        titleText.setPadding(paddingSize, 0, paddingSize, 0);
        titleArrowIcon.setImageDrawable(skinManager.getDrawable(R.drawable.my_mblog_navigationbar_arrow_down));
        titleLeftButton.setTextColor(skinManager.getColorStateList(R.color.weibolite_title_color_selector));
        emptyTextView.setTextColor(skinManager.getColor(R.color.empty_view_text_color));
        emptySubTextView.setTextColor(skinManager.getColor(R.color.empty_view_text_color));
        bucketPanel.setBackgroundDrawable(skinManager.getDrawable(R.drawable.filter_background));
        // Top padding equal to the title height keeps the bucket list below the title bar.
        bucketPanel.setPadding(0, getResources().getDimensionPixelSize(R.dimen.baselayout_title_height), 0,
                bucketPanel.getPaddingBottom());
    }

    boolean isBucketPanelClosed() {
        return bucketPanelClosed;
    }

    /**
     * Compares an adapter position with the grid's visible range, so image results for cells
     * scrolled out of view are dropped.
     */
    protected boolean isMediaItemVisible(int position) {
        return position >= mediaGridView.getFirstVisiblePosition()
                && position <= mediaGridView.getLastVisiblePosition();
    }

    /**
     * BucketInfo positions exclude list headers while the visible range includes them; with one
     * header and visible rows 0 to 5, buckets -1 to 4 pass.
     */
    protected boolean isBucketItemVisible(int position) {
        return (position >= bucketListView.getFirstVisiblePosition() - bucketListView.getHeaderViewsCount())
                && position <= bucketListView.getLastVisiblePosition() - bucketListView.getHeaderViewsCount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open panel consumes Back; otherwise, unless the proxy handles the cancel,
            // RESULT_CANCELED is set and super handles the key.
            if (!isBucketPanelClosed()) {
                closeBucketPanel();
                return true;
            } else if (mediaProxy != null && !mediaProxy.handleCancel(this)) {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    void openBucketPanel() {
        bucketPanelClosed = false;
        animateBucketPanel(false);
    }

    void closeBucketPanel() {
        bucketPanelClosed = true;
        animateBucketPanel(true);
    }

    private void animateBucketPanel(boolean hide) {
        if (hide) {
            setTitleText(currentBucketTitle);
            // The bottom view is visible only while the panel is shown, so closing an already
            // closed panel just resets the title, arrow and shadow.
            if (bucketPanelBottom.getVisibility() != View.GONE) {
                bucketPanel.startAnimation(dismissAnimation);
                // Hiding waits for the dismiss animation's duration so the animation plays before
                // the views go GONE.
                bucketPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bucketPanel.setVisibility(View.GONE);
                        bucketPanelBottom.setVisibility(View.GONE);
                        emptyTitleView.setVisibility(View.GONE);
                        emptyBottomView.setVisibility(View.GONE);
                    }
                }, dismissAnimation.getDuration());
            }
            titleArrowIcon.setImageDrawable(skinManager.getDrawable(R.drawable.my_mblog_navigationbar_arrow_down));
            titleShadow.setVisibility(View.VISIBLE);
        } else {
            bucketPanel.setVisibility(View.VISIBLE);
            titleArrowIcon.setImageDrawable(skinManager.getDrawable(R.drawable.my_mblog_navigationbar_arrow_up));
            titleShadow.setVisibility(View.GONE);
            // Redraws rows so counts set by updateBucketCount are current when the panel appears.
            bucketAdapter.notifyDataSetChanged();
            bucketListView.requestFocus();
            bucketPanel.startAnimation(showAnimation);
            bucketPanelBottom.setVisibility(View.VISIBLE);
            emptyTitleView.setVisibility(View.VISIBLE);
            emptyBottomView.setVisibility(View.VISIBLE);
            // Selection waits for the show animation to end. With showVideoDir and more than one
            // bucket, the all-videos row is highlighted instead of the stored position.
            bucketPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showVideoDir && bucketAdapter.getBuckets().size() > 1) {
                        bucketListView.setSelection(videoDirPosition());
                    } else {
                        bucketListView.setSelection(selectedBucketPosition);
                    }
                }
            }, showAnimation.getDuration());
            // The empty message is hidden while the panel covers the grid.
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setTitleText(String titleText) {
        // A null or empty title falls back to the default bucket title string.
        if (TextUtils.isEmpty(titleText)) {
            titleText = getString(R.string.photo_album_bucket_title);
        }
        this.titleText.setText(titleText);
    }

    /**
     * When empty, the title is made unclickable, except when the current bucket id is 4097, which
     * gets the video empty texts and keeps the title clickable; leaving the empty state clears
     * both texts.
     */
    protected void updateEmptyState(boolean showEmpty, String title) {
        if (showEmpty) {
            titleMiddle.setClickable(false);
            titleArrowIcon.setImageDrawable(skinManager.getDrawable(R.drawable.my_mblog_navigationbar_arrow_down));
            setTitleText(title);
            if (bucketAdapter.getCurrentBucketId() == 4097) {
                emptyTextView.setText(getResources().getString(R.string.photo_album_empty_video_text));
                emptySubTextView.setText(getResources().getString(R.string.photo_album_empty_video_sub_text));

                titleMiddle.setClickable(true);
                titleArrowIcon.setImageDrawable(skinManager.getDrawable(R.drawable.my_mblog_navigationbar_arrow_down));
            } else {
                emptyTextView.setText(getEmptyText());
                emptySubTextView.setText(getEmptySubText());
            }

            emptyView.setVisibility(View.VISIBLE);
        } else {
            titleMiddle.setClickable(true);
            emptyView.setVisibility(View.GONE);
            emptyTextView.setText("");
            emptySubTextView.setText("");
        }
    }

    /**
     * Reloads only when forced or when the position changes. The grid is cleared first so the
     * previous bucket's items are not shown while loading, and the result arrives as
     * loadMediaInfos. position must be a valid bucket index. The panel is always collapsed and the
     * position recorded.
     */
    protected void selectBucket(int position, boolean force) {
        if (force || selectedBucketPosition != position) {
            mediaAdapter.getMediaInfos().clear();
            mediaAdapter.notifyDataSetChanged();
            BucketInfo bucketInfo = bucketAdapter.getBuckets().get(position);
            currentBucketTitle = bucketInfo.getName();
            // The bucket id is set before the load is queued because updateEmptyState and onResume
            // read getCurrentBucketId.
            bucketAdapter.setCurrentBucketId(bucketInfo.getId());
            runLoader(LoadType.BUCKET_DATA, bucketInfo);
            loadMedia();
        }
        // The panel is closed on every call, even when nothing is reloaded.
        closeBucketPanel();
        selectedBucketPosition = position;
    }

    private AdapterView.OnItemClickListener bucketItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicked positions count list headers; header or footer rows fall outside the bucket
            // range and are ignored, and with one header a click at position 3 selects bucket 2.
            int bucketPosition = position - bucketListView.getHeaderViewsCount();
            if (bucketPosition < 0 || bucketPosition >= bucketAdapter.getBuckets().size()) {
                return;
            }
            selectBucket(bucketPosition, false);
        }
    };

    protected boolean isSingleSelect() {
        return maxSelectNumber <= 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is requested again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (bucketAdapter != null && mediaAdapter != null) {
            // Reloads when no buckets are known, or when the grid is empty and the current bucket
            // id is not 4097, so an empty bucket with that id is not reloaded on each resume.
            if (bucketAdapter.getBuckets().isEmpty()
                    || mediaAdapter.getMediaInfos().isEmpty() && bucketAdapter.getCurrentBucketId() != 4097) {
                loadDefaultBucket();
            }
        }
    }

    private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private AdapterView.OnItemClickListener mediaItemClickListener = new AlbumItemClickListener(this);

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug(logTag, "call onRestoreInstanceState savedInstanceState == null ?"
                + (savedInstanceState == null));
        // The platform calls this after onStart, so mediaProxy gets the bundle a second time after
        // loadInstanceState already saw it in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        if (mediaProxy != null) {
            mediaProxy.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "call onSaveInstanceState outState == null ?" + (outState == null));
        super.onSaveInstanceState(outState);

        if (mediaProxy != null) {
            mediaProxy.onSaveInstanceState(outState);
        }

        // Writes the same keys readIntentExtras reads, so a restore sees the settings the intent
        // gave.
        if (outState != null) {
            outState.putInt("photo_select_number", maxSelectNumber);
            outState.putBoolean("photo_is_show_camera_icon", showCameraIcon);
            outState.putInt("media_type", mediaType);
            outState.putInt("default_show_capture_media_type", defaultCaptureType);
            outState.putInt("select_recent_pic_number", recentPicNumber);
        }
    }

    /**
     * With a bundle, every setting is overwritten; a missing int key gives 0 and a missing boolean
     * false, except select_recent_pic_number, which keeps its current value.
     */
    protected void loadInstanceState(Bundle savedInstanceState) {
        Logger.debug(logTag, "call loadInstanceState savedInstanceState == null ?"
                + (savedInstanceState == null));
        if (mediaProxy != null) {
            mediaProxy.loadInstanceState(savedInstanceState);
        }
        if (savedInstanceState != null) {
            Logger.debug(logTag, "call loadInstanceState...");
            maxSelectNumber = savedInstanceState.getInt("photo_select_number");
            showCameraIcon = savedInstanceState.getBoolean("photo_is_show_camera_icon");
            mediaType = savedInstanceState.getInt("media_type");
            defaultCaptureType = savedInstanceState
                    .getInt("default_show_capture_media_type");
            recentPicNumber = savedInstanceState.getInt("select_recent_pic_number",
                    recentPicNumber);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(logTag, "call onActivityResult... mMediaProxy == null : "
                + (mediaProxy == null));
        super.onActivityResult(requestCode, resultCode, data);
        if (mediaProxy != null) {
            boolean refreshUI = mediaProxy.onActivityResult(this, requestCode, resultCode, data);
            if (refreshUI) {
                refreshUI();
            }
        }

        // Result code 36870 reloads the default bucket; without data, showVideoDir keeps its
        // current value.
        if (resultCode == 36870) {
            if (data != null) {
                showVideoDir = data.getBooleanExtra(
                        "is_default_show_video_dir", showVideoDir);
            }
            loadDefaultBucket();
        }
    }

    /**
     * The reset to 0 makes loadBucketInfos force a reload of the first bucket, or of the all-videos
     * bucket when showVideoDir is set and more than one bucket exists.
     */
    void loadDefaultBucket() {
        selectedBucketPosition = 0;
        runLoader(getSource().bucketFetchType);
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onEventCode(int what) {
    }

    @Override
    public void finish() {
        super.finish();
        com.sina.weibo.utils.ActivityUtils.onActivityFinish(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenUtils.setCurrentActivity(null);
        if (executor != null) {
            // shutdownNow interrupts running loaders and drops queued ones, and the null executor
            // makes later runLoader calls do nothing.
            executor.shutdownNow();
            executor = null;
        }
        // Runs after the executor is stopped.
        releaseBitmaps();
    }

    /**
     * Ignores null, recycled or empty-path input and overwrites an existing entry; the cache and
     * pending-path methods all lock on the activity.
     */
    protected synchronized void cacheBitmap(String path, Bitmap bm) {
        if (bitmapCache != null && bm != null && !bm.isRecycled() && !TextUtils.isEmpty(path)) {
            bitmapCache.put(path, bm);
        }
    }

    protected synchronized void removeCachedBitmap(String path) {
        if (!TextUtils.isEmpty(path) && bitmapCache.containsKey(path)) {
            bitmapCache.remove(path);
        }
    }

    /**
     * The first bitmap stored for a path is kept, so later calls for that path are ignored.
     */
    protected synchronized void cacheSoftBitmap(String path, Bitmap bm) {
        if (softBitmapCache != null && bm != null && !bm.isRecycled() && !TextUtils.isEmpty(path)
                && !softBitmapCache.containsKey(path)) {
            softBitmapCache.put(path, new SoftReference<Bitmap>(bm));
        }
    }

    /**
     * Adds to the soft map before removing the strong entry so the path stays reachable, and
     * getCachedBitmap then finds it through the soft map first; the two steps take the lock
     * separately.
     */
    protected void replaceCachedBitmap(String path, Bitmap bmp) {
        cacheSoftBitmap(path, bmp);
        removeCachedBitmap(path);
    }

    /**
     * If the path is in the soft map, the strong map is not consulted even when the reference is
     * cleared; a recycled bitmap is removed but still returned, so callers here check isRecycled.
     */
    protected synchronized Bitmap getCachedBitmap(String path) {
        Bitmap bmp = null;
        if (!TextUtils.isEmpty(path)) {
            if (softBitmapCache != null && softBitmapCache.containsKey(path)) {
                bmp = softBitmapCache.get(path).get();
                if (bmp == null || bmp.isRecycled()) {
                    softBitmapCache.remove(path);
                }
            } else if (bitmapCache != null && bitmapCache.containsKey(path)) {
                bmp = bitmapCache.get(path);
                if (bmp == null || bmp.isRecycled()) {
                    bitmapCache.remove(path);
                }
            }
        }
        return bmp;
    }

    /**
     * Recycles every bitmap in both maps and then sets them to null; cacheBitmap, cacheSoftBitmap
     * and getCachedBitmap skip null maps.
     */
    public synchronized void releaseBitmaps() {
        for (SoftReference<Bitmap> bmpSoftRef : softBitmapCache.values()) {
            if (bmpSoftRef != null) {
                Bitmap bmp = bmpSoftRef.get();
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
        softBitmapCache.clear();
        softBitmapCache = null;
        for (Bitmap bmp : bitmapCache.values()) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }

        bitmapCache.clear();
        bitmapCache = null;
        System.gc();
    }

    /**
     * The parameters go unchanged to the BucketLoadRunnable, whose result comes back through
     * handler.
     */
    public void runLoader(LoadType type, Object... params) {
        if (executor != null) {
            executor.execute(new BucketLoadRunnable(this, type, params));
        }
    }

    /**
     * what is the message code the result is posted back with.
     */
    protected void loadImageAsync(String path, Object data, ImageView view, int what) {
        executor.execute(new ImageLoadRunnable(this, path, data, what, view));
    }

    protected String getEmptyText() {
        return getResources().getString(R.string.photo_album_empty_photo_text);
    }

    protected String getEmptySubText() {
        return getResources().getString(R.string.photo_album_empty_photo_sub_text);
    }

    /**
     * data must be a List or null; null or empty shows the empty state under currentBucketTitle,
     * otherwise the bucket's count is updated to the list size.
     */
    void loadMediaInfos(Object data, int bucketId) {
        mediaAdapter.getMediaInfos().clear();
        if ((data == null) || (((List<?>) data).size() == 0)) {
            updateEmptyState(true, currentBucketTitle);
        } else {
            updateEmptyState(false, null);
            bucketAdapter.updateBucketCount(bucketId, ((List<?>) data).size());
        }
        if (data != null) {
            mediaAdapter.setMediaInfos((List) data);
            mediaAdapter.autoSelect(recentPicNumber);
            mediaAdapter.refreshSelection();
            // Pictures selected automatically redraw the screen's selection controls, as a
            // toggle in a cell does.
            onSelectionChanged();
        }
        // Every load, empty or not, scrolls the grid back to the first cell.
        mediaGridView.requestFocusFromTouch();
        mediaGridView.setSelection(0);
    }

    /**
     * data holds the MediaInfo, target ImageView, decoded Bitmap and loaded path, in that order;
     * results for null or recycled bitmaps or cells out of view are dropped.
     */
    void loadImageView(Object[] data) {
        MediaInfo info = (MediaInfo) data[0];
        ImageView imageView = (ImageView) data[1];
        Bitmap bm = (Bitmap) data[2];
        String path = (String) data[3];
        if (bm != null && !bm.isRecycled() && isMediaItemVisible(info.getPosition())) {
            // When the item's path no longer equals the loaded path, the cached bitmap for the
            // loaded path is used instead, if it is still live.
            if (info.getPath().equals(path)) {
                imageView.setImageBitmap(bm);
            } else {
                Bitmap bmp = getCachedBitmap(path);
                if (bmp != null && !bmp.isRecycled()) {
                    imageView.setImageBitmap(bmp);
                }
            }
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null data keeps the current bucket list; an empty list shows the empty state under the
     * default bucket title.
     */
    void loadBucketInfos(Object data) {
        if (data != null) {
            bucketAdapter.setBuckets((List) data);
        }
        if (bucketAdapter.getBuckets().isEmpty()) {
            updateEmptyState(true, getString(R.string.photo_album_bucket_title));
        } else {
            updateEmptyState(false, null);
            // The first load selects bucket 0 without forcing; later loads force a reload, so
            // after loadDefaultBucket with source ALL, showVideoDir set and 3 buckets,
            // selectBucket(1, true) runs.
            if (selectedBucketPosition < 0) {
                selectBucket(0, false);
            } else {
                if (showVideoDir && bucketAdapter.getBuckets().size() > 1) {
                    selectBucket(videoDirPosition(), true);
                } else {
                    selectBucket(selectedBucketPosition, true);
                }
            }
        }
    }

    /**
     * The all-videos bucket (4097) comes first in the video list and second, after all media, in
     * the pictures-and-videos list.
     */
    private int videoDirPosition() {
        return getSource() == MediaSource.VIDEO ? 0 : 1;
    }

    /**
     * Same layout as loadImageView's data, with a BucketInfo, and its preview path is compared
     * with the loaded path.
     */
    void showImageBucket(Object[] data) {
        BucketInfo info = (BucketInfo) data[0];
        ImageView imageView = (ImageView) data[1];
        Bitmap bm = (Bitmap) data[2];
        String path = (String) data[3];
        if (bm != null && !bm.isRecycled() && isBucketItemVisible(info.getPosition())) {
            if (info.getPreviewPath().equals(path)) {
                imageView.setImageBitmap(bm);
            } else {
                Bitmap bmp = getCachedBitmap(path);
                if (bmp != null && !bmp.isRecycled()) {
                    imageView.setImageBitmap(bmp);
                }
            }
            bucketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The bucket panel, its bottom view and the empty title and bottom also use this listener; they
     * only collapse an open bucket panel.
     */
    private View.OnClickListener clickListener = new AlbumTitleClickListener(this);

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    /**
     * Test and add under one lock: returns true when the path is already pending and leaves the
     * list unchanged, otherwise records it and returns false.
     */
    protected synchronized boolean addPendingPath(String path) {
        if (pendingPaths.contains(path)) {
            return true;
        } else {
            pendingPaths.add(path);
            return false;
        }
    }

    /**
     * Does nothing for an absent path; addPendingPath keeps at most one copy, so one remove clears
     * it.
     */
    protected synchronized void removePendingPath(String path) {
        if (pendingPaths.contains(path)) {
            pendingPaths.remove(path);
        }
    }

    /**
     * Static, so the 500 ms window spans all instances.
     */
    private static long lastClickTime;

    /**
     * A hit does not update lastClickTime, so taps at 0, 300 and 600 ms give false, true, false; a
     * zero or negative gap is never a double click.
     */
    protected static boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * Created while the activity is constructed on the main thread, so every load result is handled
     * on the UI thread.
     */
    Handler handler = new AlbumHandler(this);

    private BucketAdapter.BucketImageCallback bucketCallback = new BucketLoadCallback(this);

    private AlbumAdapter.AlbumAdapterAgent mediaCallback = new MediaLoadCallback(this);
}
