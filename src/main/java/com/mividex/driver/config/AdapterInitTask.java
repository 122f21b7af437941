/*
 * Stores the default Bluetooth adapter into the manager on whichever thread runs it, then wakes
 * all threads waiting on the shared lock.
 */
package com.mividex.driver.config;

import android.bluetooth.BluetoothAdapter;

class AdapterInitTask implements Runnable {
  private final Object lock;
  final BluetoothManager2 manager;

  AdapterInitTask(BluetoothManager2 manager, Object lock) {
    this.manager = manager;
    this.lock = lock;
  }

  @Override
  public void run() {
    manager.adapter = BluetoothAdapter.getDefaultAdapter();
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
