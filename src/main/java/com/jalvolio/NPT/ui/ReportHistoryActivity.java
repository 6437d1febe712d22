/*
 * Shows the stored report history in a list. onCreate looks up the list view, loads rows through
 * ControllerReports.getProblemIDDateStatusValues, starts GetReportStatus and binds an
 * AdapterHistoryReport over the loaded rows. GetReportStatus shows a progress dialog, reads all
 * report ids as JSON on a background thread, logs them and then closes the dialog.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.jalvolio.NPT.controller.AdapterHistoryReport;
import com.jalvolio.NPT.controller.ControllerReports;
import com.jalvolio.NPT.model.M_Report_History;
import com.jalvolio.experiencemeprotest.R;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

public class ReportHistoryActivity extends Activity {

	private static final String TAG = "ReportHistoryActvity";
	private ListView lvReportHistory;
	private ArrayList<M_Report_History> reportHistory;
	private AdapterHistoryReport adapterHistoryReport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_history);
		init();
		// Runs on the main thread before the adapter is built; if it throws SQLException,
		// reportHistory stays null and that null is passed to the adapter.
		getReportHistory();
		// Runs alongside the adapter setup; its result is only logged and does not change the
		// list.
		new GetReportStatus().execute();
		adapterHistoryReport = new AdapterHistoryReport(this, reportHistory);
		lvReportHistory.setAdapter(adapterHistoryReport);
	}

	/**
	 * This method fetches the report history that is stored in database
	 */
	private void getReportHistory() {
		ControllerReports controllerReports = new ControllerReports(this);
		try {
			// open and close bracket the query; when SQLException is thrown, close is skipped.
			controllerReports.open();
			reportHistory = controllerReports.getProblemIDDateStatusValues();
			controllerReports.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		lvReportHistory = (ListView) findViewById(R.id.lv_report_main);
	}

	private class GetReportStatus extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pdig;

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Checked because the dialog may already have been dismissed, for example by the user.
			if (pdig.isShowing())
				pdig.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ControllerReports dbController = new ControllerReports(ReportHistoryActivity.this);
			try {
				dbController.open();
				JSONArray jsonArray = dbController.getAllReportIDs();
				// Logs the JSON text of every stored report id for inspection.
				Log.i(TAG, "jsonValues: " + jsonArray.toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdig = new ProgressDialog(ReportHistoryActivity.this);
			pdig.setTitle("Please wait...");
			pdig.setMessage("Fetching report status...");
			pdig.show();
		}
	}

}
