/*
 * Runs an RFCOMM server that accepts one client at a time and serves it on a ProcessThread. start
 * and stop only post StartRunnable and StopRunnable to a private maximum-priority handler thread,
 * so they run there in call order; StartRunnable creates the ServerThread. That thread listens,
 * closes the listening socket after accept, starts a ProcessThread that loops on
 * FrameChannel.receive, reports STATE_CONNECTED, polls the link each second and reports
 * STATE_DISCONNECTED when it ends, then listens again. Callers send APDUs through getApduSender,
 * which yields the live ProcessThread or an EmptyApduSender, and each setState3 call is passed to
 * the StateListener if one is set.
 */
package com.mividex.driver.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothService
{
    /** Service UUID */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Bound to the worker thread's looper, so startTask and stopTask run one at a time in posting
     * order.
     */
    private Handler handler = null;

    /**
     * Owns one accepted socket: its run loop feeds incoming data through FrameChannel.receive,
     * while send, called from other threads, runs exchanges through FrameChannel.transact.
     */
    private static final class ProcessThread extends Thread implements ApduSender
    {
        private volatile boolean interrupted = false;
        private volatile BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * Cleared by interrupt; from then on send returns -530573567 without touching the channel.
         */
        private boolean running = true;
        private FrameChannel sppService;

        /**
         * Gives the size of the per-call buffer that send() allocates. Its length array carries the
         * buffer's capacity into transact and the reply size back out.
         */
        private byte[] buffer = new byte[8192];

        public ProcessThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                sppService = new FrameChannel(inputStream, outputStream);
                // The handshake reset runs on the accepting thread before start, so it happens
                // before run begins its receive loop.
                sppService.resetHandshake();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final int send(byte[] apdu, int apduLength, byte[] response, int[] responseLength) {

            if (!running) {
                return -530573567;
            }

            int result = 0;

            // Each call gets its own reply buffer and length, with length[0] set to capacity, so
            // concurrent callers do not share them.
            byte[] buffer = new byte[this.buffer.length];
            int[] length = {buffer.length};
            result = sppService.transact(apdu, apduLength, buffer, length);
            // A null response leaves the reply uncopied and keeps the transact result; interrupt's
            // one-byte send passes null for both.
            if (response != null && responseLength != null && response.length >= length[0]) {
                responseLength[0] = length[0];
                System.arraycopy(buffer, 0, response, 0, length[0]);
            } else if (response != null && response.length < length[0]) {
                result = -530574077;
            }

            return result;
        }

        @Override
        public final void interrupt() {
            // The one-byte frame is sent first, while running is still true, since send refuses
            // once it is false.
            byte[] sendPacket = {(byte) 0xa8};
            this.send(sendPacket, sendPacket.length, null, null);
            // interrupted ends the receive loop in run; super.interrupt also sets the thread's
            // interrupt flag.
            interrupted = true;
            super.interrupt();
            running = false;

            if (socket != null) {
                // The null check is repeated under the lock so only one caller closes the socket;
                // the field is cleared even if close fails.
                synchronized (this) {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socket = null;
                    }
                }
            }
            sppService.cancel();
            Logger.debug("BluetoothService", "ProcessThread interrupt");
        }

        @Override
        public final void run() {
            Logger.debug("BluetoothService", "ProcessThread start");
            Logger.debug("BluetoothService", Build.MODEL);

            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("asus") || Build.MODEL.contains("2013023")) {
            }

            // Tells the waiting ServerThread that run has started; after this the server reports
            // STATE_CONNECTED.
            synchronized (this) {
                this.notifyAll();
            }

            // Any receive failure calls interrupt, which sets interrupted and ends the loop; the
            // ServerThread's poll then finds the thread no longer alive.
            while (!interrupted) {
                try {
                    // receive apdu
                    sppService.receive();
                } catch (Exception e) {
                    e.printStackTrace();
                    interrupt();
                }
            }
            Logger.debug("BluetoothService", "ProcessThread quit");
        }
    }

    public interface ApduSender
    {
        int send(byte[] sendApdu, int sendApduLength, byte[] rspApdu, int[] rspApduLength);
    }

    /**
     * State starts at STATE_NONE without a listener call, since none can be set before
     * construction ends.
     */
    public BluetoothService(BluetoothAdapter adapter) {
        state = STATE_NONE;
        mAdapter = adapter;

        HandlerThread ht = new HandlerThread("bluetooth_service_worker");
        ht.setPriority(Thread.MAX_PRIORITY);
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState3(int state) {
        Logger.debug("BluetoothService", "setState() " + stateName(this.state) + " -> " +
                stateName(state));
        this.state = state;

        if (stateListener != null) {
            stateListener.onStateChanged(this.state);
        }
    }

    /**
     * Any value without a constant, such as the 5 set after a listen failure, is logged as NONE.
     */
    private static String stateName(int state) {
        String name = "NONE";
        switch (state) {
            case STATE_NONE:
                name = "STATE_NONE";
                break;
            case STATE_LISTEN:
                name = "STATE_LISTEN";
                break;
            case STATE_CONNECTING:
                name = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                name = "STATE_CONNECTED";
                break;
            case STATE_DISCONNECTED:
                name = "STATE_DISCONNECTED";
                break;
        }
        return name;
    }

    public interface StateListener
    {
        void onStateChanged(int state);
    }

    /**
     * Constants that indicate the current connection state.
     *
     * The service is doing nothing and ready to start or restart at any
     * time.
     */
    public static final int STATE_NONE = 0;
    /**
     * The service is listening for incoming connections.
     */
    public static final int STATE_LISTEN = 4;
    /**
     * The service is connecting.
     */
    public static final int STATE_CONNECTING = 2;
    /**
     * The service is connected to a remote device.
     */
    public static final int STATE_CONNECTED = 3;
    /**
     * The service is closed
     */
    public static final int STATE_DISCONNECTED = 1;

    /** The status of the connection. */
    private int state;

    /** Thread for server */
    ServerThread serverThread = null;

    /**
     * Shared fallback returned whenever no live connection exists.
     */
    private ApduSender emptySender = new EmptyApduSender(BluetoothService.this);

    /** Adapter for bluetooth device */
    private final BluetoothAdapter mAdapter;

    public final void start() {
        Logger.debug("BluetoothService", "post start");
        handler.post(startTask);
    }

    private StateListener stateListener = null;

    public final void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final void stop() {
        Logger.debug("BluetoothService", "post stop");
        handler.post(stopTask);
    }

    /**
     * Both tasks run in order on the worker; the stop clears serverThread, so the start always
     * creates a new thread even if the old one is still shutting down.
     */
    public final void restart() {
        Logger.debug("BluetoothService", "restart");
        stop();
        start();
    }

    /**
     * Returns the sender of the current connection, or the empty sender when there is no server thread.
     */
    public final ApduSender getApduSender() {
        ServerThread thread = serverThread;
        return thread != null ? thread.getApduSender() : emptySender;
    }

    /**
     * Accept loop. stopped, set by interrupt, is checked at the top of each round; each round
     * listens, accepts, serves one ProcessThread until it ends and then starts over.
     */
    class ServerThread extends Thread
    {
        private final String tag = ServerThread.class.getSimpleName();

        private volatile BluetoothServerSocket serverSocket = null;
        private volatile boolean stopped = false;
        private volatile ProcessThread processThread;

        ServerThread() {
        }

        private void closeServerSocket() {
            if (serverSocket != null) {
                // Locks on the socket object itself; the field is cleared only after a successful
                // close.
                synchronized (serverSocket) {
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Interrupts the ProcessThread only if it is still alive; a thread that has already exited
         * stays in the field.
         */
        private void closeProcessThread() {
            if (processThread != null) {
                synchronized (processThread) {
                    if (processThread != null && processThread.isAlive()) {
                        processThread.interrupt();
                        processThread = null;
                    }
                }
            }
        }

        public final ApduSender getApduSender() {
            ProcessThread thread = processThread;
            // A ProcessThread that has exited counts as no connection, e.g. after its receive loop
            // failed.
            if (thread == null || !thread.isAlive()) {
                return emptySender;
            } else {
                return thread;
            }
        }

        /**
         * Closing the listening socket makes a blocked accept throw, and with serverSocket now
         * null the loop exits instead of retrying. super.interrupt wakes the one-second poll
         * sleep, which ends the current connection round.
         */
        public void interrupt() {
            stopped = true;
            super.interrupt();
            Logger.info(tag, "ServerThread interrupt");
            closeServerSocket();
        }

        @Override
        public void run() {
            Logger.info(tag, "ServerThread start");

            // For these manufacturers the thread waits 1.5 s before listening; an interrupt during
            // the wait ends it in STATE_NONE.
            if (Build.MANUFACTURER.equalsIgnoreCase("asus") || Build.MANUFACTURER.equalsIgnoreCase("BBK")) {
                try {
                    sleep(1500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    setState3(STATE_NONE);
                    return;
                }
            }

            while (true) {
                if (stopped) {
                    BluetoothService.this.setState3(STATE_NONE);
                    Logger.info(tag, "ServerThread quit");
                    break;
                }

                try {
                    // Create a new listening server socket
                    if (serverSocket == null) {
                        // Created only when none exists; closeServerSocket after each accept
                        // clears it, so each round after a connection opens a fresh listening
                        // socket.
                        serverSocket =
                                mAdapter.
                                        listenUsingRfcommWithServiceRecord("BluetoothKey",
                                                SERIAL_UUID);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A listen failure ends the thread with state 5, which has no named constant.
                    BluetoothService.this.setState3(5);
                    break;
                }

                BluetoothSocket socket = null;
                // Listen to the server socket
                try {
                    BluetoothService.this.setState3(STATE_LISTEN);
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    BluetoothService.this.setState3(STATE_NONE);
                    // If interrupt has closed the socket it is null and the loop ends; otherwise
                    // accept is retried after 100 ms.
                    if (serverSocket != null) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            break;
                        }
                        continue;
                    }
                    break;
                }

                // Closing the listener after accept means no further client can connect while this
                // one is served.
                closeServerSocket();

                Logger.debug(tag, "startProcessThread begin");
                // Any earlier ProcessThread is stopped before the new one replaces it.
                closeProcessThread();
                processThread = new ProcessThread(socket);
                // STATE_CONNECTED is reported only after ProcessThread.run() has called notifyAll;
                // started under the lock, the thread cannot notify before wait() releases it.
                synchronized (processThread) {
                    processThread.start();
                    try {
                        processThread.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug(tag, "startProcessThread end");
                BluetoothService.this.setState3(STATE_CONNECTED);
                // Polls once a second until the ProcessThread dies or is cleared; an interrupt
                // from stop breaks out early.
                while (true) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    if (processThread == null || !processThread.isAlive()) {
                        break;
                    }
                }
                // STATE_DISCONNECTED is reported before the ProcessThread is stopped; the loop
                // then re-checks stopped and, if set, ends in STATE_NONE.
                BluetoothService.this.setState3(STATE_DISCONNECTED);
                closeProcessThread();
            }
        }
    }

    /**
     * Built once per service, so every start or stop posts the same task object.
     */
    private Runnable startTask = new StartRunnable(this);
    private Runnable stopTask = new StopRunnable(this);
}
