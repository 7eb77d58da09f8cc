/*
 * Creates and upgrades the local SQLite database "pclient.db" at schema version 4 through
 * SQLiteOpenHelper. Both onCreate and every upgrade path go through CreateTable, which runs only
 * CREATE TABLE IF NOT EXISTS statements, so it can be called again and again and will only add
 * tables that are missing. Upgrades drop and rebuild picc_msg and/or picc_pic, which loses their
 * rows, while picc_task, picc_index and picc_current keep their data.
 */
package com.dorlarex.db.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PSQLiteHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "pclient.db";

	/**
	 * When the stored version is lower than this, SQLiteOpenHelper calls onUpgrade with it; a
	 * stored 4, or any value outside 1–3, matches no case there.
	 */
	private static final int VERSION = 4;

	public PSQLiteHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateTable(db);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step falls through to the later ones, so an old version gets every step after it.
		switch (oldVersion) {
		case 1:
			// Creates the tables version 1 lacks, so that the steps below find them to drop.
			CreateTable(db);
		case 2:
			// The drop is needed because IF NOT EXISTS would otherwise keep the old column layout;
			// from oldVersion 2 this runs drop picc_msg, create all, drop picc_pic, create all.
			db.execSQL("drop table picc_msg;");
			CreateTable(db);	
		case 3:
			db.execSQL("drop table picc_pic;");
			CreateTable(db);	
			// From oldVersion 3 only picc_pic is rebuilt.
			break;
		}
	}
 
	/**
	 * 创建数据库表
	 */
	private void CreateTable(SQLiteDatabase db) {
		// The array length sets how many statements the final loop runs, so it must match the
		// number of tables built below.
		String[] sql = new String[5];
		
		int i = 0;
		sql[i] = "CREATE TABLE IF NOT EXISTS picc_pic";
		sql[i] += "(cp_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		// Image bytes are stored inline in the row and may not be null.
		sql[i] += "cp_pic blob not null,";
		sql[i] += "cp_uuid VARCHAR,";
		sql[i] += "cp_type VARCHAR,";
		sql[i] += "cp_ids INTEGER,";
		sql[i] += "cp_date VARCHAR,";
		sql[i++] += "cp_status INTEGER);";

		sql[i] = "CREATE TABLE IF NOT EXISTS picc_task";
		sql[i] += "(ct_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		sql[i] += "ct_content VARCHAR,";
		sql[i] += "ct_date VARCHAR,";
		sql[i++] += "ct_status INTEGER);";
		
		sql[i] = "CREATE TABLE IF NOT EXISTS picc_msg";
		sql[i] += "(cm_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		sql[i] += " cm_group VARCHAR,";
		sql[i] += " cm_to VARCHAR,";
		sql[i] += " cm_from VARCHAR,";
		sql[i] += " cm_date VARCHAR,";
		sql[i] += " cm_msg VARCHAR,";
		sql[i] += " ct_id VARCHAR,";
		sql[i] += " taskid VARCHAR,";
		sql[i++] += " cm_status INTEGER);";
		
		sql[i] = "CREATE TABLE IF NOT EXISTS picc_index";
		// No key is declared here, so several rows may share one cm_id.
		sql[i] += "(cm_id INTEGER,";
		sql[i++] += " unread INTEGER);";
		
		sql[i] = "CREATE TABLE IF NOT EXISTS picc_current";
		sql[i] += "(cc_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		sql[i] += "cc_uuid VARCHAR,";
		sql[i] += "ct_id INTEGER,";
		sql[i] += "cc_json VARCHAR,";
		sql[i++] += "cc_status INTEGER);";
		
		for (i = 0;i< sql.length;i++)
			db.execSQL(sql[i]);
	}
}
