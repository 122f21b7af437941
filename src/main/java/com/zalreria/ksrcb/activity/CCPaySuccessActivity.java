/*
 * Shows a fixed payment-success page, and when its button is tapped, reports a SUCCESS result with
 * code 0 to PayManager.callback and closes. The message passed along comes from the launching
 * Intent's ERROR_MSG extra. The back arrow is hidden and the back key is consumed, so the button
 * is the only exit.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.PayManager;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;

/**
 * 支付成功页
 */
public class CCPaySuccessActivity extends Activity implements View.OnClickListener {
    /**
     * Starts empty and is replaced in onCreate by the ERROR_MSG extra, which is null when that
     * extra is absent.
     */
    private String errMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplication(), "layout", "activity_ccpay_success"));

        TextView tv_title = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_title"));
        tv_title.setText("支付结果");

        RelativeLayout rl_back = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"));
        rl_back.setVisibility(View.GONE);

        try {
            errMsg = this.getIntent().getStringExtra("ERROR_MSG");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w("ex:" + e.getMessage());
        }

        Button btn = (Button) findViewById(MResource.getIdByName(this, "id", "btn_success"));
        // The button colour is resolved from the "bloodRed" colour name at runtime.
        btn.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int Id = v.getId();
        // Only the success button registers this listener; its id is looked up by name again to
        // match it.
        if (Id == MResource.getIdByName(this, "id", "btn_success")) {
            onBackClick();
        }
    }

    public void onBackClick() {
        CCPayResult result = new CCPayResult("SUCCESS", 0, errMsg);
        // Reports SUCCESS with code 0 and the Intent message, then closes this page.
        PayManager.callback.done(result);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the result is delivered only through the button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
