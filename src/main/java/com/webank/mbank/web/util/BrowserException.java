/*
 * A checked exception type, since it extends Throwable directly, that carries a detail string
 * alongside the usual message and cause.
 */
package com.webank.mbank.web.util;

public class BrowserException extends Throwable{

    private String detail;



    /**
     * Stores msg only as the detail; getMessage stays null because no message reaches the
     * superclass.
     */
    public BrowserException(String msg) {
        this.detail = msg;
    }

    public BrowserException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public BrowserException(String message, Throwable cause, String detail) {
        super(message, cause);
        this.detail = detail;
    }

    public BrowserException(String message, Throwable cause, boolean enableSuppression,
                            boolean writableStackTrace, String detail) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.detail = detail;
    }

    public BrowserException(Throwable cause, String detail) {
        super(cause);
        this.detail = detail;
    }

}
