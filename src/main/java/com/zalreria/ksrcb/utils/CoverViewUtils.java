/*
 * Keeps at most one full-screen CoverView dialog in a static field. Showing does nothing while one
 * exists, and dismissing clears the field so the next show builds a new one.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;

import com.zalreria.ksrcb.view.CoverView;
import com.yitong.ksrcb.mbank.android.R;

public class CoverViewUtils {
  private static CoverView coverView = null;

  public static void showCoverView(Context context) {
    if(coverView == null) {
      coverView = new CoverView(context, R.style.Dialog_Fullscreen);

      coverView.show();
    }
  }

  public static void dismissCoverView() {
    if(coverView != null) {
      coverView.dismiss();
      coverView = null;
    }
  }
}
