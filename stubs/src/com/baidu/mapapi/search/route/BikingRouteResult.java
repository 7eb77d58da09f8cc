/*
 * Stand-in for the Baidu search SDK (not served here): a kind of route the stand-in never plans.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
