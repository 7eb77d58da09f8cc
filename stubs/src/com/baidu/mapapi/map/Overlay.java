/*
 * Stand-in for the Baidu map SDK (not served here): a thing drawn over the map.
 */
package com.baidu.mapapi.map;

public class Overlay {

    Overlay() {
    }
}
