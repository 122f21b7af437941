/*
 * Process-wide entry point. It loads the native library once, creates slot devices from
 * DeviceRequests, remembers them by id, and routes mask-based calls to one of two lazily created
 * managers: AudioConnector for bit 1 and DriverConnector for bit 2. Bit 1 wins when both bits are
 * set, so a mask of 3 reaches only the audio manager. A mask with neither bit does nothing.
 */
package com.mividex.slotapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

public class SlotApi {
	private static SlotApi instance;
	private static final String TAG = SlotApi.class.getSimpleName();
	private SlotManager connector = null;
	private SlotManager driverManager = null;
	private SparseArray<BaseDevice> devices = new SparseArray<BaseDevice>();

	private SlotApi(Context context) {
		LibraryLoader.loadDefault(context.getApplicationContext());
	}
	private SlotApi(Context context, String library) {
		if (TextUtils.isEmpty(library)) {
			LibraryLoader.loadDefault(context.getApplicationContext());
		} else {
			LibraryLoader.loadLibrary(context.getApplicationContext(), library);
		}
	}

	/**
	 * Only the first call's context is used; later calls return the same instance.
	 */
	public static synchronized SlotApi getInstance(Context context) {
		if (instance == null) {
			instance = new SlotApi(context);
		}
		return instance;
	}

	/**
	 * The library name takes effect only if no instance exists yet, whichever variant ran first.
	 * An empty name loads the default library.
	 */
	public static synchronized SlotApi getInstanceWithName(Context context, String library) {
		if (instance == null) {
			instance = new SlotApi(context, library);
		}
		return instance;
	}

	private void registerDevice(BaseDevice device) {
		if (device != null) {
			devices.put(device.getId(), device);
		}
	}

	private SparseArray<BaseDevice> getDeviceMap() {
		return devices;
	}

	/**
	 * Any flag other than 2 falls back to the audio manager, which is shared with flag 1.
	 */
	private synchronized SlotManager getManager(int flag) {
		SlotManager manager = null;
		switch (flag) {
		case 1:
			if (this.connector == null) {
				this.connector = new AudioConnector();
			}
			manager = this.connector;
			break;
		case 2:
			if (this.driverManager == null){
				this.driverManager = new DriverConnector();
			}
			manager = this.driverManager;
			break;
		default:
			if (this.connector == null) {
				this.connector = new AudioConnector();
			}
			manager = this.connector;
			break;
		}
		return manager;
	}

	protected Context getContext() {
		return LibraryLoader.getContext();
	}

	/**
	 * Each created device is stored by getId(), replacing any earlier device with the same id. An
	 * unknown type returns null without registering anything.
	 */
	public BaseDevice createDevice(DeviceRequest request) {
		BaseDevice device = null;
		if (request instanceof DeviceSupplier) {
			device = ((DeviceSupplier) request).get();
		} else {
			switch (request.getType()) {
			case 1:
				device = AudioSlotDevice.getInstance();
				break;
			case 2:
				BluetoothDeviceInfo deviceInfo = (BluetoothDeviceInfo) request
						.getPayload();
				// The transport set in BluetoothDeviceInfo picks the class: Classic gives
				// ClassicSession, and any other value gives BleSlotDevice.
				if (deviceInfo.transport == BluetoothDeviceInfo.TRANSPORT_CLASSIC) {
					Logger.info(TAG, "work as classic bluetooth mode");
					device = new ClassicSession(deviceInfo);
				} else {
					Logger.info(TAG, "work as ble mode");
					device = new BleSlotDevice(deviceInfo);
				}
				break;
			case 4:
				device = new UsbSlotDevice();
				break;
			default:
				return null;
			}
		}
		this.registerDevice(device);
		return device;
	}
	
	public void release(int mask) {
		if ((mask & 1) == 1) {
			getManager(1).release();
		} else if ((mask & 2) == 2) {
			getManager(2).release();
		}
	}

	public void transmitTo(int mask, int timeout) {
		if ((mask & 1) == 1) {
			getManager(1).start(timeout);
		} else if ((mask & 2) == 2) {
			getManager(2).start(timeout);
		}
	}

	public void setCallback(int flag, StateCallback callback) {
		if ((flag & 0x1) == 1) {
			// The manager is reset before the new callback is set on it.
			getManager(1).reset();
			getManager(1).setCallback(callback);
		} else if ((flag & 0x2) == 2) {
			getManager(2).reset();
			getManager(2).setCallback(callback);
		}
	}

	/**
	 * Calls stop on the selected manager; transmitTo is what starts it.
	 */
	public void open(int flag) {
		if ((flag & 0x1) == 1) {
			getManager(1).stop();
		} else if ((flag & 0x2) == 2) {
			getManager(2).stop();
		}
	}

	/**
	 * Returns null for an id that was never registered through createDevice.
	 */
	public BaseDevice getDevice(int index) {
		return devices.get(index);
	}
}
