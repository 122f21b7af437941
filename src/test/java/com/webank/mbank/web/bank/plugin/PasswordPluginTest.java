/*
 * Drives the password plugin end to end: a bridge message asks for a PIN with a random factor and
 * a request id, the PIN is typed on the plugin's popup keypad, and the reply the page receives is
 * checked. The reply must echo the request id, carry the MD5 of the PIN, and carry an RSA
 * ciphertext. That ciphertext, decrypted with the private half of the key pair, is the PIN
 * followed by the random factor. PRIVATE_KEY and the public key resource must form one pair, or
 * the decryption fails.
 */
package com.webank.mbank.web.bank.plugin;

import android.app.Application;
import android.view.View;
import android.widget.Button;

import com.webank.mbank.keyboard.Md5Util;
import com.webank.mbank.keyboard.WebankSecureEditText;
import com.webank.mbank.web.BrowserActivity;
import com.webank.mbank.web.BrowserTestSupport;
import com.yitong.ksrcb.mbank.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordPluginTest {

    /** Private half of the stand-in key pair whose public half is res/raw/webank_rsa_public_key. */
    private static final String PRIVATE_KEY = "MIIEgBPMGEWATywecztH4c1HLSNQWKRQEAFgmsFxJcITTnIYLDSVGMMA1PwrLqj+MYePoVjN96z79Sg7ExbSEo4D" +
            "PINnF0e6oSDdbcfOnhM+HX1exJw5i44y6OIKrdUjcRDLPNZZ5tlBfLF/OYY+NF04vPRPOSIPwh1G4HzfwrIWYUxZ" +
            "ebYhkH0n/Ripm3UMkIEcYvH+t/Pid3AejyiDVmhKvRbpFsFhGYx6O5A0YsrqriDtjXSVZGeSMtF9u5GddxnSFOS+" +
            "VHK3B7T1YkTUGnqBOJUsci+1SK/0C3B/Nq7KOQCc/0dLkEBJZ2WCweMH5AjxZI/avLxIJS+/wcGZnXEh1dLPqpgC" +
            "/GtktUNdXkSPHz/OnuqH8M5hIQxiJVzSuWS/lyvBZpKVEUEMgnYSAMA5PGTF3Md3udkWIqzpdk4HxTALAeb/n66W" +
            "1Chn9a/MFPk6WiKKYEUlJ0/WgI3+7yVcILNT+7+PUG1dkM5sipLn/eIBhUer/N30H164M1QXqzN1gleNl2eiQ1yo" +
            "wq2W9MS0xa7V8hpeCXlBQDxA31FmLEjvxkE7REUKoh3LOq/E8mwS48SZuq1MMeuNoi2wIGS1fGJwiCuLLyY+q/FO" +
            "Re5Hw53qU0pnfL1/Q0QBoQWzoeWK6RaZJA57VW5ssY/wg5u0r8RJiibMUYmnAJHx7Awg7ijfRVI6VrzbighUOdE+" +
            "H5toGzWq7Vpt8tlKM5h1J8cTH1NZAjAcUd+edePfpLLFiRI0IvbNW5Xg75DD/fg6LhDJZgzB8OvZdCJw+H8LlUo1" +
            "48Dk+AWjiIRAjpwvGCI19JSSffHXBpBj4rdIEzQrF08iGjiswr1QLmMkWHsqhS4ndTYDZYATnWLHHcbbPUzM2r54" +
            "MYf4WbPNpucYUW+fjRvZiQQ7zrkeAWq7G3fmK/cuMHGZkNXl49mjobTcKnAtBJnGzm/TAbuoOGaS/D02Svhvb02p" +
            "ql6BqpKL0haV2EqSs2Y6weFQcPy9wOU19Ry+YNH5g5v6T8kH/9vVyYlXdKckIjy7rw8UrLRKTE6GBaS6iGnmekVx" +
            "LHAKRSgFXZh7X8gV2Ot9rhHI3vJA9Tfu3RP/BU/G7BTEgTlKtZMXPzHEtFtIwTqCYpvlyQDDIEfyVu/2017AvY/3" +
            "9IvDup8yjB08i0nOm8kLrCeYGZsRc5x7S0zInFU3ne48ThuVGIcxr3gqUYaRZvwxbvrYTdRjYhvozmCXKhTK9w2U" +
            "TTOJjFsSkSpuviqh8kyJJM1W+89JCe9j6fiy1XWyTwTYBbdZqPqWsXGZOVsvAJDQ+4rWbRacSNYXWJZJ/mM59u/m" +
            "SqIwqI61hoJhnE6DmT1A8ivoFZjhjlFB6dJBbGNiWn1jFlhdwDwweE2lH26Wh70RNbo+19/4BrStNBPPZ1tN98HR" +
            "CBzQ5xF3LqKbzQdFxk14KBYJ9dS930gv/I3K+c0FiSSv6Yxym1cxmoZyxSVlleoH4RBgItwPArGWsEfYVGvbO8nr" +
            "62RV+jt/3mgGp3mpZ7l0fRuQbSbLIvs3B7RUp4BBMBW68p14CEOw6OUt5Q1a3JuGPAPNAfZiI1Y+tX4vYcTEOHFI" +
            "NFe/yO3ywsStjtPjBAVg4JRKsKl2FgWx5hUZuP==";

    /**
     * These are the ids of the ten digit keys. Because the keypad is shuffled, a key's label, not
     * its id, tells which digit it enters, so typing searches all ten keys for the matching label.
     */
    private static final int[] DIGIT_KEYS = {R.id.webank_keyboard_0, R.id.webank_keyboard_1,
            R.id.webank_keyboard_2, R.id.webank_keyboard_3, R.id.webank_keyboard_4, R.id.webank_keyboard_5,
            R.id.webank_keyboard_6, R.id.webank_keyboard_7, R.id.webank_keyboard_8, R.id.webank_keyboard_9};

    @Test
    public void keyboardAnswersRsaOfPinWithRandomFactorAndMd5OfPin() throws Exception {
        ActivityController<BrowserActivity> page = BrowserTestSupport.launch();
        BrowserActivity activity = page.get();
        // The bridge takes the JSON the page would send: action "password", the random factor, the
        // dialog title, and the request id the reply must echo. A true result means the message
        // was handled.
        assertTrue(BrowserTestSupport.bridge(activity, "{\"action\":\"password\",\"param\":"
                + "{\"randomFactor\":\"R8x\",\"title\":\"pin\",\"requestid\":\"42\"}}"));

        // The user taps the field and types on the (shuffled) keypad.
        View keyboard = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WebankSecureEditText) keyboard.findViewById(R.id.ppk_webank_secure_edit)).requestFocus();
        // Each digit clicks only the key whose current label matches it. For "135790" that is six
        // clicks, in typing order.
        for (char digit : "135790".toCharArray()) {
            for (int id : DIGIT_KEYS) {
                Button key = (Button) keyboard.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }

        // The answer is the last message: closing the keyboard after input sends no cancel.
        JSONObject msg = BrowserTestSupport.lastMessage(activity);
        // The reply goes back to the page under the same action name it was asked with.
        assertEquals("password", msg.getString("action"));
        JSONObject param = msg.getJSONObject("param");
        assertEquals("42", param.getString("requestid"));
        // Both sides hash the plain PIN with the same Md5Util, so the field matches only if the
        // plugin hashes exactly the typed digits.
        assertEquals(Md5Util.md5("135790"), param.getString("MD5"));
        // The transformation must match the plugin's encryption. With PKCS#1 v1.5 padding, the
        // private key recovers the exact plaintext bytes.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        // The plaintext is the typed PIN with the random factor appended and no separator:
        // "135790" + "R8x" gives "135790R8x".
        assertEquals("135790R8x", new String(rsa.doFinal(Base64.getDecoder().decode(param.getString("RSA"))),
                StandardCharsets.UTF_8));
        page.destroy();
    }
}
