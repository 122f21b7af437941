package com.zalreria.ksrcb.constant;

/**
 * Settings of the cashier (payment) screens.
 */
public class CCBuildConfig {
    /** The payment server, from the system property ksrcb.svc.url; ends with '/'. */
    public static String SVC_URL = System.getProperty("ksrcb.svc.url", "http://localhost:8089/");
    /** 0 shows the pay result screen, 1 opens the pay management screen after a payment. */
    public static int appPayMode = 0;
}
