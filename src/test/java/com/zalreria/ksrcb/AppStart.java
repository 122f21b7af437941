/*
 * Launches the app with AppHarness and prints what happened, asserting nothing: the application
 * class, the bank server's URL, the activities shown, the one in front and any dialog. If Home
 * loaded a start page, the test marks that page loaded and prints the ready answer, whether the
 * splash closed and whether the guide opened. It then prints the activities again, so the two
 * lists show what the page's readiness changed.
 */
package com.zalreria.ksrcb;

import android.app.Activity;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.guide.ViewPagerActivity;
import com.zalreria.ksrcb.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, printed: mvn -q test -Dtest=AppStart. The manifest's launcher under
 * Robolectric with the bank server stand-in; the start page loads and, as its script would,
 * tells CCNativeUI that it is ready. Not one of the tests (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness h = AppHarness.launch();
        System.out.println("application: " + h.app.getClass().getName());
        System.out.println("bank server stand-in: " + h.server.url());
        print(h);
        System.out.println("start page loaded by Home: " + h.startPageUrl());
        // With no start page URL there is no page to mark loaded, so only the first listing is
        // printed.
        if (h.startPageUrl() == null) {
            return;
        }
        // The page is marked loaded before the ready answer, splash state and guide are read
        // below.
        h.pageLoaded();
        System.out.println("page ready (CCNativeUI homeReady): " + h.pageReady().getMessage());
        System.out.println("splash closed: " + h.shown(SplashScreenActivity.class).isDestroyed());
        System.out.println("guide on first run: " + (h.shown(ViewPagerActivity.class) != null));
        print(h);
    }

    /**
     * Each activity ever shown is listed by simple name, with destroyed ones marked, e.g.
     * "activities shown: SplashScreenActivity (closed) ViewPagerActivity"; append(' ') supplies
     * the space after the colon.
     */
    private static void print(AppHarness h) {
        StringBuilder shown = new StringBuilder();
        for (Activity a : h.shown()) {
            shown.append(' ').append(a.getClass().getSimpleName()).append(a.isDestroyed() ? " (closed)" : "");
        }
        System.out.println("activities shown:" + shown);
        System.out.println("in front: " + (h.top() == null ? "none" : h.top().getClass().getSimpleName()));
        // Title and message are printed only while a dialog is up.
        if (h.dialog() != null) {
            System.out.println("dialog: " + h.dialogText(R.id.custom_dialog_title) + ": "
                    + h.dialogText(R.id.custom_dialog_message));
        }
    }
}
