/*
 * Integer status codes for the driver: zero means success, and each group has an id, a negative
 * base and codes equal to that base plus their index.
 */
package com.mividex.driver;

/**
 * Driver codes. Each group has an id, a base value and codes counted up from that base.
 */
public class DriverCodes {

    public static final int SUCCESS = 0;

    public static final int GROUP_5 = 5;
    /**
     * Bases step by 256 per group id: group 7's base is 512 above group 5's, and groups 8 and 9
     * each add 256 more.
     */
    public static final int GROUP_5_BASE = -530574080;
    /**
     * Each CODE_n equals BASE + n, e.g. GROUP_5_CODE_11 is -530574080 + 11 = -530574069.
     */
    public static final int GROUP_5_CODE_0 = -530574080;
    public static final int GROUP_5_CODE_1 = -530574079;
    public static final int GROUP_5_CODE_2 = -530574078;
    public static final int GROUP_5_CODE_3 = -530574077;
    public static final int GROUP_5_CODE_4 = -530574076;
    public static final int GROUP_5_CODE_5 = -530574075;
    public static final int GROUP_5_CODE_6 = -530574074;
    public static final int GROUP_5_CODE_7 = -530574073;
    public static final int GROUP_5_CODE_8 = -530574072;
    public static final int GROUP_5_CODE_9 = -530574071;
    public static final int GROUP_5_CODE_10 = -530574070;
    public static final int GROUP_5_CODE_11 = -530574069;

    public static final int GROUP_7 = 7;
    public static final int GROUP_7_BASE = -530573568;
    public static final int GROUP_7_CODE_0 = -530573568;
    public static final int GROUP_7_CODE_1 = -530573567;
    public static final int GROUP_7_CODE_2 = -530573566;
    public static final int GROUP_7_CODE_4 = -530573564;

    public static final int GROUP_8 = 8;
    public static final int GROUP_8_BASE = -530573312;
    public static final int GROUP_8_CODE_1 = -530573311;

    public static final int GROUP_9 = 9;
    public static final int GROUP_9_BASE = -530573056;
    public static final int GROUP_9_CODE_1 = -530573055;

}
