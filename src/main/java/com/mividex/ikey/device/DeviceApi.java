/*
 * Every key operation takes a Context and a ResultCallback whose type parameters differ by call:
 * sign and changePin pair String with Integer, enumCert pairs it with a CertInfo list, and the
 * rest pair it with Void. Only getVersion, initialize, close and release return without a
 * callback.
 */
package com.mividex.ikey.device;

import android.content.Context;

import com.mividex.device.CertInfo;
import com.mividex.device.CommType;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;

import java.util.List;

/**
 * The mobile key API as the app calls it: choose the transport, connect the key, then read its
 * serial number and certificates and sign with it. The asynchronous calls answer through the
 * ResultCallback on the main thread.
 */
public interface DeviceApi {

    String getVersion();

    void initialize(Context context, CommType commType);

    void close();

    /**
     * pin, certInfo and algorithm go with the data to sign, and isBinary is passed along with it.
     */
    void sign(Context context, String pin, CertInfo certInfo, SignAlgorithm algorithm, String data,
              boolean isBinary, ResultCallback<String, Integer> callback);

    void getSerialNumber(Context context, ResultCallback<String, Void> callback);

    void getCert(Context context, CertInfo certInfo, ResultCallback<String, Void> callback);

    void enumCert(Context context, ResultCallback<String, List<CertInfo>> callback);

    void changePin(Context context, String oldPin, String newPin,
                   ResultCallback<String, Integer> callback);

    void reverseScreen(Context context, ResultCallback<String, Void> callback);

    void connectKey(Context context, String infoId, int keyIndex,
                    ResultCallback<String, Void> callback);

    void connect(Context context, ResultCallback<String, Void> callback);

    void release();

    void checkDefaultPin(Context context, ResultCallback<String, Void> callback);
}
