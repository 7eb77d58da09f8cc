/*
 * Routes messages to a weakly held WXEntryActivity by the Bundle's "event" int. Progress,
 * download-finished and update-check events are handled the same way MainEventHandler handles
 * them. JS_BACK passes the "success" int and "result" string to doJsCallback, and BACK_TASK
 * refreshes the unread count through updateUnread.
 */
package com.dorlarex.handler;

import android.os.Bundle;
import android.os.Message;

import com.dorlarex.control.wxapi.WXEntryActivity;
import com.dorlarex.util.LibUtil;

public class WXEntryEventHandler extends WeakHandler<WXEntryActivity> {
	public static final int PROGRESS_UPDATE = 1;
	public static final int DOWN_OVER = 2;
	public static final int CHECK_OVER = 4;
	public static final int JS_BACK = 5;
	public static final int BACK_TASK = 6;

	public WXEntryEventHandler(WXEntryActivity activity) {
		super(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		WXEntryActivity act = this.getOwner(); 
		if (act == null) return;
		Bundle bundle = msg.getData();
		int event = bundle.getInt("event");
		switch (event) {
		case PROGRESS_UPDATE:
			// 响应进度更新事件
			int len = bundle.getInt("progress");
			String num = bundle.getString("title");
			act.updateProgress.setProgress(bundle.getInt("progress"));
			if (len == 0) {
				act.ProgressBarDialog.setTitle("正在加载：" + num);
				if (num.equals("结束")) {
					act.ProgressBarDialog.dismiss();
				}
			} else if (len == 100 && !bundle.getString("name").equals("")) {
				LibUtil.loadLibs(act.getCacheDir(), act.getClassLoader(),
						bundle.getString("name"));
			}
			break;
		case DOWN_OVER:
			// 打开安装包对话框
			act.install();
			break;
		case CHECK_OVER:
			// 响应检查更新事件
			if (!act.apkdir.equals(""))
				act.showNoticeDialog(act.apkdir);
			else
				act.startMe();
			break;
		case JS_BACK:
			// A missing "success" key reads as 0.
			int success = bundle.getInt("success");
			String result = bundle.getString("result");
			act.doJsCallback(success, result);
			break;
		case BACK_TASK:
			act.updateUnread();
			break;
		}
	}
}
