/*
 * Forwards telephony call-state changes to AudioComm. Ringing and off-hook both call
 * interruptPhoneState, and idle calls resumePhoneState. Any other state value is ignored apart
 * from the base call.
 */
package com.mividex.slotapi;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mividex.driver.audio.AudioComm;
import com.mividex.support.Logger;

class CallStateListener extends PhoneStateListener {

    final PhoneListenerRegistrar owner;

    CallStateListener(PhoneListenerRegistrar owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Android reports the current state when the listener is registered, so resumePhoneState
        // can run before any call has interrupted AudioComm.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                Logger.info(AudioSlotDevice.TAG, "call state idle");
                AudioComm.getInstance().resumePhoneState();
                break;
            }

            case TelephonyManager.CALL_STATE_OFFHOOK: {
                Logger.info(AudioSlotDevice.TAG, "call state offhook");
                AudioComm.getInstance().interruptPhoneState();
                break;
            }

            case TelephonyManager.CALL_STATE_RINGING: {
                Logger.info(AudioSlotDevice.TAG, "call state ringing");
                AudioComm.getInstance().interruptPhoneState();
                break;
            }

            default: {
                break;
            }
        }

        super.onCallStateChanged(state, incomingNumber);

    }
}
