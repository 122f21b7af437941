/*
 * Stand-in for UnionPay's closed mobile payment SDK (a billing service, not rebuilt): startPay
 * opens the stand-in pay screen, which pays nothing and answers "cancel" to the caller's
 * onActivityResult (extra pay_result), as a user who leaves the UnionPay page would.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    /** The request code of the pay screen's answer. */
    private static final int REQUEST_CODE = 10;

    /** mode "00" production, "01" test; orderInfo is the server's transaction number (tn). */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Always 0, where UnionPay's startPay returns a nonzero code when its payment plugin is
        // not found.
        return 0;
    }
}
