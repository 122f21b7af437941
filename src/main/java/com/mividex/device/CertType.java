/*
 * Lists certificate kinds: one ALL value, then RSA1024, RSA2048 and SM2 keys, each in PLAIN,
 * REEXAMINE and MIX variants. fromCode turns an integer code back into one of these constants.
 */
package com.mividex.device;

/**
 * Defines certificate type. 
 */
public enum CertType {
	ES_CERTTYPE_ALL,
	
	ES_CERTTYPE_RSA1024_PLAIN,
	ES_CERTTYPE_RSA1024_REEXAMINE,
	ES_CERTTYPE_RSA1024_MIX,
	
	ES_CERTTYPE_RSA2048_PLAIN,
	ES_CERTTYPE_RSA2048_REEXAMINE,
	ES_CERTTYPE_RSA2048_MIX,
	
	ES_CERTTYPE_SM2_PLAIN,
	ES_CERTTYPE_SM2_REEXAMINE,
	ES_CERTTYPE_SM2_MIX,	
	
	;
	
	/**
	 * Convert internal integral value to CertType object
	 * @param code The integral value
	 * @return Converted CertType object
	 */
	public static CertType fromCode(int code){
		// Codes 0 to 9 map to the constants in declaration order, so each code equals the
		// constant's ordinal; for example, 4 gives ES_CERTTYPE_RSA2048_PLAIN. Any other code, such
		// as -1 or 10, leaves type null, so callers must check for null.
		CertType type = null;
		switch (code) {
		case 0:
			type = ES_CERTTYPE_ALL;
			break;
		case 1:
			type = ES_CERTTYPE_RSA1024_PLAIN;
			break;
		case 2:
			type = ES_CERTTYPE_RSA1024_REEXAMINE;
			break;
		case 3:
			type = ES_CERTTYPE_RSA1024_MIX;
			break;
		case 4:
			type = ES_CERTTYPE_RSA2048_PLAIN;
			break;
		case 5:
			type = ES_CERTTYPE_RSA2048_REEXAMINE;
			break;
		case 6:
			type = ES_CERTTYPE_RSA2048_MIX;
			break;
		case 7:
			type = ES_CERTTYPE_SM2_PLAIN;
			break;
		case 8:
			type = ES_CERTTYPE_SM2_REEXAMINE;
			break;
		case 9:
			type = ES_CERTTYPE_SM2_MIX;
			break;
		default:
			break;
		}
		return type;
	}
}
