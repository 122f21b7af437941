/*
 * Mutable holder for the account parameters (user id, signature, nonce, app id and optional
 * product id) that BankAccountBridge fills from a Bundle and reads back when building its address.
 * Each field starts null and is changed only through its own setter; no validation happens here.
 */
package com.webank.mbank.web.bank.account;

public class BankParams {

    private String userId;
    private String signature;
    private String nonce;
    private String appId;
    private String productId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }


}
