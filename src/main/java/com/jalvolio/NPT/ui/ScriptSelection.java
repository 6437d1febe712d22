/*
 * Lists the file names in NPT/Scripts in alphabetical order. A tap starts TestActivity on that
 * script when the launching intent carries invokeTest true. Otherwise the tap returns the name as
 * scriptName with RESULT_OK. Either way, this screen then finishes.
 */
package com.jalvolio.NPT.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvolio.NPT.common.NPTApplication;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the scripts in NPT/Scripts. A pick returns "scriptName", or with the extra "invokeTest"
 * starts the test screen with it.
 */
public class ScriptSelection extends ListActivity {
	private String[] mScripts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScripts = new File(NPTApplication.STORAGE_DIR, "NPT/Scripts").list();
		// A missing Scripts folder gives null. An empty array takes its place, so the sort and the
		// adapter work on an empty list.
		if (mScripts == null) {
			mScripts = new String[0];
		}
		Arrays.sort(mScripts);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mScripts));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getIntent().getBooleanExtra("invokeTest", false)) {
			Intent intent = new Intent(this, TestActivity.class);
			// The index is used as it is because the adapter shows the same sorted array.
			intent.putExtra("ScriptName", mScripts[position]);
			startActivity(intent);
		} else {
			Intent data = new Intent();
			data.putExtra("scriptName", mScripts[position]);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
