/*
 * Grid cell of the photo album that shows one image and, in multi-select mode, a check box that
 * mirrors the shared selection held by PhotoAlbumManager. bindData resets the thumbnail to a
 * loading drawable, hands image loading to the ItemPhotoAgent, and picks single or multi mode from
 * the max count. The check box's checked look is recomputed from the shared selected list by path,
 * while the cover's visibility follows ImageInfo's own selected flag. Clicks go to
 * PhotoItemClickListener, and animateSelect posts PhotoViewUpdateRunnable to run once its scale
 * animation's duration has passed.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;
import com.sina.weibo.utils.ToastUtils;
import com.sina.weibo.view.ImageSquareGrideViewItem;
import com.sina.weibo.view.IndexScaleAnimation;

/**
 * @ClassName: ItemPhotoView
 * @Description: GridView Adapter的Item View，用于加载图片，处理多选监听。
 */
public class ItemPhotoView extends ImageSquareGrideViewItem {

	Context context;

	private ImageView photoView;

	/**
	 * 多选照片的背景框
	 */
	ImageView selectCoverView;

	/**
	 * 多选照片的选择数字按钮
	 */
	TextView selectTextView;

	/**
	 * 多选照片的点击区域
	 */
	private View selectClickRegion;

	/**
	 * 图片信息的数据Model
	 */
	ImageInfo imageInfo;

	/**
	 * 建议用户选取多少张图片
	 */
	int maxPicNumber = 1;


	public ItemPhotoView(Context context) {
		super(context);
		init(context);
	}

	public ItemPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ItemPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.photo_album_gridview_item, this, true);
		photoView = (ImageView) findViewById(R.id.photo_album_grideview_item_image);
		selectCoverView = (ImageView) findViewById(R.id.photo_album_grideview_item_image_select_cover);
		selectTextView = (TextView) findViewById(R.id.photo_album_grideview_item_select);
		selectClickRegion = findViewById(R.id.photo_album_grideview_item_select_click_region);
		// Runs after the views are found, because it styles selectTextView.
		applyTheme();
	}

	private void applyTheme() {
		ThemeManager theme = ThemeManager.getInstance(context);
		selectTextView.setTextColor(theme.getColor(R.color.toggle_button_text_color));
		selectTextView.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_default));
	}

	public void bindData(ImageInfo image, int maxSelectedNumber, ItemPhotoAgent photoAgent) {
		ThemeManager theme = ThemeManager.getInstance(context);
		// The reset happens before the null check, so a reused cell bound with null shows the
		// loading drawable but keeps its previous imageInfo.
		photoView.setImageDrawable(theme.getDrawable(R.drawable.timeline_image_loading));
		if (image != null) {
			imageInfo = image;
			maxPicNumber = maxSelectedNumber;
			if (photoAgent != null) {
				photoAgent.onBind(photoView, imageInfo);
			}
			// Single mode hides the check box and removes the click listener, so taps on the
			// region do nothing here.
			if (isSingleMode()) {
				selectTextView.setVisibility(View.GONE);
				selectClickRegion.setOnClickListener(null);
			} else {
				selectTextView.setVisibility(View.VISIBLE);
				selectClickRegion.setOnClickListener(new PhotoItemClickListener(this, photoAgent));
				updateSelectState(selectTextView, imageInfo.isSelected(), imageInfo.getPath());
			}
			// The cover follows the cached flag, not the shared list.
			selectCoverView.setVisibility(imageInfo.isSelected() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 单选模式
	 */
	protected boolean isSingleMode() {
		return maxPicNumber <= 1;
	}

	/**
	 * Passing true as the cached flag makes the check box look depend only on whether the key is
	 * in the shared list. The cover is shown here only when selecting.
	 */
	final void animateSelect(boolean select, String key) {
		updateSelectState(selectTextView, true, key);
		if (select) {
			selectCoverView.setVisibility(View.VISIBLE);
		}
		IndexScaleAnimation animation;
		if (select) {
			animation = new IndexScaleAnimation(new float[] { 1.2f, 1.0f });
		} else {
			animation = new IndexScaleAnimation(new float[] { 0.98f });
		}
		// Fill is disabled so the view returns to its normal scale once the animation ends.
		animation.setFillAfter(false);
		animation.setFillEnabled(false);
		selectTextView.postDelayed(new PhotoViewUpdateRunnable(this, key, select), animation.getDuration());
		selectTextView.startAnimation(animation);
	}

	void updateSelectState(TextView tv, boolean cachedSelected, String key) {
		ThemeManager theme = ThemeManager.getInstance(context);
		MediaAttachmentList selectList = PhotoAlbumManager.getInstance().getSelectedMediaAttachmentList();
		// Looks up the shared selection by the image path. The box shows checked only if the key
		// is found and the cached flag is true; otherwise it shows the default drawable.
		int selectIndex = selectList.indexOf(key);

		if (cachedSelected && selectIndex >= 0) {
			tv.setText("");
			tv.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_right));
		} else {
			tv.setText("");
			tv.setBackgroundDrawable(theme.getDrawable(R.drawable.compose_guide_check_box_default));
		}
	}

	final void showMaxMessage() {
		// The toast reports maxPicNumber as the limit.
		String maxMessage = String.format(context.getString(R.string.image_album_max_message),
				maxPicNumber);
		ToastUtils.show(context, maxMessage, Toast.LENGTH_SHORT);
	}

	/**
	 * 图片条目的回调接口
	 */
	public interface ItemPhotoAgent {

		/**
		 * 绑定图片的时候回调
		 */
		public void onBind(ImageView imageView, ImageInfo info);

		/**
		 * Called when a cell's selection toggles.
		 */
		public void onSelectChanged(boolean selected);
	}
}
