/*
 * Bridges FingerprintManagerCompat's authentication callbacks to a Handler by posting one message
 * per event, so the activity's UI work runs on the handler's thread and not inside the callback.
 * Error and help events carry their numeric id in arg1 and drop the text; success and failure send
 * bare what codes. With a null handler every event is ignored.
 */
package com.zalreria.ksrcb.fingerprint;

import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class MyAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
    private Handler handler = null;

    public MyAuthCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        if (handler != null) {
            handler.obtainMessage(StartFingerPrintActivity.MSG_ERROR, errMsgId, 0)
                    .sendToTarget();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        if (handler != null) {
            handler.obtainMessage(StartFingerPrintActivity.MSG_HELP, helpMsgId, 0)
                    .sendToTarget();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (handler != null) {
            handler.obtainMessage(StartFingerPrintActivity.MSG_SUCCESS)
                    .sendToTarget();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Called when a finger was read but did not match; the session continues, so only
        // MSG_RETRY is sent and nothing is cancelled here.
        super.onAuthenticationFailed();
        if (handler != null) {
            handler.obtainMessage(StartFingerPrintActivity.MSG_RETRY)
                    .sendToTarget();
        }
    }
}
