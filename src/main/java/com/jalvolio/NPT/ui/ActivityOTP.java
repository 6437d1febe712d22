/*
 * Puts phone verification by SMS code in front of the app on first launch, then hands off to the
 * dashboard. onCreate reads stored flags. A changed SIM resets them to unverified and first-time,
 * and a verified or non-first-time state goes straight to moveToDashboard; otherwise the three
 * buttons are wired. Send stores a four-digit code and its expiry, Continue checks the code, the
 * expiry and the inbox sender before marking the device verified, and Skip only clears the
 * first-time flag after a confirm dialog. moveToDashboard starts both services, turns on passive
 * logging and finishes this activity.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.services.MonitoringService;
import com.jalvolio.NPT.services.ThroughputService;
import com.jalvolio.experiencemeprotest.R;

import java.security.SecureRandom;

/**
 * Introductory page which runs first time and 
 * asks for the OTP sent to user's mobile.
 */
public class ActivityOTP extends Activity {

	private static final String TAG = ActivityOTP.class.getSimpleName();
	private Button btnSkip, btnContinue, btnSendOTP;
	private EditText etOTP, etPhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otp);
		
		init();
		
		boolean isSIMCHanged = Utils.isSIMChanged(ActivityOTP.this);
		
		// The SIM check runs before the flags are read, so a new SIM sends the user back through
		// verification even after an earlier Skip or success.
		if(isSIMCHanged) {
			Utils.showShortToast(ActivityOTP.this, getString(R.string.sim_changed));
			Utils.saveBoolean(ActivityOTP.this, "is_verified", false);
			Utils.saveBoolean(ActivityOTP.this, "is_first_time", true);
		}
		
		boolean isFirstTime = Utils.getBoolean(ActivityOTP.this, "is_first_time", true);
		if(isFirstTime) {
			boolean isVerified = Utils.getBoolean(ActivityOTP.this, "is_verified", false);
			// ActivityVerify can set is_verified without touching is_first_time, so this pair
			// still counts as done.
			if(isVerified) {
				moveToDashboard();
			} else {
				
				// Below API 22 an info dialog is shown, but the buttons are still wired and the
				// flow carries on.
				if(Build.VERSION.SDK_INT<22) {
					showLowerVersionDialog();
				}
				
				btnSendOTP.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String number = etPhoneNumber.getText().toString().trim();
						// Requires at least 10 characters after trimming; no other format check is
						// made here.
						if(!TextUtils.isEmpty(number) && (number.length() >= 10) ) {
							try {
								// nextInt(9000) gives 0 to 8999, so the code runs from 1000 to
								// 9999 and always has four digits, which matches the length check
								// on Continue.
								int code = new SecureRandom().nextInt(9000) + 1000;
								Utils.saveInt(ActivityOTP.this, "otp_code", code);
								// Stored in epoch seconds, not milliseconds, and read back through
								// Utils.isTimePassed on Continue.
								long otpTime = System.currentTimeMillis()/1000 + 15*60; // 15 mins from now
								Utils.saveLongValue(ActivityOTP.this, "otp_time", otpTime);
								SmsManager smsManager = SmsManager.getDefault();
								// The SMS holds only the digits; any exception thrown here lands
								// in the catch, and its message is shown as a toast.
								smsManager.sendTextMessage(number, null, String.valueOf(code), null, null);
								Utils.showShortToast(ActivityOTP.this, getString(R.string.sending_sms));
							} catch(Exception e) {
								e.printStackTrace();
								Utils.showShortToast(ActivityOTP.this, e.getMessage());
							}
						} else {
							Utils.showShortToast(ActivityOTP.this, getString(R.string.please_check_phone));
						}
					}
				});
				
				btnContinue.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The expiry is read up front; 0 is the default when no code has been
						// sent.
						boolean isOtpTimePassed = Utils.isTimePassed(Utils.getLongValue(ActivityOTP.this, "otp_time", 0));
						String phonenumber = etPhoneNumber.getText().toString().trim();
						String otp = etOTP.getText().toString().trim();
						// Checks run in order: phone present, at least four characters, not
						// expired, then the code and the inbox sender; only the first failing
						// check is reported.
						if(TextUtils.isEmpty(phonenumber)) {
							Utils.showShortToast(ActivityOTP.this, getString(R.string.enter_number_first));
						} else if(otp.length()<4) {
							Utils.showShortToast(ActivityOTP.this, getString(R.string.enter_4_otp));
						} else if(!isOtpTimePassed) {
							int actualOTP = Utils.getInt(ActivityOTP.this, "otp_code", 0);
							int userOTP = Integer.valueOf(otp);
							// Both the code and the inbox address must match. A wrong code is
							// reported first, and a correct code with a non-matching inbox sender
							// gets the this-device message.
							if(userOTP==actualOTP && isPhoneNumberOK(phonenumber)) {
								// Clearing first-time and setting verified makes later launches
								// skip this screen until the SIM changes.
								Utils.saveBoolean(ActivityOTP.this, "is_first_time", false);
								Utils.saveBoolean(ActivityOTP.this, "is_verified", true);
								moveToDashboard();
							} else if(userOTP!=actualOTP) {
								Utils.showShortToast(ActivityOTP.this, getString(R.string.otp_mismatch));
							} else {
								Utils.showShortToast(ActivityOTP.this, getString(R.string.enter_phone_this_device));
							}
						} else {
							Utils.showShortToast(ActivityOTP.this, getString(R.string.otp_expired));
						}
					}
				});
				
				btnSkip.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityOTP.this);
						alertDialog.setTitle(R.string.alert);
						alertDialog.setMessage(R.string.number_required_to_report);
						alertDialog.setNeutralButton("Back", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK leaves is_verified as it was but clears is_first_time, so
								// later launches also go straight to the dashboard unless the SIM
								// changes.
								Utils.saveBoolean(ActivityOTP.this, "is_first_time", false);
								moveToDashboard();
							}
						});
						alertDialog.show();
					}
				});
			}
			
		} else {
			moveToDashboard();
		}
		
	}
	
	private void showLowerVersionDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityOTP.this);
		alertDialog.setTitle("Info")
					.setMessage(R.string.old_version_dialog)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		alertDialog.show();
	}
	
	
	/**
	 * Reads the SMS inbox and compares only the address of the first row the query returns, which
	 * is column 1 of the projection. The result is true only when that address equals "+91"
	 * followed by the typed number, so the typed number must leave out that prefix; an empty inbox
	 * or null cursor gives false.
	 */
	private boolean isPhoneNumberOK(String actualPhone) {
		boolean isCorrect = false;
		Uri uriSMS = Uri.parse("content://sms/inbox");
		Cursor cur = getContentResolver().query(uriSMS, new String[] { "_id","address", "date", "body" }, null, null, null);
		// An empty inbox (or no cursor) has no address to match.
		if(cur == null || !cur.moveToFirst()) {
			if(cur != null) cur.close();
			return isCorrect;
		}
		String numberFetched = cur.getString(1);
		cur.close();
		Log.i(TAG, "ADDRESS: "+numberFetched);
		
		if(numberFetched.equals("+91"+actualPhone)) {
			isCorrect = true;
		}
		return isCorrect;
	}
	
	/**
	 * Starts both services before leaving; finish removes this screen so Back from the dashboard
	 * does not return here.
	 */
	private void moveToDashboard() {

		startService(new Intent(this, MonitoringService.class));
		startService(new Intent(this, ThroughputService.class));

		Utils.saveBoolean(ActivityOTP.this, "PASSIVE_LOGGING", true);

		Intent i = new Intent(ActivityOTP.this, DashboardActivity.class);
		startActivity(i);
		finish();

	}
	
	private void init() {
		btnSkip = (Button) findViewById(R.id.btnSkip);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnSendOTP = (Button) findViewById(R.id.btn_send_otp);
		etOTP = (EditText) findViewById(R.id.edt_otp);
		etPhoneNumber = (EditText) findViewById(R.id.edt_phone);
		
	}

}
