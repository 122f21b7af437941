/*
 * A single-method callback, so it can be written as a lambda.
 */
package com.webank.mbank.web.webview;

/**
 * Called when the page asks for a file (input type=file), with the accept types it names.
 */
public interface OpenFileListener {

    void onOpenFile(String[] acceptTypes);
}
