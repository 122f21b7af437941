/*
 * When a DeviceRequest also implements this, createDevice takes its device from get() and ignores
 * the type.
 */
package com.mividex.slotapi;

public interface DeviceSupplier {
	BaseDevice get();
}
