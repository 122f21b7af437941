/*
 * Sends the checkout service calls of the payment flow over one OkHttpClient whose TLS setup comes
 * from a BKS truststore bundled as a raw resource. Each request method builds its URL at call time
 * from CCBuildConfig.SVC_URL plus a path held by the PayConfig instance. Most of them post a form
 * that names the remote service, method and version, and every one enqueues its call so the
 * caller's Callback receives the response on an OkHttp background thread. getSSLSocketFactory,
 * chooseTrustManager and the two trust manager classes build the SSLParams pair that the
 * constructor hands to the client builder. The request methods share only the client, and the
 * order of calls is left to the callers.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.zalreria.ksrcb.PayConfig;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.venus.utils.JSONUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CCOkHttpUtils {
  /**
   * Built once in the constructor and shared by every request method below; OkHttp can run several
   * enqueued calls on it at the same time.
   */
  private OkHttpClient mOkHttpClient;

  // 创建OkHttpClient
  public CCOkHttpUtils(Context context) {
    // Supplies both the socket factory and its trust manager, because OkHttp's sslSocketFactory
    // overload takes the pair so it can check server chains with that same trust manager.
    SSLParams sslParams = CCOkHttpUtils.getSSLSocketFactory(context);

    mOkHttpClient = new OkHttpClient.Builder()
            .sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager)
            .build();
  }

  // 获取订单信息
  public void getOrderData(String tradeNo, Callback cb) {
    // processPath is read from the PayConfig instance on every call, so a changed value takes
    // effect on the next request.
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    // OkHttp URL-encodes the form fields. service, method and version select the server operation,
    // and TradeNo names the order to look up.
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandTmpOrderQryService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("TradeNo", tradeNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    // enqueue returns at once, so success or failure is reported only through cb and never by this
    // method.
    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 获取支付接口参数
  public void getPaymentParam(String tradeNo, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    FormBody formParams;
    // Calling equalsIgnoreCase on the literal tolerates a null payload. For example, "alpa"
    // matches the first branch, while "UNION" or null falls through to UnionAppPayService.
    if ("ALPA".equalsIgnoreCase(PayConfig.getInstance().payload)) {
      formParams = new FormBody.Builder()
              .add("service", "CheckStandAlipayAppPayService")
              .add("method", "submit")
              .add("version", "1.0.0.0")
              .add("JFPayFlag", "false")
              .add("TradeNo", tradeNo)
              .build();
    } else if ("WECH".equalsIgnoreCase(PayConfig.getInstance().payload)) {
      // Only the WECH branch also sends AppName. The other fields are the same in all three forms.
      formParams = new FormBody.Builder()
              .add("service", "CheckStandWechatAppPayService")
              .add("method", "submit")
              .add("version", "1.0.0.0")
              .add("JFPayFlag", "false")
              .add("TradeNo", tradeNo)
              .add("AppName", "示例商户")
              .build();
    } else {
      formParams = new FormBody.Builder()
              .add("service", "UnionAppPayService")
              .add("method", "submit")
              .add("version", "1.0.0.0")
              .add("JFPayFlag", "false")
              .add("TradeNo", tradeNo)
              .build();
    }
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 申请短信验证码
  public void getSMSCode(String acctNo, String mobileNo, String tradeNo, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    LogUtils.w("url:" + url);
    // Sends the account, mobile number and order together. Unlike the payment calls, this form
    // carries no JFPayFlag.
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandSendSmsService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("AcctNo", acctNo)
            .add("MobileNo", mobileNo)
            .add("TradeNo", tradeNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 校验短信验证码
  public void checkSMSCode(String acctNo, String mobileNo, String mobileToken, String tradeNo, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    // Submits the verification data, passing mobileToken through unchanged with the account,
    // mobile number and trade number.
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandPayVerifyService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("JFPayFlag", "false")
            .add("AcctNo", acctNo)
            .add("MobileNo", mobileNo)
            .add("MobileToken", mobileToken)
            .add("TradeNo", tradeNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 时间戳
  public void getTimeStamp(Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().timestampPath;
    // No body is set, so the builder's default GET is used, and it goes to timestampPath instead
    // of processPath.
    Request req = new Request.Builder()
            .url(url)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 银行卡支付
  public void getCardPaymentRes(String acctNo, String authCode, String tradeNo, String trsPassword, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    FormBody formParams = StringUtils.isEmpty(authCode) ?
    new FormBody.Builder()
            .add("service", "CheckStandBankPayService")
            .add("method", "submit")
            .add("version", "1.0.0.1")
            .add("JFPayFlag", "false")
            .add("AcctNo", acctNo)
            .add("TrsPassword", trsPassword)
            .add("TradeNo", tradeNo)
            .build() :
    new FormBody.Builder()
            .add("service", "CheckStandBankPayService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("JFPayFlag", "false")
            .add("TrsPassword", trsPassword)
            .add("TradeNo", tradeNo)
            .add("AuthCode", authCode)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 查询订单支付通知结果
  public void getStandNotifyOrder(String tradeNo, Callback cb) {
    // The order is identified by MerOrderNo read from the cached CCConstants.paymentInfo JSON. If
    // that key is absent, the empty default is sent.
    String merOrderNo = JSONUtils.getString(CCConstants.paymentInfo, "MerOrderNo", "");
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandNotifyOrderQryService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("JFPayFlag", "false")
            .add("MerOrderNo", merOrderNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 关闭交易
  public void closePayment(String tradeNo, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    // Same form shape as getOrderData; only the service name differs.
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandOrderCloseService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("TradeNo", tradeNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  // 查询交易状态
  public void checkStatePayment(String tradeNo, Callback cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    // Same form shape as closePayment, differing only in the service name it asks the server to
    // run.
    FormBody formParams = new FormBody.Builder()
            .add("service", "CheckStandOrderStateCheckStateService")
            .add("method", "submit")
            .add("version", "1.0.0.0")
            .add("TradeNo", tradeNo)
            .build();
    Request req = new Request.Builder()
            .url(url)
            .post(formParams)
            .build();

    mOkHttpClient.newCall(req).enqueue(cb);
  }

  /**
   * 提供ssl连接服务的工厂方法
   */
  public static SSLParams getSSLSocketFactory(Context context) {
    // Starts non-null and is replaced by null if any step below throws, so callers get either both
    // fields set or null.
    SSLParams sslParams = new SSLParams();

    try {
      // The truststore is located by its resource name through MResource rather than by a
      // generated R constant, and its stream is handed to KeyStore.load.
      InputStream is = context.getResources().openRawResource(
      MResource.getIdByName(context, "raw", "truststore"));
      // This one BKS keystore serves as the key material for the KeyManagerFactory and as the
      // trust anchors for the TrustManagerFactory. The same password loads and unlocks it.
      KeyStore ks = KeyStore.getInstance("BKS");
      ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
      TrustManagerFactory trustf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustf.init(ks);
      TrustManager[] trustManagers = trustf.getTrustManagers();
      X509TrustManager trustManager;
      // Normally wraps the first X509 manager from the factory in MyTrustManager. Only a null
      // array falls back to UnSafeTrustManager, which rejects every server.
      if (trustManagers != null) {
        trustManager = new MyTrustManager(chooseTrustManager(trustManagers), ks);
      } else {
        trustManager = new UnSafeTrustManager();
      }

      SSLContext ssl = SSLContext.getInstance("TLS");
      // A null SecureRandom lets the provider pick its default randomness source.
      ssl.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);

      sslParams.sslSocketFactory = ssl.getSocketFactory();
      sslParams.trustManager = trustManager;
    } catch (Exception e) {
      // Any failure, such as a missing resource or a wrong keystore type, yields null instead of a
      // partly initialised object.
      sslParams = null;
    }

    return sslParams;
  }

  /**
   * Returns the first X509TrustManager in array order, or null if there is none.
   */
  private static X509TrustManager chooseTrustManager(TrustManager[] trustManagers) {
    for (TrustManager trustManager : trustManagers) {
      if (trustManager instanceof X509TrustManager) {
        return (X509TrustManager) trustManager;
      }
    }
    return null;
  }

  /**
   * Checks a server chain with two trust managers in turn. Both are built from the keystore given
   * to getSSLSocketFactory.
   */
  private static class MyTrustManager implements X509TrustManager {
    private X509TrustManager defaultTrustManager;
    private X509TrustManager localTrustManager;

    public MyTrustManager(X509TrustManager localTrustManager, KeyStore localKeyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(localKeyStore);
      // Built by a fresh factory over the same keystore that was passed in.
      defaultTrustManager = chooseTrustManager(trustManagerFactory.getTrustManagers());
      this.localTrustManager = localTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      try {
        // The chain is accepted if the first manager accepts it. On a CertificateException the
        // local manager decides, and its exception, if any, propagates and fails the TLS
        // handshake.
        defaultTrustManager.checkServerTrusted(chain, authType);
      } catch (CertificateException e) {
        localTrustManager.checkServerTrusted(chain, authType);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  private static class UnSafeTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    // 无可用的信任管理器时拒绝所有服务端证书
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("No trust manager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Holds the pair that OkHttpClient.Builder.sslSocketFactory needs; both fields come from the
   * same SSLContext setup.
   */
  public static class SSLParams {
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
  }
}
