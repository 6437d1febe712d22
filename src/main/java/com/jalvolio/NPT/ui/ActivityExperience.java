/*
 * Lists app-history records from the local log for a chosen day range, starting with today.
 * onCreate wires the views, then getUsedData fills the shared list with today's records before the
 * user can act. The two date buttons open pickers through showDateDialog. The From picker only
 * records startTimestamp, while the To picker records endTimestamp and reloads the list. The list
 * given to AppsDataAdapter is assigned once and after that only cleared and refilled, so
 * notifyDataSetChanged is enough to redraw it.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.AppsDataAdapter;
import com.jalvolio.NPT.controller.Controller_AppLog;
import com.jalvolio.NPT.model.M_Apps_History;
import com.jalvolio.experiencemeprotest.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows captured app data for a selected date range.
 */
public class ActivityExperience extends Activity {

	private static final String TAG = ActivityExperience.class.getSimpleName();
	private static final int MB = 1024;

	private ListView listView;
	private Button btnDateFrom, btnDateTo;
	private AppsDataAdapter adapter;
	/**
	 * The same list object is passed to the adapter in init, so later loads change its contents in
	 * place rather than assign a new list.
	 */
	private ArrayList<M_Apps_History> data;
	
	/**
	 * Picked start day in DatePicker form, with a zero-based month; getUsedData seeds it with
	 * today so the To picker has a day to open on.
	 */
	private int yearFrom = 0;
	private int monthFrom = 0;
	private int dayFrom = 0;
	/**
	 * Start of the range in epoch milliseconds at 00:00:00 local time of the start day; 0 means no
	 * start has been chosen, which blocks the To picker.
	 */
	private long startTimestamp = 0;
	
	private int yearTo = 0;
	private int monthTo = 0;
	private int dayTo = 0;
	/**
	 * End of the range in epoch milliseconds at 23:59:59 local time of the end day.
	 */
	private long endTimestamp = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity);
		
		// init must run first, because the listeners below and getUsedData use the buttons, the
		// list and the adapter it creates.
		init();
		
		btnDateFrom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateDialog(btnDateFrom.getId());
			}
		});
		
		btnDateTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The To picker opens on the From day and its query needs startTimestamp;
				// getUsedData sets that value in onCreate, so this guard only applies while it is
				// still 0.
				if(startTimestamp==0) {
					Toast.makeText(ActivityExperience.this, "first select starting date", Toast.LENGTH_SHORT).show();
				}
				else
					showDateDialog(btnDateTo.getId());
			}
		});
		
		// getUsedData only adds rows to the list, so the adapter is told to redraw afterwards.
		getUsedData();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens the picker for the button whose id is passed in; any other id does nothing. Today's
	 * date is found by splitting the string from Utils on the space and then on dashes, so the
	 * code expects a leading year-month-day token.
	 */
	private void showDateDialog(int viewId) {
	
		String dates[] = Utils.getSQLDateFromTimestampTillMinutes(System.currentTimeMillis()).split(" ");
		int year = Integer.parseInt(dates[0].split("-")[0]);
		int month = Integer.parseInt(dates[0].split("-")[1]);
		// The string's month starts at 1, but DatePickerDialog and Calendar number the first month
		// as 0, so a token of 3 becomes 2.
		month--;
		int day = Integer.parseInt(dates[0].split("-")[2]);
		
		switch (viewId) {
		case R.id.btn_date_from: {
			DatePickerDialog dateDialog = new DatePickerDialog(ActivityExperience.this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Log.d(TAG, "date set: year: " + year + " monthOfYear: " + monthOfYear + " dayOfMonth: " + dayOfMonth);
					yearFrom = year;
					monthFrom = monthOfYear;
					dayFrom = dayOfMonth;
					
					// Calendar.getInstance starts at the current moment and only the fields set
					// here change, which puts the start at midnight of the picked day.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, yearFrom);
					cal.set(Calendar.MONTH, monthFrom);
					cal.set(Calendar.DAY_OF_MONTH, dayFrom);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					startTimestamp = cal.getTimeInMillis();
					Log.d(TAG, "startTimestamp: " + startTimestamp);
					// Adds 1 back to the zero-based month so the label shows it counting from 1.
					btnDateFrom.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					
				}
			}, year, month, day);
			dateDialog.show();
			break;
		}
		case R.id.btn_date_to: {
			// This picker opens on the stored From day rather than on today.
			DatePickerDialog dateDialog = new DatePickerDialog(ActivityExperience.this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Log.d(TAG, "date set: year: " + year + " monthOfYear: " + monthOfYear + " dayOfMonth: " + dayOfMonth);
					yearTo = year;
					monthTo = monthOfYear;
					dayTo = dayOfMonth;
					
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, yearTo);
					cal.set(Calendar.MONTH, monthTo);
					cal.set(Calendar.DAY_OF_MONTH, dayTo);
					// 23:59:59 makes the range cover the whole end day; with a start at 00:00:00,
					// picking the same day twice covers exactly that day.
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					cal.set(Calendar.SECOND, 59);
					endTimestamp = cal.getTimeInMillis();
					Log.d(TAG, "endTimestamp: " + endTimestamp);
					btnDateTo.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					// fetch data
					Controller_AppLog db = new Controller_AppLog(ActivityExperience.this);
					try {
						db.open();
						ArrayList<M_Apps_History> appsData = db.getAllAppsSavedInDB(startTimestamp, endTimestamp);
						// Clearing first replaces the previous range's rows instead of appending
						// to them, and the list object stays the one the adapter holds.
						data.clear();
						data.addAll(appsData);
						adapter.notifyDataSetChanged();
						db.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}, yearFrom, monthFrom, dayFrom);
			dateDialog.show();
			break;
		}
		default:
			break;
		}
		
	}

	
	private void showTimePicker(int viewId, int selectedHour, int selectedMinute) {
		switch (viewId) {
		case R.id.btn_date_from: {
			TimePickerDialog timeDialog = new TimePickerDialog(ActivityExperience.this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				}
			}, selectedHour, selectedMinute, true);
			break;
		}
		default:
			break;
		}
	}
	
	private void init() {
		listView = (ListView) findViewById(R.id.lv_apps_data);
		btnDateFrom = (Button) findViewById(R.id.btn_date_from);
		btnDateTo = (Button) findViewById(R.id.btn_date_to);
		
		data = new ArrayList<M_Apps_History>();
		adapter = new AppsDataAdapter(ActivityExperience.this, data);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Sets both buttons to today's date, sets the range to today from 00:00:00 to 23:59:59, and
	 * appends the matching records. It adds without clearing, so each call stacks onto the rows
	 * already there; onCreate calls it once, right after init creates the empty list.
	 */
	public void getUsedData() {

		String dates[] = Utils.getSQLDateFromTimestampTillMinutes(System.currentTimeMillis()).split(" ");
		btnDateFrom.setText(dates[0]);
		btnDateTo.setText(dates[0]);
		
		int year = Integer.parseInt(dates[0].split("-")[0]);
		int month = Integer.parseInt(dates[0].split("-")[1]);
		// Same 1-based to 0-based month conversion as in showDateDialog.
		month--;
		int day = Integer.parseInt(dates[0].split("-")[2]);
		
		
		// fetch data
		Controller_AppLog db = new Controller_AppLog(this);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		startTimestamp = cal.getTimeInMillis();
		// the To picker opens on the start day until another one is picked
		yearFrom = year;
		monthFrom = month;
		dayFrom = day;

		cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		endTimestamp = cal.getTimeInMillis();

		try {
			
			db.open();
			// Rows come back for the range just set; the adapter redraw is left to the caller in
			// onCreate.
			ArrayList<M_Apps_History> appsData = db.getAllAppsSavedInDB(startTimestamp, endTimestamp);
			data.addAll(appsData);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

}
