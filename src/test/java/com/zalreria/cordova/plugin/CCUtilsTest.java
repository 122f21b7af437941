/*
 * Tests CCUtils actions as the page calls them in a fully started app, through AppHarness. Every
 * test starts at Home with the guide closed, calls an action under a callback id and reads the
 * answer with answer(), which runs the main looper until a real result arrives. Actions that show
 * a dialog answer only after the test clicks one of its buttons. Intents that leave the app, such
 * as the browser or the dialer, show up in the harness's external intents.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.activity.CCPaySelectedActivity;
import com.zalreria.ksrcb.ui.ARScanActivity;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.standin.ShadowGalleryMedia;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's CCUtils calls through Home's plugin manager, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CCUtilsTest {

    /**
     * Uses the action name as the callback id. answer() returns the last non-NO_RESULT result
     * recorded under that id, so an action called twice reads the newer result only if that result
     * was recorded by the time answer() checks.
     */
    static JSONObject exec(AppHarness h, String action, String args) throws Exception {
        h.exec("CCUtils", action, action, args);
        return h.answer(action);
    }

    @Test
    public void deviceLanguageAndTokenAreAnswered() throws Exception {
        AppHarness h = AppHarness.atHome();
        // Only the alphabet of the device id is checked (upper-case hex), not its length.
        assertTrue(exec(h, "getDeviceId", "[]").getString("Value").matches("[0-9A-F]+"));
        JSONObject device = exec(h, "getDeviceInfo", "[]").getJSONObject("Value");
        assertEquals("android", device.getString("deviceType"));
        assertEquals(false, device.getBoolean("supportFingerprint"));
        assertEquals(0, exec(h, "setLanguage", "[\"zh_TW\"]").getInt("ErrorCode"));
        // setLanguage stores the code under LANG in the "language" preferences.
        assertEquals("zh_TW", h.app.getSharedPreferences("language", 0).getString("LANG", null));
        // An empty language code is refused with ErrorCode 1.
        assertEquals(1, exec(h, "setLanguage", "[\"\"]").getInt("ErrorCode"));
        assertTrue(exec(h, "getLanguage", "[]").getJSONObject("Value").has("country"));
        // getTuisongToken answers the XMPP_USERNAME stored in client_preferences, so the test
        // writes it first. commit() writes synchronously, so the value is in place before the
        // call.
        h.app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit().putString("XMPP_USERNAME", "u42").commit();
        assertEquals("u42", exec(h, "getTuisongToken", "[]").getJSONObject("Value").getString("token"));
        assertEquals(0, exec(h, "closeQuery", "[]").getInt("ErrorCode"));
        // Any action CCUtils does not know answers ErrorCode 2.
        assertEquals(2, exec(h, "unknown", "[]").getInt("ErrorCode"));
    }

    @Test
    public void theDatePickerAnswersThePickedDateOrCancel() throws Exception {
        AppHarness h = AppHarness.atHome();
        // datePicker answers only when a dialog button is clicked, so the test uses its own
        // callback id and reads the answer after the click. A confirmed pick answers the given
        // date unchanged.
        h.exec("CCUtils", "datePicker", "pick", "[\"2024-03-05\"]");
        ((DatePickerDialog) h.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2024-03-05", h.answer("pick").getString("Value"));
        // A date with month 13 and day 45 is refused at once with ErrorCode 1, and no dialog is
        // needed.
        assertEquals(1, exec(h, "datePicker", "[\"2024-13-45\"]").getInt("ErrorCode"));
        // With no date the picker still opens; the negative button answers ErrorCode 3.
        h.exec("CCUtils", "datePicker", "cancel", "[]");
        ((DatePickerDialog) h.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, h.answer("cancel").getInt("ErrorCode"));
    }

    @Test
    public void confirmedDialogsOpenTheBrowserAndCallTheNumber() throws Exception {
        AppHarness h = AppHarness.atHome();
        // openBrowser first shows a confirmation dialog whose message ends with the URL. Only the
        // OK click sends the ACTION_VIEW intent. The harness records that intent as external
        // because it does not resolve to an activity of the app.
        h.exec("CCUtils", "openBrowser", "browser", "[\"https://bank.example/help\"]");
        assertTrue(h.dialogText(R.id.custom_dialog_message).endsWith("https://bank.example/help"));
        h.dialog().findViewById(R.id.custom_dialog_ok).performClick();
        // idle() runs what the click posted, so the answer and the intent are recorded before they
        // are read.
        h.idle();
        assertEquals(0, h.answer("browser").getInt("ErrorCode"));
        // The last external intent is the one the click just sent.
        Intent view = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example/help", view.getDataString());

        // telephone works the same way: after OK it sends ACTION_CALL with a tel: URI of the
        // number given.
        h.exec("CCUtils", "telephone", "call", "[\"96079\"]");
        h.dialog().findViewById(R.id.custom_dialog_ok).performClick();
        h.idle();
        assertEquals(0, h.answer("call").getInt("ErrorCode"));
        Intent call = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:96079", call.getDataString());
    }

    @Test
    public void queryKeysAreMadeAndTheChallengeIsSignedWithThem() throws Exception {
        AppHarness h = AppHarness.atHome();
        // openQuery takes a JSON string holding the page's RSA modulus in hex and a timestamp. It
        // answers 256 upper-case hex digits, which is 128 bytes, the length of the 1024-bit
        // modulus made here.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String modulus = ((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toString(16);
        // The args are a JSON array with one string that is itself JSON, hence the double escaping
        // of its quotes.
        String key = exec(h, "openQuery", "[\"{\\\"AppPubKey\\\":\\\"" + modulus + "\\\",\\\"Timestamp\\\":\\\"20240601093000\\\"}\"]").getString("Value");
        assertTrue(key, key.matches("[0-9A-F]{256}"));
        // JSON without AppPubKey is refused with ErrorCode 1.
        assertEquals(1, exec(h, "openQuery", "[\"{}\"]").getInt("ErrorCode"));

        // querywithoutLogin takes the challenge in Base64 and answers its HMAC-SHA1, Base64
        // without line breaks. The key is the hex value openQuery stored under CCQueryNotLogin in
        // iprotect_seckeys, so openQuery must run first. The test recomputes the MAC from that
        // stored key.
        byte[] challenge = "challenge-1".getBytes("UTF-8");
        String signed = exec(h, "querywithoutLogin", "[\"" + Base64.encodeToString(challenge, Base64.NO_WRAP) + "\"]").getString("Value");
        String stored = h.app.getSharedPreferences("iprotect_seckeys", Context.MODE_PRIVATE).getString("CCQueryNotLogin", null);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(StringUtils.HexString2Bytes(stored), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(challenge), Base64.NO_WRAP), signed);
    }

    @Test
    public void aSavedImageLandsInTheGallery() throws Exception {
        AppHarness h = AppHarness.atHome();
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mMwTjvzH4QZYAwAUI4JkV2TqdsAAAAASUVORK5CYII=";
        // saveImageLocal writes the image as a non-empty .jpg file into the public DCIM directory
        // and registers its path with the gallery, which ShadowGalleryMedia records. Exactly one
        // file is expected, so DCIM must start empty.
        assertEquals(0, exec(h, "saveImageLocal", "[\"" + png + "\"]").getInt("ErrorCode"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertTrue(ShadowGalleryMedia.images().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void paymentOpensTheCashierWithTheOrder() throws Exception {
        AppHarness h = AppHarness.atHome();
        // payment with a tradeNo opens CCPaySelectedActivity. The cashier is not in front right
        // after exec, so the test runs the looper for up to 10 s until it is.
        h.exec("CCUtils", "payment", "pay", "[\"{\\\"tradeNo\\\":\\\"T0001\\\"}\"]");
        h.runUntil(() -> h.top() instanceof CCPaySelectedActivity, 10000);
        assertTrue(String.valueOf(h.top()), h.top() instanceof CCPaySelectedActivity);
        // Order JSON without a tradeNo is refused with ErrorCode 1.
        assertEquals(1, exec(h, "payment", "[\"{}\"]").getInt("ErrorCode"));
    }

    @Test
    public void arOpensTheScanScreen() throws Exception {
        AppHarness h = AppHarness.atHome();
        // ar answers ErrorCode 0 and starts ARScanActivity, which the harness followed and
        // recorded as shown.
        assertEquals(0, exec(h, "ar", "[]").getInt("ErrorCode"));
        assertNotNull(h.shown(ARScanActivity.class));
    }
}
