/*
 * Translates between the numeric codes used by the device layer and the enums of the public API.
 * It covers result codes to ErrorCode, sign algorithms, transport types and certificate types in
 * both directions. It also holds a local password-strength check that runs before any device call.
 * Every method is static and stateless, so callers on any thread can use them.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertType;
import com.mividex.device.CommType;
import com.mividex.device.ErrorCode;
import com.mividex.device.SignAlgorithm;
import com.mividex.support.PasswordChecker;

/**
 * Maps between numeric codes and API enums.
 */
public class CodeMapper {

    /**
     * Converts a numeric result code to ErrorCode.
     */
    public static ErrorCode toErrorCode(int code) {
        // Unlisted codes fall to ES_OPERATION_FAILED, including 1 and 2. For example, 0x0a gives
        // ES_PIN_LOCK, while 0x01 gives ES_OPERATION_FAILED.
        switch (code) {
            case 0x00000000: return ErrorCode.ES_SUCCESS;
            case 0x00000003: return ErrorCode.ES_INVALID_PARAMETER;
            case 0x00000004: return ErrorCode.ES_NO_DEVICE;
            case 0x00000005: return ErrorCode.ES_COMM_ERROR;
            case 0x00000006: return ErrorCode.ES_USER_CANCEL;
            case 0x00000007: return ErrorCode.ES_OPERATION_TIMEOUT;
            case 0x00000008: return ErrorCode.ES_PASSWORD_WRONG;
            case 0x00000009: return ErrorCode.ES_PASSWORD_TOO_SIMPLE;
            case 0x0000000a: return ErrorCode.ES_PIN_LOCK;
            case 0x0000000b: return ErrorCode.ES_NO_CERT;
            case 0x0000000c: return ErrorCode.ES_CERT_NOTMATCH;
            case 0x0000000d: return ErrorCode.ES_ENERGY_LOW;
            case 0x0000000e: return ErrorCode.ES_SN_NOTMATCH;
            default: return ErrorCode.ES_OPERATION_FAILED;
        }
    }

    /**
     * Converts SignAlgorithm to its algorithm code.
     */
    public static int toAlgorithmCode(SignAlgorithm algorithm) {
        // Switching on a null enum throws NullPointerException. Any SignAlgorithm not listed here
        // maps to 0x80000001.
        switch (algorithm) {
            case ES_RSA_SHA1:   return 0x80000002;
            case ES_RSA_SHA256: return 0x80000003;
            case ES_RSA_SHA384: return 0x80000004;
            case ES_RSA_SHA512: return 0x80000005;
            case ES_SM2:        return 0x80000006;
            default:            return 0x80000001;
        }
    }

    /**
     * Converts CommType to its comm type code.
     */
    public static int toCommTypeCode(CommType commType) {
        switch (commType) {
            case ES_COMMTYPE_AUDIO: return 1;
            default:                return 2;
        }
    }

    /**
     * Converts CertType to its cert type code.
     */
    public static int toCertTypeCode(CertType certType) {
        // The mapping keeps only the key family: PLAIN, REEXAMINE and MIX variants of the same
        // family share one code, and unlisted types fall back to 1.
        switch (certType) {
            case ES_CERTTYPE_RSA1024_MIX:
                return 1;
            case ES_CERTTYPE_RSA2048_PLAIN:
            case ES_CERTTYPE_RSA2048_REEXAMINE:
            case ES_CERTTYPE_RSA2048_MIX:
                return 2;
            case ES_CERTTYPE_SM2_PLAIN:
            case ES_CERTTYPE_SM2_REEXAMINE:
            case ES_CERTTYPE_SM2_MIX:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Converts a cert type code to CertType.
     */
    public static CertType fromCertTypeCode(int code) {
        // Only MIX variants come back, so the round trip is lossy: ES_CERTTYPE_SM2_PLAIN gives 3,
        // which gives ES_CERTTYPE_SM2_MIX. Unknown codes give RSA1024_MIX.
        switch (code) {
            case 1: return CertType.ES_CERTTYPE_RSA1024_MIX;
            case 2: return CertType.ES_CERTTYPE_RSA2048_MIX;
            case 3: return CertType.ES_CERTTYPE_SM2_MIX;
            default: return CertType.ES_CERTTYPE_RSA1024_MIX;
        }
    }

    /**
     * Returns a human-readable message for the given error code.
     */
    public static String errorMessage(ErrorCode error) {
        return error.getMessage();
    }

    /**
     * Checks password strength: length [8,16], not same as old, and has digits + symbols.
     */
    public static ErrorCode checkPasswordStrength(String oldPassword, String newPassword) {
        // The checks run in a fixed order and the first failure wins. A 5-character new PIN fails
        // on length before anything else is checked. An old PIN outside 8 to 16 also fails on
        // length. Equal PINs give ES_SAME_PASSWORD. A new PIN like "abcdefgh1", with digits but no
        // symbol, gives ES_PASSWORD_TOO_SIMPLE. Null arguments throw NullPointerException.
        if (newPassword.length() < 8 || newPassword.length() > 16) {
            return ErrorCode.ES_PASSWORD_INVALID_LENGTH;
        }
        if (oldPassword.length() < 8 || oldPassword.length() > 16) {
            return ErrorCode.ES_PASSWORD_INVALID_LENGTH;
        }
        if (newPassword.equals(oldPassword)) {
            return ErrorCode.ES_SAME_PASSWORD;
        }
        if (!PasswordChecker.containsDigits(newPassword)
                || !PasswordChecker.containsSymbols(newPassword)) {
            return ErrorCode.ES_PASSWORD_TOO_SIMPLE;
        }
        return ErrorCode.ES_SUCCESS;
    }

    /**
     * Callback for a single value result.
     */
    public interface ValueHandler<T> {
        void handle(T value);
    }
}
