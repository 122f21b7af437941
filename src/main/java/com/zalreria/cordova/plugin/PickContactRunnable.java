/*
 * Opens the system contact picker with ACTION_PICK on the contacts content URI; the chosen contact
 * comes back to nativeUI through Cordova under request code 18801.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.provider.ContactsContract;

class PickContactRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;

    PickContactRunnable(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }


    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        nativeUI.cordova.startActivityForResult(nativeUI, intent, 18801);
    }
}
