/*
 * Stand-in for the Baidu search SDK (not served here): the driving routes found, or none.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteResult extends SearchResult {
    private final List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();

    DrivingRouteResult(DrivingRouteLine line) {
        if (line != null) {
            lines.add(line);
        }
        error = line == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public List<DrivingRouteLine> getRouteLines() {
        return lines;
    }
}
