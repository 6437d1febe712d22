/*
 * Stores and reads problem reports in the report_history table of the database that DBHelper
 * opens. open() must be called before any insert or query, because every method uses the database
 * it sets, and close() releases it. Reports are saved with a "Submitted" status and the current
 * date. They can be read back as list entries, as a seven-value detail array for one row id, or as
 * a JSON array of all problem IDs.
 */
package com.jalvolio.NPT.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvolio.NPT.common.DBHelper;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.M_Report_History;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

public class ControllerReports {

	private DBHelper dbHelper;

	private static final String TABLE_NAME = "report_history";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PROBLEM_ID = "problem_id";
	private static final String COLUMN_PROBLEM_DATE = "problem_date";
	private static final String COLUMN_PROBLEM_STATUS = "problem_status";
	private static final String COLUMN_PROBLEM_RESOLUTION_DATE = "problem_resolution_date";
	private static final String COLUMN_PROBLEM_CLOSE_DATE = "problem_close_date";
	private static final String COLUMN_PROBLEM_REMARKS = "problem_remark";
	private static final String COLUMN_PROBLEM_PARAM = "problem_param";
	private static final String COLUMN_PROBLEM_TYPE = "problem_type";
	/**
	 * Null until open() runs, so calling close() or any query before open() throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;

	private static final String TAG = "DBController";

	public ControllerReports(Context c) {
		dbHelper = new DBHelper(c);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		database.close();
	}

	/**
	 * Resolution date, close date and remarks are left out of the insert.
	 */
	public void saveReportID(String review_id, String prob_type, int prob_param) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROBLEM_ID, review_id);
		values.put(COLUMN_PROBLEM_DATE, Utils.getDate(System.currentTimeMillis()));
		values.put(COLUMN_PROBLEM_TYPE, prob_type);
		values.put(COLUMN_PROBLEM_PARAM, prob_param);
		values.put(COLUMN_PROBLEM_STATUS, "Submitted");
		database.insert(TABLE_NAME, null, values);
		Log.i(TAG, "saved review ID " + review_id + "prob_type: " + prob_type + " param: " + prob_param);
	}

	/**
	 * Reads every row with no filter or sort; an empty table gives an empty list. The row's _id is
	 * passed first to the model, ahead of the problem ID, date and status.
	 */
	public ArrayList<M_Report_History> getProblemIDDateStatusValues() {
		ArrayList<M_Report_History> data = new ArrayList<M_Report_History>();
		Cursor cursor = database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_PROBLEM_ID, COLUMN_PROBLEM_DATE,
				COLUMN_PROBLEM_STATUS }, null, null, null, null, null);
		int column_id_index = cursor.getColumnIndex(COLUMN_ID);
		int column_problem_index = cursor.getColumnIndex(COLUMN_PROBLEM_ID);
		int column_problem_date_index = cursor.getColumnIndex(COLUMN_PROBLEM_DATE);
		int column_probelm_status_index = cursor.getColumnIndex(COLUMN_PROBLEM_STATUS);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			String id = cursor.getString(column_id_index);
			String index = cursor.getString(column_problem_index);
			String date = cursor.getString(column_problem_date_index);
			String status = cursor.getString(column_probelm_status_index);
			M_Report_History history = new M_Report_History(id, index, date, status);
			data.add(history);

		}
		return data;
	}

	/**
	 * Looks up a row by _id and returns its fields at fixed positions: 0 date, 1 status, 2
	 * resolution date, 3 close date, 4 remarks, 5 param, 6 type. Only the first matching row is
	 * read. Callers index by these positions, so changing the projection order means changing them
	 * too.
	 */
	public String[] getAllValues(String review_id) {
		String[] data = new String[7];
		Cursor cursor = database.query(TABLE_NAME, new String[] { COLUMN_PROBLEM_DATE, COLUMN_PROBLEM_STATUS,
				COLUMN_PROBLEM_RESOLUTION_DATE, COLUMN_PROBLEM_CLOSE_DATE, COLUMN_PROBLEM_REMARKS,
				COLUMN_PROBLEM_PARAM, COLUMN_PROBLEM_TYPE }, COLUMN_ID + " = ?",
				new String[] { String.valueOf(review_id) }, null, null, null);
		int column_problem_date_index = cursor.getColumnIndex(COLUMN_PROBLEM_DATE);
		int column_probelm_status_index = cursor.getColumnIndex(COLUMN_PROBLEM_STATUS);
		int c_resolution = cursor.getColumnIndex(COLUMN_PROBLEM_RESOLUTION_DATE);
		int c_close_date = cursor.getColumnIndex(COLUMN_PROBLEM_CLOSE_DATE);
		int c_remarks = cursor.getColumnIndex(COLUMN_PROBLEM_REMARKS);
		int c_parms = cursor.getColumnIndex(COLUMN_PROBLEM_PARAM);
		int c_prob_type = cursor.getColumnIndex(COLUMN_PROBLEM_TYPE);

		// no matching report: leave all values empty
		if (!cursor.moveToFirst()) {
			return data;
		}
		data[0] = cursor.getString(column_problem_date_index);
		data[1] = cursor.getString(column_probelm_status_index);
		data[2] = cursor.getString(c_resolution);
		data[3] = cursor.getString(c_close_date);
		data[4] = cursor.getString(c_remarks);
		// The param column is read as text, so the integer stored by saveReportID comes back as a
		// string such as "3".
		data[5] = cursor.getString(c_parms);
		data[6] = cursor.getString(c_prob_type);

		return data;
	}

	/**
	 * Collects the problem_id of every row into a JSON array of strings; an empty table gives an
	 * empty array.
	 */
	public JSONArray getAllReportIDs() {
		JSONArray jsonArray = new JSONArray();
		Cursor cursor = database.query(TABLE_NAME, new String[] { COLUMN_PROBLEM_ID }, null, null, null, null, null);
		int c_problem_id = cursor.getColumnIndex(COLUMN_PROBLEM_ID);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			String prolem_id = cursor.getString(c_problem_id);
			Log.i(TAG, "EXTRACTED ID: " + prolem_id);
			jsonArray.put(prolem_id);
		}
		return jsonArray;
	}

}
