/*
 * Stand-in for the closed JS key SDK loader (the real one loads the SDK from the asset jar
 * jsKey_Api.jar; that SDK can't be had, and the asset is only a placeholder). It implements the
 * SDK's IKeyInterface, arguments in that interface's order, over the app's own key stack
 * (KeyInterfaceImpl, the slot API and the driver), so the "JS" protocol reaches the same key as
 * "ES". Enums and certificate fields are carried across by their common names; a finished
 * Bluetooth connect answers JS_BT_CONNECT_SUCCESS, as CCMobileKey expects of this SDK. getSN
 * reads the serial of an audio key in the jack with no connect call before it: it connects first
 * when none is connected.
 */
package com.android.jssafe.audioKey;

import android.content.Context;

import com.dorrimex.keyinterface.IKeyInterface;
import com.dorrimex.keyinterface.JSCallback;
import com.dorrimex.keyinterface.JSUserCertInfo;
import com.dorrimex.keyinterface.JSUserCertType;
import com.dorrimex.keyinterface.JSUserDeviceType;
import com.dorrimex.keyinterface.JSUserErrCode;
import com.dorrimex.keyinterface.JSUserSignAlg;
import com.mividex.device.CertInfo;
import com.mividex.device.CertType;
import com.mividex.device.CommType;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;
import com.mividex.ikey.task.KeyInterfaceImpl;

import java.util.ArrayList;
import java.util.List;

public class JsBankLoader implements IKeyInterface {
    private static JsBankLoader instance;
    private final KeyInterfaceImpl key = KeyInterfaceImpl.getInstance();
    private boolean audio;

    public static synchronized JsBankLoader getInstance(Context context, String jarPath) {
        if (instance == null) {
            instance = new JsBankLoader();
        }
        return instance;
    }

    /** The constant of type whose name ends as from's does after its prefix (ES_X, JS_X, JSF_X...). */
    static <E extends Enum<E>> E same(Enum<?> from, Class<E> type) {
        if (from != null) {
            String suffix = from.name().substring(from.name().indexOf('_'));
            for (E e : type.getEnumConstants()) {
                if (e.name().substring(e.name().indexOf('_')).equals(suffix)) {
                    return e;
                }
            }
        }
        return null;
    }

    static JSUserCertInfo toJs(CertInfo cert) {
        JSUserCertInfo info = new JSUserCertInfo();
        info.certType = same(cert.certType, JSUserCertType.class);
        info.SN = cert.certData;
        info.SubjectDN = cert.certSubject;
        info.IssuerDN = cert.certName;
        info.Time = cert.certId;
        return info;
    }

    static CertInfo toEs(JSUserCertInfo info) {
        CertInfo cert = new CertInfo();
        cert.certType = same(info.certType, CertType.class);
        cert.certData = info.SN;
        cert.certSubject = info.SubjectDN;
        cert.certName = info.IssuerDN;
        cert.certId = info.Time;
        return cert;
    }

    /** Hands the key stack's answers and UI events on to the SDK's callback. */
    static class Forward<R, X, Y> implements ResultCallback<R, X> {
        final JSCallback<R, Y> callback;
        final JSUserErrCode success;

        Forward(JSCallback<R, Y> callback, JSUserErrCode success) {
            this.callback = callback;
            this.success = success;
        }

        @SuppressWarnings("unchecked")
        Y extra(X extra) {
            return (Y) extra;
        }

        @Override
        public void onResult(ErrorCode code, R result, X extra) {
            JSUserErrCode js = code == ErrorCode.ES_SUCCESS ? success : same(code, JSUserErrCode.class);
            callback.onResult(js != null ? js : JSUserErrCode.JS_OTHER_ERROR, result, extra(extra));
        }

        @Override
        public void onShowUI(UiEvent event, String message) {
            JSCallback.UICallbackType type = same(event, JSCallback.UICallbackType.class);
            if (type != null) {
                callback.onShowUI(type, message);
            }
        }
    }

    @Override
    public void initialize(Context activity, JSUserDeviceType dType) {
        audio = dType == JSUserDeviceType.JS_COMMTYPE_AUDIO;
        key.initialize(activity, same(dType, CommType.class));
    }

    @Override
    public void safeFinalize() {
        key.close();
    }

    @Override
    public String getLibVersion() {
        return key.getVersion();
    }

    @Override
    public void getSN(final Context activity, final JSCallback<String, Void> callback) {
        key.getSerialNumber(activity, new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS) {
            @Override
            public void onResult(ErrorCode code, String result, Void extra) {
                if (code != ErrorCode.ES_NO_DEVICE || !audio) {
                    super.onResult(code, result, extra);
                    return;
                }
                key.connect(activity, new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS) {
                    @Override
                    public void onResult(ErrorCode code, String result, Void extra) {
                        if (code == ErrorCode.ES_SUCCESS) {
                            key.getSerialNumber(activity, new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS));
                        } else {
                            super.onResult(code, result, extra);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void connectKey(Context activity, JSCallback<String, Void> callback) {
        key.connect(activity, new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS));
    }

    @Override
    public void connectKey(Context activity, String address, int type, JSCallback<String, Void> callback) {
        key.connectKey(activity, address, type,
                new Forward<String, Void, Void>(callback, JSUserErrCode.JS_BT_CONNECT_SUCCESS));
    }

    @Override
    public void disConnectKey() {
        key.release();
    }

    @Override
    public void enumCert(Context activity, JSCallback<String, List<JSUserCertInfo>> callback) {
        key.enumCert(activity, new Forward<String, List<CertInfo>, List<JSUserCertInfo>>(callback, JSUserErrCode.JS_SUCCESS) {
            @Override
            List<JSUserCertInfo> extra(List<CertInfo> certs) {
                if (certs == null) {
                    return null;
                }
                List<JSUserCertInfo> infos = new ArrayList<JSUserCertInfo>();
                for (CertInfo cert : certs) {
                    infos.add(toJs(cert));
                }
                return infos;
            }
        });
    }

    @Override
    public void getCert(Context activity, JSUserCertInfo certInfo, JSCallback<String, Void> callback) {
        key.getCert(activity, toEs(certInfo), new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS));
    }

    @Override
    public void sign(Context activity, String sourcMsg, JSUserCertInfo certInfo, JSUserSignAlg signAlg,
                     String password, boolean detached, JSCallback<String, Integer> callback) {
        key.sign(activity, password, toEs(certInfo), same(signAlg, SignAlgorithm.class), sourcMsg, detached,
                new Forward<String, Integer, Integer>(callback, JSUserErrCode.JS_SUCCESS));
    }

    @Override
    public void changePin(Context activity, String oldPin, String newPin, JSCallback<String, Integer> callback) {
        key.changePin(activity, oldPin, newPin, new Forward<String, Integer, Integer>(callback, JSUserErrCode.JS_SUCCESS));
    }

    @Override
    public void reverseScreen(Context activity, JSCallback<String, Void> callback) {
        key.reverseScreen(activity, new Forward<String, Void, Void>(callback, JSUserErrCode.JS_SUCCESS));
    }
}
