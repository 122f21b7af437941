package com.zalreria.ksrcb.utils;

import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class RSASignature {
	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/**
	 * RSA验签名检查
	 *
	 * @param content
	 *            待验签数据
	 * @param sign
	 *            签名字符串（十六进制）
	 * @param publicKey
	 *            公钥（十六进制）
	 * @return 验签通过返回true，否则返回false
	 */
	public static boolean doCheck(String content, String sign, String publicKey) {
		// Stays false on any exception (bad hex, bad key, unknown algorithm), so errors read as
		// failed verification.
		boolean bverfiy = false;

		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");

			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			byte[] publicKeyBytes = com.zalreria.ksrcb.utils.StringUtils.HexString2Bytes( publicKey);
			// publicKey must be hex of a DER X.509 SubjectPublicKeyInfo.
			PublicKey pubKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			signature.initVerify(pubKey);
			// Uses the platform default charset, UTF-8 on Android. The signer must sign the same
			// bytes.
			signature.update(content.getBytes());
			bverfiy = signature.verify(com.zalreria.ksrcb.utils.StringUtils.HexString2Bytes(sign));
			Log.e("KSRCBAndroid","bverfiy =" + bverfiy);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return bverfiy;
	}

}
