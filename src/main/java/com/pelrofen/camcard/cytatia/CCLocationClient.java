/*
 * Puts two location sources behind one listener: the Baidu SDK client when the resolved country
 * code is cn, and the platform LocationManager otherwise. The constructor runs init, which chooses
 * the source once through initLocale and builds the matching callback. After that, mIsUseBD routes
 * start, stop, release, requestLocation and getLastKnownLocation. Every accepted fix from either
 * source goes through onReceiceLocation, which converts it with transLoaction into a CCLocation
 * and hands it to the listener given to setLocationListener.
 */
package com.pelrofen.camcard.cytatia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CCLocationClient {

	private static final String TAG = "CCLocationClient";

	/**
	 * Set only when mIsUseBD is true, while mGoogleLocationListener is set only when it is false.
	 * mGoogleLocationManager is fetched in both modes, so the provider checks below work either
	 * way.
	 */
	LocationClient mBDLocationClient;
	BDLocationListener  mBDLocationListener;
	LocationManager mGoogleLocationManager;
	LocationListener mGoogleLocationListener;
	/**
	 * The last platform fix accepted by isBetterLocation; each new fix is compared against it,
	 * starting from null.
	 */
	Location mGoogleLastLocation;
	/**
	 * Decided once in initLocale during init and never changed afterwards, so every method
	 * branches on the same source.
	 */
	boolean mIsUseBD = false;
	Converter mConverter = new Converter();
	CCLocationListener mCCLocationListener = null;
	private Context context;

	public CCLocationClient(Context context){
		this.context = context;
		init();
	}
	public void setLocationListener(CCLocationListener listener) {
		mCCLocationListener = listener;
	}

	void init(){
		//判断当前网络国家地域
		initLocale();
		if (mIsUseBD){
			//使用百度sdk
			CardUtils.info(TAG, "bd location");
			BcrApplication bcrApp = (BcrApplication) context.getApplicationContext();
			// getApplicationContext is cast to BcrApplication to get the map key, so the context
			// must belong to an app whose Application is a BcrApplication, or the cast throws.
			String key = bcrApp.getBMapKey();
			mBDLocationClient = new LocationClient(context);
			mBDLocationClient.setAK(key);
			//设置监听器
			mBDLocationListener = new BDLocationListener() {
				@Override
				public void onReceivePoi(BDLocation location) {
				}

				@Override
				public void onReceiveLocation(BDLocation location) {
					//百度sdk获取位置
					CardUtils.info(TAG, "bd location =" + location);
					// Only the GPS, network and offline result codes listed in transLoaction are
					// passed on; any other code is dropped.
					if (location.getLocType() == 61 || location.getLocType() == 161 || location.getLocType() == 65) {
						onReceiceLocation(location);
					}
				}
			};
			mBDLocationClient.registerLocationListener(mBDLocationListener);
			mGoogleLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		} else {
			//使用原生google
			mGoogleLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			mGoogleLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					CardUtils.info(TAG, "google location =" + location);
					//是否更新显示
					if (CytaTiaUtil.isBetterLocation(location, mGoogleLastLocation)) {
						mGoogleLastLocation = location;
						// Once a better fix comes from GPS, removeUpdates detaches this listener
						// from every provider, so network updates stop as well. No more fixes
						// arrive until requestLocation registers it again.
						if (mGoogleLastLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
							mGoogleLocationManager.removeUpdates(mGoogleLocationListener);
						}
						onReceiceLocation(location);
					}
				}
			};
		}
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setPriority(2);
		option.setPoiNumber(10);
		option.disableCache(true);
		mBDLocationClient.setLocOption(option);
	}
	
	/**
	 * 根据国家判断使用百度还是原生google定位
	 */
	private void initLocale(){
		TelephonyManager tl = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tl.getSimCountryIso();
		// Falls back from the SIM country to the network country to the default locale's country.
		// For example, with no SIM and a network iso of "CN", Baidu is still chosen because the
		// check lowercases.
		if (TextUtils.isEmpty(iso)) {
			iso = tl.getNetworkCountryIso();
		}
		CardUtils.info(TAG, "initLocale net iso=" + iso);
		if (TextUtils.isEmpty(iso)) {
			iso = Locale.getDefault().getCountry();
		}
		if (!TextUtils.isEmpty(iso)) {
			CardUtils.info(TAG, iso.toLowerCase().equals("cn") + "");
			if (iso.toLowerCase().equals("cn")) {
				mIsUseBD = true;
			}
		}
	}

	/**
	 * In platform mode this does nothing; updates only begin in requestLocation.
	 */
	public void start() {
		if (mIsUseBD) {
			mBDLocationClient.start();
		}
	}

	/**
	 * stop leaves the Baidu listener registered so the client can be started again, whereas
	 * release also unregisters it; in platform mode both just remove updates.
	 */
	public void stop() {
		if (mIsUseBD) {
			mBDLocationClient.stop();
		} else {
			mGoogleLocationManager.removeUpdates(mGoogleLocationListener);
		}
	}

	public void release() {
		if (mIsUseBD) {
			mBDLocationClient.stop();
			mBDLocationClient.unRegisterLocationListener(mBDLocationListener);
		} else {
			mGoogleLocationManager.removeUpdates(mGoogleLocationListener);
		}
	}
	/**
	 * 网络定位是否可用
	 * @return
	 */
	public boolean isNetWorkLocationDisable(){
		// Returns true when NETWORK_PROVIDER is enabled, and false when it is switched off or no
		// manager was obtained.
		boolean isEnable  = false;
		if (mGoogleLocationManager!=null) {
			isEnable  = mGoogleLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return isEnable;
	}
	
	/**
	 * GPS定位是否可用
	 * @return
	 */
	public boolean isGPSLocationDisable(){
		// Returns true when GPS_PROVIDER is enabled, and false when it is switched off or no
		// manager was obtained.
		boolean isEnable  = false;
		if (mGoogleLocationManager!=null) {
			isEnable  = mGoogleLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return isEnable;
	}
	
	/**
	 * Gps定位是否存在
	 * @return
	 */
	public boolean hasGPSLocation(){
		// Reports only whether the device has a GPS provider, whether or not it is enabled.
		boolean isEnable  = false;
		if (mGoogleLocationManager!=null) {
			LocationProvider netProvider = mGoogleLocationManager.getProvider(LocationManager.GPS_PROVIDER);
			if (netProvider!=null) {
				isEnable = true;
			}
		}
		return isEnable;
	}
	
	/**
	 * 网络定位是否存在
	 * @return
	 */
	public boolean hasNetworkLocation(){
		boolean isEnable  = false;
		if (mGoogleLocationManager!=null) {
			LocationProvider netProvider = mGoogleLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
			if (netProvider!=null) {
				isEnable = true;
			}
		}
		return isEnable;
	}

	public void requestLocation() {
		CardUtils.info(TAG, "requestLocation");
		if (mIsUseBD) {
			CardUtils.info(TAG, "requestLocation bd!");
			// Each request sets a fresh option with the cache disabled and GPS allowed, replacing
			// whatever option was set before; results come in gcj02 coordinates.
			LocationClientOption option = new LocationClientOption();
			option.disableCache(true);
			option.setPriority(2);
			option.setOpenGps(true);
			option.setCoorType("gcj02");
			mBDLocationClient.setLocOption(option);
			CardUtils.info(TAG, "requestLocation ..........");
			mBDLocationClient.start();
			CardUtils.info(TAG, "mBDLocationClient.start()=" + mBDLocationClient.isStarted());
			// The request is sent only if start left the client running; otherwise nothing is
			// requested and no fix arrives.
			if (mBDLocationClient.isStarted()) {
				mBDLocationClient.requestLocation();
			}
		} else {
			CardUtils.info(TAG, "requestLocation google!");
			// Each provider is registered in its own try, so a failure on one, such as a device
			// without GPS, still lets the other register. GPS uses a minimum of 30 ms and 100 m
			// between updates, while network updates have no minimum.
			try {
				mGoogleLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30, 100, mGoogleLocationListener);
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				mGoogleLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mGoogleLocationListener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public CCLocation getLastKnownLocation() {
		CCLocation location = null;
		if (mIsUseBD) {
			location = transLoaction(mBDLocationClient.getLastKnownLocation());
		} else {
			// The last GPS fix is preferred and the network one is used only when GPS has none;
			// null comes back when neither has a fix.
			Location edGps = mGoogleLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (edGps == null) {
				edGps = mGoogleLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			location = transLoaction(edGps);
		}
		return location;
	}


	/**
	 * Accepts a BDLocation or a platform Location, and returns null for null or any other type.
	 */
	public CCLocation transLoaction(Object loc) {
		CCLocation cc = null;
		if (loc != null) {
			if (loc instanceof BDLocation) {
				BDLocation bLocation = (BDLocation) loc;
				cc = new CCLocation();
				cc.setAltitude(bLocation.getAltitude());
				cc.setBearing(bLocation.getRadius());
				cc.setLatitude(bLocation.getLatitude());
				cc.setLongitude(bLocation.getLongitude());
				cc.setSpeed(bLocation.getSpeed());
				cc.setAccuracy(bLocation.getRadius());
				//61——GPS定位结果；
				//161—— 网络定位结果；
				//65—— 离线定位结果；
				int type = 3;
				// Type codes are 2 for GPS, 1 for network and 3 otherwise. For example, Baidu code
				// 161 becomes 1, and any code other than 61 or 161 stays 3.
				if (bLocation.getLocType() == 61) {
					type = 2;
				} else if (bLocation.getLocType() == 161) {
					type = 1;
				} else if (bLocation.getLocType() == 65) {
					type = 3;
				}
				cc.setLocType(type);
				// Baidu's time string is parsed with a two-digit-year pattern in the default time
				// zone; if parsing fails, the trace is printed and the time is left unset.
				DateFormat format = new  SimpleDateFormat("yy-MM-dd HH:mm:ss");
				try {
					Date d = format.parse(bLocation.getTime());
					cc.setTime(d.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (loc instanceof Location) {
				Location location = (Location) loc;
				cc = new CCLocation();
				cc.setAltitude(location.getAltitude());
				cc.setBearing(location.getBearing());
				cc.setLatitude(location.getLatitude());
				cc.setLongitude(location.getLongitude());
				cc.setSpeed(location.getSpeed());
				cc.setTime(location.getTime());
				cc.setAccuracy(location.getAccuracy());
				int type = 3;
				// Platform fixes get the same codes by provider name, so a fix from any other
				// provider gets 3.
				if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
					type = 2;
				} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
					type = 1;
				}
				cc.setLocType(type);
			}
		}
		return cc;
	}

	private void onReceiceLocation(Object loc) {
		// A fix that converts to null is dropped, and so is every fix while no listener has been
		// set.
		CCLocation cc = transLoaction(loc);
		if (cc != null) {
			if (mCCLocationListener!=null) {
				mCCLocationListener.onReceivedLocation(cc);
			}

		}
	}
	
	private void converWGS84TOGBJ02(CCLocation loc){
		Point point = mConverter.getEncryPoint(loc.getLongitude(), loc.getLatitude());
		loc.setLongitude(point.x);
		loc.setLatitude(point.y);
	}
}
