package com.zalreria.ksrcb.utils;

import android.app.Dialog;
import android.content.Context;

import com.zalreria.venus.utils.CustomDialogUtils;

/**
 * The one "loading" dialog of the app: showing a new one closes the previous one.
 */
public class ProgressDialogUtils {
    private static Dialog progressDialog;

    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = CustomDialogUtils.createProgressDialog(context, message);
        progressDialog.show();
    }

    /** May be called from any thread, and when no dialog is shown. */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
