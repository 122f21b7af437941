/*
 * Stand-in for the closed Baidu map SDK's geocoding search (a Baidu web service that can't be
 * had): it holds no address data, so a geocode finds nothing and no result is delivered.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    /**
     * Always false, where Baidu's GeoCoder returns true once the search request has been sent.
     */
    public boolean geocode(GeoCodeOption option) {
        return false;
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
    }
}
