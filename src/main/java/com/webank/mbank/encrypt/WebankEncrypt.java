/*
 * Wraps two native libraries behind Java methods for RSA and AES encryption of strings, and reads
 * key text from a stream as one newline-joined string. The static block loads the libraries once,
 * when the class is first used. The shared sInited flag then gates every encryption call, so if a
 * library is missing both encrypt methods return an empty string instead of throwing.
 */
package com.webank.mbank.encrypt;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebankEncrypt {
    private static boolean sInited;

    static {
        sInited = false;
        try {
            System.loadLibrary("webank_encrypt");
            System.loadLibrary("crypto");
            // Set only after both loads succeed; if the first library loads but the second fails,
            // the flag stays false and encryption stays disabled.
            sInited = true;
        } catch (Throwable e) {
            // UnsatisfiedLinkError (library missing) is an Error, not an Exception.
            sInited = false;
            e.printStackTrace();
        }
    }

    private native String rsa_encrypt(String data, String publicKey);

    private native String aes_encrypt(String data, String password);

    /**
     * 用publicKey进行RSA加密
     * @return 加密后字符串，库未加载时为空字符串
     */
    public String RSAEncrypt(String plainText, String publicKey) {
        if (!sInited) {
            return "";
        }

        return rsa_encrypt(plainText, publicKey);
    }

    /**
     * 用aes加密字符串,使用key为 password
     * @param plainText: 输入字符串
     * @param password: 秘钥
     * @return 加密后字符串，库未加载时为空字符串
     */
    public String aesEncrypt(String plainText, String password) {
        if (!sInited) {
            return "";
        }
        return aes_encrypt(plainText, password);
    }

    /**
     * Reads the whole stream line by line and rejoins the lines with '\n', so every line, the last
     * included, ends in a newline; an empty stream gives an empty string. I/O failures and a null
     * stream (the reader constructor rejects null) are rethrown unchecked.
     */
    public String loadPublicKey(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;

            final StringBuilder out = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append('\n');
            }
            out.toString();
            Log.e("Test", "{loadPublicKey}  PublicKey=" + out.toString());
            return out.toString();


        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            throw new RuntimeException(e);
        }
    }
}
