/*
 * Receives progress and results from key operations. onShowUI reports a stage of an operation with
 * a message. onResult reports the outcome as an error code plus a result and an extra payload,
 * whose types each operation chooses.
 */
package com.dorrimex.keyinterface;

public interface JSCallback<ResultInfo, ExtraInfo> {

	public enum UICallbackType {
		JSF_CLOSE_WINDOW(0),
		JSF_USER_VERIFY_PIN(1), // 验证PIN码消息
		JSF_USER_CHANGE_PIN(2), // 修改PIN码消息

		JSF_CHECK_SIGN(5), // 签名数据校验消息
		JSF_DO_SIGN(6), // 签名成功消息，到此结束

		JS_CLOSE_LOADING(100), // 关闭ReadSN界面
		JS_GET_SN(101), // 正在ReadSN消息
		JS_ENUM_CERT(102), // 正在读取证书列表
		JS_READ_CERT(103), // 正在读取证书
		JS_SIGNNING(104), // 正在签名
		JS_REVERSE(105), // 旋转屏幕
		JS_MODIFYING_PWD(106), // 正在修改PIN码
		JS_CONNECTING_BTKEY(107); // 正在连接蓝牙key
		private int value;

		private UICallbackType(int value) {
			this.value = value;
		}

		// 只映射0-6的消息，其他值返回null
		public static UICallbackType valueOf(int i) {
			UICallbackType type;
			switch (i) {
			case 0:
				type = JSF_CLOSE_WINDOW;
				break;
			case 1:
				type = JSF_USER_VERIFY_PIN;
				break;
			case 2:
				type = JSF_USER_CHANGE_PIN;
				break;
			case 5:
				type = JSF_CHECK_SIGN;
				break;
			case 6:
				type = JSF_DO_SIGN;
				break;
			// Values 3 and 4 are gaps, and the 100-range stages have no reverse lookup, so callers
			// must check for null.
			default:
				type = null;
				break;
			}
			return type;
		}
	}

	void onShowUI(UICallbackType type, String message);

	void onResult(JSUserErrCode errCode, ResultInfo resultInfo, ExtraInfo extraInfo);
}
