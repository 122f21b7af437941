/*
 * Transit directions from the position held in CBuildConfig to one branch, started from the
 * adapter's navigation popup. The popup is dismissed first. Only an exception thrown by the first
 * startActivity leads to the web page, for example ActivityNotFoundException when nothing handles
 * the baidumap: URI.
 */
package com.zalreria.ksrcb.lbs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import com.zalreria.ksrcb.constant.CBuildConfig;

/**
 * 导航菜单 - 公交导航点击监听
 * 尝试调用百度地图API，失败则用浏览器打开网页版
 */
class AdapterTransitNavListener implements View.OnClickListener {
    private final BranchListAdapter adapter;
    private final PopupWindow window;
    private final String name;
    private final String latitude;
    private final String longitude;

    AdapterTransitNavListener(BranchListAdapter adapter, PopupWindow window, String name, String latitude, String longitude) {
        this.adapter = adapter;
        this.window = window;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void onClick(View v) {
        window.dismiss();
        try {
            Intent intent = new Intent();
            // Only this app URI carries the extra sy, index and target parameters; name, latitude
            // and longitude go in as given, so "A", "31.3", "120.6" yield
            // name:A|latlng:31.3,120.6.
            intent.setData(Uri.parse("baidumap://map/direction?origin=" + CBuildConfig.latitude
                    + "," + CBuildConfig.longitude + "&destination=name:" + name + "|latlng:" + latitude + "," + longitude
                    + "&mode=transit&sy=3&index=0&target=1"));
            adapter.context.startActivity(intent);
        } catch (Exception e) {
            // The web form sends plain mode=transit, with the CBuildConfig city as region and the
            // adapter's app label as src.
            Uri uri = Uri.parse("http://api.map.baidu.com/direction?origin=latlng:" + CBuildConfig.latitude + ","
                    + CBuildConfig.longitude + "|name:当前位置&destination=name:" + name + "|latlng:" + latitude + ","
                    + longitude + "&mode=transit&region=" + CBuildConfig.city + "&output=html&src=" + adapter.getAppLabel());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            adapter.context.startActivity(intent);
        }
    }
}
