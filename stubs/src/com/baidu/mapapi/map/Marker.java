/*
 * Stand-in for the Baidu map SDK (not served here): a marker drawn over the map.
 */
package com.baidu.mapapi.map;

public final class Marker extends Overlay {

    Marker() {
    }
}
