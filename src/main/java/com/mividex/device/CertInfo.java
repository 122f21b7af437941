package com.mividex.device;

/**
 * The class which defines the content of one certificate.
 */
public class CertInfo {
    /**
     * certificate Id, used as a key to identify this certificate
     */
    public String certId;
    public String certName;
    /**
     * certificate type
     */
    public CertType certType;
    public String certSubject;
    public byte[] certData;
}
