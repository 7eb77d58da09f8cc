/*
 * Stores pictures, tasks, messages with unread counts and picc_current JSON records in a local
 * SQLite database opened through PSQLiteHelper, and renders some of them as HTML or as JavaScript
 * object text. Every method opens a writable connection into the shared db field and closes it
 * before returning. The picture and task methods catch SQLException and IllegalStateException, log
 * them and return a default, while the message methods let errors through. Pictures and tasks move
 * through statuses: 0 pending, 3 handed out until redoTask resets it, 1 finished, and pictures
 * with 2 are deleted on fetch or by brushTask. A picture reaching status 1 has its
 * "%40pic_<cp_id>" token in pending tasks replaced by its cp_ids, and listTask hands out only
 * tasks with no token left.
 */
package com.dorlarex.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dorlarex.bean.IndexInfo;
import com.dorlarex.bean.MsgInfo;
import com.dorlarex.util.GTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientDao {
	/**
	 * Every method gets its writable connection from this helper.
	 */
	private final PSQLiteHelper helper;
	/**
	 * Each call overwrites this with a freshly opened connection and closes it at the end, so a
	 * method that calls another one, as TaskJson calls SendCur, must finish its own queries first.
	 */
	private SQLiteDatabase db;
	private String pwd = "PLACEHOLDER_PASSWORD";
	private static final String TAG = "ClientDao";
	
	/**
	 * Only builds the helper; no connection is opened until a method runs.
	 */
	public ClientDao(Context _context) {
		this.helper = new PSQLiteHelper(_context);
	}
	
	private static String escapeJs(String s){
		if(s==null){
			return String.valueOf(s);
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default:
				if(c<0x20||c=='\u2028'||c=='\u2029'){
					sb.append(String.format("\\u%04x", (int) c));
				}else{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces the token "%40pic_<cp_id>" in content by cp_ids, but not a longer id that starts
	 * with the same digits ("%40pic_12" is left in "%40pic_123").
	 */
	private static String replacePic(String content,String cp_id,String cp_ids){
		// quoteReplacement keeps $ or \ in cp_ids from being read as group references, and
		// String.valueOf turns a null cp_ids into the text null.
		return content.replaceAll(Pattern.quote("%40pic_"+cp_id)+"(?![0-9])",Matcher.quoteReplacement(String.valueOf(cp_ids)));
	}
	
	/**
	 * replacePic in every pending task whose content has the token; db must be open. In the LIKE
	 * pattern the leading "%%" is just a wildcard, so the token may appear anywhere in the content.
	 */
	private void replacePicInTasks(String cp_id,String cp_ids){
		Cursor cursor = this.db.rawQuery("select ct_id,ct_content from picc_task where ct_content like ? and ct_status=0",
				new String[]{"%%40pic_"+cp_id+"%"});
		while(cursor.moveToNext()){
			// The LIKE also matches longer ids (the pattern for 12 matches %40pic_123) and treats
			// _ as any character; replacePic leaves such tokens alone, so those rows are rewritten
			// with their content unchanged.
			this.db.execSQL("update picc_task set ct_content=? where ct_id=?",
					new Object[]{replacePic(cursor.getString(1),cp_id,cp_ids),cursor.getInt(0)});
		}
		cursor.close();
	}
	
	/**
	 * Stores a pending picture (status 0) and returns its row id: insert gives -1 when the row is
	 * rejected, and 0 is returned when opening or inserting throws.
	 */
	public long addPicture(byte[] pic,String cp_uuid,String cp_type){
		long rowid = 0;
		try {
			this.db = this.helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("cp_pic", pic);
			cv.put("cp_status", 0);
			cv.put("cp_uuid", cp_uuid);
			cv.put("cp_type", cp_type);
			cv.put("cp_date", GTime.getTime(7));
			rowid = this.db.insert("picc_pic", null, cv);
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		return rowid;
	}
	
	/**
	 * Deletes the picture row whatever its status; failures are only logged.
	 */
	public void delPicture(String cp_id){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("delete from picc_pic where cp_id=?",new Object[]{cp_id});
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		return;
	}
	
	/**
	 * Returns the picture under the keys data, date and type, or an empty map when no row matches
	 * or the query fails. With dlt set the row is deleted afterwards, but only if its status is 2,
	 * so pending or uploaded pictures survive the read.
	 */
	public HashMap getPicture(String cp_id,boolean dlt){
		HashMap map  = new HashMap();
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select cp_pic,cp_date,cp_type from picc_pic where cp_id=?";
			Cursor cursor = this.db.rawQuery(sql, new String[]{cp_id});
	    	if(cursor.moveToNext()){
	    		byte[] cp_pic = cursor.getBlob(cursor.getColumnIndexOrThrow("cp_pic"));
	    		String cp_date = cursor.getString(cursor.getColumnIndex("cp_date"));
	    		String cp_type = cursor.getString(cursor.getColumnIndex("cp_type"));
	    		map.put("data", cp_pic);
	    		map.put("date", cp_date);
	    		map.put("type", cp_type);
	    	}
	    	cursor.close();
	    	if(dlt){
	    		this.db.execSQL("delete from picc_pic where cp_id=? and cp_status=2",new Object[]{cp_id});
	    	}
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		return map;
	}
	
	/**
	 * With a cp_uuid, returns at most 9 pending pictures of that uuid: location pictures (type
	 * starting with location:) when isNav is false, the others when it is true. With a null or
	 * empty cp_uuid, returns every pending non-location picture and sets each one to status 3
	 * while the cursor is read, so later calls skip it until redoTask. Rows come in cp_id order.
	 */
	public synchronized List<HashMap> listPicture(String cp_uuid,boolean isNav){ 
    	List<HashMap> list = new ArrayList<HashMap>();
    	byte[] cp_pic;
    	String cp_date;
    	String cp_uuidn;
    	String cp_type;
    	int rowNum =0;
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select * from picc_pic where cp_status=0 ";
			String[] args = null;
			if(cp_uuid!=null&&!cp_uuid.equals("")){
				sql += " and cp_uuid=?";
				args = new String[]{cp_uuid};
				if(!isNav){
					sql += " and cp_type like 'location:%'";
				}else{
					sql += " and cp_type not like 'location:%'";
				}
			}else{
				sql += " and cp_type not like 'location:%'";
			}
			sql += " order by cp_id";
			
	    	Cursor cursor = this.db.rawQuery(sql, args);
	    	while(cursor.moveToNext()){
	    		HashMap map  = new HashMap();
	    		int cp_id = cursor.getInt(cursor.getColumnIndexOrThrow("cp_id"));
	    		cp_pic = cursor.getBlob(cursor.getColumnIndex("cp_pic"));
	    		cp_uuidn = cursor.getString(cursor.getColumnIndex("cp_uuid"));
	    		cp_date = cursor.getString(cursor.getColumnIndex("cp_date"));
	    		cp_type = cursor.getString(cursor.getColumnIndex("cp_type"));
	    		map.put("cp_pic", cp_pic);
	    		map.put("cp_id", cp_id);
	    		map.put("cp_uuid", cp_uuidn);
	    		map.put("cp_type", cp_type);
	    		map.put("cp_date", cp_date);
	    		if(cp_uuid==null||cp_uuid.equals("")){
	    			this.db.execSQL("update picc_pic set cp_status=? where cp_id=?",new Object[]{"3",cp_id});
	    		}
	    		list.add(map);
	    		rowNum++;
	    		// The count is checked after the add, so the ninth row is still returned before
	    		// the loop stops; the branch that sets status 3 has no cap.
	    		if(cp_uuid!=null&&!cp_uuid.equals("")&&rowNum>=9){
	    			break;
	    		}
	    	}
	    	cursor.close();
			this.db.close();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
    	return list; 
    }
	
	/**
	 * The first argument is bound to cp_uuid, not to cp_id, so this returns the pending pictures
	 * of that uuid whose type equals cp_type exactly, each as its cp_id plus the image as Base64
	 * text, which the DEFAULT flag wraps into lines. A null argument is bound as the text null.
	 */
	public synchronized List<HashMap> listPicture(String cp_id,String cp_type){ 
    	List<HashMap> list = new ArrayList<HashMap>();
    	byte[] cp_pic;
    	int rowNum =0;
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select * from picc_pic where cp_status=0 ";
			sql += " and cp_uuid=? and cp_type = ?";
			sql += " and cp_status=0";
			sql += " order by cp_id";
	    	Cursor cursor = this.db.rawQuery(sql, new String[]{String.valueOf(cp_id),String.valueOf(cp_type)});
	    	while(cursor.moveToNext()){
	    		HashMap map  = new HashMap();
	    		int id = cursor.getInt(cursor.getColumnIndexOrThrow("cp_id"));
	    		cp_pic = cursor.getBlob(cursor.getColumnIndex("cp_pic"));
	    		map.put("cp_id", id);
	    		map.put("cp_pic", Base64.encodeToString(cp_pic, Base64.DEFAULT));
	    		list.add(map);
	    		rowNum++;
	    	}
	    	cursor.close();
			this.db.close();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
    	return list; 
    }
	
	/**
	 * Sets the picture's type, and its image too when cp_pic is non-null, then deletes the 本地-
	 * placeholder task of cp_uuid; cp_uuid is used only for that delete.
	 */
	public void selectPicture(String cp_uuid,String cp_id,String cp_type,byte[] cp_pic){
		try {
			this.db = this.helper.getWritableDatabase();
			if(cp_pic!=null){
				this.db.execSQL("update picc_pic set cp_type=?,cp_pic=? where cp_id=?",new Object[]{cp_type,cp_pic,cp_id});
			}else{
				this.db.execSQL("update picc_pic set cp_type=? where cp_id=?",new Object[]{cp_type,cp_id});
			}
			this.db.execSQL("delete from picc_task where ct_content=? ",new Object[]{"本地-"+cp_uuid});
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
		
	/**
	 * cp_status must be non-null, since equals is called on it after the update.
	 */
	public void updatePicture(String cp_id,String cp_status,String cp_ids){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("update picc_pic set cp_status=?,cp_ids=? where cp_id=?",new Object[]{cp_status,cp_ids,cp_id});
			// Status "1" means uploaded. Pending task contents have the "%40pic_<id>" token
			// replaced by cp_ids.
			if(cp_status.equals("1")){
				replacePicInTasks(cp_id,cp_ids);
			}
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Queues content as a pending task (status 0) and returns its row id, or 0 when the database
	 * call throws. A task whose content still holds a %40pic_ token is held back by listTask until
	 * updatePicture or brushTask replaces the token.
	 */
	public long addTask(String content){
		long rowid = 0;
		try {
			this.db = this.helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ct_content", content);
			cv.put("ct_status", 0);
			cv.put("ct_date", GTime.getTime(6));
			rowid = this.db.insert("picc_task", null, cv);
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		return rowid;
	}
	
	/**
	 * Status 1 marks the task finished, so brushTask deletes it and getUnreadTask stops counting
	 * it.
	 */
	public void updateTask(int ct_id,String ct_status){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("update picc_task set ct_status=? where ct_id=?",new Object[]{ct_status,ct_id});
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Puts every picture and task with status 3 back to pending, so the next listTask and the
	 * listPicture call without a uuid return them again.
	 */
	public void redoTask(){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("update picc_pic set cp_status=0 where cp_status=3");
			this.db.execSQL("update picc_task set ct_status=0 where ct_status=3");
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Returns pending tasks that have no %40pic_ token left and are not 本地- placeholders. Each
	 * returned task is set to status 3 while the cursor is read, so a later call does not return
	 * it again until redoTask.
	 */
	public synchronized List<HashMap> listTask(){
		List<HashMap> list = new ArrayList<HashMap>();
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select * from picc_task where ct_content not like '%%40pic_%' and ct_status=0 and ct_content not like '本地-%'";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	while(cursor.moveToNext()){
	    		HashMap map  = new HashMap();
	    		int ct_id = cursor.getInt(cursor.getColumnIndexOrThrow("ct_id"));
	    		String ct_content = cursor.getString(cursor.getColumnIndexOrThrow("ct_content"));
	    		map.put("ct_id", ct_id);
	    		map.put("ct_content", ct_content);
	    		this.db.execSQL("update picc_task set ct_status=? where ct_id=?",new Object[]{"3",ct_id});
	    		list.add(map);
	    	}
	    	cursor.close();
	    	this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
    	return list; 
	}
	
	/**
	 * Renders every 本地- placeholder task, newest first and whatever its status, as an HTML row
	 * with its date, its uuid and a button that passes the uuid to TakePic. The outer div is
	 * closed after the try, so no rows or a failure yield <div></div>.
	 */
	public synchronized String TaskHtml(){
		StringBuffer value = new StringBuffer("<div>");
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select * from picc_task where ct_content like '本地-%' order by ct_id desc";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	while(cursor.moveToNext()){
	    		String ct_content = cursor.getString(cursor.getColumnIndexOrThrow("ct_content")).replace("本地-", "");
	    		value.append("<div class='d_row'>");
	    		value.append("<span><font>日期：</font>").append(GTime.FormatTime("", "", cursor.getString(cursor.getColumnIndexOrThrow("ct_date")))).append("</span>");
	    		value.append("<span><font>编号：</font>").append(TextUtils.htmlEncode(ct_content)).append("</span>");
	    		// escapeJs runs before htmlEncode because the browser decodes the attribute before
	    		// it runs the script: content a"b becomes a\"b, then a\&quot;b in the page, which
	    		// the script reads as a"b.
	    		value.append("<button type='button' onclick='javascript:TakePic(\""+TextUtils.htmlEncode(escapeJs(ct_content))+"\")'>拍照/查看</button>");
	    		value.append("</div>");
	    	}
	    	cursor.close();
	    	this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		value.append("</div>");
    	return value.toString(); 
	}
	
	/**
	 * Lists every task whose status is not 1 as a JavaScript object literal with display, date and
	 * url, where url is the content with any 本地- prefix removed. The text is single-quoted, for
	 * example {'totalSize':1,'list':[{display:'none',date:'<ct_date>',url:'abc'}]}, which strict
	 * JSON parsers reject.
	 */
	public synchronized String TaskJson(){
		int rowNum = 0;
		StringBuffer value = new StringBuffer("[");
		List<String> empty = new ArrayList<String>();
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select * from picc_task where ct_status!='1'";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	while(cursor.moveToNext()){
	    		String ct_content = cursor.getString(cursor.getColumnIndexOrThrow("ct_content"));
	    		String display = "none";
	    		// A local placeholder is shown only if its uuid already has a pending location
	    		// picture. Otherwise its uuid goes to SendCur once the loop is done (SendCur closes
	    		// the database), which removes the placeholder.
	    		if(ct_content.startsWith("本地-")){
	    			ct_content = ct_content.replace("本地-", "");
	    			String sql1 = "select * from picc_pic where cp_status=0 and cp_uuid=? and cp_type like 'location:%'";
	    	    	Cursor cursor_pic = this.db.rawQuery(sql1, new String[]{ct_content});
	    	    	if(cursor_pic.moveToNext()){
	    	    		//有位置数据时才显示
	    	    		display = "";
	    	    	}else{
	    	    		//删除空本地任务
	    	    		empty.add(ct_content);
	    	    	}//未获取到位置信息暂时不显示任务
	    	    	cursor_pic.close();
	    		}
	    		if(display.equals("")||!ct_content.startsWith("本地-")){
	    			// rowNum counts the appended entries, so it decides the separating comma and
	    			// becomes totalSize.
	    			if(rowNum>0){
		    			value.append(",");
		    		}
		    		value.append("{");
		    		value.append("display:'").append(display).append("',");
		    		value.append("date:'").append(escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("ct_date")))).append("',");
		    		value.append("url:'").append(escapeJs(ct_content)).append("'");
		    		value.append("}");
		    		rowNum++;
	    		}
	    	}
	    	cursor.close();
	    	this.db.close();
	    	for(String uuid : empty){
	    		SendCur(uuid);
	    	}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		value.append("]");
    	return "{'totalSize':"+rowNum+",'list':"+value.toString()+"}";
	}
	
	/**
	 * Rewrites pending tasks for every uploaded picture, then deletes pictures and tasks dated on
	 * or before the cutoff from GTime.DifferenceTime, pictures with status 2 and finished tasks.
	 */
	public void brushTask(){
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select count(*) from picc_task where ct_content like '%%40pic_%' and ct_status=0";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	// count(*) always yields exactly one row, so this body runs once even when no task
	    	// holds a token; the count itself is never read.
	    	while(cursor.moveToNext()){
	    		Cursor cursor1 = this.db.rawQuery("select * from picc_pic where cp_status=1", null);
	    		while(cursor1.moveToNext()){
	    			replacePicInTasks(cursor1.getString(cursor1.getColumnIndexOrThrow("cp_id")),
	    					cursor1.getString(cursor1.getColumnIndexOrThrow("cp_ids")));
	    		}
	    		cursor1.close();
	    	}
	    	cursor.close();
	    	// The cutoff is compared as text, so only dates in the same sortable format as the
	    	// cutoff are pruned correctly.
	    	this.db.execSQL("delete from picc_pic where cp_date<='"+GTime.DifferenceTime("", "", 3, -10, 5)+"' ;");
	    	this.db.execSQL("delete from picc_pic where cp_status=2");
	    	this.db.execSQL("delete from picc_task where ct_status=1");
	    	this.db.execSQL("delete from picc_task where ct_date<='"+GTime.DifferenceTime("", "", 3, -10, 5)+"' ;");
	    	this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Applies replacePic to the given text for each uploaded picture without writing anything:
	 * %40pic_7 becomes the cp_ids of picture 7. If a query fails, the text comes back with the
	 * replacements made so far.
	 */
	public String brushTask(String json){
		String value = json;
		try {
			this.db = this.helper.getWritableDatabase();
    		Cursor cursor1 = this.db.rawQuery("select * from picc_pic where cp_status=1", null);
    		while(cursor1.moveToNext()){
    			value = replacePic(value,cursor1.getString(cursor1.getColumnIndexOrThrow("cp_id")), cursor1.getString(cursor1.getColumnIndexOrThrow("cp_ids")));
    		}
    		cursor1.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
    	return value;
	}

	/**
	 * Overwrites the stored message that has the same cm_id, using the ContentValues the builder
	 * makes from msg.
	 */
	public void updateMsg(MsgInfo msg){
		this.db = this.helper.getWritableDatabase();
		ContentValues values = new MsgInfoDatabaseBuilder().deconstruct(msg);
		String[] args = new String[] { msg.getCm_id()+"" };
		this.db.update("picc_msg",values, "cm_id=?", args);
		this.db.close();
	}
	
	/**
	 * Returns the message with cm_id, built with the given layoutID, or null when there is none.
	 */
	public MsgInfo getMsg(int cm_id,int layoutID){
		MsgInfo info = null;
		this.db = this.helper.getWritableDatabase();
    	String sql = "select cm_id,cm_from,cm_to,cm_msg,cm_date,cm_status,cm_group,ct_id,taskid from picc_msg where cm_id= ?";
    	Cursor cursor = this.db.rawQuery(sql,new String[]{String.valueOf(cm_id)});
    	if(cursor.moveToNext()){
    		info = new MsgInfo(cursor.getInt(cursor.getColumnIndexOrThrow("cm_id")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("cm_group")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("cm_from")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("cm_to")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("cm_msg")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("cm_date")),
	    	 		cursor.getInt(cursor.getColumnIndexOrThrow("cm_status")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("ct_id")),
	    	 		cursor.getString(cursor.getColumnIndexOrThrow("taskid")),layoutID);
    	}
    	cursor.close();
    	this.db.close();
    	return info;
	}
	
	/**
	 * Inserts the message, writes the new id back into msg and returns it (-1 if the insert is
	 * rejected). For a message with status 0, the group's picc_index entry is moved to the new
	 * message and its count goes up by one.
	 */
	public int addMsg(MsgInfo msg){
		long id = 0;
		this.db = this.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("cm_group", msg.getCm_group());
		cv.put("cm_from", msg.getCm_from());
		cv.put("cm_to", msg.getCm_to());
		cv.put("cm_date", msg.getCm_date());
		cv.put("cm_msg", msg.getCm_msg());
		cv.put("cm_status", msg.getCm_status());
		cv.put("ct_id", msg.getCt_id());
		cv.put("taskid", msg.getTaskid());
		id = this.db.insert("picc_msg", null, cv);
		msg.setCm_id((int) id);
		if(msg.getCm_status()==0){
			// The index row is found through the message it points at. Group 0 also matches
			// cm_from, so each sender keeps its own entry there; cm_group must be numeric or
			// parseInt throws.
			String sql = "select a.* from picc_index a,picc_msg b where a.cm_id=b.cm_id and cm_group=?";
			String[] args = new String[]{String.valueOf(msg.getCm_group())};
			if(Integer.parseInt(msg.getCm_group())==0){
				sql += " and cm_from=?";
				args = new String[]{String.valueOf(msg.getCm_group()),String.valueOf(msg.getCm_from())};
			}
			Cursor cursor = this.db.rawQuery(sql,args);
			int unread = 0;
			// Only the first matching row is used. For example, group 5 indexed at message 40 with
			// unread 2: adding message 41 deletes that row and inserts (41, 3). With no row yet,
			// unread goes from 0 to 1.
			if(cursor.moveToNext()){
				IndexInfo info = new IndexInfo(cursor.getInt(cursor.getColumnIndexOrThrow("cm_id")),cursor.getInt(cursor.getColumnIndexOrThrow("unread")));
				unread = info.getUnread();
				this.db.execSQL("delete from picc_index where cm_id=?", new Object[]{info.getCm_id()});
			}
			cursor.close();
			unread++;
			sql = "insert into picc_index(cm_id,unread) values(?,?)";
			this.db.execSQL(sql,new Object[]{msg.getCm_id(),unread});
		}
		this.db.close();
		return (int) id;
	}

	/**
	 * The second argument is matched against cm_group. Returns that group's messages newest first
	 * in the same single-quoted form as TaskJson, then sets the group's messages from userId to
	 * status 1 and zeroes the unread count of the group's index entry.
	 */
	public String listMsg(String userId, String cm_id) {
		int rowNum = 0;
		int m_id = 0;
		this.db = this.helper.getWritableDatabase();
    	String sql = "select cm_id,cm_from,cm_to,cm_msg,cm_date,cm_status,cm_group,ct_id,taskid from picc_msg where cm_group=?  order by cm_id desc ";
    	String[] args = {cm_id};
    	Cursor cursor = this.db.rawQuery(sql,args);
    	StringBuffer value = new StringBuffer("[");
    	while(cursor.moveToNext()){
    		// m_id is the group's highest cm_id; the reset below reaches the index entry only when
    		// the entry points at that message, as addMsg leaves it after inserting one with
    		// status 0. An empty group leaves m_id at 0.
    		if(m_id==0){
    			m_id = cursor.getInt(cursor.getColumnIndexOrThrow("cm_id"));
    		}
    		if(rowNum>0){
    			value.append(",");
    		}
    		value.append("{");
    		value.append("cm_id:"+"'"+cursor.getInt(cursor.getColumnIndexOrThrow("cm_id"))+"',");
    		value.append("cm_group:"+"'"+escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("cm_group")))+"',");
    		value.append("cm_date:"+"'"+escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("cm_date")))+"',");
    		value.append("cm_msg:"+"'"+escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("cm_msg")))+"',");
    		value.append("ct_id:"+"'"+escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("ct_id")))+"',");
    		value.append("display:"+"'"+(cursor.getString(cursor.getColumnIndexOrThrow("ct_id")).equals("0")?"none":"")+"',");
    		value.append("taskid:"+"'"+escapeJs(cursor.getString(cursor.getColumnIndexOrThrow("taskid")))+"'");
    		value.append("}");
    		rowNum++;
    	}
    	value.append("]");
    	
    	ContentValues cv = new ContentValues();
    	cv.put("cm_status", "1");
    	this.db.update("picc_msg", cv, "cm_from=? and cm_group=?", new String[]{userId,cm_id});
    	
    	cv = new ContentValues();
    	cv.put("unread", "0");
    	this.db.update("picc_index", cv, "cm_id=? ", new String[]{m_id+""});
    	cursor.close();
    	this.db.close();
    	return "{'totalSize':"+rowNum+",'list':"+value.toString()+"}";
	}
	
	/**
	 * Sums unread over all index entries; on any exception it logs and returns 0.
	 */
	public int getUnread(){
		int num = 0;
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select sum(unread) from picc_index";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	if(cursor.moveToNext()){
	    		num = cursor.getInt(0);
	    	}
	    	cursor.close();
	    	this.db.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
    	return num; 
	}

	public  int getUnreadTask(){
		int num = 0;
		try {
			this.db = this.helper.getWritableDatabase();
			String sql = "select count(ct_id) from picc_task where ct_status!='1'";
	    	Cursor cursor = this.db.rawQuery(sql, null);
	    	if(cursor.moveToNext()){
	    		num = cursor.getInt(0);
	    	}
	    	cursor.close();
	    	this.db.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return num;
	}
	
	/**
	 * Status 2 is the only one SendCur deletes, and it keeps the row out of GetCur's status
	 * update.
	 */
	public void SaveCur(String cc_uuid, String cc_json){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("update picc_current set cc_json=?,cc_status='2' where cc_uuid=?",new Object[]{cc_json,cc_uuid});
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Returns cc_uuid#@#cc_json of the status 1 record for ct_id, or creates a record with a
	 * random UUID and returns uuid#@#. For ct_id 0 the lookup is skipped, so each call creates a
	 * new record.
	 */
	public String GetCur(String ct_id, String cc_uuid){
		String value = "";
		try {
			this.db = this.helper.getWritableDatabase();
			if(!ct_id.equals("0")){
				if(!cc_uuid.equals("")){
					// Makes cc_uuid the only record with status 1 among rows with status 0 or 1,
					// across all ct_id values; rows with status 2 keep it.
					this.db.execSQL("update picc_current set cc_status=(case when cc_uuid=? then '1' else '0' end) where cc_status in('1','0') ",new Object[]{cc_uuid});
				}
				String sql = "select cc_json,cc_uuid from picc_current where ct_id=? and cc_status='1'";
		    	Cursor cursor = db.rawQuery(sql,new String[]{ct_id});
		    	if(cursor.moveToNext()){
		    		value += cursor.getString(cursor.getColumnIndexOrThrow("cc_uuid"))+"#@#";
		    		String cc_json = cursor.getString(cursor.getColumnIndexOrThrow("cc_json"));
		    		if(cc_json!=null){
		    			value += cc_json;
		    		}
		    	}
		    	cursor.close();
			}
	    	if(value.equals("")){
	    		String uuid = UUID.randomUUID().toString();
	    		ContentValues cv = new ContentValues();
		    	cv.put("cc_uuid", uuid);
		    	cv.put("ct_id", ct_id);
		    	// A new record starts at status 1 only for ct_id 0; for other ids it starts at 0
		    	// and is found later only after a call passes its uuid.
		    	if(ct_id.equals("0")){
		    		cv.put("cc_status", "1");
		    	}else{
		    		cv.put("cc_status", "0");
		    	}
		    	db.insert("picc_current", null, cv);
	    		value = uuid+"#@#";
	    		// Each new record gets a matching 本地- placeholder task, which TaskHtml and
	    		// TaskJson list and SendCur or selectPicture delete.
	    		ContentValues cv_task = new ContentValues();
	    		cv_task.put("ct_content", "本地-"+uuid);
				cv_task.put("ct_status", 0);
				cv_task.put("ct_date", GTime.getTime(6));
				db.insert("picc_task", null, cv_task);
	    	}
	    	this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
		return value;
	}
	
	/**
	 * Deletes the record for cc_uuid only when its status is 2, but deletes the tasks whose
	 * content is the bare uuid or its 本地- placeholder in any case.
	 */
	public void SendCur(String cc_uuid){
		try {
			this.db = this.helper.getWritableDatabase();
			this.db.execSQL("delete from picc_current where cc_uuid=? and cc_status='2'",new Object[]{cc_uuid});
			this.db.execSQL("delete from picc_task where ct_content=? ",new Object[]{cc_uuid});
			this.db.execSQL("delete from picc_task where ct_content=? ",new Object[]{"本地-"+cc_uuid});
			this.db.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
