package com.zalreria.cordova.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.view.CKeyBoardSet;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pay screen of showPayKeyboard: the payee and the amount (INFO), the masked input and the
 * keyboard named KEYBOARD_NAME. Confirming answers 0 when the input verifies (0, or -4: usable),
 * else 120 minus the verify code; leaving without confirming answers 3.
 */
public class CKeyBoardPay extends Activity implements CKeyBoardStateListener {

	static final int RESULT_USER_CANCEL = 3;

	private static final String[][] INFO_LINES = {{"PayeeName", "收款方: "}, {"PayeeAcNo", "收款账号: "},
			{"BankName", "收款银行: "}, {"TransPrice", "交易金额: "}, {"PayeeCost", "手续费: "}};

	private String name;
	private CKeyBoardSet kbdSet;
	private TextView inputView;
	private char maskChar = '*';

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_USER_CANCEL);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 32);
		try {
			JSONObject info = new JSONObject(getIntent().getStringExtra("INFO"));
			for (String[] line : INFO_LINES) {
				if (info.has(line[0])) {
					TextView text = new TextView(this);
					text.setText(line[1] + info.getString(line[0]));
					root.addView(text);
				}
			}
			JSONObject bind = new JSONObject(getIntent().getStringExtra("BIND"));
			Iterator<String> keys = bind.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equalsIgnoreCase("KEYBOARD_MASK_CHAR") && bind.getString(key).length() > 0) {
					maskChar = bind.getString(key).charAt(0);
				}
			}
		} catch (JSONException e) {
		}
		inputView = new TextView(this);
		root.addView(inputView);
		setContentView(root);

		name = getIntent().getStringExtra("KEYBOARD_NAME");
		kbdSet = CKeyBoardSet.getCKeyBoardSet(name);
		if (kbdSet == null) {
			finish();
			return;
		}
		kbdSet.showCKeyBoardSet(null, this);
		kbdSet.show(root);
	}

	@Override
	public void onStateChanged(KeyBoardState keyBoardState, char charValue) {
		switch (keyBoardState) {
		case PasswordChanged:
			StringBuilder mask = new StringBuilder();
			for (int i = 0; i < charValue; i++) {
				mask.append(maskChar);
			}
			inputView.setText(mask);
			break;
		case ConfirmInfo:
			int ret = new CKbdJniLib(name).verify();
			setResult(ret == 0 || ret == -4 ? 0 : 120 - ret);
			finish();
			break;
		case CloseInfo:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (kbdSet != null) {
			kbdSet.showCKeyBoardSet(null, null);
			kbdSet.dismiss();
		}
		super.onDestroy();
	}
}
