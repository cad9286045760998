/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which can't be had here: how a
 * LocationClient locates. Only the GPS switch changes what it does: without it, only network fixes.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType;
    String serviceName;
    boolean poiExtraInfo;
    int priority;
    int poiNumber;
    boolean cacheDisabled;

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setCoorType(String type) {
        coorType = type;
    }

    public void setServiceName(String name) {
        serviceName = name;
    }

    public void setPoiExtraInfo(boolean extra) {
        poiExtraInfo = extra;
    }

    public void setPriority(int value) {
        priority = value;
    }

    public void setPoiNumber(int number) {
        poiNumber = number;
    }

    public void disableCache(boolean disable) {
        cacheDisabled = disable;
    }
}
