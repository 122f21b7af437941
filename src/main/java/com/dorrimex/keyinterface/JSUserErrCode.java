/*
 * Result codes for key operations, each with a fixed number from getValue and a user-facing
 * Chinese message from getInfo. Numbers run from 0 to 34 in declaration order, so getValue
 * currently equals ordinal(); inserting a constant mid-list breaks that match.
 */
package com.dorrimex.keyinterface;

public enum JSUserErrCode {
    /**
     * The only success code; every other constant describes a failure, a refused condition or, for
     * 32 and 33, a Bluetooth connection event.
     */
    JS_SUCCESS(0) {
    	 @Override
         public String getInfo() {
             return "操作成功";
         }
 	},
 	JS_OPERATION_FAILED(1) {
        @Override
        public String getInfo() {
            return "操作失败";
        }
    },
    JS_NO_DEVICE(2) {
        @Override
        public String getInfo() {
            return "设备未连接";
        }
    },
    JS_DEVICE_BUSY(3) {
        @Override
        public String getInfo() {
            return "设备忙";
        }
    },
    JS_INVALID_PARAMETER(4) {
        @Override
        public String getInfo() {
            return "参数错误";
        }
    },
    /**
     * Codes 5, 11 and 21-24 concern the password or PIN: wrong, locked, same as the old one, wrong
     * length, special characters, or too simple.
     */
    JS_PASSWORD_WRONG(5) {
        @Override
        public String getInfo() {
            return "密码错误";
        }
    },
    JS_USER_CANCEL(6) {
        @Override
        public String getInfo() {
            return "用户取消操作";
        }
    },
    JS_OPERATION_TIMEOUT(7) {
        @Override
        public String getInfo() {
            return "操作超时";
        }
    },
    JS_NO_CERT(8) {
        @Override
        public String getInfo() {
            return "没有找到证书或对应密钥对";
        }
    },
    JS_CERT_INVALID(9) {
        @Override
        public String getInfo() {
            return "证书格式不正确";
        }
    },
    JS_OTHER_ERROR(10) {
        @Override
        public String getInfo() {
            return "其他错误";
        }
    },
    JS_PIN_LOCK(11) {
        @Override
        public String getInfo() {
            return "PIN码锁定";
        }
    },
    JS_OPERATION_INTERRUPT(12) {
        @Override
        public String getInfo() {
            return "操作被打断（如来电等）";
        }
    },
    /**
     * 13 and 19 are communication failures; 7 is an operation timeout, separate from 19's
     * communication timeout.
     */
    JS_COMM_ERROR(13) {
        @Override
        public String getInfo() {
            return "通讯错误";
        }
    },
	JS_ENERGY_LOW(14) {
        @Override
        public String getInfo() {
            return "设备电量不足，不能进行通讯";
        }
    },
	JS_INVALID_DEVICE_TYPE(15) {
        @Override
        public String getInfo() {
            return "设备类型不匹配";
        }
    },
    /**
     * 16 and 17 cover a certificate outside its validity window: expired, or not yet in force.
     */
    JS_CERT_EXPIRED(16) {
        @Override
        public String getInfo() {
            return "证书过期";
        }
        
    },
    JS_CERT_NOT_FROM_FUTURE(17) {
        @Override
        public String getInfo() {
            return "证书未生效";
        }
        
    },
    JS_NO_RECORD_PERMISSION(18) {
        @Override
        public String getInfo() {
            return "沒有录音权限";
        }
    },
    JS_COMM_TIMEOUT(19) {
        @Override
        public String getInfo() {
            return "通讯超时";
        }
    },
    JS_SN_NOTMATCH(20) {
        @Override
        public String getInfo() {
            return "序列号不匹配";
        }
    },
    JS_SAME_PASSWORD(21) {
        @Override
        public String getInfo() {
            return "新旧密码相同";
        }
    },
    JS_PASSWORD_INVALID_LENGTH(22) {
        @Override
        public String getInfo() {
            return "密码长度错误";
        }
    },
    JS_PASSWORD_INVALID(23) {
        @Override
        public String getInfo() {
            return "密码包含特殊字符";
        }
    },
    JS_PASSWORD_TOO_SIMPLE(24) {
        @Override
        public String getInfo() {
            return "简单密码";
        }
    },
    JS_CERT_NOTMATCH(25) {
        @Override
        public String getInfo() {
            return "没有匹配到证书";
        }
    },
    
    
    
    /**
     * 26-29 describe Bluetooth conditions: app not authorised, phone Bluetooth off, no Bluetooth
     * 4.0 support, and connection cancelled.
     */
    JS_BLE_APP_NOT_BLE_AUTHORIZE(26) {
        @Override
        public String getInfo() {
            return "此应用没有得到蓝牙设置的授权";
        }
    },
    JS_PHONE_BT_CLOSE(27) {
        @Override
        public String getInfo() {
            return "手机蓝牙未开启";
        }
    },
    JS_BLE_PLATFORM_NOT_SUPPORT_BLE(28) {
        @Override
        public String getInfo() {
            return "此设备不支持蓝牙4.0协议";
        }
    },
    JS_BLE_CANCEL_CONNECT_DEVICE(29) {
        @Override
        public String getInfo() {
            return "取消连接设备";
        }
    },
    JS_SIGN_MESSAGE_ERROR(30) {
        @Override
        public String getInfo() {
            return "签名报文格式不正确";
        }
    },
    JS_SIGN_ALG_ERROR(31) {
        @Override
        public String getInfo() {
            return "签名算法错误";
        }
    },
    
    
    /**
     * 32 and 33 report connection state, connected and disconnected, rather than an operation's
     * outcome.
     */
    JS_BT_CONNECT_SUCCESS(32) {
        @Override
        public String getInfo() {
            return "蓝牙连接成功";
        }
    },
    JS_BT_DISCONNECT(33) {
        @Override
        public String getInfo() {
            return "蓝牙连接断开";
        }
    },
    /**
     * Its message asks the user to turn on location services, which the text says Bluetooth needs
     * on that Android release.
     */
    JS_LOCATION_CLOSE(34) {
        @Override
        public String getInfo() {
            return "您的定位服务未开启，安卓6.0系统使用蓝牙需要开启位置服务!";
        }
    };
    
    // member
    private int value = 0;
    
    // constructor to avoid default
    JSUserErrCode(int i) { value = i; }

    // return enum value
    public int getValue() { return value; }
    
    
    /**
     * Abstract, so every constant declares a body that overrides it; each such constant is an
     * anonymous subclass, so getClass() differs per constant and getDeclaringClass() returns
     * JSUserErrCode.
     */
    public abstract String getInfo();
}
