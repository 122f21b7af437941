/*
 * Groups the nested types that both key interfaces inherit: an event listener with its codes, a
 * certificate entry record, and a device-status holder with connection-type constants. It also
 * extends ApiConstants, so implementers see those constants directly.
 */
package com.mividex.api;

import com.mividex.slotapi.ApiConstants;

/**
 * 同步与异步密钥接口共用的定义：数据监听、证书条目与设备状态
 */
public interface KeyCommon extends  ApiConstants{
    public static class NullHandler implements ApiConstants.ParamIndex{

    }

    /**
     * 数据监听
     */
    interface DataListener {
        /**
         * The event codes are 0, 1, 2, 4 and 5, and no event here uses 3, so a listener switching
         * on these values never gets a case for 3 from this interface.
         */
        int EVENT_CONNECTED = 0;
        int EVENT_DISCONNECTED = 1;
        int EVENT_PIN_CHANGED = 2;
        int EVENT_DATA = 4;
        int EVENT_ERROR = 5;
        void onEvent(int event, Object data);
    }
    class CertEntry {
        /**
         * 认证信息域标识
         */
        public int infoId;
        /**
         * 认证信息域唯一标识
         */
        public String uniqueId;
        /**
         * 证书有效性
         */
        public boolean valid;
        public int keyType;
    }
    class DeviceStatus {
        public static final int TYPE_AUDIO = 0;
        public static final int TYPE_BLUETOOTH = 0x1;
        public static final int TYPE_OTG = 0x2;
        public static final int TYPE_USB = 0x3;
        public int code;
    }}
