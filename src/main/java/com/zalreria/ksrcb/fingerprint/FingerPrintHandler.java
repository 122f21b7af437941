/*
 * Runs on the thread that created it, the activity's main thread, and turns the four message codes
 * posted by MyAuthCallback into status, result and lifecycle changes on StartFingerPrintActivity.
 * Success signs the intent's challenge, broadcasts the signature and closes the activity; a failed
 * match only updates the status text; error and help codes arrive in arg1 and are forwarded to the
 * activity's handlers.
 */
package com.zalreria.ksrcb.fingerprint;

import android.os.Handler;
import android.os.Message;

import cn.zalreria.iprotect.utils.SecKeyUtils;

class FingerPrintHandler extends Handler {
    final StartFingerPrintActivity activity;

    FingerPrintHandler(StartFingerPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case StartFingerPrintActivity.MSG_SUCCESS:
                // 验证成功，生成密钥，加签，返回结果
                activity.showStatus("识别成功");
                // Nulled before finish so that onDestroy does not cancel an authentication that
                // has already completed.
                activity.cancellationSignal = null;
    			// 加密处理
                SecKeyUtils secKeyUtils= new SecKeyUtils(activity);
                int keyGenerated = secKeyUtils.generateSecKey("CCFingerPrint");
                
                String challenge = secKeyUtils.Base64ToHex(activity.challenge);
                String result = null;
                // Only return values 0 and 16 from generateSecKey lead to signing; any other value
                // leaves result null, and that null is what gets broadcast as the signature.
                if (keyGenerated == 0 || keyGenerated == 16) {
                    // 仅在生成结果为0或16时对挑战码签名
                    result = secKeyUtils.HexToBase64(secKeyUtils.SHA1("CCFingerPrint", null, challenge));
                }
                // 直接返回签名后的结果
                final String signature = result;
                // 广播签名结果给插件
                activity.broadcastResult("CCNativeUI", "FINGER_PASSWORD_FOR_LOGIN", signature);

                activity.setResult(0);
                // 取消指纹弹出框界面
                activity.popupWindow.dismiss();
                activity.finish();
                break;
            case StartFingerPrintActivity.MSG_RETRY:
                // 尝试再次识别
                activity.showStatus("识别失败，请再试一次");
                break;
            case StartFingerPrintActivity.MSG_ERROR:
                // 认证指纹是否准确无误状态码的判定
                activity.handleAuthError(msg.arg1);
                break;
            case StartFingerPrintActivity.MSG_HELP:
                // 指纹采集提示的状态码
                activity.showErrorMessage(msg.arg1);
                break;
        }
    }
}
