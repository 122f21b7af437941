/*
 * Stand-in for the hardware mobile key (the secure element that every transport of
 * com.mividex.driver carries APDUs to). The app only runs under Robolectric, so the key is this
 * ISO 7816-4 style APDU processor with its own state: a serial number, a PIN with a retry counter,
 * an RSA-2048 key pair and a self-signed X.509 certificate (JDK keys and signature, bcprov's
 * ASN.1) made when the key is built. The transports reach it through the peers and shadows of
 * this package.
 *
 * APDUs: short and extended Lc/Le (cases 1 to 4). CLA 00 or 80, else 6E00. Answers longer than
 * Le, or data answers to a command sent without Le, stay pending and are announced by 61xx for
 * GET RESPONSE. Unknown INS 6D00, bad P1/P2 6A86, bad length 6700, bad data 6A80.
 *
 *   SELECT          00 A4 04 00|0C Lc AID [Le]  AID A0 00 00 06 66 4B 45 59 01: FCI
 *                   (6F 84 AID) unless P2 = 0C. Another AID: 6A82, and until the key application
 *                   is selected again every other command answers 6985. Selecting it clears the
 *                   PIN status and the security environment. It is selected at power-on.
 *   GET DATA        00 CA 00 5A Le              the serial number, ASCII.
 *                   00 CA 00 C4 Le              PIN status: tries left, maximum tries.
 *   VERIFY          00 20 00 81 [Lc PIN]        9000 and PIN verified; a wrong PIN 63Cx (x tries
 *                   left, 6 at start and after a right PIN) and 6983 once x reaches 0 (blocked).
 *                   Without data: 9000 if verified, else 63Cx, or 6983 when blocked.
 *   CHANGE REF DATA 00 24 00 81 Lc old||new     old is checked as VERIFY does; new must be 4 to 16
 *                   bytes (6A80). 9000 sets the new PIN and leaves it verified.
 *   READ BINARY     00 B0 P1 P2 Le              P1 = 80|SFI with P2 the offset selects the EF;
 *                   otherwise P1P2 is a 15-bit offset into the EF selected last (6986 if none).
 *                   SFI 01 is the certificate (DER). Unknown SFI 6A82, offset at or past the end 6B00,
 *                   fewer bytes than a non-zero Le 6282.
 *   MSE SET         00 22 41 B6 Lc 80 01 alg    hash for signing: 01 MD5, 02 SHA-1, 03 SHA-256,
 *                   04 SHA-384, 05 SHA-512 (the low byte of the slot API's 0x8000000x ids);
 *                   others 6A80.
 *   PSO: CDS        00 2A 9E 9A Lc data Le      signs data with SHAxwithRSA (or MD5withRSA) over
 *                   the key pair; 6982 unless the PIN is verified, 6985 without MSE SET.
 *   GET RESPONSE    00 C0 00 00 Le              the pending answer; 6985 if none.
 *
 * To extend: add a case to dispatch(); answers go through respond() (data) or sw() (status).
 */
package com.mividex.standin;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

public class StandInKey implements ShadowKeyIsoDep.Peer {
    public static final byte[] AID = {(byte) 0xA0, 0, 0, 0x06, 0x66, 0x4B, 0x45, 0x59, 0x01};
    public static final int MAX_PIN_TRIES = 6;
    public static final int SFI_CERTIFICATE = 1;
    private static final String[] HASHES = {null, "MD5", "SHA1", "SHA256", "SHA384", "SHA512"};

    public final String serialNumber;
    protected final KeyPair keyPair;
    protected final byte[] certificate;
    private byte[] pin;
    private int pinTries = MAX_PIN_TRIES;
    private boolean pinVerified;
    private boolean selected = true;
    private int currentEf;
    private String hash;
    private byte[] pending;

    public StandInKey(String serialNumber, String pin) {
        this.serialNumber = serialNumber;
        this.pin = pin.getBytes();
        try {
            // Every StandInKey makes a new key pair and certificate, so both differ from one
            // instance to the next, while a physical key keeps its pair between sessions.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            certificate = selfSignedCertificate(serialNumber);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One command APDU in, its response (data and SW1 SW2) out. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int n = apdu.length - 4;
        int lc = 0;
        int le = -1;
        int b = n > 0 ? apdu[4] & 0xFF : 0;
        if (n == 1) {
            le = b == 0 ? 256 : b;
        } else if (n > 1 && b != 0) {
            lc = b;
            if (n == 2 + lc) {
                le = (apdu[apdu.length - 1] & 0xFF) == 0 ? 256 : apdu[apdu.length - 1] & 0xFF;
            } else if (n != 1 + lc) {
                return sw(0x6700);
            }
        } else if (n > 1) {
            if (n < 3) {
                return sw(0x6700);
            }
            int v = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (n == 3) {
                le = v == 0 ? 65536 : v;
            } else {
                lc = v;
                if (n == 5 + lc) {
                    int l = ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
                    le = l == 0 ? 65536 : l;
                } else if (n != 3 + lc || lc == 0) {
                    return sw(0x6700);
                }
            }
        }
        int cla = apdu[0] & 0xFF;
        if (cla != 0x00 && cla != 0x80) {
            return sw(0x6E00);
        }
        int offset = n > 1 && b == 0 ? 7 : 5;
        byte[] data = Arrays.copyOfRange(apdu, offset, offset + lc);
        return dispatch(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
    }

    protected byte[] dispatch(int ins, int p1, int p2, byte[] data, int le) {
        if (ins == 0xC0) {
            byte[] answer = pending;
            pending = null;
            return answer == null ? sw(0x6985) : respond(answer, le);
        }
        pending = null;
        if (ins == 0xA4) {
            return select(p1, p2, data, le);
        }
        if (!selected) {
            return sw(0x6985);
        }
        switch (ins) {
            case 0xCA:
                if (p1 == 0x00 && p2 == 0xC4) {
                    return respond(new byte[]{(byte) pinTries, MAX_PIN_TRIES}, le);
                }
                return p1 == 0x00 && p2 == 0x5A ? respond(serialNumber.getBytes(), le) : sw(0x6A86);
            case 0x20:
                if (p1 != 0 || p2 != 0x81) {
                    return sw(0x6A86);
                }
                if (data.length == 0) {
                    return pinTries == 0 ? sw(0x6983) : pinVerified ? sw(0x9000) : sw(0x63C0 | pinTries);
                }
                return checkPin(data);
            case 0x24:
                return changePin(p1, p2, data);
            case 0xB0:
                return readBinary(p1, p2, le);
            case 0x22:
                return manageSecurityEnvironment(p1, p2, data);
            case 0x2A:
                return p1 == 0x9E && p2 == 0x9A ? sign(data, le) : sw(0x6A86);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data, int le) {
        if (p1 != 0x04 || (p2 != 0x00 && p2 != 0x0C)) {
            return sw(0x6A86);
        }
        selected = Arrays.equals(data, AID);
        pinVerified = false;
        hash = null;
        currentEf = 0;
        if (!selected) {
            return sw(0x6A82);
        }
        return p2 == 0x0C ? sw(0x9000) : respond(concat(new byte[]{0x6F, (byte) (AID.length + 2), (byte) 0x84, (byte) AID.length}, AID), le);
    }

    private byte[] checkPin(byte[] given) {
        if (pinTries == 0) {
            return sw(0x6983);
        }
        if (Arrays.equals(given, pin)) {
            pinTries = MAX_PIN_TRIES;
            pinVerified = true;
            return sw(0x9000);
        }
        pinVerified = false;
        pinTries--;
        return pinTries == 0 ? sw(0x6983) : sw(0x63C0 | pinTries);
    }

    private byte[] changePin(int p1, int p2, byte[] data) {
        if (p1 != 0 || p2 != 0x81) {
            return sw(0x6A86);
        }
        int newLength = data.length - pin.length;
        if (newLength < 4 || newLength > 16) {
            return sw(0x6A80);
        }
        byte[] answer = checkPin(Arrays.copyOf(data, pin.length));
        if (pinVerified) {
            pin = Arrays.copyOfRange(data, data.length - newLength, data.length);
        }
        return answer;
    }

    private byte[] readBinary(int p1, int p2, int le) {
        int offset;
        if ((p1 & 0x80) != 0) {
            if ((p1 & 0x1F) != SFI_CERTIFICATE) {
                return sw(0x6A82);
            }
            currentEf = p1 & 0x1F;
            offset = p2;
        } else if (currentEf == 0) {
            return sw(0x6986);
        } else {
            offset = (p1 << 8) | p2;
        }
        byte[] file = certificate;
        if (offset >= file.length) {
            return sw(0x6B00);
        }
        int count = le < 0 ? 256 : le;
        byte[] part = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + count));
        boolean wildcard = le < 0 || le == 256 || le == 65536;
        return concat(part, sw(part.length < count && !wildcard ? 0x6282 : 0x9000));
    }

    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) {
        if (p1 != 0x41 || p2 != 0xB6) {
            return sw(0x6A86);
        }
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            int alg = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            if ((data[i] & 0xFF) == 0x80) {
                if (data[i + 1] != 1 || alg == 0 || alg >= HASHES.length) {
                    return sw(0x6A80);
                }
                hash = HASHES[alg];
                return sw(0x9000);
            }
        }
        return sw(0x6A80);
    }

    private byte[] sign(byte[] data, int le) {
        if (!pinVerified) {
            return sw(0x6982);
        }
        if (hash == null) {
            return sw(0x6985);
        }
        try {
            Signature signature = Signature.getInstance(hash + "withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return respond(signature.sign(), le);
        } catch (GeneralSecurityException e) {
            return sw(0x6F00);
        }
    }

    /** Data with 9000, or as much as Le allows and 61xx, the rest kept for GET RESPONSE. */
    protected byte[] respond(byte[] data, int le) {
        if (data.length == 0) {
            return sw(0x9000);
        }
        if (le < 0) {
            pending = data;
            return sw(0x6100 | Math.min(data.length, 256) & 0xFF);
        }
        if (le >= data.length) {
            return concat(data, sw(0x9000));
        }
        pending = Arrays.copyOfRange(data, le, data.length);
        return concat(Arrays.copyOf(data, le), sw(0x6100 | Math.min(pending.length, 256) & 0xFF));
    }

    protected static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    protected static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // --- the certificate: X.509 v3, self-signed, encoded with bcprov's ASN.1 ---

    private byte[] selfSignedCertificate(String cn) throws GeneralSecurityException, IOException {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500NameBuilder().addRDN(BCStyle.CN, cn).addRDN(BCStyle.O, "ExampleOrg").build();
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(now));
        generator.setSignature(algorithm);
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(now - 86400000L)));
        generator.setEndDate(new Time(new Date(now + 10 * 365 * 86400000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        return new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
    }
}
