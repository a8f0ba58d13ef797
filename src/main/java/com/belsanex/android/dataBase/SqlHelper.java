/*
 * Opens the app's local SQLite database, whose single-column Fcm table of token text is created
 * the first time it is opened. Callers supply their own SQL, either to read rows through a cursor
 * or to run a write with one bound token value.
 */
package com.belsanex.android.dataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "belsanex.db";
	private static final int DATABASE_VERSION = 1;

	public SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Fcm (FcmToken TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor SqlQueryEx(String sql) {
		return getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * The token is bound to the first ? placeholder in sql, so the statement must contain exactly
	 * one.
	 */
	public void insertDataInFCMTable(String sql, String token) {
		getWritableDatabase().execSQL(sql, new Object[]{token});
	}
}
