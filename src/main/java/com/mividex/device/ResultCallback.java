package com.mividex.device;

/**
 * An interface which defines the callback of Asynchronous API.
 * @param <ResultInfo> The information to notify to caller.
 * @param <ExtraInfo> The extra information to notify to caller.
 */
public interface ResultCallback<ResultInfo, ExtraInfo> {

    /**
     * Defines the result of every asynchronous API
     * @param code The result {@link ErrorCode} code of the operation
     * @param resultInfo The information to notify to caller
     * @param extraInfo The extra information to notify to caller
     */
    void onResult(ErrorCode code, ResultInfo resultInfo, ExtraInfo extraInfo);

    /**
     * Defines the PIN verify, PIN change, closing window as well as data signing
     */
    void onShowUI(UiEvent event, String certSn);

    /**
     * Defines the event type for UI callback.
     */
    enum UiEvent {
        // 控制关闭主界面
        ES_CLOSE_WINDOW(0),
        /**Notify the user to verify PIN*/
        ES_USER_VERIFY_PIN(1),
        /**Notify the user to input new PIN when changing PIN*/
        ES_USER_CHANGE_PIN(2),

        /**Sign event, to check if user ok*/
        ES_CHECK_SIGN(5),
        /**Sign event, start to sign*/
        ES_DO_SIGN(6),
        /** 关闭loading弹框*/
        ES_CLOSE_LOADING(100),
        /** 获取SN中*/
        ES_GET_SN(101),
        /** 枚举证书中*/
        ES_ENUM_CERT(102),
        /** 读证书中 */
        ES_READ_CERT(103),
        /** 签名中 */
        ES_SIGNNING(104),
        /** 验签中 */
        ES_REVERSE(105),
        /** 修改密码中 */
        ES_MODIFYING_PWD(106),
        /** 连接蓝牙设备中 */
        ES_CONNECTING_BTKEY(107),

        IS_DEFAULT_PIN(108);
        private int code;

        UiEvent(int code) {
            this.code = code;
        }

        /**
         * Convert internal integral value to UiEvent object
         *
         * @param code The integral value
         * @return Converted UiEvent object
         */
        public static UiEvent fromCode(int code) {
            UiEvent event = null;
            switch (code) {
                case 0:
                    event = ES_CLOSE_WINDOW;
                    break;
                case 1:
                    event = ES_USER_VERIFY_PIN;
                    break;
                case 2:
                    event = ES_USER_CHANGE_PIN;
                    break;
                case 5:
                    event = ES_CHECK_SIGN;
                    break;
                case 6:
                    event = ES_DO_SIGN;
                    break;
                default:
                    for (UiEvent value : values()) {
                        if (value.code == code) {
                            event = value;
                        }
                    }
                    break;
            }
            return event;
        }
    }
}
