/*
 * Stand-in for the aigestudio downloader's download listener, under the obfuscated name the app
 * uses (cn.aigestudio.downloader.interfaces.a_2): the app overrides the two ends of a download.
 */
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public class a_2 {
    /** The file is downloaded. */
    public void onFinish(File file) {
    }

    /** The download failed. */
    public void onError(String error) {
    }
}
