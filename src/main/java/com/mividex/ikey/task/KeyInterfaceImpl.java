/*
 * Implements the device API as a process-wide singleton that drives a key over the audio jack or
 * Bluetooth. initialize must run first: it stores the application context, obtains the SlotApi and
 * picks the transport, and for audio it also registers plug tracking and creates the device
 * connection. Most public operations hand a task object to one single-thread executor, so device
 * work runs off the caller's thread, one task at a time, in submission order. showUi and
 * postResult post callbacks to the main handler. The package-private fields and helpers are
 * reachable from the task classes in this package, and close tears down the connection and the
 * headset receiver.
 */
package com.mividex.ikey.task;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.mividex.device.CertInfo;
import com.mividex.device.CertType;
import com.mividex.device.CommType;
import com.mividex.ikey.device.DeviceApi;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;
import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.security.CertificateSummary;
import com.mividex.slotapi.BaseDevice;
import com.mividex.slotapi.BlockingWaiter;
import com.mividex.slotapi.DeviceRequest;
import com.mividex.slotapi.SlotApi;
import com.mividex.support.Logger;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton implementation of DeviceApi.
 *
 * <p>Device operations are executed on a background Executor; UI events and
 * results are posted to the main thread through {@link ResultCallback}.</p>
 */
public class KeyInterfaceImpl implements DeviceApi, HeadsetPlug.HeadsetListener {

    static final String TAG = KeyInterfaceImpl.class.getSimpleName();

    public static final String BT4_ACTION = "myaction.bt4.connect.success";
    public static final String BT4_NAME = "bt4";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";

    /**
     * The instance is volatile, so a reference published by one thread is seen fully built by the
     * others.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile KeyInterfaceImpl instance;

    BluetoothAdapter bluetoothAdapter;
    BaseDevice keyConnection;
    SlotApi slotApi;
    /**
     * Set only by initialize, and read by ConnectStateListener to send broadcasts.
     */
    Context context;

    // Configuration fields
    private int deviceType; // 1=Audio, 2=Bluetooth

    // Audio listener
    private HeadsetPlug headsetPlug;
    /**
     * Starts false, so in audio mode checkState reports ES_NO_DEVICE until a plug-in event
     * arrives.
     */
    private boolean audioPlugged;

    // Bluetooth state listener
    BaseDevice.StateListener connectListener;

    // Executor for async operations
    ExecutorService executor;

    /**
     * Each task submitted to this executor waits for the previous one to finish, so a slow device
     * call delays every later request.
     */
    private KeyInterfaceImpl() {
        headsetPlug = null;
        audioPlugged = false;
        connectListener = new ConnectStateListener(this);
        executor = Executors.newSingleThreadExecutor();
    }

    /** Returns the singleton instance. */
    public static KeyInterfaceImpl getInstance() {
        Logger.debug("IkeyInterfaceImpl  getInstance enter");
        // The class lock is taken on every call, not just the first, so concurrent first calls
        // still create exactly one instance.
        synchronized (KeyInterfaceImpl.class) {
            if (instance == null) {
                instance = new KeyInterfaceImpl();
            }
        }
        Logger.debug("IkeyInterfaceImpl  getInstance exit");
        return instance;
    }

    @Override
    public String getVersion() {
        return "1.0.1";
    }

    @Override
    public void initialize(Context context, CommType commType) {
        Logger.debug("IkeyInterfaceImpl  initialize");
        // Null arguments only log and return, leaving context, slotApi and the transport unset for
        // later calls.
        if (context == null || commType == null) {
            Logger.error("IkeyInterfaceImpl  initialize exit with error :param illeageal");
            return;
        }
        this.context = context.getApplicationContext();
        this.slotApi = SlotApi.getInstance(context);
        // toCommTypeCode maps audio to 1 and every other CommType to 2, so the Bluetooth branch
        // handles all non-audio types.
        this.deviceType = CodeMapper.toCommTypeCode(commType);
        if (deviceType == 1) {
            // Audio
            headsetPlug = new HeadsetPlug();
            headsetPlug.setListener(this);
            headsetPlug.register(context);
            // Only the audio branch assigns keyConnection here; the Bluetooth branch leaves it
            // unchanged.
            this.keyConnection = slotApi.createDevice(new DeviceRequest(1));
            Logger.debug("IkeyInterfaceImpl  initialize a audio_device");
        } else if (deviceType == 2) {
            // Bluetooth
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                BlockingWaiter waiter = new BlockingWaiter();
                TaskRunner.mainHandler.post(new BluetoothInitTask(this, waiter));
                waiter.await();
            }
            Logger.debug("IkeyInterfaceImpl  initialize a bluetooth_device");
        } else {
            throw new RuntimeException("unsurpported device type");
        }
        Logger.debug("IkeyInterfaceImpl  initialize exit");
    }

    @Override
    public void close() {
        Logger.debug("IkeyInterfaceImpl  safeFinalize");
        // release runs only when a connection object exists. The headset receiver is unregistered
        // and dropped regardless.
        if (keyConnection != null) {
            release();
        }
        if (headsetPlug != null) {
            headsetPlug.unregister();
            headsetPlug = null;
        }
        Logger.debug("IkeyInterfaceImpl  safeFinalize exit");
    }

    // ---- Async APIs ----

    @Override
    public void sign(Context context, String pin,
                      CertInfo certInfo, SignAlgorithm algorithm,
                      String data, boolean isBinary,
                      ResultCallback<String, Integer> callback) {
        executor.execute(new SignTask(this, callback, pin, algorithm, certInfo, data, isBinary));
    }

    @Override
    public void getSerialNumber(Context context, ResultCallback<String, Void> callback) {
        Logger.debug("IkeyInterfaceImpl  getSN enter");
        // The notice goes to the main thread, while the serial-number read itself runs later on
        // the executor.
        showUi(callback, ResultCallback.UiEvent.ES_GET_SN, "\u6b63\u5728\u83b7\u53d6\u5e8f\u5217\u53f7");
        executor.execute(new GetSerialNumberTask(this, callback));
        Logger.debug("IkeyInterfaceImpl  getSN exit");
    }

    @Override
    public void getCert(Context context, CertInfo certInfo,
                         ResultCallback<String, Void> callback) {
        Logger.debug("IkeyInterfaceImpl  getCert enter");
        // Reads with the fixed key index 7. ResultForwarder wraps the String/Void callback so that
        // readCert, which expects a String/Integer callback, can report through it.
        readCert(certInfo, 7, new ResultForwarder(this, callback));
        Logger.debug("IkeyInterfaceImpl  getCert exit");
    }

    void readCert(CertInfo certInfo, int keyIndex,
                          ResultCallback<String, Integer> callback) {
        executor.execute(new ReadCertTask(this, callback, keyIndex, certInfo));
    }

    boolean isSameCert(CertInfo a, CertInfo b) {
        // certData is compared by content and the other fields by equals or identity. A null
        // certName, certSubject or certId in a throws NullPointerException.
        return Arrays.equals(a.certData, b.certData)
            && a.certType == b.certType
            && a.certName.equals(b.certName)
            && a.certSubject.equals(b.certSubject)
            && a.certId.equals(b.certId);
    }

    @Override
    public void enumCert(Context context, ResultCallback<String, List<CertInfo>> callback) {
        Logger.debug("IkeyInterfaceImpl  enumCert enter");
        executor.execute(new EnumCertTask(this, callback));
        Logger.debug("IkeyInterfaceImpl  enumCert exit ");
    }

    @Override
    public void changePin(Context context, String oldPin, String newPin,
                           ResultCallback<String, Integer> callback) {
        Logger.debug("IkeyInterfaceImpl  changePin enter");
        // The check runs on the caller's thread, so an empty PIN throws there and the callback
        // never hears of it; a null PIN throws NullPointerException.
        if (oldPin.isEmpty() || newPin.isEmpty()) {
            Logger.debug("IkeyInterfaceImpl  changePin exit with param error");
            throw new RuntimeException("pwd is empty");
        }
        executor.execute(new ChangePinTask(this, callback, oldPin, newPin));
    }

    @Override
    public void reverseScreen(Context context, ResultCallback<String, Void> callback) {
        executor.execute(new ReverseScreenTask(this, callback));
    }

    @Override
    public void connectKey(Context context, String infoId, int keyIndex,
                            ResultCallback<String, Void> callback) {
        Logger.debug("IkeyInterfaceImpl  connectKey enter");
        // Invalid arguments return silently without invoking the callback. A null infoId with a
        // non-null context throws NullPointerException.
        if (context == null || infoId.isEmpty() || keyIndex <= 0) {
            Logger.debug("IkeyInterfaceImpl  connectKey exit with param illeagal");
            return;
        }
        executor.execute(new FindAndConnectTask(this, callback, infoId, keyIndex, context));
        Logger.debug("IkeyInterfaceImpl  connectKey exit ");
    }

    // ---- Private helpers ----

    /** Helper to dispatch showUi on the main thread. */
    void showUi(ResultCallback<?, ?> callback,
                        ResultCallback.UiEvent uiEvent,
                        String message) {
        // With a null callback nothing is posted, so tasks may pass null to skip UI events.
        if (callback != null) {
            TaskRunner.mainHandler.post(new ShowUiTask(this, callback, uiEvent, message));
        }
    }

    /** Helper to dispatch result on the main thread. */
    <T, U> void postResult(ResultCallback<T, U> callback,
                                    ErrorCode resultCode, T data, U resultParam) {
        if (callback != null) {
            TaskRunner.mainHandler.post(new ResultTask(this, callback, resultCode, data, resultParam));
        }
    }

    // ---- Connection lifecycle ----

    @Override
    public void connect(Context context, ResultCallback<String, Void> callback) {
        Logger.debug(TAG, "IkeyInterfaceImpl  connectKey enter");
        executor.execute(new ConnectTask(this, callback));
    }

    @Override
    public void release() {
        Logger.debug("IkeyInterfaceImpl  disConnectKey enter");
        // In audio mode a DisconnectTask is started whatever the link state. Otherwise disconnect
        // is called only when a connection exists and reports itself connected.
        if (deviceType == 1) {
            new DisconnectTask(this).start();
        } else if (keyConnection != null && keyConnection.isConnected2()) {
            keyConnection.disconnect();
        }
        Logger.debug("IkeyInterfaceImpl  disConnectKey exit");
    }

    // ---- Audio listener ----

    @Override
    public void onHeadsetChanged(String name, boolean isPlugged, boolean hasMic) {
        // Headset events are ignored outside audio mode. An unplug clears the flag before release,
        // so checkState sees the key as gone at once.
        if (deviceType == 1) {
            if (isPlugged) {
                Logger.debug(TAG, "IkeyInterfaceImpl  audio key plug in");
                audioPlugged = true;
            } else {
                Logger.debug(TAG, "IkeyInterfaceImpl  audio key plug out");
                audioPlugged = false;
                release();
            }
        }
    }

    // ---- Utilities ----

    /**
     * Parses a certificate from raw bytes and extracts CertInfo fields.
     * A certType of 2 marks an SM2 certificate; otherwise the RSA modulus
     * length decides between RSA1024 and RSA2048. Returns null on failure.
     */
    CertInfo parseCertificate(int certType, byte[] certData) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(certData));
            CertificateSummary summary = new CertificateSummary(cert);

            CertType resultCertType;
            // A certType of 2 skips key inspection entirely and marks the certificate SM2.
            if (certType == 2) {
                resultCertType = CertType.ES_CERTTYPE_SM2_MIX;
            } else {
                PublicKey pub = cert.getPublicKey();
                KeyFactory kf = KeyFactory.getInstance(pub.getAlgorithm());
                // A non-RSA key makes getKeySpec throw InvalidKeySpecException, which ends in the
                // null return below.
                RSAPublicKeySpec spec = kf.getKeySpec(pub, RSAPublicKeySpec.class);
                // The modulus is rendered in hex: a 1024-bit modulus gives 256 digits and is
                // marked RSA1024, while a 2048-bit one gives 512 digits, and any other length also
                // lands on RSA2048.
                String modulus = spec.getModulus().toString(16);
                if (modulus.length() == 256) {
                    resultCertType = CertType.ES_CERTTYPE_RSA1024_MIX;
                } else {
                    resultCertType = CertType.ES_CERTTYPE_RSA2048_MIX;
                }
            }

            CertInfo certInfo = new CertInfo();
            // certId receives the validity period text, certName the issuer DN and certSubject the
            // subject DN, while certData holds the serial number's big-endian two's-complement
            // bytes. isSameCert compares exactly these fields.
            certInfo.certId = summary.getValidityPeriod();
            certInfo.certName = cert.getIssuerDN().toString();
            certInfo.certSubject = cert.getSubjectDN().toString();
            certInfo.certData = cert.getSerialNumber().toByteArray();
            certInfo.certType = resultCertType;
            return certInfo;

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after one of the three caught exceptions has been printed, so callers must
        // handle null.
        return null;
    }

    // ---- Check default PIN ----

    @Override
    public void checkDefaultPin(Context context, ResultCallback<String, Void> callback) {
        showUi(callback, ResultCallback.UiEvent.IS_DEFAULT_PIN, "\u9a8c\u8bc1\u662f\u5426\u9ed8\u8ba4\u5bc6\u7801");
        executor.execute(new CheckDefaultPinTask(this, callback));
    }

    // ---- Device state check ----

    /**
     * Returns ES_NO_DEVICE when the audio key is unplugged or the device
     * connection is closed; otherwise maps the given result code.
     */
    final ErrorCode checkState(int clibResult) {
        // The audio-plug check comes first: an unplugged audio key yields ES_NO_DEVICE even for a
        // success code. Then a closed connection does the same, while a null keyConnection skips
        // that test. Otherwise the code is mapped, so 0x08 with a live device yields
        // ES_PASSWORD_WRONG.
        if (deviceType == 1 && !audioPlugged) {
            return ErrorCode.ES_NO_DEVICE;
        }
        if (keyConnection != null && !keyConnection.isConnected2()) {
            return ErrorCode.ES_NO_DEVICE;
        }
        return CodeMapper.toErrorCode(clibResult);
    }

}
