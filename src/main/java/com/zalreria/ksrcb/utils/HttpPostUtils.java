/*
 * Helpers for the app's xUtils HTTP calls fill RequestParams with common headers and the session
 * cookie kept in MainApplication.sessionID. They attach the application-wide SSLSocketFactory and
 * dispatch GET or POST requests asynchronously. asynchCookieForNative copies the WebView
 * CookieManager cookie into sessionID, and synCookies writes cookies back into that manager, so
 * native requests can send the session the WebView holds. Other parts build SSL socket factories
 * from bundled BKS truststores, install a process-wide hostname verifier that matches the server
 * certificate's CN, and shape small JSON results.
 */
package com.zalreria.ksrcb.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.yitong.ksrcb.mbank.android.R;

import java.io.InputStream;
import java.net.HttpCookie;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求具体实现类
 */
public class HttpPostUtils {
	/**
	 * 提供ssl连接服务的工厂方法
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context) {
		// Both the key managers and the trust managers come from the same raw truststore keystore.
		// Any exception is swallowed and the method returns null.
		try {

			InputStream is = context.getResources().openRawResource(
					R.raw.truststore);
			KeyStore ks = KeyStore.getInstance("BKS");
			ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory trustf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustf.init(ks);

			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), trustf.getTrustManagers(), null);
			return ssl.getSocketFactory();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Same as getSSLSocketFactory except that it loads the truststore_old raw resource.
	 */
	public static SSLSocketFactory getSSLSocketFactoryOld(Context context) {
		try {

			InputStream is = context.getResources().openRawResource(
					R.raw.truststore_old);
			KeyStore ks = KeyStore.getInstance("BKS");
			ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory trustf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustf.init(ks);

			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), trustf.getTrustManagers(), null);
			return ssl.getSocketFactory();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 根据指定属性类型，获取证书签发者属性值
	 */
	public static String getValByAttributeTypeFromIssuerDN(
			String subjectX500Principal, String attributeType) {
		// Returns "" when no comma-separated component contains attributeType. Example:
		// "CN=pay.example.com,O=Bank,C=CN" with "CN=" splits into three parts, the first contains
		// "CN=", and splitting it on '=' gives "pay.example.com".
		String CN = "";
		String[] X500Principals = subjectX500Principal.split(",");
		for (String temp_string : X500Principals) {
			if (temp_string.contains(attributeType)) {
				String[] _temp_string = temp_string.trim().split("=");
				if (_temp_string[1] != null) {
					CN = _temp_string[1].trim();
				}
				// Stops at the first matching component, so any later component holding the same
				// attribute is ignored.
				break;
			}
		}

		return CN;
	}

	/**
	 * 设置URL证书用HostnameVerifier验证
	 */
	public static void setHostnameVerifyer() {

		// 覆盖java默认的主机名验证
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			// Replaces the default verifier for every HttpsURLConnection created afterwards in the
			// process that does not set its own. It returns true only when the leaf certificate's
			// subject CN matches hostname.
			@Override
			public boolean verify(String hostname, SSLSession session) {

				try {
					// getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
					// authenticated; that is caught below and ends in false.
					Certificate[] certificates = session.getPeerCertificates();
					if (hostname == null || certificates == null
							|| certificates.length == 0
							|| !(certificates[0] instanceof X509Certificate)) {
						return false;
					}

					// The leaf certificate's subject name, as given by getName in RFC 2253
					// comma-separated form, is searched for its CN value.
					String CommonName = HttpPostUtils
							.getValByAttributeTypeFromIssuerDN(
									((X509Certificate) certificates[0])
											.getSubjectX500Principal()
											.getName(), "CN=");
					// 通过服务端证书CN与域名的匹配关系验证weburl
					if (CommonName == null || CommonName.length() == 0) {
						return false;
					}
					return matchesCommonName(hostname, CommonName);
				} catch (SSLPeerUnverifiedException e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	/**
	 * Compares case-insensitively. A CN of "*.example.com" gives the suffix ".example.com". Host
	 * "pay.example.com" leaves the label "pay" and matches. "a.pay.example.com" leaves "a.pay",
	 * which contains a dot, and fails. "example.com" fails the suffix test. Any other CN must
	 * equal the host exactly.
	 */
	private static boolean matchesCommonName(String hostname, String commonName) {
		// Locale.US keeps the lowercasing independent of the device locale, for example the
		// Turkish dotless i mapping.
		String host = hostname.toLowerCase(Locale.US);
		String cn = commonName.toLowerCase(Locale.US);
		if (cn.startsWith("*.")) {
			String suffix = cn.substring(1);
			if (!host.endsWith(suffix)) {
				return false;
			}
			String label = host.substring(0, host.length() - suffix.length());
			return label.length() > 0 && label.indexOf('.') < 0;
		}
		return host.equals(cn);
	}

	/**
	 *
	 * 获取未找到
	 *
	 */
	public static String getNotFound(String result) {
		// Always yields "{}", whatever result holds.
		JSONObject jsonObj = new JSONObject();
		return jsonObj.toString();
	}

	/**
	 *
	 * 获取异常信息描述 </br> 如果服务器有返回就返回服务器的信息，否则说明是超时、连接错误、找不到服务器等问题
	 *
	 */
	public static String getHttpErrInfo(String result) {
		String _ExceptionMessage = null;
		if (!com.zalreria.ksrcb.utils.StringUtils.isEmpty(result)) {
			// Example: {"_ExceptionMessage":"timeout"} gives "timeout". An empty result, a missing
			// field or an empty value all end as null.
			_ExceptionMessage = com.zalreria.venus.utils.JSONUtils.getString(result,
					"_ExceptionMessage", "");
			if (com.zalreria.ksrcb.utils.StringUtils.isEmpty(_ExceptionMessage)) {
				_ExceptionMessage = null;
			}
		}

		return _ExceptionMessage;
	}

	/**
	 * 返回HTTP成功返回数据 </br> must return json object string
	 */
	public static String genHttpSuccessResult() {
		// Produces the JSON text {"_Return":"000000"}.
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("_Return", "000000");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonResult.toString();
	}

	/** 打印BodyParams */
	public static void printBodyParams(RequestParams params) {
		List bodyParams = params.getBodyParams();
		if (bodyParams != null && ((bodyParams.toString().length()) != 0)) {
			LogUtil.d("BodyParams:" + bodyParams.toString());
		} else {
			LogUtil.d("BodyParams: null");
		}
	}

	/** 打印HeaderParams */
	public static void printHeaderParams(RequestParams params) {
		List headerParams = params.getHeaders();
		if (headerParams != null && ((headerParams.toString().length()) != 0)) {
			LogUtil.d("HeaderParams:" + headerParams.toString());
		} else {
			LogUtil.w("HeaderParams: null");
		}
	}

	/**
	 * 设置header属性
	 */
	public static RequestParams getHttpHeader() {

		// Unlike setHttpHeader, the language is fixed to zh-CN and no _lang body parameter is
		// added.
		RequestParams params = new RequestParams();

		params.addHeader("Accept", "application/json, text/plain, */*");
		params.addHeader("Cache-Control", "no-cache");
		params.addHeader("Content-Language", "zh-CN");

		MainApplication application = MainApplication.getInstance();
		String sessionId = application.sessionID;
		// As in setHttpHeader, sessionID is sent as the whole Cookie value, as
		// asynchCookieForNative stores it.
		if (sessionId != null) {
			params.addHeader("Cookie", sessionId);
		}
		return params;
	}

	/**
	 * 设置header属性
	 *
	 *
	 */
	public static RequestParams setHttpHeader(RequestParams params) {

		params.addHeader("Accept", "application/json, text/plain, */*");
		params.addHeader("Cache-Control", "no-cache");

		// systemlanguage 1 selects zh-CN and 2 selects zh-TW, each sent both as a header and as a
		// _lang body parameter. Any other value sends neither.
		if (CBuildConfig.systemlanguage == 1) {
			params.addHeader("Content-Language", "zh-CN");
			params.addBodyParameter("_lang", "zh-CN");
		} else if (CBuildConfig.systemlanguage == 2) {
			params.addHeader("Content-Language", "zh-TW");
			params.addBodyParameter("_lang", "zh-TW");
		}

		MainApplication application = MainApplication.getInstance();
		String sessionId = application.sessionID;
		// Without a session, the request goes out with no Cookie header from here.
		if (sessionId != null) {
			params.addHeader("Cookie", sessionId);
		}
		return params;
	}

	/**
	 * 调用common库的http请求接口
	 */
	public static void doHttpPostCommon(RequestParams params,
										Callback.CommonCallback<String> post) {

		// Both requests are logged before dispatch. The socket factory is read from
		// MainApplication on every call, so a factory replaced there is used by later requests.
		printHeaderParams(params);
		printBodyParams(params);

		SSLSocketFactory sslSocketFactory = MainApplication.getInstance().sslSocketFactory;
		params.setSslSocketFactory(sslSocketFactory);
		// Asynchronous: results reach post through the xUtils callback, not through a return
		// value.
		x.http().post(params, post);

	}

	/**
	 * 发送get请求
	 */
	public static void doHttpGetCommon(RequestParams params,
									   Callback.CommonCallback<String> cb) {

		printHeaderParams(params);
		printBodyParams(params);

		SSLSocketFactory sslSocketFactory = MainApplication.getInstance().sslSocketFactory;
		params.setSslSocketFactory(sslSocketFactory);
		x.http().get(params, cb);

	}

	/**
	 * 获取版本信息
	 *
	 */
	public static void doHttpPostAppVersion(Context context,
											Callback.CommonCallback<String> post) {
		// Despite the name, this is sent as a GET through doHttpGetCommon with the setHttpHeader
		// defaults, and the query string fixes os and bankId.
		final String url = CBuildConfig.SVC_URL
				+ "vmobile/at/common/versionsQuery/Query.json?os=Android&bankId=100";
		RequestParams params = new RequestParams(url);
		LogUtil.w("getAppversion url " + url);
		// Connect timeout of 60000 ms, i.e. 60 s, the same value the other request builders below
		// use.
		params.setConnectTimeout(60000);

		doHttpGetCommon(setHttpHeader(params), post);

	}

	/**
	 * 资源版本升级服务接口
	 *
	 */
	public static void doHttpPostResVerion(Context context,
										   Callback.CommonCallback<String> post) {
		// The current time in milliseconds makes every request URL distinct, so no cached response
		// for an earlier URL can match.
		final String url = CBuildConfig.SVC_URL
				+ "vmobile/resource/mobile-upgrade/version.json?timestamp="
				+ System.currentTimeMillis();
		RequestParams params = new RequestParams(url);
		LogUtil.w("getversion url " + url);
		params.setConnectTimeout(60000);

		doHttpGetCommon(setHttpHeader(params), post);

	}

	/**
	 * 手势信息设置（变更）
	 *
	 */
	public static void doHttpPostGestureSetUp(RequestParams params,
											  Callback.CommonCallback<String> post) {

		// No default headers or session cookie are added here; params carry only what the caller
		// put in before the POST.
		params.setConnectTimeout(60000);

		doHttpPostCommon(params, post);

	}

	/**
	 * 手势信息设置（变更）
	 *
	 */
	public static void doHttpPostGestureChange(RequestParams params,
											   Callback.CommonCallback<String> post) {

		params.setConnectTimeout(60000);

		doHttpPostCommon(params, post);

	}

	/**
	 * 查询网点详情
	 *
	 */
	public static void doHttpPostbranchQuery(RequestParams params,
											 Callback.CommonCallback<String> post) {
		// Goes out as a GET with the setHttpHeader defaults, although the name says post.
		params.setConnectTimeout(60000);

		doHttpGetCommon(setHttpHeader(params), post);
	}

	/**
	 * 查询行政区域码值
	 *
	 */
	public static void doHttpPostAreaQuery(Callback.CommonCallback<String> post) {

		final String url = CBuildConfig.SVC_URL
				+ "vmobile/at/loan/queryDivision/Query.json";

		// Built without setHttpHeader, so this GET carries no Accept, language or Cookie header
		// from this class.
		RequestParams params = new RequestParams(url);

		params.setConnectTimeout(60000);

		doHttpGetCommon(params, post);

	}

	/**
	 * 查询未阅消息
	 *
	 */
	public static void doHttpPostGetUnreadMsg(
			Callback.CommonCallback<String> post) {
		final String url = CBuildConfig.SVC_URL
				+ "vmobile/at/bankNotice/queryMessageResp/Query.json";
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("Start", "0");
		params.addBodyParameter("Size", "999");
		params.setConnectTimeout(60000);

		MainApplication application = MainApplication.getInstance();
		String sessionId = application.sessionID;
		if (sessionId != null) {
			LogUtil.w("sessionID is available");
			params.addHeader("Cookie", sessionId);
			// Once the Cookie header is set by hand, xUtils' own cookie handling is switched off
			// so it does not add or replace that header. Without a session, the default cookie
			// handling stays on.
			params.setUseCookie(false);
		}
		doHttpPostCommon(params, post);
	}

	/**
	 * 判断是否为ip合法性
	 */
	private static boolean isIp(String ipAddress) {
		String ip = "(\\d{1,3})\\.(\\d{1,3})\\" + ".(\\d{1,3})\\.(\\d{1,3})";
		Pattern pattern = Pattern.compile(ip);
		Matcher matcher = pattern.matcher(ipAddress);
		if (matcher.matches()) {
			String[] ipgroup = ipAddress.split("\\.");
			if (Integer.parseInt(ipgroup[0]) <= 255
					&& Integer.parseInt(ipgroup[1]) <= 255
					&& Integer.parseInt(ipgroup[2]) <= 255
					&& Integer.parseInt(ipgroup[3]) <= 255) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void asynchCookieForNative(Context context) {
		String url = CBuildConfig.SVC_URL + "vmobile/app/pmobile/index.html";

		CookieManager cookieManager = CookieManager.getInstance();
		// getCookie returns all cookies for the URL as one string. Everything before the first ':'
		// becomes sessionID, or the whole string if there is no colon. A cookie that
		// StringUtils.isEmpty reports empty leaves the stored sessionID untouched.
		String cookie = cookieManager.getCookie(url);
		if (!com.zalreria.ksrcb.utils.StringUtils.isEmpty(cookie)){
			String[] reCookie = cookie.split(":");
			MainApplication application = MainApplication.getInstance();
			application.sessionID = reCookie[0];
			LogUtil.e("sessionID updated");
		}else {
			LogUtil.w("cookie is empty!");
		}
	}

	@SuppressLint("NewApi")
	public static void synCookies(Context context, List<HttpCookie> cookies) {
		String url = CBuildConfig.SVC_URL + "vmobile/";
		// createInstance must come before CookieSyncManager.getInstance, which the sync call below
		// uses on older Android versions.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (HttpCookie cookie : cookies) {
			if(cookie != null){
				// Each non-null cookie is written under the vmobile/ URL in its
				// HttpCookie.toString form; null entries are skipped.
				cookieManager.setCookie(url, cookie.toString());
			}
		}

		// Persists the cookies with CookieSyncManager.sync below API 21 (Lollipop), and from API
		// 21 on with CookieManager.flush, where flush exists and sync is deprecated.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
		}else {
			CookieManager.getInstance().flush();
		}
	}

}
