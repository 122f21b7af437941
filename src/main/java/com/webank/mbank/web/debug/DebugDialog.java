/*
 * Builds and wraps an Android dialog that shows web view diagnostics and debug buttons. The
 * constructor inflates the layout through createContentView, which fills the info text and
 * attaches this package's listeners. Those listeners reach back through this object's context and
 * webView fields. Callers then use show, dismiss and isShowing, and can chain setOnDismissListener
 * and setCancelable before showing.
 */
package com.webank.mbank.web.debug;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.webank.mbank.web.R;
import com.webank.mbank.web.X5Compat;
import com.webank.mbank.web.webview.WeBridgeWebView;

/**
 * Debugging helper dialog
 *
 */

public class DebugDialog {
    protected Context context;

    private Dialog dialog;
    private Display display;
    private String url;
    /**
     * Package-visible so the listeners can act on the page being debugged.
     */
    WeBridgeWebView webView;

    private boolean showDebugInfo = true;
    public DebugDialog(WeBridgeWebView webView, Context context, String url) {
        this(webView, context, url, true);
    }

    public DebugDialog(WeBridgeWebView webView, Context context, String url, boolean showDebugInfo) {
        this.context = context;
        this.webView = webView;
        this.url = url;
        // showDebugInfo must be set before createContentView runs, because that method and
        // fillInfo read it to decide which rows and buttons are active.
        this.showDebugInfo = showDebugInfo;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        dialog = new Dialog(context);

        View view = createContentView(context);
        // The content is 80 percent of the display width, truncated to whole pixels: a 1080-pixel
        // display gives 864.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.80), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The constructor calls this, so an override runs before any subclass field initializers have
     * run.
     */
    protected View createContentView(final Context context) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.webank_layout_debug, null);
        TextView infoView = (TextView)view.findViewById(R.id.info);
        fillInfo(infoView);

        // Only with debug info enabled does the layout's inspection web view get a listener and
        // load its fixed debug page.
        if (showDebugInfo) {
            WeBridgeWebView webViewOpen = (WeBridgeWebView) view.findViewById(R.id.webview_open_inspect);
            webViewOpen.setPageStatusListener(new DebugPageListener(this));
            webViewOpen.loadUrl("http://debugx5.qq.com/");
        }

        view.findViewById(R.id.btn_clear_cache).setOnClickListener(new ClearCacheClickListener(this, context));

        // The cache-mode button is always hidden. The btn_fore_sys button is wired only when debug
        // info is enabled, while btn_no_x5 is wired in both cases.
        view.findViewById(R.id.btn_change_cache_mode).setVisibility(View.GONE);
        if (showDebugInfo) {
            view.findViewById(R.id.btn_fore_sys).setOnClickListener(
                    new DisableX5OnceClickListener(this, context));
        }
        view.findViewById(R.id.btn_no_x5).setOnClickListener(
                new DisableX5ForeverClickListener(this, context));
        return view;
    }

    public LinearLayout getDebugView() {
        return (LinearLayout)dialog.findViewById(R.id.debug_view);
    }
    public DebugDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(onDismissListener);
        return this;
    }

    public DebugDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * With debug info disabled the text is set empty, but the copy-on-long-press listener is still
     * attached.
     */
    public void fillInfo(TextView view) {
        StringBuilder sb = new StringBuilder();
        if (showDebugInfo) {
            X5Compat.appendX5Info(context, sb, webView);
            sb.append("启动URL: " + url).append("\n");
            sb.append("当前URL: " + webView.getUrl() + "\n");
            sb.append("来源URL: " + webView.getOriginalUrl() + "\n");
            sb.append("User Agent: " + webView.getUserAgent() + "\n");
        }

        view.setText(sb.toString());

        view.setOnLongClickListener(new CopyInfoLongClickListener(this, view));
    }
    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }


}
