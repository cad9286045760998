package com.pelrofen.camcard.cytatia;

/**
 * Receives each fix as a CCLocation, never null.
 */
public interface CCLocationListener {
	
	/**
	 * 接收位置
	 * @param cc
	 */
	void onReceivedLocation(CCLocation cc);

}
