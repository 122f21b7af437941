package com.mividex.device;

/**
 * Defines signing algorithm
 */
public enum SignAlgorithm {

	/**
	 * RSA with MD5
	 */
	ES_RSA_MD5,

	/**
	 * RSA with SHA1
	 */
	ES_RSA_SHA1,
	/**
	 * RSA with SHA256
	 */
	ES_RSA_SHA256,

	/**
	 * RSA with SHA384
	 */
	ES_RSA_SHA384,

	/**
	 * RSA with SHA512
	 */
	ES_RSA_SHA512,

	/**
	 * SM2 algorithm
	 */
	ES_SM2,

	;
}
