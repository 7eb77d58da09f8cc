/*
 * Forwards "event" messages to a MapActivity still held by the weak reference: dispatch-done shows
 * a notice with the notified count from "count", and draw-line passes the "line" and "cur" strings
 * to drawLine.
 */
package com.dorlarex.handler;

import android.os.Bundle;
import android.os.Message;

import com.dorlarex.control.MapActivity;

public class MapEntryEventHandler extends WeakHandler<MapActivity> {
	public static final int DISPATCH_OVER = 1;
	public static final int DRAW_LINE = 2;

	public MapEntryEventHandler(MapActivity activity) {
		super(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		MapActivity act = this.getOwner(); 
		if (act == null) return;
		Bundle bundle = msg.getData();
		int event = bundle.getInt("event");
		switch (event) {
		case DISPATCH_OVER:
			act.showMsgDialog("成功通知" + bundle.getInt("count") + "人");
			break;
		case DRAW_LINE:
			act.drawLine(bundle.getString("line"),bundle.getString("cur"));
			break;
		}
	}
}
