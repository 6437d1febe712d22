/*
 * Lets the user request a license by e-mail. onCreate fills the e-mail field from device accounts
 * whose name matches an e-mail pattern. The button handler checks connectivity, shows a wait
 * message, hides the button and runs sendLicenseRequest on a new thread. sendLicenseRequest builds
 * a subject with the app's version name and a body with the entered e-mail, phone number and
 * device id, then opens a chooser for a text/plain send.
 */
package com.jalvolio.NPT.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.experiencemeprotest.R;

import java.util.Date;
import java.util.regex.Pattern;

public class LicenseRequestActivity extends Activity {

	private static final String TAG = "LicenseRequestActivity";
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first because the account lookup below and the button handler both use it.
		mContext = this;
		setContentView(R.layout.activity_license_request);
		super.onCreate(savedInstanceState);
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(mContext).getAccounts();
		// Each matching account overwrites the field, so the last match in the array is the one
		// shown; with no match the field keeps its layout value.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				((EditText) findViewById(R.id.editTextEmail)).setText(possibleEmail);
			}
		}
	}

	public void sendLicenseRequestInThread(View v) {
		// With no connection only the error dialog appears, and the button stays visible.
		if (Utils.isInternetConnectionActive(mContext)) {
			((TextView) findViewById(R.id.textViewStatus))
					.setText("Please wait while we are processing your request...");
			((Button) findViewById(R.id.buttonRequestLicense)).setVisibility(View.INVISIBLE);

			// The button is hidden before the work starts so it can't be pressed again while a
			// request is in progress; nothing in this class shows it again.
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendLicenseRequest();
				}
			}).start();

		} else {
			displayNoInternetError();
		}
	}

	private void displayNoInternetError() {
		Log.d(TAG, "displayNoInternetError++");
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this).setTitle("Network error").setCancelable(false)
				.setMessage("No internet, please check your connection and retry.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		diaBuilder.show();
	}

	private void sendLicenseRequest() {
		Date DATE = new Date(System.currentTimeMillis());
		String time = DATE.getHours() + ":" + DATE.getMinutes() + ":" + DATE.getSeconds();
		String date = DATE.getDate() + "/" + (DATE.getMonth() + 1) + "/" + (DATE.getYear() % 100);
		// If the package lookup fails the version stays empty and the subject becomes "MEM -  :
		// license request".
		String version = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String subject = "MEM - " + version + " : license request";
		String body = "User Name: " + ((EditText) findViewById(R.id.editTextEmail)).getText()
				+ "\nPhone number: " + ((EditText) findViewById(R.id.editTextPhone)).getText() + "\nIMEI: "
				+ tm.getDeviceId() + "\n";
		// ACTION_SEND with a chooser lets the user pick which app sends the text; the subject and
		// body go in the standard extras.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(emailIntent, "Send License Request"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
