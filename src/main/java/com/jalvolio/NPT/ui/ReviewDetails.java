/*
 * Loads the stored values of one reported problem through ControllerReports and lists each value
 * beside its label, with "-" standing in for a null value.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import java.sql.SQLException;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvolio.NPT.controller.ControllerReports;

/**
 * Shows the seven stored values of one reported problem ("review_id").
 */
public class ReviewDetails extends Activity {
	private static final String[] LABELS = { "Date", "Status", "Resolution date", "Close date", "Remarks",
			"Parameter", "Type" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts as seven nulls, so the rows still build, all as "-", when the query throws
		// SQLException before any value is assigned.
		String[] values = new String[7];
		ControllerReports controller = new ControllerReports(this);
		try {
			controller.open();
			values = controller.getAllValues(getIntent().getStringExtra("review_id"));
			controller.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Values pair with labels by index: values[0] goes with "Date" and values[6] with "Type".
		String[] rows = new String[LABELS.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = LABELS[i] + ": " + (values[i] == null ? "-" : values[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}
}
