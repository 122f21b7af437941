/*
 * Holds one process-wide X5 status text, starting as UNSET, which setStatus replaces and
 * DeviceInfoProvider reports under x5 status.
 */
package com.webank.mbank.web;

public class X5Status {

    public final static String NOT_OPENED = "未开启";
    public final static String OPENED = "已打开";
    public static final String TEMP_CLOSED = "临时关闭";
    public static final String PERMANENT_CLOSED = "永久关闭";
    public static final String UNSET = "未设置";

    private static String statusText = UNSET;


    public static String getStatus() {
        return statusText;
    }
    public static void setStatus(String value) {
        statusText = value;
    }

}
