package com.jalvolio.NPT.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the reported problems, table report_history, read and written by ControllerReports.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "reports.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE report_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, problem_id TEXT, "
				+ "problem_date TEXT, problem_status TEXT, problem_resolution_date TEXT, problem_close_date TEXT, "
				+ "problem_remark TEXT, problem_param INTEGER, problem_type TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
