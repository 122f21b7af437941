package com.zalreria.ksrcb.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.view.LockPatternView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gesture password screens, opened by the page through CCNativeUI. */
@RunWith(RobolectricTestRunner.class)
public class GesturePswTest {

    /** The finger drags through the dots (0-8, row by row) of the screen's pattern view. */
    static void draw(AppHarness h, int viewId, int... dots) {
        // The view must already be laid out, because cell sizes come from its measured width and
        // height.
        LockPatternView view = (LockPatternView) h.top().findViewById(viewId);
        // The grid is three cells square, sized by the shorter side so that every dot lies inside
        // the view.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        assertTrue("laid out", cell > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot n sits at column n % 3 and row n / 3, at the centre of its cell; with a cell of
            // 100 px, dot 5 is at (250, 150).
            float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
            // The first dot presses the finger down and the rest drag through; every event carries
            // the same time t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                // The finger lifts at the last dot; for a single dot, DOWN and UP come at the same
                // point.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        h.idle();
    }

    /**
     * The plugin's message is a JSON object, and its ErrorCode is returned.
     */
    static int code(PluginResult r) throws Exception {
        return new JSONObject(r.getMessage()).getInt("ErrorCode");
    }

    static String params(AppHarness h, String challenge, String... keysAndPaths) throws Exception {
        JSONObject p = new JSONObject().put("challenge", challenge).put("Timestamp", "20240101120000").put("AppPubKey", "AB01");
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            p.put(keysAndPaths[i], h.server.url() + keysAndPaths[i + 1]);
        }
        return p.toString();
    }

    static final String SET_UP = "vmobile/at/gesture/gestureSetUp/Process.json";
    static final String VERIFY = "vmobile/at/gesture/gestureVerify/Process.json";

    @Test
    public void aPatternDrawnTwiceIsSetThenChangedAfterTheOldOneIsVerified() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "startGesturePswView", "set", "[" + JSONObject.quote(params(h, "C1", "Url", SET_UP)) + "]");
        // Three dots are too few, so the screen shows the too-short message and keeps waiting.
        draw(h, R.id.gesturepwd_create_lockview, 0, 1, 2);
        assertEquals(h.app.getString(R.string.lockpattern_recording_incorrect_too_short),
                ((TextView) h.top().findViewById(R.id.gesturepwd_create_text)).getText().toString());
        h.advance(600);
        draw(h, R.id.gesturepwd_create_lockview, 0, 1, 2, 5);
        h.advance(600);
        // A confirmation that differs from 0-1-2-5 shows the mismatch message, but the first
        // pattern is kept, so the next draw of 0-1-2-5 completes the set-up.
        draw(h, R.id.gesturepwd_create_lockview, 0, 1, 2, 4);
        assertEquals(h.app.getString(R.string.lockpattern_need_to_unlock_wrong),
                ((TextView) h.top().findViewById(R.id.gesturepwd_create_text)).getText().toString());
        h.advance(600);
        draw(h, R.id.gesturepwd_create_lockview, 0, 1, 2, 5);
        assertEquals(0, h.answer("set").getInt("ErrorCode"));

        // The change screen verifies the old pattern with the bank, then sets a new one.
        h.exec("CCNativeUI", "startChangeGesturePswView", "change",
                "[" + JSONObject.quote(params(h, "C1", "VerifyUrl", VERIFY, "Url", SET_UP)) + "]");
        // The bank rejects this old pattern; the verification is asynchronous, so runUntil runs
        // the app for up to 10 s until the header changes.
        draw(h, R.id.gesturepwd_create_lockview, 0, 3, 6, 7);
        final TextView header = (TextView) h.top().findViewById(R.id.gesturepwd_create_text);
        assertTrue(h.runUntil(() -> "wrong gesture".equals(header.getText().toString()), 10000));
        h.advance(600);
        draw(h, R.id.gesturepwd_create_lockview, 0, 1, 2, 5);
        // Once the old pattern is accepted, the create screen replaces the verify screen, and the
        // new pattern 8-4-0-1 is drawn and confirmed.
        assertTrue(h.runUntil(() -> h.top() instanceof GesturePswActivity, 10000));
        draw(h, R.id.gesturepwd_create_lockview, 8, 4, 0, 1);
        h.advance(600);
        draw(h, R.id.gesturepwd_create_lockview, 8, 4, 0, 1);
        assertEquals(0, h.answer("change").getInt("ErrorCode"));
    }

    @Test
    public void anUnlockPatternGoesToThePageWhichAnswersTheScreen() throws Exception {
        AppHarness h = AppHarness.atHome();
        // The first argument comes before the params object; the unlock action takes both.
        String args = "[\"13900000000\"," + JSONObject.quote(params(h, "C9", "Url", VERIFY)) + "]";
        assertEquals(0, code(h.exec("CCNativeUI", "startUnlockGesturePswView", args)));
        UnlockGesturePswActivity unlock = (UnlockGesturePswActivity) h.top();
        // A second start while the unlock screen is open answers 99; the last line shows that a
        // start after closing answers 0 again.
        assertEquals(99, code(h.exec("CCNativeUI", "startUnlockGesturePswView", args)));
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(unlock.isFinishing()); // a volume key leaves the lock up

        draw(h, R.id.gesturepwd_unlock_lockview, 6, 4, 2, 5);
        // The drawn pattern goes to the web page as a URL load that carries the "C9" challenge
        // followed by a colon.
        assertTrue(h.lastLoadedUrl().contains("gesturepassword") && h.lastLoadedUrl().contains("C9:"));
        // The page, not the screen, judges the pattern: it writes its own error text into the lock
        // screen and closes it through CCNativeUI.
        h.exec("CCNativeUI", "showErrMsgForGesture", "[\"wrong pattern\"]");
        assertEquals("wrong pattern", ((TextView) unlock.findViewById(R.id.gesturepwd_unlock_text)).getText().toString());
        h.exec("CCNativeUI", "closeGesturePswView", "[]");
        assertTrue(unlock.isDestroyed());
        assertEquals(0, code(h.exec("CCNativeUI", "startUnlockGesturePswView", args)));
    }
}
