/*
 * MessageSink that ClassicSession.connect registers on the shared ClassicBluetoothApi so it learns
 * how its connection attempt ends. Each callback first compares the reported address with this
 * session's device address, and events for other devices are ignored. A success message hands
 * authentication to a ClassicAuthTask on a new thread, and that task later sets the final state.
 * Error and status callbacks set state 0 and release the waiter in session.cache, so a pending
 * connect returns false.
 */
package com.mividex.slotapi;

import com.mividex.driver.apdu.MessageSink;
import com.mividex.support.Logger;

/**
 * Listener that handles connection-phase callbacks for a Classic Bluetooth session.
 * <p>
 * Implements {@link MessageSink} to receive events from the underlying
 * {@code ClassicBluetoothApi}. On a message for the session's device it performs
 * authentication; on errors and status changes, it resets the session state.
 * </p>
 *
 */
class ClassicConnectListener implements MessageSink {
    /**
     * Reference to the Classic Bluetooth session being monitored and controlled
     * by this listener.
     */
    final ClassicSession session;

    /**
     * Creates a new listener bound to the specified Classic Bluetooth session.
     *
     * @param session the {@link ClassicSession} instance to monitor for connection events
     */
    ClassicConnectListener(ClassicSession session)
    {
        this.session = session;
    }


    /**
     * Handles success callbacks for the specified device.
     * <p>
     * If the message pertains to this session's device, starts a {@link ClassicAuthTask}
     * on a new thread to perform authentication and state transitions.
     * </p>
     *
     * @param arg the device address associated with the event
     */
    @Override
    public void onMessage(String arg) {
        // Authentication runs on its own thread so this callback returns at once. The waiter in
        // connect is released by ClassicAuthTask, not here.
        if (arg.equals(session.getDeviceInfo().getAddress()))  new Thread(new ClassicAuthTask(this)).start();
    }

    /**
     * Handles error callbacks for the specified device.
     * <p>
     * Applies the error state to this session: sets state to {@code 0} and notifies waiters.
     * </p>
     *
     * @param arg the device address associated with the error
     */
    @Override
    public void onError(String arg) {
        if (arg.equals(session.getDeviceInfo().getAddress())) {
            Logger.info(ClassicSession.TAG8,"***~~~ classic connect fail setState:0");
            // State 0 is written before notifyWaiters, so the woken connect sees the failure and
            // returns false.
            session.setState(0);
            session.cache.notifyWaiters();
        }
    }

    /**
     * Handles status callbacks for the specified device.
     * <p>
     * Updates the session state to {@code 0} and notifies waiters to indicate the connection was lost.
     * </p>
     *
     * @param arg the device address associated with the status change
     */
    @Override
    public void onStatus(String arg) {
        if (arg.equals(session.getDeviceInfo().getAddress())) {
            Logger.info(ClassicSession.TAG8,"***~~~ classic connect lost setState:0");

            // A lost link also wakes any connect that is still waiting, and that connect then
            // returns false. The same state 0 applies to a link lost after a successful connect.
            session.setState(0);

            session.cache.notifyWaiters();
        }
    }

}
