/*
 * Wraps android.hardware.Camera calls that older platform levels lack. Each wrapper checks
 * Build.VERSION.SDK_INT and reaches the method by reflection, so the class still loads where the
 * method is absent. Reflection failures are printed and swallowed, and the wrapper then either
 * falls back to a fixed value or does nothing. The smooth-zoom pieces fit together: the object
 * built by OnZoomChangeListenerProxy.create is the kind of object setZoomChangeListener expects,
 * and startSmoothZoom and stopSmoothZoom drive the same Camera.
 */
package com.pelrofen.camera;

import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import android.hardware.Camera.CameraInfo;

public class CameraDeviceUtil {

	public static int getNumberOfCameras() {
		// One camera is assumed below Gingerbread, and also when the reflective call throws.
		int ret = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Method method = android.hardware.Camera.class
						.getMethod("getNumberOfCameras");
				ret = (Integer) method.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static void getCameraInfo(int cameraId,
			CameraInfo cameraInfo) {
		// Fills the caller's CameraInfo from a platform instance built by reflection. Only facing
		// and orientation are copied, so any other field of cameraInfo keeps its old value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Class camera = android.hardware.Camera.class;
				Class c = Class.forName("android.hardware.Camera$CameraInfo");
				Constructor con = c.getConstructor();
				Object camerainfo = con.newInstance();
				Method method = camera.getMethod("getCameraInfo", Integer.TYPE,
						c);
				method.invoke(null, cameraId, camerainfo);

				Field facing = c.getField("facing");
				Field orientation = c.getField("orientation");

				cameraInfo.facing = facing.getInt(camerainfo);
				cameraInfo.orientation = orientation.getInt(camerainfo);
				// Returning here skips the defaults below, so they apply only below Gingerbread or
				// after a reflection failure.
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Assume this is a back-facing camera with 90-degree clockwise
		// orientation.
		cameraInfo.facing = 0;
		cameraInfo.orientation = 90;
	}

	public static void startSmoothZoom(Camera camera, int value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Class camera1 = Camera.class;
				Method method = camera1.getMethod("startSmoothZoom",
						Integer.TYPE);
				// The int is boxed for Method.invoke and unboxed to the int parameter. Below Froyo
				// the call is skipped silently.
				method.invoke(camera, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static final String CLASS_OnZoomChangeListener = "android.hardware.Camera$OnZoomChangeListener";

	/**
	 * Subclasses implement onZoomChange. This handler backs a dynamic proxy for the platform
	 * listener interface, so no code has to name that interface at compile time.
	 */
	abstract static class OnZoomChangeListenerProxy implements
			InvocationHandler {
		abstract void onZoomChange(int value, boolean stopped, Camera camera);

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Object obj = null;
			try {
				// Only a three-argument onZoomChange call is routed to the subclass. A null
				// argument fails the unboxing casts, and that exception is caught, so the call
				// returns null.
				if ("onZoomChange".equals(method.getName()) && args != null
						&& args.length == 3) {
					onZoomChange((Integer) args[0], (Boolean) args[1],
							(Camera) args[2]);
					return null;
				}
				// Any other interface call, such as toString or hashCode from Object, runs on the
				// handler itself.
				obj = method.invoke(this, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@SuppressWarnings("unchecked")
		Object create() {
			Object listenerObj = null;
			try {
				Class<?> listener = Class.forName(CLASS_OnZoomChangeListener);
				Class<?>[] interfaces = { listener };
				listenerObj = Proxy.newProxyInstance(getClass()
						.getClassLoader(), interfaces, this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return listenerObj;
		}
	}

	public static void setZoomChangeListener(Camera camera, Object oz) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Class camera1 = Camera.class;
				Class<?> listener = Class.forName(CLASS_OnZoomChangeListener);
				// The setter is looked up with the listener interface as its parameter type, so oz
				// must implement that interface, as the proxy from create does. Otherwise invoke
				// throws, and the error is only printed.
				Method method = camera1.getMethod("setZoomChangeListener",
						listener);
				method.invoke(camera, oz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void stopSmoothZoom(Camera camera) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Class camera1 = Camera.class;
				Method method = camera1.getMethod("stopSmoothZoom",
						new Class[] {});
				method.invoke(camera, new Object[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static Camera open(int cameraId) {
		Camera camera = null;
		// Below Froyo the id is ignored and the default camera opens. The same default open is the
		// fallback when the reflective open(int) throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			camera = Camera.open();
		} else {
			Class camera1 = Camera.class;
			try {

				Method method = camera1.getMethod("open",
						new Class[] { int.class });
				camera = (Camera) method.invoke(null,
						new Object[] { cameraId });
			} catch (Exception e) {
				e.printStackTrace();
				camera = Camera.open();
			}

		}

		return camera;
	}

	public static int getDefaultCameraId() {
		int id = 0;
		// Froyo and below always give 0. Later levels return the index of the first back-facing
		// camera, or 0 if none faces back or the query throws. For example, cameras [front, back]
		// give 1.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			id = 0;
		} else {
			try {
				Camera.CameraInfo cameraInfo;
				for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
					cameraInfo = new Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						id = i;
						break;
					}
				}
			} catch (Exception e) {
				id = 0;
				e.printStackTrace();
			}
		}

		return id;
	}
}
