/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which can't be had here: hears the
 * fixes a LocationClient gets.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
