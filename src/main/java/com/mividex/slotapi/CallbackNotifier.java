/*
 * Runnable posted to the main handler that hands a stored result code to a value callback, always
 * with a null byte array as the payload.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class CallbackNotifier implements Runnable {
    final AsyncCallTask owner;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;

    CallbackNotifier(AsyncCallTask owner, AsyncKeyInterface.ValueCallback2 callback, int ret) {
        this.owner = owner;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        this.callback.onValue(this.ret, (byte[])null);
    }
}
