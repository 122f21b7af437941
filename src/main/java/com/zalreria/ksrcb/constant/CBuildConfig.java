package com.zalreria.ksrcb.constant;

/**
 * Settings of the mobile bank shell.
 */
public class CBuildConfig {
    /** The bank's server, from the system property ksrcb.svc.url; ends with '/'. */
    public static String SVC_URL = System.getProperty("ksrcb.svc.url", "http://localhost:8089/");
    /** 0 loads the start page from SVC_URL and updates the H5 bundles; 2 loads assets/test/index.html. */
    public static int runMode = 0;
    /** 1 simplified Chinese, 2 traditional Chinese; set by SplashScreenActivity. */
    public static int systemlanguage = 1;
    /** Payment environment handed to PayManager: 0 "00", 1 "01", 2 "02". */
    public static int developMode = 0;
    /** Last location fix, set by MainApplication's location listener. */
    public static double latitude;
    public static double longitude;
    public static String city;
}
