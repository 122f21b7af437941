/*
 * Stand-in for the closed Baidu location SDK (com.baidu.location): the options of a
 * LocationClient. The stand-in reads Android's last known position, so only the GPS switch and
 * the scan span count; mode, coordinate type and address lookup have nothing to act on.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Battery_Saving
    }

    boolean openGps;
    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Positions stay in Android's WGS-84; Baidu's SDK converts them to this type.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    /** Milliseconds between fixes; below 1000 the client gives one fix per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
