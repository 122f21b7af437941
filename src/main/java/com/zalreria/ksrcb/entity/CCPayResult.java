package com.zalreria.ksrcb.entity;

/**
 * 支付结果: the outcome handed to PayCallback. result is "SUCCESS", "FAIL" or "CANCEL"; code is 0
 * for success, 1 for cancel, else the failure code; msg the text that came with it.
 */
public class CCPayResult {
    private String result;
    private int code;
    private String msg;

    public CCPayResult(String result, int code, String msg) {
        this.result = result;
        this.code = code;
        this.msg = msg;
    }

    public String getResult() {
        return result;
    }
}
