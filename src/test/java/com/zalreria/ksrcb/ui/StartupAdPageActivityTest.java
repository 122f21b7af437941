/*
 * Robolectric test of the startup ad over three cold starts: the first stores the ad that the
 * server announces, the second downloads its picture into Download, and the third shows the ad
 * until it times out. restart closes every open screen and then repeats the launcher, page-load
 * and page-ready sequence. A file saved earlier in Download checks that the app leaves other
 * downloads alone.
 */
package com.zalreria.ksrcb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.entity.AdPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartupAdPageActivityTest {

    /** Start 1 stores the ad the server announces, start 2 downloads its picture, start 3 shows it. */
    @Test
    public void theAnnouncedAdIsFetchedThenShownOnALaterStart() throws Exception {
        // An unrelated file already in Download must still be there after start-up.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/statement.pdf");
        saved.getParentFile().mkdirs();
        java.nio.file.Files.write(saved.toPath(), new byte[] {1});
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a folder is no picture
        // runUntil is needed because the ad announcement arrives from the server in the
        // background.
        final AppHarness h = AppHarness.start();
        assertTrue(saved.isFile()); // with no ad picture yet, the rest of Download stays
        assertTrue(h.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AdPreference.getInstance().getStartupAdPage().getPicUrl().length() > 0;
            }
        }, 10000));
        assertEquals(h.server.url() + "vmobile/resource/ad/startup_ad.png",
                AdPreference.getInstance().getStartupAdPage().getPicUrl());
        // The first start has only the ad's URL, so no ad screen appears.
        assertNull(h.shown(StartupAdPageActivity.class));

        restart(h);
        final File picture = new File(Environment.getExternalStorageDirectory(), "Download/startup_ad.png");
        assertTrue(h.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return picture.isFile();
            }
        }, 10000));
        // The picture is saved on the second start but is first shown on the third.
        assertNull(h.shown(StartupAdPageActivity.class));

        restart(h);
        StartupAdPageActivity ad = h.shown(StartupAdPageActivity.class);
        assertNotNull(ad);
        // Only the ending is checked, because the counting seconds before "s 跳过" change.
        assertTrue(((TextView) ad.findViewById(R.id.lv_skip_tv)).getText().toString().endsWith("s 跳过"));
        // After 4 s of fake time the ad has closed itself and home is on top.
        h.advance(4000);
        assertTrue(ad.isDestroyed());
        assertEquals(h.home(), h.top());
    }

    /**
     * Each finish is followed by idle so the screen is gone before the next top() is read; the
     * loop ends when no activity is left.
     */
    private static void restart(AppHarness h) {
        while (h.top() != null) {
            h.top().finish();
            h.idle();
        }
        h.startLauncher();
        h.pageLoaded();
        h.pageReady();
    }
}
