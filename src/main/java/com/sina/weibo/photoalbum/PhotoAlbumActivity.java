/*
 * Shows a media album for picking images, and videos too when the media type is 3, and keeps the
 * current selection in the shared PhotoAlbumManager singleton. Settings come from intent extras
 * and are saved to, and restored from, instance state under the same keys. In multi-select mode a
 * bottom bar is inflated with a next button, a preview button and a send-original toggle. Tapping
 * an image either sends it at once (single select) or opens ImagePreviewActivity with request code
 * 500, and that result either finishes with the selection or refreshes the grid marks. Selection
 * changes go through onSelectionChanged or refreshUI, which rebuild the bar's labels and states
 * from the manager.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.b.R;
import com.sina.weibo.log.ActionLog;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;
import com.sina.weibo.utils.DeviceUtils.MediaInfo;
import com.sina.weibo.utils.DeviceUtils.VideoInfo;
import com.sina.weibo.utils.FileUtils;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class PhotoAlbumActivity extends BaseAlbumActivity {

	/**
	 * Whether the send-original option is offered at all, taken from the intent; whether it is
	 * switched on is read separately from PhotoAlbumManager.isSendOriginal.
	 */
	private boolean			sendOriginal				= false;
	/**
	 * Label of the next button, also passed to the preview screen as its right button text.
	 */
	private String nextButtonText = "";
	protected RelativeLayout	selectShowLayout;				// 选图预览的根布局
	protected TextView previewText;
	protected TextView nextButton;
	protected RelativeLayout selectOriginalLayout;			// 选图左下角的发原图布局
	protected TextView selectOriginalText;					// 选图左下角发原图按钮
	/**
	 * Never used here except to be forwarded to the preview screen and kept across instance state.
	 */
	private boolean isShowEditBar = true;					//是否显示 编辑栏
	private View.OnClickListener			bottomBarClickListener				= new PhotoAlbumClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each update method null-checks its views, so these calls do nothing in single-select
		// mode, where the bottom bar is never inflated.
		updateNextButton();
		updatePreviewButton();
		updateOriginalVisibility();
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The bar views exist only in multi-select mode; in single select every bar field stays
		// null and later code must keep its null checks.
		if (!isSingleSelect()) {
			ViewStub stub = (ViewStub) findViewById(R.id.viewstub_album_bottom_bar);
			stub.inflate();

			selectShowLayout = (RelativeLayout) findViewById(R.id.photo_album_select_show);
			selectShowLayout.setOnClickListener(this);

			selectOriginalLayout = (RelativeLayout)findViewById(R.id.photo_album_select_show_original);
			selectOriginalText = (TextView)findViewById(R.id.photo_album_select_show_original_text);
			selectOriginalLayout.setOnClickListener(bottomBarClickListener);
			selectOriginalText.setOnClickListener(bottomBarClickListener);

			nextButton = (TextView)findViewById(R.id.photo_album_bottom_right);
			nextButton.setOnClickListener(bottomBarClickListener);
			previewText = (TextView) findViewById(R.id.photo_album_preview);
			previewText.setOnClickListener(bottomBarClickListener);
			previewText.setVisibility(View.GONE);

			updateBottomBar(isSingleSelect());

			// Needs mediaAdapter to exist already, because refreshAllViews calls
			// notifyDataSetChanged on it without a null check.
			refreshAllViews();
		}
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		Intent intent = getIntent();
		if (intent != null) {
			// Starts from the localized default so an absent or empty
			// "album_action_next_button_text" extra still leaves a label.
			nextButtonText = getString(R.string.image_album_next);
			sendOriginal = intent.getBooleanExtra("photo_is_show_send_original", sendOriginal);
			isShowEditBar = intent.getBooleanExtra("edit_is_show_edit_bar", isShowEditBar);
			if (intent.hasExtra("album_action_next_button_text")) {
				String text = intent.getStringExtra("album_action_next_button_text");
				if (!TextUtils.isEmpty(text)) {
					nextButtonText = text;
				}
			}
			// Any preselected media is only taken in multi-select mode; in single select the
			// selection is cleared on the first tap anyway.
			if (!isSingleSelect()) {
				Serializable data = intent.getSerializableExtra("media_request_data");
				if (data != null && data instanceof MediaAttachmentList) {
					PhotoAlbumManager.getInstance().setSelectedMedia((MediaAttachmentList) data);
				}

			}

		}
		Logger.log(logTag, "init isSendOriginal = " + PhotoAlbumManager.getInstance().isSendOriginal());
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		if (selectShowLayout != null) {
			selectShowLayout.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photo_choose_background));
		}
		if (previewText != null) {
			previewText.setTextColor(ThemeResources.getColorStateList(R.color.photo_ablum_text_color_selector));
			previewText.setText(R.string.image_preview_album_image);
			previewText.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photopreview_btn));
		}
		if (nextButton != null) {
			nextButton.setText(R.string.next);
		}
		if (selectOriginalText != null) {
			selectOriginalText.setTextColor(ThemeResources.getColor(R.color.photo_album_text_normal_color));
		}
	}

	private void updateBottomBar(boolean single) {
		if(single) {
			nextButton.setVisibility(View.GONE);
			previewText.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			previewText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCameraItemClick() {
		// Bucket id 4097 launches the proxy with 2, any other bucket with 1.
		if (bucketAdapter.getCurrentBucketId() == 4097) {
			mediaProxy.launch(this, 2);
		} else {
			mediaProxy.launch(this, 1);
		}
	}

	@Override
	protected void onMediaItemSelected(ImageInfo info, int position) {

		// A missing file only shows a toast, so grid entries whose files were deleted cannot be
		// selected or previewed.
		if (!FileUtils.exists(info.getUri())) {
			ToastUtils.show(this, R.string.photo_album_file_deiete, Toast.LENGTH_SHORT);
		} else {
			ActionLog.log("747", getLogItem());
			// In single select the tapped image replaces the whole selection and is sent right
			// away, with no preview step.
			if (isSingleSelect()) {
				PhotoAlbumManager.getInstance().clearSelected();
				PhotoAlbumManager.getInstance().addImage(info);
				PhotoAlbumManager.getInstance().syncSelected();
				PicAttachmentList selectedPicList = PhotoAlbumManager.getInstance()
						.getSelectedMedia().getPicAttachmentList();
				mediaProxy.sendMedia(
						this,
						MediaAttachmentList
								.createFromPicAttachmentList(selectedPicList),
						true);
			} else {
				previewImage(info);
			}
		}
	}

	@Override
	protected void onVideoItemSelected(VideoInfo info, int position) {
		
		// Videos are played, not added to the selection, from this path.
		if (!FileUtils.exists(info.getFilePath())) {
			ToastUtils.show(this, R.string.photo_album_file_deiete, Toast.LENGTH_SHORT);
		} else {
			VideoAttachment videoAttachment = VideoAttachment.createVideoAttachment(info);

			mediaProxy.playVideo(this, videoAttachment, true, true);
		}
	}

	@Override
	protected void onTitleBackClick() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Previews the selected pictures from the first one (index 0); if no picture is selected but a
	 * video is, the video plays instead, and with neither nothing happens.
	 */
	protected void previewSelected() {

		ActionLog.log("746", getLogItem());
		if (PhotoAlbumManager.getInstance().getSelectedMedia().getPicAttachmentList()
				.size() > 0) {
			PicAttachment pa = PhotoAlbumManager.getInstance().getSelectedMedia()
					.getPicAttachmentList().getPicAttachments().get(0);
			ImageInfo info = new ImageInfo();
			info.setUri(pa.getOriginPicUri());
			openPreview(info, true);
		} else if (PhotoAlbumManager.getInstance().getSelectedMedia().getVideoAttachment() != null) {
			mediaProxy.playVideo(this, PhotoAlbumManager.getInstance().getSelectedMedia()
					.getVideoAttachment(),true, true);

		}
	}

	@Override
	protected void loadMedia() {
		// Loading here only refreshes the original-size label; the grid data is left to the base
		// class.
		updateOriginalButton();
	}

	protected void returnSelectedMedia() {
		// syncSelected runs before the selection is read into the result, the same order used for
		// single-select sending.
		PhotoAlbumManager.getInstance().syncSelected();
		Intent intent = new Intent();
		intent.putExtra("return_media_data",
				PhotoAlbumManager.getInstance().getSelectedMedia());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSelectionChanged() {
		updateNextButton();
		updatePreviewButton();
		updateOriginalButton();
	}

	@Override
	protected void refreshUI() {
		// Marks the grid first so the adapter's refreshSelection sees the new selected flags.
		markSelectedItems();

		if (mediaAdapter != null)
			mediaAdapter.refreshSelection();
		updateNextButton();
		updatePreviewButton();
		updateOriginalVisibility();
	}

	@Override
	protected MediaSource getSource() {
		// Media type 3 shows images and videos; every other value shows images only, and the
		// empty-state texts below follow this choice.
		return ((mediaType == 3) ? MediaSource.ALL : MediaSource.IMAGE);
	}

	@Override
	protected String getEmptyText() {
		return getSource() == MediaSource.ALL ? getResources().getString(R.string.photo_album_empty_photo_video_text) : super.getEmptyText();
	}

	@Override
	protected String getEmptySubText() {
		return getSource() == MediaSource.ALL ? getResources().getString(R.string.photo_album_empty_photo_video_sub_text) : super.getEmptySubText();
	}

	 /**
	  * Only changes visibility when it differs from the target, and only refreshes the label while
	  * the option is shown.
	  */
	 final void updateOriginalVisibility() {
		 if (null != selectOriginalLayout && null != selectOriginalText) {
			 if (sendOriginal) {
				 if (selectOriginalLayout.getVisibility() != View.VISIBLE) {
					 selectOriginalLayout.setVisibility(View.VISIBLE);
				 }
				 if (selectOriginalText.getVisibility() != View.VISIBLE) {
					 selectOriginalText.setVisibility(View.VISIBLE);
				 }
				 updateOriginalButton();
			 } else {
				 if (selectOriginalLayout.getVisibility() == View.VISIBLE) {
					 selectOriginalLayout.setVisibility(View.GONE);
				 }
				 if (selectOriginalText.getVisibility() == View.VISIBLE) {
					 selectOriginalText.setVisibility(View.GONE);
				 }
			 }
		 }
	 }

	/**
	 * Default label is the plain send-original text; when the option is on it becomes the size
	 * format filled with the selected size and maxSelectNumber, e.g. 2.45 and 9.
	 */
	void updateOriginalButton() {
		if (sendOriginal && null != selectOriginalText && null != selectOriginalLayout) {
			String text = getString(R.string.image_album_send_original);
			if (PhotoAlbumManager.getInstance().isSendOriginal()) {
				double mb = calculateSelectedSize();
				if(mb >= 0.0){
					text = String.format(getString(R.string.image_album_send_original_size),mb,maxSelectNumber);
				}
				selectOriginalLayout.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photo_original_highlighted));
			} else {
				selectOriginalLayout.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photo_original));
			}
			// In bucket 4097 the toggle is greyed and not clickable, and its disabled background
			// replaces the highlighted or normal one set above, so this block must stay after that
			// choice.
			if(bucketAdapter.getCurrentBucketId() != 4097) {
				selectOriginalText.setClickable(true);
				selectOriginalLayout.setClickable(true);
				selectOriginalText.setTextColor(ThemeResources.getColor(R.color.photo_album_text_normal_color));
			} else {
				selectOriginalText.setTextColor(ThemeResources.getColor(R.color.photo_album_text_disable_color));
				selectOriginalText.setClickable(false);
				selectOriginalLayout.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photo_original_disable));
				selectOriginalLayout.setClickable(false);
			}
			selectOriginalText.setText(text);
		}
	}

	/**
	 * Sums the file sizes of every selected picture's output path and divides by 1048576 (1024 ×
	 * 1024); for example, 1572864 plus 1000000 gives 2.4537, which rounds half-up to 2.45.
	 */
	private double calculateSelectedSize(){
		//判断选择图片的大小
		double mb = 0;
		PicAttachmentList list = PhotoAlbumManager.getInstance().getSelectedMedia().getPicAttachmentList();
		for (PicAttachment temp : list.getPicAttachments()) {
			String path = temp.getOutPutPicPath();
			mb += ScreenUtils.getFileSize(ScreenUtils.resolvePath(path,this));
		}
		// An empty selection leaves 0, which formats as ".00" and parses back to 0.0.
		mb /= 1048576;
		//取两位小数点，格式化
		BigDecimal bg = new BigDecimal(mb);
		double rounded= bg.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		// parseDouble expects '.' as decimal separator, whatever the device locale
		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(df.format(rounded));
	}

	/**
	 * With a selection the label is nextButtonText followed by the count format filled with the
	 * size and maxSelectNumber (e.g. 2 and 9), and the button is enabled and orange; otherwise it
	 * shows the plain label, disabled and grey.
	 */
	private void updateNextButton() {
		if (null != nextButton) {
			int selectSize = PhotoAlbumManager.getInstance().getSelectedMedia().size();
			if (selectSize > 0) {
				 String text = nextButtonText + String.format(getString(R.string
				 .image_preview_album_save_number), selectSize, maxSelectNumber);
				 nextButton.setEnabled(true);
				 nextButton.setText(text);
				 nextButton.setTextColor(ThemeResources.getColor(R.color
						 .main_button_text_color_for_deep_color_button));
				 nextButton.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.common_button_orange_bg));
			} else {
				nextButton.setEnabled(false);
				nextButton.setText(nextButtonText);
				nextButton.setTextColor(ThemeResources.getColor(R
							.color.photo_album_text_disable_color));
				nextButton.setBackgroundDrawable(ThemeResources.getDrawable(R.drawable.compose_photopreview_btn));
			}
			// Padding is set again after the background swap, since a new background drawable can
			// replace the view's padding.
			nextButton.setPadding(getResources().getDimensionPixelSize(R.dimen.photo_album_next_button_padding), 0,
					getResources().getDimensionPixelSize(R.dimen.photo_album_next_button_padding), 0);
		}
	}

	private void updatePreviewButton() {
		if (null != previewText) {
			// Enabled when anything, picture or video, is selected, since size counts the whole
			// selection.
			int selectSize = PhotoAlbumManager.getInstance().getSelectedMedia().size();
			if (selectSize > 0) {
				 previewText.setEnabled(true);
			} else {
				 previewText.setEnabled(false);
			}
			int padding = ScreenUtils.dip2px(this, 14.0F);
			previewText.setPadding(padding, 0, padding, 0);
		}
	}

	protected boolean interceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != outState) {
			// Uses the same keys as the intent extras, so loadInstanceState reads back what
			// readIntentExtras first set.
			outState.putBoolean("photo_is_show_send_original", sendOriginal);
			outState.putString("album_action_next_button_text", nextButtonText);
			outState.putBoolean("edit_is_show_edit_bar", isShowEditBar);
		}
	}

	@Override
	protected void loadInstanceState(Bundle savedInstanceState) {
		super.loadInstanceState(savedInstanceState);
		if ( savedInstanceState != null ) {
			Logger.log(logTag, "call loadInstanceState...");

			sendOriginal = savedInstanceState.getBoolean("photo_is_show_send_original");
			// Restored values overwrite whatever readIntentExtras set, as long as a saved state
			// exists.
			nextButtonText = savedInstanceState.getString("album_action_next_button_text");
			isShowEditBar = savedInstanceState.getBoolean("edit_is_show_edit_bar");

		}
	}

	private void refreshAllViews() {
		updateNextButton();
		updatePreviewButton();
		updateOriginalButton();
		mediaAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Result of the preview screen started in openPreview with request code 500.
				case 500 :
					int state = data.getIntExtra(
							"album_return_data_state", 0);
					// State 1 finishes the album with the current selection; any other state stays
					// here and refreshes.
					if (state == 1) {
						Intent intentPre = new Intent();
						intentPre.putExtra("return_media_data", PhotoAlbumManager.getInstance()
								.getSelectedMedia());
						setResult(Activity.RESULT_OK, intentPre);
						finish();
					} else {
						List<PicAttachment> selectList = PhotoAlbumManager.getInstance().getSelectedMedia()
								.getPicAttachmentList().getPicAttachments();
						int len = selectList.size();
						for (int i = 0; i < len; i++) {
							// Each selected picture's origin URI is replaced by its real path when
							// one is found; a null result leaves the URI as it was.
							String outPicPath = DeviceUtils.getRealPath(this,
									selectList.get(i).getOriginPicUri());
							if (outPicPath != null) {
								selectList.get(i).setOriginPicUri(outPicPath);
							}

						}
						refreshUI();
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Clears every grid item, then marks one as selected only if its URI equals the origin URI of
	 * a picture in the preview list (not the selected media), comparing every pair.
	 */
	private void markSelectedItems() {
		if (null != mediaAdapter && null != mediaAdapter.getMediaInfos())
			{
				List<PicAttachment> selectedPicList = PhotoAlbumManager
						.getInstance().getPreviewPicAttachmentList().getPicAttachments();
				PicAttachment temp = null;
				for (MediaInfo info : mediaAdapter.getMediaInfos()) {
					info.setSelected(false);
					if (null != selectedPicList) {
						for (int i = 0, len = selectedPicList.size(); i < len; i++) {
							temp = selectedPicList.get(i);
							if ((info.getUri() != null)
									&& info.getUri().equals(temp.getOriginPicUri())) {
								info.setSelected(true);
								break;
							}
						}
					}
				}
			}
	}

	/**
	 * Keeps only ImageInfo entries, so videos are dropped and positions in the result count images
	 * only.
	 */
	private PicAttachmentList toPicAttachmentList(List<MediaInfo> medias) {
		PicAttachmentList attachmentList = new PicAttachmentList();
		List<PicAttachment> attachments = attachmentList.getPicAttachments();
		if (null != medias) {
			PicAttachment attachment;
			for (MediaInfo mediaInfo : medias) {
				if (mediaInfo instanceof ImageInfo) {
					attachment = new PicAttachment();
					attachment.setOriginPicUri(mediaInfo.getUri());
					attachments.add(attachment);
				}
			}
		}
		return attachmentList;
	}

	@Override
	protected void onEventCode(int code) {
	}

	private void previewImage(ImageInfo info) {
		openPreview(info, false);
	}
	
	/**
	 * Returns the position of the first picture whose origin URI equals the image's URI, or 0 when
	 * there is no match or either argument is null.
	 */
	private int indexOfImage(ImageInfo imageInfo, PicAttachmentList medias) {
		int index = 0;
		if (imageInfo != null && medias != null) {
			for (int i = 0; i < medias.size(); i++) {
				PicAttachment attachment = medias.getPicAttachments().get(i);
				if (imageInfo.getUri().equals(attachment.getOriginPicUri())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * A double click starts nothing; otherwise the preview opens at index 0 of the selection, or
	 * at the tapped image's position in the album's image list, which is first stored in the
	 * manager for the preview screen.
	 */
	private void openPreview(ImageInfo imageInfo, boolean isOnlyPreviewSelectedPics) {
		if (!isDoubleClick()) {
			Intent intent = new Intent();
			intent.setClass(this, ImagePreviewActivity.class);
			intent.putExtra("is_preview_selected_pic", isOnlyPreviewSelectedPics);
			if (isOnlyPreviewSelectedPics) {
				intent.putExtra("edit_index", 0);
			} else {
				PicAttachmentList medias = toPicAttachmentList(mediaAdapter.getMediaInfos());
				PhotoAlbumManager.getInstance().setAlbumPicAttachmentList(medias);
				intent.putExtra("edit_index",
						indexOfImage(imageInfo, medias));
			}
			intent.putExtra("photo_select_number", maxSelectNumber);
			intent.putExtra("edit_right_button_text", nextButtonText);
			intent.putExtra("edit_is_show_edit_bar", isShowEditBar);
			intent.putExtra("is_launch_filter_panel", true);
			// Its result is handled by the case 500 branch of onActivityResult.
			startActivityForResult(intent, 500);
		}
	}
}
