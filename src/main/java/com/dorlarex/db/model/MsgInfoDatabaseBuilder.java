package com.dorlarex.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorlarex.bean.MsgInfo;
import com.dorlarex.db.itf.DatabaseBuilder;

/**
 * picc_msg 行与 MsgInfo 的转换
 */
public class MsgInfoDatabaseBuilder extends DatabaseBuilder<MsgInfo> {

	@Override
	public MsgInfo build(Cursor cursor) {
		// Columns are looked up by name, so a missing column throws instead of reading the wrong
		// one. The last argument is always 0, and deconstruct writes no column for it.
		return new MsgInfo(cursor.getInt(cursor.getColumnIndexOrThrow("cm_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("cm_group")),
				cursor.getString(cursor.getColumnIndexOrThrow("cm_from")),
				cursor.getString(cursor.getColumnIndexOrThrow("cm_to")),
				cursor.getString(cursor.getColumnIndexOrThrow("cm_msg")),
				cursor.getString(cursor.getColumnIndexOrThrow("cm_date")),
				cursor.getInt(cursor.getColumnIndexOrThrow("cm_status")),
				cursor.getString(cursor.getColumnIndexOrThrow("ct_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("taskid")), 0);
	}

	@Override
	public ContentValues deconstruct(MsgInfo msg) {
		ContentValues cv = new ContentValues();
		// The column names must match those read in build. cm_id is written as well, so the row
		// keeps the message's own id.
		cv.put("cm_id", msg.getCm_id());
		cv.put("cm_group", msg.getCm_group());
		cv.put("cm_from", msg.getCm_from());
		cv.put("cm_to", msg.getCm_to());
		cv.put("cm_date", msg.getCm_date());
		cv.put("cm_msg", msg.getCm_msg());
		cv.put("cm_status", msg.getCm_status());
		cv.put("ct_id", msg.getCt_id());
		cv.put("taskid", msg.getTaskid());
		return cv;
	}
}
