/*
 * Robolectric tests of CEditTextView's on-screen keypad. The first test hands the view an RSA
 * public key, types digits with synthetic touches, and checks the masking, the length check done
 * by verify and that the value decrypts with the private key. It then checks that the finishing
 * key fires both the callback and a local broadcast and hides the keypad. The second checks that a
 * screen-off broadcast hides the keypad. tap and type turn digits into touches on the pad's grid.
 */
package cn.zalreria.iprotect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CEditTextViewTest {

    /** Taps the key at (row, col) of the 4x4 pad the keyboard library lays over its surface. */
    public static void tap(CKeyBoardView keys, int row, int col) {
        DisplayMetrics dm = keys.getResources().getDisplayMetrics();
        // Aims at the centre of a cell: with a 1080-pixel width, col 1 gives x = 1.5 * 1080 / 4 =
        // 405. The pad height is heightPixels scaled by SOFT_KBD_HEIGHT_SCALE / 10, split into
        // four rows, and y is measured from the view's own top.
        float x = (col + 0.5f) * dm.widthPixels / 4, y = (row + 0.5f) * (dm.heightPixels * CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE / 10) / 4;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and place make a tap; metaState is 0.
        keys.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void type(CKeyBoardView keys, String digits) {
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            // Digits 1 to 9 fill rows 0 to 2 left to right, so '7' gives d = 7, row 6 / 3 = 2, col
            // 6 % 3 = 0; '0' sits at row 3, col 1.
            if (d == 0) tap(keys, 3, 1);
            else tap(keys, (d - 1) / 3, (d - 1) % 3);
        }
    }

    @Test
    public void typedDigitsAreMaskedEncryptedVerifiedAndFinished() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CEditTextView view = new CEditTextView(activity);
        activity.setContentView(view);
        // Array slots let the anonymous classes record events: slot 0 for the finish callback,
        // slot 1 for the broadcast.
        final boolean[] finished = {false, false};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[1] = true;
            }
        }, new IntentFilter("cn.zalreria.iprotect.plugin.ckbd"));
        view.initialize(new CEditTextAttrSet(), new CKeyBoardFinishCallBack() {
            public boolean onFinish() {
                finished[0] = true;
                return true;
            }
        });
        // The modulus goes to the view as a hex string; the return value reports whether the key
        // was taken.
        assertTrue(view.publicKeyAppModulus(((RSAPublicKey) pair.getPublic()).getModulus().toString(16)));
        view.showCKeyBoardView();
        // Showing is completed through the main looper, so it is run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.cKeyBoardSet.isShowing());

        CKeyBoardView keys = view.cKeyBoardSet.keyBoardView;
        type(keys, "13579");
        assertEquals("*****", view.getText().toString());
        // Five digits fail verify with -2 while six pass with 0, so the default CEditTextAttrSet
        // rejects five digits and accepts six.
        assertEquals(-2, view.verify());
        type(keys, "0");
        assertEquals("******", view.getText().toString());
        assertEquals(0, view.verify());

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // getValue returns the ciphertext as hex, which BigInteger parses back to bytes.
        byte[] cipher = new BigInteger(view.getValue("x"), 16).toByteArray();
        // toByteArray adds a leading sign byte when the top bit is set, making 129 bytes; the last
        // 128 bytes are the block for a 1024-bit key.
        if (cipher.length > 128) cipher = java.util.Arrays.copyOfRange(cipher, cipher.length - 128, cipher.length);
        assertEquals("135790", new String(rsa.doFinal(cipher), "UTF-8"));

        // The bottom-right cell ends input, which must fire the callback and the broadcast and
        // hide the keypad.
        tap(keys, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0] && finished[1]);
        assertFalse(view.cKeyBoardSet.isShowing());
    }

    @Test
    public void screenOffClosesTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CEditTextView view = new CEditTextView(activity);
        activity.setContentView(view);
        view.initialize(new CEditTextAttrSet());
        view.showCKeyBoardView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.cKeyBoardSet.isShowing());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.cKeyBoardSet.isShowing());
    }
}
