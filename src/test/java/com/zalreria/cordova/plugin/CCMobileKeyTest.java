package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.mividex.driver.ble.BleDeviceManager;
import com.mividex.ikey.task.KeyStack;
import com.mividex.standin.KeyBlePeripheral;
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

    /** enableUkey for the audio key before it is in the jack (no key: 810), then the plug. */
    private void connectAudioKey() throws Exception {
        h.exec("CCMobileKey", "enableUkey", "enable", "[\"" + SN + "\",\"AUDIO\",\"ES\"]");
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

    @Test
    public void audioKeyConnectsAfterTheHeadsetPlug() throws Exception {
        connectAudioKey();
        assertTrue(h.lastLoadedUrl().contains("\"sn\":\"" + SN + "\""));
    }

    @Test
    public void bluetoothKeyConnectsAfterAScanHitNamedLikeItsSerial() throws Exception {
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager location = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BluetoothAdapter phone = BluetoothAdapter.getDefaultAdapter();
        shadowOf(phone).setEnabled(true);
        phone.setName("phone");
        // the scan runs on the adapter the BLE manager (a process singleton) took when first made
        final BluetoothAdapter adapter = BleDeviceManager.getInstance(h.app).getBluetoothAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        KeyBlePeripheral.at(h.app, key, device);
        // flags, vendor data C1 00 (connectable, BLE, name not in the data), complete local name
        final byte[] advert = ("\u0002\u0001\u0006\u0006\u00ff\u00c1\u0000\u0000\u0000\u0000\r\u0009" + SN)
                .getBytes("ISO-8859-1");

        h.exec("CCMobileKey", "enableUkey", "enable", "[\"" + SN + "\",\"BLUETOOTH\",\"ES\"]");
        assertTrue(h.runUntil(() -> {
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(device, -50, advert);
            }
            return h.results("enable").size() > 1;
        }, 30000));
        assertEquals(0, h.answer("enable").getInt("ErrorCode"));
    }

    @Test
    public void doSignAnswersTheDataItsSignatureAndTheCertificate() throws Exception {
        connectAudioKey();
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
        connectAudioKey();
        JSONObject wrong = sign("87654321");
        assertEquals(836, wrong.getInt("ErrorCode"));
        assertEquals(StandInKey.MAX_PIN_TRIES - 1, wrong.getJSONObject("Value").getInt("AVAILABLE_PIN_TIMES"));
    }

    @Test
    public void aCancelledPinDialogAnswers804() throws Exception {
        connectAudioKey();
        assertEquals(804, sign(null).getInt("ErrorCode"));
    }

    @Test
    public void enumCertAnswersTheCertificates() throws Exception {
        connectAudioKey();
        h.exec("CCMobileKey", "enumCert", "certs", "[]");
        JSONArray certs = h.answer("certs").getJSONArray("Value");
        assertEquals(1, certs.length());
        assertTrue(certs.getJSONObject(0).getString("certSubject").contains("CN=" + SN));
        assertEquals("ES_CERTTYPE_RSA2048_MIX", certs.getJSONObject(0).getString("certType"));
    }
}
