/*
 * Stand-in for the hardware key as a Bluetooth LE peripheral. When the app connects GATT to its
 * device, it offers service FFC1 (FFC1 write: frames from the host; FFC2 read/write: link
 * config, read as 01 04 01; FFC3 notify, writable, which marks a direct-link key: frames to the
 * host; FFC4 notify: status) and Device Information 180A (2A26 firmware, 2A28 software
 * revision), reports the link up, and answers the frames written to FFC1 through KeyFrameLink,
 * as 20-byte FFC3 notifications sent from its own thread.
 */
package com.mividex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class KeyBlePeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID FFC1 = uuid("FFC1");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final StandInKey key;
    private final Context context;
    private final BluetoothDevice device;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in key BLE");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ffc3;
    private KeyFrameLink link;

    private KeyBlePeripheral(Context context, StandInKey key, BluetoothDevice device) {
        this.context = context;
        this.key = key;
        this.device = device;
    }

    /** Makes the key the peripheral at this device's address. */
    public static KeyBlePeripheral at(Context context, StandInKey key, BluetoothDevice device) {
        KeyBlePeripheral peripheral = new KeyBlePeripheral(context, key, device);
        shadowOf(device).setGattConnectionInterceptor(peripheral);
        return peripheral;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0x11);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0x11));
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        link = new KeyFrameLink(key, this::notifyHost);
        BluetoothGattService es = new BluetoothGattService(FFC1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(es, "FFC1", BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
        characteristic(es, "FFC2", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{1, 4, 1});
        ffc3 = characteristic(es, "FFC3", BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        BluetoothGattCharacteristic ffc4 = characteristic(es, "FFC4", BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, "2A26", BluetoothGattCharacteristic.PROPERTY_READ, "1.0".getBytes());
        characteristic(info, "2A28", BluetoothGattCharacteristic.PROPERTY_READ, key.serialNumber.getBytes());
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(es);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(ffc3);
        shadow.allowCharacteristicNotification(ffc4);
        ShadowKeyBluetoothGatt.attach(gatt, this);
        shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        gatt.connect();
    }

    /** A characteristic the host wrote; frames written to FFC1 go to the key. */
    void onWrite(BluetoothGattCharacteristic c) {
        if (c.getUuid().equals(FFC1)) {
            byte[] value = c.getValue();
            link.receive(value, 0, value.length);
        }
    }

    private void notifyHost(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            final byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            notifier.execute(() -> {
                ffc3.setValue(part);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffc3);
            });
        }
    }
}
