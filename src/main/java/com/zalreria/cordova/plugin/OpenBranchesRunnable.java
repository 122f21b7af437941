/*
 * Starts LBSBranchesBaseActivity with branchesInfo attached as the string extra "branchesInfo".
 * The launch goes through Cordova with nativeUI as the plugin, so the activity's result is
 * delivered back to nativeUI under request code 18807.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.lbs.LBSBranchesBaseActivity;

class OpenBranchesRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;
    final String branchesInfo;

    OpenBranchesRunnable(CCNativeUI nativeUI, String branchesInfo) {
        this.nativeUI = nativeUI;
        this.branchesInfo = branchesInfo;
    }

    @Override
    public void run() {
        //使用intent启动另一个Activity
        Intent intent = new Intent();
        intent.putExtra("branchesInfo", branchesInfo);
        intent.setClass(nativeUI.cordova.getActivity(), LBSBranchesBaseActivity.class);
        nativeUI.cordova.startActivityForResult(nativeUI, intent, 18807);
    }
}
