/*
 * Wraps NfcManager card operations for an NFC intent and turns them into status codes. The code is
 * 0 on success, and otherwise 604 for reading, 605 for load initialisation and 606 for crediting.
 * Each operation runs only when the intent action is ACTION_TECH_DISCOVERED, and its output goes
 * into the caller's StringBuffer.
 */
package com.zalreria.ksrcb.utils;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.xutils.common.util.LogUtil;

public class ICCardLoadUtils{
	public static int readCard(Intent intent,NfcManager nfcManager,StringBuffer temp){
		int status = 0;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {// 用户触发的动作
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String cardInfo = nfcManager.getCardInfo(tag);
			temp.append(cardInfo);
			LogUtil.w("card0================> "+temp);
			LogUtil.e("card1================> "+temp.toString());
			// A null cardInfo is appended as the text "null", so when the buffer starts empty that
			// case lands here with status 604.
			if ("null".equals(temp.toString())) {
				LogUtil.e("read card fail!!!");
				status  = 604;
			}else{
				LogUtil.e("read card success!!!");
			}
		}else{
			status = 604;
		}

		return status;
	}

	/**
	 * 初始化充值
	 */
	public static int initLoadCard(Intent intent, NfcManager nfcManager,String param,StringBuffer result) {
		int status = 605;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			String retVal = nfcManager.initializeForLoad(param);
			LogUtil.w("initResult " + retVal);
			if ("fail".equals(retVal)) {
			} else {
				result.append(retVal);
				status = 0;
			}
		}
		return status;
	}
	
	/**
	 * 圈存入账
	 */
	public static int creditLoadCard(Intent intent, NfcManager nfcManager,String param1,String param2,String param3,StringBuffer result) {
		int status = 606;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			LogUtil.e( "params: " + param1 + "  " + param2 + "  " + param3);
			String retVal = nfcManager.creditForLoad(param1, param2, param3);
			// Unlike initLoadCard, the "fail" text is appended too, so result holds it alongside
			// status 606.
			if ("fail".equals(retVal)) {
				result.append(retVal);
			} else {
				result.append(retVal);
				status = 0;
			}
		}
		return status;
	}
}
