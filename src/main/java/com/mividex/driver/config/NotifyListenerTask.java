/*
 * Delivers one event on the manager's notify thread, reading the listener only when run, so a
 * listener cleared after posting receives nothing.
 */
package com.mividex.driver.config;

class NotifyListenerTask implements Runnable {
  private final int event;
  final BluetoothManager2 manager;

  NotifyListenerTask(BluetoothManager2 manager, int event) {
    this.manager = manager;
    this.event = event;
  }

  @Override
  public void run() {
    BluetoothManager2.EventListener listener = manager.listener;
    if (listener != null) {
      listener.onEvent(event);
    }
  }
}
