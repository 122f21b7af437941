/*
 * Android Handler that holds its host only through a weak reference, so queued messages do not
 * keep the host reachable; each message goes to handleMessageWithHost while the host is still
 * reachable, otherwise to handleMessageWithoutHost, which does nothing unless overridden.
 */
package com.zalreria.ksrcb.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> host;

    public WeakHandler(T host) {
        super();
        this.host = new WeakReference<T>(host);
    }

    public WeakHandler(Looper looper, T host) {
        super(looper);
        this.host = new WeakReference<T>(host);
    }

    protected T getHost() {
        return host == null ? null : host.get();
    }

    @Override
    public void handleMessage(Message message) {
        // The host is read once, so the null check and the call use the same reference.
        T host = getHost();
        if (host == null) {
            handleMessageWithoutHost(message);
        } else {
            handleMessageWithHost(message, host);
        }
    }

    public void handleMessageWithoutHost(Message message) {
    }

    public abstract void handleMessageWithHost(Message message, T host);
}
