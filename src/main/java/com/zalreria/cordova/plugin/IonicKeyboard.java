/*
 * Exposes three JavaScript actions through Cordova: "close" hides the soft keyboard from the
 * focused view, "show" toggles it, and "init" registers a layout listener that reports the
 * keyboard opening and closing. Each action is queued on Cordova's thread pool, and execute
 * returns true as soon as the work is scheduled. Unknown actions return false. The root view and
 * listener are kept in fields so that onDestroy can unregister the same listener that init added.
 */
package com.zalreria.cordova.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class IonicKeyboard extends CordovaPlugin {
    /**
     * Set only by the "init" action and null until then, which onDestroy checks before
     * unregistering.
     */
    View rootView;
    /**
     * Kept so that onDestroy removes the exact instance that "init" registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener list;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Results arrive later through callbackContext, because the work below runs after execute
        // has already returned.
        if ("close".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = cordova.getActivity().getCurrentFocus();
                    // Without a focused view there is no window token to hide the keyboard from,
                    // so the caller gets an error instead.
                    if (view == null) {
                        callbackContext.error("No current focus");
                        return;
                    }
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    callbackContext.success();
                }
            });
            return true;
        } else if ("show".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This toggles the keyboard rather than forcing it open, and success is
                    // reported whatever the resulting state is.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    callbackContext.success();
                }
            });
            return true;
        } else if ("init".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    DisplayMetrics dm = new DisplayMetrics();
                    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Density converts pixel differences into dp, so the 100 thresholds below are
                    // in dp. For example, at density 2.0 a 200 px gap counts as 100 dp.
                    final float density = dm.density;
                    // get rootView view
                    rootView = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                    list = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // State for this listener instance only, starting at 0, so the first
                        // layout with a gap over 100 dp is reported as open.
                        int previousHeightDiff = 0;

                        @Override
                        public void onGlobalLayout() {

                            Rect r = new Rect();
                            // r will be populated with the coordinates of your view that area still visible.
                            rootView.getWindowVisibleDisplayFrame(r);
                            int heightView = rootView.getRootView().getHeight();
                            int bottomRect = r.bottom;

                            // On API 21 and later, the display height replaces the root view's
                            // height as the full height.
                            if (Build.VERSION.SDK_INT >= 21) {
                                Display mDisplay = cordova.getActivity().getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                mDisplay.getSize(size);
                                heightView = size.y;
                            }

                            // Example: a display height of 1920, a visible bottom of 1100 and
                            // density 2.0 give (820)/2.0 = 410, truncated to int, so "S410" is
                            // sent.
                            int heightDiff = (int) ((heightView - bottomRect) / density);

                            // Any changed gap above 100 is sent again. A move from 410 to 350
                            // sends "S350", while repeated layouts at 410 send nothing.
                            if (heightDiff > 100 && heightDiff != previousHeightDiff) { // if more than 100, means the keyboard is open
                                String msg = "S" + Integer.toString(heightDiff);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
                                // Keeping the callback lets one JavaScript callback receive every
                                // later message.
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);

                            } else if (heightDiff != previousHeightDiff && (previousHeightDiff - heightDiff) > 100) {// if more than 100 means the keyboard is closed
                                PluginResult result = new PluginResult(PluginResult.Status.OK, "H");
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                            // Updated after every layout, so each comparison is against the
                            // previous layout and not against the last message sent.
                            previousHeightDiff = heightDiff;
                        }
                    };
                    // add the global listener
                    rootView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(list);
                    // send plugin result "OK"
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    // This first OK has no payload and only confirms registration. Keeping the
                    // callback open is what allows the later "S"/"H" messages to reach it.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            });
            return true;
        }

        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // remove listener (there is none before "init")
        if (Build.VERSION.SDK_INT >= 16 && rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(list);
        }
    }
}
