/*
 * Does nothing when the owner has no key connection; it must be started as a thread, since calling
 * run directly would block the caller.
 */
package com.mividex.ikey.task;

/**
 * Tears the key connection down on its own thread, so release() does not wait for it.
 */
class DisconnectTask extends Thread {
    final KeyInterfaceImpl owner;

    DisconnectTask(KeyInterfaceImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.keyConnection != null) {
            owner.keyConnection.disconnect();
        }
    }
}
