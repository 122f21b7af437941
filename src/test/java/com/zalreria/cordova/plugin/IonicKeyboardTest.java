/*
 * Tests the IonicKeyboard plugin's show, close and init actions through PluginHost. Their answers
 * may be sent from the plugin's thread pool after exec returns, so answer polls the queue. A first
 * host answers show and close and is then paused, stopped and destroyed. A new host answers init
 * and leaves nothing else in the queue.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IonicKeyboardTest {

    /** The answer of a call that the plugin's thread pool answers. */
    static String answer(PluginHost page, String action) throws Exception {
        // When the answer was queued while exec idled the looper, it is returned at once.
        // Otherwise the call's id is rebuilt from page.calls and the queue is polled every 20 ms,
        // 500 times at most (about 10 s); null after that. The leading s in the expected answers
        // marks a string message in the queue's encoding.
        String result = page.execRaw("IonicKeyboard", action);
        String id = "IonicKeyboard" + page.calls;
        for (int i = 0; result == null && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            result = page.result(id);
        }
        return result;
    }

    @Test
    public void showCloseAndInitAnswerAndTheHostClosesWithoutInit() throws Exception {
        PluginHost page = new PluginHost();
        assertEquals("sOK", answer(page, "show"));
        // nothing on the page holds the focus here: there is no keyboard to close
        assertEquals("sNo current focus", answer(page, "close"));
        page.controller.pause().stop().destroy();

        page = new PluginHost();
        assertEquals("sOK", answer(page, "init"));
        // After init's answer is read, no other message is left in the queue.
        assertTrue(page.queue.isEmpty());
    }
}
