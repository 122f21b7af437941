/*
 * Receives the outcome of the crash report upload. Success is only logged, an error shows a toast
 * through the application context held by the task's handler, and cancel and finish do nothing.
 */
package com.zalreria.ksrcb.crash;

import com.zalreria.venus.utils.ToastUtils;

import java.net.UnknownHostException;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

class CrashUploadCallback implements Callback.CommonCallback<String>
{
    final CrashReportTask task;
    
    CrashUploadCallback(CrashReportTask task){
        this.task = task;
    }
    @Override
    public void onSuccess(String result)
    {
        onUploadSuccess(result);
    }
    public void onUploadSuccess(String result){
        LogUtil.w("crash upload success!"+result);
    }
    @Override
    public void onError(Throwable ex, boolean isOnCallback)
    {
        // The exact class is compared, so subclasses of UnknownHostException fall to the other
        // branch and show their own message.
        if(ex.getClass().equals(UnknownHostException.class)){
            ToastUtils.show(task.handler.application
                    .getApplicationContext(), "send error message failed");
        }else{
            ToastUtils.show(task.handler.application
                    .getApplicationContext(), ex.getMessage());
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex)
    {
    }

    @Override
    public void onFinished()
    {
    }
   

}
