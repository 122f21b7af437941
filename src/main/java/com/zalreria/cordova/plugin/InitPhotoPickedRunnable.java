/*
 * Runs three nativeUI steps in a fixed order: it builds the photo picker view, calls
 * setModifyAvatarFunc, and only then shows the picker window.
 */
package com.zalreria.cordova.plugin;

class InitPhotoPickedRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;

    InitPhotoPickedRunnable(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }

    @Override
    public void run() {
        nativeUI.initPhotoPickedView();
        nativeUI.setModifyAvatarFunc();
        nativeUI.showPhotoPickedWindow();
    }
}
