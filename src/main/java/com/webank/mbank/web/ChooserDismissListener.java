/*
 * When the chooser popup closes and no result was handled, reports null as the chosen file, then
 * clears the helper's popup reference.
 */
package com.webank.mbank.web;

import android.widget.PopupWindow;

class ChooserDismissListener implements PopupWindow.OnDismissListener {

    final FileChooserHelper owner;

    ChooserDismissListener(FileChooserHelper fileChooser) {
        owner = fileChooser;
    }

    @Override
    public void onDismiss() {
        if ( !owner.resultHandled ) owner.deliverFileUri(null);
        owner.popWindow = null;
    }

}
