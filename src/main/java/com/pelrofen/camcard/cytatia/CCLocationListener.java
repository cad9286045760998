package com.pelrofen.camcard.cytatia;

import app.cytatia.LocationInfo;

/**
 * Receives each fix as a LocationInfo, never null.
 */
public interface CCLocationListener {
	
	/**
	 * 接收位置
	 * @param cc
	 */
	void onReceivedLocation(LocationInfo cc);

}
