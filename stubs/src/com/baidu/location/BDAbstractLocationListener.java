/*
 * Stand-in for the Baidu location SDK (not served here): the listener LocationClient calls with
 * each fix, on the main thread.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
