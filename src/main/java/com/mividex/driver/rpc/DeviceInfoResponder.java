/*
 * Answers UDP discovery probes on loopback port 5678. Every datagram received, whatever it
 * contains, is logged and answered to its sender with the device model, SDK level and release
 * string joined by "|". interrupt() closes the socket so the blocking receive() fails and the loop
 * ends; CommandServer starts and stops this thread.
 */
package com.mividex.driver.rpc;

import android.os.Build;

import com.mividex.driver.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DeviceInfoResponder extends Thread {
    private static final String TAG = DeviceInfoResponder.class.getSimpleName();

    private static String SEPARATOR = "|";
    private int port = 5678;
    private DatagramSocket socket = null;

    /**
     * Closing the socket is what actually unblocks receive(); setting the interrupt flag alone
     * would not.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        if (socket != null && !socket.isClosed()) socket.close();
    }

    @Override
    public void run() {
        super.run();

        try {
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());

            // Incoming datagrams longer than 256 bytes are truncated; since their content is only
            // logged, nothing else is affected.
            byte[] buf = new byte[256];
            DatagramPacket packet;

            String hello, info;
            byte[] infoBytes;
            InetAddress address;
            int remotePort;

            while (!this.isInterrupted()) {
                // A new packet on each pass restores the full buffer length, since receive()
                // shrinks it to the last datagram's size.
                packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                hello = new String(packet.getData(), 0, packet.getLength());
                Logger.debug(TAG, hello);
                remotePort = packet.getPort();
                address = packet.getAddress();

                // Example reply: model "M", SDK 30 and release "11" give "M|30|11".
                info = new StringBuilder(String.valueOf(Build.MODEL))
                        .append(SEPARATOR)
                        .append(Build.VERSION.SDK_INT)
                        .append(SEPARATOR)
                        .append(Build.VERSION.RELEASE)
                        .toString();
                // Encoded with the platform default charset.
                infoBytes = info.getBytes();
                packet = new DatagramPacket(infoBytes, infoBytes.length, address, remotePort);
                Logger.debug(TAG, new StringBuilder(String.valueOf(address.getHostAddress())).append(":").append(remotePort).append(" ").append(info).toString());
                socket.send(packet);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null && !socket.isClosed()) socket.close();
        }
    }
}
