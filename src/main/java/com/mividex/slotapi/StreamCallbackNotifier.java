/*
 * Runnable posted to the main handler that reports a result code with the bytes collected in a
 * stream; the bytes are read only when run executes, after the task has returned.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class StreamCallbackNotifier implements Runnable {
    final AsyncStreamTask owner;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;
    private final ByteArrayOutputStream stream;

    StreamCallbackNotifier(AsyncStreamTask owner, AsyncKeyInterface.TypedCallback callback, int ret, ByteArrayOutputStream stream) {
        this.owner = owner;
        this.callback = callback;
        this.ret = ret;
        this.stream = stream;
    }

    @Override
    public void run() {
        this.callback.onValue(this.ret, this.stream.toByteArray());
    }
}
