package com.mividex.slotapi;

/**
 * 结果回调
 */
public interface ResultCallback {

    /**
     * 执行结束
     */
    void onComplete(BaseDevice device);

    /**
     * 回调数据
     */
    void onData(BaseDevice device, int status, byte[] data);
}
