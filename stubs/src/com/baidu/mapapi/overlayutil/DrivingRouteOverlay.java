/*
 * Stand-in for the route overlay of the Baidu map SDK's samples (outside code that apps copy from
 * the samples; not served here): draws a driving route on a BaiduMap, a start and a terminal
 * marker with the icons a subclass gives and the route as one polyline through every way point;
 * it takes the clicks on its own markers.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap map;
    private final List<Overlay> markers = new ArrayList<Overlay>();
    private DrivingRouteLine line;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine line) {
        this.line = line;
    }

    public BitmapDescriptor getStartMarker() {
        return null;
    }

    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    public void addToMap() {
        if (line == null) {
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (DrivingRouteLine.DrivingStep step : line.getAllStep()) {
            points.addAll(step.getWayPoints());
        }
        if (points.isEmpty()) {
            return;
        }
        markers.add(map.addOverlay(new MarkerOptions().position(points.get(0)).icon(getStartMarker())));
        markers.add(map.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).icon(getTerminalMarker())));
        map.addOverlay(new PolylineOptions().points(points));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markers.contains(marker);
    }
}
