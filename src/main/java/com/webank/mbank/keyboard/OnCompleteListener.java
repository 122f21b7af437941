package com.webank.mbank.keyboard;

/**
 * 完成监听
 */
public interface OnCompleteListener {

    /**
     * 输入完成
     */
    void onComplete();
}
