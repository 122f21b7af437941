package com.zalreria.ksrcb.constant;

/**
 * Values shared by the cashier screens.
 */
public class CCConstants {
    /** The JSON pay parameters of the order being paid. */
    public static String paymentInfo;
}
