/*
 * Reacts to the Bluetooth broadcasts the manager registers for: adapter power, scan mode and bond
 * state changes. Adapter on starts the driver, turning off clears discoverable and stops the
 * driver, and off unregisters this receiver. Scan mode changes keep the manager's discoverable
 * flag in step and report the end of a discoverable period as EVENT_TIMEOUT. A bonding attempt
 * that falls back to no bond restarts the driver.
 */
package com.mividex.driver.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mividex.driver.util.Logger;

class StateReceiver extends BroadcastReceiver {
  final BluetoothManager2 manager;

  StateReceiver(BluetoothManager2 manager) {
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // When disable the BlueTooth, the recvier wiil get switch off the BT on driver.
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // A missing state extra yields -1, which matches no case.
      switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
        case BluetoothAdapter.STATE_OFF:
          Logger.debug(BluetoothManager2.TAG, "BluetoothAdapter off");
          // After this, enable() must register the receiver again before a later STATE_ON can
          // reach startDriver.
          BluetoothManager2.updateReceiverRegistration(manager, false);
          break;
        case BluetoothAdapter.STATE_ON:
          Logger.debug(BluetoothManager2.TAG, "BluetoothAdapter on");
          manager.startDriver();
          break;
        case BluetoothAdapter.STATE_TURNING_ON:
          Logger.debug(BluetoothManager2.TAG, "BluetoothAdapter turning on");
          break;
        case BluetoothAdapter.STATE_TURNING_OFF:
          Logger.debug(BluetoothManager2.TAG, "BluetoothAdapter turning off");
          manager.discoverable = false;
          manager.stop();
          break;
        default:
          break;
      }
    } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
      int preMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
      int curMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
      Logger.debug(BluetoothManager2.TAG, "Discoverable before: " + manager.discoverable);
      Logger.debug(BluetoothManager2.TAG, "Prestate: " + preMode + " Curstate: " + curMode);
      // Connectable counts as a timeout only if discoverable was set earlier; for example,
      // discoverable then connectable fires EVENT_TIMEOUT once and clears the flag, so a second
      // connectable change fires nothing.
      if (curMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
        if (manager.discoverable) {
          // discoverable mode ended
          manager.notifyListeners(BluetoothManager2.EVENT_TIMEOUT);
          manager.discoverable = false;
        }
      } else if (curMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        manager.discoverable = true;
      } else if (curMode == BluetoothAdapter.SCAN_MODE_NONE) {
        manager.discoverable = false;
      }

      Logger.debug(BluetoothManager2.TAG, "Discoverable now: " + manager.discoverable);
    } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
      // ACL disconnects are ignored here.
    } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
      // Bonding attempt failed
      int curState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
      int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
      // Only the BONDING to NONE transition restarts the driver; BONDING to BONDED or any other
      // pair is ignored.
      if (preState == BluetoothDevice.BOND_BONDING && curState == BluetoothDevice.BOND_NONE) {
        manager.driver.restart();
      }
    }
  }
}
