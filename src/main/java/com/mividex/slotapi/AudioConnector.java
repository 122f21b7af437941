/*
 * Exposes the audio singleton as a slot and ties its connection to headset plug detection. start
 * registers a HeadsetPlug whose listener reports into this dispatcher. stop unregisters it and
 * posts stopTask to a private worker thread. The connected flag, read and written only inside
 * synchronized start and stop, makes repeated calls no-ops.
 */
package com.mividex.slotapi;

import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.support.LibraryLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AudioConnector extends EventDispatcher {
	private static final String TAG = AudioConnector.class.getSimpleName();
	private HeadsetPlug headsetPlug;
	AudioSlotDevice device = null;
	private boolean connected = false;
	int state = 0;
	Runnable workerTask = new StateReportTask(this);
	Runnable stopTask = new StateNotifyTask2(this);
	Handler handler;

	public AudioConnector() {
		HandlerThread handlerThread = new HandlerThread(
				"EsAudioConnector_worker_thread");
		handlerThread.start();
		// stopTask runs on this thread's looper, not on the caller's thread.
		handler = new Handler(handlerThread.getLooper());

		headsetPlug = new HeadsetPlug();
		headsetPlug.setListener(new HeadsetStateListener(this));
		device = AudioSlotDevice.getInstance();
	}

	@Override
	public synchronized void stop() {
		if (connected) {
			headsetPlug.unregister();
			handler.post(stopTask);
			connected = false;
		}
	}

	@Override
	public synchronized void start(int timeout) {
		if (!connected) {
			headsetPlug.register(LibraryLoader.getContext());
			connected = true;
		}
	}

	@Override
	protected void dispatchEvent(Event event) {
		// Records the last event type before passing it on, so state holds what listeners were
		// last told.
		state = event.getType();
		super.dispatchEvent(event);
	}

	@Override
	public BaseDevice getDevice(int slot) {
		// Null for any slot other than the singleton's own id.
		return (device.getId() == slot) ? device : null;
	}

	@Override
	public List<BaseDevice> getDevices() {
		ArrayList<BaseDevice> devices = new ArrayList<BaseDevice>();
		// The list is empty unless the singleton reports connected (state 2).
		if (device.isConnected2()) {
			devices.add(device);
		}
		return Collections.unmodifiableList(devices);
	}

	@Override
	public BaseDevice getDefaultDevice() {
		return device;
	}
}
