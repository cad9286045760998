/*
 * Gives one call per camera parameter that works across platform levels. Where Camera.Parameters
 * has the typed getter or setter at the running level, that method is used directly. Below that
 * level the raw string key is read or written through get and set, or through the private getInt
 * and getFloat helpers, which turn a missing or unparsable value into the supplied default. Focus
 * and metering areas are rebuilt and applied by reflection. Video sizes come from the typed list
 * or from parsing a key string, and getVideoProfile copies camcorder profile fields into the plain
 * VideoProfile holder.
 */
package com.pelrofen.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CameraParametersUtil {
    private static final String KEY_VIDEO_SIZE = "video-size";
    private static final String KEY_VIDEO_SIZE_VALUES = "video-size-values";
    private static final String KEY_MAX_EXPOSURE_COMPENSATION = "max-exposure-compensation";
    private static final String KEY_MIN_EXPOSURE_COMPENSATION = "min-exposure-compensation";
    private static final String KEY_EXPOSURE_COMPENSATION_STEP = "exposure-compensation-step";
    private static final String KEY_EXPOSURE_COMPENSATION = "exposure-compensation";
    private static final String KEY_ZOOM_SUPPORTED = "zoom-supported";
    private static final String KEY_MAX_ZOOM = "max-zoom";
    private static final String KEY_ZOOM = "zoom";
    private static final String KEY_ZOOM_RATIOS = "zoom-ratios";
    private static final String KEY_SMOOTH_ZOOM_SUPPORTED = "smooth-zoom-supported";
    private static final String KEY_AUTO_EXPOSURE_LOCK = "auto-exposure-lock";
    private static final String KEY_AUTO_EXPOSURE_LOCK_SUPPORTED = "auto-exposure-lock-supported";
    private static final String KEY_AUTO_WHITEBALANCE_LOCK = "auto-whitebalance-lock";
    private static final String KEY_AUTO_WHITEBALANCE_LOCK_SUPPORTED = "auto-whitebalance-lock-supported";
    private static final String KEY_MAX_NUM_FOCUS_AREAS = "max-num-focus-areas";
    private static final String KEY_MAX_NUM_METERING_AREAS = "max-num-metering-areas";
    /**
     * Compared with the raw string of a supported flag. Any value other than exactly "true",
     * including a missing key, means unsupported.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    // Values for focus mode settings.
    public static final String FOCUS_MODE_EDOF = "edof";
    /**
     * Raw focus-mode strings, exposed for callers to compare with or set as focus-mode values.
     */
    public static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";

    public static int getMaxNumFocusAreas(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return parameters.getMaxNumFocusAreas();
        } else {
            // Below Ice Cream Sandwich the raw key is read and clamped to at least 1. A missing
            // key gives the default 1, and a stored "0" or "-2" also becomes 1.
            int ret = getInt(parameters, KEY_MAX_NUM_FOCUS_AREAS, 1);
            if (ret < 1) {
                ret = 1;
            }
            return ret;
        }
    }

    public static int getMaxNumMeteringAreas(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return parameters.getMaxNumMeteringAreas();
        } else {
            // Unlike focus areas, metering areas default to 0 and are not clamped.
            return getInt(parameters, KEY_MAX_NUM_METERING_AREAS, 0);
        }
    }

    public static boolean isAutoExposureLockSupported(Camera.Parameters parameters) {
        return false;
    }

    public static boolean isAutoWhiteBalanceLockSupported(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return parameters.isAutoWhiteBalanceLockSupported();
        } else {
            final String strFocusLock = parameters.get(KEY_AUTO_WHITEBALANCE_LOCK_SUPPORTED);
            // Comparing against the constant keeps a null value from throwing and treats it as
            // unsupported.
            return TRUE.equals(strFocusLock);
        }
    }

    @SuppressWarnings("unchecked")
    public static void setFocusAreas(Camera.Parameters mParameters, List<Camera.Area> focusAreas) {
        // Below Ice Cream Sandwich, or with a null list, this does nothing and the parameters keep
        // their current focus areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && focusAreas != null) {
            try {
                Class<?> cam = Class.forName("android.hardware.Camera$Area");
                // Each Area is rebuilt through the (Rect, int) constructor found by reflection,
                // copying its rect and weight into a new list. That list is then passed to
                // setFocusAreas, also by reflection.
                Constructor<?> cons = cam.getConstructor(Rect.class, int.class);
                List list = new ArrayList();
                for (Camera.Area focusArea : focusAreas) {
                    Object area = cons.newInstance(focusArea.rect, focusArea.weight);
                    list.add(area);
                }
                Class<?> camParam = Class.forName("android.hardware.Camera$Parameters");
                Method method = camParam.getMethod("setFocusAreas", List.class);
                method.invoke(mParameters, list);
                return;
            } catch (Exception ex) {
                // Any reflection failure, even one partway through the loop, is only printed, and
                // the parameters are left unchanged.
                ex.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void setMeteringAreas(Camera.Parameters mParameters, List<Camera.Area> meteringAreas) {
        // Same scheme as setFocusAreas, but the rebuilt list goes to setMeteringAreas. Below Ice
        // Cream Sandwich or with a null list nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && meteringAreas != null) {
            try {
                Class<?> cam = Class.forName("android.hardware.Camera$Area");
                Constructor<?> cons = cam.getConstructor(Rect.class, int.class);
                List list = new ArrayList();
                for (Camera.Area focusArea : meteringAreas) {
                    Object area = cons.newInstance(focusArea.rect, focusArea.weight);
                    list.add(area);
                }
                Class<?> camParam = Class.forName("android.hardware.Camera$Parameters");
                Method method = camParam.getMethod("setMeteringAreas", List.class);
                method.invoke(mParameters, list);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int getMaxExposureCompensation(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.getMaxExposureCompensation();
        } else {
            return getInt(parameters, KEY_MAX_EXPOSURE_COMPENSATION, 0);
        }
    }

    public static int getMinExposureCompensation(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.getMinExposureCompensation();
        } else {
            return getInt(parameters, KEY_MIN_EXPOSURE_COMPENSATION, 0);
        }
    }

    public static float getExposureCompensationStep(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.getExposureCompensationStep();
        } else {
            // Below Froyo a missing or non-numeric step becomes 0.
            return getFloat(parameters, KEY_EXPOSURE_COMPENSATION_STEP, 0);
        }
    }

    public static boolean isZoomSupported(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.isZoomSupported();
        } else {
            final String strFocusLock = parameters.get(KEY_ZOOM_SUPPORTED);
            // Below Froyo zoom counts as supported only when the raw flag reads exactly "true".
            return TRUE.equals(strFocusLock);
        }
    }

    public static int getMaxZoom(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.getMaxZoom();
        } else {
            return getInt(parameters, KEY_MAX_ZOOM, 0);
        }
    }

    public static int getZoom(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return parameters.getZoom();
        } else {
            return getInt(parameters, KEY_ZOOM, 0);
        }
    }

    public static void setZoom(Camera.Parameters parameters, int zoomValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            parameters.setZoom(zoomValue);
        } else {
            // Below Froyo the value is written straight to the raw "zoom" key, with no range check
            // against getMaxZoom.
            parameters.set(KEY_ZOOM, zoomValue);
        }
    }

    public static void setExposureCompensation(Camera.Parameters parameters, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            parameters.setExposureCompensation(value);
        } else {
            parameters.set(KEY_EXPOSURE_COMPENSATION, value);
        }
    }
    /**
     * Parameters.getInt parses the stored string as an int. A missing key or non-numeric text
     * throws, and the exception is swallowed so the caller's default is returned.
     */
    private static int getInt(Camera.Parameters parameters, String key, int def) {
        try {
            return parameters.getInt(key);
        } catch (Exception ex) {
        }
        return def;
    }

    private static float getFloat(Camera.Parameters parameters, String key, float def) {
        try {
            // A missing key gives null here, and Float.parseFloat(null) throws, so the default is
            // returned. Text such as "0.5" parses to 0.5.
            String v = parameters.get(key);
            return Float.parseFloat(v);
        } catch (Exception ex) {
        }
        return def;
    }

    public static void setAutoExposureLock(Camera.Parameters parameters, boolean aeAwbLock) {
        // Below Ice Cream Sandwich the lock request is dropped, with no raw-key fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parameters.setAutoExposureLock(aeAwbLock);
        }
    }

    public static void setAutoWhiteBalanceLock(Camera.Parameters parameters, boolean aeAwbLock) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parameters.setAutoWhiteBalanceLock(aeAwbLock);
        }
    }

    public static List<Camera.Size> getSupportedVideoSize(Camera camera, Camera.Parameters parameters) {
        // From Honeycomb on, a non-null platform list is printed one size per line and returned. A
        // null list falls through to the final return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            List<Camera.Size> supportedSize = parameters.getSupportedVideoSizes();
            if (supportedSize != null) {
                for (Camera.Size size : supportedSize) {
                    System.out.println("video-size " + size.width + "x" + size.height);
                }
                return supportedSize;
            }
        } else {
            String str = parameters.get(KEY_VIDEO_SIZE_VALUES);
            if (str != null) {
                ArrayList<Camera.Size> sizes = new ArrayList<Camera.Size>();
                // Parses comma-separated WxH pairs: "640x480,320x240" gives two sizes, 640 by 480
                // and 320 by 240. An entry without an "x" or with non-numeric parts throws out of
                // this method uncaught.
                String ss[] = str.split(",");
                for (String s : ss) {
                    String[] size = s.split("x");
                    int w = Integer.valueOf(size[0]);
                    int h = Integer.valueOf(size[1]);
                    // Size is an inner class of Camera, so a non-null camera instance is needed on
                    // this path.
                    sizes.add(camera.new Size(w, h));
                }
                return sizes;
            }
        }
        return null;
    }

    /**
     * Plain holder for a subset of CamcorderProfile fields, so callers need not handle the
     * platform profile class themselves.
     */
    static class VideoProfile {
        public int videoBitRate;
        public int videoFrameRate;
        public int videoFrameWidth;
        public int videoFrameHeight;
        public int quality;
        public int videoCodec;
    }

    public static VideoProfile getVideoProfile(int cameraId) {
        VideoProfile vProfile = new VideoProfile();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            CamcorderProfile vpfile = null;
            // Only Honeycomb and above query the time-lapse 480p profile for this camera.
            // Gingerbread and Froyo-era devices therefore fall through to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // CamcorderProfile.get throws when that quality is not available for the
                    // camera. The exception is printed and the method returns null.
                    vpfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (vpfile != null) {
                vProfile.videoBitRate = vpfile.videoBitRate;
                vProfile.videoFrameHeight = vpfile.videoFrameHeight;
                vProfile.videoFrameWidth = vpfile.videoFrameWidth;
                vProfile.videoFrameRate = vpfile.videoFrameRate;
                vProfile.quality = vpfile.quality;
                vProfile.videoCodec = vpfile.videoCodec;
                return vProfile;
            }
        }
        // Null means no profile was read. Callers must handle it, since no default values are
        // supplied.
        return null;
    }

}
