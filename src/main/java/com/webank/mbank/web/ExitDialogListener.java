/*
 * Exit-dialog button handler that calls goBack on BridgeActionHandler's stored activity, doing
 * nothing once reset has cleared it.
 */
package com.webank.mbank.web;

import android.content.DialogInterface;

final   class ExitDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (BridgeActionHandler.activity != null) {
            BridgeActionHandler.activity.goBack();
        }
    }
}
