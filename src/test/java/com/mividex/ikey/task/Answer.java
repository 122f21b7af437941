package com.mividex.ikey.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;

import java.time.Duration;

/** A ResultCallback that the test waits on, running the main looper (results come on it). */
public class Answer<R, X> implements ResultCallback<R, X> {
    public ErrorCode code;
    public R result;
    public X extra;

    @Override
    public void onResult(ErrorCode code, R result, X extra) {
        this.code = code;
        this.result = result;
        this.extra = extra;
    }

    @Override
    public void onShowUI(UiEvent event, String message) {
    }

    public Answer<R, X> await() throws InterruptedException {
        for (int i = 0; i < 300 && code == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("no answer", code != null);
        return this;
    }
}
