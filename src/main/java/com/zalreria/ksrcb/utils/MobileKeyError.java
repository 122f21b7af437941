/*
 * Translates the small integer error codes, 1 through 33, that the caller receives into two forms:
 * a KSRCB_ code in the range starting at 0x0321, or a localized message read from the app's string
 * resources. The two public methods use the same 1–33 numbering and check the inputs in the same
 * order. Any input outside that range, including 0 and negative values, ends in the "other error"
 * case in both methods. The constants are private, so callers see only the returned int or String
 * and never the names.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;

import com.yitong.ksrcb.mbank.android.R;

//! 错误码定义

public class MobileKeyError {
    /*错误码定义*/
    private static final int KSRCB_SUCCESS                      = 0x0000;    ///< 0 成功

    /**
     * The failure codes run upward from 0x0321. The trailing comment on each line gives the
     * decimal value and meaning, for example 0x0321 is 801 and 0x032A is 810.
     */
    private static final int KSRCB_OPERATION_FAILED             = 0x0321;    ///< 801 操作失败
    private static final int KSRCB_NO_DEVICE                    = 0x0322;    ///< 802 未找到设备
    private static final int KSRCB_DEVICE_BUSY                  = 0x0323;    ///< 803 设备忙
    private static final int KSRCB_USER_CANCEL                  = 0x0324;    ///< 804 客户取消
    private static final int KSRCB_OPERATION_TIMEOUT            = 0x0325;    ///< 805 获取设备超时
    private static final int KSRCB_NO_CERT                      = 0x0326;    ///< 806 没有证书
    private static final int KSRCB_CERT_INVALID                 = 0x0327;    ///< 807 证书无效
    private static final int KSRCB_PIN_LOCK                     = 0x0328;    ///< 808 PIN锁死
    private static final int KSRCB_OPERATION_INTERRUPT          = 0x0329;    ///< 809 操作取消
    private static final int KSRCB_COMM_ERROR                   = 0x032A;    ///< 810 通讯错误
    private static final int KSRCB_ENERGY_LOW                   = 0x032B;    ///< 811 电量过低
    private static final int KSRCB_INVALID_DEVICE_TYPE          = 0x032C;    ///< 812 错误的设备类型
    private static final int KSRCB_CERT_EXPIRED                 = 0x032D;    ///< 813 证书过期
    private static final int KSRCB_CERT_NOT_FROM_FUTURE         = 0x032E;    ///< 814 证书非法未来时间
    private static final int KSRCB_NO_RECORD_PERMISSION         = 0x032F;    ///< 815 无麦克风权限
    private static final int KSRCB_COMM_TIMEOUT                 = 0x0330;    ///< 816 通讯超时
    private static final int KSRCB_SN_NOTMATCH                  = 0x0331;    ///< 817 SN不匹配
    private static final int KSRCB_SAME_PASSWORD                = 0x0332;    ///< 818 密码不能相同
    private static final int KSRCB_PASSWORD_INVALID_LENGTH      = 0x0333;    ///< 819 密码长度不正确
    private static final int KSRCB_PASSWORD_DIFFERENT           = 0x0334;    ///< 820 两次密码不一致
    private static final int KSRCB_PASSWORD_TOO_SIMPLE          = 0x0335;    ///< 821 密码过于简单
    private static final int KSRCB_CERT_NOTMATCH                = 0x0336;    ///< 822 证书不匹配
    private static final int KSRCB_BLE_APP_NOT_BLE_AUTHORIZE    = 0x0337;    ///< 823 BLE 权限没有开启
    private static final int KSRCB_PHONE_BT_CLOSE               = 0x0338;    ///< 824 手机蓝牙关闭
    private static final int KSRCB_BLE_PLATFORM_NOT_SUPPORT_BLE = 0x0339;    ///< 825 平台不支持蓝牙
    private static final int KSRCB_BLE_CANCEL_CONNECT_DEVICE    = 0x033A;    ///< 826 取消连接设备
    private static final int KSRCB_SIGN_MESSAGE_ERROR           = 0x033B;    ///< 827 签名消息格式不正确
    private static final int KSRCB_SIGN_ALG_ERROR               = 0x033C;    ///< 828 签名算法错误
    private static final int KSRCB_BT_CONNECT_SUCCESS           = 0x033D;    ///< 829 蓝牙连接成功
    private static final int KSRCB_BT_DISCONNECT                = 0x033E;    ///< 830 蓝牙蓝牙设备断开

    /**
     * The codes from here down are declared one per group and keep rising by one, ending at 0x0347
     * (839) for the other-error code.
     */
    private static final int KSRCB_UNBIND_MANNULY               = 0x033F;    ///< 831 手动解绑
    private static final int KSRCB_BIND_OTHER_MOBILE            = 0x0340;    ///< 832 已绑定到其它手机

    private static final int KSRCB_UNBIND_EACHSIDE              = 0x0341;    ///< 833 不同手机互相解绑

    private static final int KSRCB_BIND_BT_FAILED               = 0x0342;    ///< 834 绑定不成功，请插上key 打开手机蓝牙重试

    private static final int KSRCB_ORIGINAL_PASSWORD            = 0x0343;    ///< 835 原密码输入错误

    private static final int KSRCB_PASSWORD_INVALID             = 0x0344;    ///< 836 口令错误

    private static final int KSRCB_INVALID_PARAMETER            = 0x0345;    ///< 837 参数错误

    private static final int KSRCB_NO_COMM_TYPE                 = 0x0346;    ///< 838 无设备通信类型
    private static final int KSRCB_OTHER_ERROR                  = 0x0347;    ///< 839 其他错误

    /**
     * This comment gives the decimal value without the "///<" marker. The codes below jump to the
     * 0x0371–0x0375 range and are not declared in numeric order, so GPS_CLOSE (0x0375) comes
     * before INVALID_ACTION (0x0374).
     */
    private static final int KSRCB_MICRO_REFUSE                 = 0x0348;//840; 服务端拒绝

    private static final int KSRCB_NOMATCH_USER                 = 0x0373;//883; 当前登陆用户与插入盾中的用户不一致

    private static final int KSRCB_GPS_CLOSE                    = 0x0375;//885;
    private static final int KSRCB_INVALID_ACTION               = 0x0374;//884;


    private static final int KSRCB_INVALID_CERT_TYPE            = 0x0372;//882; 无效的证书类型
    private static final int KSRCB_NO_DEVICE_TYPE               = 0x0371;//881; 无设备类型

    /** 错误码转换 */
    public static int convertToErrorCode(int nErrorCode) {
        // The 0 start value is always overwritten, because the final else assigns a value to every
        // input that the branches above do not match.
        int nTmpCode = 0;
        // The input numbering does not follow the order of the constants. Inputs 1–3 map to the
        // first three codes (801–803), but input 4 maps to INVALID_PARAMETER (0x0345, 837) and
        // input 5 maps to PASSWORD_INVALID (0x0344, 836).
        if(1 == nErrorCode) {
            nTmpCode = KSRCB_OPERATION_FAILED;
        } else if(2 == nErrorCode) {
            nTmpCode = KSRCB_NO_DEVICE;
        } else if(3 == nErrorCode) {
            nTmpCode = KSRCB_DEVICE_BUSY;
        } else if(4 == nErrorCode) {
            nTmpCode = KSRCB_INVALID_PARAMETER;
        } else if(5 == nErrorCode) {
            nTmpCode = KSRCB_PASSWORD_INVALID;
        } else if(6 == nErrorCode) {
            // Inputs 6 through 9 go back to the sequential block: 6 maps to 0x0324 (804) and 9
            // maps to 0x0327 (807).
            nTmpCode = KSRCB_USER_CANCEL;
        } else if(7 == nErrorCode) {
            nTmpCode = KSRCB_OPERATION_TIMEOUT;
        } else if(8 == nErrorCode) {
            nTmpCode = KSRCB_NO_CERT;
        } else if(9 == nErrorCode) {
            nTmpCode = KSRCB_CERT_INVALID;
        } else if(10 == nErrorCode) {
            // Input 10 maps to the same code as the final else branch, so callers cannot tell an
            // explicit 10 apart from an unknown input.
            nTmpCode =  KSRCB_OTHER_ERROR;
        } else if(11 == nErrorCode) {
            // Inputs 11 through 33 map in order onto 0x0328 (808) through 0x033E (830): the result
            // is 797 plus the input, for example 11 gives 808 and 33 gives 830.
            nTmpCode =  KSRCB_PIN_LOCK;
        } else if(12 == nErrorCode) {
            nTmpCode =  KSRCB_OPERATION_INTERRUPT;
        } else if(13 == nErrorCode) {
            nTmpCode =  KSRCB_COMM_ERROR;
        } else if(14 == nErrorCode) {
            nTmpCode =  KSRCB_ENERGY_LOW;
        } else if(15 == nErrorCode) {
            nTmpCode =  KSRCB_INVALID_DEVICE_TYPE;
        } else if(16 == nErrorCode) {
            nTmpCode =  KSRCB_CERT_EXPIRED;
        } else if(17 == nErrorCode) {
            nTmpCode =  KSRCB_CERT_NOT_FROM_FUTURE;
        } else if(18 == nErrorCode) {
            nTmpCode =  KSRCB_NO_RECORD_PERMISSION;
        } else if(19 == nErrorCode) {
            nTmpCode =  KSRCB_COMM_TIMEOUT;
        } else if(20 == nErrorCode) {
            nTmpCode =  KSRCB_SN_NOTMATCH;
        } else if(21 == nErrorCode) {
            nTmpCode =  KSRCB_SAME_PASSWORD;
        } else if(22 == nErrorCode) {
            nTmpCode =  KSRCB_PASSWORD_INVALID_LENGTH;
        } else if(23 == nErrorCode) {
            nTmpCode =  KSRCB_PASSWORD_DIFFERENT;
        } else if(24 == nErrorCode) {
            nTmpCode =  KSRCB_PASSWORD_TOO_SIMPLE;
        } else if(25 == nErrorCode) {
            nTmpCode =  KSRCB_CERT_NOTMATCH;
        } else if(26 == nErrorCode) {
            nTmpCode =  KSRCB_BLE_APP_NOT_BLE_AUTHORIZE;
        } else if(27 == nErrorCode) {
            nTmpCode =  KSRCB_PHONE_BT_CLOSE;
        } else if(28 == nErrorCode) {
            nTmpCode =  KSRCB_BLE_PLATFORM_NOT_SUPPORT_BLE;
        } else if(29 == nErrorCode) {
            nTmpCode =  KSRCB_BLE_CANCEL_CONNECT_DEVICE;
        } else if(30 == nErrorCode) {
            nTmpCode =  KSRCB_SIGN_MESSAGE_ERROR;
        } else if(31 == nErrorCode) {
            nTmpCode =  KSRCB_SIGN_ALG_ERROR;
        } else if(32 == nErrorCode) {
            // The returned value is not always a failure. Input 32 yields BT_CONNECT_SUCCESS
            // (829), so callers must not treat every non-zero result as an error.
            nTmpCode =  KSRCB_BT_CONNECT_SUCCESS;
        } else if(33 == nErrorCode) {
            nTmpCode =  KSRCB_BT_DISCONNECT;
        } else {
            nTmpCode =  KSRCB_OTHER_ERROR;
        }
        return nTmpCode;
    }

    /**
     * Returns a message for the same input numbering as convertToErrorCode, read through
     * context.getString. The context must be non-null, because a string lookup is made for every
     * input. Input 32 returns the Bluetooth-connected message, not an error text.
     */
    public static String convertToErrorMsg(Context context,int nErrorCode) {

        // Each branch returns right away, so exactly one resource string is looked up for each
        // call.
        if(1 == nErrorCode) {
            return context.getString(R.string.ksrcb_operation_fail);
        } else if(2 == nErrorCode) {
            return context.getString(R.string.ksrcb_no_device);
        } else if(3 == nErrorCode) {
            return context.getString(R.string.ksrcb_device_busy);
        } else if(4 == nErrorCode) {
            return context.getString(R.string.ksrcb_invalid_param);
        } else if(5 == nErrorCode) {
            return context.getString(R.string.ksrcb_password_invalid);
        } else if(6 == nErrorCode) {
            return context.getString(R.string.ksrcb_user_cancel);
        } else if(7 == nErrorCode) {
            return context.getString(R.string.ksrcb_operation_timeout);
        } else if(8 == nErrorCode) {
            return context.getString(R.string.ksrcb_no_cert);
        } else if(9 == nErrorCode) {
            return context.getString(R.string.ksrcb_cert_invalid);
        } else if(10 == nErrorCode) {
            // Input 10 and every unknown input share the ksrcb_other_error string, which matches
            // the code mapping above.
            return context.getString(R.string.ksrcb_other_error);
        } else if(11 == nErrorCode) {
            return context.getString(R.string.ksrcb_pin_lock);
        } else if(12 == nErrorCode) {
            return context.getString(R.string.ksrcb_opertation_interrupt);
        } else if(13 == nErrorCode) {
            return context.getString(R.string.ksrcb_coom_error);
        } else if(14 == nErrorCode) {
            return context.getString(R.string.ksrcb_energy_low);
        } else if(15 == nErrorCode) {
            return context.getString(R.string.ksrcb_invalid_device_type);
        } else if(16 == nErrorCode) {
            return context.getString(R.string.ksrcb_cert_expired);
        } else if(17 == nErrorCode) {
            return context.getString(R.string.ksrcb_cert_not_from_future);
        } else if(18 == nErrorCode) {
            return context.getString(R.string.ksrcb_no_record_permission);
        } else if(19 == nErrorCode) {
            return context.getString(R.string.ksrcb_coom_timeout);
        } else if(20 == nErrorCode) {
            return context.getString(R.string.ksrcb_sn_nomatch);
        } else if(21 == nErrorCode) {
            return context.getString(R.string.ksrcb_same_password);
        } else if(22 == nErrorCode) {
            return context.getString(R.string.ksrcb_password_invalid_length);
        } else if(23 == nErrorCode) {
            return context.getString(R.string.ksrcb_password_different);
        } else if(24 == nErrorCode) {
            return context.getString(R.string.ksrcb_password_too_simple);
        } else if(25 == nErrorCode) {
            return context.getString(R.string.ksrcb_cert_nomatch);
        } else if(26 == nErrorCode) {
            return context.getString(R.string.ksrcb_ble_no_authorize);
        } else if(27 == nErrorCode) {
            return context.getString(R.string.ksrcb_phone_bt_close);
        } else if(28 == nErrorCode) {
            return context.getString(R.string.ksrcb_ble_platform_no_support);
        } else if(29 == nErrorCode) {
            return context.getString(R.string.ksrcb_cancel_connect_device);
        } else if(30 == nErrorCode) {
            return context.getString(R.string.ksrcb_sign_message_error);
        } else if(31 == nErrorCode) {
            return context.getString(R.string.ksrcb_sign_alg_error);
        } else if(32 == nErrorCode) {
            return context.getString(R.string.ksrcb_bt_connect_success);
        } else if(33 == nErrorCode) {
            return context.getString(R.string.ksrcb_bt_discoonect);
        } else {
            return context.getString(R.string.ksrcb_other_error);
        }
    }
}
