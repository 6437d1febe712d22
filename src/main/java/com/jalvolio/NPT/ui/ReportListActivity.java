/*
 * Gathers one summary row per session folder under NPT/Reports and shows the rows through
 * ReportListAdapter. In each folder's sessionReport.csv, the first line is skipped as the header
 * and the second line becomes the row. A folder with no such file, or whose file has no second
 * line, is left out.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.controller.ReportListAdapter;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * My results: one row per session, read from each Reports/session/sessionReport.csv.
 */
public class ReportListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String[]> sessions = new ArrayList<String[]>();
		// listFiles returns null when the Reports folder is absent, and the screen then shows an
		// empty list.
		File[] sessionDirs = new File(NPTApplication.STORAGE_DIR, "NPT/Reports").listFiles();
		if (sessionDirs != null) {
			for (File sessionDir : sessionDirs) {
				File report = new File(sessionDir, "sessionReport.csv");
				if (report.exists()) {
					try {
						CSVReader reader = new CSVReader(new FileReader(report));
						reader.readNext(); // header
						String[] row = reader.readNext();
						if (row != null) {
							sessions.add(row);
						}
						reader.close();
					} catch (IOException e) {
						// A file that can't be read is logged and skipped, so the other sessions
						// still appear.
						e.printStackTrace();
					}
				}
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ReportListAdapter(this, sessions));
		setContentView(list);
	}
}
