package com.zalreria.ksrcb.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.venus.utils.CustomDialogUtils;

/**
 * The app's alert dialogs. Each button closes the dialog, then runs its listener (if any).
 */
public class AlertDialogUtils {

    /** Title "提示", the message, one confirm button. */
    public static void showInfoDialog(Context context, String message) {
        showCustomAlertDialog(context, context.getString(R.string.dialog_title_info), message,
                context.getString(R.string.confirm), null);
    }

    /** One button. */
    public static void showCustomAlertDialog(Context context, String title, String message,
            String button, View.OnClickListener listener) {
        CustomDialogUtils.alertDialogWithTitle(context, title, message, button, null, listener, null);
    }

    /** Two buttons. */
    public static void showButtonCustomDialog(Context context, String title, String message,
            String okButton, String cancelButton, View.OnClickListener okListener,
            View.OnClickListener cancelListener) {
        CustomDialogUtils.alertDialogWithTitle(context, title, message, okButton, cancelButton,
                okListener, cancelListener);
    }

    /** Two buttons, no title. */
    public static void showCustomNotitleDialog(Context context, String message, String okButton,
            String cancelButton, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showButtonCustomDialog(context, null, message, okButton, cancelButton, okListener, cancelListener);
    }

    public static void showTimeoutDialog(Context context) {
        showInfoDialog(context, context.getString(R.string.dialog_msg_network_timeout));
    }

    public static void showHostErrorDialog(Context context) {
        showInfoDialog(context, context.getString(R.string.dialog_msg_hostname_error));
    }

    public static void showCertPathErrorDialog(Context context) {
        showInfoDialog(context, context.getString(R.string.dialog_msg_certpath_error));
    }

    /** The server's answer lacks or garbles the named item. */
    public static void showSrvDataErrDialog(Context context, String item) {
        showInfoDialog(context, context.getString(R.string.dialog_msg_srv_data_error, item));
    }

    /** Confirm closes the activity and those below it in its task: the app's screens. */
    public static void showErrorDialogAndExit(final Context context, String message) {
        showCustomAlertDialog(context, context.getString(R.string.dialog_title_info), message,
                context.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) context).finishAffinity();
                    }
                });
    }
}
