/*
 * Runs a picture editor over a list of pictures shown in a ViewPager, with rotate, crop,
 * auto-optimize and filter tabs for the current page. onCreate reads the intent and exits if there
 * are no pictures. It then restores saved state, builds and themes the views, and starts a task
 * that fills the filter tabs. Filter work goes to a HandlerThread as message 65536 carrying the
 * filter id, picture index and page view; the rendered bitmap returns to resultHandler as message
 * 12288. editIndex, kept equal to the selected page, decides which picture every edit touches, and
 * each picture is cloned into backupPicAttachmentList before its first edit.
 */
package com.sina.weibo.photoalbum;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.res.R;
import com.sina.weibo.MobClientActivity;
import com.sina.weibo.data.sp.SharedPrefsHelper;
import com.sina.weibo.log.ActionLog;
import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor;
import com.sina.weibo.photoalbum.view.FilterTabView;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.task.priority.TaskPriority;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.DialogUtils;
import com.sina.weibo.utils.FileUtils;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;

import java.util.List;

/**
 * Subclasses supply pictures through getPicAttachment and react through the empty hooks onConfirm,
 * onCancel, onPageChanged and onFilterPrepare. The activity is its own listener for page changes,
 * clicks and filter tab events.
 */
public abstract class FilterBaseActivity extends MobClientActivity implements
		ViewPager.OnPageChangeListener,
		View.OnClickListener, FilterTabView.OnTabEventListener {

	/**
	 * Chooses where applyScrollPosition scrolls the filter strip: to its start, to the selected
	 * tab, or to its far end.
	 */
	private enum ButtonPosition {
		FIRST, MIDDLE, LAST
	}

	/**
	 * Uses the runtime subclass's simple name, so log lines show the concrete activity.
	 */
	protected final String logTag = getClass().getSimpleName();

	/** 系统主题管理器 */
	protected ThemeManager themeHelper;
	/**
	 * Never assigned in this class, so it must be non-null and non-empty once readIntent returns,
	 * or onCreate finishes the activity. Its size is also the pager's page count.
	 */
	protected PicAttachmentList picAttachmentList;
	/**
	 * findMediaIndex reads this without a null check, so it must be set before any tab, edit or
	 * auto-optimize event is handled.
	 */
	protected MediaAttachmentList mediaAttachmentList;

	/** 滤镜工具栏 */
	protected HorizontalScrollView filterToolBar;
	/** 滤镜按钮区域 */
	protected LinearLayout filterBarParent;
	/** 编辑按钮区域 */
	protected LinearLayout filterEditBarParent;
	/** 裁剪按钮 */
	protected LinearLayout cropButton;
	/** 旋转按钮 */
	protected LinearLayout rotateButton;
	/** 滤镜按钮列表 */
	protected FilterTabView filterTabView;
	/** 滤镜编辑功能 */
	protected LinearLayout editFuncButtonsLayout;
	protected View bottomBar;
	protected View titleBar;
	/** 滤镜图片切换 */
	protected ViewPager filterPager;
	/** 滤镜图片切换适配器 */
	protected FilterPagerAdapter pagerAdapter;

	protected View rootView;

	protected TextView leftButton;
	protected TextView rightButton;
	protected LinearLayout middleToolBarLayout;
	protected ImageView filterButton;
	protected ImageView autoFilterButton;
	protected ImageView editButton;
	protected RelativeLayout showOriginalLayout;
	protected TextView showOriginalText;

	/**
	 * Both dialogs are built on first use and reused after that.
	 */
	private Dialog operatingDialog = null;
	private Dialog handlingDialog = null;

	/**
	 * onClick closes one panel before it opens the other, so clicks never leave both panels open.
	 */
	protected boolean filterPanelVisible = false;
	protected boolean editPanelVisible = false;
	protected boolean singlePicMode = false;

	/** 图片是否有编辑操作 */
	protected boolean modified = false;
	/** 是否来自方形相机 */
	protected boolean fromSquareCamera = false;

	/** 编辑图片位置 */
	protected int editIndex = 0;

	protected boolean isProcessing = false;
	protected boolean showDeleteButton = false;
	/** 是否显示滤镜编辑功能 */
	protected boolean showEditBar = true;
	/**
	 * Recomputed from isFromNet in onCreate and on every page change. It controls whether the edit
	 * bar shows and whether the filter panel opens at launch.
	 */
	protected boolean isLocalPicture = true;

	/**
	 * Only takes effect when showEditBar and isLocalPicture are also true (see applyTheme).
	 */
	protected boolean launchFilterPanel = false;

	/**
	 * One looper runs all filter jobs, so renders happen one at a time in the order they were
	 * sent. onDestroy quits it.
	 */
	private HandlerThread handlerThread = null;

	private FilterWorkHandler workHandler = null;

	/**
	 * getStringExtra returns null when the extra is missing, so this can be null even though it
	 * starts empty.
	 */
	protected String rightButtonText = "";

	/**
	 * Subclasses may set this; onDestroy cancels it without interrupting it.
	 */
	protected AsyncTask<?, ?, ?> asyncTask = null;

	/**
	 * Holds at most one clone per resolved origin path, taken before that picture's first rotate,
	 * filter or crop.
	 */
	protected PicAttachmentList backupPicAttachmentList = new PicAttachmentList();
	
	/**
	 * Receives message 12288 from the worker, carrying Object[]{btnId, bitmap, index, page}.
	 */
	private Handler resultHandler = new FilterResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which initViews calls later, so
		// this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		themeHelper = ThemeManager.getInstance(this);
		// Started before the empty-list check. onDestroy still runs after the early finish() and
		// quits this looper.
		handlerThread = new HandlerThread("handler_thread");
		handlerThread.start();
		workHandler = new FilterWorkHandler(handlerThread.getLooper());

		// Subclasses may override readIntent to load picture lists. The checks below assume it has
		// already run.
		readIntent();
		if (picAttachmentList == null
				|| picAttachmentList.getPicAttachments().isEmpty()) {
			finish();
			return;
		}

		// If the subclass returns null here, isLocalPicture keeps its default of true.
		PicAttachment attachment = getPicAttachment(editIndex);
		if (attachment != null) {
			isLocalPicture = !(attachment.isFromNet());
		}

		// Saved values override the intent's. This must run before initViews, because initToolBar
		// reads showEditBar and adjustLayoutHeights reads fromSquareCamera.
		restoreState(savedInstanceState);
		initViews();

		// Runs after initViews because it styles the views found there and may open the filter
		// panel.
		applyTheme();

		// The filter tabs stay empty until this task completes and calls setupFilterButtons.
		TaskExecutor.getInstance().execute(new FilterLoadTask(), TaskPriority.NORMAL, "");

		Logger.debug(logTag, "init isSendOriginal = "
				+ PhotoAlbumManager.getInstance().isSendOriginal());
	}

	protected void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// Each extra falls back to the field's current value or to false, so a bare intent
			// gives index 0, edit bar shown and filter panel closed.
			editIndex = intent.getIntExtra("edit_index", 0);
			showEditBar = intent.getBooleanExtra("edit_is_show_edit_bar",
					showEditBar);
			rightButtonText = intent.getStringExtra("edit_right_button_text");
			launchFilterPanel = intent.getBooleanExtra(
					"is_launch_filter_panel", launchFilterPanel);
			fromSquareCamera = intent.getBooleanExtra("is_from_square_camera",
					false);
		}
	}

	protected void initViews() {
		// Every findViewById below depends on this layout having been set.
		setContentView(R.layout.picfilter);

		rootView = findViewById(R.id.filterRoot);
		filterToolBar = (HorizontalScrollView) findViewById(R.id.filterToolBar);
		filterBarParent = (LinearLayout) findViewById(R.id.filterBarParent);
		// Starts GONE; setFilterPanelVisible later switches it between VISIBLE and INVISIBLE.
		filterBarParent.setVisibility(View.GONE);

		filterEditBarParent = (LinearLayout) findViewById(R.id.filterEditBarParent);

		filterTabView = (FilterTabView) findViewById(R.id.filterTabView);
		filterTabView.setOnTabEventListener(this);

		titleBar = findViewById(R.id.pic_filter_title_bar);
		leftButton = (TextView) findViewById(R.id.photoalbum_tool_bar_left_btn);
		leftButton.setOnClickListener(this);
		rightButton = (TextView) findViewById(R.id.photoalbum_tool_bar_right_btn);
		rightButton.setOnClickListener(this);

		filterToolBar.setOnKeyListener(new FilterToolBarKeyListener(this));

		initToolBar();

		cropButton = (LinearLayout) findViewById(R.id.btnShowCrop);
		rotateButton = (LinearLayout) findViewById(R.id.btnRotate);

		filterPager = (ViewPager) findViewById(R.id.filterPager);
		// Keeps two pages on each side of the current one alive. Pages further away go through
		// destroyItem, which releases their images.
		filterPager.setOffscreenPageLimit(2);
		pagerAdapter = new FilterPagerAdapter();
		filterPager.setAdapter(pagerAdapter);
		filterPager.setOnPageChangeListener(this);
		filterPager.setCurrentItem(editIndex);

		filterPager.setFocusable(true);
		filterToolBar.setFocusable(true);

		leftButton.setFocusable(true);
		rightButton.setFocusable(true);

		// D-pad focus chain: the pager goes down to the filter strip, the strip goes up to the
		// pager, and both title buttons go up to the strip.
		leftButton.setNextFocusUpId(R.id.filterToolBar);
		rightButton.setNextFocusUpId(R.id.filterToolBar);

		filterPager.setNextFocusDownId(R.id.filterToolBar);
		filterToolBar.setNextFocusUpId(R.id.filterPager);

		cropButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);

		// Runs last because it writes layout params of views looked up above.
		adjustLayoutHeights();

	}

	@SuppressWarnings("deprecation")
	protected void initToolBar() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and attached to middleToolBarLayout at the end of this method.
		RelativeLayout toolBarMiddleLayout = (RelativeLayout) inflater.inflate(
				R.layout.picfilter_toolbar_middle_layout, null);

		filterButton = (ImageView) toolBarMiddleLayout
				.findViewById(R.id.btnShowFilter);

		autoFilterButton = (ImageView) toolBarMiddleLayout
				.findViewById(R.id.btnShowAutoFilter);
		
		editButton = (ImageView) toolBarMiddleLayout
				.findViewById(R.id.btnShowEdit);
		showOriginalLayout = (RelativeLayout) toolBarMiddleLayout
				.findViewById(R.id.picfilter_show_original_show_original);
		showOriginalText = (TextView) toolBarMiddleLayout
				.findViewById(R.id.picfilter_show_original_show_original_text);
		bottomBar = toolBarMiddleLayout.findViewById(R.id.picfilter_bottoom);
		editFuncButtonsLayout = (LinearLayout) toolBarMiddleLayout
				.findViewById(R.id.picEditFuncBtnsLayout);

		filterButton.setOnClickListener(this);
		autoFilterButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		showOriginalLayout.setOnClickListener(this);
		showOriginalText.setOnClickListener(this);

		// These three buttons start hidden but keep their click listeners.
		filterButton.setVisibility(View.GONE);
		autoFilterButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);

		bottomBar.setVisibility(View.VISIBLE);
		if (showEditBar) {
			editFuncButtonsLayout.setVisibility(View.VISIBLE);
		} else {
			editFuncButtonsLayout.setVisibility(View.GONE);
		}
		showOriginalLayout.setVisibility(View.GONE);
		showOriginalText.setVisibility(View.GONE);
		middleToolBarLayout = (LinearLayout) findViewById(R.id.photoalbum_tool_bar_middle_layout);
		middleToolBarLayout.addView(toolBarMiddleLayout);
	}

	@SuppressWarnings("deprecation")
	protected void applyTheme() {
		rootView.setBackgroundColor(getResources().getColor(android.R.color.black));
		titleBar.setBackgroundColor(getResources().getColor(android.R.color.black));
		rightButton.setTextColor(themeHelper
						.getColorStateList(R.color.weibolite_title_color_selector));
		leftButton.setTextColor(themeHelper
						.getColorStateList(R.color.mediaalbum_title_cancel_textcolor));
		filterEditBarParent.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.camera_fliterpicture_background));

		bottomBar.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.camera_toolbar_background));
		filterButton.setImageDrawable(themeHelper.getDrawable(R.drawable.camera_image_capture_photofilter_button_selector));
		autoFilterButton.setImageDrawable(themeHelper.getDrawable(R.drawable.camera_image_capture_optimize_button_selector));
		editButton.setImageDrawable(themeHelper.getDrawable(R.drawable.camera_image_capture_set_button_selector));

		ImageView rotateView = (ImageView) findViewById(R.id.btnRotateImage);
		rotateView.setImageDrawable(themeHelper.getDrawable(R.drawable.filter_btn_rotate));
		ImageView cropView = (ImageView) findViewById(R.id.btnShowCropImage);
		cropView.setImageDrawable(themeHelper.getDrawable(R.drawable.filter_btn_cut));
		// Opens the filter panel with no animation. During onCreate the bar is not laid out yet,
		// so its height is 0 and nothing slides anyway.
		if (showEditBar && launchFilterPanel && isLocalPicture) {
			setFilterPanelVisible(true, false);
		}
	}

	/**
	 * Only in square camera mode: the pager becomes a width-by-width square, and each panel gets
	 * the height left after the square and two title bars. Example: on a 1080x1920 screen with a
	 * 96 px title, each panel is 1920 - 1080 - 192 = 648 px.
	 */
	private void adjustLayoutHeights() {
		if (fromSquareCamera) {
			int width = ScreenUtils.getScreenWidth(this);
			int height = ScreenUtils.getScreenHeight(this);
			int titleHeight = getResources().getDimensionPixelSize(R.dimen.pic_filter_top_height);
			filterPager.getLayoutParams().height = width;
			filterBarParent.getLayoutParams().height = height - width
					- titleHeight * 2;
			filterEditBarParent.getLayoutParams().height = height - width
					- titleHeight * 2;
		}
	}

	/**
	 * May return null. onCreate, setupFilterButtons and onPageSelected check for that before using
	 * the result.
	 */
	protected abstract PicAttachment getPicAttachment(int index);

	/**
	 * Reads the same keys onSaveInstanceState writes. When there is no bundle, the intent values
	 * stay.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			editIndex = savedInstanceState.getInt("edit_index", 0);
			showEditBar = savedInstanceState.getBoolean("edit_is_show_edit_bar");
			rightButtonText = savedInstanceState.getString("edit_right_button_text");
			launchFilterPanel = savedInstanceState.getBoolean(
					"is_launch_filter_panel", launchFilterPanel);
			fromSquareCamera = savedInstanceState.getBoolean(
					"is_from_square_camera");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves all five intent-derived values so a recreated activity gets them back through
		// restoreState.
		outState.putInt("edit_index", editIndex);
		outState.putBoolean("edit_is_show_edit_bar", showEditBar);
		outState.putString("edit_right_button_text", rightButtonText);
		outState.putBoolean("is_launch_filter_panel", launchFilterPanel);
		outState.putBoolean("is_from_square_camera", fromSquareCamera);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locks portrait again on every resume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * The background step does no work and always returns true. On completion it sets the
	 * is_need_load_asyn_filter preference and builds the filter tabs.
	 */
	private class FilterLoadTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPrefsHelper.getInstance(FilterBaseActivity.this)
						.putBoolean("is_need_load_asyn_filter", true);
				setupFilterButtons();
			}
		}
	}

	/**
	 * Sets the buttons first, then posts a FilterSelectRunnable to the tab view so it runs after
	 * the tab view's pending work. An autoOptId of 1 on the current picture shows the
	 * auto-optimize button highlighted.
	 */
	private void setupFilterButtons() {
		FilterTabView.ButtonData[] btnsData = buildFilterButtons();

		filterTabView.setButtons(btnsData);

		filterTabView.post(new FilterSelectRunnable(this));

		if (getPicAttachment(editIndex) != null && getPicAttachment(editIndex).getImageStatus()
				.getAutoOptId() == 1) {
			autoFilterButton
					.setImageDrawable(themeHelper
									.getDrawable(R.drawable.camera_image_capture_optimize_button_highlight));
		}
	}

	/** 在工作线程中生成滤镜图片，结果以消息 12288 发回主线程 */
	private class FilterWorkHandler extends Handler {

		public FilterWorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// 65536 is the only request this handler acts on; any other code is ignored.
			switch (msg.what) {
			case 65536:
				int btnId = msg.arg1;
				// Set and cleared on the worker thread around each render.
				isFiltering = true;

				// Uses the index and page from the message, not the current editIndex, so a swipe
				// while a job waits in the queue cannot redirect it.
				PicAttachment attachment = getPicAttachment(msg.arg2);
				ItemEditPicView itemView = (ItemEditPicView) msg.obj;

				// The filter is applied to the picture's image status before the page renders its
				// bitmap.
				PhotoFilterProcessor.applyFilter(FilterBaseActivity.this,
						attachment.getImageStatus(), msg.arg1);
				Logger.debug(logTag,
						"filter by method compressAndFilterAlbumPhoto2Bitmap btnId = "
								+ btnId);
				// The bitmap is rendered for the picture and page that were current when the
				// filter was asked for. The result is posted as
				// Object[]{Integer btnId, Bitmap, Integer index, ItemEditPicView}.
				Bitmap bitmap = itemView.createFilteredBitmap(attachment);
				
				isFiltering = false;
				Message successMessage = new Message();
				successMessage.what = 12288;
				successMessage.obj = new Object[] { btnId, bitmap, msg.arg2, itemView };
				FilterBaseActivity.this.resultHandler.sendMessage(successMessage);

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Written only by the worker thread; true while a filter job is running.
	 */
	boolean isFiltering = false;

	/**
	 * Only page selection matters here. Scroll callbacks are required by the listener interface
	 * and do nothing.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int pos) {
		// Every later edit, backup and filter message goes to the picture at this index.
		editIndex = pos;
		PicAttachment picAttachment = getPicAttachment(editIndex);
		if (picAttachment != null) {
			isLocalPicture = !(picAttachment.isFromNet());
		}

		updateToolBarVisibility();
		// Tab selection is refreshed through a posted runnable, the same way setupFilterButtons
		// does it.
		filterTabView.post(new FilterSelectRunnable(this));

		onPageChanged(pos);
	}

	/**
	 * Hook for subclasses, called after the toolbars and tabs are updated for the new page.
	 */
	protected void onPageChanged(int pos) {

	}

	/**
	 * Network pictures never show the edit bar. For example, a page whose picture isFromNet gets
	 * GONE even when showEditBar is true.
	 */
	private void updateToolBarVisibility() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
		}
		if (editFuncButtonsLayout != null) {
			if (showEditBar && isLocalPicture) {
				editFuncButtonsLayout.setVisibility(View.VISIBLE);
			} else {
				editFuncButtonsLayout.setVisibility(View.GONE);
			}
		}
		showOriginalLayout.setVisibility(View.GONE);
		showOriginalText.setVisibility(View.GONE);
	}

	@Override
	public void onTabEvent(FilterTabView.TabEvent evt) {
		// Events with no view are ignored, because the view's tag is the only source of the filter
		// id.
		if (evt != null && evt.view != null) {
			View btn = evt.view;
			// The button tag holds the filter id as an Integer. Tapping the filter already applied
			// does nothing, except rotate (0), which turns the picture on every tap.
			int btnId = (Integer) btn.getTag();
			if (btnId != 0 && btnId == getFilterId(editIndex)) {
				return;
			}

			// isEditAllowedWithoutIndex defaults to true, so in the base class the edit goes ahead
			// even when the picture is not in mediaAttachmentList (-1).
			int index = findMediaIndex(editIndex);
			if (index >= 0 || isEditAllowedWithoutIndex()) {
				PicAttachment picAttachment = getPicAttachment(editIndex);
				if(picAttachment != null) {
					// The backup runs before the change, so the stored copy reflects the picture
					// as it was before its first edit.
					backupPicAttachment(picAttachment);
				}
				// Rotate is applied at once on the current page, with no worker message, after
				// scrolling the strip back to its start.
				if(btnId == 0){
					applyScrollPosition(ButtonPosition.FIRST);
					onFilterPrepare();
					pagerAdapter.getPrimaryItemView().displayWithFilter(picAttachment, true);
					modified = true;
				} else {
					// The tab is selected and the strip scrolled to it before the render is
					// queued, so the choice shows while the bitmap is built.
					filterTabView.setSelection(btnId, true);
					applyScrollPosition(ButtonPosition.MIDDLE);
					sendFilterMessage(btnId);
					modified = true;
				}
			}
		}
	}
	
	/**
	 * Hook run just before a rotate is displayed. It does nothing here.
	 */
	protected void onFilterPrepare() {
		
	}
	
	/**
	 * Subclasses return false to block edits for pictures that findMediaIndex cannot place.
	 */
	protected boolean isEditAllowedWithoutIndex() {
		return true;
	}
	
	/**
	 * Each call queues a full re-render with the given filter id. Rapid taps are processed in
	 * order on the single worker looper.
	 */
	protected void sendFilterMessage(int btnId) {
		// arg1 carries the filter id, arg2 and obj the current picture's index and page, so a
		// swipe during the render doesn't move the filter to another picture.
		workHandler.sendMessage(workHandler.obtainMessage(65536, btnId, editIndex,
				pagerAdapter.getPrimaryItemView()));
	}

	/**
	 * MIDDLE skips scrolling when getSelectedOffset is 0. LAST passes the tab view's full width,
	 * and smoothScrollTo clamps that to the furthest reachable position.
	 */
	private void applyScrollPosition(ButtonPosition buttonPosition) {
		switch (buttonPosition) {
		case FIRST:
			filterToolBar.smoothScrollTo(0, 0);
			break;
		case MIDDLE:
			int offset = filterTabView.getSelectedOffset();
			if (offset != 0) {
				Logger.debug(logTag, "applyFilterViewAnimation offset = " + offset);
				filterToolBar.smoothScrollTo(offset, 0);
			}
			break;
		case LAST:
			filterToolBar
					.smoothScrollTo(filterTabView.getWidth(), 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Paths are resolved on both sides before comparing. A second edit on the same picture finds
	 * the first backup and returns early, so that backup is never overwritten.
	 */
	private void backupPicAttachment(PicAttachment attachment) {
		for(PicAttachment temp: backupPicAttachmentList.getPicAttachments()) {
			if(ScreenUtils.resolvePath(temp.getOriginPicUri(), this).equals(
					ScreenUtils.resolvePath(attachment.getOriginPicUri(), this))){
				return;
			}
		}
		
		// The clone gets its own backupPic call. If cloning fails, no backup is stored, and the
		// caller still applies the edit.
		try {
			PicAttachment backup = attachment.clone();
			backup.getImageStatus().backupPic();
			backupPicAttachmentList.getPicAttachments().add(backup);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the strip is null. Hiding also detaches the tab listener, so taps on the
	 * hidden strip are ignored.
	 */
	protected void setFilterPanelVisible(boolean visible, boolean hasAnim) {
		if (filterToolBar != null) {
			if (visible) {
				filterTabView.setOnTabEventListener(this);
				filterToolBar.setFocusable(true);
				filterButton
						.setImageDrawable(themeHelper
										.getDrawable(R.drawable.camera_image_capture_photofilter_button_highlight));
			} else {
				filterTabView.setOnTabEventListener(null);
				filterToolBar.setFocusable(false);
				filterButton
						.setImageDrawable(themeHelper
										.getDrawable(R.drawable.camera_image_capture_photofilter_button_selector));
			}

			filterPanelVisible = visible;

			// Showing slides the bar up from one bar height below into place; hiding slides it
			// down. INVISIBLE keeps the bar's layout space. A duration of 0 snaps the bar in
			// place.
			int duration = hasAnim ? 200 : 0;
			TranslateAnimation transAnim = visible ? createSlideAnimation(
					filterBarParent.getHeight(), 0, duration)
					: createSlideAnimation(0, filterBarParent.getHeight(),
							duration);
			filterBarParent.startAnimation(transAnim);
			filterBarParent.setVisibility(visible ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	/**
	 * Unlike the filter panel, this has no null guard. Hiding removes the rotate and crop click
	 * listeners, so those buttons stop responding until the panel is shown again.
	 */
	protected void setEditPanelVisible(boolean visible, boolean hasAnim) {

		if (visible) {
			rotateButton.setOnClickListener(this);
			cropButton.setOnClickListener(this);

			editButton.setFocusable(true);
			editButton.setImageDrawable(themeHelper
							.getDrawable(R.drawable.camera_image_capture_set_button_highlight));
		} else {
			rotateButton.setOnClickListener(null);
			cropButton.setOnClickListener(null);

			editButton.setFocusable(false);
			editButton.setImageDrawable(themeHelper
							.getDrawable(R.drawable.camera_image_capture_set_button_selector));
		}

		editPanelVisible = visible;

		int duration = hasAnim ? 200 : 0;
		TranslateAnimation transAnim = visible ? createSlideAnimation(
				filterEditBarParent.getHeight(), 0, duration)
				: createSlideAnimation(0,
						filterEditBarParent.getHeight(), duration);
		filterEditBarParent.startAnimation(transAnim);
		filterEditBarParent.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	/**
	 * Moves only along the y axis, in pixels relative to the view, and decelerates toward the end
	 * position.
	 */
	private TranslateAnimation createSlideAnimation(int start, int end,
			int duration) {
		TranslateAnimation trans = new TranslateAnimation(0, 0, start, end);
		trans.setInterpolator(getApplication(),
				android.R.anim.decelerate_interpolator);
		trans.setDuration(duration);
		return trans;
	}

	/**
	 * Only id 1001 builds a dialog: a confirm/cancel prompt with the filter_give_up_modify
	 * message, handled by TitleBarClickListener. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1001:
			dialog = DialogUtils.DialogBuilder
					.create(this, new TitleBarClickListener(this))
					.setMessage(getString(R.string.filter_give_up_modify))
					.setConfirmText(getString(R.string.ok)).setCancelText(getString(R.string.cancel))
					.build();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * The cancel listener is attached only once, when the dialog is created, but cancelable is
	 * reapplied on every call.
	 */
	protected void showOperatingDialog(boolean cancelable) {
		if (operatingDialog == null) {
			operatingDialog = ScreenUtils.createLoadingDialog(
					R.string.filter_operating, this,
					1);
			operatingDialog
					.setOnCancelListener(new OperatingDialogCancelListener(this));
		}
		operatingDialog.setCancelable(cancelable);
		operatingDialog.show();

	}

	/**
	 * Dialog.cancel also fires the OnCancelListener, so hiding runs OperatingDialogCancelListener
	 * too.
	 */
	protected void hideOperatingDialog() {
		if (operatingDialog != null) {
			operatingDialog.cancel();
		}
	}

	/**
	 * Shown when auto-optimize is switched on in onClick.
	 */
	protected void showHandlingDialog() {
		if (handlingDialog == null) {
			handlingDialog = ScreenUtils.createLoadingDialog(R.string.handling,
					this, 1);
		}
		handlingDialog.show();
	}

	protected void hideHandlingDialog() {
		if (handlingDialog != null) {
			handlingDialog.cancel();
		}
	}

	@SuppressWarnings("deprecation")
	private FilterTabView.ButtonData[] buildFilterButtons() {
		FilterTabView.ButtonData[] btnsData;
		if (DeviceUtils.supportsFilters(this)) {
			btnsData = new FilterTabView.ButtonData[13];
			btnsData[0] = new FilterTabView.ButtonData(R.drawable.camera_fliter_revolve, R.string.filter_rotate_text, 0);
		} else {
			btnsData = new FilterTabView.ButtonData[] {
					new FilterTabView.ButtonData(R.drawable.camera_fliter_revolve_selector,
							R.string.filter_rotate_text, 0),
			};
		}
		return btnsData;
	}

	/**
	 * Builds one ItemEditPicView per picture and remembers the page currently in front, which the
	 * edit actions draw on.
	 */
	protected class FilterPagerAdapter extends PagerAdapter {

		private ItemEditPicView primaryView = null;

		@Override
		public int getCount() {
			// Returns 0 when the list or its inner list is null.
			return picAttachmentList != null
					&& picAttachmentList.getPicAttachments() != null ? picAttachmentList
					.getPicAttachments().size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The page's image is released before the view is detached, so pages outside the offscreen
		 * limit give up their bitmaps.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ItemEditPicView) object).releaseImage();
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.debug(logTag, "call instantiateItem position = "
					+ position);
			ItemEditPicView contentView = new ItemEditPicView(
					container.getContext());

			if (contentView.getParent() == null) {
				container.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				contentView.loadImage(getPicAttachment(position), null, position, 8, fromSquareCamera);
			} else {
				container.requestLayout();
				container.invalidate();
			}

			// The tag is the origin URI of the page's own picture ("null" when its path is empty).
			// getItemPosition reports where that picture is now, and a page whose picture is gone
			// as POSITION_NONE, so a deletion never leaves the deleted picture shown.
			contentView.setTag(String.valueOf(getOriginPicUri(position)));

			return contentView;
		}

		/**
		 * Before the first call this is null, so getPrimaryItemView can return null that early.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			primaryView = (ItemEditPicView) object;
		}

		public ItemEditPicView getPrimaryItemView() {
			return primaryView;
		}
		
		/**
		 * Linear search over the current pictures. Example: with pages A, B, C, if B is deleted,
		 * C's page is found at 1, while B's page returns POSITION_NONE and has its bitmap cleared.
		 * Duplicate URIs match the first position.
		 */
		@Override
		public int getItemPosition(Object object) {
			View v = (View) object;
			for (int position = 0; position < getCount(); position++) {
				if (String.valueOf(getOriginPicUri(position)).equals(v.getTag())) {
					return position;
				}
			}
			((ItemEditPicView) v).getImageView().setImageBitmap(null);
			return POSITION_NONE;
		}
	}
	
	@Override
	protected void onDestroy() {
		// cancel(false) lets a running task body finish; only its result is dropped.
		if (asyncTask != null) {
			asyncTask.cancel(false);
			asyncTask = null;
		}
		hideOperatingDialog();

		// Quitting the looper drops queued filter messages and ends the worker thread once the
		// current job returns.
		Looper looper = handlerThread.getLooper();
		if (looper != null) {
			looper.quit();
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is always consumed and routed to onCancel, so the activity closes only if a
		// subclass does that itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCancel();
			ret = true;
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// Left and right go to the pager or the OK and cancel buttons as usual. On any other
			// focused view, or with none, they move the filter tab selection.
			View focused = getCurrentFocus();
			int focusID = focused != null ? focused.getId() : View.NO_ID;
			if(focusID == R.id.filterPager || focusID == R.id.btnCancel
					|| focusID == R.id.btnOk) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				ret =  filterTabView.onKeyDown(keyCode, event);
			}
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Called by the right title button after it logs. It does nothing in the base class.
	 */
	protected void onConfirm() {

	}

	/**
	 * Called by the back key and the left title button.
	 */
	protected void onCancel() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.photoalbum_tool_bar_right_btn) {

			ActionLog.record("788", getStatisticInfo());
			onConfirm();

		} else if (id == R.id.photoalbum_tool_bar_left_btn) {
			onCancel();
		} else if (id == R.id.btnShowFilter) {
			// The filter button swaps panels without animation when the edit panel is open.
			// Otherwise it toggles with animation, except that in square camera mode it can only
			// open. Example: fromSquareCamera true with the panel open does nothing.
			if (editPanelVisible) {
				setEditPanelVisible(false, false);
				setFilterPanelVisible(true, false);
			} else {
				if(!fromSquareCamera || !filterPanelVisible) {
					setFilterPanelVisible(!filterPanelVisible, true);
				}
			}
		} else if (id == R.id.btnShowCrop) {
			
			// Backs up before the crop screen starts; the crop result comes back in
			// onActivityResult with request code 1002.
			PicAttachment attachment = getPicAttachment(editIndex);
			if(attachment != null) {
				backupPicAttachment(attachment);
			}
			
			startCropActivity();
		} else if (id == R.id.btnRotate) {
			
			PicAttachment attachment = getPicAttachment(editIndex);
			if(attachment != null) {
				backupPicAttachment(attachment);
			}
			
			// Same steps as the rotate tab (id 0) in onTabEvent.
			applyScrollPosition(ButtonPosition.FIRST);
			onFilterPrepare();
			pagerAdapter.getPrimaryItemView().displayWithFilter(attachment, true);
			modified = true;
		} else if (id == R.id.btnShowEdit) {
			int index = findMediaIndex(editIndex);
			if (index >= 0 || isEditAllowedWithoutIndex()) {
				if (!editPanelVisible) {
					// Logged only when the click opens the edit panel, not when it closes it.
					ActionLog.record("789", getStatisticInfo());
				}

				if (filterPanelVisible) {
					setFilterPanelVisible(false, false);
					setEditPanelVisible(true, false);
				} else {
					if(!fromSquareCamera || !editPanelVisible) {
						setEditPanelVisible(!editPanelVisible, true);
					}
				}
			}
		} else if (id == R.id.btnShowAutoFilter) {
			// autoOptId toggles between 0 and 1. Any other value is left unchanged but still
			// triggers a re-render. Turning it on also shows the handling dialog.
			int index = findMediaIndex(editIndex);
			if (index >= 0 || isEditAllowedWithoutIndex()) {
					PicAttachment attachment = getPicAttachment(editIndex);
					if (attachment.getImageStatus().getAutoOptId() == 1) {
						attachment.getImageStatus().setAutoOptId(0);
						autoFilterButton
								.setImageDrawable(themeHelper
										.getDrawable(R.drawable.camera_image_capture_optimize_button));
	
					} else if (attachment.getImageStatus().getAutoOptId() == 0) {
						autoFilterButton
								.setImageDrawable(themeHelper
										.getDrawable(R.drawable.camera_image_capture_optimize_button_highlight));
						attachment.getImageStatus().setAutoOptId(1);
						showHandlingDialog();
	
						ActionLog.record("790", getStatisticInfo());
					}
					// Re-renders with the picture's current filter id, so the auto-optimize change
					// appears without changing the filter.
					sendFilterMessage(attachment.getImageStatus().getFilterId());
					modified = true;
			}
		}
	}

	private void startCropActivity() {
		// The crop screen gets a one-picture list holding only the current picture.
		PicAttachmentList cropList = new PicAttachmentList();
		cropList.add(getPicAttachment(editIndex));
		Intent intent = new Intent(this, PicCropActivity.class);
		intent.putExtra("media_request_data",
				MediaAttachmentList.createFromPicAttachmentList(cropList));
		startActivityForResult(intent, 1002);
	}

	/**
	 * Returns null for an empty path; instantiateItem turns that null into the tag "null" through
	 * String.valueOf.
	 */
	protected Uri getOriginPicUri(int index) {
		Uri result = null;
		String path = getPicAttachment(index).getOriginPicUri();
		if (!TextUtils.isEmpty(path)) {
			result = Uri.parse(path);
		}
		return result;
	}

	/**
	 * Compares the raw origin URI of picture index with the resolved path of each media entry
	 * and returns the first match. It returns -1 when nothing matches or index is past the end
	 * of the list. mediaAttachmentList must be non-null.
	 */
	protected int findMediaIndex(int index) {
		String originUrl = "";
		if (picAttachmentList != null
				&& index < picAttachmentList.getPicAttachments().size()) {
			originUrl = picAttachmentList.getPicAttachments().get(index)
					.getOriginPicUri();
		}
		List<MediaAttachment> mediaList = mediaAttachmentList
				.getMediaAttachments();
		int size = mediaList.size();
		// i counts every media entry, including ones that are not PicAttachment, so the result is
		// a position in the mixed media list.
		for (int i = 0; i < size; i++) {
			if (mediaList.get(i) instanceof PicAttachment) {
				PicAttachment attachment = (PicAttachment) mediaList.get(i);
				if (originUrl.equals(ScreenUtils.resolvePath(
						attachment.getOriginPicUri(), this))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reads the filter id currently stored on the picture's image status.
	 */
	protected int getFilterId(int index) {
		PicAttachment attachment = getPicAttachment(index);
		return attachment.getImageStatus().getFilterId();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK crop reply (1002) is handled; cancelled or unknown results change
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1002:
				if (data != null) {
					MediaAttachmentList list = (MediaAttachmentList) data
							.getSerializableExtra("return_media_data");
					// Only the first picture of the returned list is used.
					PicAttachment cropPic = list.getPicAttachmentList()
							.getPicAttachments().get(0);
					if (cropPic != null) {
						// The new crop is shown on the front page first. The crop path and matrix
						// are then copied onto the current picture, the auto-optimized file is
						// deleted with any error ignored, and the current filter is queued again.
						pagerAdapter.getPrimaryItemView().loadCropBitmap(cropPic.getImageStatus().getCropPicPath());
						getPicAttachment(editIndex).getImageStatus().setCropPicPath(cropPic.getImageStatus().getCropPicPath());
						getPicAttachment(editIndex).getImageStatus().setMatrixString(
								cropPic.getImageStatus().getMatrixString());
						try{
							FileUtils.deleteFile(getPicAttachment(editIndex)
									.getImageStatus().getAutoOptPicPath());
						} catch(Exception e) {}
						sendFilterMessage(getPicAttachment(editIndex).getImageStatus().getFilterId());
						modified = true;

					}
				}
				break;
			default:
				break;
			}
		}
	}
}
