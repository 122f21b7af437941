package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.mividex.driver.ble.BleDeviceManager;
import com.mividex.ikey.task.KeyStack;
import com.mividex.standin.KeyBlePeripheral;
import com.mividex.standin.KeySppLink;
import com.mividex.standin.ShadowNative;
import com.mividex.standin.StandInKey;
import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.view.MobileKeyPwdEdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** CCMobileKey's jobs from Home's plugin manager, as the page's script calls them, on the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class CCMobileKeyTest {
    private static final String SN = "1234ABCDEFGH";
    private static final String PIN = "12345678";
    private final StandInKey key = new StandInKey(SN, PIN);
    private AppHarness h;

    @Before
    public void start() throws Exception {
        KeyStack.close();
        h = AppHarness.start();
    }

    @After
    public void release() throws Exception {
        KeyStack.close();
    }

    /** enableUkey for the audio key before it is in the jack (no key: 810), then the plug; protocol null: the default, JS. */
    private void connectAudioKey(String protocol) throws Exception {
        h.exec("CCMobileKey", "enableUkey", "enable", "[\"" + SN + "\",\"AUDIO\"" + (protocol == null ? "" : ",\"" + protocol + "\"") + "]");
        assertEquals(810, h.answer("enable").getInt("ErrorCode"));
        ShadowNative.plugIn(h.app, key);
        assertTrue(h.runUntil(() -> h.lastLoadedUrl().contains("ukeyconnectionchanged")
                && h.lastLoadedUrl().contains("\"state\":\"ON\""), 20000));
    }

    /** doSign with the PIN typed in the PIN dialog and confirmed, or cancelled (null). */
    private JSONObject sign(String pin) throws Exception {
        h.exec("CCMobileKey", "doSign", "sign", "[\"pay 100\",false]");
        MobileKeyPwdEdView dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof MobileKeyPwdEdView && shown.isShowing() ? (MobileKeyPwdEdView) shown : dialog;
        }
        if (pin == null) {
            dialog.findViewById(R.id.mobile_key_pwd_cancel).performClick();
        } else {
            dialog.pwdInputEt.setText(pin);
            dialog.findViewById(R.id.mobile_key_pwd_ok).performClick();
        }
        return h.answer("sign");
    }

    /** Bluetooth and location on; the adapter that the key scan runs on. */
    private BluetoothAdapter bluetoothOn() {
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager location = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BluetoothAdapter phone = BluetoothAdapter.getDefaultAdapter();
        shadowOf(phone).setEnabled(true);
        phone.setName("phone");
        // the scan runs on the adapter the BLE manager (a process singleton) took when first made
        return BleDeviceManager.getInstance(h.app).getBluetoothAdapter();
    }

    /**
     * enableUkey for the Bluetooth key while the scan finds device advertising flags, this vendor
     * data (C1 00, connectable, name not in the data; the last byte's bit 4 for Classic and low
     * bits for the protocol) and a complete local name, its serial.
     */
    private JSONObject enableBluetoothKey(final BluetoothAdapter adapter, final BluetoothDevice device, String vendorData) throws Exception {
        final byte[] advert = ("\u0002\u0001\u0006" + (char) (vendorData.length() + 1) + "\u00ff" + vendorData + "\r\u0009" + SN)
                .getBytes("ISO-8859-1");
        h.exec("CCMobileKey", "enableUkey", "enable", "[\"" + SN + "\",\"BLUETOOTH\",\"ES\"]");
        assertTrue(h.runUntil(() -> {
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(device, -50, advert);
            }
            return h.results("enable").size() > 1;
        }, 30000));
        return h.answer("enable");
    }

    @Test
    public void audioKeyConnectsAfterTheHeadsetPlugWithItsSerialOnly() throws Exception {
        connectAudioKey(null);
        assertTrue(h.lastLoadedUrl().contains("\"sn\":\"" + SN + "\""));
        h.exec("CCMobileKey", "enableUkey", "again", "[\"" + SN + "\",\"AUDIO\"]");
        assertEquals(0, h.answer("again").getInt("ErrorCode"));
        h.exec("CCMobileKey", "enableUkey", "other", "[\"5678ABCDEFGH\",\"AUDIO\"]");
        assertEquals(839, h.answer("other").getInt("ErrorCode"));
    }

    @Test
    public void bluetoothKeyConnectsAfterAScanHitNamedLikeItsSerial() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        KeyBlePeripheral.at(h.app, key, device);
        assertEquals(0, enableBluetoothKey(adapter, device, "\u00c1\u0000\u0000\u0000\u0000").getInt("ErrorCode"));
    }

    @Test
    public void classicSppKeyConnectsAndListsItsCertificate() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
        KeySppLink.answerAt(key, device);
        assertEquals(0, enableBluetoothKey(adapter, device, "\u00c1\u0000\u0000\u0000\u0000\u0011").getInt("ErrorCode"));
        h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        h.idle(); // a headset plugged in leaves the Bluetooth key's session alone
        h.exec("CCMobileKey", "enumCert", "certs", "[]");
        assertTrue(h.answer("certs").getJSONArray("Value").getJSONObject(0).getString("certSubject").contains("CN=" + SN));
    }

    @Test
    public void doSignAnswersTheDataItsSignatureAndTheCertificate() throws Exception {
        connectAudioKey(null);
        JSONObject signed = sign(PIN).getJSONObject("Value");
        assertEquals("pay 100", signed.getString("ORIGINAL_MSG"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(signed.getString("CERT_CONTENT"))));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert);
        verifier.update("pay 100".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getString("SIGNED_MSG"))));
    }

    @Test
    public void aWrongPinAnswersTheTriesLeft() throws Exception {
        connectAudioKey("ES");
        JSONObject wrong = sign("87654321");
        assertEquals(836, wrong.getInt("ErrorCode"));
        assertEquals(StandInKey.MAX_PIN_TRIES - 1, wrong.getJSONObject("Value").getInt("AVAILABLE_PIN_TIMES"));
    }

    @Test
    public void aCancelledPinDialogAnswers804() throws Exception {
        connectAudioKey("ES");
        assertEquals(804, sign(null).getInt("ErrorCode"));
    }

    @Test
    public void aKeyAlreadyInTheJackConnectsAndEnumCertAnswersItsCertificates() throws Exception {
        ShadowNative.plugIn(h.app, key);
        h.exec("CCMobileKey", "enableUkey", "enable", "[\"" + SN + "\",\"AUDIO\",\"ES\"]");
        assertEquals(0, h.answer("enable").getInt("ErrorCode"));
        h.exec("CCMobileKey", "enumCert", "certs", "[]");
        JSONArray certs = h.answer("certs").getJSONArray("Value");
        assertEquals(1, certs.length());
        assertTrue(certs.getJSONObject(0).getString("certSubject").contains("CN=" + SN));
        assertEquals("ES_CERTTYPE_RSA2048_MIX", certs.getJSONObject(0).getString("certType"));
    }
}
