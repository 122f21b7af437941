/*
 * Declares one int constant, ACTIVITY_REQUEST_CODE, with value 103.
 */
package com.webank.mbank.web;

public class RequestCodes2 {

    public static final int ACTIVITY_REQUEST_CODE = 103;
}
