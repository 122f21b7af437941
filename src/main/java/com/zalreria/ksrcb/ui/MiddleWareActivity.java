/*
 * Short-lived activity that shows the splash layout and turns a notification-click intent into a
 * JSON object with title, content and url. It hands this object to the application object through
 * mainApp.setNotifyInfo and then finishes at once. For any other intent action, the object passed
 * on is empty.
 */
package com.zalreria.ksrcb.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zalreria.ksrcb.base.BaseActivity;
import com.yitong.ksrcb.mbank.android.R;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class MiddleWareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 转换消息内容
        JSONObject notifyInfo = new JSONObject();
        Intent intent = getIntent();
        String action = intent.getAction();
        LogUtil.e("TEST action - " + action);
        if ("org.androidpn.client.NOTIFICATION_CLICKED".equals(action)) {
            // 消息点击
            try{
                String notificationId = intent.getStringExtra("NOTIFICATION_ID");
                String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
                String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
                LogUtil.w("notificationId:"+notificationId+
                        "notificationTitle"+notificationTitle+
                        "notificationMessage"+notificationMessage+
                        "notificationUri"+notificationUri);
                // In org.json, put with a null value removes the key, so a missing extra leaves
                // that field out instead of storing null.
                notifyInfo.put("title",notificationTitle);
                notifyInfo.put("content",notificationMessage);
                notifyInfo.put("url",notificationUri);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        mainApp.setNotifyInfo(notifyInfo);
        // Every resume path finishes, so this activity never stays on screen after handing over
        // the info.
        finish();
    }

}
