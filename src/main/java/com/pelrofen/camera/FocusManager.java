/*
 * Tracks camera autofocus state and turns touch or supplied points into focus and metering areas
 * in driver coordinates. Focus requests are posted to a Handler on the given Looper. There
 * MSG_AUTO_FOCUS has the listener set parameters and start autofocus. The result returns through
 * onAutoFocus, which updates the indicator and state, then either captures or schedules
 * RESET_TOUCH_FOCUS to go back to idle. init or initializeViews must run before any touch, point
 * or focus call, because they provide the preview frame, the indicator and the listener.
 */
package com.pelrofen.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.Area;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrofen.log4a.Logger;

import java.util.ArrayList;

public class FocusManager {
    private static final String TAG = "FocusManager";

    public static final int STATE_IDLE = 0; // Focus is not active.
    public static final int STATE_FOCUSING = 1; // Focus is in progress.
    // Focus is in progress and the camera should take a picture after focus finishes.
    public static final int STATE_FOCUSING_SNAP_ON_FINISH = 2; // Focus is in progress and the camera should take a picture after focus finishes.
    public static final int STATE_SUCCESS = 3; // Focus finishes and succeeds.
    public static final int STATE_FAIL = 4; // Focus fails.

    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int MANUAL_CONTINUE_FOCUS = 1;
    private static final int MSG_AUTO_FOCUS = 2;
    private static final int MSG_CLEAR_FOCUS_VIEW = 3;
    /**
     * Delays in milliseconds: 2000 before a finished focus returns to idle, and 1000 before the
     * success or fail indicator is cleared.
     */
    private static final int RESET_TOUCH_FOCUS_DELAY = 2 * 1000;
    private static final int VALUE_CLEAR_FOCUS_DELAY = 1 * 1000;
    private Matrix mMatrix;
    private Handler mHandler;
    private Listener mListener;
    private FocusIndicatorView mFocusIndicatorView = null;
    private View mFocusIndicatorPanelLayout = null;
    private int mState = STATE_IDLE;
    private ArrayList<Area> mFocusArea; // focus area in driver format
    private ArrayList<Area> mMeteringArea; // metering area in driver format
    private boolean mUserTouchFocus = false;// 是不是手动在点击对焦,实用来忽略 点击拍照时触发的聚焦调用
    /**
     * The last accepted point in preview pixels. The pair 0,0 means there is none, and both reset
     * paths restore it.
     */
    private int mLastPointX = 0;
    private int mLastPointY = 0;

    private View mPreviewFrame;
    /**
     * The number of focus attempts left before a snap captures anyway. resetTryFocusTimes sets it
     * and onAutoFocus counts it down.
     */
    private int mTryFocusTimes = 0;

    public interface Listener {
        public void autoFocus();

        public void cancelAutoFocus();

        public boolean capture();

        public void setFocusParameters(boolean setFocusAreas, boolean setMeteringAreas);

        /**
         * The rotation used to build the view-to-driver matrix on the first focus point.
         */
        public int pictureRotation();
    }

    public FocusManager(Looper looper) {
        mHandler = new MainHandler(looper);
    }

    /**
     * Scales a point given in a square space of preview_frame_size into view pixels, using the
     * longer side of the preview. For example, with a 1080x1920 view and a size of 960 the ratio
     * is 2.0, so (100,200) becomes (200,400). It is ignored once the user has tapped, until
     * clearFocusAction resets that flag.
     */
    public void setFocusPoint(int point_x, int point_y, int preview_frame_size) {
        if (!mUserTouchFocus) {//手机对焦过程中 手动点击对焦事件 不能被覆盖
            int panel_max_width = Math.max(mPreviewFrame.getWidth(), mPreviewFrame.getHeight());
            float ratio = (float) panel_max_width / (float) (preview_frame_size);
            int x = (int) (point_x * ratio);
            int y = (int) (point_y * ratio);
            updateFocusPoint(x, y);
        }
    }

    /**
     * Only a finger lift counts. A running focus is cancelled, the point is mapped, focus areas
     * are applied, the indicator moves and shows its start state, and a single fresh
     * MSG_AUTO_FOCUS is posted. Returning true consumes the event.
     */
    public boolean onTouch(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP)
            return false;

        if (isFocusing())
            mListener.cancelAutoFocus();

        int pointX = Math.round(event.getX());
        int pointY = Math.round(event.getY());
        Logger.LOGI(TAG, "手动聚焦 x：" + pointX + " y:" + pointY);

        updateFocusPoint(pointX, pointY);
        mUserTouchFocus = true;
        mListener.setFocusParameters(true, false);
        updateFocusViewParams(pointX, pointY);
        // Dropping a pending clear stops the previous result's timer from hiding the new
        // indicator.
        mHandler.removeMessages(MSG_CLEAR_FOCUS_VIEW);
        mFocusIndicatorView.showStart();
        mHandler.removeMessages(MSG_AUTO_FOCUS);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_AUTO_FOCUS));
        return true;
    }

    /**
     * Returns false and leaves the areas as they are when the point is within 20 px of the last
     * one on both axes. For example, after (300,400), the point (310,415) is ignored but (330,400)
     * is accepted. The check is skipped while the last point is 0,0.
     */
    private boolean updateFocusPoint(int pointX, int pointY) {
        if (mLastPointX != 0 && mLastPointY != 0 && Math.abs(mLastPointX - pointX) <= 20 && Math.abs(mLastPointY - pointY) <= 20)
            return false;
        mLastPointX = pointX;
        mLastPointY = pointY;
        // The matrix is built on the first accepted point, from the preview size and rotation at
        // that moment, and is reused afterwards.
        if (mMatrix == null) {
            mMatrix = new Matrix();
            Matrix matrix = new Matrix();
            Logger.LOGI(TAG, "init Preview size " + mPreviewFrame.getWidth() + "," + mPreviewFrame.getHeight() + " displayOrientation 90");
            prepareMatrix(matrix, false, mListener.pictureRotation(),
                    mPreviewFrame.getWidth(),
                    mPreviewFrame.getHeight());
            matrix.invert(mMatrix);
        }

        int touchAreaSize = mFocusIndicatorView.getResources()
                .getDimensionPixelSize(R.dimen.touch_size);
        int viewWidth = mPreviewFrame.getWidth();
        int viewHeight = mPreviewFrame.getHeight();

        // Each list is allocated once with a single Area of weight 1 whose rect is updated in
        // place. The lists returned by the getters therefore stay the same objects.
        if (mFocusArea == null) {
            mFocusArea = new ArrayList<>();
            mFocusArea.add(new Area(new Rect(), 1));
            mMeteringArea = new ArrayList<>();
            mMeteringArea.add(new Area(new Rect(), 1));
        }

        // Convert the coordinates to driver format.
        calculateTapArea(touchAreaSize,
                touchAreaSize, 2f, pointX, pointY, viewWidth, viewHeight,
                mFocusArea.get(0).rect);
        // The metering area is 1.5 times the touch size and the focus area 2 times. With a touch
        // size of 100 that gives a 150 px and a 200 px square around the point.
        calculateTapArea(touchAreaSize,
                touchAreaSize, 1.5f, pointX, pointY, viewWidth, viewHeight,
                mMeteringArea.get(0).rect);
        return true;
    }

    // Prepare matrix.Matrix for mapping surface coordinates to driver
    // coordinates.
    private static void prepareMatrix(Matrix matrix, boolean mirror,
                                      int displayOrientation, int viewWidth, int viewHeight) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(displayOrientation);
        // Driver coordinates run from -1000 to 1000, so scaling by size/2000 and shifting by half
        // the size maps driver space onto the view. Its inverse maps the view to the driver. With
        // rotation 0 and a width of 1080, view x 540 maps to driver 0.
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Centres the indicator on the point, with its margins clamped so it stays inside the preview.
     * For example, a 100 px indicator at x=20 gets margin 0 instead of -30.
     */
    private void updateFocusViewParams(int pointX, int pointY) {
        int focusViewSizeW = mFocusIndicatorView.getWidth();
        int focusViewSizeH = mFocusIndicatorView.getHeight();
        int panelWidth = mPreviewFrame.getWidth();
        int panelHeight = mPreviewFrame.getHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFocusIndicatorPanelLayout.getLayoutParams();
        params.setMargins(clamp(pointX - focusViewSizeW / 2, 0, panelWidth - focusViewSizeW),
                clamp(pointY - focusViewSizeH / 2, 0,
                        panelHeight - focusViewSizeH), 0, 0);
        // Clearing CENTER_IN_PARENT lets the margins position the panel; the panel's params must
        // be RelativeLayout params.
        params.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
        mFocusIndicatorPanelLayout.setLayoutParams(params);//触发layout刷新
    }

    public void init(View panelSuppportView, FocusIndicatorView focusIndicatorView,
                     View previewFrame, Listener listener) {
        mFocusIndicatorPanelLayout = panelSuppportView;
        mListener = listener;
        mFocusIndicatorView = focusIndicatorView;
        mPreviewFrame = previewFrame;
    }

    public ArrayList<Area> getFocusAreas() {
        return mFocusArea;
    }

    public ArrayList<Area> getMeteringAreas() {
        return mMeteringArea;
    }

    public boolean isFocusing() {
        return mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    /**
     * Sets the retry budget to 3 attempts for snap-on-finish focusing.
     */
    public void resetTryFocusTimes(boolean multiTime) {
        mTryFocusTimes = 3;
    }

    /**
     * After a successful focus, a snap captures at once. When no focus is running, this enters
     * focusing or snap-on-finish, cancels a pending reset and posts MSG_AUTO_FOCUS. While a focus
     * is running, a snap only upgrades the state so that the running focus captures when it ends,
     * and a non-snap call does nothing.
     */
    public void beginAutofocus(boolean snap) {
        mFocusIndicatorPanelLayout.requestLayout();
        Logger.LOGI(TAG, "beginAutofocus1 " + snap + " mState = " + mState);
        if (mState == STATE_SUCCESS && snap) {
            mListener.capture();
            mFocusIndicatorView.clear();
            return;
        }

        if (mState != STATE_FOCUSING && mState != STATE_FOCUSING_SNAP_ON_FINISH) {
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mState = snap ? STATE_FOCUSING_SNAP_ON_FINISH : STATE_FOCUSING;
            Logger.LOGI(TAG, "beginAutofocus3 " + snap + " mState= " + mState);

            mHandler.removeMessages(MSG_AUTO_FOCUS);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_AUTO_FOCUS));
        } else if (snap) {
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
            Logger.LOGI(TAG, "beginAutofocus2 " + snap + " mState= " + mState);
        }
    }

    /**
     * Removes pending reset, continue and focus messages, then jumps the queue with a focus
     * request in snap-on-finish state, so the picture follows this focus.
     */
    public void autoSnap() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mHandler.removeMessages(MANUAL_CONTINUE_FOCUS);
        mHandler.removeMessages(MSG_AUTO_FOCUS);
        mState = STATE_FOCUSING_SNAP_ON_FINISH;
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_AUTO_FOCUS));
    }

    /**
     * Goes idle at once and schedules the 2 s reset, which clears the areas and the last point.
     */
    void resetFocus(int offset) {
        mState = STATE_IDLE;
        delayResetFocus();
        Logger.LOGI(TAG, "resetFocus mState= " + mState);
    }

    /**
     * In snap-on-finish, a success captures at once. A failure spends one retry and tries again 1
     * s later. With 3 retries, three failures in a row lead to a capture; with 0, the first
     * failure goes to -1, is clamped to 0 and captures. Plain focusing records success or failure
     * and schedules the reset. In any other state only the indicator reacts.
     */
    public synchronized void onAutoFocus(boolean focused) {
        // status 1: the indicator is showing the focusing state
        if (mFocusIndicatorView.showStatus() == 1) {
            if (focused) {
                mFocusIndicatorView.showSuccess();
            } else {
                mFocusIndicatorView.showFail();
            }
            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_VIEW,
                    VALUE_CLEAR_FOCUS_DELAY);
        }

        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            if (focused) {
                mTryFocusTimes = 0;
            } else if (--mTryFocusTimes <= 0) {
                mTryFocusTimes = 0;
            }

            if (mTryFocusTimes == 0) {
                // The state goes idle before capture, so a new focus can start while the picture
                // is taken.
                mState = STATE_IDLE;
                mListener.capture();
            } else {
                mHandler.removeMessages(MSG_AUTO_FOCUS);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_AUTO_FOCUS), 1000);
            }
        } else if (mState == STATE_FOCUSING) {
            if (focused) {
                mState = STATE_SUCCESS;
            } else {
                mState = STATE_FAIL;
            }

            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
                    RESET_TOUCH_FOCUS_DELAY);
        }
    }

    /**
     * The same square touch size that updateFocusPoint starts from, before its area multipliers
     * are applied.
     */
    public int[] getTapAreaWithHeight() {
        int touchAreaSize = mFocusIndicatorView.getResources()
                .getDimensionPixelSize(R.dimen.touch_size);
        return new int[]{touchAreaSize, touchAreaSize};
    }

    private void delayResetFocus() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
                RESET_TOUCH_FOCUS_DELAY);
    }

    /**
     * Schedules a non-snap beginAutofocus after the delay. Any earlier pending request is
     * replaced, so at most one is waiting.
     */
    public void manualContinueFocus(long delayTime) {
        mHandler.removeMessages(MANUAL_CONTINUE_FOCUS);
        mHandler.sendEmptyMessageDelayed(MANUAL_CONTINUE_FOCUS, delayTime);
    }

    public void stopManualContinueFocus() {
        mHandler.removeMessages(MANUAL_CONTINUE_FOCUS);
    }

    /**
     * Drops all pending focus work except the indicator clear. It then goes idle, zeroes the areas
     * and the last point, and leaves user-touch mode so setFocusPoint applies again.
     */
    public void clearFocusAction() {
        mHandler.removeMessages(MANUAL_CONTINUE_FOCUS);
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mHandler.removeMessages(MSG_AUTO_FOCUS);
        mState = STATE_IDLE;
        clearFocusArea();
        mLastPointX = 0;
        mLastPointY = 0;
        mUserTouchFocus = false;
    }

    /**
     * The rects are zeroed in place rather than removed, so each list keeps its single Area.
     */
    private void clearFocusArea() {
        if (mMeteringArea != null && mMeteringArea.size() > 0) {
            Rect area = mMeteringArea.get(0).rect;
            area.bottom = area.left = area.top = area.right = 0; //clear old position
        }

        if (mFocusArea != null && mFocusArea.size() > 0) {
            Rect area = mFocusArea.get(0).rect;
            area.bottom = area.left = area.top = area.right = 0; //clear old position
        }
    }

    /**
     * max is tested first, so when max < min, as when an area is wider than the preview, max is
     * returned.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    /**
     * Builds a square of the touch size times the multiplier, centred on the point and clamped
     * inside the preview, then maps it into driver coordinates. For example, size 100, multiplier
     * 2, point (50,50) gives the view rect (0,0,200,200) before mapping. mMatrix must already
     * exist, which updateFocusPoint ensures.
     */
    private void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Rect rect) {
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
        mMatrix.mapRect(rectF);
        rectFToRect(rectF, rect);
    }

    private static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Runs every focus message on the looper given to the constructor, so state changes made here
     * happen on that thread.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_TOUCH_FOCUS:
                    // Unlike clearFocusAction, this keeps user-touch mode and the queued messages.
                    mState = STATE_IDLE;
                    clearFocusArea();
                    mLastPointX = 0;
                    mLastPointY = 0;

                    break;
                case MANUAL_CONTINUE_FOCUS:
                    beginAutofocus(false);
                    break;
                case MSG_AUTO_FOCUS:
                    if (mListener != null) {
                        // Idle, fail and success switch to focusing. Snap-on-finish stays as it
                        // is, so a pending capture is kept.
                        if (mState == STATE_IDLE || mState == STATE_FAIL || mState == STATE_SUCCESS) {
                            mHandler.removeMessages(RESET_TOUCH_FOCUS);
                            mState = STATE_FOCUSING;
                        }

                        // Metering areas are applied here; focus areas were applied by onTouch.
                        // Messages that arrive before a listener is set are dropped.
                        mListener.setFocusParameters(false, true);
                        mListener.autoFocus();
                    }
                    break;
                case MSG_CLEAR_FOCUS_VIEW:
                    mFocusIndicatorView.clear();
                    break;
                default:
                    break;
            }
        }
    }

    // The members below serve the old capture screen (CaptureActivity): focus mode from its
    // preferences, shutter half press and snap, the focus sound and the AE/AWB lock.
    private CameraPreferences mPreferences;
    private String mDefaultFocusMode;
    private String mOverrideFocusMode;
    private android.hardware.Camera.Parameters mParameters;
    private boolean mAeAwbLock;
    private android.media.SoundPool mSoundPool;
    private int mSoundId;

    /**
     * Uses the main looper, so focus messages run on the UI thread.
     */
    public FocusManager(CameraPreferences preferences, String defaultFocusMode) {
        this(Looper.getMainLooper());
        mPreferences = preferences;
        mDefaultFocusMode = defaultFocusMode;
    }

    /**
     * Only getFocusMode reads these parameters; it also copes with null.
     */
    public void initializeParameters(android.hardware.Camera.Parameters parameters) {
        mParameters = parameters;
    }

    /**
     * focusIndicator holds the FocusIndicatorView (R.id.focus_indicator) and sits in a
     * RelativeLayout; displayOrientation maps touch points to driver areas.
     */
    public void initializeViews(View focusIndicator, View preview, final FocusListener listener,
                                boolean mirror, final int displayOrientation) {
        mFocusIndicatorPanelLayout = focusIndicator;
        mFocusIndicatorView = (FocusIndicatorView) focusIndicator.findViewById(R.id.focus_indicator);
        mPreviewFrame = preview;
        // Adapts the FocusListener to Listener. Its setFocusParameters takes no flags, and the
        // rotation is the displayOrientation captured here.
        mListener = new Listener() {
            @Override
            public void autoFocus() {
                listener.autoFocus();
            }

            @Override
            public void cancelAutoFocus() {
                listener.cancelAutoFocus();
            }

            @Override
            public boolean capture() {
                return listener.capture();
            }

            @Override
            public void setFocusParameters(boolean setFocusAreas, boolean setMeteringAreas) {
                listener.setFocusParameters();
            }

            @Override
            public int pictureRotation() {
                return displayOrientation;
            }
        };
    }

    /**
     * The pool is created once, with one stream on the system audio stream. Later calls keep the
     * first sound.
     */
    public void initializeSoundPlayer(android.content.res.AssetFileDescriptor fd) {
        if (mSoundPool == null) {
            mSoundPool = new android.media.SoundPool(1, android.media.AudioManager.STREAM_SYSTEM, 0);
            mSoundId = mSoundPool.load(fd, 1);
        }
    }

    public void playFocusSound() {
        if (mSoundPool != null) {
            mSoundPool.play(mSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Nulling the pool lets initializeSoundPlayer build a fresh one and makes playFocusSound a
     * no-op in between.
     */
    public void releaseSoundPlayer() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Unlike clearFocusAction, this also removes a pending indicator clear and leaves the state
     * and areas untouched.
     */
    public void removeMessages() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mHandler.removeMessages(MANUAL_CONTINUE_FOCUS);
        mHandler.removeMessages(MSG_AUTO_FOCUS);
        mHandler.removeMessages(MSG_CLEAR_FOCUS_VIEW);
    }

    public void cancelResetFocus() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    public void resetFocusAfter(int delayMillis) {
        // Earlier pending resets are not removed first, so several may be queued at once.
        mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, delayMillis);
    }

    /** Half press: focus without taking the picture, unless focus is running or done. */
    public void onShutterDown() {
        if (mState == STATE_IDLE || mState == STATE_FAIL) {
            beginAutofocus(false);
        }
    }

    /** Release of the half press: a focus result returns to idle after the usual delay. */
    public void onShutterUp() {
        if (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL) {
            delayResetFocus();
        }
    }

    /** A long press focuses at once and then takes the picture. */
    public void onShutterLongPressed() {
        autoSnap();
    }

    /**
     * Takes the picture at once after a successful focus, else focuses first and takes it when
     * focus finishes.
     */
    public void doSnap() {
        beginAutofocus(true);
    }

    /**
     * True once a plain focus has ended, whether it succeeded or failed.
     */
    public boolean isFocusCompleted() {
        return mState == STATE_SUCCESS || mState == STATE_FAIL;
    }

    /**
     * Clears the areas and the indicator only; the state and the last point stay as they are.
     */
    public void resetTouchFocus() {
        clearFocusArea();
        if (mFocusIndicatorView != null) {
            mFocusIndicatorView.clear();
        }
    }

    public void setAeAwbLock(boolean lock) {
        mAeAwbLock = lock;
    }

    public boolean getAeAwbLock() {
        return mAeAwbLock;
    }

    public void onPreviewStarted() {
        // Only the state changes; queued focus messages stay pending.
        mState = STATE_IDLE;
    }

    public void onPreviewStopped() {
        mState = STATE_IDLE;
    }

    /** A non-null mode (the scene mode's own) wins over the stored one; null clears it. */
    public void overrideFocusMode(String focusMode) {
        mOverrideFocusMode = focusMode;
    }

    /**
     * The override, else the stored focus mode when the camera lists it, else "auto" when listed,
     * else the camera's current mode.
     */
    public String getFocusMode() {
        if (mOverrideFocusMode != null) {
            return mOverrideFocusMode;
        }
        // For example, a stored "macro" that the camera does not list, with "auto" listed, yields
        // "auto".
        java.util.List<String> supported = mParameters == null ? null : mParameters.getSupportedFocusModes();
        String focusMode = mPreferences.getString(CameraSetting.KEY_FOCUS_MODE, mDefaultFocusMode);
        if (!CameraSetting.supported(supported, focusMode)) {
            if (CameraSetting.supported(supported, "auto")) {
                focusMode = "auto";
            } else {
                // With no parameters set this gives null; otherwise it gives whatever mode the
                // camera currently holds.
                focusMode = mParameters == null ? null : mParameters.getFocusMode();
            }
        }
        return focusMode;
    }
}
