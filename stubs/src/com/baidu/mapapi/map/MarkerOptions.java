/*
 * Stand-in for the Baidu map SDK (not served here): a marker to draw at a point.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private int zIndex;
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    Overlay newOverlay() {
        return new Marker();
    }
}
