/*
 * Collects the .csv files of the chosen session folders and offers them to the share chooser after
 * a confirmation dialog. The static isUploadDialogShown flag is true from just before the dialog
 * is built until the dialog is dismissed, whichever button closes it. The dismissal also finishes
 * the activity.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvolio.NPT.common.NPTApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands the CSV reports of the given sessions ("filesToBeUpload"), or of every session, to the
 * share chooser. No upload server is named, so sharing is the upload.
 */
public class ReportUploadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File reportsDir = new File(NPTApplication.STORAGE_DIR, "NPT/Reports");
		ArrayList<String> sessions = getIntent().getStringArrayListExtra("filesToBeUpload");
		// Without the extra, every entry directly under NPT/Reports counts as a session; if that
		// folder is absent, there are none.
		if (sessions == null) {
			sessions = new ArrayList<String>();
			String[] all = reportsDir.list();
			if (all != null) {
				for (String session : all) {
					sessions.add(session);
				}
			}
		}
		final ArrayList<Uri> files = new ArrayList<Uri>();
		for (String session : sessions) {
			// A session name that is not a folder gives null here and is skipped. The dialog's
			// session count still includes it, so it can exceed the number of sessions that have
			// files.
			File[] csvFiles = new File(reportsDir, session).listFiles();
			if (csvFiles != null) {
				for (File csv : csvFiles) {
					if (csv.getName().endsWith(".csv")) {
						files.add(Uri.fromFile(csv));
					}
				}
			}
		}
		NPTApplication.isUploadDialogShown = true;
		new AlertDialog.Builder(this).setTitle("Upload report")
				.setMessage(files.size() + " report files of " + sessions.size() + " sessions")
				.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chooser gets file URIs typed text/csv. With no files, the list is
						// empty but the chooser still opens.
						Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
						share.setType("text/csv");
						share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
						startActivity(Intent.createChooser(share, "Upload report"));
					}
				}).setNegativeButton("Cancel", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						NPTApplication.isUploadDialogShown = false;
						finish();
					}
				}).show();
	}
}
