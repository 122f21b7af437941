package com.mividex.driver.rpc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import com.mividex.driver.nfc.NfcTransceiver;
import com.mividex.standin.ShadowKeyIsoDep;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandServerTest {
    @Test
    public void rpcSendApduReachesTheKeyAndDiscoveryAnswers() throws Exception {
        final NfcTransceiver key = new NfcTransceiver();
        key.setIsoDep(ShadowKeyIsoDep.tap(new StandInKey("RPC0001", "123456")));
        CommandServer server = new CommandServer();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.setPort(port);
        server.setCipher(new CommandServer.CipherCallback() {
            @Override public int getLength(byte[] out, int[] outLen) { return -1; }
            @Override public int open(int format, byte[] out, int[] outLen) { return -1; }
            @Override public int sign(byte[] in, int inLen, byte[] out, int[] outLen) { return -1; }
            @Override public int encrypt(byte[] in, int inLen, byte[] out, int[] outLen) { return key.transceive(in, inLen, out, outLen); }
            @Override public int decrypt(byte[] in, int inLen, byte[] out, int[] outLen) { return -1; }
        });
        server.start();
        try {
            Socket socket = null;
            for (int i = 0; i < 200 && socket == null; i++) {
                try {
                    socket = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (java.io.IOException e) {
                    Thread.sleep(50);
                }
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            // RpcSendApdu: out capacity 64, header 00000000 (encrypt), then the APDU
            byte[] apdu = {0, 0, 0, 0, 0, (byte) 0xCA, 0, 0x5A, 0};
            ByteBuffer rpc = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            rpc.put(new byte[2]).put("RpcSendApdu\0".getBytes()).put((byte) 0).putInt(64).putInt(apdu.length)
                    .put((byte) 0).put((byte) 0).put(apdu);
            ByteBuffer record = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
            record.put((byte) 0x01).put("RPCSendData\0".getBytes()).putInt(rpc.position()).putInt(128)
                    .put(rpc.array(), 0, rpc.position());
            byte[] packet = Arrays.copyOf(record.array(), record.position() + 2);
            short crc = server.crc16(packet, 0, record.position());
            packet[packet.length - 2] = (byte) (crc >> 8);
            packet[packet.length - 1] = (byte) crc;
            out.writeInt(packet.length);
            out.write(packet);

            byte[] state = new byte[6];
            do {
                out.writeInt(1);
                out.write(0x80);
                in.readFully(state);
            } while (state[5] != 4);
            out.writeInt(1);
            out.write(0x81);
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0, r.getInt(0));
            assertEquals(0, r.getInt(8));
            assertEquals(9, r.getInt(12));
            assertEquals("RPC0001\u0090\u0000", new String(reply, 16, 9, java.nio.charset.StandardCharsets.ISO_8859_1));
            socket.close();

            DatagramSocket udp = new DatagramSocket();
            udp.setSoTimeout(5000);
            udp.send(new DatagramPacket(new byte[]{'h', 'i'}, 2, InetAddress.getLoopbackAddress(), 5678));
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            udp.receive(answer);
            assertEquals(Build.MODEL + "|" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE,
                    new String(answer.getData(), 0, answer.getLength()));
            udp.close();
        } finally {
            server.interrupt();
        }
    }
}
