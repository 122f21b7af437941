/*
 * Certificate types: an ALL value for enumeration, then plain, re-examine and mix variants for
 * RSA-1024, RSA-2048 and SM2.
 */
package com.dorrimex.keyinterface;

/**
 * 证书类型
 */
public enum JSUserCertType {
	/**
	 * ALL，用于枚举证书时
	 */
	JSO_CERTTYPE_ALL,
	/**
	 * 1024RSA普通证书
	 */
	JSO_CERTTYPE_RSA1024_PLAIN,
	/**
	 * 1024RSA复审证书 
	 */
	JSO_CERTTYPE_RSA1024_REEXAMINE,
	/**
	 * 1024RSA密加合证书
	 */
	JSO_CERTTYPE_RSA1024_MIX,
	
	/**
	 * 2048RSA普通证书
	 */
	JSO_CERTTYPE_RSA2048_PLAIN,
	/**
	 * 2048RSA复审证书
	 */
	JSO_CERTTYPE_RSA2048_REEXAMINE,
	/**
	 * 2048RSA密加合证书
	 */
	JSO_CERTTYPE_RSA2048_MIX,
	
	/**
	 * SM2普通证书
	 */
	JSO_CERTTYPE_SM2_PLAIN,
	/**
	 * SM2复审证书 
	 */
	JSO_CERTTYPE_SM2_REEXAMINE,
	/**
	 * SM2密加合证书 
	 */
	JSO_CERTTYPE_SM2_MIX;

	/**
	 * 按序号取证书类型，超出范围返回null
	 */
	public static JSUserCertType valueOf(int i) {
		// Maps 0-9 to constants in declaration order, so the number equals ordinal(): valueOf(7)
		// gives JSO_CERTTYPE_SM2_PLAIN. This int overload sits beside the built-in
		// valueOf(String).
		JSUserCertType type;
		switch (i) {
		case 0:
			type = JSO_CERTTYPE_ALL;
			break;
		case 1:
			type = JSO_CERTTYPE_RSA1024_PLAIN;
			break;
		case 2:
			type = JSO_CERTTYPE_RSA1024_REEXAMINE;
			break;
		case 3:
			type = JSO_CERTTYPE_RSA1024_MIX;
			break;
		case 4:
			type = JSO_CERTTYPE_RSA2048_PLAIN;
			break;
		case 5:
			type = JSO_CERTTYPE_RSA2048_REEXAMINE;
			break;
		case 6:
			type = JSO_CERTTYPE_RSA2048_MIX;
			break;
		case 7:
			type = JSO_CERTTYPE_SM2_PLAIN;
			break;
		case 8:
			type = JSO_CERTTYPE_SM2_REEXAMINE;
			break;
		case 9:
			type = JSO_CERTTYPE_SM2_MIX;
			break;
		default:
			type = null;
			break;
		}
		return type;
	}
}
