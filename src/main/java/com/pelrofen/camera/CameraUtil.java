/*
 * Static helpers for the capture screens. Most methods choose preview or picture sizes from a
 * camera's lists, matching aspect ratio first and then the height nearest the screen's shorter
 * side. Others convert between display size and preview size, turn display and sensor orientation
 * into degrees, and round noisy orientation readings. The rest are small window, dialog, toast and
 * logging wrappers.
 */
package com.pelrofen.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.context.AppContextHolder;
import com.pelrofen.log4a.Logger;

public class CameraUtil {

    public static final int ORIENTATION_HYSTERESIS = 5;
    public static final String TAG = "CameraUtil";

    /**
     * Example: on a 1080x1920 screen the target height is 1080, so with ratio 16/9 the size
     * 1920x1080 wins with difference 0. The first pass keeps only sizes within ASPECT_TOLERANCE of
     * ratio. If none qualify, a second pass ignores the ratio and picks the height closest to the
     * target. Returns null for a null list or an empty one.
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> previewSizes, double ratio) {
        if (previewSizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Point point = new Point();
        getDefaultDisplaySize(activity, point);
        int targetHeight = Math.min(point.x, point.y);

        // On ties the first size seen is kept, because the comparison is strict.
        minDiff = Double.MAX_VALUE;
        for (Size size : previewSizes) {
            if (Math.abs((double) size.width / size.height - ratio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Log.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : previewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
	  /**
	   * Used by the ratio overload above, so 4:3 and 16:9 sizes never count as matching.
	   */
	  private static final double ASPECT_TOLERANCE = 0.001;

	 /**
	  * Reorders the preview dimensions so the shorter side is compared with the display width.
	  * Example: preview 1280x720 becomes 720 wide and 1280 high; against a 1080x1920 display this
	  * gives 720/1080, about 0.667.
	  */
	 public static float getScale(Camera.Size size) {
		 CameraSize d = getDisplay();
		 int preview_with = size.width;
		 int preview_height = size.height;
		 float tmp = preview_with;
		 if (preview_with > preview_height) {
			 preview_with = preview_height;
			 preview_height = (int) tmp;
		 }
		 return getScale(d.getWidth(), d.getHeight(), preview_with, preview_height);

	 }

	/**
	 * Sorts the caller's previewSizes in place, ordered by how close width/height is to screen
	 * y/x. The chosen size is then also stored under KEY_CAMERA_SCALE_SIZE in the default
	 * SharedPreferences.
	 */
	public static Size getOptimalPreviewSize(Activity act,
            List<Size> previewSizes, final Size pictureSize) {

		if (previewSizes == null) {
			return null;
		}
		// Example: a 1080x1920 portrait screen gives desireRatio 1920/1080, about 1.778, which
		// compares directly with landscape preview sizes such as 1920x1080.
		Point screenSize = getDefaultDisplaySize(act, new Point());

		// 按与屏幕比例的差值对previewSize排序
		final double desireRatio = (double) screenSize.y / screenSize.x;
		
		Collections.sort(previewSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Size size1, Size size2) {
				return (absoptimal(size1, desireRatio) - absoptimal(size2, desireRatio)) > 0 ? 1 : -1;
			}
		});
		
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = Math.min(screenSize.x, screenSize.y);
		// After the sort the list runs from closest ratio outward, so the loop can stop at the
		// first size more than 0.1 away. Among the sizes before that point, it keeps the one whose
		// height is nearest the screen's shorter side.
		for (Size size : previewSizes) {
			if (Math.abs((double) size.width / size.height - desireRatio) > 0.1)
				break;

			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		
		// Cannot find the one match the aspect ratio. This should not happen.
		// Ignore the requirement.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : previewSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		
		// 保存预览尺寸与图片尺寸的缩放比例
		if (optimalSize != null) {
			// pictureSize must be non-null whenever a preview size is found. Example: preview
			// 1920x1080 against picture 4000x3000 gives 1080/3000 = 0.36 and 1920/4000 = 0.48, so
			// 0.48 is stored.
			float deltaHeight = (float) optimalSize.height / pictureSize.height;
			float deltaWidth = (float) optimalSize.width / pictureSize.width;
			final float scale = Math.max(deltaHeight, deltaWidth);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
			preferences.edit().putFloat("KEY_CAMERA_SCALE_SIZE", scale).apply();
		}
		return optimalSize;
	}

	private static double absoptimal(Size size, double desireRatio) {
		return Math.abs((double) size.width / size.height - desireRatio);
	}

	/**
	 * Converts a width x height area from preview pixels into display scale and returns whether it
	 * covers more than 786432 scaled pixels.
	 */
	public static boolean checkCardArea(float width, float height, float displayWidth, float displayHeight,
										float previewImageWidth, float previewImageHeight) {
		float scale = CameraUtil.getScale(displayWidth, displayHeight, previewImageWidth, previewImageHeight);
		Logger.LOGE("CameraUtil", "比例：" + scale);

		Logger.LOGE("CameraUtil", "宽度:" + width + " - " + scale * width);
		Logger.LOGE("CameraUtil", "高度:" + height+ " - " + scale * height);

		float pixel = width * height * scale * scale;
		if (pixel > 786432.0F) {
			Logger.LOGE("CameraUtil", "满足区域要求");
			return true;
		} else {
			Logger.LOGE("CameraUtil", "不满足区域要求");
			return false;
		}
	}

	/**
	 * Returns the smaller of previewW/dispW and previewH/dispH. The first line tests whether the
	 * width ratio exceeds the height ratio. Example: display 1080x1920 with preview 720x1280 gives
	 * both ratios about 0.667, so the else branch returns 720/1080.
	 */
	private static float getScale(float dispW, float dispH,
								  float previewW, float previewH) {
		float scale;
		scale = previewW / dispW * dispH;
		if (scale > previewH) {
			scale = previewH / dispH;
		} else {
			scale = previewW / dispW;
		}
		return scale;
	}

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest. Example: 8dp at density 1.33 is 10.64,
        // plus 0.5 is 11.14, so 11px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sorts the caller's list in place, closest aspect ratio to the screen first. It then returns
     * the first size in that order with at least 960*960 pixels, or the best-ratio size if none is
     * that large. The list must be non-empty, because get(0) throws on an empty one.
     */
    public static Camera.Size getClosestScreen(final List<Camera.Size> pictureList) {
		final CameraSize display = CameraUtil.getDisplay();

		Collections.sort(pictureList, new ClosestSizeComparator(display));
		Camera.Size sBestSize = pictureList.get(0);

		int DIFF = 960 * 960;
		for (Camera.Size size : pictureList) {
			if (size != null) {
				int sDiff = size.width * size.height;
				if (sDiff >= DIFF)
					return size;
			}
		}
		return sBestSize;
	}


	/**
	 * Returns the id of the first back-facing camera. It returns 0 when there is none or when
	 * querying camera info throws.
	 */
	public static int getDefaultCameraId() {
		try {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					return i;
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@SuppressLint("NewApi")
	private static Point getDefaultDisplaySize(Activity activity, Point size) {
		Display d = activity.getWindowManager().getDefaultDisplay();
		// For >= API level 17, replace with d.getRealSize(size);
		d.getSize(size);
		return size;
	}

    /**
     * Reads the application context's current display metrics, so width and height follow the
     * current orientation.
     */
    public static CameraSize getDisplay() {
        Resources resources = AppContextHolder.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        CameraSize display = new CameraSize(metrics.widthPixels, metrics.heightPixels);
        return display;
    }

    /**
     * Maps display rotation codes 0 to 3 to 0, 90, 180 and 270 degrees; any other value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        switch (rotation) {
            case 0:
                return 0;
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
        }
        return 0;
    }

    /**
     * Largest entry under SizeComparator; Collections.max throws NoSuchElementException on an
     * empty list.
     */
    public static Camera.Size getMaxSize(List<Camera.Size> pictureSizes) {
        return Collections.max(pictureSizes, new SizeComparator());

    }

    /**
     * Snaps to a multiple of 90 only once the reading is at least 50 degrees, that is 45 plus
     * ORIENTATION_HYSTERESIS, from the last snapped value. This stops the result flickering near
     * the 45-degree boundaries. Distance wraps around 360, so 350 against 0 counts as 10 and keeps
     * 0. Example: history 0 and reading 60 gives distance 60, and (60+45)/90*90 = 90. An unknown
     * history always snaps, so 330 gives 375/90*90 % 360 = 0.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /** Logs an error of the camera screens under tag. */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Shows msgId in a dialog that cannot be cancelled; its OK button finishes the activity.
     * Returns the dialog shown.
     */
    public static android.app.AlertDialog showErrorAndFinish(final Activity activity, int msgId) {
        android.content.DialogInterface.OnClickListener buttonListener =
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        activity.finish();
                    }
                };
        return new android.app.AlertDialog.Builder(activity)
                .setCancelable(false)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(msgId)
                .setNeutralButton(android.R.string.ok, buttonListener)
                .show();
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logD(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Screen density of the old capture screen, set by init. */
    private static float sPixelDensity = 1f;

    /**
     * Must run before anything reads sPixelDensity; until then it stays 1.
     */
    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sPixelDensity = metrics.density;
    }

    /** Makes the folder pictures are stored in (Storage.DIRECTORY). */
    public static void prepare() {
        new java.io.File(Storage.DIRECTORY).mkdirs();
    }

    /** The capture screens run full screen. */
    public static void setupWindow(android.view.Window window) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Delegates to the shared CameraHolder instance and passes on its CameraHardwareException.
     */
    public static Camera openCamera(int cameraId) throws CameraHardwareException {
        return CameraHolder.instance().open(cameraId);
    }

    /**
     * The display orientation of the default camera's preview for a display rotation in degrees.
     * Example: a sensor at 90 and rotation 0 gives 90.
     */
    public static int getDisplayOrientation(int degrees) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getDefaultCameraId(), info);
        // For a front camera the sum is taken from 360 to undo the mirrored preview. Example:
        // sensor 270 and rotation 0 gives (360-270)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The size nearest to width x height (sum of the differences of both sides); null for a null
     * or empty list.
     */
    public static Camera.Size getClosestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size closest = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Example: with target 1280x720, the size 1920x1080 scores 640+360 = 1000 and 1280x720
            // scores 0. Ties keep the earlier size.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < minDiff) {
                minDiff = diff;
                closest = size;
            }
        }
        return closest;
    }

    /**
     * Among sizes within 0.01 of ratio, the one whose height is nearest targetHeight; null when
     * none has the ratio.
     */
    public static Camera.Size getSizeForRatio(List<Camera.Size> sizes, double ratio, int targetHeight) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Example: 1920x1080 gives 1.778, within 0.01 of 16/9, while 1600x900 gives the same
            // ratio and also passes.
            if (Math.abs((double) size.width / size.height - ratio) > 0.01) {
                continue;
            }
            int diff = Math.abs(size.height - targetHeight);
            if (diff < minDiff) {
                minDiff = diff;
                best = size;
            }
        }
        return best;
    }

    /**
     * Among sizes within 0.01 of ratio, the smallest whose height is at least minHeight, else the
     * largest one; null when none has the ratio.
     */
    public static Camera.Size getPictureSizeForRatio(List<Camera.Size> sizes, double ratio, int minHeight) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (Math.abs((double) size.width / size.height - ratio) > 0.01) {
                continue;
            }
            if (largest == null || size.height > largest.height) {
                largest = size;
            }
            // Example: with minHeight 1000 and matching heights 720, 1080 and 1440, best is 1080
            // and largest is 1440, so 1080 is returned.
            if (size.height >= minHeight && (best == null || size.height < best.height)) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Sets the JPEG rotation from the device orientation; -1 (unknown) leaves it unset.
     */
    public static void setRotationParameter(Camera.Parameters parameters, int cameraId, int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation;
        // The front camera subtracts the device orientation because its image is mirrored; the
        // back camera adds it. Example: back sensor 90 with device orientation 90 gives 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - orientation + 360) % 360;
        } else {
            rotation = (info.orientation + orientation) % 360;
        }
        parameters.setRotation(rotation);
    }

    public static void showMessage(Activity activity, String message) {
        android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Starts the screen again with the same intent (no animation); the caller finishes itself. */
    public static void restartActivity(Activity activity, android.content.Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
