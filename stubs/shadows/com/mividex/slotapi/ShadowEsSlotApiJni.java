/*
 * Stand-in for libslotapi, the native slot library that can't be had: Java bodies for the natives
 * of EsSlotApiJni that the app calls. As the library does, each call becomes ISO 7816 APDUs for
 * the key (the command set in com.mividex.standin.StandInKey), sent through the transmit method of
 * the device that owns the handle (BaseDevice.transmit: the audio modem, BLE, classic Bluetooth or
 * USB driver), and the answers are decoded here. Results: 0; the driver's own code when the
 * transport fails or the device is not connected (state 0); 0xE0610000 | SW when the key answers
 * a status word; 0xE0603004 for a handle without a device or an empty PIN. Key pairs are numbered
 * by the certificate file (SFI) that holds their certificate; a pair's type comes from that
 * certificate's key: 1 RSA-1024, 2 RSA-2048, 3 SM2 (bits 1, 2, 4 in getKeyPairList's mask).
 * Pairing authentication is not modelled: prepareAuthenticate hands back an auth code made from
 * the host name, authenticate accepts it. Natives the app never reaches keep Robolectric's
 * default (nothing done, 0 returned).
 */
package com.mividex.slotapi;

import android.util.SparseArray;

import com.mividex.standin.StandInKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EsSlotApiJni.class)
public class ShadowEsSlotApiJni {
    static final int BAD_PARAM = 0xE0603004;
    private static final AtomicLong handles = new AtomicLong();

    /** The device whose handle this is, among those SlotApi made (the audio device is a singleton). */
    static BaseDevice deviceOf(long handle) {
        SlotApi api = ReflectionHelpers.getStaticField(SlotApi.class, "instance");
        if (api != null) {
            SparseArray<BaseDevice> devices = ReflectionHelpers.getField(api, "devices");
            for (int i = 0; i < devices.size(); i++) {
                if (devices.valueAt(i).handle == handle) {
                    return devices.valueAt(i);
                }
            }
        }
        BaseDevice audio = ReflectionHelpers.getStaticField(AudioSlotDevice.class, "instance");
        return audio != null && audio.handle == handle ? audio : null;
    }

    static byte[] apdu(int ins, int p1, int p2, byte[] data, int le) {
        boolean extended = data.length > 255 || le > 256;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data.length > 0) {
            if (extended) {
                out.write(0);
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le > 0) {
            if (extended) {
                if (data.length == 0) {
                    out.write(0);
                }
                out.write(le >> 8);
            }
            out.write(le);
        }
        return out.toByteArray();
    }

    /** One command to the key, and GET RESPONSE while it has more; the answer's data goes to out. */
    static int command(long handle, byte[] apdu, ByteArrayOutputStream out) {
        BaseDevice device = deviceOf(handle);
        if (device == null) {
            return BAD_PARAM;
        }
        if (device.getState() == 0) {
            // not connected: the transport's own absent-device code (audio, Bluetooth, USB)
            return device.getType() == 1 ? 0xE0601505 : device.getType() == 2 ? 0xE0601703 : 0xE0601801;
        }
        while (true) {
            byte[] answer = new byte[65538];
            int[] size = {answer.length};
            int ret = device.transmit(apdu, apdu.length, answer, size);
            if (ret != 0) {
                return ret;
            }
            if (size[0] < 2) {
                return 0xE0616F00;
            }
            int sw = ((answer[size[0] - 2] & 0xFF) << 8) | (answer[size[0] - 1] & 0xFF);
            out.write(answer, 0, size[0] - 2);
            if ((sw & 0xFF00) != 0x6100) {
                return sw == 0x9000 || sw == 0x6282 ? 0 : 0xE0610000 | sw;
            }
            apdu = apdu(0xC0, 0, 0, new byte[0], sw & 0xFF);
        }
    }

    private static int copyOut(ByteArrayOutputStream from, byte[] to, int[] length) {
        if (from.size() > to.length) {
            return BAD_PARAM;
        }
        System.arraycopy(from.toByteArray(), 0, to, 0, from.size());
        length[0] = from.size();
        return 0;
    }

    /** The certificate in file sfi, read in 256-byte parts. */
    static int readCertificate(long handle, int sfi, ByteArrayOutputStream cert) {
        if (sfi < 1 || sfi > 30) {
            return BAD_PARAM;
        }
        while (true) {
            int offset = cert.size();
            byte[] read = offset == 0 ? apdu(0xB0, 0x80 | sfi, 0, new byte[0], 256)
                    : apdu(0xB0, offset >> 8, offset & 0xFF, new byte[0], 256);
            int ret = command(handle, read, cert);
            if (ret == 0xE0616B00 && offset > 0) {
                return 0;
            }
            if (ret != 0 || cert.size() - offset < 256) {
                return ret;
            }
        }
    }

    private static PublicKey publicKey(long handle, int sfi, int[] ret) {
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        ret[0] = readCertificate(handle, sfi, cert);
        if (ret[0] != 0) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert.toByteArray())).getPublicKey();
        } catch (Exception e) {
            ret[0] = 0xE0616A80;
            return null;
        }
    }

    private static int keyType(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength() <= 1024 ? 1 : 2;
        }
        return 3;
    }

    /** MSE SET with the hash of alg (the low byte of 0x8000000x), then PSO: COMPUTE DIGITAL SIGNATURE. */
    private static int sign(long handle, int alg, byte[] data, int length, byte[] signature, int[] signatureLength) {
        if (data == null || length > data.length) {
            return BAD_PARAM;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = command(handle, apdu(0x22, 0x41, 0xB6, new byte[]{(byte) 0x80, 1, (byte) alg}, 0), out);
        if (ret == 0) {
            ret = command(handle, apdu(0x2A, 0x9E, 0x9A, Arrays.copyOf(data, length), 256), out);
        }
        return ret != 0 ? ret : copyOut(out, signature, signatureLength);
    }

    @Implementation
    protected static long newInstance() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static int setCharset(long handle, String charset) {
        return 0;
    }

    @Implementation
    protected static int setDeviceType(long handle, int type) {
        return 0;
    }

    @Implementation
    protected static int setPinMode(long handle, int mode, int length, int retry) {
        return 0;
    }

    @Implementation
    protected static int setApduSendMode(long handle, int mode) {
        return 0;
    }

    @Implementation
    protected static int clearCache(long handle) {
        return 0;
    }

    @Implementation
    protected static int readInitInfo(long handle) {
        return 0;
    }

    @Implementation
    protected static int doHandshake(long handle) {
        return command(handle, apdu(0xA4, 0x04, 0x0C, StandInKey.AID, 0), new ByteArrayOutputStream());
    }

    @Implementation
    protected static int getMediaId(long handle, byte[] id, int[] length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = command(handle, apdu(0xCA, 0x00, 0x5A, new byte[0], 256), out);
        return ret != 0 ? ret : copyOut(out, id, length);
    }

    @Implementation
    protected static int verifyPin(long handle, String pin) {
        if (pin.isEmpty()) {
            return BAD_PARAM;
        }
        return command(handle, apdu(0x20, 0x00, 0x81, pin.getBytes(), 0), new ByteArrayOutputStream());
    }

    @Implementation
    protected static int changePin(long handle, String oldPin, String newPin) {
        byte[] both = (oldPin + newPin).getBytes();
        return command(handle, apdu(0x24, 0x00, 0x81, both, 0), new ByteArrayOutputStream());
    }

    /** [tries left, maximum tries, 1 if the PIN is still the default one] from the key's PIN status. */
    @Implementation
    protected static int getPinRetry(long handle, byte[] info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = command(handle, apdu(0xCA, 0x00, 0xC4, new byte[0], 256), out);
        if (ret == 0) {
            System.arraycopy(out.toByteArray(), 0, info, 0, Math.min(info.length, out.size()));
        }
        return ret;
    }

    @Implementation
    protected static int sendSlotApdu(long handle, byte[] apdu, int length, byte[] result, int[] resultSize, boolean transport) {
        BaseDevice device = deviceOf(handle);
        return device == null ? BAD_PARAM : device.transmit(apdu, length, result, resultSize);
    }

    /** The key has no screen to turn; the call only checks that the key still answers. */
    @Implementation
    protected static int reverseScreen(long handle, int reverse) {
        return sign2GCancel(handle);
    }

    /** Nothing is pending on the key, so cancelling only checks that it still answers. */
    @Implementation
    protected static int sign2GCancel(long handle) {
        int ret = command(handle, apdu(0xC0, 0, 0, new byte[0], 256), new ByteArrayOutputStream());
        return (ret & 0xFFFF0000) == 0xE0610000 ? 0 : ret;
    }

    @Implementation
    protected static int sign1GData(long handle, int keyIndex, int alg, byte[] data, int length, byte[] signature, int[] signatureLength) {
        return sign(handle, alg, data, length, signature, signatureLength);
    }

    /** The key signs the text as it stands; this key has no screen to show it for confirmation on. */
    @Implementation
    protected static int sign2GData(long handle, int keyIndex, int alg, byte[] data, int length, byte[] signature, int[] signatureLength) {
        return sign(handle, alg, data, length, signature, signatureLength);
    }

    /** As AbstractSlotApi.getSlotStatus reads it: list[] the key pairs of the types in mask, count[0] how many. */
    @Implementation
    protected static int getKeyPairList(long handle, int mask, int[] list, int[] count) {
        count[0] = 0;
        for (int sfi = 1; sfi <= 30 && count[0] < list.length; sfi++) {
            int[] ret = new int[1];
            PublicKey key = publicKey(handle, sfi, ret);
            if (ret[0] == 0xE0616A82) {
                break;
            }
            if (ret[0] != 0) {
                return ret[0];
            }
            if ((mask & 1 << keyType(key) - 1) != 0) {
                list[count[0]++] = sfi;
            }
        }
        return 0;
    }

    @Implementation
    protected static int readCert(long handle, int index, byte[] cert, int[] length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = readCertificate(handle, index, out);
        return ret != 0 ? ret : copyOut(out, cert, length);
    }

    /** The key pair's type, and its public key: RSA modulus and exponent, or the SM2 point. */
    @Implementation
    protected static int readPublicKey(long handle, int index, int[] alg, int[] pack, byte[] modulus, int[] modulusLength, byte[] exponent, int[] exponentLength) {
        int[] ret = new int[1];
        PublicKey key = publicKey(handle, index, ret);
        if (ret[0] != 0) {
            return ret[0];
        }
        alg[0] = keyType(key);
        pack[0] = 1;
        byte[] first = key.getEncoded();
        byte[] second = new byte[0];
        if (key instanceof RSAPublicKey) {
            first = ((RSAPublicKey) key).getModulus().toByteArray();
            second = ((RSAPublicKey) key).getPublicExponent().toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        ret[0] = copyOut(out, modulus, modulusLength);
        out.reset();
        out.write(second, 0, second.length);
        return ret[0] != 0 ? ret[0] : copyOut(out, exponent, exponentLength);
    }

    /** The key pairs carry no usage limit (0: raw and text signing both allowed). */
    @Implementation
    protected static int readPubKeyProperty(long handle, int index, int[] usage, int[] labelLength) {
        int[] ret = new int[1];
        publicKey(handle, index, ret);
        usage[0] = 0;
        labelLength[0] = 0;
        return ret[0];
    }

    @Implementation
    protected static int prepareAuthenticate(long handle, int flags, byte[] hostName, int nameLength, byte[] authData, int authLength, byte[] macText, int[] macLength) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(hostName, 0, nameLength);
            byte[] code = sha1.digest();
            byte[] host = String.valueOf(Arrays.hashCode(hostName) & 0x7FFFFFFF).getBytes();
            System.arraycopy(code, 0, macText, 0, code.length);
            System.arraycopy(host, 0, macText, code.length, host.length);
            macLength[0] = code.length + host.length + 4;
            return 0;
        } catch (Exception e) {
            return BAD_PARAM;
        }
    }

    @Implementation
    protected static int authenticate(long handle, byte[] macText, int[] macLength) {
        return 0;
    }
}
