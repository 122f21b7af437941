/*
 * Shrinks the stored photo target size on nativeUI by integer division, then starts the photo
 * capture.
 */
package com.zalreria.cordova.plugin;

import org.xutils.common.util.LogUtil;

class TakePhotoRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;

    TakePhotoRunnable(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }

    @Override
    public void run() {
        // Both sides are scaled by the same factor, taken from the original width
        int widthScale = nativeUI.photoPickedWidth / 1000;
        // Integer division leaves widths under 1000 untouched; e.g. 2400x3200 gives a scale of 2,
        // so both sides divide by 3, giving 800x1066.
        if(widthScale != 0) {
            nativeUI.photoPickedWidth = nativeUI.photoPickedWidth / (widthScale + 1);
            nativeUI.photoPickedHeight = nativeUI.photoPickedHeight / (widthScale + 1);
        }

        // A second pass keys on the new height: 1066/1000 is 1, so both sides halve to 400x533.
        // Heights under 1000 skip this pass.
        if(nativeUI.photoPickedHeight / 1000 != 0) {
            nativeUI.photoPickedWidth = nativeUI.photoPickedWidth / ((nativeUI.photoPickedHeight / 1000) + 1);
            nativeUI.photoPickedHeight = nativeUI.photoPickedHeight / ((nativeUI.photoPickedHeight / 1000) + 1);
        }
        LogUtil.w("photoPickedWidth:" + nativeUI.photoPickedWidth + " photoPickedHeight:" + nativeUI.photoPickedHeight);

        nativeUI.doTakePhoto();
    }
}
