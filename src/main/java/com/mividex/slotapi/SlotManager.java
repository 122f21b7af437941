/*
 * Contract shared by AudioConnector and DriverConnector. SlotApi picks one by flag and drives it
 * through start, stop, reset, release and setCallback.
 */
package com.mividex.slotapi;

import java.util.List;

interface SlotManager {
	void start(int timeout);

	void stop();

	void reset();

	void release();

	void setCallback(StateCallback stateCallback);

	void removeCallback(StateCallback stateCallback);

	BaseDevice getDevice(int slotIndex);

	List<BaseDevice> getDevices();

	BaseDevice getDefaultDevice();
}
