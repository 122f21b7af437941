/*
 * Signature algorithms for sign: RSA with MD5 or SHA digests, or SM2.
 */
package com.dorrimex.keyinterface;

public enum JSUserSignAlg {
    JSM_RSA_MD5,
    JSM_RSA_SHA1,
    JSM_RSA_SHA256,
    JSM_RSA_SHA384,
    JSM_RSA_SHA512,
    JSM_SM2,
}
