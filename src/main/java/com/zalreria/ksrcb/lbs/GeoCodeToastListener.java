/*
 * Forward geocoding callback for the Baidu search SDK that logs the coordinates found and shows
 * them in a long toast; reverse results are ignored.
 */
package com.zalreria.ksrcb.lbs;

import android.widget.Toast;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import org.xutils.common.util.LogUtil;

/** 地址→经纬度回调 */
class GeoCodeToastListener implements OnGetGeoCoderResultListener {
    private final MapFragment fragment;

    GeoCodeToastListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onGetGeoCodeResult(GeoCodeResult result) {
        // A null result, or one with no location, ends the callback with no log and no toast.
        if (result == null || result.getLocation() == null) {
            return;
        }
        // %f prints six decimals, so latitude 31.3 shows as 31.300000; both coordinates go into
        // one message string.
        String latitude = String.format("纬度：%f 经度：%f",
                result.getLocation().latitude, result.getLocation().longitude);
        LogUtil.w("search======> 地址：某省某市某镇某路一号"
                + "  " + latitude);
        Toast.makeText(fragment.context, latitude, Toast.LENGTH_LONG).show();
    }

    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }
}
