/*
 * Stand-in for the closed Baidu map SDK's geocoding search: the address to look up (the
 * stand-in GeoCoder has no address data, so it is not kept).
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
    public GeoCodeOption city(String city) {
        return this;
    }

    public GeoCodeOption address(String address) {
        return this;
    }
}
