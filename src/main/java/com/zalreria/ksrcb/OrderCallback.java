/*
 * Handles the HTTP reply to the order request sent by PayManager.requestOrder. Both paths first
 * dismiss the progress dialog. A network failure (code 12) or an empty body (code 10) is reported
 * as FAIL through the static PayManager.callback. A non-empty body is passed unparsed to
 * CCPaySelectedActivity along with tradeNo. It relies on pay having set PayManager's static
 * activity and callback before the request was made.
 */
package com.zalreria.ksrcb;

import android.content.Intent;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.zalreria.ksrcb.activity.CCPaySelectedActivity;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.StringUtils;

import java.io.IOException;

class OrderCallback implements Callback {
    /*支付流水请求流水号*/
    private final String tradeNo;
    final PayManager owner;

    OrderCallback(PayManager owner, String tradeNo) {
        this.owner = owner;
        this.tradeNo = tradeNo;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ProgressDialogUtils.dismissProgressDialog();

        // The OkHttp body can be read only once, so the string is kept and used for both logging
        // and the intent.
        String res = response.body().string();
        LogUtils.w("res:" + res);
        if (StringUtils.isEmpty(res)) {
            CCPayResult CCPayResult = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
            PayManager.callback.done(CCPayResult);
        } else {
            LogUtils.w("success res:" + res);
            Intent intent = new Intent(PayManager.activity, CCPaySelectedActivity.class);
            intent.putExtra("payParams", res);
            intent.putExtra("tradeNo", tradeNo);
            PayManager.activity.startActivity(intent);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ProgressDialogUtils.dismissProgressDialog();
        LogUtils.w("e:" + e.getMessage());
        CCPayResult CCPayResult = new CCPayResult("FAIL", 12, e.getMessage());
        PayManager.callback.done(CCPayResult);
    }
}
