/*
 * Runs on the service's handler thread: interrupts a live ServerThread, which closes its listening
 * socket, and always clears the field so the next start creates a new thread.
 */
package com.mividex.driver.transport;

import com.mividex.driver.util.Logger;

final class StopRunnable implements Runnable
{
    final BluetoothService service;

    StopRunnable(BluetoothService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Logger.debug("BluetoothService", "stop");

        if (service.serverThread != null && service.serverThread.isAlive()) {
            service.serverThread.interrupt();
        }

        service.serverThread = null;
    }
}
