/*
 * Stand-in for the city transit card (a bank card with an electronic purse) that the app reads
 * over NFC. The app only runs under Robolectric, so the card is this APDU processor with its own
 * state: the bank application's card number, the purse's basic and public files, balance, load
 * counter and transaction log. Tapped through com.mividex.standin.ShadowKeyIsoDep.tag(card).
 *
 * It has no PPSE: the app reads it as a card of the ministry's application (NfcManager.getInfo).
 *   SELECT          00 A4 04 00 Lc AID       A0 00 00 03 33 01 01 01 (bank application); else 6A82.
 *                   00 A4 00 00 02 FID       3F00 (MF) or 1001 (purse ADF); else 6A82.
 *   READ RECORD     00 B2 n P2 Le            SFI 02 in the bank application: record 1, tag 57 with
 *                   the card number; SFI 18 in the ADF: log record n (newest first, 23 bytes:
 *                   number 2, overdraft 3, amount 4, type 1, terminal 6, date 4, time 3); 6A83.
 *   READ BINARY     00 B0 85|95 00 Le        SFI 05 under the MF: basic file (city code at byte 2,
 *                   card number at 12); SFI 15 in the ADF: public file (validity at bytes 20-27).
 *   GET BALANCE     80 5C 00 02 04           balance in cents, 4 bytes.
 *   INIT FOR LOAD   80 50 00 02 0B 01 amount(4) terminal(6) [Le]   in the ADF: old balance(4)
 *                   load counter(2) key version(1) algorithm(1) random(4) MAC1(4).
 *   CREDIT FOR LOAD 80 52 00 00 0B date(4) time(3) MAC2(4) [Le]    after an init: MAC2 checked
 *                   (9302 when wrong, 6901 without init), balance and counter raised, a load
 *                   (type 01) logged; answers TAC(4).
 * The MACs: session key = 3DES(load key, random || counter || 8000); MAC1 over old balance ||
 * amount || 01 || terminal, MAC2 over amount || 01 || terminal || date || time, TAC over new
 * balance || counter || the MAC2 data: DES CBC, zero IV, 80 00.. padding, first 4 bytes.
 */
package com.zalreria.standin;

import com.mividex.standin.ShadowKeyIsoDep;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.zalreria.ksrcb.utils.StringUtils.Bytes2HexString;
import static com.zalreria.ksrcb.utils.StringUtils.HexString2Bytes;

public class StandInTransitCard implements ShadowKeyIsoDep.Peer {
    private static final String BANK_AID = "A000000333010101";
    private static final byte[] LOAD_KEY = HexString2Bytes("00112233445566778899AABBCCDDEEFF");

    public final String cardNo;
    private int balance;
    private int loadCounter;
    private final List<String> log = new ArrayList<String>();
    private String selected = "";
    private String pendingLoad;
    private byte[] sessionKey;

    /** A card with this purse number (16 digits), balance in cents, and log records (newest first). */
    public StandInTransitCard(String cardNo, int balance, String... records) {
        this.cardNo = cardNo;
        this.balance = balance;
        for (String r : records) {
            log.add(r);
        }
    }

    /** A log record: amount in cents, type (01 load, 06 purchase), date yyyyMMdd, time HHmmss. */
    public static String record(int number, int amount, String type, String date, String time) {
        return String.format("%04X000000%08X%s%s%s%s", number, amount, type, "000021530001", date, time);
    }

    /** MAC2 as the issuer's host computes it from the card's init answer and the load's data. */
    public static String issuerMac2(String initAnswer, String amount, String terminal, String date, String time) {
        return mac(sessionKey(initAnswer.substring(16, 24), initAnswer.substring(8, 12)), amount + "01" + terminal + date + time);
    }

    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        String c = Bytes2HexString(apdu);
        if (c.length() < 8) return HexString2Bytes("6700");
        String ins = c.substring(0, 4), p = c.substring(4, 8), data = c.length() > 10 ? c.substring(10) : "";
        if (ins.equals("00A4")) {
            String name = p.equals("0400") ? data.substring(0, 16) : data.substring(0, 4);
            if (!name.equals(BANK_AID) && !name.equals("3F00") && !name.equals("1001")) return HexString2Bytes("6A82");
            selected = name;
            return HexString2Bytes("9000");
        } else if (ins.equals("00B2")) {
            int n = Integer.parseInt(p.substring(0, 2), 16);
            if (p.substring(2).equals("14") && selected.equals(BANK_AID) && n == 1) {
                return HexString2Bytes("70155713" + "6228480402564890018" + "D29122200000000000F" + "9000");
            } else if (p.substring(2).equals("C4") && selected.equals("1001") && n >= 1 && n <= log.size()) {
                return HexString2Bytes(log.get(n - 1) + "9000");
            }
            return HexString2Bytes("6A83");
        } else if (ins.equals("00B0")) {
            if (p.equals("8500") && selected.equals("3F00")) {
                return HexString2Bytes("5310215300000000000100" + "00" + cardNo + "0000000000000000" + "9000");
            } else if (p.equals("9500") && selected.equals("1001")) {
                return HexString2Bytes("0000000000000000000000000000000000000000" + "20200101" + "20301231" + "0000" + "9000");
            }
            return HexString2Bytes("6A82");
        } else if (c.equals("805C000204")) {
            return HexString2Bytes(String.format("%08X9000", balance));
        } else if (ins.equals("8050") && p.equals("0002") && selected.equals("1001") && data.startsWith("01") && data.length() >= 22) {
            byte[] r = new byte[4];
            new SecureRandom().nextBytes(r);
            String random = Bytes2HexString(r);
            String counter = String.format("%04X", loadCounter);
            sessionKey = sessionKey(random, counter);
            pendingLoad = data.substring(2, 22);
            String old = String.format("%08X", balance);
            return HexString2Bytes(old + counter + "0100" + random + mac(sessionKey, old + pendingLoad.substring(0, 8) + "01" + pendingLoad.substring(8)) + "9000");
        } else if (ins.equals("8052") && p.equals("0000") && data.length() >= 22) {
            if (pendingLoad == null) return HexString2Bytes("6901");
            String signed = pendingLoad.substring(0, 8) + "01" + pendingLoad.substring(8) + data.substring(0, 14);
            if (!mac(sessionKey, signed).equals(data.substring(14, 22))) return HexString2Bytes("9302");
            int amount = Integer.parseInt(pendingLoad.substring(0, 8), 16);
            balance += amount;
            loadCounter++;
            log.add(0, String.format("%04X000000%08X01%s%s", log.size() + 1, amount, pendingLoad.substring(8), data.substring(0, 14)));
            pendingLoad = null;
            return HexString2Bytes(mac(sessionKey, String.format("%08X%04X", balance, loadCounter) + signed) + "9000");
        }
        return HexString2Bytes("6D00");
    }

    private static byte[] sessionKey(String random, String counter) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(LOAD_KEY, 0, k, 0, 16);
            System.arraycopy(LOAD_KEY, 0, k, 16, 8);
            Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
            des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return des3.doFinal(HexString2Bytes(random + counter + "8000"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mac(byte[] key, String data) {
        try {
            StringBuilder padded = new StringBuilder(data).append("80");
            while (padded.length() % 16 != 0) padded.append("00");
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            byte[] out = des.doFinal(HexString2Bytes(padded.toString()));
            return Bytes2HexString(out).substring(out.length * 2 - 16, out.length * 2 - 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
