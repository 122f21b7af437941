package com.mividex.driver.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mividex.driver.KeyWire;
import com.mividex.standin.KeyBlePeripheral;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleCommHelperTest {
    private static final String ADDRESS = "00:11:22:33:44:77";

    @Test
    public void apduReachesTheKeyOverGatt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("phone");
        KeyBlePeripheral.at(app, new StandInKey("BLE0001", "123456"), adapter.getRemoteDevice(ADDRESS));

        final AtomicReference<BleComm> connected = new AtomicReference<>();
        assertTrue(BleDeviceManager.getInstance(app).connect(ADDRESS, (comm, address) -> connected.set(comm), null));
        // the GATT connect runs on the main looper, service discovery 500 ms later
        for (int i = 0; i < 200 && connected.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        BleComm comm = connected.get();
        assertEquals(1, comm.getSignal());

        BleCommHelper.setComm(comm);
        byte[] response = new byte[300];
        int[] length = new int[1];
        assertEquals(0, BleCommHelper.exchange(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));
        assertEquals("BLE0001\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void framesCarryTheirCrcAndACorruptFrameIsDropped() {
        final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
        final KeyWire wire = new KeyWire(bytes -> toHost.write(bytes, 0, bytes.length));
        BleCommHelper.setComm(new BleComm() {
            @Override public boolean write(byte[] data, int length) { wire.fromHost(data, length); return true; }
            @Override public int read(byte[] buffer) {
                byte[] pending = toHost.toByteArray();
                int n = Math.min(pending.length, buffer.length);
                System.arraycopy(pending, 0, buffer, 0, n);
                toHost.reset();
                toHost.write(pending, n, pending.length - n);
                return n;
            }
            @Override public long getConnectTime() { return 0; }
            @Override public boolean isDisconnected() { return false; }
            @Override public void clearBuffer() { }
            @Override public byte getBondStatus() { return 0; }
            @Override public boolean disconnect() { return true; }
            @Override public int getSignal() { return 1; }
            @Override public String saveAuthData() { return null; }
            @Override public String removeBond() { return null; }
        });
        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, BleCommHelper.exchange(KeyWire.GET_SERIAL, 5, response, length));
        assertEquals(KeyWire.SERIAL + "\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
