/*
 * Integer request-code constants, each named after its own value, kept together for shared use.
 */
package com.webank.mbank.web;

public class RequestCodes {

    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_124 = 124;
    public static final int CODE_11234 = 11234;
    public static final int CODE_11235 = 11235;

}
