/*
 * Declares the static native entry points of the slot API. newInstance returns a long handle that
 * most other methods take as iInstance, and deleteInstance takes that handle back; setWriteEnable
 * and importAsymKey take no handle. Values beyond the int return come back through array
 * arguments, since Java passes arrays by reference and the native side can write into them. These
 * usually arrive as a byte[] buffer paired with an int[] length.
 */
package com.mividex.slotapi;

public class EsSlotApiJni {
    public static native long newInstance();
    public static native void deleteInstance(long iInstance);
    /**
     * A static setting with no handle, so it is not tied to any single instance.
     */
    public static native void setWriteEnable(boolean bEnable, String strFilePath);
    public static native int setCharset(long iInstance, String strCharset);
    public static native int setDeviceType(long iInstance, int iDeviceType);

    /**
     * Three handle-level calls that take no arguments besides the handle.
     */
    public static native int doHandshake(long iInstance);
    public static native int readInitInfo(long iInstance);
    public static native int initKey(long iInstance);

    public static native int verifyPin(long iInstance, String strPin);
    public static native int changePin(long iInstance, String strOldPin, String strNewPin);
    /**
     * getPinMode reads into a one-element array, while setPinMode takes the mode, length and retry
     * count as plain ints.
     */
    public static native int getPinMode(long iInstance, int[] iPinMode);
    public static native int setPinMode(long iInstance, int iPinMode, int iPinLength, int iPinRetry);
    public static native int generateRandomBytes(long iInstance, byte[] data);
    /**
     * The APDU length is passed separately from the array, and the result comes back in a
     * caller-supplied buffer with its size in resultSize.
     */
    public static native int sendSlotApdu(long iInstance, byte[] apdu, int apduLength, byte[] result,
                                          int[] resultSize, boolean transport);
    public static native int getMediaId(long iInstance, byte[] data, int[] len);

    public static native int reverseScreen(long iInstance, int iReverse);
    public static native int setApduSendMode(long iInstance, int iMode);
    public static native int getBatteryStatus(long iInstance, int[] iStatus);
    public static native int getPinRetry(long iInstance, byte[] bPinRetry);
    public static native int clearCache(long iInstance);

    public static native int DeleteAllPairedHost(long iInstance);
    public static native int DeletePairedHost(long iInstance, byte[] bHostId, int iHostIdLen);
    public static native int QueryPairInfo(long iInstance, byte[] bPairInfo, int[] iPairInfoLen);

    /**
     * Takes the key index, the algorithm, and the input with its length, and returns the signature
     * in a caller buffer whose length comes back in iSignDataLen.
     */
    public static native int sign1GData(long iInstance, int iKeyIndex, int iAlgorithm,
                                              byte[] bData, int iDataLen,
                                              byte[] bSignData, int[] iSignDataLen);
    public static native int sign2GData(long iInstance, int iKeyIndex, int iAlgorithm,
                                              byte[] bData, int iDataLen,
                                              byte[] bSignData, int[] iSignDataLen);
    /**
     * Unlike sign2GData, this takes no output buffer; signed data is read through
     * sign2GGetResponse, and sign2GCancel takes only the handle.
     */
    public static native int sign2GSendData(long iInstance, int iKeyIndex, int iAlgorithm,
                                                  byte[] bData, int iDataLen);
    public static native int sign2GGetResponse(long iInstance, byte[] bSignedData, int[] iSignDataLe);
    public static native int sign2GCancel(long iInstance);
    /**
     * The created key's id comes back in the one-element iRetKeyId array.
     */
    public static native int generateKeypair(long iInstance, int iAlgorithm, int iKeyIndex,
                                                 int iKeyLength, int[] iRetKeyId);
    public static native int importKeyPair(long iInstance, String strKeyId, int iKeyType, int iKeyIndex,
                                           byte[] bKeyData, boolean bVerify);
    public static native int removeKeypair(long iInstance, int iAlgorithm, int iKeyIndex);
    public static native int removeKeypairByAlgAndUsage(long iInstance, int iAlgorithm, int iKeyUsage,
                                                        int iLabel);
    /**
     * Returns the modulus and exponent in separate buffers with their lengths, plus an index and a
     * label, each through its own array.
     */
    public static native int readPublicKey(long iInstance, int iAlgoOrKeyType, int[] iKeyIndex,
                                           int[] iModLen, byte[] bModBuffer, int[] iExpLen,
                                           byte[] bExpBuffer, int[] iLabel);
    public static native int readPubKeyProperty(long iInstance, int iIndex, int[] plKeyUsage,
                                                int[] plKeyLabelLen);
    /**
     * pNum receives a count, and iKeyPairIdxList receives the index list, both filtered by
     * iAttribute.
     */
    public static native int getKeyPairList(long iInstance, int iAttribute, int[] pNum, int[] iKeyPairIdxList);
    public static native int readCert(long iInstance, int iAlgoOrKeyType, byte[] bCert, int[] iCertLen);
    /**
     * There are two ways to store a certificate: with an explicit index, or without one.
     */
    public static native int writeCertificateWithOutIndex(long iInstance, byte[] bCert);
    public static native int writeCertificate(long iInstance, int iIdx, byte[] bCert);

    public static native int authenticate(long iInstance, byte[] bAuthRand, int[] iRandLen);
    public static native int prepareAuthenticate(long iInstance, int iAlgorithm, byte[] iRealm, int iRealmLen,
                                                 byte[] bUserName, int iNameLen, byte[] bAuthRand, int[] iRandLen);
    public static native int asymEncrypt(long iInstance, int iKeyIndex, byte[] bData,
                                         int iLength, byte[] bEncryptedData, int[] iLengthRet);
    public static native int asymDecrypt(long iInstance, int iKeyIndex, byte[] bEncryptedData,
                                         int iLength, byte[] bData, int[] iLengthRet);
    /**
     * The WithoutIndex variants take a bEncryptData byte array plus iAlgo in place of a key index.
     */
    public static native int asymEncryptWithoutIndex(long iInstance, byte[] bEncryptData, int iEncryptDataLen,
                                                     int iAlgo, byte[] bData, int iLength, byte[] bEncryptedData, int[] iLengthRet);
    public static native int asymDecryptWithoutIndex(long iInstance, byte[] bData, int iLength, int iAlgo,
                                                     byte[] bEncryptData, int iEncryptDataLen, byte[] bDecryptedData, int[] iLengthRet);

    /**
     * Takes no handle, so it does not act on an instance created by newInstance.
     */
    public static native int importAsymKey(byte[] bKey, int iKeyLen);
}
