/*
 * Prints a throwable's stack trace and does nothing when it is null.
 */
package com.webank.mbank.web.util;

public class ExceptionUtils {

    public static void printStackTrace(Throwable throwable) {
        if(throwable != null) {
            throwable.printStackTrace();
        }
    }
}
