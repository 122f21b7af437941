/*
 * Common base for slot devices. The constructor reads per-type PIN and APDU modes from EsConfig.
 * Each device tracks a connection state: 0 idle, 1 set by connectAsync, 2 connected. Registered
 * StateListeners hear about changes through a StateNotifyTask posted to mainHandler, so they run
 * on that handler's thread, not the caller's. The state field is private, and only setState
 * assigns it; setState also clears the cache when the device drops back to idle.
 */
package com.mividex.slotapi;

import com.mividex.config.EsConfig;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

import java.util.Arrays;
import java.util.HashSet;

public abstract class BaseDevice extends AbstractSlotApi implements
		SlotDevice, DeviceApi, ApiConstants {
	String TAG4 = BaseDevice.class.getSimpleName();
	protected static final int STATE_IDLE = 0;

	private int state = STATE_IDLE;
	protected HashSet<StateListener> listeners;

	protected BaseDevice() {
		// getType() is called here, during construction, so a subclass override must not rely on
		// that subclass's own instance fields.
		EsConfig config = EsConfig.load(LibraryLoader.getContext());
		this.setPinMode(config.getConvertMode(getType()),
				config.getAuthMode(getType()), config.getChangeMode(getType()));
		this.setApduSendMode(config.getApduMode(getType()));
		listeners = new HashSet<StateListener>();
	}

	void notifyDisconnected() {
		// Sends a state-0 notification without touching the state field, so getState can still
		// report the earlier value.
		notifyStateChanged(0);
	}

	private void notifyStateChanged(final int state) {
		StateNotifyTask task = new StateNotifyTask(this, state);
		// Listeners are not called here; the task runs later on mainHandler's thread.
		mainHandler.post(task);
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public boolean isConnected2() {
		return state == 2;
	}

	/**
	 * State 1 is set synchronously. ConnectTask then runs connect on a new thread.
	 */
	public void connectAsync() {
		setState(1);
		Logger.info(TAG4, this.toString()+" connectAsync called");
		new Thread(new ConnectTask(this)).start();
	}

	public void addListener(StateListener listener) {
		synchronized (listeners) {
			// Duplicates are rejected by identity, and the HashSet would also reject an equal
			// listener. A null listener is ignored.
			for (StateListener existing : listeners) {
				if (existing == listener) {
					return;
				}
			}
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(StateListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				// Removal goes through the set's equals and hashCode, and a null argument is
				// ignored.
				listeners.remove(listener);
			}
		}
	}

	public abstract int getType();

	/**
	 * The type of the key pair at this index, from the algorithm readPublicKey reports: 1 RSA-1024,
	 * 2 RSA-2048, 3 SM2.
	 */
	public int getCertType(int index) throws BluetoothException {
		return readPublicKey(index).getIndex();
	}

	@Override
	public abstract int getId();

	/**
	 * Plain holder whose fields are filled in by code in this package or in subclasses; it has no
	 * setters.
	 */
	public static class ConnectInfo {

		protected int version;
		protected int flags;
		protected int length;
		protected int offset;
		protected AuthKey key;

		public int getVersion() {
			return version;
		}

		public int getFlags() {
			return flags;
		}

		public int getLength() {
			return length;
		}

		public int getOffset() {
			return offset;
		}

		public AuthKey getKey() {
			return key;
		}
	}

	/**
	 * Two keys are equal when index, type and the contents of getBytes all match.
	 */
	public static abstract class AuthKey {

		protected int type;
		protected int index;

		public int getType() {
			return this.type;
		}

		public int getIndex() {
			return this.index;
		}

		public abstract byte[] getBytes();

		@Override
		public boolean equals(Object o) {
			return ((o instanceof AuthKey)
					&& (this.index == ((AuthKey) o).index)
					&& (this.type == ((AuthKey) o).type) && (Arrays.equals(
					this.getBytes(), ((AuthKey) o).getBytes())));
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Returns the previous state. A move from non-idle to idle clears the cache. For example, 2 →
	 * 0 clears the cache and notifies 0, while 0 → 0 only logs.
	 */
	protected int setState(int state) {
		int old = this.state;
		this.state = state;
		if(old != STATE_IDLE && state == STATE_IDLE) {
			clearCache();
		}
		Logger.info(TAG4, this.toString()+" "+old+" -> "+state+"|"+this.state);
		if (state != old) {
			notifyStateChanged(state);
		}
		return old;
	}

	public interface StateListener {
		void onStateChanged(int state, BaseDevice device);
	}
	
	@Override
	public String toString() {
		// The reference part is Object's identity string, which tells apart two devices with the
		// same type and id.
		return "EsDevice[reference="+super.toString()+", type="+getType()+", id="+getId()+", curState="+state+"]";
	}
}
