/*
 * Hosts one page of the photo edit pager: an ImageView and the bitmaps it is built from. loadImage
 * shows an AsyncDrawable that holds a placeholder bitmap and a LoadTask, then submits the task
 * with EditPicLoadCallback as its callback. loadCropBitmap instead sets originBitmap from a file.
 * displayWithFilter and createFilteredBitmap choose between originBitmap and the auto-optimized
 * bitmap by the attachment's auto-opt id, reading the auto-opt file at its stored path or
 * regenerating it. releaseImage recycles originBitmap, so filtering after release yields null
 * until a bitmap is set again.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sina.res.R;
import com.sina.filter.AutoOptLutUpdater;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.task.priority.TaskPriority;
import com.sina.weibo.photoalbum.render.FilterPipeline;
import com.sina.weibo.photoalbum.render.FilterRenderer;
import com.sina.weibo.photoalbum.loader.PhotoFilterProcessor;
import com.sina.weibo.photoalbum.loader.PhotoFilterProcessor.AsyncDrawable;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor.PicLoadCallback;
import com.sina.weibo.photoalbum.loader.PhotoFilterProcessor.LoadTask;
import com.sina.weibo.utils.DeviceUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/** 
 * @ClassName: ItemEditPicView 
 * @Description: 加载原始图片、过滤用原始图片 
 */
public class ItemEditPicView extends RelativeLayout {
    
    protected ImageView				imageView				= null;

	/**
	 * 原bitmap 
	 */
	protected Bitmap        		originBitmap    		 = null;
	
	/**
	 * 上下文
	 */
	protected Context       		context         		 = null;

	/**
	 * 图片加载完成的异步回调
	 */
	private PicLoadCallback			loadCallback	= new EditPicLoadCallback(this);

	/**
	 * 自动优化的bitmap 
	 */
	private Bitmap        			autoOptBitmap    		 = null;
	
    /**
     * Each constructor stores the context and inflates the page layout into this view.
     */
    public ItemEditPicView(Context context){
        super(context);
        this.context = context;
        initView();
    }

    public ItemEditPicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ItemEditPicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }
    
    private void initView() {
        View.inflate(getContext(), R.layout.edit_pic_viewpager_item, this);
        this.imageView = (ImageView) findViewById(R.id.edit_pic_view_pager_item);
        // FIT_CENTER gives the image matrix that scaleToView reads to size bitmaps to the screen.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    
    /** 
     * 获取imageview
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * 异步加载图片到imageView
     */
    public void loadImage(PicAttachment picAttachment, Bitmap bitmap, int index, int screenRatio, boolean isNeedCrop) {
    	// When canLoad returns false, nothing is set or submitted.
    	if (PhotoFilterProcessor.canLoad(picAttachment, imageView)) {
    		LoadTask task = new LoadTask(context, imageView, picAttachment, index, screenRatio, isNeedCrop);
    		task.setLoadCallback(loadCallback);
    		// The drawable keeps the task alongside the placeholder bitmap until loading
    		// completes.
    		AsyncDrawable drawable = new AsyncDrawable(getResources(), bitmap, task);
    		imageView.setImageDrawable(drawable);
    		// Submitted at NORMAL priority with an empty tag.
    		TaskExecutor.getInstance().submit(task, TaskPriority.NORMAL, "");
    	}
    }

    public void displayWithFilter(PicAttachment picAttachment, boolean isRotate) {
    	// An auto-opt id of 1 selects the auto-optimized image; any other value shows
    	// originBitmap.
    	if (picAttachment.getImageStatus().getAutoOptId() == 1) {
			if (autoOptBitmap == null || autoOptBitmap.isRecycled()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picAttachment.getImageStatus().getAutoOptPicPath(), options);
				// A bounds-only decode that reports zero width or height means the auto-opt file
				// is missing or unreadable, so the page falls back to originBitmap.
				if(options.outHeight == 0 || options.outWidth == 0){
					DeviceUtils.displayBitmap(imageView, originBitmap, this, picAttachment, isRotate);
				}else{
					// This decoded bitmap is not stored in autoOptBitmap, so each call decodes the
					// file again until createFilteredBitmap fills the cache.
					DeviceUtils.displayBitmap(imageView,
							BitmapFactory.decodeFile(picAttachment.getImageStatus().getAutoOptPicPath()), this,
							picAttachment, isRotate);
				}
				
			} else {
				DeviceUtils.displayBitmap(imageView, autoOptBitmap, this, picAttachment, isRotate);
			}
		} else {
    		DeviceUtils.displayBitmap(imageView, originBitmap, this, picAttachment, isRotate);
    	}
    }
    
    /*          
     * 根据图片的滤镜状态生成滤镜后的bitmap
	 */
	public Bitmap createFilteredBitmap(PicAttachment picAttachment) {
		Bitmap copy = null;
		// Returns null when originBitmap is missing or recycled, or when a decode or filter fails.
		if (originBitmap != null && !originBitmap.isRecycled()) {
			if (picAttachment.getImageStatus().getAutoOptId() == 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picAttachment.getImageStatus().getAutoOptPicPath(), options);
				// If the file has a valid size, it is decoded fully and cached. Errors are printed
				// and leave copy null.
				if (options.outWidth > 0 && options.outHeight > 0) {
					try {
						autoOptBitmap = BitmapFactory.decodeFile(picAttachment.getImageStatus().getAutoOptPicPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(autoOptBitmap != null) {
						try {
							copy = PhotoFilterProcessor.applyFilter(context, picAttachment, autoOptBitmap);
						} catch(OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						// 自动优化图片文件不存在时重新生成
						generateAutoOptBitmap(picAttachment);
						copy = PhotoFilterProcessor.applyFilter(context, picAttachment, autoOptBitmap);
					} catch(OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			} else {
				// When there is no auto-opt cache, or the view is smaller than the bitmap,
				// originBitmap is replaced by a copy scaled to the displayed size, so later calls
				// filter the smaller bitmap.
				if (autoOptBitmap == null || imageView.getWidth() < originBitmap.getWidth()
						|| imageView.getHeight() < originBitmap.getHeight()) {
					originBitmap = scaleToView(originBitmap, imageView);
				}
				copy = PhotoFilterProcessor.applyFilter(context, picAttachment, originBitmap);
			}
		}
		return copy;
	}

	public Bitmap generateAutoOptBitmap(PicAttachment picAttachment) {
		Bitmap newBitmap = null;
		// Returns null without touching any state when originBitmap is missing or recycled.
		if ((originBitmap != null && !originBitmap.isRecycled())) {
			
			AutoOptLutUpdater updater = new AutoOptLutUpdater();
			int lutW = updater.getLutWidth();
			int lutH = updater.getLutHeight();
			Bitmap lutBitmap = Bitmap.createBitmap(lutW, lutH, Bitmap.Config.ALPHA_8);
			// The updater analyzes originBitmap before updateLut builds a LUT of the updater's own
			// size at half strength. The LUT is handed to the renderer only when updateLut reports
			// success.
			updater.analyze(originBitmap);
			newBitmap = Bitmap.createBitmap(originBitmap.getWidth(),
					originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			FilterRenderer renderer = new FilterRenderer(context, originBitmap, R.string.filter_vs, 0);
			renderer.setLutUpdater(updater);
			updater.setStrength(0.5f);
			if (updater.updateLut(lutBitmap)) {
				renderer.setLutBitmap(lutBitmap);
			}
			
			FilterPipeline pipeline = new FilterPipeline(renderer, new AtomicBoolean(
			       true), originBitmap.getWidth(), originBitmap.getHeight());
			// Renders into a new ARGB_8888 bitmap the same size as originBitmap, which becomes the
			// auto-opt cache.
			pipeline.render(newBitmap);
			autoOptBitmap = newBitmap;
			// Saved as JPEG so later calls can read the file instead of rendering again, then the
			// id is set to 1 to mark auto-opt as applied.
			DeviceUtils.saveBitmap(newBitmap, picAttachment
					.getImageStatus().getAutoOptPicPath(), Bitmap.CompressFormat.JPEG);

			picAttachment.getImageStatus().setAutoOptId(1);
		}
		return newBitmap;
	}
    
    /** 
     * 释放imageview中的图片资源
     */
    public void releaseImage() {
    	// The view is cleared before recycling, so it never draws a recycled bitmap.
    	imageView.setImageBitmap(null);
        if (originBitmap != null && !originBitmap.isRecycled()) {
            originBitmap.recycle();
            originBitmap = null;
        }
    }
    
    public void setOriginBitmap() {
    	imageView.setImageBitmap(originBitmap);
    }
    
    /** 
     * 按imageView中的显示尺寸缩小bitmap
     */ 
	protected Bitmap scaleToView(Bitmap bitmap, ImageView view) {
		// Maps the bitmap's bounds through the view's current image matrix to get its on-screen
		// size, then keeps the aspect ratio from the longer side. For example, a 4000×3000 bitmap
		// displayed 1080 wide gives w=1080 and h=1080×3000/4000=810.
		Matrix matrix = new Matrix();
		Matrix imageMatrix = view.getImageMatrix();
		matrix.set(imageMatrix);
		
		RectF rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		
		int w = 0, h = 0;
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			w = (int) rect.width();
			h = (int) (rect.width() * bitmap.getHeight() / bitmap.getWidth());
		} else {
			h = (int) rect.height();
			w = (int) (rect.height() * bitmap.getWidth() / bitmap.getHeight());
		}
		
		Bitmap newBitmap = bitmap;
		// Only scales down. A zero size, as from an unset matrix, returns the input unchanged.
		if ((bitmap.getWidth() > w || bitmap.getHeight() > h) && w > 0 && h > 0) {
			newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		
		return newBitmap;
	}

	/** 
	 * 加载裁剪后的图片
	 */ 
	public void loadCropBitmap(String picCropPath) {
		// Replaces originBitmap with the decoded crop; autoOptBitmap keeps whatever it held.
		originBitmap = DeviceUtils.decodeBitmap(picCropPath);
	}
}
