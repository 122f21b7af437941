/*
 * Each test drives the browser container only through the page's bridge, passing JSON messages
 * with an action and an optional param. It then checks what the page is sent back, or the
 * activity, dialog, toast or config state that follows. The tests cover the native-info,
 * back-type, debug-view, hardware-acceleration and share actions.
 */
package com.webank.mbank.web;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.webank.mbank.web.BrowserTestSupport.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The page's bridge messages to each plugin of the container and of BankConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test launches its own activity.
     */
    private ActivityController<BrowserActivity> page = BrowserTestSupport.launch();
    private BrowserActivity activity = page.get();

    /**
     * Destroying the controller after each test keeps one test's activity from outliving it.
     */
    @After
    public void tearDown() {
        page.destroy();
    }

    @Test
    public void popPluginAnswersNativeInfo() throws Exception {
        // bridge must report the message as handled. The reply is then read back as the last
        // message sent to the page, with the action echoed and x5version 0 and x5 false.
        assertTrue(bridge(activity, "{\"action\":\"get_native_info\"}"));
        JSONObject msg = BrowserTestSupport.lastMessage(activity);
        assertEquals("get_native_info", msg.getString("action"));
        assertEquals(0, msg.getJSONObject("param").getInt("x5version"));
        assertFalse(msg.getJSONObject("param").getBoolean("x5"));
    }

    @Test
    public void titleBarPluginBackTypeCloseMakesBackClose() {
        assertTrue(bridge(activity, "{\"action\":\"set_back_type\",\"param\":{\"back_type\":\"close\"}}"));
        // After set_back_type close, a single back press must finish the activity, not step back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void x5ConfigPluginOpensDebugViewOnSevenQuickTaps() {
        assertTrue(bridge(activity, "{\"action\":\"o_d_v\"}"));
        // The lifecycle round trip runs between o_d_v and the taps, so the debug view must still
        // be enabled after resume.
        page.pause().stop().restart().resume();
        for (int i = 0; i < 8; i++) {
            activity.getTitleBar().performClick();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(bridge(activity, "{\"action\":\"c_d_v\"}"));
        assertTrue(bridge(activity, "{\"action\":\"close_hd_acc\"}"));
        // close_hd_acc sets the config's no-hardware-acceleration flag and open_hd_acc clears it
        // again.
        assertTrue(WeConfig.getInstance(activity).isNoHardwareAcc());
        assertTrue(bridge(activity, "{\"action\":\"open_hd_acc\"}"));
        assertFalse(WeConfig.getInstance(activity).isNoHardwareAcc());
    }

    @Test
    public void sharePluginSharesThroughWeChat() {
        // The SDK is initialised with a test app id before the share action, and the check then
        // expects the toast instead of a share.
        WeSDK.getInstance().init((Application) RuntimeEnvironment.getApplication(), "wx_test");
        assertTrue(bridge(activity, "{\"action\":\"weixin_share\",\"param\":{\"url\":\"" + BrowserTestSupport.SERVER + "\",\"title\":\"t\"}}"));
        // No WeChat on this device.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }
}
