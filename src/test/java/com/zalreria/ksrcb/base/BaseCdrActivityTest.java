/*
 * Shows the secure keyboard through the CCiProtect plugin and presses back on Home. It checks that
 * the last answer on the "show" callback has ErrorCode 0 and that Home has not started finishing.
 */
package com.zalreria.ksrcb.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cn.zalreria.iprotect.view.CKeyBoardSet;

import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.guide.ViewPagerActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseCdrActivityTest {

    @Test
    public void withAKeyboardShownTheBackKeyAnswersShowKeyboardAndStaysOnThePage() throws Exception {
        AppHarness h = AppHarness.start();
        // The guide opened on a first run is closed, and its closing is run through, before the
        // keyboard is shown.
        h.shown(ViewPagerActivity.class).finish();
        h.idle();
        h.exec("CCiProtect", "showKeyboard", "show", "[\"KeyboardID1\"]");
        assertTrue(CKeyBoardSet.getCKeyBoardSet("KeyboardID1").isShowing());

        // Both down and up are sent, as a real key press produces both.
        h.home().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.home().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        h.idle();
        // Showing the keyboard may also answer on "show", so only the last answer, the one after
        // back, is checked.
        PluginResult answer = h.results("show").get(h.results("show").size() - 1);
        assertEquals(0, new JSONObject(answer.getMessage()).getInt("ErrorCode"));
        assertFalse(h.home().isFinishing());
    }
}
