/*
 * Runs BaseSession.checkAuthentication for a ClassicSession after ClassicConnectListener reports a
 * successful link, on the new thread the listener starts. Its result becomes the final state that
 * ClassicSession.connect is blocked on in cache.await(): 2 for success, 0 for failure. Failure
 * also tears the link down.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

/**
 * Task responsible for authenticating a {@link ClassicSession} after a Classic Bluetooth
 * connection has been established.
 * <p>
 * This class is executed on a background thread and performs the session
 * authentication. If successful, it updates the session state and unblocks waiters.
 * If authentication fails, the session is marked as disconnected and
 * a disconnect is initiated.
 * </p>
 *
 */
class ClassicAuthTask implements Runnable {
    /**
     * Listener that handles Classic Bluetooth connection events and
     * interacts with the associated {@link ClassicSession}.
     */
    final ClassicConnectListener listener;

    /**
     * Creates a new task for authenticating the given Classic Bluetooth session.
     *
     * @param listener the {@link ClassicConnectListener} associated with the session being authenticated
     */
    ClassicAuthTask(ClassicConnectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Performs the authentication routine for the associated {@link ClassicSession}.
     * <p>
     * On successful authentication, sets the session state to {@code 2} (authenticated
     * and connected) and notifies any waiters via {@link BlockingWaiter#notifyWaiters()}.
     * On failure, updates the state to {@code 0}, notifies waiters, and invokes
     * {@link ClassicSession#disconnect()} to terminate the session.
     * </p>
     */
    @Override
    public void run() {
        // The state is set before notifyWaiters, so a connect waking in cache.await() reads the
        // final value, and only 2 makes it return true.
        if (listener.session.checkAuthentication()) {
                Logger.info(ClassicSession.TAG8,"***~~~ classic connect auth success setState:2");
                listener.session.setState(2);
                listener.session.cache.notifyWaiters();
        } else {
            Logger.info(ClassicSession.TAG8,"***~~~ classic connect auth fail setState:0");
            listener.session.setState(0);
            listener.session.cache.notifyWaiters();
            // Disconnect comes after the waiters are released. Because disconnect and connect are
            // both synchronized on the session, this call may wait until connect returns.
            listener.session.disconnect();
        }
    }
}
