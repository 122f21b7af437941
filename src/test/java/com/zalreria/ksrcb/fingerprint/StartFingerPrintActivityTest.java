/*
 * Robolectric tests of fingerprint sign-in started through the CCNativeUI plugin's
 * startFingerPrint action. device builds a home-screen harness whose fake device has fingerprint
 * hardware, one enrolled finger, the fingerprint permission, a secure keyguard and an in-memory
 * Android keystore, with the manufacturer given by the caller. Each test then runs the action,
 * lets 300 ms of scheduled work pass, and reads the JSON the plugin answered under the callback id
 * "finger".
 */
package com.zalreria.ksrcb.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import cn.zalreria.iprotect.utils.SecKeyUtils;

import com.zalreria.ksrcb.AppHarness;
import com.zalreria.standin.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowBuild;

/** Fingerprint sign-in through CCNativeUI, on a device with a fingerprint enrolled. */
@RunWith(RobolectricTestRunner.class)
public class StartFingerPrintActivityTest {

    /**
     * Base64 challenge sent as the action's only argument; the first test derives the expected
     * signature from it again.
     */
    static final String CHALLENGE = "Y2hhbGxlbmdlLTQy";

    /**
     * Every step must happen before the action runs, since the screen checks hardware, permission,
     * keyguard and enrolment when it starts.
     */
    static AppHarness device(String maker) throws Exception {
        AppHarness h = AppHarness.atHome();
        ShadowBuild.setManufacturer(maker);
        AndroidKeyStoreStandIn.install();
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(h.app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf((KeyguardManager) h.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        fingerprints(h).setIsHardwareDetected(true);
        fingerprints(h).setDefaultFingerprints(1);
        return h;
    }

    /**
     * The system FingerprintManager's Robolectric shadow, used to set hardware and enrolment and
     * to deliver a successful match.
     */
    static ShadowFingerprintManager fingerprints(AppHarness h) {
        return Shadow.extract(h.app.getSystemService(FingerprintManager.class));
    }

    @Test
    public void aMatchedFingerAnswersTheChallengeSignedWithTheFingerprintKey() throws Exception {
        AppHarness h = device("HUAWEI");
        h.exec("CCNativeUI", "startFingerPrint", "finger", "[\"" + CHALLENGE + "\"]");
        h.advance(300);
        // The cast fails the test if the top screen is not the fingerprint screen.
        StartFingerPrintActivity activity = (StartFingerPrintActivity) h.top();
        // The successful match is reported to the screen's authentication callback, and idle runs
        // the work it posts.
        fingerprints(h).authenticationSucceeds();
        h.idle();
        JSONObject result = h.answer("finger");
        assertEquals(0, result.getInt("ErrorCode"));
        SecKeyUtils keys = new SecKeyUtils(h.app);
        // The expected Value comes from the same SecKeyUtils steps: the challenge is turned from
        // Base64 into hex, passed to SHA1 with "CCFingerPrint" and a null second argument, and the
        // hex result is turned back into Base64.
        assertEquals(keys.HexToBase64(keys.SHA1("CCFingerPrint", null, keys.Base64ToHex(CHALLENGE))), result.getString("Value"));
        // The screen closes itself once it has answered.
        assertEquals(true, activity.isDestroyed());
    }

    /**
     * With any other manufacturer the action answers error code 303 instead of asking for a
     * finger.
     */
    @Test
    public void onlyThatMakersDevicesMayUseTheFingerprint() throws Exception {
        AppHarness h = device("OTHER");
        h.exec("CCNativeUI", "startFingerPrint", "finger", "[\"" + CHALLENGE + "\"]");
        h.advance(300);
        assertEquals(303, h.answer("finger").getInt("ErrorCode"));
    }
}
