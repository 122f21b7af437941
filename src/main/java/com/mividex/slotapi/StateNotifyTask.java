/*
 * Delivers one state value to each listener of a device while holding the listener set's lock, so
 * addListener and removeListener wait until delivery ends.
 */
package com.mividex.slotapi;

class StateNotifyTask implements Runnable {
	final BaseDevice device;
	private final int state;

	StateNotifyTask(BaseDevice board, int state) {
		device = board;
		this.state = state;
	}

	@Override
	public void run() {
		synchronized (device.listeners) {
			for (BaseDevice.StateListener listener : device.listeners) {
				listener.onStateChanged(state, device);
			}
		}
	}
}
