/*
 * Describes a page's loading state using four shared instances, one per kind. Each factory
 * overwrites its instance's fields and returns it, so a held reference changes on the next call of
 * the same factory, and callers that keep values must copy them.
 */
package com.webank.mbank.web.webview;

/**
 * 页面生命周期状态，每种状态只保留一个共享对象。
 *
 */

public class PageStatus {
    private PageStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * url
     */
    String url;

    /**
     * 状态
     */
    int status;

    public static final int STATUS_START = 0;

    /**
     * Loading statuses hold the progress itself, from 0 to 100, so this finish marker at the
     * largest int stays outside that range.
     */
    public static  final int STATUS_FINISH = Integer.MAX_VALUE;

    public static  final int STATUS_ERROR = -1;

    /**
     * 消息概要
     */
    String message;

    /**
     * 错误码
     */
    int errorCode;

    private static final PageStatus startStatus = new PageStatus(PageStatus.STATUS_START, null);

    private static final PageStatus finishStatus = new PageStatus(PageStatus.STATUS_FINISH, null);

    private static final PageStatus errorStatus = new PageStatus(PageStatus.STATUS_ERROR, "");

    private static final PageStatus loadingStatus = new PageStatus(1, null);

    static public PageStatus start(String url) {
        startStatus.url = url;
        return startStatus;
    }

    static public PageStatus finish(String url) {
        finishStatus.url = url;
        return finishStatus;
    }

    static public PageStatus error(int errorCode, String failingUrl, String description) {
        errorStatus.message = description;
        errorStatus.errorCode = errorCode;
        errorStatus.url = failingUrl;
        return errorStatus;
    }

    /**
     * Progress is clamped to 0..100 and stored as the status: 150 becomes 100 and -5 becomes 0. A
     * progress of 0 equals STATUS_START, so toString then reports onPageStart.
     */
    static public PageStatus ing(String url, int process) {
        if (process < 0) {
            process = 0;
        }
        if (process > 100) {
            process = 100;
        }
        loadingStatus.status = process;
        loadingStatus.url = url;
        return loadingStatus;
    }



    @Override
    public String toString() {
        String desc = "";
        switch(status) {
            case STATUS_START:
                desc = "onPageStart";
                break;
            case STATUS_FINISH:
                desc = "onPageFinish";
                break;
            case STATUS_ERROR:
                desc = "onPageError(" + errorCode + ")";
                break;
            default:
                desc = "onPageLoading(" + "" + ")";
                break;
        }
        // message is appended after a comma only when it is non-null; start and finish never set
        // it.
        return desc + ": url=" + url + (null == message ? "" : "," + message );
    }


}
