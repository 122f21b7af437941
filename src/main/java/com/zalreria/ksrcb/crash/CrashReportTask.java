/*
 * Runs on its own thread after a crash. It gathers the app version, device model and OS version, a
 * device ID, the screen ratio, the crash time, and the exception class and stack trace. It posts
 * these as form fields with xUtils to the reportCrash endpoint under CBuildConfig.SVC_URL, shows a
 * toast, and exits the application through MainApplication. CrashUploadCallback handles the upload
 * result and reaches the application through this task's handler field.
 */
package com.zalreria.ksrcb.crash;

import android.os.Looper;
import android.widget.Toast;

import cn.zalreria.iprotect.utils.CommonUtils;

import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.HttpPostUtils;
import com.zalreria.venus.utils.AppUtils;
import com.zalreria.venus.utils.DeviceUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

class CrashReportTask extends Thread
{
    final CrashHandler handler;
    final Throwable throwable;
    
    CrashReportTask(CrashHandler handler,Throwable throwable){
        super();
        this.handler = handler;
        this.throwable = throwable;
    }
    @Override
    public void run()
    {
        // A Looper is prepared because Toast.makeText on a non-UI thread needs one.
        Looper.prepare();
        
        String version = AppUtils.getAppVersionName(handler.application.getApplicationContext());
        String device = DeviceUtils.getDeviceModel();
        String deviceVersion = DeviceUtils.getDeviceVersionName(); 
        String deviceID = CommonUtils.deviceID(handler.application.getApplicationContext(), true, Constant.publicModulus, Constant.getTimestamp);
        String deviceRatio = handler.application.getDeviceRatio();
        
        // The pattern puts two spaces between date and time, and the time is formatted in the
        // device's default time zone.
        SimpleDateFormat dateFromat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String errTime = dateFromat.format(new Date(System.currentTimeMillis()));
        // getClass().toString() yields "class " plus the qualified name, e.g. "class
        // java.lang.NullPointerException".
        String errType = throwable.getClass().toString();
        String stacktrace = handler.getStackTraceText(throwable);
        LogUtil.w(new StringBuffer().append("crash: ").append(stacktrace).append(" ").append(version).append(" ").append(deviceRatio).toString());

        String postUrl = new StringBuffer().append(CBuildConfig.SVC_URL).append("vmobile/at/common/reportCrash/Process.json").toString();
        RequestParams params = HttpPostUtils.setHttpHeader(new RequestParams(postUrl));
        // Connect timeout is 60 × 1000 = 60000 ms; the common request headers were added by
        // HttpPostUtils.setHttpHeader.
        params.setConnectTimeout(1000*60);
       // 参数传递
        params.addBodyParameter("appVersion", version);
        params.addBodyParameter("deviceType", "android");
        params.addBodyParameter("device", device);
        params.addBodyParameter("deviceVersion", deviceVersion);
        params.addBodyParameter("deviceID", deviceID);
        params.addBodyParameter("deviceRatio", deviceRatio);
        params.addBodyParameter("crashTime", errTime);
        params.addBodyParameter("crashType", errType);
        params.addBodyParameter("stacktrace", stacktrace);

        // The xUtils post is asynchronous, so the toast and exit below follow without waiting for
        // the upload result.
        x.http().post(params,new CrashUploadCallback(this));
        
        Toast.makeText(handler.application
                .getApplicationContext(), "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
        MainApplication.getInstance().exit();
    }
}
