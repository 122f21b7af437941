/*
 * Operations each slot device offers. BaseDevice implements getState and isConnected2, where state
 * 2 means connected.
 */
package com.mividex.slotapi;

interface SlotDevice {
	int getState();

	int getId();

	boolean isConnected2();

	void disconnect();

	int transmit(byte[] apdu, int size, byte[] answer, int[] p);

	boolean connect();
}
