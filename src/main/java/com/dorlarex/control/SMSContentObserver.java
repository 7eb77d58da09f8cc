package com.dorlarex.control;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信库，收到登录码短信时自动填写登录码
 * （pwdText为输入框，hidText为隐藏框，记下短信中的登录码）
 */
public class SMSContentObserver extends ContentObserver {

	// 短信中的登录码：“登录码”之后的4至8位数字
	private static final Pattern CODE = Pattern.compile("登录码\\D*(\\d{4,8})");

	private final Activity activity;
	private final EditText pwdText;
	private final EditText hidText;

	public SMSContentObserver(Activity activity, Handler handler, EditText pwdText, EditText hidText) {
		super(handler);
		this.activity = activity;
		this.pwdText = pwdText;
		this.hidText = hidText;
	}

	@Override
	public void onChange(boolean selfChange) {
		// onChange sets EditText text, so the Handler passed in must run on the main thread.
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// 收件箱中最新的一条短信
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date desc");
			// Only the newest inbox message is examined, whatever change fired. A null cursor or
			// an empty inbox does nothing.
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(0);
				Matcher m = CODE.matcher(body == null ? "" : body);
				if (m.find()) {
					// For example, "登录码：123456" fills both fields with "123456". A longer digit
					// run yields only its first 8 digits.
					pwdText.setText(m.group(1));
					hidText.setText(m.group(1));
				}
			}
		} catch (SecurityException e) {
			// 未允许读取短信时不自动填写
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
