/*
 * Runs on the service's handler thread and starts a maximum-priority ServerThread only when none
 * exists or the previous one has exited, so repeated start calls while serving do nothing.
 */
package com.mividex.driver.transport;

import com.mividex.driver.util.Logger;

final class StartRunnable implements Runnable
{
    final BluetoothService service;

    StartRunnable(BluetoothService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Logger.debug("BluetoothService", "start");

        if (service.serverThread == null || !service.serverThread.isAlive()) {
            service.serverThread = service.new ServerThread();
            service.serverThread.setPriority(Thread.MAX_PRIORITY);
            service.serverThread.start();
        }
    }
}
