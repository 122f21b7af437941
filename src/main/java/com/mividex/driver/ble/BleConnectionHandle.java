/*
 * Exposes one BLE link, chosen by a numeric id, through the BleComm interface. Each operation
 * looks the id up in the shared BleDeviceManager and forwards the call to the matching
 * BleConnection. An id of 0 means no link is attached: until setConnectionId supplies a real id,
 * the zero-checked methods return defaults (false, 0, or true for isDisconnected) without touching
 * the manager. The lookup is repeated on every call, so a connection that leaves the manager's
 * list makes the handle fall back to those defaults.
 */
package com.mividex.driver.ble;

import android.content.Context;

import com.mividex.driver.util.Logger;

class BleConnectionHandle implements BleComm {
    /**
     * Static, so all handles share one reference. Each constructor reassigns it, but getInstance
     * keeps returning the same singleton, so the value stays the same after the first
     * construction.
     */
    private static BleDeviceManager manager = null;
    private static final String tag = BleConnectionHandle.class.getSimpleName();
    private long connectionId = 0;

    public BleConnectionHandle(Context context) {
        manager = BleDeviceManager.getInstance(context);
    }

    @Override
    public final boolean write(byte[] data, int length) {
        boolean ret = false;
        if (this.connectionId != 0) {
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                ret = connection.send(data, length);
            }
        }
        return ret;
    }

    @Override
    public final int read(byte[] buffer) {
        int bytesRead = 0;
        if (this.connectionId != 0) {
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                // The count comes from the connection. A result of 0 also means "no id" or "no
                // connection", so callers cannot tell those cases from an empty read.
                bytesRead = connection.read(buffer);
            }
        }
        return bytesRead;
    }

    @Override
    public final byte getBondStatus() {
        byte status = (byte) 0;
        if (this.connectionId != 0) {
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                status = connection.getKeyType();
            }
        }
        return status;
    }

    @Override
    public final void clearBuffer() {
        if (this.connectionId != 0) {
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                connection.resetReadPosition();
            }
        }
    }

    @Override
    public final String saveAuthData() {
        // There is no zero check here: the lookup runs with whatever id is set, and null is
        // returned when that id matches no connection.
        BleConnection connection = manager.findConnection(this.connectionId);
        return connection == null ? null : connection.getSoftwareVersion();
    }

    @Override
    public final String removeBond() {
        BleConnection connection = manager.findConnection(this.connectionId);
        return connection == null ? null : connection.getFirmwareVersion();
    }

    @Override
    public final int getSignal() {
        BleConnection connection = manager.findConnection(this.connectionId);
        // Reports the connection's MTU value, or 0 when the id matches nothing.
        return connection == null ? 0 : connection.getMtuValue();
    }

    @Override
    public final boolean isDisconnected() {
        // Defaults to true, so a handle with no id or a stale id reads as disconnected.
        boolean ret = true;
        if (this.connectionId != 0) {
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                ret = connection.isNotConnected();
            }
        }
        return ret;
    }

    /**
     * Sends two fixed 10-byte frames, waits 100 ms, then calls disconnect. Write results are
     * ignored, and true is always returned.
     */
    @Override
    public final boolean disconnect() {
        boolean flag = true;
        if (this.connectionId != 0) {
            byte[] data1 = new byte[]{(byte) -1, (byte) -86, (byte) 0, (byte) 4, (byte) -1, (byte) -5, (byte) 8, (byte) -88, (byte) 50, (byte) 100};
            byte[] data2 = new byte[]{(byte) -1, (byte) -86, (byte) 0, (byte) 4, (byte) -1, (byte) -5, (byte) 0, (byte) -88, (byte) -126, (byte) 103};
            long startTime = System.currentTimeMillis();
            Logger.error(tag, "start send A8 commond: ");
            // Each write repeats the id lookup. If the connection is gone, both writes return
            // false and the method still goes on to the sleep and the final lookup.
            write(data1, 10);
            write(data2, 10);
            Logger.error(tag, "stop send A8 commond, cost time: " + (System.currentTimeMillis() - startTime));
            try {
                // Blocks the calling thread. An interrupt is only logged, and the disconnect still
                // follows.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleConnection connection = manager.findConnection(this.connectionId);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return flag;
    }

    @Override
    public final long getConnectTime() {
        // Returns the stored connection id, not a time value; the result is 0 when no id has been
        // set.
        return this.connectionId;
    }

    public final void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }
}
