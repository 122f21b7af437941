/*
 * Describes a Bluetooth peer that was found by scanning or restored from the saved-device
 * database, and picks the transport that SlotApi.createDevice will use for it. fromBluetoothDevice
 * fills in address, name and alias from the platform object. fromAdvertisement builds on it: it
 * parses the advert, chooses Classic or BLE, and for auto-connect adverts checks the advertised
 * connect key against a hash of the stored auth code. toDbRecord and fromDbRecord move the same
 * fields to and from a DbRecord under matching keys. Identity is the address, which equals and
 * hashCode both use.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.mividex.driver.util.ByteUtils;
import com.mividex.slotapi.ScanRecordParser.ProtocolType;
import com.mividex.slotapi.ScanRecordParser.TransportType;
import com.mividex.slotapi.ext.Base64Helper;
import com.mividex.slotapi.ext.DbRecord;
import com.mividex.slotapi.ext.DeviceInfoDBService;
import com.mividex.support.HashUtils;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

import java.lang.reflect.Method;
import java.util.Arrays;

public class BluetoothDeviceInfo {
	/**
	 * Transport values read by SlotApi.createDevice: Classic yields a ClassicSession, and any
	 * other value yields a BleSlotDevice.
	 */
	public static final int TRANSPORT_CLASSIC = 8;
	public static final int TRANSPORT_BLE = 16;
	protected static final int NO_MODE = -1;
	protected static final int MODE_JUST_WORK = 0;
	protected static final int MODE_PASSKEY = 1;
	protected static final int MODE_SPP = 2;
	protected static final int MODE_OOB = 3;
	private static final String TAG = BluetoothDeviceInfo.class.getSimpleName();
	protected String address;
	protected String name, alias;
	/**
	 * Set only by fromAdvertisement; the other factories leave it at 0.
	 */
	protected int mode;
	/**
	 * Decoded from a saved record's auth_code. fromAdvertisement loads it only for an auto-connect
	 * advert that has a saved record.
	 */
	protected byte[] authCode;
	/**
	 * 是否通过authData校验
	 */
	private boolean authVerified = false;
	protected int flags = 0;
	private ScanRecordParser advertisement;
	/**
	 * fromBluetoothDevice switches this to BLE when BLE is ready. fromAdvertisement always
	 * overwrites it.
	 */
	protected int transport = TRANSPORT_CLASSIC;
	/**
	 * Kept as passed in; getRawData hands out copies.
	 */
	private byte[] rawData;

	public static BluetoothDeviceInfo fromBluetoothDevice(BluetoothDevice device) {
		BluetoothDeviceInfo info = new BluetoothDeviceInfo();
		info.address = device.getAddress();
		info.name = device.getName();
		try {
			// The alias comes from a non-public method found by reflection, trying getAliasName
			// first and then getAlias. If both fail, alias stays null and getDisplayName falls
			// back to name.
			final Method mthd = device.getClass().getDeclaredMethod(
					"getAliasName");
			mthd.setAccessible(true);
			info.alias = (String) mthd.invoke(device);
		} catch (Exception ex) {
			try {
				final Method mthd = device.getClass().getDeclaredMethod(
						"getAlias");
				mthd.setAccessible(true);
				info.alias = (String) mthd.invoke(device);
			} catch (Exception e) {

			}
		}

		// Without a context BLE readiness can't be checked, so the transport stays Classic.
		if (LibraryLoader.getContext() == null) {
			Logger.error("application context not set, can not select ble");
		} else {
			if (BluetoothScanner.isBleReady(LibraryLoader.getContext())) {
				info.transport = TRANSPORT_BLE;
			}
		}
		return info;
	}

	static BluetoothDeviceInfo fromDbRecord(DbRecord record) {
		BluetoothDeviceInfo bluetoothDevice = new BluetoothDeviceInfo();
		// Reads the keys that toDbRecord writes. media_id becomes name, while mode, transport and
		// advertisement keep their defaults, so createDevice treats a restored record as Classic.
		String auth = record.getString("auth_code");
		bluetoothDevice.authCode = Base64Helper.decode(auth);
		bluetoothDevice.address = record.getString("adress");
		bluetoothDevice.alias = record.getString("alias");
		bluetoothDevice.name = record.getString("media_id");
		return bluetoothDevice;
	}

	public static BluetoothDeviceInfo create(final String name, String address,
			boolean used) {
		// Only name and address are set here; transport stays Classic and mode stays 0.
		BluetoothDeviceInfo info = new BluetoothDeviceInfo();
		info.name = name;
		info.address = address;
		return info;
	}

	protected DbRecord toDbRecord() {
		DbRecord record = new DbRecord();
		record.putValue("adress", this.address);
		// Stores the display name, so a missing alias is saved as the name and read back later as
		// the alias.
		record.putValue("alias", this.getDisplayName());
		if (this.authCode != null) {
			record.putValue("auth_code", Base64Helper.encode(this.authCode));
		} else {
			// A missing auth code is written as an empty string rather than left out of the
			// record.
			record.putValue("auth_code", "");
		}
		record.putValue("media_id", this.name);
		return record;
	}

	public static BluetoothDeviceInfo fromAdvertisement(BluetoothDevice device,
			int mode, byte[] advertisement) {
		// The transport chosen there is always overwritten below; only address, name and alias
		// carry over.
		BluetoothDeviceInfo info = fromBluetoothDevice(device);
		info.mode = mode;

		// 使用蓝牙广播识别设备的蓝牙协议、当前连接状态
		info.advertisement = new ScanRecordParser(advertisement);
		info.rawData = advertisement;
		String bluetoothDeviceName = info.advertisement
				.getAdvertisementName();
		// A non-empty advertised name replaces the name the platform reported.
		if (!TextUtils.isEmpty(bluetoothDeviceName)) {
			info.name = bluetoothDeviceName;
		}
		Logger.info(TAG, info.address + " isDoubleMode: "
				+ info.advertisement.isConnectable());
		boolean recommandUseBluetoothClassic = false;
        // Classic is chosen only for a connectable device that isMividexDevice accepts. It also
        // needs flag B off or an advertised Classic transport. Everything else uses BLE.
        if (info.advertisement.isVendorDevice() && info.advertisement.isConnectable()) {
            if (!FeatureFlags.isEnabledB()) {
                recommandUseBluetoothClassic = true;

            } else if (info.advertisement.getTransportType() == TransportType.Classic) {
				recommandUseBluetoothClassic = true;

			} else {
				recommandUseBluetoothClassic = false;

			}
        } else {
            recommandUseBluetoothClassic = false;

        }

		Logger.info(TAG, info.advertisement.getProtocolType()
				+ " key recommandUseBluetoothClassic: "
				+ recommandUseBluetoothClassic);
		if (info.advertisement.isVendorDevice() && recommandUseBluetoothClassic) {
			Logger.info(TAG, "device " + info.name
					+ "'s rssi of device recommand use bluetooth classic mode");
			info.transport = TRANSPORT_CLASSIC;
			// Classic uses an address derived from the advert. The database lookup below uses this
			// converted address, so saved records must be keyed by it.
			info.address = info.advertisement.convertAddress(info.address);
			Logger.info(TAG, "device " + info.name + " after modify address: "
					+ info.address);
		} else {
			Logger.info(TAG, "device " + info.name + " use BLE");
			info.transport = TRANSPORT_BLE;
		}

		if (info.advertisement.canAutoConnect()) {
			Logger.info(TAG, "can auto connect");
			byte[] connectKey = info.advertisement.getConnectKey();
			// Longer keys pass this check but can never match below, because Arrays.equals also
			// compares lengths against the two-byte value.
			if (connectKey != null && connectKey.length >= 2) {
				DeviceInfoDBService dbService = new DeviceInfoDBService(
						LibraryLoader.getContext());
				DbRecord record = dbService.findByAddress(info.address);
				if (record != null) {
					info.authCode = Base64Helper.decode(record
							.getString("auth_code"));

					byte[] hashAuthData = HashUtils.digestSecondary(
							info.authCode, 0x00, 0x10);
					if (hashAuthData != null && hashAuthData.length >= 2) {
						// Takes the first pair of hash bytes that is not both zero. For example, a
						// hash starting 00 00 3A 7F gives 3A 7F. If every pair is zero, the value
						// stays 00 00.
						byte[] recordAuthData = new byte[2];
						Arrays.fill(recordAuthData, (byte) 0x00);
						for (int i = 0; i < hashAuthData.length; i += 2) {
							if (hashAuthData[i] != 0
									|| hashAuthData[i + 1] != 0) {
								recordAuthData[0] = hashAuthData[i];
								recordAuthData[1] = hashAuthData[i + 1];
								break;
							}
						}
						Logger.info(
								TAG,
								"recordAuthData: "
										+ ByteUtils.toHex(connectKey)
										+ ", hashAuthData: "
										+ ByteUtils.toHex(hashAuthData));
						if (Arrays.equals(recordAuthData, connectKey)) {
							// This is the only place authVerified becomes true; every other path
							// leaves it false.
							info.authVerified = true;
						}
					}
				}
			}
		}
		return info;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return alias != null ? alias : getName();
	}

	public boolean isBonded() {
		// The bond state is asked of the platform on each call and never cached.
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);
		return dev != null && dev.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	@Override
	public boolean equals(Object o) {
		// Two infos are equal only when both have non-empty matching addresses. With an empty
		// address equality fails, and hashCode falls back to identity.
		if (TextUtils.isEmpty(this.address)) {
			return false;
		}
		if (!(o instanceof BluetoothDeviceInfo)) {
			return false;
		}
		if (TextUtils.isEmpty(((BluetoothDeviceInfo) o).address)) {
			return false;
		}
		return this.address.equals(((BluetoothDeviceInfo) o).address);
	}

	public int getMode() {
		return this.mode;
	}
	
	ScanRecordParser getSecurityData() {
		// Null unless the info was built by fromAdvertisement.
		return advertisement;
	}

	public boolean isSaved() {
		// Opens a database service and looks up by address on every call.
		DeviceInfoDBService dbService = new DeviceInfoDBService(
				LibraryLoader.getContext());
		DbRecord record = dbService.findByAddress(this.address);
		return (record != null);
	}

	@Override
	public int hashCode() {
		if (TextUtils.isEmpty(this.address)) {
			return super.hashCode();
		}
		return address.hashCode();
	}

	public boolean isAuthVerified() {
		return authVerified;
	}

	@Override
	public String toString() {
		return getName();
	}

	public byte[] getRawData() {
		// Returns a fresh copy each time, or null when no advert was kept.
		byte[] rawDataBuffer = null;
		if (rawData != null) {
			rawDataBuffer = new byte[rawData.length];
			System.arraycopy(rawData, 0, rawDataBuffer, 0, rawData.length);
		}
		return rawDataBuffer;
	}

	protected boolean isJustWork() {
		// With an advert, the protocol type decides. Otherwise bit 7 of the fourth address octet
		// decides: in 12:34:56:9A:…, substring(9, 11) is 9A, and 0x9A & 0x80 is non-zero, so the
		// result is not Just Works.
		if (advertisement != null) {
			return advertisement.getProtocolType() == ProtocolType.Justwork;
		} else {
			return (Integer.parseInt(this.address.substring(9, 11), 16) & 1 << 7) == 0;
		}
	}

	protected boolean isSpp() {
		// Without an advert this is the exact opposite of isJustWork. With an advert each method
		// checks its own protocol type, so both can be false.
		if (advertisement != null) {
			return advertisement.getProtocolType() == ProtocolType.SPP;
		} else {
			return (Integer.parseInt(this.address.substring(9, 11), 16) & 1 << 7) != 0;
		}
	}
}
