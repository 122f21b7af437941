/*
 * Filters broadcasts by action and forwards only adapter state changes; any other action delivered
 * to it is ignored.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adapter state receiver of a BluetoothScanner: hands each ACTION_STATE_CHANGED state to
 * dispatchBluetoothState.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
	final BluetoothScanner scanner;

	BluetoothStateReceiver(BluetoothScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// An intent without EXTRA_STATE is reported as BluetoothScanner.STATE_OFF.
			scanner.dispatchBluetoothState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothScanner.STATE_OFF));
		}
	}
}
