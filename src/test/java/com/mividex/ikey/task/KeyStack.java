/*
 * Shared by the key-stack tests: Answer records a callback result and waits for it by driving the
 * main looper, and close() tears the stack down between tests.
 */
package com.mividex.ikey.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.driver.audio.AudioComm;
import com.mividex.standin.ShadowNative;

import java.time.Duration;

/** Test help for the key stack, whose singletons outlive each test's application. */
public class KeyStack {
    /** A ResultCallback that the test waits on, running the main looper (results come on it). */
    public static class Answer<R, X> implements ResultCallback<R, X> {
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

        /**
         * Polls up to 300 times, each time advancing the main looper 100 ms and sleeping 10 ms for
         * worker threads, so about 30 simulated seconds. code serves as the done flag, so a result
         * delivered with a null code reads as no answer.
         */
        public Answer<R, X> await() throws InterruptedException {
            for (int i = 0; i < 300 && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            assertTrue("no answer", code != null);
            return this;
        }
    }

    /** Closes the key API as the app does, waits for its disconnect thread, empties the jack. */
    public static void close() throws InterruptedException {
        KeyInterfaceImpl.getInstance().close();
        // Any DisconnectTask thread alive now is joined, so its work has ended before the audio
        // channel is released and ShadowNative is reset.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DisconnectTask) {
                thread.join();
            }
        }
        AudioComm.getInstance().release();
        ShadowNative.reset();
    }
}
