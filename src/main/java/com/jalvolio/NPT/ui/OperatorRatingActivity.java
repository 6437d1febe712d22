/*
 * Collects an operator rating from a snapping seek bar plus a text suggestion and queues each
 * submission in preferences as a URL-encoded form string before uploading. reportAnIssue reads the
 * rating and opens the suggestion dialog, whose OK button calls saveData and then starts
 * SubmitRecommendation if a connection is active. saveData appends an entry under
 * "issueRatingArray_<n>" and increments "issueRatingArraySize". The task posts queued entries from
 * the highest index down through submitForm, removing each after success and stopping at the first
 * failure. showDialog serves both as the suggestion input and the thank-you message, chosen by
 * comparing its text with a string resource.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.experiencemeprotest.R;
import com.tobishiba.snappingseekbar.library.views.SnappingSeekBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class OperatorRatingActivity extends Activity {

	private static final String TAG = "OperatorRatingActivity";
	private SnappingSeekBar snappingSeekBar;
	TelephonyManager tm;
	/**
	 * Set in reportAnIssue and read later by saveData, so the rating must be read before the
	 * suggestion is saved.
	 */
	int rating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operator_rating);

		snappingSeekBar = (SnappingSeekBar) findViewById(R.id.seekBar);

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void reportAnIssue(View v) {
		rating = snappingSeekBar.getProgress();
		showDialog(getString(R.string.suggest_how_experience_can_improve));
	}

	// used if Internet is not present
	private void displayErrorInternetNotPresentDialog() {
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this).setTitle("Data connection unavailable").setCancelable(false)
				.setMessage(R.string.cant_submit_rating_no_internet)

				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish(); // close activity
					}
				});
		if (!isFinishing())
			diaBuilder.show();
	}

	/**
	 * data starts as an empty string, which is not null, so appendData puts "&" before the first
	 * pair as well, giving for example "&key=...&imei=...&rate=3".
	 */
	private String saveData(String suggest) {
		String response = "";
		String data = "";
		try {
			data = appendData(data, "key", "YOUR_API_KEY");
			data = appendData(data, "imei", tm.getDeviceId());
			data = appendData(data, "rate", String.valueOf(rating));
			data = appendData(data, "suggestion", suggest);
			data = appendData(data, "email", Utils.getGoogleAccountMailId(this));
		} catch (Exception e) {
			e.printStackTrace();
			response = e.getMessage();
		}

		// The queue is a list kept in preferences: entries 0 to size-1 plus a separate size; for
		// example, with size 2 the new entry is written to "issueRatingArray_2" and the size
		// becomes 3.
		int size = Utils.getInt(this, "issueRatingArraySize", 0);

		// saving data in prefrences so that it can be uploaded if internet is not available
		Utils.saveString(this, "issueRatingArray_" + size, data);
		Utils.saveInt(this, "issueRatingArraySize", size + 1);

		return response;
	}

	/**
	 * Appends one URL-encoded key=value pair; a null value is encoded as an empty string, so
	 * ("rate", null) adds "&rate=".
	 */
	private String appendData(String data, String key, String value) throws UnsupportedEncodingException {
		String prefix = "";
		if (data != null)
			prefix = "&";
		else
			data = "";

		data = data + prefix + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		return data;
	}

	/**
	 * Returns null on success or an error text otherwise; posts the body as UTF-8 with a 20-second
	 * connect timeout and a 30-second read timeout.
	 */
	private String submitForm(String data, URL url) {
		String err_msg = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.connect();

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(data);
			writer.flush();
			writer.close();
			os.close();
			// completes the request; any status but 200 keeps the data for a later try
			int status = urlConnection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				err_msg = "HTTP " + status;
		} catch (ProtocolException e) {
			e.printStackTrace();
			err_msg = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			err_msg = e.getMessage();
		} catch (IOException e) {
			err_msg = e.getMessage();
			e.printStackTrace();
		} finally {
			// The connection is released on every path, success or failure.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return err_msg;
	}

	private String readStream(InputStream is) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		String result = "";

		try {
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private String getQuery(HashMap<String, String> valuesToSend) {
		StringBuilder sb = new StringBuilder();

		for (String key : valuesToSend.keySet()) {
			String value = null;
			try {
				value = URLEncoder.encode(valuesToSend.get(key), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (sb.length() > 0) {
				sb.append("&");
			}

			sb.append(key + "=" + value);
		}

		return sb.toString();
	}

	/**
	 * The message picks the mode: text equal to the suggestion prompt shows the custom input
	 * layout, and any other text shows a thank-you alert that finishes the activity.
	 */
	private void showDialog(String msg) {
		final Dialog settingsDialog = new Dialog(this);
		settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (msg.equals(getString(R.string.suggest_how_experience_can_improve))) {
			settingsDialog.setContentView(getLayoutInflater().inflate(R.layout.suggestion_dialog, null));
			settingsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			final EditText etSuggest = (EditText) settingsDialog.findViewById(R.id.et_suggestion);
			Button btnOk = (Button) settingsDialog.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String suggestion = etSuggest.getText().toString().trim();
					// Saved before the connectivity check, so the suggestion is kept for a later
					// upload even offline.
					saveData(suggestion);
					settingsDialog.dismiss();

					if (Utils.isInternetConnectionActive(OperatorRatingActivity.this)) {
						new SubmitRecommendation().execute();

					} else {
						displayErrorInternetNotPresentDialog();
					}
				}
			});

			settingsDialog.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Thank you").setIcon(R.drawable.blue_check).setMessage(msg)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

			// Both the OK button and any dismissal finish the activity, so the thank-you alert
			// always closes this screen.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			});
			alert.show();

		}

	}

	/**
	 * Uploads the queued entries off the main thread behind a progress dialog that can't be
	 * cancelled.
	 */
	class SubmitRecommendation extends AsyncTask<Void, Void, String> {
		ProgressDialog pdig;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdig = new ProgressDialog(OperatorRatingActivity.this);
			pdig.setTitle("Please wait...");
			pdig.setCancelable(false);
			pdig.setMessage("Submitting your recommendation...");
			pdig.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = "";
			try {
				URL url = new URL("https://review.example/api/suggestion.php");

				// check for the stored data and submit it
				int size = Utils.getInt(OperatorRatingActivity.this, "issueRatingArraySize", 0);
				// Example with size 3: entry 2 is sent and size becomes 2, then entry 1 and size
				// 1; if entry 0 fails the loop breaks, leaving size 1 and entry 0 queued.
				for (int i = size - 1; i >= 0; --i) {
					String data = Utils.getString(OperatorRatingActivity.this, "issueRatingArray_" + i, null);
					// A missing entry is skipped, but its slot is still removed and the size
					// lowered.
					if (data != null) {
						String err = submitForm(data, url);
						if (err != null) {
							response = err;
							break; // we don't want to continue if there is an error
						}
					}
					Utils.removeString(OperatorRatingActivity.this, "issueRatingArray_" + i);
					Utils.saveInt(OperatorRatingActivity.this, "issueRatingArraySize", i);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty result shows the thank-you message; any error text shows the no-internet
			// dialog, which also finishes the activity.
			if (pdig.isShowing())
				pdig.dismiss();

			// an error leaves the ratings stored, to be sent later
			if (result.isEmpty())
				showDialog(getString(R.string.suggestion_submitted));
			else
				displayErrorInternetNotPresentDialog();
		}
	}

}
