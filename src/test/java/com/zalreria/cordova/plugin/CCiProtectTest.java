/*
 * Tests CCiProtect's secure keyboards through PluginHost. The page binds keyboard ids, hands in
 * RSA moduli and shows keyboards. The test types on the keyboard views directly, then reads
 * lengths, comparisons and encrypted values back through the plugin. Each test makes its own
 * 1024-bit key pair and decrypts the plugin's hex output with the private key, so a correct plain
 * text proves which modulus was used. The pay keyboard test also builds the CKeyBoardPay activity
 * the plugin starts and hands its result back to the host.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import cn.zalreria.iprotect.view.CEditTextViewTest;
import cn.zalreria.iprotect.view.CKeyBoardSet;
import cn.zalreria.iprotect.view.CKeyBoardView;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's calls to CCiProtect, through the host's Cordova plugin manager as the bridge makes them. */
@RunWith(RobolectricTestRunner.class)
public class CCiProtectTest {

    /**
     * Set from a new PluginHost in setUp, so every test gets a fresh host activity, web view and
     * queue.
     */
    PluginHost page;
    Activity host;
    CordovaWebView webView;
    NativeToJsMessageQueue queue;

    @Before
    public void setUp() {
        page = new PluginHost();
        host = page.host;
        webView = page.webView;
        queue = page.queue;
    }

    /**
     * Each argument becomes one element of the JSON args array. The result is null when the plugin
     * put no answer on the queue during the call.
     */
    JSONObject exec(String action, Object... args) throws Exception {
        return page.exec("CCiProtect", action, args);
    }

    /**
     * The view that takes the typing is the first child of the content view of the popup
     * CKeyBoardSet keeps under that id.
     */
    static CKeyBoardView keys(String name) {
        return (CKeyBoardView) ((ViewGroup) CKeyBoardSet.getCKeyBoardSet(name).getContentView()).getChildAt(0);
    }

    /**
     * Turns the plugin's hex back into bytes and keeps the last 128, the block size of the
     * 1024-bit keys used here. BigInteger.toByteArray adds a zero sign byte when the top bit is
     * set, so 256 hex digits can give 129 bytes; the copy drops that extra leading byte.
     */
    static String decrypt(KeyPair pair, String hex) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] cipher = new BigInteger(hex, 16).toByteArray();
        return new String(rsa.doFinal(Arrays.copyOfRange(cipher, cipher.length - 128, cipher.length)), "UTF-8");
    }

    /**
     * 1024 bits, so each ciphertext is the single 128-byte block that decrypt expects.
     */
    static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * The modulus as lower-case hex with no leading zeros, the form the plugin is handed.
     */
    static String modulus(KeyPair pair) {
        return ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
    }

    @Test
    public void typedOnAShownKeyboardTheValueIsVerifiedAndEncrypted() throws Exception {
        KeyPair pair = rsaPair();
        // publicAppModulus binds the app key to this keyboard id and answers 0.
        assertEquals(0, exec("publicAppModulus", "KeyboardID1", modulus(pair)).getInt("ErrorCode"));
        exec("showKeyboard", "KeyboardID1");
        assertTrue(CKeyBoardSet.getCKeyBoardSet("KeyboardID1").isShowing());
        CEditTextViewTest.type(keys("KeyboardID1"), "2468");
        // Each typed key makes the plugin load a javascript: URL that fires 'passwordchanged' with
        // the id and the current length, 4 after four digits.
        assertTrue(shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl().contains("'passwordchanged', {id:\"KeyboardID1\", length:'4'"));
        // The test expects verify to give -2 and getValue to be refused with 122 at four digits.
        // After two more digits, getValue's RSA value decrypts to all six.
        assertEquals(-2, exec("verify", "KeyboardID1").getInt("Value"));
        assertEquals(122, exec("getValue", "KeyboardID1", "RSA").getInt("ErrorCode"));
        CEditTextViewTest.type(keys("KeyboardID1"), "13");
        assertEquals("246813", decrypt(pair, exec("getValue", "KeyboardID1", "RSA").getString("Value")));
        exec("hideKeyboard", "KeyboardID1");
        assertFalse(CKeyBoardSet.getCKeyBoardSet("KeyboardID1").isShowing());
        // clear empties the value, and verify then gives -1.
        exec("clear", "KeyboardID1");
        assertEquals(-1, exec("verify", "KeyboardID1").getInt("Value"));
    }

    @Test
    public void theServerModulusThePageGivesEncryptsThatKeyboardsValue() throws Exception {
        // KeyboardID1 gets the app modulus and KeyboardID9 gets the server modulus through
        // publicModulus. Decrypting with the server key proves that KeyboardID9 uses the modulus
        // given for it, not the app one.
        KeyPair app = rsaPair(), server = rsaPair();
        exec("publicAppModulus", "KeyboardID1", modulus(app));
        assertEquals(0, exec("publicModulus", "KeyboardID9", modulus(server)).getInt("ErrorCode"));
        exec("showKeyboard", "KeyboardID9");
        CEditTextViewTest.type(keys("KeyboardID9"), "975310");
        assertEquals("975310", decrypt(server, exec("getValue", "KeyboardID9", "RSA").getString("Value")));
    }

    @Test
    public void propertiesAreSetAndRead() throws Exception {
        // KEYBOARD_MAXLENGTH can be set and read back. KEYBOARD_COLOR can be neither read
        // (ErrorCode 103) nor set (ErrorCode 1).
        assertEquals(0, exec("setProperty", "KeyboardID2", "KEYBOARD_MAXLENGTH", 8).getInt("ErrorCode"));
        assertEquals(8, exec("getProperty", "KeyboardID2", "KEYBOARD_MAXLENGTH").getInt("Value"));
        assertEquals(103, exec("getProperty", "KeyboardID2", "KEYBOARD_COLOR").getInt("ErrorCode"));
        assertEquals(1, exec("setProperty", "KeyboardID2", "KEYBOARD_COLOR", 1).getInt("ErrorCode"));
    }

    @Test
    public void newIdsBindUntilTheKeyboardsRunOutAndAreFreedByANewPage() throws Exception {
        // Five ids bind with ErrorCode 0 and a sixth is refused with 2, while a bound id such as
        // "e" still answers verify.
        for (String id : new String[]{"a", "b", "c", "d", "e"}) {
            assertEquals(0, exec("bindKeyboard", id).getInt("ErrorCode"));
        }
        assertEquals(2, exec("bindKeyboard", "f").getInt("ErrorCode"));
        assertEquals(0, exec("verify", "e").getInt("ErrorCode"));
        // Cordova calls onReset when the web view loads a new page. It frees every binding: "f"
        // then binds, and "a" is unknown (getProperty answers ErrorCode 1).
        webView.getPluginManager().onReset();
        assertEquals(0, exec("bindKeyboard", "f").getInt("ErrorCode"));
        assertEquals(1, exec("getProperty", "a", "KEYBOARD_MAXLENGTH").getInt("ErrorCode"));
    }

    @Test
    public void equalInputsCompareEqualAndPlainTextIsEncrypted() throws Exception {
        // passwordIsEqual compares two keyboards' values: equal after the same four digits,
        // unequal once KeyboardID4 has a fifth.
        exec("showKeyboard", "KeyboardID3");
        CEditTextViewTest.type(keys("KeyboardID3"), "5791");
        exec("showKeyboard", "KeyboardID4");
        CEditTextViewTest.type(keys("KeyboardID4"), "5791");
        assertTrue(exec("passwordIsEqual", "KeyboardID3", "KeyboardID4").getBoolean("Value"));
        CEditTextViewTest.type(keys("KeyboardID4"), "0");
        assertFalse(exec("passwordIsEqual", "KeyboardID3", "KeyboardID4").getBoolean("Value"));

        KeyPair pair = rsaPair();
        // getCipherText takes the algorithm, a modulus in hex, the plain text and a JSON object
        // string, and encrypts the text with that modulus. A modulus that is not hex gives
        // ErrorCode 1.
        JSONObject result = exec("getCipherText", "RSA", modulus(pair), "plain", "{}");
        assertEquals("plain", decrypt(pair, result.getString("Value")));
        assertEquals(1, exec("getCipherText", "RSA", "not-a-key", "plain", "{}").getInt("ErrorCode"));
    }

    @Test
    public void payKeyboardAnswersWithThePayScreensResult() throws Exception {
        KeyPair pair = rsaPair();
        exec("publicAppModulus", "KeyboardID5", modulus(pair));
        // org.json accepts single quotes and unquoted keys, so this lenient text parses as an
        // object.
        JSONObject info = new JSONObject("{PayeeType:'2',TransPrice:'12.50',PayeeAcNo:'6222000011112222'}");
        // showPayKeyboard puts no answer on the queue, so the callback stays open until the pay
        // screen returns. It starts an activity for result with request code 18850.
        assertEquals(null, exec("showPayKeyboard", "KeyboardID5", "{KEYBOARD_MASK_CHAR:'#'}", info));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(18850, started.requestCode);

        // PluginHost does not follow started activities, so the test builds CKeyBoardPay from the
        // started intent itself. The keyboard it shows is found under KeyboardID5.
        CKeyBoardPay pay = Robolectric.buildActivity(CKeyBoardPay.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CEditTextViewTest.type(keys("KeyboardID5"), "135790");
        // After six digits, the tap at 3, 3 finishes the pay screen with result code 0.
        CEditTextViewTest.tap(keys("KeyboardID5"), 3, 3);
        assertTrue(pay.isFinishing());
        assertEquals(0, shadowOf(pay).getResultCode());

        // showPayKeyboard was the last exec, so its callback id is the service name plus
        // page.calls. Its answer is queued only once the host receives the pay screen's result.
        String callbackId = "CCiProtect" + page.calls;
        shadowOf(host).receiveResult(started.intent, shadowOf(pay).getResultCode(), null);
        assertEquals(0, new JSONObject(page.result(callbackId)).getInt("ErrorCode"));
        // getPayValue answers the pay keyboard's value, encrypted with the app modulus given for
        // KeyboardID5.
        assertEquals("135790", decrypt(pair, exec("getPayValue", "RSA").getString("Value")));
    }
}
