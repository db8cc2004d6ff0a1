/*
 * Runs a camera screen that returns either one still picture or a video built from several
 * recorded parts. The active behaviour sits in captureMode, a CaptureMode strategy that onCreate
 * picks from the intent and that switchMode, the edge callbacks and the label click replace. In
 * photo mode a shutter click asks PictureController for a picture, and onPictureTaken passes the
 * bytes to SavePictureTask, which writes them and EXIF data to outputUri before completeCapture
 * returns that URI. In video mode, pressing and releasing the shutter starts and stops parts in a
 * VideoSession, and parts can be marked and deleted. The Next button runs VideoGenerateTask and
 * opens a player screen whose OK result is passed back. The flags recording, savingPicture and
 * encoding keep each of these actions from starting twice.
 */
package com.sina.weibo.photoalbum.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.resources.R;
import com.sina.weibo.data.sp.SharedPrefsHelper;
import com.sina.weibo.location.LocationInfo;
import com.sina.weibo.location.LocationListener;
import com.sina.weibo.location.LocationProvider;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.task.priority.TaskPriority;
import com.sina.weibo.photoalbum.LocalVideoPlayerActivity;
import com.sina.weibo.photoalbum.camera.capture.CaptureCallback;
import com.sina.weibo.photoalbum.camera.capture.CaptureType;
import com.sina.weibo.photoalbum.camera.capture.FlashMode;
import com.sina.weibo.photoalbum.view.AlbumTipBase;
import com.sina.weibo.photoalbum.view.ScrollEdgeView;
import com.sina.weibo.photoalbum.view.VideoThreeSecondTip;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.DialogUtils;
import com.sina.weibo.utils.Logger;
import com.sina.weibo.utils.ScreenUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements Camera.PictureCallback, View.OnClickListener, ScrollEdgeView.OnEdgeListener {

	static final String LOG_TAG = "SONG:"+ CameraActivity.class.getSimpleName();

	/**
	 * Last argument to createSession; the video cache path below is this directory plus a
	 * timestamp name.
	 */
	public static final String CAMERA_PHOTO_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/";
	public static final String VIDEO_CACHE_DIR = Environment.getExternalStorageDirectory().toString() + "/sina/weibolite/.weibo_video_cache/";

	/**
	 * Placeholder until parseIntent runs; parseIntent itself defaults to 3 when the intent carries
	 * no media type.
	 */
	private static final int MEDIA_TYPE_NONE = 0;

	static final int MSG_VIDEO_START = 0;

	/**
	 * Sent with a delay equal to the recording time still left, so a part held past the limit is
	 * ended by the handler.
	 */
	static final int MSG_VIDEO_TIMEOUT = 3;

	static final int MSG_HIDE_FOCUS = 4;

	/**
	 * Request code for the video player screen; onActivityResult only acts on an OK result with
	 * this code.
	 */
	private static final int ACTIVITY_SHOW_VIDEO_CAPTURE = 8208;

	/**
	 * Id passed to showDialog and answered by onCreateDialog with the give-up confirmation.
	 */
	private static final int DIALOG_VIDEO_GIVE_UP = 1001;
	
	/**
	 * Device rotation rounded to 0, 90, 180 or 270 by OrientationListener; SavePictureTask maps it
	 * to the EXIF orientation.
	 */
	private int orientation;

	private OrientationListener orientationListener;

	/**
	 * Returns true for every event once a mode exists, because a view that declines ACTION_DOWN
	 * receives no later ACTION_UP. Focus therefore happens where the finger lifts.
	 */
	private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (CameraActivity.this.captureMode == null)
				return false;

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				CameraActivity.this.captureMode.focusAt(event);
				break;
			}

			return true;
		}

	};

	/**
	 * Read from the intent; SavePictureTask writes the picture to this URI and
	 * PictureCaptureMode.completeCapture hands it back.
	 */
	private Uri outputUri;

  private int mediaType = MEDIA_TYPE_NONE;

	/**
	 * 2 selects video mode in parseIntent and any other value selects photo mode.
	 */
	private int captureType = 1;

	/**
	 * Holds the last non-null fix from locationListener and is written into the picture's EXIF
	 * data; it stays null until a fix arrives.
	 */
	LocationInfo locationInfo = null;

	Handler handler = new CameraHandler(this);

	boolean pendingCapture = false;

	/**
	 * While true, onWindowFocusChanged neither starts nor stops the preview, and the next focus
	 * gain flips it back to false.
	 */
	private boolean skipNextFocus = false;

	/**
	 * Shared by both modes, so a flash setting carries over when the mode is switched.
	 */
	private FlashMode flashMode = FlashMode.FLASH_OFF;

	/**
	 * Flipped by switchCamera; each mode's getCaptureType turns it into a back or front capture
	 * type.
	 */
	boolean useBackCamera = true;

	/**
	 * Default used when the intent gives no bitrate; passed to VideoRecorder when it is created.
	 */
	private int videoBitrate = 1024;
	/**
	 * Set by stopRecording after the first part; finish checks it.
	 */
	private boolean hasRecorded = false;
	
	
	private LocationProvider locationProvider;
	/**
	 * Null updates are ignored so a known location is not lost.
	 */
	private LocationListener locationListener=new LocationListener() {
		
		@Override
		public void onLocationChanged(LocationInfo info) {
			if (info!=null) {
				locationInfo=info;
			}
		}
	};

	/**
	 * 4096 gives photo mode and 4097 gives video mode; any other code falls back to photo mode.
	 */
	private CaptureMode createMode(int operationId) {
		switch (operationId) {
		case 4096:
			return new PictureCaptureMode();
		case 4097:
			return new VideoCaptureMode();
		}
		return new PictureCaptureMode();
	}

	/**
	 * Every click, touch, back press and focus change is routed through this field, so replacing
	 * it changes the whole screen's behaviour.
	 */
	CaptureMode captureMode;

  /**
   * Checked while the current part is marked for deletion; a second tap then deletes it.
   */
  CheckedTextView deleteButton;
	private TextView cancelButton;
	private ImageView albumButton;
  TextView nextButton;
	/**
	 * Returning true consumes the long press, so no click follows it and nothing happens.
	 */
	private View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};

	ImageView previewAnimation;
	private TextView shutterButton;
	ImageView focusView;
	ImageView flashButton;
	private ImageView switchButton;
	private LinearLayout bottomBar;
	private RelativeLayout cameraLayout;
	private SurfaceView previewSurface;
	ProgressView progressView;
	private Dialog errorDialog;

	
  /**
   * The preview area is a square of this width, and it is also the scroll offset that puts the
   * mode strip on its video position.
   */
  int screenWidth;

	TextView takePicText;

	private View leftContainer;

	private View rightContainer;

	int maxFlingVelocity;

	/**
	 * Installed only in video mode. DOWN starts a part and UP or CANCEL ends it, with the
	 * recording flag guarding against a double start or stop. If the finger lifts outside the
	 * button bounds, any part selection is also cleared.
	 */
	private View.OnTouchListener shutterTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!recording) {
					recording = true;
					startRecording();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (recording) {
					recording = false;
					stopRecording();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (recording) {
					recording = false;
					stopRecording();
					float x = event.getX();
					float y = event.getY();
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						clearSelection();
					}
				}
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * canRecord is true only once initVideoRecorder has created a session.
	 */
	private CaptureCallback captureCallback = new CaptureCallback() {

		@Override
		public void notifyVideoHasStarted() {
		}

		@Override
		public boolean canRecord() {
			return videoSession != null;
		}

		@Override
		public void notifyCaptureFinished() {
			Logger.debug(LOG_TAG, "notifyCaptureFinished thread=" + Thread.currentThread());
		}
	};

	VideoRecorder videoRecorder;

	VideoSession videoSession;

	VideoGenerateTask videoGenerateTask;

	/**
	 * Set by the shutter click and cleared in SavePictureTask.onPostExecute, so a second tap is
	 * ignored while a picture is saved.
	 */
	private volatile boolean savingPicture;

	/**
	 * Set by startEncoding and cleared when VideoGenerateTask finishes or is cancelled.
	 */
	private volatile boolean encoding;

	PictureController pictureController;

	/**
	 * True between startRecording and stopRecording; updateControls uses it for the shutter
	 * drawable and to disable delete.
	 */
	volatile boolean recording;

	private ImageView dropPointView;

  ScrollEdgeView scrollView;

	private Dialog progressDialog = null;

	VelocityTracker velocityTracker;

	MotionEvent lastMotionEvent;

	int touchSlop;

	ThemeManager skinManager;
	
	 /**
	  * Created lazily by showRecordHereGuide, dismissed in onStop and released in onDestroy.
	  */
	 VideoThreeSecondTip recordGuide;
	
	
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which comes a few lines later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(getResources().getDrawable(android.R.color.black));

		setContentView(R.layout.camera_layout);
		// Must be set before bindViews, which sizes the preview and camera area from it.
		screenWidth=ScreenUtils.getScreenWidth(this);
		orientationListener = new OrientationListener(this);
		skinManager = ThemeManager.getInstance(this);

		ViewConfiguration configuration = ViewConfiguration.get(getApplicationContext());
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = getResources().getDimensionPixelSize(R.dimen.touch_slop);

		// parseIntent has to run before bindViews, because bindViews calls
		// captureMode.updateControls. applyTheme comes after both because it styles the views
		// bindViews looks up.
		parseIntent();
		bindViews();
		applyTheme();

		logLoadInstanceState(savedInstanceState);
		
		locationProvider=LocationProvider.getInstance(this);
		locationProvider.addListener(locationListener);
		
		// Loads the image for the album button off the main thread.
		TaskExecutor.getInstance().execute(new ThumbnailLoadTask());
	}


	  private void parseIntent() {
	    Intent intent = getIntent();
	    if (intent == null) {
	      Logger.debug(LOG_TAG, "getIntent() == null");
	      return;
	    }
	    // A media type of 3 lets the caller choose the first mode through a second extra, which
	    // defaults to 1. Any other value fixes the mode. For example, media_type 2 gives
	    // captureType 2 and video mode.
	    mediaType = intent.getIntExtra("media_type", 3);
	    videoBitrate = intent.getIntExtra(" video_bitrate", videoBitrate);
	    if (mediaType == 3) {
	      captureType = intent.getIntExtra("default_show_capture_media_type", 1);
	    } else {
	      captureType = mediaType;
	    }

	    outputUri = intent.getParcelableExtra("out_put_uri");
	    File initFile;
	    // Going through java.net.URI means a malformed output URI ends the screen before any mode
	    // is created.
	    try {
	      initFile = new File(new URI(outputUri.toString()));
	    } catch (URISyntaxException e) {
	      Logger.error(LOG_TAG, e.getMessage());
	      finish();
	      return;
	    }

			// The tracker is told the back-camera variant, which matches useBackCamera starting as
			// true.
			if (captureType == 2) {
				captureMode = createMode(4097);
				CameraTracker.getInstance().setCaptureType(CaptureType.CAPTURE_VIDEO_BACK);
			} else {
				captureMode = createMode(4096);
				CameraTracker.getInstance().setCaptureType(CaptureType.CAPTURE_PIC_BACK);
			}
	}

	private void bindViews() {
		previewSurface = (SurfaceView) findViewById(R.id.camera_preview);
    previewAnimation = (ImageView) findViewById(R.id.camera_preview_animation);
		cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);
    progressView = (ProgressView) findViewById(R.id.camera_progress);
		bottomBar = (LinearLayout) findViewById(R.id.camera_bottom_bar);
		deleteButton = (CheckedTextView) findViewById(R.id.camera_bottom_left_delete);
		cancelButton = (TextView) findViewById(R.id.camera_bottom_left_cancel);
		albumButton = (ImageView) findViewById(R.id.camera_bottom_right_album);
    nextButton = (TextView) findViewById(R.id.camera_bottom_right_next);
		shutterButton = (TextView) findViewById(R.id.camera_bottom_middle);
		focusView = (ImageView) findViewById(R.id.camera_focus_view);
		flashButton = (ImageView) findViewById(R.id.camera_flash);
		switchButton = (ImageView) findViewById(R.id.camera_switch);

		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(deleteLongClickListener);
		cancelButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		shutterButton.setOnTouchListener(shutterTouchListener);
		previewSurface.setOnTouchListener(previewTouchListener);

		// Square shutter sized from the space left below the preview; see getShutterSize.
		shutterButton.getLayoutParams().width = getShutterSize();
		shutterButton.getLayoutParams().height = getShutterSize();

		// On devices without a flash the button is hidden but keeps its space, and it takes no
		// clicks.
		if (!CameraUtils.hasFlash(this)) {
			flashButton.setVisibility(View.INVISIBLE);
			flashButton.setOnClickListener(null);
		} else {
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setOnClickListener(this);
		}
		
		// The surface is 4:3 tall, but the camera layout and overlay are square. For example, 1080
		// wide gives a 1440 surface inside a 1080 square.
		previewSurface.getLayoutParams().height =(int) (screenWidth*4/3.0f);
		cameraLayout.getLayoutParams().height=screenWidth;
		previewAnimation.getLayoutParams().height=screenWidth;
		progressView.invalidate();
		
		leftContainer=findViewById(R.id.leftView);
		takePicText=(TextView) findViewById(R.id.takePicTextView);
		takePicText.setOnClickListener(this);
		rightContainer=findViewById(R.id.rightView);
		
		
		
		scrollView=(ScrollEdgeView) findViewById(R.id.hscrollview);
		dropPointView=(ImageView) findViewById(R.id.cameraDropPoint);
                  
                  
    // Sets the shutter listener and button visibility for the mode chosen by parseIntent.
    captureMode.updateControls();
	}

	/**
	 * Pulls drawables and colors from ThemeManager so the controls follow the current skin.
	 */
	private void applyTheme() {
		bottomBar.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_toolbar_background));
		cancelButton.setTextColor(skinManager.getColor(R.color.mediaalbum_title_cancel_textcolor));
		nextButton.setTextColor(skinManager.getColor(R.color.title_navagationtextcolor));
		flashButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_flashlight));
		switchButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.btn_camera_overturn));
		focusView.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_aperture));
		takePicText.setTextColor(skinManager.getColor(R.color.navigationbar_text_color));
		dropPointView.setImageDrawable( skinManager.getDrawable(R.drawable.camera_drop_highlighted));
		deleteButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.video_delete_button_selector));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is disabled in its constructor, so it only runs between onStart and onStop,
		// and only if a sensor is available.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		orientationListener.disable();
		if(recordGuide!=null){
			recordGuide.dismiss();
		}
		
	}

	@Override
	public void finish() {
		if (hasRecorded) {
			isFirstUseVideoCamera();
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving its window.
		dismissErrorDialog();
		if(recordGuide!=null){
			recordGuide.release();
		}
	}
	/**
	 * Integer division happens before the multiply. For example, a 1080x1920 screen with 44dp
	 * equal to 132px gives (1920-1080-132)/7 = 101, then 101*3 = 303px.
	 */
	protected int getShutterSize() {
		int screenW = ScreenUtils.getScreenWidth(this);
		int screenH = ScreenUtils.getScreenHeight(this);
		int rightBarH =ScreenUtils.dpToPx(this, 44.0F);
		return ((screenH - screenW - rightBarH) / 7) * 3;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.debug(LOG_TAG, "call onWindowFocusChanged hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		
		// Puts the left edge of the mode label at screen center. For example, a 1080 screen and a
		// 200 wide label give 440.
		leftContainer.getLayoutParams().width=screenWidth/2 - takePicText.getWidth()/2;
		// A new width takes a layout pass; without it the strip stays too short to scroll.
		leftContainer.requestLayout();
		rightContainer.invalidate();
		
		
		// On focus gain the mode starts its camera preview and the surface is shown 200 ms later.
		// On focus loss the surface is hidden before the preview stops. The skip branch returns
		// before the video scroll step below.
		if (hasFocus) {
			if(!skipNextFocus){
				captureMode.startPreview();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						showPreview();
					}
				}, 200);
			}else {
				skipNextFocus=!skipNextFocus;
				return;
			}
		} else {
		  if (!skipNextFocus) {
				hidePreview();
				captureMode.stopPreview();
			}
		}

		// In video mode the label turns white and the strip scrolls to its video position; the
		// scroll is posted so it runs after the layout pass.
		if (!captureMode.isPhotoMode()) {
			takePicText.setTextColor(getResources().getColor(R.color.white));
			scrollView.post(new Runnable() {
				
				@Override
				public void run() {
					 scrollView.scrollTo(screenWidth, 0);  
				}
			});
		}
	}

	final void showPreview() {
		if (previewSurface.getVisibility() != View.VISIBLE) {
			previewSurface.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also hides the focus ring so it does not stay over a hidden preview.
	 */
	final void hidePreview() {
		if (previewSurface.getVisibility() != View.GONE) {
			previewSurface.setVisibility(View.GONE);
		}
		if (focusView.getVisibility() != View.INVISIBLE) {
			focusView.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// The default back behaviour runs only when the mode's handleBack returns false.
		if (!captureMode.handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
    int id = v.getId();
    // Any click other than delete clears part selection, so a delete needs two delete taps in a
    // row. The loop also covers marked parts other than the current one.
    if (id != R.id.camera_bottom_left_delete) {
      // any other click clears the pending delete selection
      if (videoSession != null) {
        VideoPart videoPart = videoSession.getCurrentPart();
        if (videoPart != null && videoPart.selected) {
          videoPart.selected = false;
          deleteButton.setChecked(false);
          if (progressView != null)
            progressView.invalidate();
        }
      }
      if (videoSession != null && videoSession.getParts().size() > 0) {
        for (int i = 0; i < videoSession.getParts().size(); i++) {
          VideoPart part = videoSession.getPart(i);
          if (part != null && part.selected)
            part.selected = false;
        }
        deleteButton.setChecked(false);
        if (progressView != null)
          progressView.invalidate();
      }
      
    }

		if (id == R.id.camera_bottom_left_cancel) {
			// The return value is ignored here, unlike in onBackPressed.
			captureMode.handleBack();
			
		} else if (id == R.id.camera_bottom_right_next) {
			captureMode.onNextClick();

		} else if (id == R.id.camera_bottom_left_delete) {
			captureMode.deleteSelected();

		} else if (id == R.id.camera_bottom_right_album) {
			captureMode.exitToAlbum();

		} else if (id == R.id.camera_bottom_middle) {
			if (pictureController != null && !savingPicture) {
				savingPicture = true;
				pictureController.takePicture(this);
			}

		} else if (id == R.id.camera_flash) {
			captureMode.toggleFlash();

		} else if (id == R.id.camera_switch) {
			switchCamera();

		}else if(id==R.id.takePicTextView){
			// Only switches from video to photo mode; in photo mode a tap on the label does
			// nothing.
			if(!captureMode.isPhotoMode()){
				takePicText.setTextColor(skinManager.getColor(R.color.navigationbar_text_color));
				scrollView.smoothScrollTo(0,0);
				captureMode.switchMode();
			}
		}
	}

	private void switchCamera() {
		// Posted, so the camera change runs after the click handler returns; applyCaptureType
		// reads the flipped flag through getCaptureType.
		handler.post(new Runnable() {
			@Override
			public void run() {
				useBackCamera = !useBackCamera;
				captureMode.applyCaptureType();
			}
		});
	}

	/**
	 * Defaults to the camera-occupied message. An error text containing "permission" in any letter
	 * case picks the permission-denied message instead.
	 */
	private void showErrorDialog(String errorMsg) {
		String errorStr = getString(R.string.wrong_with_camera_occupied);
		if (!TextUtils.isEmpty(errorMsg)) {
			if (errorMsg.toLowerCase().contains("permission"))
				errorStr = getString(R.string.wrong_with_camera_permission_denied);
		}

	    DialogUtils.DialogBuilder builder = DialogUtils.DialogBuilder.newBuilder(this,
	        new DialogInterface.OnClickListener() {
          
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	            finish();
	          }
	        });
		// The dialog cannot be cancelled, so its button, which finishes the screen, is the only
		// way out.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.wrong_with_camera_title));
		builder.setMessage(errorStr);
    builder.setPositiveButton(getString(R.string.special_follow_button_text));
    
		errorDialog = builder.create();
		if (!errorDialog.isShowing())
			errorDialog.show();
	}

	private void dismissErrorDialog() {
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the give-up id is built and any other id yields null. The positive button discards
		// the recorded session and closes; the negative button only dismisses the dialog.
		if (id == DIALOG_VIDEO_GIVE_UP) {
      dialog = DialogUtils.DialogBuilder.newBuilder(this,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                if (videoSession != null) {
                  videoSession.discard();
                }
                finish();
              }
            }
          }).setMessage(getString(R.string.video_give_up_hint)).setPositiveButton(getString(R.string.ok)).setNegativeButton(getString(R.string.cancel))
					.create();
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.debug(LOG_TAG, "call onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.debug(LOG_TAG, "call onRestoreInstanceState (savedInstanceState == null) ?" + (savedInstanceState == null));
	}

	private void logLoadInstanceState(Bundle savedInstanceState) {
		Logger.debug(LOG_TAG, "call loadInstanceState (savedInstanceState == null) ?" + (savedInstanceState == null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the player is handled: the session is discarded and the player's
		// data becomes this screen's result. Other results leave the camera open.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case ACTIVITY_SHOW_VIDEO_CAPTURE:
				if (videoSession != null) {
					videoSession.discard();
				}
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Operations whose behaviour differs between photo and video capture; the activity calls only
	 * these.
	 */
	private interface CaptureMode {
		void updateControls();
		
		void focusAt(MotionEvent event);

		void startPreview();

		void stopPreview();

		void switchMode();

		boolean handleBack();

		void deleteSelected();

		void exitToAlbum();

		void onNextClick();

		void applyCaptureType();

		void toggleFlash();

		void completeCapture();

		boolean isPhotoMode();

		CaptureType getCaptureType();

	}

	private class PictureCaptureMode implements CaptureMode {

		@Override
		public void updateControls() {
			shutterButton.setOnTouchListener(null);
      scrollView.setVisibility(View.VISIBLE);
      dropPointView.setVisibility(View.VISIBLE);
      shutterButton.setOnClickListener(CameraActivity.this);
      shutterButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_camera_background_selector));
      if (progressView.getVisibility() != View.INVISIBLE) {
        progressView.setVisibility(View.INVISIBLE);
      }

      if (cancelButton.getVisibility() != View.VISIBLE) {
        cancelButton.setVisibility(View.VISIBLE);
      }

      if (deleteButton.getVisibility() != View.GONE) {
        deleteButton.setVisibility(View.GONE);
      }

      if (albumButton.getVisibility() != View.VISIBLE) {
        albumButton.setVisibility(View.VISIBLE);
      }

      if (nextButton.getVisibility() != View.GONE) {
        nextButton.setVisibility(View.GONE);
      }

      flashButton.setBackgroundDrawable(skinManager.getDrawable(flashMode.drawableRes));
		}

		@Override
		public void startPreview() {
			// The first call creates and starts the controller. Later calls attach the current
			// surface holder again before restarting.
			if (pictureController == null) {
				initPictureController();
			} else {
				pictureController.setSurfaceHolder(previewSurface.getHolder());
				pictureController.start();
			}
		}

		@Override
		public void stopPreview() {
			if (pictureController != null)
				pictureController.stop();
		}

		@Override
		public void switchMode() {
			// With animation, an overlay fades in over 200 ms and the swap to video mode happens
			// when the fade ends, with the overlay covering the preview meanwhile. Without
			// animation, the picture controller is released and the swap happens at once.
			if (supportsCaptureAnimation()) {
				final AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
				fadeInAnimation.setDuration(200L);

				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// captureMode still points to this photo mode here, so this stops the
						// picture preview before the field is replaced.
						captureMode.stopPreview();
						captureMode = createMode(4097);
						captureMode.startPreview();
						captureMode.updateControls();
						previewAnimation.setVisibility(View.GONE);
						focusView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				previewAnimation.clearAnimation();
				// A view left GONE by the last switch draws no animation, so it is shown first.
				previewAnimation.setVisibility(View.VISIBLE);
				previewAnimation.setAnimation(fadeInAnimation);
			} else {
				focusView.setVisibility(View.INVISIBLE);
        hidePreview();
        previewAnimation.setVisibility(View.GONE);

				// Resets the tracker to the capture type from its saved settings.
				CameraTracker.getInstance().setCaptureType(CameraTracker.getInstance().getSettings().getType());
				if (pictureController != null)
					pictureController.release();
				captureMode = createMode(4097);
                                captureMode.startPreview();
                                captureMode.updateControls();
				showPreview();

			}
		}

		/**
		 * Finishes and returns false, so onBackPressed also runs the default back handling.
		 */
		@Override
		public boolean handleBack() {
			finish();
			return false;
		}

		@Override
		public void deleteSelected() {
		}

		@Override
		public void exitToAlbum() {
			// Result code 36870 without data sends the caller to its album; the video mode adds a
			// flag to the same code.
			setResult(36870);
			finish();
		}

		@Override
		public void onNextClick() {
		}

		@Override
		public void applyCaptureType() {
			pictureController.setCaptureType(captureMode.getCaptureType());
		}

		@Override
		public void toggleFlash() {
			flashMode = flashMode.toggle(true); // instantly change the appearance of flash button
			flashButton.setBackgroundDrawable(skinManager.getDrawable(flashMode.drawableRes));
			pictureController.setFlashMode(flashMode);
		}

		@Override
		public void focusAt(MotionEvent event) {
			int halfWidth = focusView.getWidth() / 2;
			int halfHeight = focusView.getHeight() / 2;

			// Centers the ring on the touch point. For example, a ring 100 wide and tall touched
			// at (300,400) is laid out from (250,350) to (350,450).
			focusView.layout((int) (event.getX() - halfWidth), (int) (event.getY() - halfHeight), (int) (event.getX() + halfWidth), (int) (event.getY() + halfHeight));
			focusView.setVisibility(View.VISIBLE);
			// The ring width and surface size go along so the controller can relate the touch
			// point to the preview.
			pictureController.focus(event, focusView.getWidth(), previewSurface.getWidth(), previewSurface.getHeight());
		}

		@Override
		public void completeCapture() {
			// The output URI goes back both as an extra and as the intent data, with media type 1.
			Intent intent = new Intent();
			intent.putExtra("default_show_capture_media_type", 1);
			intent.putExtra("out_put_uri", outputUri);
			intent.setData(outputUri);
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public boolean isPhotoMode() {
			return true;
		}

		@Override
		public CaptureType getCaptureType() {
			return useBackCamera ? CaptureType.CAPTURE_PIC_BACK : CaptureType.CAPTURE_PIC_FRONT;
		}

	}

	private class VideoCaptureMode implements CaptureMode {

		@Override
		public void updateControls() {
			shutterButton.setOnTouchListener(CameraActivity.this.shutterTouchListener);
			if (recording) {
				shutterButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_video_background_highlighted));
			} else {
				shutterButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.camera_video_background));
			}
			if (progressView.getVisibility() != View.VISIBLE) {
				progressView.setVisibility(View.VISIBLE);
			}
			
			progressView.invalidate();
			// Called for its side effect of recoloring the Next button.
			getRecordedDuration();
			// Once a part exists, the mode strip is hidden so the mode cannot change. Delete and
			// next replace cancel and album; with no parts the layout matches photo mode.
			if (videoSession != null && videoSession.getParts().size() > 0) {
				scrollView.setVisibility(View.GONE);
				dropPointView.setVisibility(View.GONE);
				if (cancelButton.getVisibility() != View.GONE) {
					cancelButton.setVisibility(View.GONE);
				}
				if (deleteButton.getVisibility() != View.VISIBLE) {
					deleteButton.setVisibility(View.VISIBLE);
				}
				if (albumButton.getVisibility() != View.GONE) {
					albumButton.setVisibility(View.GONE);
				}
				if (nextButton.getVisibility() != View.VISIBLE) {
					nextButton.setVisibility(View.VISIBLE);
				}
			} else {
				scrollView.setVisibility(View.VISIBLE);
				dropPointView.setVisibility(View.VISIBLE);
				if (cancelButton.getVisibility() != View.VISIBLE) {
					cancelButton.setVisibility(View.VISIBLE);
				}
				if (deleteButton.getVisibility() != View.GONE) {
					deleteButton.setVisibility(View.GONE);
				}
				if (albumButton.getVisibility() != View.VISIBLE) {
					albumButton.setVisibility(View.VISIBLE);
				}
				if (nextButton.getVisibility() != View.GONE) {
					nextButton.setVisibility(View.GONE);
				}
			}
			// Parts cannot be deleted while a part is recording.
			deleteButton.setEnabled(!recording);
			flashButton.setBackgroundDrawable(skinManager.getDrawable(flashMode.drawableRes));
		}
	
		@Override
		public void startPreview() {
			// The first call creates the recorder and its session; later calls restart the preview
			// on the current surface.
			if (videoRecorder == null) {
				initVideoRecorder();
			} else {
				videoRecorder.setSurfaceHolder(previewSurface.getHolder());
				videoRecorder.startPreview();
			}
			getRecordedDuration();
		}

		@Override
		public void stopPreview() {
			if (videoRecorder != null) {
				videoRecorder.stopPreview();
			}
		}

		@Override
		public void switchMode() {
			// Mirrors the photo switch: the animated path swaps modes when the fade ends, and the
			// other path releases the recorder first.
			if (supportsCaptureAnimation()) {
				final AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
				fadeInAnimation.setDuration(200L);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						captureMode.stopPreview();
						captureMode = createMode(4096);
						captureMode.startPreview();
						captureMode.updateControls();
						previewAnimation.setVisibility(View.GONE);
						focusView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				previewAnimation.clearAnimation();
				// A view left GONE by the last switch draws no animation, so it is shown first.
				previewAnimation.setVisibility(View.VISIBLE);
				previewAnimation.setAnimation(fadeInAnimation);
			} else {
				focusView.setVisibility(View.INVISIBLE);
                hidePreview();
                previewAnimation.setVisibility(View.GONE);

				CameraTracker.getInstance().setCaptureType(CameraTracker.getInstance().getSettings().getType());
				if (videoRecorder != null)
					videoRecorder.release();
				captureMode = createMode(4096);
				captureMode.startPreview();
				captureMode.updateControls();
				showPreview();
			}
		}

		@Override
		public boolean handleBack() {
			// With delete checked, back only clears the selection and the screen stays. Otherwise
			// a session longer than 1 asks for confirmation, and a shorter or missing one is
			// discarded and the screen finishes, returning false.
			if (deleteButton.isChecked()) {
				if (hasSelectedParts()) {
					clearSelection();
				}
			} else {
				// show give up dialog
				if (videoSession != null && videoSession.getDuration() > 1) {
					CameraActivity.this.showDialog(DIALOG_VIDEO_GIVE_UP);
				} else {
					if (videoSession != null) {
						videoSession.discard();
					}
					CameraActivity.this.finish();
					return false;
				}
			}
			return true;
		}

		@Override
    public void deleteSelected() {
      // Two-tap delete: the first tap marks the current part and checks the button. The second tap
      // removes the current part and any other marked parts and unchecks it. updateControls then
      // restores the empty layout if no parts are left.
      if (videoSession != null && videoSession.getParts().size() > 0) {
        
        VideoPart videoPart = videoSession.getCurrentPart();
        if (videoPart != null) {
          if (videoPart.selected) {
            LinkedList<VideoPart> selected = new LinkedList<VideoPart>();
            for (VideoPart part : videoSession.getParts()) {
              if (part != null && part.selected) {
                part.selected = false;
                selected.add(part);
              }
            }
            videoPart.selected = false;

            videoSession.removePart(videoPart, true);
            if (selected != null && selected.size() != 0)
              videoSession.getParts().removeAll(selected);
            deleteButton.setChecked(false);
          } else {
            videoPart.selected = true;
            deleteButton.setChecked(true);
          }
        }

        if (progressView != null)
          progressView.invalidate();
        captureMode.updateControls();
      }
    }

		@Override
		public void exitToAlbum() {
			Intent data = new Intent();
			// Tells the caller to open its video folder.
			data.putExtra("is_default_show_video_dir", true);
			setResult(36870, data);
			finish();
		}

		@Override
		public void onNextClick() {
			int validDuration = getRecordedDuration();
			// A clip shorter than MIN_DURATION shows the guide instead of encoding.
			if (validDuration < ProgressView.MIN_DURATION) {
				showRecordHereGuide();
			} else {
				startEncoding();
			}
		}

		@Override
		public void applyCaptureType() {
			videoRecorder.setCaptureType(captureMode.getCaptureType());
		}

		@Override
		public void toggleFlash() {
			flashMode = flashMode.toggle(false); // instantly change the appearance of flash button
			flashButton.setBackgroundDrawable(skinManager.getDrawable(flashMode.drawableRes));
			videoRecorder.setFlashMode(flashMode);
		}

		@Override
		public void focusAt(MotionEvent event) {
			// Same ring placement as photo mode; the recorder receives the focus request.
			int halfWidth = focusView.getWidth() / 2;
			int halfHeight = focusView.getHeight() / 2;

			focusView.layout((int) (event.getX() - halfWidth), (int) (event.getY() - halfHeight), (int) (event.getX() + halfWidth), (int) (event.getY() + halfHeight));
			focusView.setVisibility(View.VISIBLE);
			videoRecorder.focus(event, focusView.getWidth(), previewSurface.getWidth(), previewSurface.getHeight());
		}

		@Override
		public void completeCapture() {
			// Builds an attachment from the session path and duration and stores a record through
			// DeviceUtils. If a step throws, the attachment keeps whatever fields were already
			// set, and the player is started anyway.
			VideoAttachment va = new VideoAttachment();
			try {
				Uri videoUri = Uri.fromFile(new File(videoSession.getPath()));
			  long duration = 0;
			  if (videoSession != null) {
			    duration = videoSession.getDuration();
			  }
			  DeviceUtils.saveVideoRecord(CameraActivity.this, videoSession.getPath(), duration);
				
				final File videoFile = new File(new URI(videoUri.toString()));
				va.setVideoPath(videoFile.getAbsolutePath());
				va.setDuration(duration);
				va.setCreateType("shooting");
			} catch (Exception e) {

      }

			Intent intent = new Intent(CameraActivity.this, LocalVideoPlayerActivity.class);
			intent.putExtra("video_play_attachment", va);
			intent.putExtra("is_from_square_camera", true);
			// Waits for the player's result; onActivityResult passes an OK result on and closes.
			startActivityForResult(intent, ACTIVITY_SHOW_VIDEO_CAPTURE);
		}

		@Override
		public boolean isPhotoMode() {
			return false;
		}

		@Override
		public CaptureType getCaptureType() {
			return useBackCamera ? CaptureType.CAPTURE_VIDEO_BACK : CaptureType.CAPTURE_VIDEO_FRONT;
		}

	}

	@Override
	public void onPictureTaken(byte[] pictureData, Camera camera) {
		// Saving runs on the task executor so file and EXIF writes stay off the main thread.
		TaskExecutor.getInstance().execute(new SavePictureTask(pictureData), TaskPriority.NORMAL, "default");
	}

	private void initPictureController() {
		// The callback and surface are set before start so the first preview has a target.
		pictureController = new PictureController(this);
		pictureController.setCaptureCallback(captureCallback);
		pictureController.setSurfaceHolder(previewSurface.getHolder());
		pictureController.start();
	}

	private void initVideoRecorder() {
		videoRecorder = new VideoRecorder(this);
		videoRecorder.setCaptureCallback(captureCallback);
		videoRecorder.setVideoBitrate(videoBitrate);
		videoRecorder.setSurfaceHolder(previewSurface.getHolder());

		// The current time in milliseconds names the session, and its cache path is the video
		// cache directory plus that name.
		String videoName = String.valueOf(System.currentTimeMillis());
		videoSession = videoRecorder.createSession(videoName, VIDEO_CACHE_DIR + videoName, CAMERA_PHOTO_DIR);
		// Without a session, recording and canRecord cannot work, so the screen logs and closes.
		if (videoSession != null) {
			videoRecorder.startPreview();
			progressView.setData(videoSession);
		} else {
			Logger.error(LOG_TAG, "\u521d\u59cb\u5316\u89c6\u9891\u5b58\u50a8\u8def\u5f84\u5931\u8d25");
			finish();
		}
	}

	private class SavePictureTask extends BackgroundTask<Void, Void, Boolean> {

		private byte[] pictureData = null;

		public SavePictureTask(byte[] pictureData) {
			this.pictureData = pictureData;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// False when the picture could not be written: onPostExecute then shows the failure
			// and returns no URI.
			try {
				File file = new File(new URI(outputUri.toString()));
				// The file is created before writing. The orientation is mapped through the
				// controller's camera, and EXIF gets the camera info and the last location, which
				// may be null.
				file.createNewFile();
				CameraUtils.writeBytes(file, pictureData);
				int realOrientation = pictureController.getPictureOrientation(orientation);
				Logger.debug(LOG_TAG, "SavePicTask doInBackground orientation = " + realOrientation);
				CameraUtils.writeExif(file, realOrientation, pictureController.getCameraInfo(), locationInfo);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first so the shutter works again on either outcome; a failure restarts the
			// preview for another try.
			savingPicture = false;
			if (result) {
				captureMode.completeCapture();
			} else {
				Toast.makeText(CameraActivity.this, R.string.picture_saving_failed, Toast.LENGTH_SHORT).show();
				captureMode.startPreview();
			}
		}
	}

	final void startEncoding() {
		Logger.debug(LOG_TAG, "startEncoding");
		// Encoding starts only while the screen is not finishing, a recorder and session exist,
		// and no encode is already running.
		if (!isFinishing() && videoRecorder != null && videoSession != null && !encoding) {
			encoding = true;
			videoGenerateTask = new VideoGenerateTask();
			TaskExecutor.getInstance().execute(videoGenerateTask, TaskPriority.NORMAL, "default");
		}
	}

  protected void showProgress(boolean cancelable) {
    // Built once and reused. The cancel listener does nothing, so cancelling hides the dialog
    // without stopping the task.
    if (progressDialog == null) {
      progressDialog = ScreenUtils.createLoadingDialog(R.string.handling, this, 1);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	        @Override
	        public void onCancel(DialogInterface dialog) {
	        }
	      });
    }

    progressDialog.setCancelable(cancelable);
    progressDialog.show();
  }

	/**
	 * Uses cancel, so the empty cancel listener runs rather than only a dismiss.
	 */
	protected void hideProgress() {
		if (progressDialog != null)
			progressDialog.cancel();
	}

	/**
	 * The recorder's generate result counts as success only when it is 0; a missing recorder gives
	 * -1 and the failure toast.
	 */
	private class VideoGenerateTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int status = -1;
			if (videoRecorder != null) {
				status = videoRecorder.generate();
			}
			return status == 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the flag lets Next start a new encode.
			encoding = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideProgress();
			if (result) {
				captureMode.completeCapture();
			} else {
			  Toast.makeText(CameraActivity.this, R.string.video_generating_failed, Toast.LENGTH_SHORT).show();
			}
			encoding = false;
		}
	}

	final void startRecording() {
    recording = true;
		if (videoRecorder != null) {
			videoRecorder.start();
		}
		if (handler != null) {
      progressView.startProgress();
			handler.sendEmptyMessage(MSG_VIDEO_START);
			// The timeout is the time left under MAX_DURATION. For example, a limit of 10000 with
			// 4000 recorded sends the message after 6000 ms.
			handler.sendEmptyMessageDelayed(MSG_VIDEO_TIMEOUT, ProgressView.MAX_DURATION - videoSession.getDuration());
		}

		// Removing the pending message first leaves at most one hide-focus message queued.
		handler.removeMessages(MSG_HIDE_FOCUS);
		handler.sendEmptyMessage(MSG_HIDE_FOCUS); // hide focus view
		captureMode.updateControls();
	}

	final void stopRecording() {
		recording = false;
		progressView.stopProgress();
		if (videoRecorder != null) {
			videoRecorder.stop();
		}
	  // The guide reappears only if it was shown before and the clip is still under MIN_DURATION.
	  if (AlbumTipBase.isShown(this, "record_here_guide") && videoSession.getDuration()<ProgressView.MIN_DURATION) {
	    showRecordHereGuide();
	  }
    // Removes the timeout so it cannot fire for a part that is already stopped.
    handler.removeMessages(MSG_VIDEO_TIMEOUT);
		captureMode.updateControls();
		hasRecorded = true;
		
	}

	/**
	 * Checks the current part first, then every part in the session; false when there is no
	 * session.
	 */
	final boolean hasSelectedParts() {
		if (videoSession != null) {
			VideoPart selPart = videoSession.getCurrentPart();
			if (selPart != null && selPart.selected) {
				return true;
			}
			for (int i = 0; i < videoSession.getParts().size(); i++) {
				selPart = videoSession.getPart(i);
				if (selPart != null && selPart.selected) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unmarks the current part and every part in the session, unchecking delete and redrawing
	 * progress for each one it changes.
	 */
	final void clearSelection() {
		if (videoSession != null) {
			VideoPart videoPart = videoSession.getCurrentPart();
			if (videoPart != null && videoPart.selected) {
				videoPart.selected = false;
				deleteButton.setChecked(false);
				if (progressView != null)
					progressView.invalidate();
			}
			for (int i = 0; i < videoSession.getParts().size(); i++) {
				videoPart = videoSession.getPart(i);
				if (videoPart != null && videoPart.selected) {
					videoPart.selected = false;
					deleteButton.setChecked(false);
					if (progressView != null)
						progressView.invalidate();
				}
			}
		}
	}

	final int getRecordedDuration() {
		int duration = 0;
		// Returns 0 while finishing or with no session. Next gets the enabled color only when the
		// duration is strictly above MIN_DURATION.
		if (!isFinishing() && videoSession != null) {
			duration = videoSession.getDuration();
			// the next button is only enabled once the recording is long enough
			if (duration > ProgressView.MIN_DURATION) {
				nextButton.setTextColor(skinManager.getColor(R.color.title_navagationtextcolor));
			} else {
				nextButton.setTextColor(skinManager.getColor(R.color.navigationbar_button_disabled_text_color));
			}
		}
		return duration;
	}


	@Override
	public void onBottom() {
      Logger.debug("liujin", "onBottom>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Edge callback that switches from photo to video and scrolls the strip to its video
		// position; in video mode it does nothing.
		if (captureMode.isPhotoMode()) {
      takePicText.setTextColor(getResources().getColor(R.color.white));
      scrollView.smoothScrollTo(screenWidth, 0);
      captureMode.switchMode();

		}
	}

	@Override
	public void onTop() {
      Logger.debug("liujin", "onTop>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Edge callback that switches from video back to photo and scrolls the strip to 0; in
		// photo mode it does nothing.
		if (!captureMode.isPhotoMode()) {
      takePicText.setTextColor(skinManager.getColor(R.color.navigationbar_text_color));
      scrollView.smoothScrollTo(0,0);
      captureMode.switchMode();

		}
	}
	
	private boolean isFirstUseVideoCamera() {
	  // The preference defaults to false when it was never written.
	  return SharedPrefsHelper.getPrefs(this, "weibo_sp")
        .getBoolean("PREF_KEY_IS_FIRST_USE_VIDEO_CAMERA", false);
	}
	
	private boolean supportsCaptureAnimation() {
	  // An empty model string counts as supported; only one model name, compared in lower case,
	  // gets the instant switch.
	  return TextUtils.isEmpty(Build.MODEL) || !Build.MODEL.toLowerCase().equals("x909");
	}
	
	private class ThumbnailLoadTask extends BackgroundTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Builds an 80dp square thumbnail; a null result leaves the album button unchanged.
			return DeviceUtils.createThumbnail(CameraActivity.this, ScreenUtils.dpToPx(CameraActivity.this, 80.0F), ScreenUtils.dpToPx(CameraActivity.this, 80.0F));
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (albumButton != null && bitmap != null)
				albumButton.setImageBitmap(bitmap);
		}

	}
	
	  private class OrientationListener extends OrientationEventListener {

	    public OrientationListener(Context context) {
	      super(context, SensorManager.SENSOR_DELAY_NORMAL);
	      // Starts disabled so only onStart turns it on.
	      disable();
	    }

	    @Override
	    public void onOrientationChanged(int orientation) {
	      // Rounds to the nearest 90 degrees. For example, 310 gives 355/90 = 3, so 270, and 350
	      // gives 395/90 = 4, so 360 % 360 = 0. The unknown value -1 gives 44/90 = 0.
	      int newOrientation = ((orientation + 45) / 90 * 90) % 360;
	      if (newOrientation != CameraActivity.this.orientation) {
	        int oldOrientation = CameraActivity.this.orientation;
	        int diff = Math.abs(newOrientation - oldOrientation);

	        if (diff > 180) {
	          if (newOrientation > oldOrientation) {
	            oldOrientation += 360;
	          } else {
	            oldOrientation -= 360;
	          }
	        }

	        CameraActivity.this.orientation = newOrientation;
	      }
	    }
	  }

	private void showRecordHereGuide() {
		// The tip is built once and shown only if it is not already showing. It is marked shown
		// before the attempt, and an exception from show is printed and ignored.
		if(recordGuide==null || !recordGuide.isShowing()){
			if(recordGuide==null){
				recordGuide=new VideoThreeSecondTip(this);
				recordGuide.setDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
					}
				});
			}
			AlbumTipBase.markShown(this, "record_here_guide");
			//将引导页显示到整个activity上面
			try{
				recordGuide.show(this,getWindow().getDecorView().findViewById(android.R.id.content));
			}catch (Exception e){
				e.printStackTrace();
			}
			

		}
		
	}


}
