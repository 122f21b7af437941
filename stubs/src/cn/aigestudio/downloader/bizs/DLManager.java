/*
 * Stand-in for the aigestudio downloader (cn.aigestudio.downloader.bizs.DLManager, obfuscated
 * names a(...)): it hands each download on to xUtils' HTTP download, saving the file under the
 * given folder with the last segment of the URL as its name.
 */
package cn.aigestudio.downloader.bizs;

import android.content.Context;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

import cn.aigestudio.downloader.interfaces.a_2;

public class DLManager {
    private static DLManager instance;

    /** The one manager of the app. */
    public static synchronized DLManager a(Context context) {
        if (instance == null) {
            instance = new DLManager();
        }
        return instance;
    }

    /** Downloads url into the folder dir; the listener's methods run on the main thread. */
    public void a(String url, String dir, final a_2 listener) {
        new File(dir).mkdirs();
        RequestParams params = new RequestParams(url);
        // Every download here starts again from the beginning, while the aigestudio library
        // resumes an interrupted download from where it stopped.
        params.setAutoResume(false);
        params.setSaveFilePath(new File(dir, url.substring(url.lastIndexOf('/') + 1)).getPath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                listener.onFinish(file);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                listener.onError(String.valueOf(ex.getMessage()));
            }

            @Override
            public void onCancelled(CancelledException cex) {
                listener.onError("cancelled");
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
