/*
 * Maps a Cursor row to a bean of type T and a bean back to ContentValues.
 */
package com.dorlarex.db.itf;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DatabaseBuilder<T>{
	
	public abstract T build(Cursor cursor);

	public abstract ContentValues deconstruct(T bean);
}
