/*
 * Stand-in for the closed Baidu location SDK (com.baidu.location): the listener a LocationClient
 * hands each fix to.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
