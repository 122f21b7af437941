/*
 * Carries a device type code and an optional payload to SlotApi.createDevice; for type 2 the
 * payload must be a BluetoothDeviceInfo.
 */
package com.mividex.slotapi;

public class DeviceRequest {
	private int type;
	private Object payload;

	public DeviceRequest(int type) {
		this.type = type;
	}

	public DeviceRequest(int type, Object payload) {
		this.type = type;
		this.payload = payload;
	}

	public int getType() {
		return type;
	}

	public Object getPayload() {
		return payload;
	}
}
