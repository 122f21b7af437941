/*
 * Handles a tap on one entry in a list of phone numbers. It normalises the chosen number, puts it
 * with userName into the given JSON object and sends that JSON as the plugin success result.
 */
package com.zalreria.cordova.plugin;

import android.content.DialogInterface;

import com.zalreria.ksrcb.utils.StringUtils;

import java.util.List;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

class PhoneSelectClickListener implements DialogInterface.OnClickListener{

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;
	final List phoneResult;
	final JSONObject jsonObject;
	final String  userName;

	PhoneSelectClickListener(CCNativeUI nativeUI, List phoneResult, JSONObject jsonObject, String userName) {
		this.nativeUI = nativeUI;
		this.phoneResult = phoneResult;
		this.jsonObject = jsonObject;
		this.userName = userName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// which is the tapped row index; every non-digit is stripped, e.g. "+86 139-1234-5678"
			// becomes "8613912345678".
			String phoneNumber = ((String) phoneResult.get(which)).replaceAll("\\D", "");
			if(!StringUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11) {
				// Keeps only the last 11 digits, so the example above becomes "13912345678";
				// shorter numbers pass through unchanged.
				phoneNumber = phoneNumber.substring(phoneNumber.length() - 11, phoneNumber.length());
			}

			jsonObject.put("Name", userName);
			jsonObject.put("Phone", phoneNumber);

			LogUtil.w("jsonObject:" + String.valueOf(jsonObject));

			nativeUI.sendPluginResultSuccess(nativeUI.callbackContext, jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
			nativeUI.sendPluginResultFailure(nativeUI.callbackContext);
		}
	}
}
