/*
 * Stand-in for the Baidu map SDK (not served here; the map is a renderer and an online service):
 * the SDK's start-up. The stand-in has nothing to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
