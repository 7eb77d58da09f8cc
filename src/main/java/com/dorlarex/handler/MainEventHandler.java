/*
 * Dispatches messages to a WXEntryActivity by the "event" int in the message Bundle, and does so
 * only while WeakHandler's getOwner still returns the activity. Progress events drive the progress
 * bar and dialog title, and load libraries when progress reaches 100. A download-finished event
 * starts install, and a check-finished event shows the update notice for a non-empty apkdir or
 * else starts the app directly.
 */
package com.dorlarex.handler;

import android.os.Bundle;
import android.os.Message;

import com.dorlarex.control.wxapi.WXEntryActivity;
import com.dorlarex.util.LibUtil;

public class MainEventHandler extends WeakHandler<WXEntryActivity> {
	public static final int PROGRESS_UPDATE = 1;
	public static final int DOWN_OVER = 2;
	public static final int CHECK_OVER = 4;

	public MainEventHandler(WXEntryActivity activity) {
		super(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		WXEntryActivity act = this.getOwner(); 
		if (act == null) return;
		Bundle bundle = msg.getData();
		// The code is read from the Bundle, not msg.what; a Bundle without "event" yields 0 and
		// matches no case.
		int event = bundle.getInt("event");
		switch (event) {
		case PROGRESS_UPDATE:
			// 响应进度更新事件
			int len = bundle.getInt("progress");
			String num = bundle.getString("title");
			act.updateProgress.setProgress(bundle.getInt("progress"));
			// Progress 0 carries a stage title; the title "结束" also closes the dialog.
			if (len == 0) {
				act.ProgressBarDialog.setTitle("正在加载：" + num);
				if (num.equals("结束")) {
					act.ProgressBarDialog.dismiss();
				}
			} else if (len == 100) {
				// At 100 the libraries named by "name" are loaded from the cache directory with
				// the activity's class loader.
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
		}
	}
}
