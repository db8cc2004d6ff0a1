/*
 * Drives a paged image preview in which the user toggles which pictures are selected, then
 * confirms or cancels. readIntent uses an intent flag to pick the pages: either the shared
 * selected list or the whole album list from PhotoAlbumManager. It always binds
 * mediaAttachmentList to the shared selected list, so adding or removing here changes the
 * selection that other screens read. Page changes and index-button clicks both call findMediaIndex
 * to decide whether the current page is selected, and each toggle refreshes the index button and
 * the count on the next button.
 */
package com.sina.weibo.photoalbum;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;
import com.sina.weibo.view.IndexScaleAnimation;

import java.util.concurrent.RejectedExecutionException;

public class ImagePreviewActivity extends FilterBaseActivity {

	TextView indexView;

	// 最多可以选取图片数目
	private int maxSelectNumber = 1;

	// 是否只预览已选中的图片
	private boolean previewSelected = false;

	/**
	 * Static, so all instances share it; each readIntent replaces it with a new Rect filled with
	 * the screen bounds.
	 */
	private static Rect						previewBounds;

	private View indexRootView;

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		// Saved values override the intent values only when a bundle exists, using the same keys
		// that onSaveInstanceState writes.
		if (null != savedInstanceState) {
			previewSelected = savedInstanceState.getBoolean("is_preview_selected_pic", false);
			maxSelectNumber = savedInstanceState.getInt("photo_select_number", maxSelectNumber);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {			
			outState.putBoolean("is_preview_selected_pic", previewSelected);
			outState.putInt("photo_select_number", maxSelectNumber);
		}
	}

	@Override
	protected void readIntent() {
		super.readIntent();
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra keeps the current value, so the defaults are false and a maximum of
			// 1.
			previewSelected = intent.getBooleanExtra("is_preview_selected_pic", previewSelected);
			maxSelectNumber = intent.getIntExtra("photo_select_number", maxSelectNumber);
		}

		// 如果从选中图片进入预览界面，那么先从所选中图片列表取数据
		if (previewSelected) {
			// Paging over the selected list means deselecting a page also removes it from the list
			// being paged.
			picAttachmentList = PhotoAlbumManager.getInstance().getSelectedMediaAttachmentList().getPicAttachmentList();
		} else {
			picAttachmentList = PhotoAlbumManager.getInstance().getAlbumPicAttachmentList();
		}

		// 已选中的图片列表
		mediaAttachmentList = PhotoAlbumManager.getInstance().getSelectedMediaAttachmentList();

		// Runs after the lists are set, so the bounds are fresh on every readIntent.
		previewBounds = new Rect();
		ScreenUtils.getScreenRect(this, previewBounds);
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		findViewById(R.id.preview_title).setOnClickListener(this);
		indexView = (TextView) findViewById(R.id.preview_index);
		indexRootView = findViewById(R.id.preview_index_root);
		indexView.setOnClickListener(this);
		indexRootView.setOnClickListener(this);
		// In single-select mode (max of 1 or less) there is no selection toggle to show.
		indexRootView.setVisibility(isSingleSelect() ? View.GONE : View.VISIBLE);
		if(!isLocalPicture){
			editFuncButtonsLayout.setVisibility(View.GONE);
		}
		// Must follow the findViewById call above, because updateIndexButton skips its work while
		// indexView is null.
		updateIndexButton(editIndex);

		updateNextButton();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void applyTheme() {
		super.applyTheme();
		indexView.setTextColor(themeHelper.getColor(R.color.toggle_button_text_color));
	}

	@Override
	protected PicAttachment getPicAttachment(int imageIndex) {
		PicAttachment picAttachment = null;

		if (picAttachmentList != null && imageIndex < picAttachmentList.getPicAttachments().size()) {
			int mediaIndex = findMediaIndex(imageIndex);
			if (mediaIndex >= 0) {
				picAttachment = (PicAttachment) mediaAttachmentList.getMediaAttachments().get(mediaIndex);
			} else {
				picAttachment = picAttachmentList.getPicAttachments().get(imageIndex);
			}
		}
		return picAttachment;
	}

	@Override
	public void onPageChanged(int position) {
		updateIndexButton(position);
	}

	@Override
	protected void onFilterPrepare() {
		// Filtering an unselected page first selects it, which can fail with the max-count toast.
		int mediaIndex = findMediaIndex(editIndex);
		if (mediaIndex < 0) {
			selectCurrentPic();
			updateNextButton();
		} else {
			PicAttachment tempPic = getPicAttachment(editIndex);
			if (tempPic != null && null != mediaAttachmentList) {
				mediaAttachmentList.getMediaAttachments().set(mediaIndex, tempPic);
			}
		}
	}

	@Override
	protected void onCancel() {
		// 点击取消，恢复已选图片的编辑状态
		if (null != mediaAttachmentList) {
			// Matches each selected picture to its backup by the resolved file path of its origin
			// URI, then restores the status, recovers the picture and copies the backup's matrix
			// string back.
			for (MediaAttachment mediaAttachment : (mediaAttachmentList.getMediaAttachments())) {
				if (mediaAttachment instanceof PicAttachment) {
					PicAttachment tempPic = (PicAttachment) mediaAttachment;
					for (PicAttachment picAttachment : backupPicAttachmentList.getPicAttachments()) {
						// 相同的图片
						if (ScreenUtils
								.getFilePath(tempPic.getOriginPicUri(), this)
								.equals(ScreenUtils.getFilePath(picAttachment.getOriginPicUri(),
										this))) {
							tempPic.clearCache();
							tempPic.setImageStatus(picAttachment.getImageStatus());
							tempPic.getImageStatus().recoverPicAndDeleteBackupPic();
							tempPic.getImageStatus().setMatrixString(
									picAttachment.getImageStatus().getMatrixString());
						}
					}
				}
			}
		}

		Intent returnData = new Intent();
		// A state of 0 in the result data marks a cancel.
		returnData.putExtra("album_return_data_state", 0);
		setResult(RESULT_OK, returnData);

		finish();
	}

	@Override
	protected void onConfirm() {

		// 未选中图片时，先选中当前图片
		if (mediaAttachmentList.size() == 0) {
			selectCurrentPic();
			updateNextButton();
		}

		startSaveTask();

	}

	@Override
	protected boolean isEditAllowedWithoutIndex() {
		boolean validate = true;
		// Uses >=, so a full selection blocks editing. For example, with a max of 9 and 9
		// selected, it returns false and shows the toast.
		if (mediaAttachmentList.getPicAttachmentList().size() >= maxSelectNumber) {
			showMaxMessage();
			validate = false;
		}
		return validate;
	}

	/**
	 * 是否为单选模式
	 */
	private boolean isSingleSelect() {
		return maxSelectNumber <= 1;
	}

	final void updateIndexButton(int index) {
		// Selection is shown only through the background drawable; the text is always cleared.
		int indexNumber = findMediaIndex(index);
		if (indexView != null) {
			if (indexNumber < 0) {
				indexView.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.compose_photo_preview_default));
				indexView.setText("");
			} else {
				indexView.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.compose_photo_preview_right));
				indexView.setText("");
			}
		}
	}

	private void updateNextButton() {
		// For example, with a label of "Next" and 3 selected, the button shows the label followed
		// by the formatted count of 3. With none selected, only the label is shown.
		int selectedNumber = mediaAttachmentList.size();

		// 设置确定按钮的状态
		if (TextUtils.isEmpty(rightButtonText)) {
			rightButtonText = getString(R.string.image_album_next);
		}

		String rightButtonNewText = rightButtonText;
		if (selectedNumber > 0) {
			rightButtonNewText = rightButtonText
					+ String.format(getString(R.string.image_preview_album_save_number), selectedNumber);
		}
		rightButton.setClickable(true);
		rightButton.setPadding(getResources().getDimensionPixelSize(R.dimen.photo_album_next_button_padding), 0,
				getResources().getDimensionPixelSize(R.dimen.photo_album_next_button_padding), 0);
		rightButton.setText(rightButtonNewText);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int resId = v.getId();
		// Toggles the current page. Selecting animates inside selectCurrentPic, while deselecting
		// animates here after the removal.
		if (resId == R.id.preview_index_root || resId == R.id.preview_index) {
			int mediaIndex = findMediaIndex(editIndex);
			if (mediaIndex < 0) {
				selectCurrentPic();
			} else {
				removeAttachmentAt(mediaIndex);
				animateIndex(false);
			}
			updateNextButton();
		}
	}

	private void removeAttachmentAt(int mediaIndex) {
		// An out-of-range index is ignored.
		if (mediaIndex >= 0 && mediaIndex < mediaAttachmentList.size()) {
			mediaAttachmentList.getMediaAttachments().remove(mediaIndex);
		}
	}

	private void startSaveTask() {
		try {
			// If the executor rejects the task, the exception is handled and asyncTask keeps its
			// previous value.
			asyncTask = new PreviewSaveTask(this).execute();
		} catch (RejectedExecutionException e) {
			ScreenUtils.handleException(e);
		}
	}

	private void animateIndex(boolean select) {
		IndexScaleAnimation animation;
		// Selecting refreshes the index button at once; PreviewHideRunnable is posted to run once
		// the animation's duration has passed.
		if (select) {
			updateIndexButton(editIndex);
			animation = new IndexScaleAnimation(new float[] { 1.2f, 1.0f });
		} else {
			animation = new IndexScaleAnimation(new float[] { 0.98f });
		}
		indexView.postDelayed(new PreviewHideRunnable(this, select), animation
				.getDuration());
		indexView.startAnimation(animation);
	}

	private void selectCurrentPic() {
		// Compares with ==, so a max of 1 with 1 selected shows the toast instead of adding.
		if(mediaAttachmentList.getPicAttachmentList().size() == maxSelectNumber) {
			showMaxMessage();
		} else if (getPicAttachment(editIndex) != null) {
			Logger.log(logTag, "getPicAttachmentIndex(mCurrentIndex).getOriginPicUri()--->"
					+ getPicAttachment(editIndex).getOriginPicUri());
			mediaAttachmentList.getMediaAttachments().add(getPicAttachment(editIndex));
			animateIndex(true);
		}
	}

	private void showMaxMessage() {
		String maxMessage = String.format(getString(R.string.image_album_max_message),
				maxSelectNumber);
		ToastUtils.show(this, maxMessage, Toast.LENGTH_SHORT);
	}

	@Override
	public void finish() {
		super.finish();
	}

}
