package com.jalvolio.NPT.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the per-app data use, table app_usage_history, read and written by Controller_AppLog.
 */
public class DB_AppLogHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "app_log.db";
	private static final int DATABASE_VERSION = 1;

	public DB_AppLogHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE app_usage_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, "
				+ "app_name TEXT, time TEXT, time_timestamp INTEGER, dl_bytes INTEGER, ul_bytes INTEGER, "
				+ "app_speed REAL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
