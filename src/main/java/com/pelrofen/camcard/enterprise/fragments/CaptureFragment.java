/*
 * Runs the camera capture screen for business cards. Each preview frame is searched for a card
 * outline on a background executor, and the result comes back through the handler. An outline that
 * passes the position, shape, orientation and size checks for more than ten frames in a row starts
 * a pulse on the camera module's button view. A taken photo is checked for a QR code and then
 * recognized on a new thread, which in the normal path scales, finds borders, trims, enhances and
 * saves the image while posting progress to the deal views. That thread waits on trimLock until
 * the handler sees dewarp progress 100; the final MSG_PROCESS_OVER is held until the deal
 * animation ends and then opens the edit screen, a hypercard result or a failure dialog.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.FeatureUploadThread;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.ScanFailureDialog;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.GesturePasswordLockActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.ImageProcessViewWithValueAnimator;
import com.pelrofen.camera.CameraAction;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.CameraMode;
import com.pelrofen.camera.CameraModule;
import com.pelrofen.camera.CameraUtil;
import com.pelrofen.camera.PhotoModule;
import com.pelrofen.camera.PreviewFrameLayout;
import com.pelrofen.camera.RotateImageView;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.PageScanner;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.scanner.ScannerEngineUtil;
import com.pelrofen.tianshu.TianShuAPI;

import eventlog.EventLogger;
import app.res.DialogHelper;
import app.util2.ToastUtils;
import executor.TaskExecutor;
import app.files.AndroidVersion;
import app.files.FileTypeChecker;
import app.files.PermissionUtils;
import app.files.PhotoIntents;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import app.util.CardEntryLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureFragment extends Fragment implements CameraAction,
		View.OnClickListener {

	private static final String TAG = "CaptureFragment";
	/**
	 * Handler codes for the deal progress views; they share the handler switch with the
	 * MSG_PROCESS_* codes, so every handler code must stay distinct.
	 */
	private static final int MSG_DEAL_STEP = 6;
	private static final int MSG_DEAL_PROGRESS = 7;
	private static final int MSG_DEAL_PROGRESS_OVER = 8;
	/**
	 * Value that openEditContact writes as edit_contact_from when a finished feature task brought
	 * back a result.
	 */
	static final int ET_M9 = 9;

	TextView hintView;
	/**
	 * Downsampled copy of the image being processed; the dewarp tasks draw into it and onDestroy
	 * recycles it.
	 */
	Bitmap thumbBitmap;
	/**
	 * Scratch bitmap reused in turn for the 75% rescale, the dewarp source copy and the copy given
	 * to enhanceImage.
	 */
	Bitmap tempBitmap;
	RotateImageView closeButton;
	RotateImageView galleryButton;
	ProgressBar progressBar;
	TextView numberHint;
	int[] borders = new int[8];
	View mainContent;
	private RelativeLayout controlPanel;
	private ValueAnimator animator;

	/**
	 * Size of the captured file before scaleBitmap1536 rewrites it in place; corner mapping back
	 * to the original frame depends on it.
	 */
	int[] originalSize;
	/**
	 * Working image file: the recognition photo, rewritten in place by scaling and finally by the
	 * trimmed, enhanced encode.
	 */
	String imagePath;
	/**
	 * Untrimmed copy of the scaled image, stored with its corner position appended; null until
	 * processing reaches that step.
	 */
	String savedImagePath;
	ImageProcessViewWithValueAnimator imageProcessView;
	private Uri galleryUri;
	boolean isThirdParty = false;
	private boolean qrDetectEnabled = true;
	private boolean jumpToScanner = false;
	private boolean addMyCard = false;
	private boolean detectEnabled = true;
	private boolean isBackImage = false;
	/**
	 * Recognition result taken from the processing intent; its result code and rotation decide how
	 * corners are derived.
	 */
	BCREngine.ResultCard resultCard;
	FeatureUploadThread.FeatureTaskCallback featureTask;
	private int cardNum = 0;
	public boolean mIsFinishing = false;
	private int pictureRotation = 0;
	TrimProgressListener scannerListener;

	View dealLayout;
	ImageView dealImageView;
	ProgressBar dealProgressBar;
	TextView dealStepView;
	int previewWidth;
	int previewHeight;
	int editContactFrom;
	boolean needAspectRatio = true;
	String newVcfId = null;
	/**
	 * Longest side of the scaled file divided by the longest side of the original, capped at 1.
	 */
	float imageScale = 1f;

	/**
	 * Returns {source corners, destination corners} for the edit screen. With detected corners,
	 * the first quad is the source and the whole current image is the destination. Otherwise, the
	 * current image's corners are mapped back into the original photo's orientation and size.
	 */
	private int[][] computeBorderPair(int[] detectedCorners) {
		int[] resultBorders = new int[8];
		int[] detectedCornersMapToOriginal;
		if (detectedCorners != null) {
			for (int i = 0; i < resultBorders.length; i += 2) {
				resultBorders[i] = detectedCorners[i];
				resultBorders[i + 1] = detectedCorners[i + 1];
			}
			// The destination is always the full rectangle of the current file, in order:
			// top-left, top-right, bottom-right, bottom-left.
			int[] newImageSize = CardUtils.getImageBound(imagePath);
			detectedCornersMapToOriginal = new int[] { 0, 0, newImageSize[0], 0,
					newImageSize[0], newImageSize[1], 0, newImageSize[1] };
		} else { // BCR检测到的边框回传到编辑页显示时，应该旋转到与原图方向一致，再通过Matrix映射到最新图片
			// Undoes the rotation reported by recognition, e.g. a reported 90 becomes 270 here,
			// and 0 stays 0 because of the modulo.
			int rotation = (360 - resultCard.getRotation()) % 360;
			// 旋转图片，得到旋转后精确图片边框
			Matrix m = new Matrix();
			// The scale is applied before the rotation, so the matrix models original to scaled to
			// rotated, the same order processCapturedImage used.
			m.postScale(imageScale, imageScale);
			m.postRotate(rotation);
			RectF src = new RectF(0, 0, originalSize[0], originalSize[1]);
			RectF dstRectF = new RectF();
			// Maps the original rectangle to find where it lands after rotation; the left and top
			// can be negative.
			m.mapRect(dstRectF, src);

			// 展示图片边框，和发送给编辑页做裁边的边框统一到原始尺寸
			int[] newImageSize = CardUtils.getImageBound(imagePath);
			int dw = newImageSize[0];
			int dh = newImageSize[1];
			float[] detectCornersOrigin = new float[] {
					0, 0,
					dw, 0,
					dw, dh,
					0, dh
			};
			// Shifts the result so the rotated image starts at (0,0), matching the file on disk.
			m.postTranslate(-dstRectF.left, -dstRectF.top); // 做平移
			Matrix m2 = new Matrix();
			// The inverse sends points of the current file back to original coordinates. For
			// example, with scale 0.5, rotation 270 and an original of 3000x2000, a current file
			// of 1000x1500 has its corner (1000,1500) map to (0,2000).
			m.invert(m2);
			m2.mapPoints(detectCornersOrigin);
			for (int i = 0; i < resultBorders.length; i += 2) {
				resultBorders[i] = Math.round(detectCornersOrigin[i]);
				resultBorders[i + 1] = Math.round(detectCornersOrigin[i + 1]);
			}

			int[] newImageSize1 = CardUtils.getImageBound(imagePath);
			detectedCornersMapToOriginal = new int[] { 0, 0, newImageSize1[0], 0, newImageSize1[0], newImageSize1[1], 0, newImageSize1[1] };
		}

		return new int[][] { resultBorders, detectedCornersMapToOriginal };
	}

	/**
	 * Shows a modal error whose OK button ends the hosting activity.
	 */
	private void showErrorDialog(int messageId) {
		new DialogHelper.Builder(getActivity())
				.setTitle(R.string.dlg_title)
				.setMessage(messageId)
				.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								getActivity().finish();
							}
						}).create().show();
	}


	/**
	 * Fallback outline finder using threadContext. It returns null when nothing is found, and an
	 * all-zero array when finishing or when no context exists.
	 */
	private int[] detectYuvBorders(byte[] buffer, int width, final int height) {
		final int[] borders = new int[8];

		if (!mIsFinishing && threadContext != -1) {
			int c = ScannerEngineUtil.detectYuvImage(threadContext, buffer,
					width, height, borders);
			if(c <= 0) {
				return null;
			}
		}
		return borders;
	}

	/**
	 * Checks that every point lies inside the bounding box of border, edges included. For example,
	 * a box 0..100 by 0..50 rejects the point (101,10).
	 */
	public static boolean isRotatedRectInsideAxisAligned(int[] points, int[] border) {
		int[] bounds = getBoundingBox(border);
		int minX = bounds[0];
		int maxX = bounds[1];
		int minY = bounds[2];
		int maxY = bounds[3];

		for (int i = 0; i < points.length; i += 2) {
			int x = points[i];
			int y = points[i + 1];
			if (x < minX || x > maxX || y < minY || y > maxY) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Long arithmetic keeps differences of extreme int coordinates from overflowing.
	 */
	private static long squaredDistance(int x1, int y1, int x2, int y2) {
		long dx = (long) x2 - x1;
		long dy = (long) y2 - y1;
		return dx * dx + dy * dy;
	}

	/**
	 * 判断最长边是否大于等于最短边的4倍
	 *
	 * @param points 四边形顶点数组 [x1, y1, x2, y2, x3, y3, x4, y4]
	 * @return true 表示最长边 >= 最短边的4倍，false 否则
	 */
	public static boolean isLongestEdgeFourTimesShortest(int[] points) {
		if (points == null || points.length != 8) {
			throw new IllegalArgumentException("输入数组必须包含8个整数");
		}

		int x1 = points[0], y1 = points[1];
		int x2 = points[2], y2 = points[3];
		int x3 = points[4], y3 = points[5];
		int x4 = points[6], y4 = points[7];

		long d1 = squaredDistance(x1, y1, x2, y2);
		long d2 = squaredDistance(x2, y2, x3, y3);
		long d3 = squaredDistance(x3, y3, x4, y4);
		long d4 = squaredDistance(x4, y4, x1, y1);

		// Edges run 1→2, 2→3, 3→4 and 4→1. Because the values are squares, a factor of 4 on
		// lengths becomes 16: edges of 100 and 25 give 10000 >= 625*16, which is true.
		long maxSq = maxOfFour(d1, d2, d3, d4);
		long minSq = minOfFour(d1, d2, d3, d4);

		// 最长边 >= 4 * 最短边
		return maxSq >= minSq * 4 * 4;
	}

	private static long maxOfFour(long a, long b, long c, long d) {
		return Math.max(Math.max(Math.max(a, b), c), d);
	}

	private static long minOfFour(long a, long b, long c, long d) {
		return Math.min(Math.min(Math.min(a, b), c), d);
	}

	/**
	 * 返回四边形外接矩形的边界信息
	 * @param points 四边形顶点数组 [x1, y1, x2, y2, x3, y3, x4, y4]
	 * @return 长度为4的数组 [minX, maxX, minY, maxY]
	 */
	private static int[] getBoundingBox(int[] points) {
		// Start values that the first point replaces. An empty array leaves min above max, so
		// every point then counts as outside.
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < points.length; i += 2) {
			int x = points[i];
			int y = points[i + 1];

			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		return new int[]{minX, maxX, minY, maxY};
	}

	/**
	 * returns true if any point of the rotated rect lies outside the guide border
	 *
	 * @param width  preview width
	 * @param height preview height
	 * @param rotatedRect rect points array
	 * @return true if the rect is not inside the guide border
	 */
	public boolean overPreviewSize(int width, int height, int[] rotatedRect) {
		// Computes only when nothing is cached; handleDetectedBorders recomputes when the preview
		// size changes.
		if (cachedBorder == null) {
			computeGuideBorder(width, height);
		}

		return !isRotatedRectInsideAxisAligned(rotatedRect, cachedBorder);
	}

	/**
	 * Number of consecutive frames that passed every check; handleDetectedBorders compares it with
	 * 10.
	 */
	private int stableFrameCount = 0;
	/**
	 * Corners of the last frame that reached the end of the checks. Because it starts at zeros,
	 * the first such frame usually fails the 50-pixel steadiness test.
	 */
	private int[] lastBorders = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Classifies one frame's outline and returns the consecutive pass count. status[0] gets a
	 * failure code, or MSG_ALL_SUCCESS after more than ten passes; otherwise it keeps the caller's
	 * MSG_STABILIZING.
	 */
	private int updateStableCount(int[] borders, int width, int height, int[] status, int displayOrientationDegree) {
		// The early exits below report no corners and do not update lastBorders.
		if (borders == null) {
			stableFrameCount = 0;
			status[0] = MSG_NO_CORNERS;
			return 0;
		}
		// 检测边框是否在引导框范围内
		if (overPreviewSize(width, height, borders)) {
			stableFrameCount = 0;
			status[0] = MSG_NO_CORNERS;
			return 0;
		}
		// 检查是否存在外接矩形是长边四倍短边，可能出现了过度尖锐的图形
		if (isLongestEdgeFourTimesShortest(borders)) {
			stableFrameCount = 0;
			status[0] = MSG_NO_CORNERS;
			return 0;
		}
		// Lengths of the first two edges (corner 0 to 1 and corner 1 to 2), used later for the
		// area check.
		boolean stableChecking = true;
		double sideLength1 = Math.hypot(Math.abs(borders[2] - borders[0]), Math.abs(borders[3] - borders[1]));
		double sideLength2 = Math.hypot(Math.abs(borders[4] - borders[2]), Math.abs(borders[5] - borders[3]));
		// check 1 : 每条边的倾斜比例不超过阈值
		for (int i = 0; i < 4; i++) {
			int x1 = borders[2*i];
			int y1 = borders[2*i + 1];
			// For i = 3 the next corner wraps to index 0, closing the quad.
			int x2 = borders[2*(i + 1) >= 8 ? 0 : 2*(i + 1)];
			int y2 = borders[2*(i + 1) >= 8 ? 1 : 2*(i + 1) + 1];
			float a = Math.abs(x1 - x2);
			float b = Math.abs(y1 - y2);
			// Ratio of the smaller to the larger axis change, so 0 means axis-aligned. For
			// example, dx 100 and dy 50 give 0.5, which fails. A zero-length edge gives NaN, which
			// passes because NaN > x is false.
			float ratio = a > b ? b/a : a/b;
			if (ratio > 0.4663f) {
				stableFrameCount = 0;
				status[0] = MSG_DEVIATION_TOO_BIG;
				stableChecking = false;
				break;
			}
			// check 2 与上一帧的角点偏移不超过50
			if (Math.abs(lastBorders[2*i] - borders[2*i]) > 50 || Math.abs(lastBorders[2*i + 1] - borders[2*i + 1]) > 50) {
				stableFrameCount = 0;
				status[0] = MSG_INFO_NOTSTEADY;
				stableChecking = false;
				break;
			}
		}
		// check 4 名片方向与预览方向一致
		if (stableChecking) {
			// Runs only when the tilt and steadiness checks all passed.
			if (!isCardVertical(borders, displayOrientationDegree)) {
				stableFrameCount = 0;
				status[0] = MSG_INVALID_CARD_RATIO;
				stableChecking = false;
			}
		}
		// check 5 名片面积足够大
		if (stableChecking) {
			// Card area is judged against the camera's picture size as well as the preview size.
			Camera.Size size = ((PhotoModule) ((CameraActivity) getActivity())
					.getCameraModule()).getPictureSize();
			if (!CameraUtil.checkCardArea((float) sideLength1,
					(float) sideLength2, width, height, size.width, size.height)) {
				stableFrameCount = 0;
				status[0] = MSG_CARD_RATIO_TOO_SMALL;
				stableChecking = false;
			}
		}
		// all pass
		if (stableChecking) {
			stableFrameCount += 1;
		} else {
			stableFrameCount = 0;
		}
		// Needs eleven consecutive passing frames; the status then overrides MSG_STABILIZING.
		if (stableFrameCount > 10) {
			status[0] = MSG_ALL_SUCCESS;
		}

		// update last borders
		for (int i = 0; i < 8; ++i) {
			// Only frames that reach here become the reference for the next steadiness check.
			lastBorders[i] = borders[i];
		}
		// end check
		return stableFrameCount;
	}

	/**
	 * Handler-side handling of one detected outline: runs the stability check, picks what to draw,
	 * and starts or stops the button pulse. Exceptions are printed and dropped.
	 */
	private void handleDetectedBorders(int w, int h, int[] res) {
		try {
			PhotoModule currentCameraModule = (PhotoModule) ((CameraActivity) getActivity())
					.getCameraModule();

			if (currentCameraModule == null || mIsFinishing) {
				return;
			}
			// While a picture is being taken, the outline only corrects the drawn border and the
			// preview resumes; stability counting is skipped.
			if (currentCameraModule.isCapturing()) {
				imageProcessView.correctBorder(res);
				if (getActivity() != null) {
					currentCameraModule.resumePreview(true);
				}
				return;
			}
			// Starts as MSG_STABILIZING so a passing frame below the threshold keeps that status.
			int ret[] = new int[]{MSG_STABILIZING};
			int stableCount = updateStableCount(res, w, h, ret, pictureRotation);
			int[] borderToDraw = res;
			int retStatus = ret[0];
			boolean cancelBorderAnim = false;
			if (retStatus == MSG_NO_CORNERS) { // 未检测到有效边框时绘制引导框
				cancelBorderAnim = true;
				// cachedWidth stores the preview height, so the guide is recomputed when either
				// preview dimension changes.
				if (cachedPreviewW != w || cachedWidth != h) {
					computeGuideBorder(w, h);
				}
				borderToDraw = cachedBorder;
			}

			// vvv Animator logical code
			if (!cancelBorderAnim && retStatus == MSG_ALL_SUCCESS && stableCount > 10) {
				// isAnimating is set by the start listener and cleared on cancel, so the pulse is
				// started once. Update listeners are replaced so only the current button view
				// scales.
				if (!isAnimating) {
					View buttonView = currentCameraModule.getButtonView();
					animator.removeAllUpdateListeners();
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
							float value = (float) valueAnimator.getAnimatedValue();
							buttonView.setScaleX(value);
							buttonView.setScaleY(value);
						}
					});
					animator.start();
				}
			} else {
				// Any frame short of full success stops the pulse; the cancel callback clears
				// isAnimating.
				animator.cancel();
			}
			// End Animator logical code ^

			imageProcessView.drawBorders(borderToDraw, w, h, stableCount, ret[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Guide rectangle in preview coordinates, filled by computeGuideBorder.
	 */
	private int[] cachedBorder = null;
	private boolean isAnimating = false;
	/**
	 * Holds the preview height used for cachedBorder, not a width.
	 */
	private int cachedWidth = -1;
	private int cachedPreviewW = -1;

	/**
	 * Builds the guide rectangle in preview-frame coordinates from the view size and the mode
	 * switch position. The preview axes are swapped against the view, so preview width scales view
	 * height and preview height scales view width.
	 */
	private void computeGuideBorder(int w, int h) {

		int[] m1 = new int[8];

		double height_thumb = ((CameraActivity) getActivity()).getSwitchContainer().getY();
		double cardWidth = 300;
		double hol = imageProcessView.getMeasuredWidth() - ToastUtils.dp2px(48.0f); // 预览区的长-形边
		double shw = height_thumb - cardWidth - ToastUtils.dp2px(16.0f);  // 短形边
		double topMargin = ToastUtils.dp2px(24.0f);
		// 计算出预览画面到视图的缩放因子
		double scaleY = (double) h / imageProcessView.getMeasuredWidth();
		double scaleX = (double) w / imageProcessView.getMeasuredHeight();

		// For example, with a 1920x1080 preview and a 1080x1920 view, both scales are 1, and the
		// left edge sits at 300.
		int m1l_p = (int) (cardWidth * scaleX);
		int m1t_p = (int) ((topMargin + 0.0) * scaleY);
		int m1r_p = (int) (scaleX * (shw + cardWidth));
		int m1b_p = (int) ((topMargin + hol) * scaleY);

		// Corner order is top-left, top-right, bottom-right, bottom-left, the same layout the
		// detectors return.
		m1[0] = m1l_p;
		m1[1] = m1t_p;
		m1[2] = m1r_p;
		m1[3] = m1t_p;
		m1[4] = m1r_p;
		m1[5] = m1b_p;
		m1[6] = m1l_p;
		m1[7] = m1b_p;
		cachedBorder = m1;
		cachedWidth = h;
		cachedPreviewW = w;
	}

	/**
	 * Must run before frames are accepted: it creates the border detector if released, clears the
	 * in-flight flag, resets capture state and unblocks frame handling.
	 */
	protected void prepareDetection() {
		if (detectHandle == -1) {
			detectHandle = PageScanner.initDetectBorder(2);
		}
		processing.set(false);
		if(getActivity() != null) {
			CameraModule cameraModule = ((CameraActivity) getActivity()).getCameraModule();
			if (cameraModule instanceof PhotoModule) ((PhotoModule) cameraModule).resetCapturing();
		}
		mIsFinishing = false;
	}

	/**
	 * Expects featureTask and its result to be set; the handler checks both before calling.
	 */
	void openHypercard() {
		CardUtils.debug("CaptureFragment", " hcdata " + featureTask.result.getHcdata());
		finishWithFeature(featureTask);
	}

	/**
	 * Shows the scan failure dialog with request code 0 for the given result and source images.
	 */
	void showResultDialog(String dstPic, String srcPath) {
		int requestCode = 0;

		ScanFailureDialog.show(getActivity(),
				dstPic,
				srcPath,
				true,
				true,
				false,
				requestCode);
	}

	/**
	 * Stops frame handling at once, then frees the native detector on a one-shot thread after any
	 * detection in flight ends.
	 */
	protected void releaseDetectors() {
		mIsFinishing = true;
		imageProcessView.stopProgress();
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.schedule(new Runnable() {
			@Override
			public void run() {
				// Polls every 50 ms; findingBorders is volatile so this thread sees detectYuvFrame
				// clear it.
				while (findingBorders) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				// Holding detectLock keeps detectYuvFrame from using the handle while it is
				// released.
				synchronized (detectLock) {
					int handleL = detectHandle;
					if (handleL != -1) {
						PageScanner.releaseDetectBorder(handleL);
						detectHandle = -1;
					}
				}
				if(threadContext != -1) {
					int mThreadHandel = threadContext;
					threadContext = -1;
					ScannerEngineUtil.destroyThreadContext(mThreadHandel);
				}
			}
		}, 200, TimeUnit.MICROSECONDS);
		// Shutting down after scheduling still lets the already delayed task run, under the
		// default policy of the scheduled executor.
		scheduledExecutorService.shutdown();
	}

	private void checkApiOrStartActivity(Intent intent) {
		startActivity(intent);
	}

	/**
	 * The pick result comes back to onActivityResult under REQ_GALLARY.
	 */
	void go2Gallery() {
		Intent intentCam = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intentCam.setType("image/*");
		CCEUtils.startActivityIntentForResult(this, intentCam, REQ_GALLARY);
	}

	/**
	 * Installs the hint text callback after three seconds.
	 */
	private void initView(View view) {
		hintView = (TextView) view.findViewById(R.id.tv_capture_hint);
		handler.postDelayed(new HintCallbackTask(this), 3 * 1000);
		controlPanel = (RelativeLayout) view.findViewById(R.id.control_panel2);

	}

	/**
	 * onCreate dereferences getArguments(), so arguments must be set before the fragment is
	 * attached.
	 */
	public static CaptureFragment newInstance() {
		CaptureFragment fragment = new CaptureFragment();
		return fragment;
	}

	/**
	 * Measures height as the larger vertical extent of the left and right edges, and width as the
	 * larger horizontal extent of the top and bottom edges.
	 */
	public boolean isCardVertical(int[] corners, int displayOrientationDegree) {
		int h = Math.max(Math.abs(corners[7] - corners[1]), Math.abs(corners[5] - corners[3]));
		int w = Math.max(Math.abs(corners[2] - corners[0]), Math.abs(corners[4] - corners[6]));
		// True when height >= width. At 90 or 270 degrees the answer flips, so 400 wide by 250
		// high counts as vertical there.
		boolean vertical = h > w || w <= h;
		if (displayOrientationDegree == 90 || displayOrientationDegree == 270) {
			vertical = !vertical;
		}
		return vertical;
	}

	/**
	 * True once the fragment is being removed, marked finishing, or its activity is finishing;
	 * long-running steps check it to cancel.
	 */
	boolean isActivityGone() {
		return isRemoving() || mIsFinishing
				|| getActivity().isFinishing();
	}

	/**
	 * Runs on the recognition thread, not the UI thread. It scales the photo, builds a thumbnail,
	 * finds borders, trims with an animated preview, enhances, saves, and finally posts the deal
	 * animation that carries MSG_PROCESS_OVER.
	 */
	private void processCapturedImage(final Intent originalIntent,
                                      final Activity invoker) {
		if (isActivityGone()) {
			return;
		}
		// Hides the deal progress views; the view changes go through the handler because this runs
		// off the UI thread.
		handler.sendEmptyMessage(MSG_DEAL_PROGRESS_OVER);
		handler.post(() -> dealImageView.setImageBitmap(null));

		// The invoker's intent is replaced so that openEditContact later reads these extras.
		invoker.setIntent(originalIntent);
		Uri uri = originalIntent.getData();
		resultCard = (BCREngine.ResultCard) originalIntent
				.getSerializableExtra("result_card_object");
		addMyCard = originalIntent.getBooleanExtra("add_my_card", false);
		editContactFrom = originalIntent.getIntExtra("edit_contact_from",
				EDIT_CONTACT_CAPTURE);
		isMyCardExperiment = originalIntent.getBooleanExtra("my_card_exper",
				false);
		CardUtils.error(TAG, "mIsFromMyCard " + addMyCard + ", mEditmode "
				+ editContactFrom);

		// Only -1 stops processing here.
		int check = FileTypeChecker.isSupportedFile(invoker, uri);
		if (check == -1) {
			// cannot get the uri or the bitmap
			handler.post(() -> showErrorDialog(check == 0 ? R.string.CC61_jpeg_error
					: R.string.CC61_pic_error));
			return;
		}
		int rotation = 0;
		// A failed or missing recognition leaves rotation at 0.
		if (resultCard != null && resultCard.getResultCode() >= 0) {
			rotation = (360 - resultCard.getRotation()) % 360;
		}

		CardUtils.error(TAG, "roation " + rotation);

		// Set input image filename
		imagePath = uri.getPath();
		CardUtils.debug(TAG, "mImagePath=" + imagePath);

		int width = imageProcessView.getWidth();
		int height = imageProcessView.getHeight();
		long b = System.currentTimeMillis();
		long k = System.currentTimeMillis();
		CardUtils.debug(TAG, "loadBitmap3 rotation cost time=" + (k - b) + "ms");
		// Difference between the camera's picture rotation and the correction applied to the file.
		final float dealRotation = pictureRotation - rotation;
		handler.post(() -> dealImageView.setRotation(dealRotation));
		if (thumbBitmap != null) {
			CardUtils.debug(TAG, "mThumb " + thumbBitmap.getWidth() + "x"
			+ thumbBitmap.getHeight());
		}

		//记录原图尺寸，滤去执行顺序导致的尺寸不一致问题
        originalSize = CardUtils.getImageBound(imagePath);

		// Rewrites imagePath in place with the rotation applied, so originalSize must be read
		// before this call.
		long l = System.currentTimeMillis();
		CardUtils.scaleBitmap1536(imagePath, rotation, imagePath, false);
		k = System.currentTimeMillis();
		CardUtils.debug(TAG, "scaleBitmap1536 cost time=" + (k - l) + "ms");
		int[] scaledSize = CardUtils.getImageBound(imagePath);

		CardUtils.debug(TAG, "original_imgSize " + Arrays.toString(originalSize));
		CardUtils.debug(TAG, "scaleBitmap1536 " + Arrays.toString(scaledSize));
		CardUtils.debug(TAG, "display w " + width + " h " + height);

        // For example, an original of 3000x2000 scaled so its longest side is 1536 gives
        // imageScale 1536/3000 = 0.512; upscaling keeps 1.
        float ww = Math.max(scaledSize[0], scaledSize[1]);
        float hh = Math.max(originalSize[1], originalSize[0]);
        imageScale = ww / hh;
        if(imageScale > 1.0f) {
            imageScale = 1.0f;
        }

		// First decode reads only the bounds so a sample size can be chosen.
		BitmapFactory.Options optionCard = new BitmapFactory.Options();
		optionCard.inJustDecodeBounds = true;
		optionCard.inPreferredConfig = Bitmap.Config.RGB_565;
		optionCard.inSampleSize = 1;
		BF.decodeFile(imagePath, optionCard);
		// Uses the shorter side of the view as the target.
		if (width > height) {
			width = height;
		}
		int sampleSize = CardUtils.computeSampleSize(optionCard, width,
				width * width);

		// Factor from scaled-file pixels to thumbnail pixels, e.g. a sample size of 2 gives 0.5.
		float imageRatio = 1.0f / sampleSize;
		optionCard.inSampleSize = sampleSize;
		optionCard.inJustDecodeBounds = false;
		thumbBitmap = CardUtils.loadBitmap(imagePath, optionCard);

		k = System.currentTimeMillis();
		if (thumbBitmap != null) {
			CardUtils.debug(TAG, "mThumb image w " + thumbBitmap.getWidth()
					+ " h " + thumbBitmap.getHeight() + " inSampleSize "
					+ sampleSize);
			// A further 75% shrink; on out-of-memory the fragment is marked finishing so the
			// checks below cancel.
			try {
				tempBitmap = Bitmap.createScaledBitmap(thumbBitmap,
                        (int) (thumbBitmap.getWidth() * 0.75f), (int) (thumbBitmap.getHeight() * 0.75f), false);
			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
				mIsFinishing = true;
			}
			thumbBitmap.recycle();
			thumbBitmap = tempBitmap;
			tempBitmap = null;

			if (thumbBitmap != null) {
				CardUtils.debug(TAG, "mThumb scale w " + thumbBitmap.getWidth()
						+ " h " + thumbBitmap.getHeight());
			}

			// Keeps the ratio in step with the shrink: 0.5 becomes 0.375.
			imageRatio *= 0.75f;

		}
		CardUtils.debug(TAG, "scaleBitmap1536*ratio cost time=" + (System.currentTimeMillis() - k) + "ms");
		// Marks the thumbnail ready and wakes any thread waiting on trimLock.
		imageDecoded = true;
		synchronized (trimLock) {
			trimLock.notifyAll();
		}

		if (isActivityGone()) {
            CardUtils.debug(TAG, "getActivity is null and cancel the process");
            handler.sendEmptyMessage(MSG_PROCESS_CANCEL);
            return;
        }

        // Processing delay handed to the scanner engine, fixed at 15.
        int processDelay = getProcessDelay();
		CardUtils.debug(TAG, "delay-->" + processDelay);
		ScannerEngine.setProcessDelay(processDelay);

        // A new listener per image routes engine progress to the handler and the dewarp pool.
        scannerListener = new TrimProgressListener(handler);
        StringBuilder position = new StringBuilder();

        // Copy of the scaled image before trimming; it is later renamed to savedImagePath.
        String tempFilename = Const.CARD_FOLDER + "/imgs/.tmp.jpg";
        CardUtils.copyFile(imagePath, tempFilename);

        int file = ScannerEngine.decodeImageS(imagePath);
        // Results from -4 to 0 count as failure and end with an empty MSG_PROCESS_OVER; any other
        // value is used as the image handle.
        if (file <= 0 && file >= -4) {
            handler.sendEmptyMessage(MSG_PROCESS_OVER);
            CardUtils.debug(TAG, "decodeImageS() failed:" + file);
            return;
        }

        // Per-call engine context; every exit below must clear the listener and destroy it.
        int context = ScannerEngine.initThreadContext();
        ScannerEngine.setProcessListener(context, scannerListener);

        // Room for up to ten quads of eight values each.
        int[] scaledCorners = new int[8*10];
        // 边沿识别
		handler.sendMessage(Message.obtain(handler, MSG_DEAL_STEP, R.string.step_detect_bound, 0));
		long now = System.currentTimeMillis();

		int count = 0;
		try{
			count = ScannerEngineUtil.detectImageStructBorder(file, scaledCorners, detectHandle);
			// Any non-negative count from the structural detector is treated as one quad; an
			// exception falls back to the older detector.
			count = count >= 0 ? 1 : count;
		}catch (Exception ex) {
			count = ScannerEngine.detectImageS(context, file, scaledCorners);
			ex.printStackTrace();
		}
        // Size of the scaled file, the first two numbers of the position record.
        final int[] position_imgSize = CardUtils.getImageBound(imagePath);
        if (position_imgSize != null) {
            position.append(position_imgSize[0] + "," + position_imgSize[1] + ",");
        }

        if (isActivityGone()) {
            CardUtils.debug(TAG, "getActivity is null and cancel the process");
            handler.sendEmptyMessage(MSG_PROCESS_CANCEL);
            ScannerEngine.releaseImageS(file);
            ScannerEngine.setProcessListener(context, null);
            ScannerEngine.destroyThreadContext(context);
            return;
        }

        int[] srcCorners = new int[8];
        int[] dstCorners = new int[8];

        // 根据BCR的结果调整边框
        if (resultCard == null || resultCard.getResultCode() < 0) { // 如果名片识别失败，直接用算法帮我识别的边沿
            // Without recognition, the first detected quad is used, or null when none was found,
            // which skips trimming.
            if (count < 1) {
                dstCorners = null;
            } else {
                System.arraycopy(scaledCorners, 0, dstCorners, 0, 8);
            }
        } else {
            // With recognition, the detected quads are reconciled with the recognized card to
            // produce source and destination corners.
            int[][] output = ImageProcessFragment.findImageBorder(count, scaledCorners, imageScale, rotation, originalSize, resultCard);
            srcCorners = output[0];
            dstCorners = output[1];
        }
		// Reset before trimming starts so that dewarp progress from this run counts from zero.
		trimFinished = false;
        trimProgress = 0;
        if (dstCorners != null) {
            int[] sc;
            sc = new int[8];
            for (int i = 0; i < 8; i++) {
                // Scales corners to the thumbnail, e.g. x=1000 at ratio 0.375 becomes 375.
                sc[i] = (int)(dstCorners[i] * imageRatio);
            }
            k = System.currentTimeMillis();
            CardUtils.debug(TAG, "finish detectbound cost time=" + (k - now)
                    + "ms");

            if (isActivityGone()) {
                handler.sendEmptyMessage(MSG_PROCESS_CANCEL);
                ScannerEngine.releaseImageS(file);
                ScannerEngine.setProcessListener(context, null);
                ScannerEngine.destroyThreadContext(context);
                return;
            }
            // The dewarp tasks read the copy and draw into thumbBitmap.
            tempBitmap = thumbBitmap.copy(thumbBitmap.getConfig(), true);
            scannerListener.setTrim(tempBitmap, thumbBitmap, sc);

            handler.sendMessage(Message.obtain(handler, MSG_DEAL_STEP,
                    R.string.step_trim, 0));
            k = System.currentTimeMillis();
            // Progress reports from this call reach TrimProgressListener with action 3 and start
            // dewarp tasks.
            ScannerEngine.trimImageS(context, file, dstCorners);
            long l1 = System.currentTimeMillis();
            CardUtils.debug(TAG, "trimimage cost time=" + (l1 - k) + "ms");

            int[] imgSize = new int[2];
            l1 = System.currentTimeMillis();
            int result = ScannerEngine.calculateNewSize(context,
                    position_imgSize[0], position_imgSize[1],
                    dstCorners, imgSize);
            l = System.currentTimeMillis();
            CardUtils.debug(TAG, "calculateNewSize cost time=" + (l - l1)
                    + "ms");
            // On success the record reads scaled size, trimmed size, then eight corners, e.g.
            // "1536,1024,1400,900," followed by the eight corner values.
            if (result >= 0) {
                position.append(imgSize[0] + "," + imgSize[1]);

                for (int i = 0; i < 8; i++) {
                    position.append("," + dstCorners[i]);
                }

            } else {
                position = null;
            }

            // A trim stopped because the screen is gone never reports progress 100, so nothing
            // would end the wait below.
            if (isActivityGone()) {
                handler.sendEmptyMessage(MSG_PROCESS_CANCEL);
                ScannerEngine.releaseImageS(file);
                ScannerEngine.setProcessListener(context, null);
                if (scannerListener.trimExecutor != null) {
                    scannerListener.trimExecutor.shutdown();
                }
                ScannerEngine.destroyThreadContext(context);
                return;
            }
            // The handler sets trimFinished when progress 100 arrives; the loop guards against
            // spurious wakeups.
            if (!trimFinished) {
                l = System.currentTimeMillis();
                synchronized (trimLock) {
                    try {
                        while (!trimFinished) {
                            trimLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                l1 = System.currentTimeMillis();
                CardUtils.debug(TAG, "wait trim over cost time=" + (l1 - l)
                        + "ms");
            }
        }
        l = System.currentTimeMillis();

        // Detached so that progress from the bitmap enhancement does not start dewarp tasks.
        ScannerEngine.setProcessListener(context, null);
		if (tempBitmap != null) {
			tempBitmap.recycle();
		}
        // The enhancement works on an ARGB_8888 copy of the thumbnail.
        tempBitmap = thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);
        handler.sendMessage(Message.obtain(handler, MSG_DEAL_STEP,
                R.string.step_enhance, 10));
        ScannerEngine.enhanceImage(context, tempBitmap, 1);
        k = System.currentTimeMillis();
        CardUtils.debug(TAG, "enhanceImage cost time=" + (k - l) + "ms");

        // Reattached so that file enhancement progress reaches the handler again.
        ScannerEngine.setProcessListener(context, scannerListener);
        if (isActivityGone()) {
            handler.sendEmptyMessage(MSG_PROCESS_CANCEL);
            // Even on cancel, the engine image is still encoded to imagePath before returning.
            ScannerEngine.encodeImageS(file, imagePath, 80);
            ScannerEngine.setProcessListener(context, null);
            if (scannerListener.trimExecutor != null) {
                scannerListener.trimExecutor.shutdown();
            }
            ScannerEngine.destroyThreadContext(context);
            return; // The activity is not present anymore
        }
        int ret;
        l = System.currentTimeMillis();
        ret = ScannerEngine.enhanceImageS(context, file, 1);
        CardUtils.debug(TAG, "enhanceFile " + ret);
        k = System.currentTimeMillis();
        CardUtils.debug(TAG, "enhanceImageS cost time=" + (k - l) + "ms");

        l = System.currentTimeMillis();

        // Overwrites imagePath with the trimmed, enhanced image at quality 80.
        ScannerEngine.encodeImageS(file, imagePath, 80);
        k = System.currentTimeMillis();
        CardUtils.debug(TAG, "encodeImageS cost time=" + (k - l) + "ms");

        // Moves the pre-trim copy into storage under a name built from the current date, then
        // appends the position record when one was computed.
        savedImagePath = Const.BCR_IMG_STORAGE_DIR
                + CardUtils.getDateAsName() + ".jpg";
        CardUtils.renameFile(tempFilename, savedImagePath);
        if (position != null) {
            CardUtils.appendPosition(savedImagePath,
                    position.toString());
        }
        BCREngine.OrientationAngleFile(imagePath);

        // Carries the source corners; it is sent only after the deal animation ends.
        Message msg = handler.obtainMessage(MSG_PROCESS_OVER, srcCorners);

        k = System.currentTimeMillis();
        CardUtils.debug(TAG, "finish enhance \tend " + (k - l) + "ms");
        ScannerEngine.setProcessListener(context, null);
        ScannerEngine.destroyThreadContext(context);
        if (scannerListener.trimExecutor != null) {
            scannerListener.trimExecutor.shutdown();
        }
        // Posted to the UI thread, where the animation starts and its end listener delivers msg.
        AnimateDealRunnable r = new AnimateDealRunnable(this, msg);
        handler.post(r);
        // 边沿识别动画
	}

	/**
	 * Finds a card outline in one preview frame with the native detector, falling back to
	 * detectYuvBorders. It returns zeros when the detector has been released.
	 */
	private int[] detectYuvFrame(byte[] buffer, int width, final int height) {
		int[] borders = new int[8];
		// Read by releaseDetectors, which waits for it to clear before freeing the detector.
		findingBorders = true;
		try {
			int c;
			synchronized (detectLock) {
				// Inside the lock, so the handle cannot be released between this check and its
				// use.
				if(detectHandle == -1) {return borders;}
				c = ScannerEngineUtil.detectYuvImageNew(buffer, width, height, borders, detectHandle);
			}
			// The fallback runs outside detectLock and may return null.
			if(c <= 0) {
				borders = detectYuvBorders(buffer, width, height);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		findingBorders = false;
		return borders;
	}

	/**
	 * Snapshot of one preview frame; the data is cloned so reuse of the camera buffer does not
	 * change it.
	 */
	private class PreviewFrame {
		private byte[] frame;
		private int width;
		private int height;

		public PreviewFrame(byte[] src, int w, int h) {
			frame = src.clone();
			width = w;
			height = h;
		}

		public byte[] getFrame() {
			return frame;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}
	}

	/**
	 * Latest frame waiting for detection; newer frames overwrite it under frameLock.
	 */
	private PreviewFrame pendingFrame = null;

	private final Object frameLock = new Object();

	// 控制只启动一个线程
	private final AtomicBoolean processing = new AtomicBoolean(false);
	/**
	 * Executor for border detection; processing keeps at most one detection in flight.
	 */
	private TaskExecutor borderExecutor = new TaskExecutor(5);

	// 异步检测边框接口
	private void detectBordersAsync() {
		// 只有当处理线程未在运行时才启动新线程
		if (processing.compareAndSet(false, true)) {
			borderExecutor.submit(() -> {
				try {
					// 获取当前待处理帧的数据和尺寸
					final byte[] frame;
					final int width;
					final int height;
					synchronized (frameLock) {
						width = pendingFrame.getWidth();
						height = pendingFrame.getHeight();
						frame = pendingFrame.getFrame().clone(); // 深拷贝防止数据竞争
					}
					final int[] res = detectYuvFrame(frame, width, height);
					// Results that arrive after finishing began are dropped rather than posted.
					if (!mIsFinishing) {
						final Message message = handler.obtainMessage();
						message.what = MSG_PROCESS_DETECT_BORDER_YUV;
						message.arg1 = width;
						message.arg2 = height;
						message.obj = res;
						handler.sendMessage(message);
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// 处理完成后重置状态
					processing.set(false);
				}
			});
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment. Every case touches views or
	 * starts activities, so that looper must be the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the screen is gone, every message is dropped, including the final result.
			if (isActivityGone()) {
				return;
			}
			switch (msg.what) {
				case MSG_PROCESS_OVER: {
					long startTime = System.currentTimeMillis();
					// Null when decoding failed, which sends computeBorderPair down its matrix
					// branch.
					final int[] res = (int[]) msg.obj;
					// Order matters: adding one's own card comes first, then a finished feature
					// result, then the back image, then a recognition result, then the failure
					// dialog.
					if (addMyCard) {
						if (resultCard != null && resultCard.getResultCode() >= 0) {
							int[][] ret = computeBorderPair(res);
							openEditContact(null, ret[0], ret[1]);
						} else { // add my card ,bcr false from bcrwrapper, fail dialog show
							ScanFailureDialog.show(getActivity(),
									null, null,
									true,
									true,
									false,
									0);
						}
					} else if (featureTask != null && featureTask.isTaskFinish()
							&& featureTask.result != null) {
						// Takes priority over the recognition result when the feature task has
						// already finished with a result.
						openHypercard();
					} else if (isBackImage) {
						// A back image skips corner mapping and passes any feature task along.
						finishWithFeature(featureTask);
					} else if (resultCard != null) {
						int[][] ret = computeBorderPair(res);
						// When editContactFrom is 6, nothing is opened from here.
						if (editContactFrom != 6) { // 编辑页命令打开编辑页，detectBorder质量不好
							openEditContact(featureTask, ret[0], ret[1]);
						}
					} else {
						// resultCard is null
						CardUtils.debug(TAG, imagePath + "\nXX" + savedImagePath);
						// Without a saved copy, the dialog gets only the working image as its
						// source.
						if (savedImagePath == null) {
							showResultDialog(null, imagePath);
						} else {
							showResultDialog(imagePath, savedImagePath);
						}
					}
					CardUtils.debug(TAG, "MSG_PROCESS_OVER cost time=" + (System.currentTimeMillis() - startTime) + "ms");
					break;
				}
				// Each new step restarts the bar at zero and shows the step's text resource.
				case MSG_DEAL_STEP:
					dealProgressBar.setProgress(0);
					dealStepView.setText(msg.arg1);
					break;
				case MSG_DEAL_PROGRESS:
					dealProgressBar.setProgress(msg.arg1);
					break;
				case MSG_DEAL_PROGRESS_OVER:
					dealProgressBar.setVisibility(View.GONE);
					dealStepView.setVisibility(View.GONE);
					break;
				// Deletes the working image before closing the activity.
				case MSG_PROCESS_CANCEL:
					CardUtils.deleteImage(imagePath);
					if(getActivity() != null) {
						getActivity().finish();
					}
					break;

				case MSG_PROCESS_TRIM: {
					synchronized (trimLock) {
						// A dewarp task has already recorded higher progress, so this older frame
						// is skipped.
						if (msg.arg1 < trimProgress) {
							break;
						}
						// 多线程处理结果
						Bitmap bmp = (Bitmap) msg.obj;
						dealProgressBar.setProgress(msg.arg1);
						// Releases the processing thread waiting in processCapturedImage.
						if (msg.arg1 >= 100) { // dewarpimg end
							trimFinished = true;
							trimLock.notifyAll();
						}
					}
				}break;

				// Codes 3 and 4 from the listener have no case here and are ignored.
				case MSG_PROCESS_DETECT_BORDER_YUV:
					if (! mIsFinishing) {
						handleDetectedBorders(msg.arg1, msg.arg2, (int[]) msg.obj);
					}
					break;
			}
		}
	};
	boolean detectEnableBackup = false;
	/**
	 * Native border detector handle, -1 when released; creation and release go through
	 * prepareDetection and releaseDetectors.
	 */
	protected int detectHandle = -1;
	/**
	 * Monitor guarding use and release of detectHandle.
	 */
	private final byte[] detectLock = new byte[0];
	/**
	 * Engine context for the fallback detector; -1 means absent, which makes detectYuvBorders
	 * return zeros.
	 */
	private int threadContext = -1;
	// 成功，检测到的边框已稳定
	private static final int MSG_ALL_SUCCESS = 0;
	// 未检测到有效边沿
	private static final int MSG_NO_CORNERS = 1;
	// 检测到的面积达不到最大面积的阈值
	private static final int MSG_CARD_RATIO_TOO_SMALL = 2;
	// 如果现在框和上一帧框边不重合则不是稳定的
	private static final int MSG_INFO_NOTSTEADY = 3;
	// 边框倾斜过大
	private static final int MSG_DEVIATION_TOO_BIG = 4;
	// 检查通过，尚未稳定足够帧数
	private static final int MSG_STABILIZING = 5;
	// 名片方向与预览方向不符
	private static final int MSG_INVALID_CARD_RATIO = 6;

	/**
	 * Handler codes; the status codes above live only in status arrays and drawBorders, so their
	 * overlapping values do not clash with these.
	 */
	private static final int MSG_PROCESS_OVER = 1;
	private static final int MSG_PROCESS_CANCEL = 2;
	private static final int MSG_PROCESS_BORDER = 3;
	private static final int MSG_PROCESS_REGCARD = 4;
	private static final int MSG_PROCESS_TRIM = 5;
	private static final int MSG_PROCESS_DETECT_BORDER_YUV = 273;

	/**
	 * Guards trimProgress and trimFinished; the processing thread waits on it until the handler
	 * signals progress 100.
	 */
	Object trimLock = new Object();
	boolean trimFinished = false;
	boolean imageDecoded = false;
	/**
	 * Highest dewarp progress drawn so far, reset to 0 before each trim.
	 */
	int trimProgress = 0;

	public void setQRDetectIsEnable(boolean isEnable) {
		qrDetectEnabled = isEnable;
	}

	/**
	 * Sets up a pulse from 1.0 to 1.2 over 800 ms, reversing forever until cancelled.
	 */
	private void initBorderAnimator() {
		animator = ValueAnimator.ofFloat(1.0f, 1.2f);
		animator.setDuration(800);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		// Tracks whether the pulse is running so handleDetectedBorders does not restart it.
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(@NonNull Animator animation) {
				isAnimating = false;
			}

			@Override
			public void onAnimationEnd(@NonNull Animator animation) {
			}

			@Override
			public void onAnimationRepeat(@NonNull Animator animation) {
			}

			@Override
			public void onAnimationStart(@NonNull Animator animation) {
				isAnimating = true;
			}
		});
	}

	/**
	 * Receives engine progress. Action 3 (trim) starts a dewarp preview task on a pool; actions 2
	 * and 4 are forwarded to the handler.
	 */
	class TrimProgressListener implements
			ScannerEngine.ScannerProcessListener {

		public TrimProgressListener(Handler handler) {
			this.uiHandler = handler;
		}

		Handler uiHandler;

		@Override
		public boolean onProcess(int action, int progress) {
			if (action == 4) {
				uiHandler.sendMessage(Message.obtain(uiHandler,
						MSG_PROCESS_REGCARD, progress, 0));
			} else if (action == 3) {
				// The pool is created lazily, and the lock keeps concurrent callbacks from
				// creating two.
				synchronized (this) {
					if (trimExecutor == null) {
						trimExecutor = Executors
								.newFixedThreadPool(3);
					}
				}
				trimExecutor.execute(new DewarpTask(progress));
			} else if(action == 2) {
				uiHandler.sendMessage(Message.obtain(uiHandler,
						MSG_PROCESS_BORDER, progress, 0));
			}
			// Returns false once the screen is gone.
			return !isActivityGone();
		}

		/**
		 * Pool of three threads; processCapturedImage shuts it down on each exit after trimming.
		 */
		private ExecutorService trimExecutor;
		private List consumeTimes = new CopyOnWriteArrayList();
		/**
		 * Must be called before trimming starts so the dewarp tasks have source, target and
		 * thumbnail corners.
		 */
		public void setTrim(Bitmap srcBitmap, Bitmap dstBitmap, int[] corners) {
			this.srcBitmap = srcBitmap;
			trimCorners = corners;
			this.dstBitmap = dstBitmap;
		}
		private int[] trimCorners;
		private Bitmap srcBitmap;
		private Bitmap dstBitmap;

		/**
		 * Draws one intermediate trim frame and posts it. Tasks may finish out of order on the
		 * pool.
		 */
		class DewarpTask implements Runnable {

			private int progress;

			public DewarpTask(int progress) {
				this.progress = progress;
			}

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// Each task gets its own engine context because tasks run at the same time.
				int context = ScannerEngine.initThreadContext();
				ScannerEngine.drawDewarpProgressImage(context, srcBitmap, trimCorners, dstBitmap, progress, 100);
				ScannerEngine.destroyThreadContext(context);
				// A task that finishes after a higher progress was recorded returns without
				// posting.
				synchronized (trimLock){
					if(progress < trimProgress){
						return;
					}
					trimProgress = progress;
				}
				long duration = System.currentTimeMillis() - startTime;
				CardUtils.info("CaptureFragment", "trim consume " + duration + " progress " + progress);
				consumeTimes.add(duration);
				// At 100 the list holds at least this task's time, so the average never divides by
				// zero.
				if (progress >= 100) {
					long total = 0;
					for (Object t : consumeTimes) {
						total += (long)t;
					}
					long avg = total / consumeTimes.size();
					CardUtils.info("CaptureFragment",  "frame number " + consumeTimes.size() + " total " + total + " avg " + avg);
				}
				uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROCESS_TRIM, progress, 0, dstBitmap));
			}
		}

	}

	/**
	 * Camera callback for each preview frame: fixes the layout ratio once, tries QR decoding,
	 * updates rotation and resumes preview, then hands the frame to background detection.
	 */
	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		// Done once, on the first frame whose parent is a PreviewFrameLayout.
		if (needAspectRatio && imageProcessView != null) {
			ViewParent vp = imageProcessView.getParent();
			if (vp instanceof PreviewFrameLayout) {
				((PreviewFrameLayout) vp).setAspectRatio(width / (double) height);
				needAspectRatio = false;
			}
		}
		previewWidth = width;
		previewHeight = height;

		// In scanner mode a recognized code goes to checkScanner; otherwise it goes to
		// handlerQRLink. The activity closes only when that call accepts it.
		if (qrDetectEnabled) {
			String resultTxt = QREngine.decode(data, width, height);
			CardUtils.debug(TAG, "resultTxt " + resultTxt);
			if (!android.text.TextUtils.isEmpty(resultTxt)) {
				CardUtils.debug(TAG, "qr_code regnizate " + resultTxt);
				if(jumpToScanner) {
					if(getActivity() != null && ((BcrCaptureActivity)getActivity()).checkScanner(resultTxt, true)) {
						getActivity().finish();
						return;
					}
				}else if(getActivity() != null && ((BcrCaptureActivity)getActivity()).handlerQRLink(resultTxt)){
					getActivity().finish();
					return;
				}
			}

		}

		if (getActivity() == null) {
			return;
		}
		// The rotation is refreshed every frame for drawing, for the stability orientation check
		// and for processing.
		pictureRotation = ((PhotoModule) ((CameraActivity) getActivity())
				.getCameraModule()).getPictureRotation();
		imageProcessView.setPictureRotation(pictureRotation);

		if (getActivity() != null) {
			((CameraActivity) getActivity()).getCameraModule()
					.resumePreview(true);
		}

		// Frames arriving while a detection runs are dropped, not queued.
		if (! (mIsFinishing || processing.get())) {
			synchronized (frameLock) {
				pendingFrame = new PreviewFrame(data, width, height); // 覆盖旧帧
			}
			detectBordersAsync(); // 尝试启动处理线程
		}
	}

	/**
	 * Handles a taken JPEG: logs the shot, locks the controls, checks for a QR link, then starts
	 * recognition on a new thread. It always returns false.
	 */
	@Override
	public boolean onTaken(byte[] jpeg, int width, int height) {
		LogAgent.action("CCB_CameraCardShot", "scan_card_single_manual", LogAgent.json().add("expt_single_scan_btn", 0).add("engine_type", 2).get());
		EventLogger.print(1064);
		EventLogger.print(4600);
		if(getActivity() != null && getActivity() instanceof BcrCaptureActivity) {
			if (((BcrCaptureActivity) getActivity()).getCurrentMode().getValue() == CameraMode.COMMON.getValue()) {
				LogAgent.action("CCB_CameraCardShot", "click_camera", LogAgent.json().add("type", "single").get());
			} else if (((BcrCaptureActivity) getActivity()).getCurrentMode().getValue() == CameraMode.MULTI.getValue()) {
				LogAgent.action("CCB_CameraCardShot", "click_camera", LogAgent.json().add("type", "continue").get());
			}
		}

		Activity activity = getActivity();
		PhotoModule cameraModule = (PhotoModule) ((CameraActivity) activity)
				.getCameraModule();
		pictureRotation = cameraModule.getPictureRotation();
		// The controls stay disabled until reCapture enables them again.
		cameraModule.setShutterBtnEnabled(false);
		closeButton.setEnabled(false);
		numberHint.setEnabled(false);
		String mQRString = null;
		// A QR text that is not handled as a link is kept and later appended to the card as a
		// note.
		if (qrDetectEnabled) {
			String resultTxt = QREngine.decodeJpgByte(jpeg);
			if (resultTxt != null
					&& ((BcrCaptureActivity) getActivity())
							.handlerQRLink(resultTxt)) {
				getActivity().finish();
				return false;
			} else {
				mQRString = resultTxt;
			}
		}

		new Thread(new RecognizeTask(activity,
				isThirdParty, mQRString, jpeg)).start();

		return false;
	}

	/**
	 * Recognizes the photo off the UI thread and then either returns fields to the caller,
	 * continues into processCapturedImage on this same thread, or opens the editor directly.
	 */
	class RecognizeTask implements Runnable, BCREngine.BCRProgress {

		Activity activity;
		boolean isThirdParty = false;
		String qrText;
		String imageFilePath;
		byte[] imageData;
		boolean finished = false;

		public RecognizeTask(Activity mainActivity, boolean thirdParty,
				String qrString, byte[] mImageData) {
			activity = mainActivity;
			isThirdParty = thirdParty;
			qrText = qrString;
			imageData = mImageData;
		}

		// 将识别结果返回给调用方
		void returnResultItems(BCREngine.ResultCard resultCard) {

			Intent intent = new Intent();
			ArrayList<String> tmplist = new ArrayList<String>();
			BCREngine.ResultItem[] resultItems = resultCard.getItems();

			if (resultItems != null) {
				// Groups consecutive items of the same type into one string array keyed by the
				// type name. For example, types 2, 2, 5 give an array of two for type 2 and one
				// for type 5. A type seen again later replaces the earlier array.
				int type = resultItems[0].getType();
				for (int i = 0; i < resultItems.length; ++i) {
					BCREngine.ResultItem item = resultItems[i];
					if (type != item.getType()) {
						String[] results = tmplist
								.toArray(new String[tmplist.size()]);
						intent.putExtra(CardUtils.getItemName(type),
								results);
						tmplist.clear();
						type = resultItems[i].getType();
					}
					// Type 11 items are split into five parts joined by ';', and an empty postcode
					// is filled from the linked postcode item.
					if (resultItems[i].getType() == 11) {
						BCREngine.AddressItem addressItem = (BCREngine.AddressItem) resultItems[i];
						String[] address = BCREngine
								.ParseAddress(addressItem.getContent());
						if (address != null) {
							String postCode = address[3];
							if (postCode != null && postCode.length() < 1) {
								if (addressItem.postCodeItem != null) {
									address[3] = new String(
											addressItem.postCodeItem
													.getContent());
								}

							}
							tmplist.add(address[0] + ";" + address[1] + ";"
									+ address[2] + ";" + address[3] + ";"
									+ address[4]);
						}
					} else {
						tmplist.add(resultItems[i].getContent());
					}
				}
				String[] results = tmplist.toArray(new String[tmplist.size()]);
				intent.putExtra(CardUtils.getItemName(type), results);

				// The result is returned and the activity closed only when there are items.
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}

		@Override
		public void run() {
			// Logs an event code according to the network status: 1, other non-negative values, or
			// -1.
			int networkType = CardUtils.networkStatus(activity);
			if (networkType == 1) {
				EventLogger.print(2133);
			} else if (networkType >= 0) {
				EventLogger.print(2134);
			} else if (networkType == -1) {
				EventLogger.print(2137);
			}

			// Registered only around RecognizeCard so that progress goes to this task's bar.
			BCREngine.setBCRProgressCallback(this);
			imageFilePath = Const.BCR_IMG_STORAGE_DIR
					+ CardUtils.getDateAsName() + ".jpg";

			long l = System.currentTimeMillis();
			BCREngine.ResultCard resultCard = BCREngine
					.RecognizeCard(imageData, 2);
			CardEntryLoader.chineseConvert(resultCard);
			BCREngine.setBCRProgressCallback(null);
			long k = System.currentTimeMillis();
			CardUtils.debug(TAG, "recognize card cost time=" + (k - l) + "ms");
			CardUtils.saveTmpPatchCardPhotos(imageData, imageFilePath);
			String action = null;
			Bundle extra = null;
			Intent intent = activity.getIntent();
			if (intent != null) {
				action = intent.getAction();
				extra = intent.getExtras();
			}
			// A QR note turns a failed result code into 0 so the card counts as recognized.
			if (qrText != null) {
				resultCard.appendQRNote(qrText);

				if (resultCard.getResultCode() < 0) {
					resultCard.setResultCode(0);
				}
			}
			if (resultCard != null) {
				// Third-party callers and the new-contact action get fields back instead of the
				// capture flow.
				if (isThirdParty || "com.pelrofen.bcr.NEW_CONTACT".equals(action)) {
					returnResultItems(resultCard);
				} else if (CardUtils.hasEnoughSpace()) {
					Intent processIntent = new Intent();
					if (extra != null) {
						processIntent.putExtras(extra);
					}
					Uri uri = Uri.parse("file://" + imageFilePath);

					processIntent.setData(uri);
					processIntent.putExtra("from_capture_activity", true);
					processIntent.putExtra("edit_contact_from",
							EDIT_CONTACT_CAPTURE);
					processIntent.putExtra("result_card_object", resultCard);
					// Runs the whole processing pipeline on this thread, which blocks until
					// trimming finishes.
					processCapturedImage(processIntent, activity);
				} else {
					// Without enough space, the image steps are skipped and the editor opens
					// directly.
					Intent editIntent = new Intent(activity, CCEditContactActivity.class);
					editIntent.putExtra("edit_contact_from", EDIT_CONTACT_CAPTURE);
					if (extra != null) {
						editIntent.putExtras(extra);
					}
					activity.startActivity(editIntent);
					activity.finish();
				}
			} else {
				// Without a result, the photo is saved again and scaled with no rotation.
				if (CardUtils.hasEnoughSpace()) {
					int ret = CardUtils.saveTmpPatchCardPhotos(imageData, imageFilePath);
					if (ret == 1) {
						int rotation = 0;
						CardUtils.scaleBitmap1536(imageFilePath, rotation,
								imageFilePath, false);
					}
				}
			}
			final int resultCode = resultCard.getResultCode();
			CardUtils.debug(TAG, "bcrRegTask result is " + resultCode);
			// Back-image capture continues into the image processing screen on the UI thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (isBackImage) {
						openImageProcess(imageFilePath);
					} else if (resultCode < 0) {
						isActivityGone();
					}

				}
			});
		}

		public void checkApiOrStartActivity(Intent intent) {
			CaptureFragment.this.startActivity(intent);
		}

		private void openImageProcess(String imagePath) {
			Intent intent = new Intent(activity,
					ImageProcessFragment.Activity.class);
			Bundle originalIntent = activity.getIntent().getExtras();

			if (originalIntent != null) {
				intent.putExtras(originalIntent);
			}
			Uri uri = Uri.parse("file://" + imagePath);
			intent.setData(uri);
			intent.putExtra("edit_contact_from",
					EDIT_CONTACT_CAPTURE);
			checkApiOrStartActivity(intent);
			activity.finish();
		}

		@Override
		public int onBCRProgress(final int counter) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					progressBar.setProgress(counter*10);
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			return 1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		// Only gallery picks (REQ_GALLARY) and the gesture lock screen (code 11) are handled here;
		// other results go to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQ_GALLARY) {
				galleryUri = intent.getData();
				int check = FileTypeChecker.isSupportedFile(
						getActivity(), galleryUri);
				if (check == 1) {
					String lockPwd = CorpSettings.getLocalGesturePassword();
					// The gesture password is asked for only when one is set and at least 30000 ms
					// have passed since the app went to the background.
					boolean needConfirmLockPwd = !TextUtils.isEmpty(lockPwd)
							&& System.currentTimeMillis() - MainApplication.lastWentToBackgroundTime >= 30000L;
					if (needConfirmLockPwd) {
						Intent intentGesLock = new Intent(getActivity(),
								GesturePasswordLockActivity.class);
						startActivityForResult(intentGesLock, 11);
						((BcrCaptureActivity) getActivity())
								.setHasStartGesturePasswordLockActivity(true);
					} else {
						viewImage(galleryUri);
						getActivity().finish();
					}
				} else if (check == -1) {
					Toast.makeText(getActivity(),
							R.string.CC61_pic_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							R.string.CC61_jpeg_error, Toast.LENGTH_SHORT)
							.show();
				}
			} else if(requestCode == 11) {
				((BcrCaptureActivity) getActivity())
						.setHasStartGesturePasswordLockActivity(false);
				// After the lock is confirmed, the image picked earlier is shown; a cancelled lock
				// closes the activity.
				viewImage(galleryUri);
				getActivity().finish();
			}
			return;

		} else if(requestCode == 11) {
			((BcrCaptureActivity) getActivity())
					.setHasStartGesturePasswordLockActivity(false);
			getActivity().finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resumes the camera preview once the hosting activity exists.
		if (getActivity() != null) {
			((CameraActivity) getActivity()).getCameraModule().resumePreview(
					true);
		}
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// The close button and the number hint both close the activity.
		if (i == R.id.btn_close) {
			getActivity().finish();

		} else if (i == R.id.tv_number_hint) {
			getActivity().finish();

		} else if (i == R.id.btn_gallery) {
			LogAgent.action("CCB_CameraCardShot", "click_album", null);
			// On newer Android the photo picker needs no storage permission; older versions
			// request it first and continue in onRequestPermissionsResult.
			if (AndroidVersion.isGteAndroidTiramisu()) {
				PhotoIntents.goPhotoPicker(this, REQ_GALLARY);
			} else {
				PermissionUtils.checkPermission(this, AndroidVersion.getReadStoragePermission(), REQ_STORAGE);
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adding one's own card or continuing a batch (card number above 0) turns QR detection
		// off.
		Bundle bdn = getArguments();
		isThirdParty = bdn.getBoolean("EXTRA_IS_THIRD_PARTY",
				false);

		addMyCard = bdn.getBoolean("add_my_card", false);
		if (addMyCard) {
			qrDetectEnabled = false;
		}

		cardNum = bdn.getInt("EXTRA_CARD_NUM", 0);
		isBackImage = bdn
				.getBoolean("INTENT_IS_BACK_IMG", false);
		if(cardNum > 0) {
			qrDetectEnabled = false;
			((BcrCaptureActivity) getActivity())
					.setCaptureModeVisibility(false);
		}else{
			((BcrCaptureActivity) getActivity())
					.setCaptureModeVisibility(true);
		}

        jumpToScanner = bdn.getBoolean("jump_to_scanner", false);
		mIsFinishing = false;
		needAspectRatio = true;
		// The animator must exist before onPause or handleDetectedBorders use it.
		initBorderAnimator();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_capture, container,
				false);

		// Binds the views the handler, animation and listeners use; it must run before any preview
		// frame or message arrives.
		mainContent = rootView.findViewById(R.id.main_content);
		imageProcessView = (ImageProcessViewWithValueAnimator) rootView.findViewById(R.id.animation_view);
		imageProcessView.setAutoModel(true);
		imageProcessView.setVisibility(View.VISIBLE);
		imageProcessView.setSelfDrawText(false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_reg);

		closeButton = (RotateImageView) rootView.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
		galleryButton = (RotateImageView) rootView
				.findViewById(R.id.btn_gallery);
		galleryButton.setOnClickListener(this);
		numberHint = (TextView) rootView.findViewById(R.id.tv_number_hint);
		numberHint.setOnClickListener(this);

		// In a batch the hint shows cancel for back images, or done with the count, e.g. "(3)",
		// and the gallery button is hidden.
		if(this.cardNum > 0) {
			String hint;
			if(this.isBackImage) {
				hint = this.getString(R.string.cancle_button);
			} else {
				hint = this.getString(R.string.c_btn_capture_done) + "\n(" + this.cardNum + ")";
			}
			numberHint.setText(hint);
			numberHint.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.GONE);
		} else {
			numberHint.setVisibility(View.GONE);
			galleryButton.setVisibility(View.VISIBLE);
		}

		dealImageView = (ImageView) rootView.findViewById(R.id.deal_imageview);
		dealProgressBar = (ProgressBar) rootView
				.findViewById(R.id.deal_progressbar);
		dealStepView = (TextView) rootView.findViewById(R.id.deal_step);
		dealLayout = rootView.findViewById(R.id.rl_deal_layout);
		 initView(rootView);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Marks finishing so queued work cancels, then frees the two bitmaps if they are still
		// live.
		mIsFinishing = true;
		if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
			thumbBitmap.recycle();
		}
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			tempBitmap.recycle();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing detection before the resume that follows lets prepareDetection create a fresh
		// detector.
		releaseDetectors();
		animator.cancel();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQ_STORAGE) {
			// An empty result array means the request was interrupted, so nothing happens.
			if (grantResults.length == 0) {
				return;
			}
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				go2Gallery();
			} else if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
				CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
			} else {
				Toast.makeText(
						getActivity(),
						getString(R.string.ccb_permission_denied,
								getString(R.string.ccb_storage)),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Detection is reset first, then the controls and panels are restored for a new shot.
		prepareDetection();
		reCapture();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the camera preview when the module exists.
		PhotoModule cameraModule = (PhotoModule) ((CameraActivity) getActivity())
				.getCameraModule();
		if (cameraModule != null) {
			cameraModule.startPreview();
		}
	}

	private void viewImage(Uri viewUri) {
		// Forwards the activity's extras and the picked image to the viewer, then closes this
		// activity.
		if (viewUri != null) {
			// Prepare the intent to view the image
			Intent intent = new Intent(getActivity(), ViewImageActivity.class);
			Bundle originalIntent = getActivity().getIntent().getExtras();
			if (originalIntent != null) {
				intent.putExtras(originalIntent);
			}
			// Set the data of this intent to the Uri of the captured image
			intent.setData(viewUri);
			CardUtils.debug(TAG, "Start viewImage activity by URI:" + viewUri);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Restores the capture controls that onTaken and the deal flow disabled or hid.
	 */
	public void reCapture() {
		imageProcessView.setVisibility(View.VISIBLE);
		controlPanel.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		dealLayout.setVisibility(View.GONE);
		((PhotoModule) ((CameraActivity) getActivity()).getCameraModule())
				.setShutterBtnEnabled(true);
		closeButton.setEnabled(true);
		numberHint.setEnabled(true);

		mainContent.setBackgroundResource(com.pelrofen.camcard.enterprise.R.color.color_transparent);
		if(getActivity() != null && getActivity() instanceof CameraActivity) {
			((CameraActivity)getActivity()).setSwitchModeVisible(true);
		}
	}

	@Override
	public void setControlPanelGone() {
		// Failures while hiding the panel are printed and ignored.
		try {
			((CameraActivity) getActivity()).setSwitchModeVisible(false);
			controlPanel.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the editor with the feature task and no corner arrays.
	 */
	private void finishWithFeature(FeatureUploadThread.FeatureTaskCallback feature_task_id) {
		openEditContact(feature_task_id, null, null);
	}

	private void openEditContact(FeatureUploadThread.FeatureTaskCallback featureTask, int[] src, int[] dst) {
		Intent intent;
		// Starts from the card holder use the application's confirm screen with
		// FLAG_ACTIVITY_CLEAR_TOP; other starts use the contact editor.
		if (!getActivity().getIntent().getBooleanExtra("CardHolderList.isFromCardHolder", false)) {
			intent = new Intent(getActivity(), CCEditContactActivity.class);
		} else {
			Class captureConfirmClass = ((BcrApplication) getActivity().getApplication()).getCaptureConfrimClass();
			intent = new Intent(getActivity(), captureConfirmClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			BCREngine.ResultCard resultCard = (BCREngine.ResultCard) extras.getSerializable("result_card_object");
			// Outside the add-my-card flow, a missing or failed result is replaced by an empty
			// successful card so the editor can still add a contact.
			if (!addMyCard && ( resultCard == null || resultCard.getResultCode() < 0)) { // Bcr返回false时，传入空的ResultCard添加名片
				BCREngine.ResultCard emptyResultCard = new BCREngine.ResultCard();
				emptyResultCard.setResultCode(0);
				emptyResultCard.setItems(new BCREngine.ResultItem[0]);
				extras.putSerializable("result_card_object", emptyResultCard);
			}
			intent.putExtras(extras);
		}
		intent.putExtra("image_trimed", true);
		// Keeps a caller-provided edit_contact_from and otherwise marks the start as capture.
		if (!intent.hasExtra("edit_contact_from")) {
			intent.putExtra("edit_contact_from", EDIT_CONTACT_CAPTURE);
		}

		// 如果正面ID已经返回，直接带上结果，否则把任务ID传递给后续流程处理
		if(featureTask != null) {
			// A finished task with a result sets edit_contact_from to ET_M9 and attaches the vcf
			// and hypercard fields; an unfinished task passes only its id.
			if(featureTask.isTaskFinish()) {
				TianShuAPI.FeatureResult result = featureTask.result;
				if (result != null) {
					intent.putExtra("edit_contact_from", ET_M9);
					if(result.getVcf() != null) {
						intent.putExtra("vcf_content", result.getVcf());
					}
					if(result.getHcUserId() != null) {
						intent.putExtra("hypercard_id", result.getHcUserId());
					}
					if(result.getHcdata() != null) {
						intent.putExtra("hypercard_path", result.getHcdata());
					}
					intent.putExtra("hypercard_timpstamp", result.getTimestamp());
				}
			} else {
				intent.putExtra("feature_task_id", featureTask.id);
			}
		}

		// With a saved copy, the trimmed image goes under the trimmed key and the saved copy under
		// the plain key; back images use the _back keys.
		if (savedImagePath == null) {
			if (!isBackImage) {
				intent.putExtra("image_path", imagePath);
			} else {
				intent.putExtra("image_path_back", imagePath);
			}
		} else {
			if (!isBackImage) {
				intent.putExtra("trimed_image_path", imagePath);
				intent.putExtra("image_path", savedImagePath);
			} else {
				intent.putExtra("trimed_image_path_back", imagePath);
				intent.putExtra("image_path_back", savedImagePath);
			}
		}

		// Null arrays are sent when there are no corners, as from finishWithFeature.
		intent.putExtra("EXTRA_SRC_BIG_CORNERS", src);
		intent.putExtra("EXTRA_DST_BIG_CORNERS", dst);
		intent.putExtra("EXTRA_DEAL_TO_EDIT", true);
		if(newVcfId != null) {
			intent.putExtra("EXTRA_NEW_VCF_ID", newVcfId);
		}
		checkApiOrStartActivity(intent);
		getActivity().finish();
	}
	private int getProcessDelay() {
        return 15;
    }

	boolean isMyCardExperiment = false;
	/**
	 * Volatile because releaseDetectors polls it from another thread.
	 */
	public volatile boolean findingBorders = false;
	private static final int REQ_GALLARY = 10;
	private static final int REQ_STORAGE = 1324;
	private static final int EDIT_CONTACT_CAPTURE = 2;
}
