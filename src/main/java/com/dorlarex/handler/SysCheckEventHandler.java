/*
 * Drives a SysCheckActivity's progress bar and title from event-1 messages, and restarts the
 * activity when a zero-progress message has the title "结束".
 */
package com.dorlarex.handler;

import android.os.Bundle;
import android.os.Message;

import com.dorlarex.control.SysCheckActivity;

public class SysCheckEventHandler extends WeakHandler<SysCheckActivity> {

	public SysCheckEventHandler(SysCheckActivity activity) {
		super(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		SysCheckActivity act = this.getOwner(); 
		if (act == null) return;
		Bundle bundle = msg.getData();
		int event = bundle.getInt("event");
		int len = bundle.getInt("progress");
		String num = bundle.getString("title");
		try {
			switch (event) {
			case 1:
				// 响应进度更新事件
				if (len == 100) {
					// At 100 the handler's thread pauses 100 ms before the bar is set.
					Thread.sleep(100);
				} else if (len == 0) {
					if (num.equals("结束")) {
						act.reStart();
					} else {
						act.updateTitle.setText("加载：" + num);
					}
				}
				act.updateProgress.setProgress(len);
				break;
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
