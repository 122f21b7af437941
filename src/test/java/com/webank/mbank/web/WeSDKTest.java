/*
 * Robolectric tests of the SDK's browser launch. One checks that a launch loads the account
 * validation URL built from its parameters. The other checks that a launch with null parameters
 * starts no activity and only shows a toast, even after a browser was opened and destroyed.
 */
package com.webank.mbank.web;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeSDKTest {

    @Test
    public void launchOpensTheValidateUrl() {
        ActivityController<BrowserActivity> page = BrowserTestSupport.launch();
        // The validation path carries the four launch values in order, each as its own path
        // segment after the server root.
        assertEquals(BrowserTestSupport.SERVER + "account/validate/u1/n1/s1/a1",
                shadowOf(page.get().getWebView()).getLastLoadedUrl());
        page.destroy();
    }

    @Test
    public void launchWithoutParamsOpensNothingEvenAfterAnEarlierLaunch() {
        // A full launch and teardown come first, so the null case is checked after an earlier
        // launch has finished.
        BrowserTestSupport.launch().destroy();
        Activity host = BrowserTestSupport.host();
        WeSDK.getInstance().launch(host, null);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals("缺少足够的参数", ShadowToast.getTextOfLatestToast());
    }
}
