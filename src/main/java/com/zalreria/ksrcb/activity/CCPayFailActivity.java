/*
 * Shows the payment failure screen with the title back area hidden. Its single button reports a
 * FAIL result with code 2 and the error text through PayManager.callback, then finishes. Because
 * the back key is consumed, that button is the screen's exit.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.content.Intent;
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

public class CCPayFailActivity extends Activity implements View.OnClickListener
{
    /**
     * Default text, overwritten in onCreate by the ERROR_MSG extra of the starting intent.
     */
    private String errMsg = "交易失败";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int contentView = MResource.getIdByName(getApplication(), "layout", "activity_ccpay_fail");
        setContentView(contentView);
        ((TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_title"))).setText("支付结果");
        
        try{
            Intent it = getIntent();
            errMsg = it.getStringExtra("ERROR_MSG");
        }catch(Exception ex){
            ex.printStackTrace();
            LogUtils.w("ex:"+ex.getMessage());
        }

        ((RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"))).setVisibility(View.GONE);

        Button btnOK = (Button) findViewById(MResource.getIdByName(this, "id", "btn_submit"));
        // The button background comes from a color resource looked up by name.
        btnOK.setBackgroundColor(this.getResources().getColor(MResource.getIdByName(this, "color", "bloodRed")));
        btnOK.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == MResource.getIdByName(this, "id", "btn_submit")){
            onBackClick();
        }
        
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Returning true swallows the back key, so the user has to press the button.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClick()
    {
        // Status FAIL and code 2 go to PayManager.callback before the screen closes.
        CCPayResult result = new CCPayResult("FAIL", 2, errMsg);
        PayManager.callback.done(result);
        finish();
    }
}
