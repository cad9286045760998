/*
 * Runs a full-screen camera screen that previews, focuses, takes JPEG pictures and records short
 * videos through the android.hardware.Camera API. onCreate opens the camera on one worker thread
 * and starts the preview on another while it inflates the layout, and waits for each before it
 * builds the settings indicators from the parameters they read. Camera settings go through
 * applyParameters, chosen by the UPDATE_PARAM bit flags, and applyPendingChanges either applies
 * them at once or defers them through MainHandler message 4. cameraState goes to 1 in
 * startPreview, to 2 while autoFocus runs and to 3 once takePicture is accepted, and the nested
 * callbacks bring it back to 1. onPause stops the preview and releases the camera, which leaves
 * state 0 so onResume opens it again. Hooks such as onPictureTaken, onPreviewFrame and onPickImage
 * do nothing or return defaults in this class.
 */
package com.pelrofen.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camera.CameraParametersUtil.VideoProfile;
import com.pelrofen.camera.ui.IndicatorControlContainer;
import com.pelrofen.camera.ui.Rotatable;
import com.pelrofen.camera.RotateImageView;
import com.pelrofen.camera.ui.RotateTextView;
import com.pelrofen.camera.ui.ViewRegistry;
import com.pelrofen.camera.ui.ZoomControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener, FocusListener,
		ShutterButtonListener, ShutterLongPressListener, SwitchListener, CaptureHost, IndicatorListener {

	/**
	 * Bit flags for applyParameters, ORed into pendingActions; for example a zoom change followed
	 * by a preference change leaves 2 | 4 = 6, and startPreview passes -1 so every bit is set.
	 */
	private static final int UPDATE_PARAM_INITIALIZE = 1;
	private static final int UPDATE_PARAM_ZOOM = 2;
	private static final int UPDATE_PARAM_PREFERENCE = 4;

	long pictureStartTime;
	long shutterCallbackTime;
	long rawPictureCallbackTime;
	long sceneStartTime;
	boolean captureActive;
	boolean autoFocusSupported;
	private boolean meteringSupported;
	private boolean autoExposureLockSupported;
	private boolean autoWhiteBalanceLockSupported;
	CameraPreferences preferences;
	CaptureOverlay overlay;
	Camera.Parameters parameters;
	private Camera.Parameters initialParameters;
	private ContentProviderClient mediaClient;
	private String sceneMode;
	ContentResolver contentResolver;
	FocusManager focusManager;
	ShutterButton shutterButton;
	IndicatorControlContainer indicatorContainer;
	protected Camera camera;
	private OnScreenHint onScreenHint;
	MediaRecorder mediaRecorder;
	Uri saveUri;
	RotateTextView backLabel;
	RotateTextView nextLabel;
	RotateTextView recaptureLabel;
	RotateTextView doneLabel;
	RelativeLayout patchLayout;
	RotateTextView cancelLabel;
	Bitmap previewBitmap;
	ImageView showImageView;
	AlertDialog errorDialog;
	RotateImageView pickImageView;
	int displayRotation;
	CountDownTimer videoTimer;
	private PreferenceGroup preferenceGroup;
	int displayOrientation;
	PreviewFrameLayout previewFrame;
	View cameraPreview;
	ZoomControl zoomControl;
	View focusIndicator;
	RotateTextView batchNumLabel;
	RotateTextView batchDoneLabel;
	/**
	 * UPDATE_PARAM bits collected by applyPendingChanges until applyParameters runs; reset to 0
	 * after they are applied or when no camera is open.
	 */
	private int pendingActions;
	int zoomValue;
	int maxZoom;
	/**
	 * Set to -1 by resetTargetZoom when the camera reports that a smooth zoom has stopped.
	 */
	int targetZoomValue;
	private String[] firstIndicators;
	private String[] secondIndicators;
	public long captureTime;
	public int pictureCount;
	RotateTextView videoLengthText;
	Bitmap thumbnail;
	ReviewResult reviewResult;
	public long pauseStartTime;
	public long resumeTime;
	public long previewStartTime;
	public long lastPauseTime;
	public long lastCaptureTime;
	public long lastTapTime;
	SurfaceHolder surfaceHolder;
	boolean previewReady;
	CaptureOrientationListener orientationListener;
	/**
	 * Pictures that still fit, as computed by updateStorageHint; -1, -2 and -3 pass through as
	 * storage status codes, and any value of 0 or below blocks the shutter.
	 */
	private long remainingPictures;
	long focusStartTime;
	boolean cameraOpenFailed = false;
	boolean cameraSetupFailed = false;
	boolean paused = false;
	/**
	 * True when a click came in during a capture; startPreview then posts restartPreviewRunnable
	 * so the click is replayed once the preview runs again.
	 */
	private boolean shutterPressed = false;
	// 0 = preview stopped, 1 = idle, 2 = focusing, 3 = taking a picture
	int cameraState = 0;
	private boolean continuousFocusSupported = true;
	private final CameraErrorCallback cameraErrorCallback = new CameraErrorCallback(this);
	private FocusCallback autoFocusCallback = new FocusCallback(this, (byte) 0);
	private final CaptureShutterCallback pictureCallback = new CaptureShutterCallback(this, (byte) 0);
	final CapturePreviewCallback previewCallback;
	/**
	 * Device orientation in degrees as rounded by CaptureOrientationListener; -1 until the first
	 * reading arrives.
	 */
	int recordOrientation;
	final Handler messageHandler;
	private int batchCounter;
	private boolean receiverRegistered;
	/**
	 * Set to 2 by setZoomState and back to 0 when the camera reports that a smooth zoom stopped.
	 */
	int zoomState;
	private final ZoomChangeProxy zoomListener;
	private boolean showPickImageFlag;
	boolean showPickImage;
	private boolean allowNoSdcard;
	private boolean showZoom;
	private boolean showSecondLevelControl;
	boolean showSwitcher;
	/**
	 * 0 default, 1 image capture, 2 capture with preview frames, 3 video; chosen from the intent
	 * action in onCreate.
	 */
	int captureMode;
	boolean attachMode;
	boolean previewCallbackEnabled;
	int maxVideoLength;
	boolean recording;
	/**
	 * Review state read by onBackPressed, resetPatchCaptureMode, pauseCapture and capture; values
	 * of 0 and above show the back label on the review.
	 */
	int patchCaptureMode;
	boolean batchMode;
	private final BroadcastReceiver mediaReceiver;
	int cameraId;
	private Thread openCameraThread;
	private Thread startPreviewThread;
	/**
	 * Set by startPreview under the startPreviewThread monitor so that the wait loop in onCreate
	 * can end.
	 */
	private boolean previewNotified;
	private Runnable restartPreviewRunnable;
	/**
	 * Last angle given to setOrientation while batchDoneLabel did not exist yet; capture applies
	 * it once it finds that label.
	 */
	int uiOrientation;
	Runnable focusTimeoutRunnable;
	private boolean batchCapture;
	private Runnable delayedRunnable;
	/**
	 * Rotatable views added through addOverlayView and addControlView; setOrientation,
	 * setControlsVisible and setUiEnabled walk this list.
	 */
	ArrayList overlayViews;
	private int batchCount;

	/**
	 * Only builds helpers and thread objects; openCameraThread is started in onCreate and
	 * startPreviewThread after the camera opened, and the cameraId set here is replaced by the
	 * stored preference in onCreate.
	 */
	public CaptureActivity() {
		new PreviewListener(this, (byte) 0);
		new CaptureListener(this, (byte) 0);
		previewCallback = new CapturePreviewCallback(this, (byte) 0);
		recordOrientation = -1;
		messageHandler = new MainHandler(this, (byte) 0);
		batchCounter = 0;
		receiverRegistered = false;
		zoomState = 0;
		zoomListener = new ZoomChangeProxy(this, (byte) 0);
		showPickImageFlag = false;
		showPickImage = false;
		allowNoSdcard = false;
		showZoom = true;
		showSecondLevelControl = true;
		showSwitcher = false;
		captureMode = 0;
		attachMode = false;
		previewCallbackEnabled = false;
		maxVideoLength = -1;
		recording = false;
		patchCaptureMode = 0;
		batchMode = false;
		mediaReceiver = new MediaReceiver(this);
		cameraId = CameraUtil.getDefaultCameraId();
		openCameraThread = new Thread(new OpenCameraTask(this));
		startPreviewThread = new Thread(new StartPreviewTask(this));
		restartPreviewRunnable = new CaptureTask(this);
		uiOrientation = 0;
		focusTimeoutRunnable = new FocusTimeoutTask(this);
		batchCapture = false;
		delayedRunnable = new DelayedTask(this);
		overlayViews = new ArrayList<>();
		batchCount = 0;
	}

	static CaptureHost getHost(CaptureActivity activity) {
		return activity;
	}

	/**
	 * Run from the restore dialog's OK button. Zoom goes back to step 0 first, then the local
	 * preferences of the back and the front camera are each cleared by pointing CameraPreferences
	 * at that camera in turn.
	 */
	static void restorePreferences(CaptureActivity activity) {
		if (CameraParametersUtil.isZoomSupported(activity.parameters)) {
			activity.zoomValue = 0;
			activity.applyPendingChanges(UPDATE_PARAM_ZOOM);
			activity.zoomControl.setZoomIndex(0);
		}
		if (activity.indicatorContainer != null) {
			activity.indicatorContainer.dismissSettingPopup();
			CameraPreferences preferences = activity.preferences;
			Camera.Parameters parameters = activity.parameters;
			int preferredCameraId = CameraSettings.readPreferredCameraId(preferences);
			int backCameraId = CameraHolder.instance().getBackCameraId();
			if (backCameraId != -1) {
				preferences.setLocalId(activity, backCameraId);
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.commit();
			}
			int frontCameraId = CameraHolder.instance().getFrontCameraId();
			if (frontCameraId != -1) {
				preferences.setLocalId(activity, frontCameraId);
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.commit();
			}
			// The local store is pointed back at the camera in use before upgrading and writing,
			// so the camera id and picture size land in that camera's preferences.
			preferences.setLocalId(activity, preferredCameraId);
			CameraSettings.upgradeGlobalPreferences(preferences.getGlobal());
			CameraSettings.upgradeLocalPreferences(preferences.getLocal());
			CameraSettings.initialCameraPictureSize(activity, parameters);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_camera_id_key", Integer.toString(preferredCameraId));
			editor.commit();
			activity.indicatorContainer.reloadPreferences();
			// The camera id is unchanged, so this queues the cleared preferences through
			// applyPendingChanges instead of restarting the activity.
			activity.onSharedPreferenceChanged();
		}
	}

	/**
	 * Passing 0 adds no bits: the bits already pending are applied if isBusy is now true, or
	 * another message 4 is queued one second later.
	 */
	static void flushPendingChanges(CaptureActivity activity, int actions) {
		activity.applyPendingChanges(0);
	}

	/**
	 * The flag is read by onCreate after openCameraThread has been joined, which then shows the
	 * error dialog and finishes.
	 */
	static boolean setCameraOpenFailed(CaptureActivity activity, boolean failed) {
		activity.cameraOpenFailed = true;
		return true;
	}

	static byte[] passData(CaptureActivity activity, byte[] data) {
		return data;
	}

	/**
	 * Runs from MainHandler message 2 once a surface exists; previewReady keeps it to a single
	 * run, and later resumes use initializeSecondTime instead.
	 */
	static void initializeFirstTime(CaptureActivity activity) {
		if (!activity.previewReady) {
			activity.orientationListener = new CaptureOrientationListener(activity, activity);
			activity.orientationListener.enable();
			activity.acquireMediaClient();
			activity.updateStorageHint();
			activity.contentResolver = activity.getContentResolver();
			CheckBox recordButton = (CheckBox) activity.findViewById(R.id.record_button);
			if (recordButton != null) {
				recordButton.setOnCheckedChangeListener(new RecordCheckedListener(activity));
			}
			// Long press is registered but switched off, so only click and focus events reach this
			// activity from the button until it is enabled.
			activity.shutterButton = (ShutterButton) activity.findViewById(R.id.shutter_button);
			if (activity.shutterButton != null) {
				activity.shutterButton.setOnShutterButtonListener(activity);
				activity.shutterButton.setOnShutterButtonLongPressListener(activity);
				activity.shutterButton.setLongPressEnabled(false);
				if (activity.getIntent().getBooleanExtra("EXTRA_SHOW_SHUTTERBUTTON", true)) {
					activity.shutterButton.setVisibility(View.VISIBLE);
				} else {
					activity.shutterButton.setVisibility(View.INVISIBLE);
				}
			}
			Switcher switcher = (Switcher) activity.findViewById(R.id.mode_switcher);
			// The batch switch is only shown and wired in mode 2, the capture with preview frames,
			// and only when the intent asked for it.
			if (activity.captureMode == 2 && activity.showSwitcher) {
				switcher.setVisibility(View.VISIBLE);
				switcher.setSwitchListener(activity);
			}
			activity.pickImageView = (RotateImageView) activity.findViewById(R.id.riv_pick_image);
			CameraUtil.logD("CaptureActivity",
					"mCaptureMode:" + activity.captureMode + "show_patch_switcher:" + activity.showSwitcher
					+ " show_pick_image:" + activity.showPickImage);
			if (activity.captureMode == 2 && (activity.showSwitcher || activity.showPickImage)) {
				activity.pickImageView.setVisibility(View.VISIBLE);
				activity.pickImageView.setOnClickListener(new PickImageClickListener(activity));
			}
			activity.cameraPreview = activity.findViewById(R.id.camera_preview);
			activity.cameraPreview.setOnTouchListener(activity);
			activity.focusIndicator = activity.findViewById(R.id.focus_indicator_rotate_layout);
			// The focus indicator and the preview view must be looked up before this call, since
			// FocusManager is given both.
			activity.focusManager.initializeViews(activity.focusIndicator, activity.cameraPreview, activity, false,
					activity.displayOrientation);
			activity.focusManager.initializeSoundPlayer(activity.getResources().openRawResourceFd(R.raw.focus_complete));
			activity.overlay = new CaptureOverlay(activity);
			activity.getWindow();
			activity.getContentResolver();
			CameraUtil.prepare();
			activity.registerMediaReceiver();
			activity.initializeZoom();
			// The tap-to-focus hint is posted one second later only while its preference is still
			// true; message 6 then writes false.
			if (activity.autoFocusSupported
					&& activity.preferences.getBoolean("pref_tap_to_focus_prompt_shown_key", true)) {
				activity.messageHandler.sendEmptyMessageDelayed(6, 1000L);
			}
			// From here on onResume and surfaceChanged call initializeSecondTime instead of
			// posting message 2.
			activity.previewReady = true;
			activity.backLabel = (RotateTextView) activity.findViewById(R.id.label_capture_back);
			activity.nextLabel = (RotateTextView) activity.findViewById(R.id.label_next);
			activity.recaptureLabel = (RotateTextView) activity.findViewById(R.id.label_recapture);
			activity.doneLabel = (RotateTextView) activity.findViewById(R.id.label_done);
			activity.cancelLabel = (RotateTextView) activity.findViewById(R.id.label_cancel);
			activity.showImageView = (ImageView) activity.findViewById(R.id.show_image_view);
			activity.patchLayout = (RelativeLayout) activity.findViewById(R.id.layout_patch_operation);
			// All four labels are used together whenever the next label is found in the layout.
			if (activity.nextLabel != null) {
				activity.nextLabel.setOnClickListener(new NextClickListener(activity));
				activity.cancelLabel.setOnClickListener(new CancelClickListener(activity));
				activity.backLabel.setOnClickListener(new BackClickListener(activity));
				activity.recaptureLabel.setOnClickListener(new RecaptureClickListener(activity));
			}
			Intent intent = activity.getIntent();
			// The simulated-card extra hides the pick image button, the switcher and the settings
			// indicators.
			if (intent != null && intent.getBooleanExtra("EXTRA_SHOW_SIMULATE_CARD", false)) {
				activity.pickImageView.setVisibility(View.GONE);
				switcher.setVisibility(View.GONE);
				activity.indicatorContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Zoom bar moves are ignored while paused; otherwise they are queued as a zoom update.
	 */
	static void onZoomValueChanged(CaptureActivity activity, int zoom) {
		if (!activity.paused) {
			activity.zoomValue = zoom;
			activity.applyPendingChanges(UPDATE_PARAM_ZOOM);
		}
	}

	static boolean setCameraSetupFailed(CaptureActivity activity, boolean failed) {
		activity.cameraSetupFailed = true;
		return true;
	}

	static int resetTargetZoom(CaptureActivity activity, int value) {
		activity.targetZoomValue = -1;
		return -1;
	}

	static void enableUi(CaptureActivity activity, boolean enabled) {
		activity.setUiEnabled(true);
	}

	static int setZoomState(CaptureActivity activity, int state) {
		activity.zoomState = 2;
		return 2;
	}

	static void refreshDisplayRotation(CaptureActivity activity) {
		activity.updateDisplayRotation();
	}

	static boolean enablePreviewCallback(CaptureActivity activity, boolean enabled) {
		activity.previewCallbackEnabled = true;
		return true;
	}

	/**
	 * Turns each rotatable control to the given degrees, with null checks because several of these
	 * views exist only in some layouts or modes.
	 */
	static void setOrientation(CaptureActivity activity, int orientation) {
		if (activity.indicatorContainer != null) {
			activity.indicatorContainer.setOrientation(orientation);
		}
		if (activity.zoomControl != null) {
			activity.zoomControl.setOrientation(orientation);
		}
		// Without the batch done label the angle is saved in uiOrientation, and capture applies it
		// when it shows that label.
		if (activity.batchDoneLabel != null) {
			activity.batchDoneLabel.setOrientation(orientation);
		} else {
			activity.uiOrientation = orientation;
		}
		if (activity.batchNumLabel != null) {
			activity.batchNumLabel.setOrientation(orientation);
		}
		if (activity.videoLengthText != null) {
			activity.videoLengthText.setOrientation(orientation);
		}
		for (Rotatable view : (ArrayList<Rotatable>) activity.overlayViews) {
			view.setOrientation(orientation);
		}
		if (activity.nextLabel != null) {
			activity.nextLabel.setOrientation(orientation);
		}
		if (activity.recaptureLabel != null) {
			activity.recaptureLabel.setOrientation(orientation);
		}
		if (activity.cancelLabel != null) {
			activity.cancelLabel.setOrientation(orientation);
		}
		if (activity.pickImageView != null) {
			activity.pickImageView.setOrientation(orientation);
		}
		// On tablet layouts the shutter button keeps its orientation.
		if (!activity.getResources().getBoolean(R.bool.config_is_tablet) && activity.shutterButton != null) {
			activity.shutterButton.setOrientation(orientation);
		}
	}

	static void ignoreOrientation(CaptureActivity activity) {}

	static void restartPreview(CaptureActivity activity) {
		activity.startPreview(true);
	}

	/**
	 * Builds, prepares and starts a MediaRecorder on the open camera, then starts the countdown.
	 * The camera is unlocked before setCamera so the recorder can use it, and the calls keep the
	 * order MediaRecorder requires: sources, then output format, then encoders, file and sizes,
	 * then prepare and start.
	 */
	static void startVideoRecording(CaptureActivity activity) {
		try {
			// Any running focus is cancelled first so the camera is idle when the recorder takes
			// it.
			activity.cancelAutoFocus();
			MediaRecorder recorder = new MediaRecorder();
			activity.camera.unlock();
			recorder.setCamera(activity.camera);
			activity.mediaRecorder = recorder;
			// The default video encoder is used for the one model checked here, H.264 otherwise.
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			if (Build.MODEL.equals("U8860")) {
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			} else {
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}
			CameraUtil.logD("CaptureActivity", "captureVideo mSaveUri is " + activity.saveUri);
			String path;
			// The output goes to the URI from the intent's output extra; without one, a file named
			// after the current time in milliseconds under external storage is used, and saveUri
			// is set to it for the result intent.
			if (activity.saveUri != null) {
				path = activity.saveUri.getPath();
				CameraUtil.logD("CaptureActivity", "captureVideo path is " + path);
			} else {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis()
						+ ".mp4";
				activity.saveUri = Uri.fromFile(new File(path));
			}
			recorder.setOutputFile(path);
			CameraUtil.logD("CaptureActivity", "path " + path);
			// The supported video size closest to 640x480 is used, and 640x480 itself when none is
			// found.
			Camera.Size size = CameraUtil.getClosestSize(
					CameraParametersUtil.getSupportedVideoSize(activity.camera, activity.parameters), 640, 480);
			if (size != null) {
				recorder.setVideoSize(size.width, size.height);
				CameraUtil.logD("CaptureActivity", "video-size " + size.width + ", " + size.height);
			} else {
				CameraUtil.logD("CaptureActivity", "video-size set 640 480");
				recorder.setVideoSize(640, 480);
			}
			VideoProfile videoProfile = CameraParametersUtil.getVideoProfile(activity.cameraId);
			// With a stored video profile only the default audio encoder is set; otherwise the
			// audio bit rate, channels and codec come from the high-quality camcorder profile.
			if (videoProfile != null) {
				CameraUtil.logD("CaptureActivity", "vProfile: " + videoProfile.quality + ", " + videoProfile.videoCodec
						+ ", " + videoProfile.videoBitRate + ", " + videoProfile.videoFrameRate);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			} else {
				CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				recorder.setAudioEncodingBitRate(profile.audioBitRate);
				recorder.setAudioChannels(profile.audioChannels);
				recorder.setAudioEncoder(profile.audioCodec);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// 1,000,000 bits per second, set only from API 8 up.
				recorder.setVideoEncodingBitRate(1000000);
			}
			// 15 frames per second except on one device model, where the frame rate is left to the
			// recorder.
			if (!Build.MODEL.contains("Nexus S")) {
				recorder.setVideoFrameRate(15);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int rotation;
				if (activity.recordOrientation != -1) {
					CameraFacingInfo info = CameraHolder.instance().getCameraInfo()[activity.cameraId];
					// A front camera subtracts the device orientation and any other facing adds it. For
					// example, a sensor at 90 with recordOrientation 90 gives 180 when added. A
					// sensor at 270 with 90 subtracted gives (270 - 90 + 360) % 360 = 180. A
					// recordOrientation of -1 means no orientation is known yet, so no rotation
					// hint is used.
					rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation - activity.recordOrientation + 360) % 360
							: (info.orientation + activity.recordOrientation) % 360;
				} else {
					rotation = 0;
				}
				recorder.setOrientationHint(rotation);
			}
			recorder.setPreviewDisplay(activity.surfaceHolder.getSurface());
			recorder.prepare();
			recorder.start();
			// A missing or non-positive limit from the intent becomes 30 seconds.
			if (activity.maxVideoLength <= 0) {
				activity.maxVideoLength = 30;
			}
			if (activity.maxVideoLength > 0) {
				activity.videoLengthText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Any failure undoes the setup: the recorder is released, the camera is locked back
			// for this activity and the record button is unchecked, which does not call
			// finishVideoRecording because recording is still false.
			e.printStackTrace();
			if (activity.mediaRecorder != null) {
				activity.mediaRecorder.release();
				activity.mediaRecorder = null;
			}
			try {
				activity.camera.lock();
			} catch (Exception lockException) {
				lockException.printStackTrace();
			}
			CheckBox recordButton = (CheckBox) activity.findViewById(R.id.record_button);
			if (recordButton != null) {
				recordButton.setChecked(false);
			}
			return;
		}
		// State is set only after start succeeded. The timer counts maxVideoLength seconds in
		// one-second ticks, for example 30 gives 30000 ms, and a timer from an earlier run is
		// cancelled and started again with its original length.
		activity.recording = true;
		if (activity.videoTimer == null) {
			activity.videoTimer = new VideoCountDownTimer(activity, activity.maxVideoLength * 1000, 1000L);
		} else {
			activity.videoTimer.cancel();
		}
		activity.videoTimer.start();
		// setUiEnabled refuses to enable while recording is true, so the controls stay off until
		// the recording ends.
		activity.setUiEnabled(false);
	}

	/**
	 * Leaves the review: the controls and shutter come back, the preview restarts with every
	 * parameter group, and the review image and patch operations are hidden.
	 */
	static void continueCapture(CaptureActivity activity) {
		activity.setControlsVisible(true);
		activity.startPreview(true);
		activity.shutterButton.setVisibility(View.VISIBLE);
		activity.patchLayout.setVisibility(View.GONE);
		activity.cancelLabel.setVisibility(View.VISIBLE);
		activity.backLabel.setVisibility(View.GONE);
		activity.showImageView.setVisibility(View.GONE);
	}

	final void showReviewResult(ReviewResult result) {
		String output = result.output;
		if (result.card != null) {
			String card = result.card;
		}
	}

	/**
	 * Caches the display rotation and the orientation derived from it; MainHandler message 5
	 * compares against displayRotation to spot a change.
	 */
	private void updateDisplayRotation() {
		this.displayRotation = CameraUtil.getDisplayRotation(this);
		displayOrientation = CameraUtil.getDisplayOrientation(displayRotation);
	}

	/**
	 * Initial application resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraUtil.init(this);
		Intent intent;
		String action;
		intent = getIntent();
		// Intent extras may replace the default indicator key lists; null keeps the defaults
		// chosen further down.
		firstIndicators = intent.getStringArrayExtra("EXTRA_FIRST_INDICATORS");
		secondIndicators = intent.getStringArrayExtra("EXTRA_SECOND_INDICATORS");
		showZoom = intent.getBooleanExtra("EXTRA_SHOW_ZOOM", true);
		showSecondLevelControl = intent.getBooleanExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", true);
		showPickImage = intent.getBooleanExtra("EXTRA_SHOW_PICK_IMAGE", false);
		action = intent.getAction();
		int mode;
		// The action picks captureMode; the preview-frame action and the video action both turn on
		// the preview callback.
		if ("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK".equals(action)) {
			previewCallbackEnabled = true;
			showSwitcher = intent.getBooleanExtra("EXTRA_SHOW_SWITCHER", false);
			allowNoSdcard = intent.getBooleanExtra("EXTRA_ALLOW_NO_SDCARD", false);
			mode = 2;
		} else if ("com.pelrofen.camera.IMAGE_CAPTURE".equals(action)) {
			// attachMode is the inverse of the show-attach extra.
			attachMode = !intent.getBooleanExtra("EXTRA_SHOW_ATTACH", false);
			mode = 1;
		} else if ("com.pelrofen.camera.CAPTURE_VIDEO".equals(action)) {
			previewCallbackEnabled = true;
			mode = 3;
		} else {
			mode = 0;
		}
		captureMode = mode;
		preferences = new CameraPreferences(this);
		CameraSettings.upgradeGlobalPreferences(preferences.getGlobal());
		cameraId = CameraSettings.readPreferredCameraId(preferences);
		System.out.println("getPreferredCameraId mCameraId=" + cameraId);
		// the front camera is only kept for video capture
		if (cameraId == 1 && captureMode != 3) {
			cameraId = CameraUtil.getDefaultCameraId();
		}
		focusManager = new FocusManager(preferences, getString(R.string.pref_camera_focusmode_default));
		// The camera opens on openCameraThread while setContentView below inflates the layout; the
		// join further down waits for it.
		openCameraThread.start();
		captureActive = false;
		if (captureMode == 3) {
			Intent intent1 = getIntent();
			setContentView(R.layout.video);
			// Video mode takes the output URI and the maximum length in seconds from the intent; a
			// positive length is shown with a seconds mark, and zoom is turned off.
			saveUri = (Uri) intent1.getParcelableExtra("output");
			maxVideoLength = intent1.getIntExtra("EXTRA_VIDEO_MAX_LEN", -1);
			videoLengthText = (RotateTextView) findViewById(R.id.videoLengthText);
			if (maxVideoLength > 0)
				videoLengthText.setText(maxVideoLength + "〃");
			showZoom = false;
		} else {
			setContentView(R.layout.camera);
		}
		// Local preferences are kept per camera, so the local id has to be set before they are
		// upgraded or read.
		preferences.setLocalId(this, cameraId);
		CameraSettings.upgradeLocalPreferences(preferences.getLocal());
		resetExposure();
		CameraUtil.setupWindow(getWindow());
		{
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
			SurfaceHolder holder;

			holder = surfaceView.getHolder();
			holder.addCallback(this);
			// surfaceHolder is set here only for one manufacturer and device pair on API 21 and
			// up; elsewhere surfaceChanged or onResume sets it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.equals("LGE") && Build.DEVICE.equals("g3")) {
				surfaceHolder = holder;
			}
			// Camera preview surfaces need push buffers on older platform versions.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		try {
			// Joining makes sure camera, its display orientation and initialParameters are set
			// before the code below reads them; an interrupted join is ignored.
			openCameraThread.join();
			openCameraThread = null;
			if (cameraOpenFailed) {
				errorDialog = CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
				return;
			}
			if (cameraSetupFailed) {
				errorDialog = CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
				return;
			}
		} catch (InterruptedException interruptedException) {
		}
		// startPreview on this worker thread runs applyParameters, which looks up views, so the
		// content view must already be set at this point.
		startPreviewThread.start();
		zoomControl = (ZoomControl) findViewById(R.id.zoom_control);
		// wait until the preview thread has set up the camera
		synchronized (startPreviewThread) {
			try {
				// The loop ends once startPreview sets previewNotified, or when the thread ends
				// without it, for example when startPreview returned early because no camera was
				// open.
				while (!previewNotified && startPreviewThread.isAlive()) {
					startPreviewThread.wait();
				}
			} catch (InterruptedException ex) {
			}
		}
		indicatorContainer = (IndicatorControlContainer) findViewById(R.id.indicator_control);
		if (indicatorContainer != null) {
			// The settings tree is built from the parameters read by initializeCapabilities on the
			// opening thread.
			preferenceGroup = new CameraSettings(this, initialParameters, cameraId,
					CameraHolder.instance().getCameraInfo()).getPreferenceGroup(R.xml.camera_preferences);
			String[] allIndicators1 =
			{"pref_camera_id_key", "pref_camera_focusmode_key", "pref_camera_flashmode_key"};
			String[] allSecondIndicators1 = {"pref_camera_whitebalance_key", "pref_camera_exposure_key", "pref_camera_scenemode_key"};
			String[] allIndicators2 = {"pref_camera_picturesize_key"};
			if (firstIndicators == null)
				firstIndicators = allIndicators1;
			if (secondIndicators == null)
				secondIndicators = allSecondIndicators1;
			// Turning off the second-level control removes that row even when the intent supplied
			// keys for it.
			if (!showSecondLevelControl)
				secondIndicators = null;
			// The zoom indicator is offered only when the intent allows zoom and the camera
			// reports zoom support.
			boolean zoomSupported = showZoom && CameraParametersUtil.isZoomSupported(this.parameters);
			indicatorContainer.initialize(this, preferenceGroup, zoomSupported, firstIndicators, secondIndicators, allIndicators2);
			updateIndicators();
			indicatorContainer.setListener(this);
		}
		try {
			// The preview thread is joined and dropped, so later startPreview calls skip the
			// notify block.
			startPreviewThread.join();
		} catch (InterruptedException interruptedException) {
		}
		startPreviewThread = null;
	}

	/**
	 * With a scene mode other than auto, the camera's own flash, white balance and focus values
	 * are shown as overrides on the indicators; in auto mode null is passed for all three.
	 */
	private void updateIndicators() {
		if (!"auto".equals(sceneMode)) {
			this.setIndicatorValues(this.parameters.getFlashMode(), this.parameters.getWhiteBalance(),
					this.parameters.getFocusMode());
		} else {
			this.setIndicatorValues(null, null, null);
		}
	}

	private void setIndicatorValues(String flashModeValue, String whiteBalanceValue, String focusModeValue) {
		if (indicatorContainer != null) {
			indicatorContainer.overrideSettings(
					"pref_camera_flashmode_key", flashModeValue,
					"pref_camera_whitebalance_key", whiteBalanceValue,
					"pref_camera_focusmode_key", focusModeValue);
		}
	}

	/**
	 * Does nothing after a failed open or setup, since onCreate already showed the error dialog in
	 * that case.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ((cameraOpenFailed) || (cameraSetupFailed))
			return;
		setUiEnabled(true);
		paused = false;
		previewStartTime = 0L;
		// State 0 means onPause released the camera, so it is opened again on the main thread and
		// the preview restarted; on the first resume the preview thread has normally set state 1
		// already.
		if (cameraState == 0) {
			try {
				// keeps the CameraDisabledException handler reachable
				if (false) {
					throw (CameraDisabledException) null;
				}
				System.out.println("mCameraId=" + cameraId);
				camera = CameraUtil.openCamera(cameraId);
				SurfaceView view = (SurfaceView) cameraPreview;
				if (view != null) {
					surfaceHolder = view.getHolder();
					surfaceHolder.addCallback(this);
				}
				updateDisplayOrientation();
				initializeCapabilities();
				resetExposure();
				startPreview(true);
			} catch (CameraHardwareException e) {
				CameraUtil.logE("CaptureActivity", "openCamera()", e);
				errorDialog = CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
				return;
			} catch (CameraDisabledException e) {
				CameraUtil.logE("CaptureActivity", "openCamera()", e);
				errorDialog = CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
				return;
			}
		}
		// With a known surface, first-time setup is posted as message 2 or the resume-time setup
		// runs directly; without one, surfaceChanged does this later.
		if (surfaceHolder != null) {
			if (!previewReady)
				messageHandler.sendEmptyMessage(2);
			else
				initializeSecondTime();
		}
		messageHandler.removeMessages(3);
		// The screen is kept on here and cleared again in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Message 3 clears the keep-screen-on flag after 120,000 ms, two minutes; any earlier one
		// was removed just above.
		messageHandler.sendEmptyMessageDelayed(3, 120000L);
		// sceneStartTime opens the rotation polling window, and the first check of message 5 runs
		// 100 ms later.
		if (cameraState == 1) {
			sceneStartTime = SystemClock.uptimeMillis();
			messageHandler.sendEmptyMessageDelayed(5, 100L);
		}
		// Without continuous-picture focus, one autofocus is started a second after resume if the
		// preview is then idle.
		if (!continuousFocusSupported) {
			messageHandler.sendEmptyMessageDelayed(10, 1000L);
		}
	}

	@Override
	protected void onPause() {
		messageHandler.removeMessages(10);
		paused = true;
		if (videoTimer != null) {
			videoTimer.cancel();
			// finishVideoRecording also calls finish, so pausing during a recording ends the
			// activity.
			if (recording)
				finishVideoRecording();
		}
		stopPreview();

		releaseCamera();

		messageHandler.removeMessages(3);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Closes any open settings popup; the return value is not needed here.
		isIndicatorShowing();
		// The orientation listener and overlay exist only after initializeFirstTime has run, hence
		// the previewReady check.
		if (previewReady) {
			orientationListener.disable();
			if (overlay != null) {
				overlay.release();
				overlay = null;
			}
		}

		// Clearing the flag also lets initializeSecondTime run again on the next resume.
		if (receiverRegistered) {
			unregisterReceiver(mediaReceiver);
			receiverRegistered = false;
		}
		focusManager.releaseSoundPlayer();
		if (onScreenHint != null) {
			onScreenHint.cancel();
			onScreenHint = null;
		}
		messageHandler.removeMessages(2);
		messageHandler.removeMessages(5);
		focusManager.removeMessages();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The media provider client is released at stop; initializeFirstTime or
		// initializeSecondTime acquires a new one.
		if (mediaClient != null) {
			mediaClient.release();
			mediaClient = null;
		}
	}

	@Override
	public void onBackPressed() {
		// When isBusy is false, back closes the activity only while the shutter button exists and
		// is enabled. When isBusy is true, an open settings popup is closed first, patch modes -2
		// and 1 step back through resetPatchCaptureMode, and a visible review image ends through
		// onReviewDoneClicked.
		if (!isBusy()) {
			if (shutterButton == null || !shutterButton.isEnabled())
				return;
		} else {
			if (isIndicatorShowing()) {
				return;
			}
			switch (patchCaptureMode) {
			case -2:
			case 1:
				resetPatchCaptureMode();
				return;
			default:
				if (showImageView != null && showImageView.getVisibility() == View.VISIBLE) {
					onReviewDoneClicked(null);
					return;
				}
				break;
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ViewRegistry.remove(this);
		super.onDestroy();
	}

	/**
	 * Cancels a pending focus reset and schedules a new one 4000 ms later.
	 */
	public final void resetFocusDelay() {
		focusManager.cancelResetFocus();
		focusManager.resetFocusAfter(4000);
	}

	/**
	 * Each key acts only on its first down event, so holding a key does not fire again. The center
	 * key half-presses the shutter for focus and shows the button pressed, the camera key takes a
	 * picture and the focus key starts focus, all once previewReady is set.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (previewReady && event.getRepeatCount() == 0 && !isIndicatorShowing()) {
				onShutterButtonFocus(true);
				if (shutterButton.isInTouchMode()) {
					shutterButton.requestFocusFromTouch();
				} else {
					shutterButton.requestFocus();
				}
				shutterButton.setPressed(true);
			}
			break;
		case KeyEvent.KEYCODE_CAMERA:
			if (previewReady && event.getRepeatCount() == 0) {
				onShutterButtonClick();
			}
			break;
		case KeyEvent.KEYCODE_FOCUS:
			if (previewReady && event.getRepeatCount() == 0) {
				onShutterButtonFocus(true);
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	/**
	 * Releasing the focus key ends the half-press; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			if (previewReady) {
				onShutterButtonFocus(false);
			}
			flag = true;
			break;
		default:
			flag = super.onKeyUp(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * The exposure preference goes back to 0 on create and resume; the indicators reload only when
	 * a non-zero value was stored.
	 */
	private void resetExposure() {
		if (!"0".equals(preferences.getString("pref_camera_exposure_key", "0"))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_camera_exposure_key", "0");
			editor.commit();
			if (indicatorContainer != null) {
				indicatorContainer.reloadPreferences();
			}
		}
	}

	/**
	 * Reads the camera's parameters once and derives the feature flags that gate touch focus,
	 * metering areas and the exposure and white-balance locks. Any error is only logged, leaving
	 * the earlier flag values in place.
	 */
	final void initializeCapabilities() {
		try {
			initialParameters = camera.getParameters();
			focusManager.initializeParameters(initialParameters);
			continuousFocusSupported = CameraSetting.supported(initialParameters.getSupportedFocusModes(),
					"continuous-picture");
			// Touch focus needs at least one focus area and the auto focus mode.
			autoFocusSupported = CameraParametersUtil.getMaxNumFocusAreas(initialParameters) > 0
					&& isSupported("auto", initialParameters.getSupportedFocusModes());
			meteringSupported = CameraParametersUtil.getMaxNumMeteringAreas(initialParameters) > 0;
			// The exposure lock flag is set false here and nowhere set true, so applyParameters
			// skips that lock.
			autoExposureLockSupported = false;
			autoWhiteBalanceLockSupported = CameraParametersUtil.isAutoWhiteBalanceLockSupported(initialParameters);
		} catch (Exception e) {
			CameraUtil.logE("CaptureActivity", "initializeCapabilities e=" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Turns the preview to match the screen from API 9 up. A back camera with sensor orientation
	 * 90 and rotation 0 gives (90 - 0 + 360) % 360 = 90; a front camera with sensor 270 and
	 * rotation 0 gives (360 - 270) % 360 = 90.
	 */
	final void updateDisplayOrientation() {
		int degrees = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
			// front cameras are mirrored
			int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (degrees + info.orientation) % 360) % 360
					: (info.orientation - degrees + 360) % 360;
			try {
				camera.setDisplayOrientation(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the camera back through CameraHolder and sets state 0, which makes onResume open it
	 * again.
	 */
	private void releaseCamera() {
		if (camera != null) {
			CameraHolder.instance().release();
			camera.setErrorCallback(null);
			camera = null;
			cameraState = 0;
		}
	}

	/**
	 * Collects update bits and applies them right away when isBusy is true; otherwise message 4
	 * retries one second later, with at most one such message queued. With no camera the bits are
	 * dropped, and the next startPreview(true) applies every group anyway.
	 */
	private void applyPendingChanges(int actions) {
		pendingActions |= actions;
		if (camera == null) {
			pendingActions = 0;
		} else if (isBusy()) {
			applyParameters(pendingActions);
			updateIndicators();
			pendingActions = 0;
		} else if (!messageHandler.hasMessages(4)) {
			messageHandler.sendEmptyMessageDelayed(4, 1000L);
		}
	}

	/**
	 * Steps the patch mode back: -1 and 1 become 0, 2 and -2 become -1, other values are kept;
	 * pauseCapture then shows the review.
	 */
	final void resetPatchCaptureMode() {
		CameraUtil.logD("CaptureActivity", "mPatchCaptureMode " + patchCaptureMode);
		if (patchCaptureMode == -1 || patchCaptureMode == 1) {
			patchCaptureMode = 0;
		} else if (patchCaptureMode == 2 || patchCaptureMode == -2) {
			patchCaptureMode = -1;
		}
		pauseCapture();
	}

	/**
	 * Shows the captured image with the patch operation labels and stops the preview. Modes of 0
	 * and above show the back label and the recapture text; negative modes hide back and show the
	 * recapture-back text.
	 */
	final void pauseCapture() {
		setControlsVisible(false);
		shutterButton.setVisibility(View.GONE);
		patchLayout.setVisibility(View.VISIBLE);
		cancelLabel.setVisibility(View.GONE);
		CameraUtil.logD("CaptureActivity", "mPatchCaptureMode pauseCapture " + patchCaptureMode);
		if (patchCaptureMode >= 0) {
			backLabel.setVisibility(View.VISIBLE);
			recaptureLabel.setText(R.string.c_msg_capture_recapture);
		} else {
			backLabel.setVisibility(View.GONE);
			recaptureLabel
					.setText(R.string.c_msg_capture_recapture_back);
		}
		showImageView.setVisibility(View.VISIBLE);
		stopPreview();
	}

	/**
	 * Puts back what onPause tore down: orientation listener, media receiver, focus sound,
	 * overlay, zoom, media client and storage hint; the controls are enabled again 200 ms later
	 * through runDelayed.
	 */
	private void initializeSecondTime() {
		// Runs once per resume; onPause clears the receiver flag again.
		if (receiverRegistered) {
			return;
		}
		orientationListener.enable();
		registerMediaReceiver();
		focusManager.initializeSoundPlayer(getResources().openRawResourceFd(R.raw.focus_complete));
		overlay = new CaptureOverlay(this);
		initializeZoom();
		acquireMediaClient();
		updateStorageHint();
		runDelayed(200L);
	}

	/**
	 * Refreshes parameters from the camera and sets up the zoom bar from them; if the read fails,
	 * the previous parameters are used.
	 */
	final void initializeZoom() {
		try {
			this.parameters = this.camera.getParameters();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		if (CameraParametersUtil.isZoomSupported(this.parameters)) {
			this.maxZoom = CameraParametersUtil.getMaxZoom(this.parameters);
			this.zoomControl.setZoomMax(this.maxZoom);
			this.zoomControl.setZoomIndex(CameraParametersUtil.getZoom(this.parameters));
			// The bar is told smooth zoom is unsupported, so each bar move is queued as a plain
			// zoom update through applyPendingChanges.
			this.zoomControl.setSmoothZoomSupported(false);
			this.zoomControl
					.setOnZoomChangeListener(new ZoomControlListener(this, (byte) 0));
			Camera camera = this.camera;
			Object listener = this.zoomListener.getListener();
			// Camera.setZoomChangeListener is looked up by reflection
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				try {
					Camera.class
							.getMethod("setZoomChangeListener",
									new Class[]{Class.forName("android.hardware.Camera$OnZoomChangeListener")})
							.invoke(camera, new Object[]{listener});
				} catch (Exception exception) {
					exception.printStackTrace();
				}
		}
	}

	final void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_CHECKING);
		// The media broadcasts carry a file: data URI, and an IntentFilter with no data scheme
		// would not match them.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
		// The flag lets onPause unregister only when registered and lets initializeSecondTime run
		// once per resume.
		receiverRegistered = true;
	}

	/**
	 * Acquires the media provider client only when none is held; onStop releases it.
	 */
	final void acquireMediaClient() {
		if (mediaClient == null) {
			mediaClient = getContentResolver().acquireContentProviderClient("media");
		}
	}

	/**
	 * Turns free bytes into a picture count by keeping 50,000,000 bytes free and allowing
	 * 1,500,000 bytes a picture: 200,000,000 bytes give (200,000,000 - 50,000,000) / 1,500,000 =
	 * 100. When no SD card is needed the count starts from 100,000,000 bytes, which gives 33.
	 */
	final void updateStorageHint() {
		remainingPictures = allowNoSdcard ? 100000000L : Storage.getAvailableSpace();
		if (remainingPictures > 50000000L) {
			remainingPictures = (remainingPictures - 50000000L) / 1500000L;
		} else if (remainingPictures > 0L) {
			// Between 1 and 50,000,000 bytes counts as 0 pictures; 0 and the negative status codes
			// pass through unchanged.
			remainingPictures = 0L;
		}
		String hint;
		if (remainingPictures == -1L) {
			hint = getString(R.string.no_storage);
		} else if (remainingPictures == -2L) {
			hint = getString(R.string.preparing_sd);
		} else if (remainingPictures == -3L) {
			hint = getString(R.string.access_sd_fail);
		} else if (remainingPictures < 1L) {
			hint = getString(R.string.not_enough_space);
		} else {
			hint = null;
		}
		// A hint is shown for a status code or for no room, reusing the existing hint view when
		// there is one; with room left any shown hint is cancelled.
		if (hint != null) {
			if (this.onScreenHint == null) {
				OnScreenHint screenHint = new OnScreenHint(this);
				View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.on_screen_hint, null);
				((TextView) view.findViewById(R.id.message)).setText(hint);
				screenHint.view = view;
				this.onScreenHint = screenHint;
			} else {
				OnScreenHint screenHint = this.onScreenHint;
				if (screenHint.view == null) {
					throw new RuntimeException("This OnScreenHint was not created with OnScreenHint.makeText()");
				}
				TextView view = (TextView) screenHint.view.findViewById(R.id.message);
				if (view == null) {
					throw new RuntimeException("This OnScreenHint was not created with OnScreenHint.makeText()");
				}
				view.setText(hint);
			}
			this.onScreenHint.show();
		} else if (this.onScreenHint != null) {
			this.onScreenHint.cancel();
			this.onScreenHint = null;
		}
	}

	/**
	 * Calls dismissSettingPopup as a side effect; callers stop their own handling when this
	 * returns true.
	 */
	private boolean isIndicatorShowing() {
		return indicatorContainer != null && indicatorContainer.dismissSettingPopup();
	}

	/**
	 * True in the idle preview state, when FocusManager reports focus completed, or while the
	 * review image is visible; it decides whether applyPendingChanges applies at once and whether
	 * a shutter press reaches FocusManager.
	 */
	private boolean isBusy() {
		return cameraState == 1 || focusManager.isFocusCompleted()
				|| showImageView != null && showImageView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hands any review result to showReviewResult and then closes through the base back handling,
	 * bypassing this class's onBackPressed.
	 */
	public void onReviewDoneClicked(View view) {
		if (reviewResult != null) {
			showReviewResult(reviewResult);
		}
		super.onBackPressed();
	}

	/**
	 * Ignored while paused, while a settings popup was open, or during a capture. A press reaches
	 * FocusManager only when isBusy is true and pictures still fit; a release is passed on in
	 * every remaining case.
	 */
	@Override
	public final void onShutterButtonFocus(boolean pressed) {
		CameraUtil.logD("CaptureActivity", "onShutterButtonFocus 1");
		if (!paused && !isIndicatorShowing() && cameraState != 3) {
			CameraUtil.logD("CaptureActivity", "onShutterButtonFocus 2");
			if (!pressed || (isBusy() && remainingPictures > 0L)) {
				if (pressed) {
					focusManager.onShutterDown();
				} else {
					focusManager.onShutterUp();
				}
			}
		}
	}

	/**
	 * A long press needs an open camera and room for a picture, and is ignored during a capture.
	 */
	@Override
	public final void onShutterButtonLongPressed() {
		CameraUtil.logD("CaptureActivity", "onShutterButtonLongPressed 1");
		if (!paused && cameraState != 3 && camera != null && remainingPictures > 0L) {
			CameraUtil.logD("CaptureActivity", "onShutterButtonLongPressed 2");
			focusManager.onShutterLongPressed();
		}
	}

	/**
	 * With no room left the click is only logged; otherwise it goes to FocusManager.doSnap, unless
	 * a capture is running.
	 */
	@Override
	public final void onShutterButtonClick() {
		CameraUtil.logD("CaptureActivity", "onShutterButtonClick 1");
		if (!paused && !isIndicatorShowing()) {
			CameraUtil.logD("CaptureActivity", "onShutterButtonClick 2");
			if (remainingPictures <= 0L) {
				CameraUtil.logD("CaptureActivity",
						"Not enough space or storage not ready. remaining=" + remainingPictures);
			} else {
				CameraUtil.logD("CaptureActivity", "onShutterButtonClick: mCameraState=" + cameraState);
				// a click during a capture is remembered and replayed after the preview restarts
				if (cameraState == 3) {
					shutterPressed = true;
				} else {
					shutterPressed = false;
					focusManager.doSnap();
				}
			}
		}
	}

	/**
	 * Does nothing while paused, finishing or without a camera. A running preview is stopped
	 * first, the surface is attached, and with updateAll every parameter group is applied before
	 * the camera starts. A failed setPreviewDisplay releases the camera and shows the error
	 * dialog.
	 */
	final void startPreview(boolean updateAll) {
		if (!paused && !isFinishing() && camera != null) {
			focusManager.resetTouchFocus();
			camera.setErrorCallback(cameraErrorCallback);
			if (cameraState != 0) {
				stopPreview();
			}
			if (this.surfaceHolder != null) {
				SurfaceHolder holder = this.surfaceHolder;
				try {
					camera.setPreviewDisplay(holder);
				} catch (Throwable e) {
					releaseCamera();
					CameraUtil.logD("CaptureActivity", "setPreviewDisplay", e);
					errorDialog = CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
				}
			}
			updateDisplayRotation();
			if (updateAll) {
				// -1 has every UPDATE_PARAM bit set.
				applyParameters(-1);
			}
			focusManager.setAeAwbLock(false);
			// Wakes onCreate, which waits on the startPreviewThread monitor; once onCreate has
			// dropped the thread this block is skipped.
			if (updateAll && startPreviewThread != null) {
				synchronized (startPreviewThread) {
					previewNotified = true;
					startPreviewThread.notify();
				}
			}
			try {
				CameraUtil.logD("CaptureActivity", "startPreview");
				// The camera starts only with a surface, and the preview callback is installed
				// after start and only while frames are wanted.
				if (this.surfaceHolder != null) {
					camera.startPreview();
					if (previewCallbackEnabled) {
						camera.setPreviewCallback(previewCallback);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				CameraUtil.logE("CaptureActivity", "openCamera()", e);
				releaseCamera();
			}
			// Back to idle; FocusManager learns the preview runs, and a click remembered during
			// the capture is replayed.
			cameraState = 1;
			focusManager.onPreviewStarted();
			if (shutterPressed) {
				messageHandler.post(restartPreviewRunnable);
			}
		}
	}

	/**
	 * Clears the preview callback and cancels any focus before stopping, then sets state 0 and
	 * informs FocusManager even when no camera is open.
	 */
	private void stopPreview() {
		if (camera != null && cameraState != 0) {
			camera.setPreviewCallback(null);
			CameraUtil.logD("CaptureActivity", "stopPreview");
			try {
				camera.cancelAutoFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera.stopPreview();
		}
		cameraState = 0;
		focusManager.onPreviewStopped();
	}

	/**
	 * Reads the current parameters from the camera, changes the groups chosen by the actions bits
	 * and writes them back at the end; grid lines are set on every call. Preview size and scene
	 * mode are written early and the parameters read again, because the steps after them use the
	 * camera's resulting values.
	 */
	private void applyParameters(int actions) {
		if (camera != null) {
			parameters = camera.getParameters();
			// On initialize, video stabilization is switched off where the camera reports support
			// for it.
			if ((actions & UPDATE_PARAM_INITIALIZE) != 0
					&& "true".equals(parameters.get("video-stabilization-supported"))) {
				parameters.set("video-stabilization", "false");
			}
			if ((actions & UPDATE_PARAM_ZOOM) != 0 && CameraParametersUtil.isZoomSupported(parameters)) {
				Camera.Parameters zoomParameters = parameters;
				int zoom = zoomValue;
				// setZoom exists from API 8; older versions get the raw zoom key.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					zoomParameters.setZoom(zoom);
				} else {
					zoomParameters.set("zoom", zoom);
				}
			}
			if ((actions & UPDATE_PARAM_PREFERENCE) != 0) {
				if (autoExposureLockSupported) {
					Camera.Parameters lockParameters = parameters;
					boolean lock = focusManager.getAeAwbLock();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						lockParameters.setAutoExposureLock(lock);
					}
				}
				if (autoWhiteBalanceLockSupported) {
					Camera.Parameters lockParameters = parameters;
					boolean lock = focusManager.getAeAwbLock();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						lockParameters.setAutoWhiteBalanceLock(lock);
					}
				}
				if (autoFocusSupported) {
					CameraParametersUtil.setFocusAreas(parameters, focusManager.getFocusAreas());
				}
				if (meteringSupported) {
					CameraParametersUtil.setMeteringAreas(parameters, focusManager.getMeteringAreas());
				}
				// With no stored size CameraSettings picks an initial picture size; otherwise the
				// stored value is matched against the supported sizes.
				String pictureSizeValue = preferences.getString("pref_camera_picturesize_key", null);
				if (pictureSizeValue == null) {
					CameraSettings.initialCameraPictureSize(this, parameters);
				} else {
					CameraSettings.setCameraPictureSize(pictureSizeValue, parameters.getSupportedPictureSizes(),
							parameters);
				}
				int mode = this.captureMode;
				Camera.Size pictureSize;
				// Video mode sizes the preview frame from the supported video size closest to
				// 640x480 instead of the picture size, and 640x480 is the fallback when no size is
				// found.
				if (mode != 3) {
					pictureSize = parameters.getPictureSize();
				} else {
					pictureSize = CameraUtil.getClosestSize(CameraParametersUtil.getSupportedVideoSize(camera, parameters),
							640, 480);
				}
				if (pictureSize == null) {
					pictureSize = camera.new Size(640, 480);
				}
				CameraUtil.logD("CaptureActivity", "video size " + pictureSize.width + ", " + pictureSize.height);
				findViewById(R.id.frame_layout);
				previewFrame = (PreviewFrameLayout) findViewById(R.id.frame);
				previewFrame.setAspectRatio((double) pictureSize.width / pictureSize.height);
				List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
				Camera.Size size = CameraUtil.getOptimalPreviewSize(this, supportedPreviewSizes,
						(double) pictureSize.width / pictureSize.height);
				// Video mode replaces the optimal size with a 4:3 preview size, passing 480.
				if (this.captureMode == 3) {
					size = CameraUtil.getSizeForRatio(supportedPreviewSizes, 1.3333333730697632, 480);
				}
				if (size != null) {
					CameraUtil.logD("CaptureActivity", "video size preview" + size.width + ", " + size.height);
					CameraUtil.logD("CaptureActivity", "mode 0 \t" + size.width + ", " + size.height);
					previewFrame.setAspectRatio((double) size.width / size.height);
					// A 1920x1080 preview has ratio 1.777, about 0.444 above 4:3, so a picture
					// size of that ratio is searched; a 640x480 preview differs by far less than
					// 0.01 and keeps the stored picture size.
					double previewRatio = (double) size.width / size.height;
					// wider than 4:3 previews get a picture size of the same ratio
					if (previewRatio - 1.3333333730697632 > 0.01) {
						Camera.Size ratioPictureSize = CameraUtil.getPictureSizeForRatio(
								parameters.getSupportedPictureSizes(), previewRatio, 720);
						if (ratioPictureSize != null) {
							parameters.setPictureSize(ratioPictureSize.width, ratioPictureSize.height);
							CameraUtil.logD("CaptureActivity",
									"mode 2 \t" + ratioPictureSize.width + ", " + ratioPictureSize.height);
						}
					}
				}
				Camera.Size previewSize = parameters.getPreviewSize();
				// A new preview size needs the parameters written and the preview restarted;
				// startPreview(false) restarts without calling back into applyParameters, and the
				// parameters are read again afterwards.
				if (size != null && !previewSize.equals(size)) {
					parameters.setPreviewSize(size.width, size.height);
					CameraUtil.logE("CaptureActivity", "setPreviewSize(" + size.width + ", " + size.height + ")");
					try {
						camera.setParameters(parameters);
						CameraUtil.logD("CaptureActivity", "mNeedPreviewCallback " + previewCallbackEnabled);
						startPreview(false);
					} catch (Exception e) {
						e.printStackTrace();
						CameraUtil.logE("CaptureActivity", "setParameters PreviewSize", e);
					}
					try {
						parameters = camera.getParameters();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sceneMode = preferences.getString("pref_camera_scenemode_key",
						getString(R.string.pref_camera_scenemode_default));
				// A scene mode the camera lacks is not forced; the camera's current mode is kept,
				// and auto when it reports none.
				if (isSupported(sceneMode, parameters.getSupportedSceneModes())) {
					if (!parameters.getSceneMode().equals(sceneMode)) {
						parameters.setSceneMode(sceneMode);
						try {
							camera.setParameters(parameters);
						} catch (Exception e) {
							e.printStackTrace();
							CameraUtil.logE("CaptureActivity", "setParameters (setSceneMode=" + sceneMode, e);
						}
						parameters = camera.getParameters();
					}
				} else {
					sceneMode = parameters.getSceneMode();
					if (sceneMode == null) {
						sceneMode = "auto";
					}
				}
				// JPEG quality 85 on each preference update.
				parameters.setJpegQuality(85);
				int exposure = CameraSettings.readExposure(preferences);
				int maxExposure = CameraParametersUtil.getMaxExposureCompensation(parameters);
				// The stored exposure is used only inside the camera's range; for example a range
				// of -2 to 2 rejects 3, which is only logged.
				if (exposure >= CameraParametersUtil.getMinExposureCompensation(parameters) && exposure <= maxExposure) {
					Camera.Parameters exposureParameters = parameters;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						exposureParameters.setExposureCompensation(exposure);
					} else {
						exposureParameters.set("exposure-compensation", exposure);
					}
				} else {
					CameraUtil.logD("CaptureActivity", "invalid exposure range: " + exposure);
				}
				// flash, white balance and focus are only user-selectable in auto scene mode
				if ("auto".equals(sceneMode)) {
					String flashMode = preferences.getString("pref_camera_flashmode_key",
							getString(R.string.pref_camera_flashmode_default));
					if (isSupported(flashMode, parameters.getSupportedFlashModes())) {
						parameters.setFlashMode(flashMode);
						try {
							camera.setParameters(parameters);
						} catch (Exception e) {
							e.printStackTrace();
							CameraUtil.logE("CaptureActivity", "setParameters flashMode " + flashMode, e);
						}
					} else if (parameters.getFlashMode() == null) {
						getString(R.string.pref_camera_flashmode_no_flash);
					}
					String whiteBalance = preferences.getString("pref_camera_whitebalance_key",
							getString(R.string.pref_camera_whitebalance_default));
					if (isSupported(whiteBalance, parameters.getSupportedWhiteBalance())) {
						parameters.setWhiteBalance(whiteBalance);
					} else {
						parameters.getWhiteBalance();
					}
					// Clearing the override lets FocusManager choose from the preference; outside
					// auto its focus mode is pinned to the camera's current one.
					focusManager.overrideFocusMode(null);
					String focusMode = focusManager.getFocusMode();
					if (focusMode != null) {
						parameters.setFocusMode(focusMode);
					}
				} else {
					focusManager.overrideFocusMode(parameters.getFocusMode());
				}
			}
			ImageView gridLineView = (ImageView) findViewById(R.id.gridline_view);
			String gridLineMode = preferences.getString("pref_camera_gridlines",
					getString(R.string.pref_camera_gridlines_default));
			CameraUtil.logD("CaptureActivity", "GridLine Mode " + gridLineMode);
			// mode1 and mode2 set a line drawable and mode0 clears it; other values leave the view
			// as it was.
			if ("mode1".equals(gridLineMode)) {
				gridLineView.setBackgroundResource(R.drawable.grid_line);
			} else if ("mode2".equals(gridLineMode)) {
				gridLineView.setBackgroundResource(R.drawable.card_line);
			} else if ("mode0".equals(gridLineMode)) {
				gridLineView.setBackgroundColor(Color.TRANSPARENT);
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				CameraUtil.logE("CaptureActivity", "setParameters (setSceneMode=" + sceneMode, e);
			}
		}
	}

	/**
	 * False for a null list, which Camera.Parameters returns for a feature the camera lacks.
	 */
	private static boolean isSupported(String value, List supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}

	/**
	 * Stores the holder and, when the camera is usable, starts a stopped preview, or reattaches
	 * the surface and restarts the preview when the surface is being created; then runs first-time
	 * or resume-time setup.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A holder without a surface is only logged and not stored.
		if (holder.getSurface() == null) {
			CameraUtil.logD("CaptureActivity", "holder.getSurface() == null");
		} else {
			CameraUtil.logD("CaptureActivity", "surfaceChanged. w=" + width + ". h=" + height);
			this.surfaceHolder = holder;
			if (camera != null && !paused && !isFinishing()) {
				if (cameraState == 0) {
					startPreview(true);
				} else if (holder.isCreating()) {
					try {
						camera.setPreviewDisplay(holder);
					} catch (Exception e) {
						e.printStackTrace();
						CameraUtil.logD("CaptureActivity", "setPreviewDisplay failed but catched:" + e.getMessage());
					}
					startPreview(true);
				}
				if (!previewReady) {
					messageHandler.sendEmptyMessage(2);
				} else {
					initializeSecondTime();
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	/**
	 * Drops this callback and the holder, so onResume adds the callback again and a later
	 * surfaceChanged supplies the new holder.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			((SurfaceView) cameraPreview).getHolder().removeCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopPreview();
		surfaceHolder = null;
	}

	/**
	 * Touches go to FocusManager only when setup is done, no capture runs, no popup was open and
	 * the camera supports focus or metering areas; otherwise the event is not consumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return !paused && camera != null && previewReady && cameraState != 3 && !isIndicatorShowing()
				&& (autoFocusSupported || meteringSupported) ? focusManager.onTouch(event) : false;
	}

	/**
	 * Starts a focus with state 2 and the controls off; FocusTimeoutTask ends it after 3000 ms if
	 * the callback has not come. If autoFocus throws, cancelAutoFocus puts the state back to 1.
	 */
	@Override
	public final void autoFocus() {
		focusStartTime = System.currentTimeMillis();
		try {
			camera.autoFocus(autoFocusCallback);
			cameraState = 2;
			setUiEnabled(false);
			messageHandler.postDelayed(focusTimeoutRunnable, 3000L);
		} catch (Exception e) {
			e.printStackTrace();
			cancelAutoFocus();
		}
	}

	/**
	 * Returns to idle with the controls on and reapplies the preference group so focus areas and
	 * locks match FocusManager again.
	 */
	@Override
	public final void cancelAutoFocus() {
		try {
			camera.cancelAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		cameraState = 1;
		setUiEnabled(true);
		applyParameters(UPDATE_PARAM_PREFERENCE);
	}

	/**
	 * Refuses while a capture runs or without a camera. Otherwise it updates the batch labels,
	 * disables the controls, stops preview frames, sets the rotation and writes the parameters
	 * before takePicture; state 3 is set only after takePicture accepted the call, and a rejected
	 * call shows its message and returns false.
	 */
	@Override
	public final boolean capture() {
		boolean captured;
		if (cameraState != 3 && camera != null) {
			if (batchCapture) {
				findViewById(R.id.mode_switcher).setVisibility(View.GONE);
				pickImageView.setVisibility(View.GONE);
				batchNumLabel = (RotateTextView) findViewById(R.id.label_batch_num);
				batchNumLabel.setVisibility(View.VISIBLE);
				View view = findViewById(R.id.label_done);
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				batchDoneLabel = (RotateTextView) view;
				batchDoneLabel.setOrientation(uiOrientation);
			}
			// Each counted capture raises the done label's number, so the third shows the done
			// text followed by (3); patch mode 1 and negative modes do not count.
			if (batchNumLabel != null && patchCaptureMode >= 0 && patchCaptureMode != 1) {
				doneLabel.setText(getString(R.string.c_btn_capture_done) + "("
						+ String.valueOf(++batchCounter) + ")");
			}
			setUiEnabled(false);
			shutterButton.setEnabled(false);
			pickImageView.setEnabled(false);
			camera.setPreviewCallback(null);
			pictureStartTime = System.currentTimeMillis();
			rawPictureCallbackTime = 0L;
			CameraUtil.setRotationParameter(parameters, cameraId, recordOrientation);
			// A torch setting is sent as on for the shot.
			if ("torch".equals(parameters.getFlashMode())) {
				parameters.setFlashMode("on");
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.takePicture(pictureCallback, null, null, new JpegPictureCallback(this, null));
			} catch (RuntimeException e) {
				e.printStackTrace();
				CameraUtil.showMessage(this, e.getMessage());
				return false;
			}
			cameraState = 3;
			// The focus and flash modes used for this picture are saved in the default shared
			// preferences.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putString("Parameters_FocusMode", parameters.getFocusMode())
					.putString("Parameters_FlashMode", parameters.getFlashMode()).commit();
			captured = true;
		} else {
			captured = false;
		}
		return captured;
	}

	@Override
	public final void setFocusParameters() {
		applyParameters(UPDATE_PARAM_PREFERENCE);
	}

	/**
	 * Shows or hides the indicators and each tracked overlay view together.
	 */
	final void setControlsVisible(boolean show) {
		if (indicatorContainer != null) {
			indicatorContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		for (Rotatable view : (ArrayList<Rotatable>) overlayViews) {
			((View) view).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * While recording only disabling goes through. The shutter and pick image buttons are only
	 * switched on here; capture turns them off directly.
	 */
	final void setUiEnabled(boolean enabled) {
		if (!recording || !enabled) {
			if (indicatorContainer != null)
				indicatorContainer.setEnabled(enabled);
			if (zoomControl != null)
				zoomControl.setEnabled(enabled);
			if (batchDoneLabel != null)
				batchDoneLabel.setEnabled(enabled);
			if (batchNumLabel != null)
				batchNumLabel.setEnabled(enabled);
			if (enabled && shutterButton != null)
				shutterButton.setEnabled(enabled);
			if (enabled && pickImageView != null)
				pickImageView.setEnabled(enabled);
			for (Rotatable view : (ArrayList<Rotatable>) overlayViews) {
				((View) view).setEnabled(enabled);
			}
		}
	}

	@Override
	public final void onSharedPreferenceChanged() {
		// A changed camera id restarts the activity with the same intent, since the camera is
		// chosen in onCreate; otherwise the preference group is queued.
		if (!paused) {
			int preferredCameraId = CameraSettings.readPreferredCameraId(preferences);
			if (cameraId != preferredCameraId) {
				CameraUtil.restartActivity(this, getIntent());
				finish();
			} else {
				applyPendingChanges(UPDATE_PARAM_PREFERENCE);
			}
		}
	}

	/**
	 * OK on the confirm dialog runs RestoreTask, which calls restorePreferences.
	 */
	@Override
	public final void onRestorePreferencesClicked() {
		if (!paused) {
			RestoreTask restoreTask = new RestoreTask(this);
			String title = getString(R.string.confirm_restore_title);
			String message = getString(R.string.confirm_restore_message);
			ConfirmClickListener listener = new ConfirmClickListener(restoreTask);
			new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
					.create().show();
		}
	}

	/**
	 * Batch mode also turns preview frames on; switching on with a running preview clears the
	 * camera's callback, and the next startPreview installs it because previewCallbackEnabled is
	 * then true.
	 */
	@Override
	public final boolean onSwitchChanged(boolean batch) {
		this.batchCapture = batch;
		captureActive = batch;
		previewCallbackEnabled = batch;
		if (batch && camera != null && cameraState != 0) {
			camera.setPreviewCallback(null);
		}
		return true;
	}

	@Override
	public final void resumePreview() {
		setUiEnabled(true);
		startPreview(true);
	}

	@Override
	public final void launchActivity(Intent intent, boolean finishSelf) {
		startActivity(intent);
		if (finishSelf) {
			finish();
		}
	}

	@Override
	public final void setResultAndFinish(Intent intent, int requestCode) {
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public final Context getContext() {
		return this;
	}

	/**
	 * Also clears previewCallbackEnabled, so the next startPreview does not install the callback
	 * again.
	 */
	@Override
	public final void stopPreviewCallback() {
		if (camera != null && cameraState != 0) {
			camera.setPreviewCallback(null);
			previewCallbackEnabled = false;
		}
	}

	/**
	 * A positive delay posts DelayedTask; zero or less runs it at once.
	 */
	@Override
	public final void runDelayed(long delayMillis) {
		if (delayMillis > 0L) {
			messageHandler.postDelayed(delayedRunnable, delayMillis);
		} else {
			delayedRunnable.run();
		}
	}

	/**
	 * Adds the view to the preview frame layout; Rotatable views are tracked so they turn, hide
	 * and disable with the rest.
	 */
	@Override
	public final void addOverlayView(View view, ViewGroup.LayoutParams params) {
		((RelativeLayout) findViewById(R.id.frame_layout)).addView(view, params);
		if (view instanceof Rotatable) {
			overlayViews.add((Rotatable) view);
		}
	}

	public final void addControlView(View view, ViewGroup.LayoutParams params) {
		((RelativeLayout) findViewById(R.id.control_panel)).addView(view, params);
		if (view instanceof Rotatable) {
			overlayViews.add((Rotatable) view);
		}
	}

	/**
	 * The view must have a ViewGroup parent; it is also dropped from the tracked list.
	 */
	@Override
	public void removeView(View view) {
		((ViewGroup) view.getParent()).removeView(view);
		overlayViews.remove(view);
	}

	/**
	 * Stops the recorder and returns the result. When stop throws, the recorder is still reset and
	 * released and the activity finishes without setting a result.
	 */
	final void finishVideoRecording() {
		if (mediaRecorder != null) {
			recording = false;
			setUiEnabled(false);
			videoTimer.cancel();
			boolean saved = true;
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
				saved = false;
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			Bundle bundle = new Bundle();
			// The result intent's action is the saved video URI, with the thumbnail bitmap under
			// "THUMB". A stop that failed saved no video, so nothing is returned.
			Intent intent = new Intent(saveUri.toString());
			intent.putExtras(bundle);
			intent.putExtra("THUMB", thumbnail);
			if (saved) {
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	/**
	 * Hooks that do nothing or return defaults in this class: no result action, no picture, frame,
	 * mode or pick handling, and no preview handling.
	 */
	public String getResultAction() {
		return null;
	}

	/**
	 * Returning false makes JpegPictureCallback restart the preview.
	 */
	public boolean onPictureTaken(byte[] data, CaptureHost host, boolean last) {
		return false;
	}

	public void onPreviewFrame(byte[] data, int width, int height, CaptureHost host) {}

	public void onModeChanged(boolean enabled) {}

	public void onPickImage(View view) {}

	public boolean handlesPreview() {
		return false;
	}

	/** What a reviewed capture gives back: the output and the card it belongs to. */
	static class ReviewResult {
		String output;
		String card;
	}

	/**
	 * Message 2: first-time init. 3: the screen may turn off again. 4: apply the pending parameter
	 * changes. 5: follow a display rotation during the first 5 s after resume. 6: the tap-to-focus
	 * prompt, shown once. 10: one focus when continuous focus is missing.
	 */
	static class MainHandler extends Handler {
		private final CaptureActivity activity;

		MainHandler(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				initializeFirstTime(activity);
				break;
			case 3:
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 4:
				// Retries the deferred parameter bits; if isBusy is still false, another message 4
				// is queued.
				flushPendingChanges(activity, 0);
				break;
			case 5:
				if (CameraUtil.getDisplayRotation(activity) != activity.displayRotation) {
					refreshDisplayRotation(activity);
					activity.updateDisplayOrientation();
				}
				// About 50 checks at 100 ms fit into the 5000 ms window started in onResume.
				if (SystemClock.uptimeMillis() - activity.sceneStartTime < 5000L) {
					sendEmptyMessageDelayed(5, 100L);
				}
				break;
			case 6:
				activity.preferences.edit().putBoolean("pref_tap_to_focus_prompt_shown_key", false).apply();
				android.widget.Toast.makeText(activity, R.string.tap_to_focus, android.widget.Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// Focus starts only when the preview is idle, so a resume during focus or capture
				// skips it.
				if (activity.cameraState == 1) {
					activity.focusManager.beginAutofocus(false);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the camera and reads its capabilities while onCreate inflates the layout.
	 */
	static class OpenCameraTask implements Runnable {
		private final CaptureActivity activity;

		OpenCameraTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			try {
				activity.camera = CameraUtil.openCamera(activity.cameraId);
				activity.updateDisplayOrientation();
				activity.initializeCapabilities();
			} catch (CameraHardwareException e) {
				// onCreate reads both flags after the join; a hardware error and any other runtime
				// error end in the same error dialog.
				setCameraOpenFailed(activity, true);
			} catch (RuntimeException e) {
				setCameraSetupFailed(activity, true);
			}
		}
	}

	/** Starts the preview; startPreview wakes onCreate, which waits for it. */
	static class StartPreviewTask implements Runnable {
		private final CaptureActivity activity;

		StartPreviewTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.startPreview(true);
		}
	}

	/** Replays a shutter click that came during the previous capture. */
	static class CaptureTask implements Runnable {
		private final CaptureActivity activity;

		CaptureTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.onShutterButtonClick();
		}
	}

	/** A focus still running after 3 s is cancelled and counts as failed. */
	static class FocusTimeoutTask implements Runnable {
		private final CaptureActivity activity;

		FocusTimeoutTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A focus callback that already ended the focus set state 1, so a late timeout does
			// nothing.
			if (activity.cameraState == 2) {
				activity.cancelAutoFocus();
				activity.focusManager.onAutoFocus(false);
			}
		}
	}

	/** Run through runDelayed: the controls are enabled again. */
	static class DelayedTask implements Runnable {
		private final CaptureActivity activity;

		DelayedTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			enableUi(activity, true);
		}
	}

	/** Storage mounted, unmounted, checked or scanned: the storage hint is updated. */
	static class MediaReceiver extends BroadcastReceiver {
		private final CaptureActivity activity;

		MediaReceiver(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.updateStorageHint();
		}
	}

	static class PreviewListener {
		private final CaptureActivity activity;

		PreviewListener(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}
	}

	static class CaptureListener {
		private final CaptureActivity activity;

		CaptureListener(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}
	}

	/** Passes each preview frame, with the preview size, to onPreviewFrame while enabled. */
	static class CapturePreviewCallback implements Camera.PreviewCallback {
		private final CaptureActivity activity;

		CapturePreviewCallback(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames are dropped while frames are not wanted, such as after stopPreviewCallback.
			if (!activity.previewCallbackEnabled || data == null) {
				return;
			}
			// The size is read from the camera's parameters on each frame, so it follows a preview
			// size change.
			Camera.Size size = camera.getParameters().getPreviewSize();
			activity.onPreviewFrame(passData(activity, data), size.width, size.height, getHost(activity));
		}
	}

	/** The camera's own smooth zoom reports its steps here. */
	static class ZoomChangeProxy {
		private final CaptureActivity activity;
		private final Camera.OnZoomChangeListener listener;

		ZoomChangeProxy(CaptureActivity activity, byte unused) {
			this.activity = activity;
			this.listener = new Camera.OnZoomChangeListener() {
				@Override
				public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
					// Each step updates zoomValue and the bar; the final step resets zoomState and
					// targetZoomValue.
					ZoomChangeProxy.this.activity.zoomValue = zoomValue;
					if (ZoomChangeProxy.this.activity.zoomControl != null) {
						ZoomChangeProxy.this.activity.zoomControl.setZoomIndex(zoomValue);
					}
					if (stopped) {
						ZoomChangeProxy.this.activity.zoomState = 0;
						resetTargetZoom(ZoomChangeProxy.this.activity, -1);
					}
				}
			};
		}

		Object getListener() {
			return listener;
		}
	}

	/** The user moved the zoom bar. */
	static class ZoomControlListener implements ZoomControl.OnZoomChangeListener {
		private final CaptureActivity activity;

		ZoomControlListener(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onZoomValueChanged(int index) {
			CaptureActivity.onZoomValueChanged(activity, index);
		}
	}

	/** Ends a focus: back to idle, the focus sound on success, and the result to the FocusManager. */
	static class FocusCallback implements Camera.AutoFocusCallback {
		private final CaptureActivity activity;

		FocusCallback(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onAutoFocus(boolean focused, Camera camera) {
			// Callbacks after onPause are dropped; the timeout is removed so it cannot cancel a
			// later focus.
			if (activity.paused) {
				return;
			}
			activity.messageHandler.removeCallbacks(activity.focusTimeoutRunnable);
			if (activity.cameraState == 2) {
				activity.cameraState = 1;
				enableUi(activity, true);
			}
			if (focused) {
				activity.focusManager.playFocusSound();
			}
			activity.focusManager.onAutoFocus(focused);
		}
	}

	/**
	 * Records when the shutter fired, in wall-clock milliseconds.
	 */
	static class CaptureShutterCallback implements Camera.ShutterCallback {
		private final CaptureActivity activity;

		CaptureShutterCallback(CaptureActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onShutter() {
			activity.shutterCallbackTime = System.currentTimeMillis();
		}
	}

	/**
	 * The JPEG goes to onPictureTaken; when that does not take it over, the preview starts again.
	 */
	static class JpegPictureCallback implements Camera.PictureCallback {
		private final CaptureActivity activity;
		private final android.location.Location location;

		JpegPictureCallback(CaptureActivity activity, android.location.Location location) {
			this.activity = activity;
			this.location = location;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (activity.paused) {
				return;
			}
			activity.lastCaptureTime = System.currentTimeMillis();
			// captureTime is milliseconds from the capture call to the JPEG, for example 1,000,450
			// - 1,000,000 = 450.
			activity.captureTime = activity.lastCaptureTime - activity.pictureStartTime;
			activity.pictureCount++;
			// Outside batch mode each picture is the last one.
			boolean last = !activity.batchCapture;
			if (!activity.onPictureTaken(passData(activity, data), getHost(activity), last)) {
				restartPreview(activity);
			}
			// The controls come back whether or not the preview was restarted.
			enableUi(activity, true);
		}
	}

	/** The record button starts and stops the video. */
	static class RecordCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
		private final CaptureActivity activity;

		RecordCheckedListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
			// Only changes that differ from the recording flag act, so unchecking the button after
			// a failed start does nothing.
			if (isChecked && !activity.recording) {
				startVideoRecording(activity);
			} else if (!isChecked && activity.recording) {
				activity.finishVideoRecording();
			}
		}
	}

	/**
	 * Forwards the click to onPickImage, which does nothing in this class.
	 */
	static class PickImageClickListener implements View.OnClickListener {
		private final CaptureActivity activity;

		PickImageClickListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.onPickImage(v);
		}
	}

	/** Next on the review: the capture is taken. */
	static class NextClickListener implements View.OnClickListener {
		private final CaptureActivity activity;

		NextClickListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.onReviewDoneClicked(v);
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final CaptureActivity activity;

		CancelClickListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Finishes without setting a result.
			activity.finish();
		}
	}

	static class BackClickListener implements View.OnClickListener {
		private final CaptureActivity activity;

		BackClickListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Goes through onBackPressed, so the patch-mode steps apply.
			activity.onBackPressed();
		}
	}

	/** Recapture on the review: the preview and the capture controls come back. */
	static class RecaptureClickListener implements View.OnClickListener {
		private final CaptureActivity activity;

		RecaptureClickListener(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			continueCapture(activity);
		}
	}

	/** Counts the video length down on videoLengthText and ends the recording at 0. */
	static class VideoCountDownTimer extends CountDownTimer {
		private final CaptureActivity activity;

		VideoCountDownTimer(CaptureActivity activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.activity = activity;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (activity.videoLengthText != null) {
				// Whole seconds left, rounded down: 29,999 ms shows 29.
				activity.videoLengthText.setText((millisUntilFinished / 1000) + "〃");
			}
		}

		@Override
		public void onFinish() {
			activity.finishVideoRecording();
		}
	}

	/**
	 * Run by ConfirmClickListener when OK is chosen.
	 */
	static class RestoreTask implements Runnable {
		private final CaptureActivity activity;

		RestoreTask(CaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			restorePreferences(activity);
		}
	}

	/** OK of the restore dialog runs the task; cancel does nothing. */
	static class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
		private final Runnable task;

		ConfirmClickListener(Runnable task) {
			this.task = task;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
				task.run();
			}
		}
	}

	/**
	 * Keeps recordOrientation at the device orientation rounded to 0, 90, 180 or 270, and turns
	 * the controls with it.
	 */
	static class CaptureOrientationListener extends android.view.OrientationEventListener {
		private final CaptureActivity activity;

		CaptureOrientationListener(CaptureActivity activity, Context context) {
			super(context);
			this.activity = activity;
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Readings while the device lies flat are skipped.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			// The rounded value goes into recordOrientation for picture and video rotation; the
			// controls turn by it plus the display rotation, so 270 with a display rotation of 90
			// gives 360 % 360 = 0.
			int rounded = CameraUtil.roundOrientation(orientation, activity.recordOrientation);
			if (rounded != activity.recordOrientation) {
				activity.recordOrientation = rounded;
				setOrientation(activity, (rounded + CameraUtil.getDisplayRotation(activity)) % 360);
			}
		}
	}
}
