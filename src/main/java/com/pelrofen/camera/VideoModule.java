/*
 * Runs a camera for video capture on a SurfaceView. The camera is opened on resume, focus, flash,
 * picture and preview sizes are set, and preview starts. Preview frames and still pictures are
 * handed to a CameraAction. Checking the record toggle starts a MediaRecorder on the unlocked
 * camera along with a countdown. Unchecking the toggle, the countdown ending or a pause stops
 * recording; the activity result is the file URI when the stop succeeds, and the activity
 * finishes. init must run before onResumeAfterSuper, which needs the activity and surface holder
 * that init stores.
 */
package com.pelrofen.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.pelrofen.log4a.Logger;

public class VideoModule
		implements CameraModule, SurfaceHolder.Callback,
		CompoundButton.OnCheckedChangeListener, Camera.AutoFocusCallback,
		Camera.PictureCallback, Camera.PreviewCallback {

	private static final String TAG = "PhotoModule";
	private static final int PREVIEW_STOPPED = 0;
	private static final int IDLE = 1; // preview is active
	private static final int FOCUSING = 2; // in the middle of auto-focus
	private static final int SNAPSHOT_IN_PROGRESS = 3; // in the process of taking picture
	/**
	 * Set to IDLE by startPreview and to PREVIEW_STOPPED by stopPreview, so the camera is stopped
	 * only once when both surfaceDestroyed and onPauseAfterSuper call stopPreview.
	 */
	int mCameraState = PREVIEW_STOPPED;
	Camera mCamera;
	CameraActivity mCameraActivity;
	/**
	 * Picture sizes in priority order. getPreferedPictureSize takes the first one the device
	 * supports, so 1600x1200 beats larger sizes listed after it.
	 */
	final int opticalPictureSize[][] = { { 1600, 1200 }, { 2048, 1536 },
			{ 2560, 1920 }, { 2592, 1936 }, { 2592, 1944 }, { 1280, 960 },
			{ 1024, 768 }, { 640, 480 }, { 320, 240 } };
	SurfaceHolder mSurfaceHolder;
	CameraAction mCameraAction;
	CompoundButton mRecodeButton;
	/**
	 * Set by setCameraParameters. While it is false, continueFocus and pauseContinueFocus do
	 * nothing.
	 */
	boolean supportContinueFocus = false;
	Size mPreviewSize;
	Handler mHandler = new Handler();
	MediaRecorder mVideoRecorder;
	/**
	 * Recording limit in seconds. beginCountDown turns it into milliseconds.
	 */
	int mMaxVidelLength = 30;
	CountDownTimer mCountDownTimer;
	/**
	 * Comes from the second constructor or is generated in startRecord; stopRecord reports it as
	 * the activity result.
	 */
	Uri mTargetUri;
	TextView mCountDownLabel;

	int mCameraId = CameraUtil.getDefaultCameraId();
	boolean mIsRecording = false;

	boolean focused = false;

	boolean takePictureAfterFocus = false;

	public VideoModule(CameraAction cameraAction) {
		mCameraAction = cameraAction;

	}
	
	public VideoModule(CameraAction cameraAction, Uri targetUri){
		mCameraAction = cameraAction;
		mTargetUri = targetUri;
	}

	@Override
	public void init(CameraActivity cameraActivity, ViewGroup parent,
			CameraStartListener cameraStartListener) {

		mCameraActivity = cameraActivity;
		mRecodeButton = (CompoundButton) mCameraActivity
				.findViewById(R.id.btn_record);

		mRecodeButton.setOnCheckedChangeListener(this);

		SurfaceView sv = (SurfaceView) parent
				.findViewById(R.id.preview_surface_view);
		mSurfaceHolder = sv.getHolder();
		mSurfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCountDownLabel = (TextView) mCameraActivity.findViewById(R.id.label_video_length);
		mSurfaceHolder.addCallback(this);
	}

	@Override
	public void setShutterBtnVisibility(boolean visible) {

	}

	@Override
	public boolean isShutterSoundClosedSupported() {

		return false;
	}

	/**
	 * If startRecord fails it unchecks the button, which calls back here with false; stopRecord
	 * then does nothing because mVideoRecorder is already null.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			startRecord();
		} else
			stopRecord();

	}

	/**
	 * Focus and flash modes from CameraSetting are applied only if the device lists them. The
	 * preview size is matched to the chosen picture size and set only when a preferred picture
	 * size exists; otherwise mPreviewSize keeps its earlier value.
	 */
	@SuppressLint("NewApi")
	private void updateCameraParameters() {

		Logger.LOGI(TAG, "updateCameraParameters mCamera is NULL ? "
				+ (mCamera == null));

		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			Logger.LOGI(TAG, " value " + CameraSetting.getFlashMode() + "   "
					+ CameraSetting.getFocusMode());
			// focus mode
			String value = CameraSetting.getFocusMode();
			if (CameraSetting.supported(parameters.getSupportedFocusModes(), value)) {
				parameters.setFocusMode(value);
			}

			value = CameraSetting.getFlashMode();
			if (CameraSetting.supported(parameters.getSupportedFlashModes(), value)) {
				parameters.setFlashMode(value);
			}

			List<Size> sizes = parameters.getSupportedPictureSizes();
			Size optimalPictureSize = null;
			optimalPictureSize = getPreferedPictureSize(sizes);
			if (optimalPictureSize != null) {
				parameters.setPictureSize(optimalPictureSize.width,
						optimalPictureSize.height);

				List<Size> previewSizes = parameters.getSupportedPreviewSizes();
				mPreviewSize = CameraUtil.getOptimalPreviewSize(mCameraActivity,
						previewSizes, optimalPictureSize);

				if (mPreviewSize != null) {
					parameters.setPreviewSize(mPreviewSize.width,
							mPreviewSize.height);
				}
			}
			mCamera.setParameters(parameters);

		}

	}

	@Override
	public void onSharedPreferenceChanged() {
		updateCameraParameters();
	}

	/**
	 * continueFocus cancels this focus run and schedules continuous-picture mode again four
	 * seconds later.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {

		Logger.LOGI(TAG, "onAutoFocus " + success);

		continueFocus();

		focused = success;
	}

	@Override
	public void setFocusPoint(int x, int y, int area) {

	}

	@Override
	public void resumePreview(boolean isOneShot) {

		if (mCamera != null) {
			if (isOneShot) {
				mCamera.setOneShotPreviewCallback(this);
			} else {
				mCamera.setPreviewCallback(this);
			}

		}
	}

	/**
	 * Preview restarts only if the action accepts the data by returning true.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		takePictureAfterFocus = false;
		Size size = camera.getParameters().getPictureSize();
		if (mCameraAction.onTaken(data, size.width, size.height)) {
			startPreview();
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Clearing the callback means only one frame per registration reaches the action, even
		// after a non-one-shot resumePreview.
		camera.setPreviewCallback(null);

		if (mCameraAction != null) {
			Size size = mPreviewSize != null ? mPreviewSize
					: camera.getParameters().getPreviewSize();
			mCameraAction.onPreviewFrame(data, size.width,
					size.height);
		}
	}

	/**
	 * If the camera fails to open, a fatal error is shown and the method returns before the null
	 * camera is used.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResumeAfterSuper() {

		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			e.printStackTrace();
			mCameraActivity.showFatalErrorAndFinish();
			return;
		}
		updateCameraParameters();
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.setPreviewCallback(this);
		// Runs after updateCameraParameters, so continuous-picture focus, when supported, replaces
		// the focus mode taken from settings.
		setCameraParameters();
		setDisplayOrientation();

		startPreview();

	}

	public void setCameraParameters() {

		Parameters parameters = mCamera.getParameters();
		if (isSupported("continuous-picture",
				parameters.getSupportedFocusModes())) {
			supportContinueFocus = true;
			parameters.setFocusMode("continuous-picture");
			mCamera.setParameters(parameters);
		}

	}

	public boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	/**
	 * Recording stops first while the camera is still held. Then preview stops, the camera is
	 * released and the pending focus runnable is removed.
	 */
	@Override
	public void onPauseAfterSuper() {

		if (mIsRecording) {
			stopRecord();
		}
		if (mCamera != null) {
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mHandler.removeCallbacks(mContinueFocusRunnable);
	}

	/**
	 * The timer is created once and restarted on each call. With 30 seconds it runs for 30000 ms
	 * and ticks each second, so 29500 ms shows as 29〃. When it finishes it stops recording.
	 */
	void beginCountDown() {
		if (mCountDownTimer == null) {
			mCountDownTimer = new CountDownTimer(mMaxVidelLength * 1000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

					if (mCountDownLabel != null) {
						mCountDownLabel.setText(millisUntilFinished / 1000 + "〃");
					}
				}

				@Override
				public void onFinish() {
					stopRecord();
				}
			};

		}
		mCountDownTimer.start();

	}

	void pauseContinueFocus() {
		if (supportContinueFocus) {
			Parameters parameters = mCamera.getParameters();
			parameters.setFocusMode("auto");
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Subtracts the display rotation from the sensor orientation: a sensor at 90 on a display at
	 * ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and at ROTATION_0 it gives 90.
	 */
	void setDisplayOrientation() {

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);

		Display display = mCameraActivity.getWindowManager().getDefaultDisplay();

		int degrees = 0;
		int rotation = display.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = (info.orientation - degrees + 360) % 360;
		mCamera.setDisplayOrientation(result);
	}

	void continueFocus() {
		if (supportContinueFocus) {
			mCamera.cancelAutoFocus();
			mHandler.postDelayed(mContinueFocusRunnable, 4000);
		}
	}

	/**
	 * The null check covers a run after the camera has been released.
	 */
	Runnable mContinueFocusRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCamera == null) {
				return;
			}
			Parameters parameters = mCamera.getParameters();
			parameters.setFocusMode("continuous-picture");
			mCamera.setParameters(parameters);
		}
	};

	void startPreview() {
		if (mCamera != null) {
			mCamera.startPreview();
			mCameraState = IDLE;
		}

	}

	void stopPreview() {
		if (mCamera != null && mCameraState != PREVIEW_STOPPED) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCameraState = PREVIEW_STOPPED;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		startPreview();
	}

	/**
	 * Binds the surface when the camera was opened before the surface existed or when the surface
	 * is recreated.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		mSurfaceHolder = holder;
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		try {
			stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Goes through the table in priority order and scans the device list for each entry. With
	 * 2048x1536 and 640x480 supported, it returns 2048x1536 (entry 1) rather than 640x480 (entry
	 * 7); with no match it returns null.
	 */
	@Override
	public Size getPreferedPictureSize(List<Size> list) {
		for (int i = 0; i < 9; i++) {

			for (Size size : list) {
				if (size.width == opticalPictureSize[i][0]
						&& size.height == opticalPictureSize[i][1]) {
					return size;
				}
			}
		}

		Logger.LOGI(TAG, "getPreferedPictureSize null");
		return null;
	}

	/**
	 * 640/480 ≈ 1.3333 is within tolerance of 4:3, while 720/480 = 1.5 is not.
	 */
	private static final float VIDEO_ASPECT_RATIO = 4.0f / 3.0f;
	private static final double ASPECT_TOLERANCE = 0.001;
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	@Override
	public void onOrientationChanged(int orientation) {
		// We keep the last known orientation. So if the user first orient
		// the camera then point the camera to floor or sky, we still have
		// the correct orientation.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		// startRecord turns this stored value into the recording orientation hint, and only does
		// so once it is known.
		mOrientation = CameraUtil.roundOrientation(orientation, mOrientation);
		System.out.println("onOrientationChanged " + orientation + ", "
				+ mOrientation);
	}

	/**
	 * Height is measured against the constant 480. The first pass keeps 4:3 sizes at least 480
	 * high and takes the nearest, so from 720x480, 640x480 and 1280x960 it picks 640x480. If no
	 * size passes, the second pass drops the ratio test. The result is null for a null list or
	 * when every size is under 480.
	 */
	@Override
	public Size getPreferedVideoSize(List<Size> sizes, int targetW,
			int targetH) {

		if (sizes == null) {
			return null;
		}

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = 480;
		double minWidthDiff = Double.MAX_VALUE;

		for (Size size : sizes) {

			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - VIDEO_ASPECT_RATIO) > ASPECT_TOLERANCE)
				continue;

			if (size.height < targetHeight) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minWidthDiff) {
				optimalSize = size;
				minWidthDiff = Math.abs(size.height - targetHeight);
			}

		}

		if (optimalSize == null) {
			// No size matches the aspect ratio; ignore the requirement.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (size.height < targetHeight) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Steps follow the order MediaRecorder requires: unlock and attach the camera, set sources,
	 * output format, encoder, file, size, profile values, orientation and preview, then prepare
	 * and start. On any exception the recorder is released, the camera is relocked for preview and
	 * the button is unchecked.
	 */
	@SuppressWarnings("deprecation")
	void startRecord() {

		try {

			List<Size> listSize = getSupportedVideoSizes();

			final MediaRecorder mediaRecorder = new MediaRecorder();

			mCamera.unlock();
			mVideoRecorder = mediaRecorder;
			mediaRecorder.setCamera(mCamera);

			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			String curMobileModel = Build.MODEL;
			// Model U8860 gets the default video encoder; every other model gets H264.
			if (curMobileModel.equals("U8860")) {
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT	);
			} else {
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}

			String filePath = null;
			
			// A caller-supplied URI wins. Otherwise a timestamped .mp4 in the app's external video
			// directory is used and saved in mTargetUri for the result.
			if(mTargetUri != null){
				filePath = mTargetUri.getPath();
			}
			else{
				filePath = mCameraActivity.getExternalFilesDir("video")
						+ File.separator + System.currentTimeMillis()
						+ ".mp4";
				mTargetUri = Uri.fromFile(new File(filePath));
			}
			
			mediaRecorder.setOutputFile(filePath);

			
			// When getSupportedVideoSizes returns null, getPreferedVideoSize also returns null,
			// and 640x480 is used.
			Size size = getPreferedVideoSize(listSize, 640, 480);
			if (size != null) {
				mediaRecorder.setVideoSize(size.width, size.height);
			} else {
				mediaRecorder.setVideoSize(640, 480);
			}

			// Bitrates, audio channels and codec come from the first profile found; without a
			// profile none of them are set.
			CamcorderProfile profile = getVideoProfile(mCameraId);
			if (profile != null) {
				mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
				mediaRecorder.setAudioChannels(profile.audioChannels);
				mediaRecorder.setAudioEncoder(profile.audioCodec);
				mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);

				// Models containing Nexus S skip the profile frame rate.
				if (!curMobileModel.contains("Nexus S")) {
					mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
				}

			}

			// For the back camera the orientations are added, e.g. 90 + 90 = 180. For the front
			// camera they are subtracted, e.g. (270 - 90 + 360) % 360 = 180.
			if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
				CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo(mCameraId, cameraInfo);
				int rotation = 0;
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					rotation = (cameraInfo.orientation - mOrientation + 360) % 360;
				} else { // back-facing
					rotation = (cameraInfo.orientation + mOrientation) % 360;
				}

				mediaRecorder.setOrientationHint(rotation);
			}

			mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

			mediaRecorder.prepare();

			mediaRecorder.start();

			mIsRecording = true;

			beginCountDown();

		} catch (Exception e) {
			e.printStackTrace();
			if (mVideoRecorder != null) {
				mVideoRecorder.reset();
				mVideoRecorder.release();
				mVideoRecorder = null;
				// Locking takes the camera back from the recorder so preview can keep using it.
				mCamera.lock();
			}
			mRecodeButton.setChecked(false);
		}

	}

	/**
	 * Tries time-lapse 480p, then 480p, then high quality, and returns the first profile obtained.
	 * A null or an exception moves on to the next quality; if all three fail, the result is null.
	 */
	CamcorderProfile getVideoProfile(int cameraId) {
		int profiles[] = { CamcorderProfile.QUALITY_TIME_LAPSE_480P,
				CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_HIGH };

		CamcorderProfile profile = null;

		for (int i = 0, len = profiles.length; i < len; i++) {
			int profileId = profiles[i];
			try {
				profile = CamcorderProfile.get(cameraId, profileId);
				if (profile != null) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return profile;
	}

	/**
	 * Does nothing unless a recorder exists. The activity finishes even if stop fails; only a
	 * successful stop sets RESULT_OK with an intent whose action is the URI string.
	 */
	void stopRecord() {

		try {

			if (mVideoRecorder != null) {
				mIsRecording = false;
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				boolean saved = true;
				try {
					// MediaRecorder.stop throws when no valid data was recorded, for example right
					// after start; that case counts as not saved.
					mVideoRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
					saved = false;
				}
				mVideoRecorder.reset();
				mVideoRecorder.release();
				mVideoRecorder = null;

				if (saved) {
					Intent intent = new Intent(mTargetUri.toString());
					mCameraActivity.setResult(Activity.RESULT_OK, intent);
				}
				mCameraActivity.finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Android returns null here when video sizes are not listed apart from preview sizes; any
	 * sizes found are printed.
	 */
	@SuppressWarnings("deprecation")
	List<Size> getSupportedVideoSizes() {
		Parameters parameters = mCamera.getParameters();
		List<Size> sizes = parameters.getSupportedVideoSizes();

		if (sizes != null) {
			for (Size size : sizes) {
				System.out.println("video-size " + size.width + "x"
						+ size.height);
			}
		}

		return sizes;
	}
}
