/*
 * Runnable that AudioSlotDevice posts to the main handler. It registers a CallStateListener with
 * the TelephonyManager for call-state changes, built on the thread that runs it.
 */
package com.mividex.slotapi;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mividex.support.LibraryLoader;

class PhoneListenerRegistrar implements Runnable {

    final AudioSlotDevice owner;

    PhoneListenerRegistrar(AudioSlotDevice owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void run() {
        TelephonyManager pm = (TelephonyManager) LibraryLoader.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        pm.listen(new CallStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
