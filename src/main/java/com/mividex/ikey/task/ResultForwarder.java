/*
 * Wraps a ResultCallback: UI events pass through unchanged, while results pass on their status and
 * value with the data replaced by null.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;

/** Forwards results and UI events to the wrapped callback, dropping the extra data argument. */
class ResultForwarder implements ResultCallback {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;

    ResultForwarder(KeyInterfaceImpl owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResult(ErrorCode statusCode, Object value, Object data) {
        // The casts require value to be a String and data to be an Integer or null; any other type
        // throws ClassCastException here.
        deliverResult(statusCode, (String) value, (Integer) data);
    }

    public void deliverResult(ErrorCode statusCode, String value, Integer data) {
        // The Integer data is dropped, so the wrapped callback always receives null as its third
        // argument.
        callback.onResult(statusCode, value, null);
    }

    @Override
    public void onShowUI(UiEvent event, String message) {
        callback.onShowUI(event, message);
    }
}
