/*
 * Maps driver state codes to manager events for the listener: 1 becomes EVENT_DISCONNECTED, 3
 * becomes EVENT_CONNECTED and 5 becomes EVENT_LINK_LOST.
 */
package com.mividex.driver.config;

import com.mividex.driver.transport.BluetoothService;

class DriverEventForwarder implements BluetoothService.StateListener {
  final BluetoothManager2 manager;

  DriverEventForwarder(BluetoothManager2 manager) {
    this.manager = manager;
  }

  @Override
  public void onStateChanged(int event) {
    switch (event) {
      case 1:
        manager.notifyListeners(BluetoothManager2.EVENT_DISCONNECTED);
        break;
      case 3:
        manager.notifyListeners(BluetoothManager2.EVENT_CONNECTED);
        break;
      case 5:
        manager.notifyListeners(BluetoothManager2.EVENT_LINK_LOST);
        break;
      // Any other code, such as 2 or 4, is dropped without a notification.
      default:
        break;
    }
  }
}
