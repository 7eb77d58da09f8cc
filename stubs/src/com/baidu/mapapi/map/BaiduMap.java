/*
 * Stand-in for the Baidu map SDK (not served here; the map is a renderer): the map of a MapView.
 * It draws nothing; it keeps what it is told (type, traffic, status, location layer, overlays,
 * listeners) so that what the screen shows can be read back, moves with the location data in
 * FOLLOWING mode, and tells the status listener of each change, made by the app or by a pan.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f, 0f);
    private boolean myLocationEnabled;
    private MyLocationConfiguration locationConfiguration;
    private MyLocationData locationData;
    private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status));
    }

    /** The stand-in draws nothing, so it moves at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (myLocationEnabled && locationConfiguration != null
                && locationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            changeStatus(new MapStatus(new LatLng(data.latitude, data.longitude), status.zoom, status.overlook));
        }
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public Overlay addOverlay(OverlayOptions options) {
        overlays.add(options);
        return options.newOverlay();
    }

    /** What addOverlay was given since the last clear, oldest first. */
    public List<OverlayOptions> getOverlays() {
        return new ArrayList<OverlayOptions>(overlays);
    }

    public void clear() {
        overlays.clear();
    }

    /** A drag of the map by dx, dy pixels moves the centre the other way, at 256 << zoom pixels a turn. */
    void pan(float dx, float dy) {
        double degrees = 360 / (256 * Math.pow(2, status.zoom));
        LatLng t = status.target;
        changeStatus(new MapStatus(new LatLng(t.latitude + dy * degrees * Math.cos(Math.toRadians(t.latitude)),
                t.longitude - dx * degrees), status.zoom, status.overlook));
    }

    private void changeStatus(MapStatus newStatus) {
        status = newStatus;
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(newStatus);
            statusListener.onMapStatusChange(newStatus);
            statusListener.onMapStatusChangeFinish(newStatus);
        }
    }
}
