package com.zalreria.venus.utils;

import android.content.Context;
import android.view.View;

import com.zalreria.view.CustomDialog;
import com.zalreria.view.CustomProgressDialog;
import com.zalreria.view.CustomProgressDialogWebView;

import org.xutils.common.util.LogUtil;

/**
 * <ul>
 * 自定义dialog工具类
 * <li>自定义dialog</li>
 * <li>CustomProgressDialog 加载中等待对话框</li>
 * </ul>
 * 
 */
public class CustomDialogUtils {

	/**
	 * 自定义dialog框，只包含提示信息。
	 * 
	 * @param context 上下文对象
	 * @param messege 内容信息
	 * @param okListener
	 * @param cancelListener
	 */
	public static void alertDialog(Context context, String messege,
								   View.OnClickListener okListener, View.OnClickListener cancelListener) {
		try {
			new CustomDialog(context, messege, okListener, cancelListener).show();
		} catch (Exception ex) {
			LogUtil.e("[CustomDialogUtils][alertDialog错误]: " + ex);
		}
	}

	/**
	 * 自定义dialog框，只包含提示信息。
	 * 
	 * @param context
	 * @param messege
	 * @param listener
	 */
	public static void alertDialog(Context context, String messege, View.OnClickListener listener) {
		// Shows the dialog with no cancel listener.
		alertDialog(context, messege, listener, null);
	}

	/**
	 * 自定义dialog框，只包含提示信息。
	 * 
	 * @param context
	 * @param messege
	 */
	public static void alertDialog(Context context, String messege) {
		alertDialog(context, messege, null, null);
	}

	/**
	 * 自定义dialog框，包含提示信息与标题。
	 * 
	 * @param context 上下文对象
	 * @param title 标题
	 * @param messege 内容信息
	 * @param okListener
	 * @param cancelListener
	 */
	public static void alertDialogWithTitle(Context context, String title, String messege,
											View.OnClickListener okListener, View.OnClickListener cancelListener) {
		try {
			new CustomDialog(context, title, messege, okListener, cancelListener).show();
		} catch (Exception ex) {
			LogUtil.e("[CustomDialogUtils][alertDialogWithTitle错误]: " + ex);
		}
	}

	/**
	 * Same as above, but also passes leftBtnDes and rightBtnDes through to CustomDialog.
	 */
	public static void alertDialogWithTitle(Context context, String title, String messege, String leftBtnDes, String rightBtnDes,
									 View.OnClickListener okListener, View.OnClickListener cancelListener) {
		try {
			new CustomDialog(context, title, messege, leftBtnDes, rightBtnDes, okListener, cancelListener).show();
		} catch (Exception ex) {
			LogUtil.e("[CustomDialogUtils][alertDialogWithTitle错误]: " + ex);
		}
	}

	/**
	 * 带checkbox的自定义dialog框
	 * @param context
	 * @param title
	 * @param messege
	 * @param checkboxText
	 * @param leftBtnDes
	 * @param rightBtnDes
	 * @param okListener
	 * @param cancelListener
	 */
	public static void alertDialogWithCheckbox(Context context, String title, String messege, String checkboxText,
												String leftBtnDes, String rightBtnDes, View.OnClickListener okListener, View.OnClickListener cancelListener){
		try {
			new CustomDialog(context, title, messege, checkboxText, leftBtnDes, rightBtnDes, okListener, cancelListener).show();
		} catch (Exception ex) {
			LogUtil.e("[CustomDialogUtils][alertDialogWithCheckbox错误]: " + ex);
		}
	}
	
	/**
	 * 
	 * 方法说明  加载中等待对话框
	 * @param context
	 * @param message
	 */
	public static CustomProgressDialog createProgressDialog(Context context, String message){
        // Unlike the alert helpers, this only constructs the dialog: no show() is called here and
        // nothing is caught, so construction errors reach the caller.
        return new CustomProgressDialog(context, message);  
	}

	public static CustomProgressDialogWebView createProgressDialog4Webview(Context context, String message){
		return new CustomProgressDialogWebView(context, message);
	}

}
