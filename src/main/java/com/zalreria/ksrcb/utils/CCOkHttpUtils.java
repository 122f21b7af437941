package com.zalreria.ksrcb.utils;

import android.content.Context;

import c.ad;
import c.al;
import c.ap;
import c.k;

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

/**
 * Every request is a form post to SVC_URL plus processPath, except getTimeStamp; calls differ only
 * in the service name, version and fields. Each form carries method "submit".
 */
public class CCOkHttpUtils {
  private al mOkHttpClient;

  // 创建OkHttpClient
  public CCOkHttpUtils(Context context) {
    // If the truststore cannot be loaded, sslParams is null and reading its fields throws
    // NullPointerException, so construction fails instead of continuing.
    SSLParams sslParams = CCOkHttpUtils.getSSLSocketFactory(context);

    mOkHttpClient = new al.a_2()
            .a(sslParams.sslSocketFactory, sslParams.trustManager)
            .c();
  }

  // 获取订单信息
  public void getOrderData(String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = new ad.a_2()
            .a("service", "CheckStandTmpOrderQryService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("TradeNo", tradeNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 获取支付接口参数
  public void getPaymentParam(String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams;
    // The payload is compared ignoring case. Any other value, including null, takes the union
    // branch.
    if ("ALPA".equalsIgnoreCase(PayConfig.getInstance().payload)) {
      formParams = new ad.a_2()
              .a("service", "CheckStandAlipayAppPayService")
              .a("method", "submit")
              .a("version", "1.0.0.0")
              .a("JFPayFlag", "false")
              .a("TradeNo", tradeNo)
              .a();
    } else if ("WECH".equalsIgnoreCase(PayConfig.getInstance().payload)) {
      // Only the WECH request carries AppName.
      formParams = new ad.a_2()
              .a("service", "CheckStandWechatAppPayService")
              .a("method", "submit")
              .a("version", "1.0.0.0")
              .a("JFPayFlag", "false")
              .a("TradeNo", tradeNo)
              .a("AppName", "示例商户")
              .a();
    } else {
      formParams = new ad.a_2()
              .a("service", "UnionAppPayService")
              .a("method", "submit")
              .a("version", "1.0.0.0")
              .a("JFPayFlag", "false")
              .a("TradeNo", tradeNo)
              .a();
    }
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 申请短信验证码
  public void getSMSCode(String acctNo, String mobileNo, String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    LogUtils.w("url:" + url);
    ad formParams = new ad.a_2()
            .a("service", "CheckStandSendSmsService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("AcctNo", acctNo)
            .a("MobileNo", mobileNo)
            .a("TradeNo", tradeNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 校验短信验证码
  public void checkSMSCode(String acctNo, String mobileNo, String mobileToken, String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = new ad.a_2()
            .a("service", "CheckStandPayVerifyService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("JFPayFlag", "false")
            .a("AcctNo", acctNo)
            .a("MobileNo", mobileNo)
            .a("MobileToken", mobileToken)
            .a("TradeNo", tradeNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 时间戳
  public void getTimeStamp(k cb) {
    // This request uses timestampPath and has no form body.
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().timestampPath;
    ap req = new ap.a_2()
            .a(url)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 银行卡支付
  public void getCardPaymentRes(String acctNo, String authCode, String tradeNo, String trsPassword, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = StringUtils.isEmpty(authCode) ?
    new ad.a_2()
            .a("service", "CheckStandBankPayService")
            .a("method", "submit")
            .a("version", "1.0.0.1")
            .a("JFPayFlag", "false")
            .a("AcctNo", acctNo)
            .a("TrsPassword", trsPassword)
            .a("TradeNo", tradeNo)
            .a() :
    new ad.a_2()
            .a("service", "CheckStandBankPayService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("JFPayFlag", "false")
            .a("TrsPassword", trsPassword)
            .a("TradeNo", tradeNo)
            .a("AuthCode", authCode)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 查询订单支付通知结果
  public void getStandNotifyOrder(String tradeNo, k cb) {
    // The query is keyed by MerOrderNo from the cached CCConstants.paymentInfo. When that field is
    // missing, an empty string is sent.
    String merOrderNo = JSONUtils.getString(CCConstants.paymentInfo, "MerOrderNo", "");
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = new ad.a_2()
            .a("service", "CheckStandNotifyOrderQryService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("JFPayFlag", "false")
            .a("MerOrderNo", merOrderNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 关闭交易
  public void closePayment(String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = new ad.a_2()
            .a("service", "CheckStandOrderCloseService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("TradeNo", tradeNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  // 查询交易状态
  public void checkStatePayment(String tradeNo, k cb) {
    String url = CCBuildConfig.SVC_URL + PayConfig.getInstance().processPath;
    ad formParams = new ad.a_2()
            .a("service", "CheckStandOrderStateCheckStateService")
            .a("method", "submit")
            .a("version", "1.0.0.0")
            .a("TradeNo", tradeNo)
            .a();
    ap req = new ap.a_2()
            .a(url)
            .a(formParams)
            .d();

    mOkHttpClient.a(req).a(cb);
  }

  /**
   * 提供ssl连接服务的工厂方法
   */
  public static SSLParams getSSLSocketFactory(Context context) {
    // The bundled BKS truststore serves as both key material and trust anchors. Any exception
    // along the way returns null, never a partly filled SSLParams.
    SSLParams sslParams = new SSLParams();

    try {
      InputStream is = context.getResources().openRawResource(
      MResource.getIdByName(context, "raw", "truststore"));
      KeyStore ks = KeyStore.getInstance("BKS");
      // The password must match the resource, or load throws and the method returns null. The same
      // password is used again for the key entries in kmf.init.
      ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
      TrustManagerFactory trustf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustf.init(ks);
      TrustManager[] trustManagers = trustf.getTrustManagers();
      X509TrustManager trustManager;
      if (trustManagers != null) {
        // The factory's X509 manager becomes the fallback checker inside MyTrustManager, which
        // builds its primary checker from the same keystore.
        trustManager = new MyTrustManager(chooseTrustManager(trustManagers), ks);
      } else {
        trustManager = new UnSafeTrustManager();
      }

      SSLContext ssl = SSLContext.getInstance("TLS");
      // Only this one trust manager is installed, so every server check goes through it. A null
      // SecureRandom leaves the provider default in place.
      ssl.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);

      sslParams.sslSocketFactory = ssl.getSocketFactory();
      sslParams.trustManager = trustManager;
    } catch (Exception e) {
      sslParams = null;
    }

    return sslParams;
  }

  /**
   * Returns the first X509TrustManager in array order, or null when the array holds none.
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
   * A server chain is checked by defaultTrustManager first. Only on CertificateException is it
   * checked again by localTrustManager, whose result decides.
   */
  private static class MyTrustManager implements X509TrustManager {
    private X509TrustManager defaultTrustManager;
    private X509TrustManager localTrustManager;

    public MyTrustManager(X509TrustManager localTrustManager, KeyStore localKeyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(localKeyStore);
      // Despite its name, this checker is initialised from localKeyStore, the same store behind
      // localTrustManager.
      defaultTrustManager = chooseTrustManager(trustManagerFactory.getTrustManagers());
      this.localTrustManager = localTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      try {
        defaultTrustManager.checkServerTrusted(chain, authType);
      } catch (CertificateException e) {
        // An exception thrown here propagates and fails the handshake. Other exception types from
        // the first check are not retried.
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
   * Pair returned by getSSLSocketFactory; either both fields are set or the whole object is null.
   */
  public static class SSLParams {
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
  }
}
