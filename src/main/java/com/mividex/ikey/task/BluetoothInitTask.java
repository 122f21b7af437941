/*
 * Fetches the device's default Bluetooth adapter into the shared owner, then wakes any thread
 * blocked on the waiter.
 */
package com.mividex.ikey.task;

import android.bluetooth.BluetoothAdapter;

import com.mividex.slotapi.BlockingWaiter;

/**
 * 初始化蓝牙相关
 */
class BluetoothInitTask implements Runnable {
  private final BlockingWaiter initTask;
  final KeyInterfaceImpl owner;

  BluetoothInitTask(KeyInterfaceImpl owner, BlockingWaiter initTask) {
    this.owner = owner;
    this.initTask = initTask;
  }

  @Override
  public void run() {
    owner.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Waiters are notified only after the assignment, so they see the adapter already set on the
    // owner.
    initTask.notifyWaiters();
  }
}
