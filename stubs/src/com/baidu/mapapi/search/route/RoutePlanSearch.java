/*
 * Stand-in for the Baidu search SDK (not served here; an online service): plans a driving route
 * between two points, a place being found in the stand-in's place list (RESULT_NOT_FOUND for one
 * it does not know); it answers its listener on the main thread.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class RoutePlanSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        LatLng from = option.from.locate();
        LatLng to = option.to.locate();
        final DrivingRouteResult result = new DrivingRouteResult(from == null || to == null ? null : new DrivingRouteLine(from, to));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }
}
