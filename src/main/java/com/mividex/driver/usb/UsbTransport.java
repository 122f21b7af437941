/*
 * Process-wide singleton that owns one USB bulk connection, frames command buffers onto it, and
 * tells Observers the connected flag whenever it opens or closes. init registers
 * PermissionReceiver and starts a handler thread that runs DevicePollTask every second. The poll
 * task finds the device, requestPermission and openConnection claim interface 0 and pick its bulk
 * endpoints, and close tears them down. transmitApdu is the public entry point: it reopens if
 * needed, sendFrame wraps the command in a 10-byte header, and exchange pushes it through sendData
 * and pulls the reply through receiveData. Most methods synchronize on the instance, so transfers
 * and connection changes run one at a time.
 */
package com.mividex.driver.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.Native;
import com.mividex.driver.util.Logger;

import java.io.IOException;
import java.util.Observable;

public class UsbTransport extends Observable {

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there publishes a
     * fully built object.
     */
    private static volatile UsbTransport instance = null;
    /**
     * Set true only by openConnection after both bulk endpoints are found; observers receive it
     * and getStatus reads it from other threads.
     */
    private volatile boolean connected;
    /**
     * True only while transmitApdu loops to fetch continuation frames; getStatus reports 2 during
     * that window.
     */
    private volatile boolean moreData = false;
    private Context context;
    /**
     * Poll state written by DevicePollTask: 0 when no vendor-7848 device was seen and 1 after one
     * was found. It is package-private so the poll task can change it.
     */
    int state = 0;
    /**
     * Static frame sequence counter written into byte 6 of outgoing headers; as a byte it wraps
     * from 127 to -128.
     */
    private static byte sequence = 0;

    Handler pollHandler = null;
    private boolean registered = false;
    private HandlerThread pollThread = null;

    UsbManager usbManager;
    UsbDevice device;

    /**
     * Both helpers hold this instance; field initializers run before the constructor body, so they
     * exist as soon as the object does.
     */
    Runnable pollTask = new DevicePollTask(this);
    BroadcastReceiver usbReceiver = new PermissionReceiver(this);
    private UsbEndpoint bulkInEndpoint;
    private UsbEndpoint bulkOutEndpoint;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    private UsbTransport() {
        this.connected = false;
    }

    /**
     * Returns -1 when no connection or endpoint is set; otherwise it returns the count from
     * UsbDeviceConnection.bulkTransfer, which is negative on failure. A write uses the IN endpoint
     * if bulkOutEndpoint is null, and reads always use the IN endpoint.
     */
    private synchronized int bulkTransfer(boolean isWrite, byte[] src, int length, int timeout) {
        int byteCount = -1;
        if (this.connection == null)
            return byteCount;

        UsbEndpoint usbEndPoint = isWrite && this.bulkOutEndpoint != null ? this.bulkOutEndpoint : this.bulkInEndpoint;
        if (usbEndPoint == null)
            return byteCount;

        byteCount = connection.bulkTransfer(usbEndPoint, src, length, timeout);
        return byteCount;
    }

    /**
     * Sends all of src, then does one receive into dst and returns the received length. A send
     * failure propagates; a receive IOException is logged and rethrown. dst needs at least 10
     * bytes because receiveData reads its byte 9.
     */
    private synchronized int exchange(byte[] src, byte[] dst) throws Exception {
        Logger.debug("tansmit");
        Logger.debug("send");
        this.sendData(src);
        String str = "send:";
        for (int i = 0; i < src.length; ++i) {
            str += String.format("", src[i]);
        }
        Logger.debug(str + "\n");
        int length = -1;
        try {
            length = this.receiveData(dst);
            str = "recv";
            for (int i = 0; i < length; ++i) {
                str += String.format("", dst[i]);
            }
            Logger.debug(str + "\n");
        } catch (IOException e) {
            Logger.debug("recv failed");
            throw e;
        }

        return length;
    }

    /**
     * Returns 0 with the reply payload in recvBuffer and its length in recvBufferLen[0], or
     * -530573311 on a transfer failure or a reply that does not fit. Example: a 5-byte command
     * becomes a 15-byte frame with bytes 1 to 4 set to 5, 0, 0, 0 and bytes 5, 7, 8 and 9 left
     * zero.
     */
    private synchronized int sendFrame(byte[] commandBuffer, byte[] recvBuffer, int[] recvBufferLen) {
        byte[] sendBuffer = new byte[commandBuffer.length + 10];

        // 10-byte frame header: type, little-endian payload length, sequence number
        sendBuffer[0] = 111;
        sendBuffer[1] = (byte) (commandBuffer.length & 255);
        sendBuffer[2] = (byte) ((commandBuffer.length & '\uff00') >> 8);
        sendBuffer[3] = (byte) ((commandBuffer.length & 16711680) >> 16);
        sendBuffer[4] = (byte) ((commandBuffer.length & -16777216) >> 24);
        // Post-increment: this frame carries the current value and the next frame gets one more.
        sendBuffer[6] = UsbTransport.sequence++;
        System.arraycopy(commandBuffer, 0, sendBuffer, 10, commandBuffer.length);

        // The reply buffer is 10 bytes larger, so the received header can be dropped and the
        // payload can still fill recvBuffer.
        byte[] tmpRecvBuffer = new byte[recvBuffer.length + 10];
        int temp;
        try {
            temp = this.exchange(sendBuffer, tmpRecvBuffer);
        } catch (Exception e) {
            Logger.debug("OTG COMM FAILED1");
            return -530573311;
        }
        // A reply shorter than a header, or whose payload would overflow recvBuffer, is rejected;
        // with a 258-byte recvBuffer, temp from 10 to 268 is accepted.
        if (temp < 10 || temp - 10 > recvBuffer.length) {
            return -530573311;
        }
        recvBufferLen[0] = temp - 10;
        System.arraycopy(tmpRecvBuffer, 10, recvBuffer, 0, temp - 10);
        return 0;
    }

    /**
     * transmitApdu uses this for an empty command. sendData sends nothing for a zero-length array,
     * so exchange here only reads. A reply is accepted only if byte 0 is 128, byte 1 equals the
     * payload length and byte 6 matches the current sequence. On success it copies exactly 23
     * payload bytes and advances sequence. A header mismatch resets sequence to 0 and returns the
     * error code.
     */
    private synchronized int receiveFrame(byte[] recvBuffer, int[] recvBufferLen) {
        if (recvBuffer == null) {
            return -530573311;
        } else {
            int res = -530573311;
            byte[] sendBuffer = new byte[0];
            byte[] tmpRecvBuffer = new byte[33];

            try {
                int temp = this.exchange(sendBuffer, tmpRecvBuffer);
                // These are signed byte comparisons; for a 33-byte read, byte 1 must be 23.
                if ((tmpRecvBuffer[0] & 255) == 128 && tmpRecvBuffer[1] == temp - 10 && tmpRecvBuffer[6] == sequence) {
                    // recvBuffer must hold at least 23 bytes; a shorter buffer returns the error
                    // code and leaves sequence unchanged.
                    if (recvBuffer.length < 23) {
                        return res;
                    } else {
                        ++sequence;
                        System.arraycopy(tmpRecvBuffer, 10, recvBuffer, 0, 23);
                        recvBufferLen[0] = 23;
                        res = 0;
                        return res;
                    }
                } else {
                    sequence = 0;
                }
            } catch (Exception e) {
                return res;
            }

            return res;
        }
    }

    /**
     * The unlocked first check skips the class lock once the instance exists; the second check
     * stops two threads from both creating one.
     */
    public static UsbTransport getInstance() {
        if (instance == null) {
            synchronized (UsbTransport.class) {
                if (instance == null) {
                    instance = new UsbTransport();
                }
            }
        }


        return instance;
    }

    /**
     * Splits sendBuffer into 512-byte chunks plus a final shorter chunk and writes each one with a
     * 2000 ms timeout. It throws IOException on a negative count, and the source offset moves
     * forward by each reported count. Example: 1100 bytes go out as 512, 512 and 76; an empty
     * array sends nothing.
     */
    private synchronized void sendData(byte[] sendBuffer) throws Exception {
        int sendCommandLen = 0;
        int dataLen = sendBuffer.length;
        byte[] sendData = new byte[512];

        int sendLen;
        for (int blocks = dataLen / 512; blocks > 0; --blocks) {
            System.arraycopy(sendBuffer, sendCommandLen, sendData, 0, 512);
            sendLen = getInstance().bulkTransfer(true, sendData, 512, 2000);
            if (sendLen < 0) {
                Logger.debug("Sendfail" + sendLen);
                throw new IOException();
            }

            sendCommandLen += sendLen;
        }

        if (dataLen % 512 != 0) {
            sendData = new byte[dataLen % 512];
            System.arraycopy(sendBuffer, sendCommandLen, sendData, 0, dataLen % 512);
            sendLen = getInstance().bulkTransfer(true, sendData, sendData.length, 2000);
            if (sendLen < 0) {
                Logger.debug("Sendfail" + sendLen);
                throw new IOException();
            }

            sendCommandLen += sendLen;
            Logger.debug("sendCommandLen:" + sendCommandLen + "dataLen:" + dataLen);
        }

    }

    /**
     * Reads one transfer of up to recvBuffer.length bytes with a 5000 ms timeout and throws
     * IOException on a zero or negative count. If byte 9 of that reply is 1 or 3, it sends a
     * header-only frame, reads a second reply and appends that reply's payload after all the bytes
     * of the first. The returned length is the first reply's full length plus the second reply's
     * payload length.
     */
    private synchronized int receiveData(byte[] recvBuffer) throws Exception {
        int recvBufferLen = getInstance().bulkTransfer(false, recvBuffer, recvBuffer.length, 5000);
        if (recvBufferLen <= 0) {
            throw new IOException();
        } else {
            int tmpRecvLen = recvBuffer.length;
            byte[] tmpRecvBuffer = new byte[tmpRecvLen];
            if ((recvBuffer[9] & 255) == 1 || (recvBuffer[9] & 255) == 3) {
                byte[] sendBuffer = new byte[10];
                sendBuffer[0] = 111;
                sendBuffer[6] = sequence++;
                sendBuffer[8] = 16;
                if (getInstance().bulkTransfer(true, sendBuffer, sendBuffer.length, 2000) <= 0) {
                    throw new IOException();
                }

                tmpRecvLen = getInstance().bulkTransfer(false, tmpRecvBuffer, tmpRecvLen, 5000);
                if (tmpRecvLen <= 0) {
                    throw new IOException();
                }
                // The second payload must fit in the space left after the first read; otherwise
                // IOException.
                if (tmpRecvLen < 10 || tmpRecvLen - 10 > recvBuffer.length - recvBufferLen) {
                    throw new IOException();
                }

                System.arraycopy(tmpRecvBuffer, 10, recvBuffer, recvBufferLen, tmpRecvLen - 10);
                tmpRecvLen -= 10;
                recvBufferLen += tmpRecvLen;
                Logger.debug("alreadyRecvLen" + recvBufferLen);
            }


            return recvBufferLen;
        }
    }

    /**
     * Clears endpoints, releases the interface, closes the connection and drops the device, then
     * marks the transport disconnected and notifies observers with false. It does nothing before
     * init sets usbManager. DevicePollTask calls it when the device disappears, and release calls
     * it too.
     */
    final synchronized void close() {
        if (this.usbManager != null) {
            if (this.connection != null) {
                if (this.usbInterface != null) {
                    this.bulkInEndpoint = null;
                    this.bulkOutEndpoint = null;
                    this.connection.releaseInterface(this.usbInterface);
                    this.usbInterface = null;
                    this.connection.close();
                }

                // With device null, openConnection returns false until DevicePollTask stores a
                // device again.
                this.connection = null;
                this.device = null;
            }

            this.connected = false;
            this.setChanged();
            this.notifyObservers(connected);
        }
    }

    /**
     * Opens at once if permission is already held; otherwise it asks the system, and the answer
     * comes back as the USB_PERMISSION broadcast that init registered PermissionReceiver for.
     */
    final synchronized void requestPermission() {
        if (this.usbManager != null) {
            boolean hasPermission = usbManager.hasPermission(device);
            if (!hasPermission) {
                String action = "com.android.example.USB_PERMISSION";
                Intent intent = new Intent(action);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                this.usbManager.requestPermission(device, pendingIntent);
            } else {
                this.openConnection();
            }
        }
    }

    /**
     * Returns true without touching the device while already connected. Otherwise it opens the
     * device, force-claims interface 0 and scans its endpoints for bulk ones (type 2 is bulk,
     * direction 0 is OUT). Only when both an OUT and an IN bulk endpoint exist does it store them,
     * set connected and notify observers with true. If several bulk endpoints share a direction,
     * the last one wins.
     */
    final synchronized boolean openConnection() {
        if (this.usbManager == null) {
            return false;
        } else if (this.device == null) {
            Logger.debug("115");
            return false;
        } else {
            if (!this.connected) {
                UsbInterface usbInterface = device.getInterface(0);
                if (this.device != null) {
                    UsbDeviceConnection connection = this.usbManager.openDevice(this.device);
                    if (connection != null) {
                        Logger.debug("open SUCCESS");
                        if (connection.claimInterface(usbInterface, true)) {
                            this.connection = connection;
                            this.usbInterface = usbInterface;
                        } else {
                            return false;
                        }

                        UsbEndpoint bulkOutEndpoint = null;
                        UsbEndpoint bulkInEndpoint = null;
                        UsbEndpoint endpoint = null;

                        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                            endpoint = usbInterface.getEndpoint(i);
                            if (endpoint == null) {
                                throw new IllegalArgumentException("" + i);
                            }

                            if (endpoint.getType() == 2) {
                                if (endpoint.getDirection() == 0) {
                                    bulkOutEndpoint = endpoint;
                                } else {
                                    bulkInEndpoint = endpoint;
                                }
                            }
                        }

                        if (bulkOutEndpoint != null && bulkInEndpoint != null) {
                            this.bulkOutEndpoint = bulkOutEndpoint;
                            this.bulkInEndpoint = bulkInEndpoint;
                            this.connected = true;
                            this.setChanged();
                            this.notifyObservers(this.connected);
                        } else {
                            return false;
                        }
                    } else {
                        // openDevice returned null, so the method reports false.
                        Logger.debug("open FAIL");
                        this.connection = null;
                        this.connected = false;
                    }
                }
            }

            return this.connected;
        }
    }

    /**
     * Returns 0 on success or -530573311, reopening the connection first if needed. A zero
     * sendLength goes to receiveFrame; otherwise the first sendLength bytes of sendBuffer are
     * framed and sent. sendLength must not exceed sendBuffer.length, or arraycopy throws.
     */
    public final int transmitApdu(byte[] sendBuffer, int sendLength, byte[] recvBuffer, int[] recvBufferLen) {
        int res = -530573311;
        if (!UsbTransport.getInstance().openConnection()) {
            return res;
        } else {
            byte[] commandBuffer = new byte[sendLength];
            if (sendLength == 0) {
                return this.receiveFrame(recvBuffer, recvBufferLen);
            } else {
                System.arraycopy(sendBuffer, 0, commandBuffer, 0, sendLength);
                res = this.sendFrame(commandBuffer, recvBuffer, recvBufferLen);
                if (res == 0 && recvBufferLen[0] >= 2) {
                    Logger.debug("recvBuffer:" + (int) recvBuffer[recvBufferLen[0] - 2] + "recvbuffer:" + (recvBuffer[recvBufferLen[0] - 1] & 255));
                }
                // While the reply ends in byte 144 followed by a nonzero byte, this sends
                // header-only frames. Each reply overwrites recvBuffer, so only the last reply is
                // returned. A reply ending 144, 0, a reply shorter than 2 bytes, or a failed frame
                // ends the loop.
                for (; res == 0 && recvBufferLen[0] >= 2 && (recvBuffer[recvBufferLen[0] - 2] & 255) == 144 && (recvBuffer[recvBufferLen[0] - 1] & 255) > 0; res = this.sendFrame(new byte[]{}, recvBuffer, recvBufferLen)) {
                    moreData = true;
                }

                // Cleared however the loop ends, so getStatus stops reporting 2.
                moreData = false;
                return res;
            }
        }
    }

    /**
     * Must run before polling works. It stores the context and UsbManager, resets state, calls the
     * native provider setup, registers PermissionReceiver and schedules the first poll one second
     * later on a new handler thread. PermissionReceiver ignores the attach and detach actions, so
     * device presence comes only from polling.
     */
    public final void init(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.state = 0;
        Native.esUsbDriverInitProvider();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.android.example.USB_PERMISSION");
        this.context.registerReceiver(this.usbReceiver, filter);
        this.registered = true;

        this.pollThread = new HandlerThread("usb_poll_thread");
        this.pollThread.start();

        this.pollHandler = new Handler(this.pollThread.getLooper());
        this.pollHandler.postDelayed(this.pollTask, 1000L);
    }

    /**
     * Does nothing unless init registered the receiver. Otherwise it unregisters, removes pending
     * poll runs, quits the poll thread, closes the connection and drops the context.
     */
    public final void release() {
        if (this.registered) {
            this.context.unregisterReceiver(this.usbReceiver);
            this.registered = false;

            this.pollHandler.removeCallbacksAndMessages(null);
            this.pollThread.quit();

            this.close();
            this.context = null;
        }
    }

    /**
     * 0: no device, 1: connected, 2: connected with more response data pending.
     *
     * @return integer 返回当前设备状态
     */
    public final int getStatus() {
        if (this.state == 1 && !this.connected) {
            return 0;
        } else {
            return this.connected ? (this.moreData ? 2 : 1) : 0;
        }
    }
}
