/*
 * Stand-in for the Baidu search SDK (not served here; an online service): a driving route, made
 * of two steps, first north or south along the start's longitude, then east or west to the end,
 * each with its two way points.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrivingRouteLine {
    private final List<DrivingStep> steps = new ArrayList<DrivingStep>();

    DrivingRouteLine(LatLng from, LatLng to) {
        LatLng corner = new LatLng(to.latitude, from.longitude);
        steps.add(new DrivingStep(from, corner));
        steps.add(new DrivingStep(corner, to));
    }

    public List<DrivingStep> getAllStep() {
        return steps;
    }

    public static class DrivingStep {
        private final List<LatLng> wayPoints;

        DrivingStep(LatLng from, LatLng to) {
            wayPoints = Arrays.asList(from, to);
        }

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
