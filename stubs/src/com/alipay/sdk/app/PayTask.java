/*
 * Stand-in for the Alipay app-pay SDK (closed, a billing service, not rebuilt): payV2 pays nothing
 * and answers at once as a user who leaves the Alipay page: resultStatus "6001" (cancelled).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Returns at once; Alipay's payV2 blocks until the payment page closes.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
