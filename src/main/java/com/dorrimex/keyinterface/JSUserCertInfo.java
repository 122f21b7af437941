package com.dorrimex.keyinterface;

/**
 * 证书信息结构体
 */
public class JSUserCertInfo {
    /**
     * 证书类型
     */
	public JSUserCertType certType;
    /**
     * 证书序列号
     */
	public byte[] SN;
    /**
     * 证书使用者信息
     */
	public String SubjectDN;
    /**
     * 证书颁发者信息
     */
	public String IssuerDN;
    /**
     * 证书有效期
     */
	public String Time;
}
