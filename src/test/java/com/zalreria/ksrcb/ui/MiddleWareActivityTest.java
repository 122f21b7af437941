/*
 * Robolectric test that a tapped push notice reaches the web page through MiddleWareActivity and
 * brings the home screen to the front. Opening the activity without notice extras sends no
 * messagepush event. Opening it with the notification-clicked action fires messagepush, with the
 * title, message and URI renamed to title, content and url.
 */
package com.zalreria.ksrcb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zalreria.ksrcb.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiddleWareActivityTest {

    @Test
    public void aTappedPushNoticeReachesThePage() throws Exception {
        AppHarness h = AppHarness.atHome();
        // The first open has no notice extras, which gives the negative case.
        h.open(new Intent(h.app, MiddleWareActivity.class));
        h.advance(200);
        assertFalse("no notice, no messagepush", h.lastLoadedUrl().contains("messagepush"));

        Intent notice = new Intent("org.androidpn.client.NOTIFICATION_CLICKED");
        // Setting the package keeps the implicit intent inside the app under test.
        notice.setPackage(h.app.getPackageName());
        notice.putExtra("NOTIFICATION_TITLE", "通知");
        notice.putExtra("NOTIFICATION_MESSAGE", "您有一条新消息");
        notice.putExtra("NOTIFICATION_URI", "notice.html");
        h.open(notice);
        h.advance(200);

        // Home is on top after the notice, so the middleware screen does not stay open.
        assertEquals(h.home(), h.top());
        // The event is loaded as a javascript: URL whose params object holds the notice's three
        // extras under new names.
        assertEquals("javascript:cordova.fireDocumentEvent('messagepush', {params:"
                + "{\"title\":\"通知\",\"content\":\"您有一条新消息\",\"url\":\"notice.html\"}});", h.lastLoadedUrl());
    }
}
