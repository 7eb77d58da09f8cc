/*
 * Stand-in for the Baidu map SDK (not served here): what is drawn over the map.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    Overlay newOverlay() {
        return new Overlay();
    }
}
