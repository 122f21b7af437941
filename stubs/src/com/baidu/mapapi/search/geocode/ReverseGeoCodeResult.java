/*
 * Stand-in for the closed Baidu map SDK's geocoding search: the address found for a point.
 */
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
