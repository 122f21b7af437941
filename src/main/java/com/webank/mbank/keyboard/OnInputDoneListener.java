/*
 * Callback pair through which a popup hands out the encrypted password. The completion listeners
 * call both methods on each completion, the deprecated one first.
 */
package com.webank.mbank.keyboard;

public interface OnInputDoneListener {
    @Deprecated
    void onInputDone(String password);   // 参数为输出结果的加密密码
    void onInputDoneWithExtra(String password, String passwordMd5); // 参数为加密密码及原密码MD5
}
