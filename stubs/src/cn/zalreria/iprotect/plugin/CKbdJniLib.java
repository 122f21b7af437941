/*
 * Stand-in for the closed iProtect native keyboard library (JNI front CKbdJniLib): the keys are
 * kept in Java. Instances with one name share one state (the typed characters and the settings).
 * The GL drawing calls draw nothing: the key grid is a 4x4 numeric pad over the surface size the
 * renderer reports (until then: the display width and 4/10 of its height):
 *   1 2 3 DEL / 4 5 6 - / 7 8 9 HIDE / - 0 - FINISH
 * touchEvent answers the key index: FINISH 1, HIDE 2 (both finish input), DEL 3, digit d 10+d,
 * -1 for no key; a key acts on ACTION_UP. Ciphertexts are RSA (PKCS#1 v1.5) with the public key
 * the caller sets (the app key first), hex; with only an ECC key, ECIES (P-256, SHA-256, AES-CBC).
 * verify: 0 ok, -1 empty, -2 shorter than the minimum, -3 longer than the maximum or not accepted,
 * -4 weak but usable.
 */
package cn.zalreria.iprotect.plugin;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import cn.zalreria.iprotect.utils.AlgUtils;
import com.zalreria.ksrcb.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CKbdJniLib {

    private static final int[] LAYOUT = {11, 12, 13, 3, 14, 15, 16, -1, 17, 18, 19, 2, -1, 10, -1, 1};
    private static final Map<String, State> STATES = new HashMap<String, State>();

    private static class State {
        final int handle;
        final StringBuilder plain = new StringBuilder();
        int[] keys = LAYOUT.clone();
        int width, height;
        short minLength = 6, maxLength = 20;
        boolean vibrator;
        String accepts = "", algorithm = "SHA-256", hashRandom = "", calcFactor = "", dictionary = "";
        String lastError = "";
        PublicKey key, appKey, eccKey;
        String kdf = "";
        byte[] challenge;

        State(int handle) {
            this.handle = handle;
        }
    }

    public int kbd_handle;
    public String kbd_name;
    public boolean isInitialized = false;
    private final State s;

    public CKbdJniLib(String name) {
        kbd_name = name;
        synchronized (STATES) {
            State state = STATES.get(name);
            if (state == null) {
                state = new State(STATES.size() + 1);
                STATES.put(name, state);
            }
            s = state;
        }
        kbd_handle = s.handle;
    }

    public long getVersion() {
        return 0x010000L;
    }

    public short getEncryptType() {
        return 0;
    }

    public boolean getKbdVibrator() {
        return s.vibrator;
    }

    public void setKbdVibrator(boolean vibrator) {
        s.vibrator = vibrator;
    }

    // ---- drawing: no renderer here ----
    public void setSurfaceCreated() {
        isInitialized = true;
    }

    public void setSurfaceChanged(int width, int height, int scale) {
        s.width = width;
        s.height = height;
    }

    public void setDrawFrame() {
    }

    public void setPopSurfaceCreated() {
    }

    public void setPopSurfaceChanged(int width, int height) {
    }

    public void setPopDrawFrame(boolean pressed) {
    }

    public void setPopTopSurfaceCreated() {
    }

    public void setPopTopSurfaceChanged(int width, int height) {
    }

    public void setPopTopDrawFrame() {
    }

    // ---- keys ----
    public int touchEvent(int action, float x, float y) {
        synchronized (s) {
            int w = s.width, h = s.height;
            if (w <= 0 || h <= 0) {
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                w = dm.widthPixels;
                h = dm.heightPixels * CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE / 10;
            }
            int col = (int) (x * 4 / w), row = (int) (y * 4 / h);
            int key = col < 0 || col > 3 || row < 0 || row > 3 ? -1 : s.keys[row * 4 + col];
            if (action == 1) { // ACTION_UP
                if (key == 3 && s.plain.length() > 0) {
                    s.plain.deleteCharAt(s.plain.length() - 1);
                } else if (key >= 10 && s.plain.length() < s.maxLength) {
                    s.plain.append((char) ('0' + key - 10));
                }
            }
            return key;
        }
    }

    public void setKbdRandom(boolean random) {
        synchronized (s) {
            s.keys = LAYOUT.clone();
            if (random) {
                List<Integer> digits = new ArrayList<Integer>();
                for (int i = 10; i < 20; i++) digits.add(i);
                Collections.shuffle(digits, new SecureRandom());
                for (int i = 0; i < s.keys.length; i++) {
                    if (s.keys[i] >= 10) s.keys[i] = digits.remove(0);
                }
            }
        }
    }

    public short getPlaitextLen() {
        synchronized (s) {
            return (short) s.plain.length();
        }
    }

    public void clearPlaintext() {
        synchronized (s) {
            s.plain.setLength(0);
        }
    }

    /** 'W' weak (empty, one repeated character, a run like 123456, or in the dictionary), 'S' strong (3 character classes), else 'M'. */
    public char getComplexDegree() {
        synchronized (s) {
            String p = s.plain.toString();
            if (p.length() == 0 || isDictionaryWord(p)) return 'W';
            boolean same = true, up = true, down = true;
            for (int i = 1; i < p.length(); i++) {
                int d = p.charAt(i) - p.charAt(i - 1);
                same &= d == 0;
                up &= d == 1;
                down &= d == -1;
            }
            if (same || up || down) return 'W';
            int classes = 0;
            for (String re : new String[]{".*\\d.*", ".*[a-z].*", ".*[A-Z].*", ".*[^a-zA-Z0-9].*"}) {
                if (p.matches(re)) classes++;
            }
            return classes >= 3 ? 'S' : 'M';
        }
    }

    private boolean isDictionaryWord(String p) {
        for (String word : s.dictionary.split(",")) {
            if (word.trim().length() > 0 && word.trim().equals(p)) return true;
        }
        return false;
    }

    public short verify() {
        synchronized (s) {
            String p = s.plain.toString();
            if (p.length() == 0) return error(-1, "empty input");
            if (p.length() < s.minLength) return error(-2, "shorter than " + s.minLength);
            if (s.maxLength > 0 && p.length() > s.maxLength) return error(-3, "longer than " + s.maxLength);
            if (s.accepts.length() > 0 && !p.matches(posixToJava(s.accepts))) return error(-3, "not accepted: " + s.accepts);
            if (getComplexDegree() == 'W') return error(-4, "weak password");
            s.lastError = "";
            return 0;
        }
    }

    private short error(int code, String message) {
        s.lastError = message;
        return (short) code;
    }

    /** "[:print:]+" and the like: POSIX classes into Java's \p{...}. */
    private static String posixToJava(String accepts) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[:(\\w+):\\]").matcher(accepts);
        int last = 0;
        while (m.find()) {
            String c = m.group(1);
            out.append(accepts, last, m.start()).append("\\p{").append(Character.toUpperCase(c.charAt(0))).append(c.substring(1)).append('}');
            last = m.end();
        }
        return out.append(accepts.substring(last)).toString();
    }

    public String lastError() {
        return s.lastError;
    }

    // ---- values ----
    public String getCiphertext(String algorithm) {
        synchronized (s) {
            return encrypt(s.plain.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The PIN followed by the caller's timestamp (or other string). */
    public String getPinCiphertext(String timestamp) {
        synchronized (s) {
            return encrypt((s.plain + (timestamp == null ? "" : timestamp)).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void setChallengeCode(byte[] code) {
        s.challenge = code == null ? null : code.clone();
    }

    /** The PIN followed by the challenge code, encrypted. */
    public byte[] getEncryptedPinCode() {
        synchronized (s) {
            if (s.challenge == null) {
                s.lastError = "no challenge code";
                return null;
            }
            byte[] pin = s.plain.toString().getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[pin.length + s.challenge.length];
            System.arraycopy(pin, 0, data, 0, pin.length);
            System.arraycopy(s.challenge, 0, data, pin.length, s.challenge.length);
            String hex = encrypt(data);
            return hex == null ? null : StringUtils.HexString2Bytes(hex);
        }
    }

    private String encrypt(byte[] data) {
        PublicKey rsa = s.appKey != null ? s.appKey : s.key;
        try {
            if (rsa != null) return StringUtils.Bytes2HexString(AlgUtils.rsaEncrypt(rsa, data));
            if (s.eccKey != null) return StringUtils.Bytes2HexString(AlgUtils.eciesEncrypt(s.eccKey, s.kdf, data));
            s.lastError = "no public key";
        } catch (Exception e) {
            s.lastError = "encrypt failed: " + e.getMessage();
        }
        return null;
    }

    /** Digest of hash random + calc factor + input, hex: equal inputs give equal values. */
    public String getMeasureValue() {
        synchronized (s) {
            try {
                MessageDigest md = MessageDigest.getInstance(s.algorithm);
                return StringUtils.Bytes2HexString(md.digest((s.hashRandom + s.calcFactor + s.plain).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                s.lastError = "bad algorithm: " + s.algorithm;
                return null;
            }
        }
    }

    // ---- keys of the server and of the app ----
    public boolean publicKeyModulus(String modulus) {
        return (s.key = rsa(modulus)) != null;
    }

    public boolean publicKeyDER(String der) {
        return (s.key = AlgUtils.derKey(der)) != null || fail("bad DER key");
    }

    public boolean publicKeyBlob(String blob) {
        return (s.key = AlgUtils.blobKey(blob)) != null || fail("bad key blob");
    }

    public boolean publicKeyAppModulus(String modulus) {
        return (s.appKey = rsa(modulus)) != null;
    }

    public boolean publicKeyAppDER(String der) {
        return (s.appKey = AlgUtils.derKey(der)) != null || fail("bad DER key");
    }

    public boolean publicKeyAppBlob(String blob) {
        return (s.appKey = AlgUtils.blobKey(blob)) != null || fail("bad key blob");
    }

    /** key: the uncompressed P-256 point (04|X|Y or X|Y) in hex; kdf: shared info for the key derivation. */
    public boolean publicKeyECC(String key, String kdf) {
        s.eccKey = AlgUtils.eccKey(key);
        s.kdf = kdf == null ? "" : kdf;
        return s.eccKey != null || fail("bad ECC key");
    }

    private PublicKey rsa(String modulus) {
        PublicKey key = AlgUtils.rsaKey(modulus);
        if (key == null) s.lastError = "bad modulus";
        return key;
    }

    private boolean fail(String message) {
        s.lastError = message;
        return false;
    }

    // ---- settings ----
    public void setCalcFactor(String calcFactor) {
        s.calcFactor = calcFactor == null ? "" : calcFactor;
    }

    public void setAccepts(String accepts) {
        s.accepts = accepts == null ? "" : accepts;
    }

    public void setAlgorithmCode(String algorithm) {
        s.algorithm = algorithm == null || algorithm.length() == 0 ? "SHA-256" : algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1");
    }

    public void setHashRandom(String hashRandom) {
        s.hashRandom = hashRandom == null ? "" : hashRandom;
    }

    public void setDictionaryFilter(String dictionary) {
        s.dictionary = dictionary == null ? "" : dictionary;
    }

    public void setMaxLength(short maxLength) {
        s.maxLength = maxLength;
    }

    public void setMinLength(short minLength) {
        s.minLength = minLength;
    }

    // The pad is always the numeric 4x4 grid and nothing is drawn: content type, keyboard type,
    // style, mode and finish mode change nothing here.
    public void setContentType(short contentType) {
    }

    public void setKbdType(short kbdType) {
    }

    public void setKbdStyle(short kbdStyle) {
    }

    public void setKbdMode(short kbdMode) {
    }

    public void setMode(short mode) {
    }

    public void setFinishMode(short finishMode) {
    }
}
