package com.zalreria.ksrcb.entity;

import java.util.Map;

/**
 * 支付宝支付结果: the map that PayTask.payV2 answers, read by key (resultStatus, result).
 */
public class CCAliPayResult {
    private String resultStatus;
    private String result;

    public CCAliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
