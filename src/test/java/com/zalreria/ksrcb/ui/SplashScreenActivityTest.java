/*
 * Launches the app against local server data built by AppHarness and checks three start-up paths.
 * In the first, a newer APK is offered, downloaded and handed to the installer. In the second, an
 * HTML bundle is refused with the security dialog. In the third, the guide opens on the first
 * start of a version but not on a later start.
 */
package com.zalreria.ksrcb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.guide.ViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // serverData takes name and content pairs. apk.properties announces version 1.0.1, and its
        // file entry points at the APK served under static.
        File data = AppHarness.serverData(
                "apk.properties", "os=Android\nversion=1.0.1\ncompatibility=1.0.0\ncontent=新版本\n"
                        + "file=vmobile/resource/mobile-upgrade/ksrcb-1.0.1.apk\n",
                "static/vmobile/resource/mobile-upgrade/ksrcb-1.0.1.apk", "APK 1.0.1");
        final AppHarness h = AppHarness.launch(data);
        // No start page is loaded while the upgrade dialog is up.
        assertNull(h.startPageUrl());
        assertEquals("版本更新", h.dialogText(R.id.custom_dialog_title));
        assertEquals("新版本", h.dialogText(R.id.custom_dialog_message));

        // Allowing package installs lets the OK click go on to the installer intent.
        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        h.dialog().findViewById(R.id.custom_dialog_ok).performClick();
        // The download runs in the background, so the harness polls, with a limit of 10000, until
        // an outside intent appears.
        assertTrue(h.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !h.externalIntents().isEmpty();
            }
        }, 10000));
        Intent install = h.externalIntents().get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.yitong.ksrcb.mbank.android.provider", install.getData().getAuthority());
        // The content URI path begins with /external_files/. For example,
        // /external_files/Download/ksrcb-1.0.1.apk maps to Download/ksrcb-1.0.1.apk under the
        // external files directory.
        File apk = new File(h.app.getExternalFilesDir(null),
                install.getData().getPath().substring("/external_files/".length()));
        assertEquals(new File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ksrcb-1.0.1.apk"), apk);
        assertEquals("APK 1.0.1", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8"));
        // No app screen stays in front after the handover.
        assertNull(h.top());
    }

    @Test
    public void aBundleThatFailsItsCheckIsRefused() throws Exception {
        File data = AppHarness.serverData("bundles.properties", "html=1.0.1\n",
                "bundles/html/index.html", "<html><body>bundle</body></html>");
        AppHarness h = AppHarness.launch(data);
        // The digest file is written, but the bundle is still refused: the security dialog shows,
        // no start page loads and digestList stays empty.
        assertTrue(new File(h.app.getFilesDir(), "cc_digest.txt").isFile());
        assertEquals(h.app.getString(R.string.dialog_title_security), h.dialogText(R.id.custom_dialog_title));
        assertNull(h.startPageUrl());
        assertTrue(h.app.digestList.isEmpty());
    }

    @Test
    public void theGuideShowsOnTheFirstStartOfAVersionOnly() throws Exception {
        AppHarness h = AppHarness.start();
        ViewPagerActivity guide = h.shown(ViewPagerActivity.class);
        assertNotNull(guide);
        guide.finish();
        h.home().finish();
        h.idle();

        // A second launch of the same version must show no new guide: shown still returns the
        // finished one, and home is on top.
        h.startLauncher();
        h.pageLoaded();
        h.pageReady();
        assertEquals(guide, h.shown(ViewPagerActivity.class));
        assertEquals(h.home(), h.top());
    }
}
