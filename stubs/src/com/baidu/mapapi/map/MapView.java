/*
 * Stand-in for the Baidu map SDK (not served here; the map is a renderer): a plain View that
 * holds a BaiduMap and draws no tiles. Dragging a finger over it pans the map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in draws no controls. */
    public void showZoomControls(boolean show) {
    }

    /**
     * Empty in this stub; in the Baidu SDK these three follow the activity's lifecycle to run and
     * free the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.pan(event.getX() - downX, event.getY() - downY);
        }
        return true;
    }
}
