/*
 * Stand-in for the Baidu map SDK (not served here): makes status changes.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
