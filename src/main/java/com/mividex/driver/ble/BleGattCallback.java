/*
 * Turns Android GATT callbacks into updates on one shared BleConnection: its counters, flags and
 * buffers, plus its static hooks. Service discovery chooses a setup path from the device's service
 * layout. If the layout is unknown, it drops the bond and disconnects so the connection can be
 * retried. Data from the FFC3-family characteristics, whether read or notified, is appended
 * through writeBuffer. FFC4-family notifications overwrite lastPacket under that array's lock.
 * Successful client-config descriptor writes move setup to its next step, so setup advances in
 * callback order.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.mividex.driver.util.ByteUtils;
import com.mividex.driver.util.Logger;

final class BleGattCallback extends BluetoothGattCallback {
	/**
	 * Connection whose fields every callback reads and mutates; callbacks arrive on the Bluetooth
	 * stack's thread, not the caller's.
	 */
	final BleConnection driver;

	BleGattCallback(BleConnection gatt) {
		driver = gatt;
	}

	@Override
	public final void onServicesDiscovered(final BluetoothGatt gatt, int status) {
		// isLongUuid is tested before hasFe7dService, so a device matching both takes the es path.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			driver.resetReadPosition();
			BleConnection.onServicesFound(driver);
			Logger.info(getClass().getSimpleName(),
					"BLE 驱动发现服务成功");
			if (driver.isLongUuid()) {
				Logger.info(getClass().getSimpleName(),
						"BLE 驱动 发现es服务");
				BleConnection.onEsServiceFound(driver);
			} else if (driver.hasFe7dService()) {
				Logger.info(getClass().getSimpleName(),
						"BLE 驱动 发现issc服务");
				BleConnection.onIsscServiceFound(driver);
			} else {
				// Unknown service layout: dump what was found, then drop the bond and reconnect
				Logger.info(getClass().getSimpleName(),
						"BLE 驱动 错误的UUID：" + gatt.getServices());
				for (BluetoothGattService service : gatt.getServices()) {
					Logger.warn(" ** service", service.getUuid().toString());
					for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
						Logger.warn("** character", item.getUuid().toString());
					}
				}
				// The reconnect count and flag are set before disconnectGatt, so they are already
				// in place when the disconnection follows.
				driver.reconnectCount++;
				driver.reconnecting = true;
				driver.removeBond(driver.address);
				driver.disconnectGatt();
			}
		} else {
			Logger.info(getClass().getSimpleName(),
					"BLE 驱动发现服务失败");
			Logger.info(BleConnection.TAG, "onServicesDiscovered received: "
					+ status);
			// Discovery failure takes the same reconnect path as an unknown layout but keeps the
			// bond.
			driver.reconnectCount++;
			driver.reconnecting = true;
			driver.disconnectGatt();
		}
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt g,
											BluetoothGattCharacteristic c, int status) {
		Logger.info(BleConnection.TAG, String.format("onCharacteristicWrite, status: 0x%x", status));
		// Only successful writes are counted: FFC1-family characteristics bump partAckCount,
		// FFC2-family ones bump configAckCount, and any other UUID changes neither.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (c.getUuid().equals(driver.CHAR_FFC1_UUID)
					|| c.getUuid().equals(driver.CHAR_8841_BB3_UUID)
					|| c.getUuid().equals(driver.CHAR_8841_RX_UUID)|| c.getUuid().equals(driver.CHAR_3046_FFC1_UUID)) {
				driver.partAckCount++;
			} else if (c.getUuid().equals(driver.CHAR_FFC2_UUID)
					|| c.getUuid().equals(driver.CHAR_8841_BB4_UUID)|| c.getUuid().equals(driver.CHAR_3046_FFC2_UUID)) {
				driver.configAckCount++;
			}
		}
	}

	@Override
	public final void onCharacteristicRead(final BluetoothGatt g,
			BluetoothGattCharacteristic c, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			// Only the plain FFC2 UUID is handled here, not the 3046 variant; configReadDone is
			// cleared before the hook runs.
			if (c.getUuid().equals(driver.CHAR_FFC2_UUID)) {
				driver.configReadDone = false;
				BleConnection.onConfigRead(driver);
			}
			if (c.getUuid().equals(driver.CHAR_FFC1_UUID)
					|| c.getUuid().equals(driver.CHAR_3046_FFC1_UUID)
					|| c.getUuid().equals(driver.CHAR_8841_BB3_UUID)) {
				driver.ffc1ReadFailed = true;
				// keyType takes the raw GATT status of the failed read.
				driver.keyType = status;
				Logger.info(BleConnection.TAG, "mbEsRxReadFailed : status" + status);
			}
			return;
		}

		// A successful read of the FFC3 family is fed into the same buffer as notifications.
		if (c.getUuid().equals(driver.CHAR_FFC3_UUID)
				|| c.getUuid().equals(driver.CHAR_1E4D_616_UUID)
				|| c.getUuid().equals(driver.CHAR_1E4D_UUID) || c.getUuid().equals(driver.CHAR_3046_FFC3_UUID)) {
			byte[] b = c.getValue();
			String statusStr = "";
			// Each byte becomes two uppercase hex digits, e.g. {0x0A, 0xFF} gives "0AFF".
			for (int i = 0; i < b.length; i++) {
				statusStr += String.format("%02X", b[i]);
			}
			Logger.info(BleConnection.TAG, "OnRead " + statusStr + "@"
					+ BleConnection.elapsedRealtime());
			driver.writeBuffer(b);
		} else if (c.getUuid().equals(driver.CHAR_FFC1_UUID)
				|| c.getUuid().equals(driver.CHAR_8841_BB3_UUID) || c.getUuid().equals(driver.CHAR_3046_FFC1_UUID)) {
			driver.ffc1ReadDone = true;
		} else if (c.getUuid().equals(driver.FIRMWARE_REVISION_UUID)) {
			BleConnection.onFirmwareRead(driver);
			byte[] firmware = c.getValue();
			// Decoded with the platform default charset, which is UTF-8 on Android.
			driver.firmwareVersion = new String(firmware);
			Logger.info(BleConnection.TAG, "get firmwareVersion: " + driver.firmwareVersion);
		} else if (c.getUuid().equals(driver.SOFTWARE_REVISION_UUID)) {
			BleConnection.onSoftwareRead(driver);
			byte[] software = c.getValue();
			driver.softwareVersion = new String(software);
			Logger.info(BleConnection.TAG, "get softwareVersion: " + driver.softwareVersion);
		} else if (c.getUuid().equals(driver.CHAR_FFC2_UUID)|| c.getUuid().equals(driver.CHAR_3046_FFC2_UUID)) {
			// The hook runs before configData and configReadDone are updated.
			BleConnection.onConfigRead(driver);
			byte[] configBytes = c.getValue();
			// Values under 3 bytes count as not read. Longer ones are cut to configData's size: if
			// it holds 8 bytes, a 20-byte value copies only its first 8.
			if (configBytes.length < 3) {
				driver.configReadDone = false;
			} else {
				System.arraycopy(configBytes, 0, driver.configData, 0,
						Math.min(configBytes.length, driver.configData.length));
				driver.configReadDone = true;
			}
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {

	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt g,
			BluetoothGattDescriptor descriptor, int status) {
		Logger.info(BleConnection.TAG, String.format("onDescriptorWrite, status: 0x%x", status));
		// Both blocks require success on the client config descriptor; this one reacts to the FFC4
		// family.
		if (status == BluetoothGatt.GATT_SUCCESS
				&& descriptor.getUuid().equals(
						BleConnection.CLIENT_CONFIG_UUID)) {
			if (descriptor.getCharacteristic().getUuid()
					.equals(driver.CHAR_FFC4_UUID)||descriptor.getCharacteristic().getUuid()
					.equals(driver.CHAR_1E4D_617_UUID)||descriptor.getCharacteristic().getUuid().equals(driver.CHAR_3046_FFC4_UUID)) {
				BleConnection.onFirstNotifyEnabled(driver);
			}
		}

		if (status == BluetoothGatt.GATT_SUCCESS
				&& descriptor.getUuid().equals(
						BleConnection.CLIENT_CONFIG_UUID)) {
			if (descriptor.getCharacteristic().getUuid()
					.equals(driver.CHAR_FFC3_UUID)||descriptor.getCharacteristic().getUuid()
					.equals(driver.CHAR_1E4D_616_UUID)||descriptor.getCharacteristic().getUuid()
					.equals(driver.CHAR_1E4D_UUID)||descriptor.getCharacteristic().getUuid().equals(driver.CHAR_3046_FFC3_UUID)) {
				// These two checks are independent: the es layout gets the second hook, while the
				// fe7d layout is treated as fully connected at this point.
				if (driver.isLongUuid()) {
					BleConnection.onSecondNotifyEnabled(driver);
				}

				if (driver.hasFe7dService()) {
					driver.onConnected();
				}
			}
		}
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt g,
			BluetoothGattCharacteristic c) {
		Logger.info(BleConnection.TAG, this + " Notify, uuid "
				+ "" + c.getUuid().toString());
		// FFC3-family notifications append to the stream; FFC4-family ones replace the last
		// packet.
		if (c.getUuid().equals(driver.CHAR_FFC3_UUID)
				|| c.getUuid().equals(driver.CHAR_1E4D_616_UUID)
				|| c.getUuid().equals(driver.CHAR_1E4D_UUID) || c.getUuid().equals(driver.CHAR_3046_FFC3_UUID)) {
			byte[] b = c.getValue();
			Logger.info(BleConnection.TAG, this + " Notify " + ByteUtils.toHex(b)
					+ "@" + BleConnection.elapsedRealtime());
			driver.writeBuffer(b);
		} else if (c.getUuid().equals(driver.CHAR_FFC4_UUID)
				|| c.getUuid().equals(driver.CHAR_1E4D_617_UUID)|| c.getUuid().equals(driver.CHAR_3046_FFC4_UUID)) {
			byte[] b=c.getValue();
			// Keep at most as many bytes as the packet buffer holds
			synchronized (driver.lastPacket) {
				// lastStatusA records the copied length. A 30-byte value into a 20-byte lastPacket
				// copies and records 20, and bytes past lastStatusA keep older contents.
				driver.lastStatusA = b.length;
				if (driver.lastStatusA > driver.lastPacket.length) {
					driver.lastStatusA = driver.lastPacket.length;
				}
				System.arraycopy(b, 0, driver.lastPacket, 0,
						driver.lastStatusA);
			}
		}
	}

	@Override
	public final void onConnectionStateChange(final BluetoothGatt g,
			int status, int newState) {
		// Repeated states are ignored, so the timer cancel and hooks run once per transition.
		if (driver.connectionState == newState) {
			Logger
					.debug(BleConnection.TAG, String.format(
							"duplicate driver state:%d",
							newState));
			return;
		}

		driver.connectionState = newState;
		// Any real state change cancels the pending disconnect timer; purge removes its cancelled
		// tasks from the queue.
		if (driver.disconnectTimer != null) {
			driver.disconnectTimer.cancel();
			driver.disconnectTimer.purge();
			BleConnection.onTimerCanceled(driver);
		}
		Logger.info(BleConnection.TAG, "onConnectionStateChange, status: " + status);
		synchronized (driver.dataLock) {
			BleConnection.onStateChangeLocked(driver);
			// If notifyEnabled is set, the rest is skipped, including storing gatt and posting the
			// disconnect notification.
			if (driver.notifyEnabled) {
				Logger.info(BleConnection.TAG, "stop connect");
				return;
			}
		}

		// A connect that arrives after connectAborted was set falls through to the last branch and
		// is only logged.
		if (driver.connectAborted == false
				&& newState == BluetoothProfile.STATE_CONNECTED) {
			driver.gatt = g;
			driver.connectSuccessCount += 1;
			BleConnection.onConnectSuccess(driver);
			Logger.info(getClass().getSimpleName(), "** BLE 驱动已连接上");
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Logger.info(BleConnection.TAG, "status change, newState: " + newState);
			driver.postDisconnectNotify();
		} else {
			Logger.info(BleConnection.TAG, "status change, newState: " + newState);
		}
	}

	@Override
	public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		Logger.info(BleConnection.TAG, String.format("rssi=%d status=%d",
				rssi, status));
		// The hook fires whatever the status; the RSSI value itself is only logged.
		BleConnection.onRssiRead(driver);
	}
}
