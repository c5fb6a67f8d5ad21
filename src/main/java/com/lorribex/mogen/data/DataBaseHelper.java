/*
 * Opens mogen.db at schema version 1 and creates the reader_shujia shelf table the first time the
 * database is created. query and execSQL pass SQL with ? placeholders straight to SQLite, so the
 * order of args must match the placeholders. Each call opens the database through
 * getReadableDatabase or getWritableDatabase.
 */
package com.lorribex.mogen.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地书架数据库
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context) {
		super(context, "mogen.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 书架：列的顺序即游标读取的序号
		db.execSQL("create table reader_shujia(id integer primary key autoincrement, name text, bookid text, iconpath text, type text, mark text, last text, chapter text, percent text, pagenum text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String sql, String[] args) {
		// Returns the raw cursor; the caller owns it and must close it.
		return getReadableDatabase().rawQuery(sql, args);
	}

	public void execSQL(String sql, Object[] args) {
		getWritableDatabase().execSQL(sql, args);
	}

	public void deleteAll(String table) {
		// Removes every row but keeps the table, and AUTOINCREMENT ids keep counting up from the
		// old maximum.
		getWritableDatabase().delete(table, null, null);
	}
}
