package com.zalreria.ksrcb.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The startup ad last announced by the server, kept in the shared preferences "adPreference".
 * MainApplication creates the one instance; AsyncHttpPostUtils stores the ad, Home and the splash
 * read it.
 */
public class AdPreference {
    private static AdPreference instance;
    private SharedPreferences preferences;

    public AdPreference(Context context) {
        preferences = context.getSharedPreferences("adPreference", Context.MODE_PRIVATE);
        instance = this;
    }

    public static AdPreference getInstance() {
        return instance;
    }

    public StartupAdPage getStartupAdPage() {
        StartupAdPage adPage = new StartupAdPage();
        adPage.picUrl = preferences.getString("picUrl", "");
        adPage.relatedUrl = preferences.getString("relatedUrl", "");
        adPage.displaySecond = preferences.getInt("displaySecond", 0);
        return adPage;
    }

    public void setStartupAdPage(String picUrl, String relatedUrl, int displaySecond) {
        preferences.edit().putString("picUrl", picUrl).putString("relatedUrl", relatedUrl)
                .putInt("displaySecond", displaySecond).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    /**
     * 启动广告页：图片地址、点击打开的页面、展示秒数
     */
    public static class StartupAdPage {
        String picUrl;
        String relatedUrl;
        int displaySecond;

        public String getPicUrl() {
            return picUrl;
        }

        public String getRelatedUrl() {
            return relatedUrl;
        }

        public int getDisplaySecond() {
            return displaySecond;
        }
    }
}
