/*
 * Runs the SMS code check again for a caller that starts it for a result, reusing the first-run
 * layout. Sending and checking mirror ActivityOTP, and the same otp_code and otp_time keys are
 * passed to Utils, so the newest code sent from either screen is the one checked here. On success
 * it sets is_verified, returns RESULT_OK with an empty intent and closes. Leaving with Back gives
 * the caller Android's default canceled result.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.experiencemeprotest.R;

import java.security.SecureRandom;

/**
 * Verifies the user's phone number with an OTP sent by SMS
 * and returns the result to the caller.
 */
public class ActivityVerify extends Activity {

	private Button btnSkip, btnContinue, btnSendOTP;
	private TextView txtInfo;
	private EditText etOTP, etPhoneNumber;
	private int VERIFY_CODE = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otp);
		
		init();
		
		// INVISIBLE hides Skip but keeps its space in the shared layout, since this screen offers
		// no way to skip.
		btnSkip.setVisibility(View.INVISIBLE);
		txtInfo.setText(R.string.one_sms_for_verification);

		btnSendOTP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = etPhoneNumber.getText().toString().trim();
				// Same 10-character minimum as on the first-run screen.
				if(!TextUtils.isEmpty(number) && (number.length() >= 10) ) {
					try {
						// Four-digit code from 1000 to 9999; it overwrites any code sent earlier,
						// so only the newest one is accepted.
						int code = new SecureRandom().nextInt(9000) + 1000;
						Utils.saveInt(ActivityVerify.this, "otp_code", code);
						long otpTime = System.currentTimeMillis()/1000 + 15*60; // 15 mins from now
						Utils.saveLongValue(ActivityVerify.this, "otp_time", otpTime);
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(number, null, String.valueOf(code), null, null);
						Utils.showShortToast(ActivityVerify.this, getString(R.string.sending_sms));
					} catch(Exception e) {
						e.printStackTrace();
						Utils.showShortToast(ActivityVerify.this, e.getMessage());
					}
				} else {
					Utils.showShortToast(ActivityVerify.this, getString(R.string.please_check_phone));
				}
			}
		});
		
		btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isOtpTimePassed = Utils.isTimePassed(Utils.getLongValue(ActivityVerify.this, "otp_time", 0));
				String phonenumber = etPhoneNumber.getText().toString().trim();
				String otp = etOTP.getText().toString().trim();
				// The first failing check wins: number, length, expiry, then code and inbox
				// sender.
				if(TextUtils.isEmpty(phonenumber)) {
					Utils.showShortToast(ActivityVerify.this, getString(R.string.enter_number_first));
				} else if(otp.length()<4) {
					Utils.showShortToast(ActivityVerify.this, getString(R.string.enter_4_otp));
				} else if(!isOtpTimePassed) {
					int actualOTP = Utils.getInt(ActivityVerify.this, "otp_code", 0);
					int userOTP = Integer.valueOf(otp);
					if(userOTP==actualOTP && isPhoneNumberOK(phonenumber)) {
						// Unlike ActivityOTP, success here leaves is_first_time unchanged.
						Utils.saveBoolean(ActivityVerify.this, "is_verified", true);
						
						Intent i = new Intent();
						// The caller reads RESULT_OK in its result callback; the intent carries no
						// extras.
						setResult(RESULT_OK, i);
						finish();
						
					} else if(userOTP!=actualOTP) {
						Utils.showShortToast(ActivityVerify.this, getString(R.string.otp_mismatch));
					} else {
						Utils.showShortToast(ActivityVerify.this, getString(R.string.enter_phone_this_device));
					}
				} else {
					Utils.showShortToast(ActivityVerify.this, getString(R.string.otp_expired));
				}
			}
		});
		 
	}
	
	
	/**
	 * Same rule as on the first-run screen: true only when the first inbox row's address equals
	 * "+91" plus the typed number. An empty inbox or a null cursor gives false.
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
		
		if(numberFetched.equals("+91"+actualPhone)) {
			isCorrect = true;
		}
		return isCorrect;
	}
	
	private void init() {
		btnSkip = (Button) findViewById(R.id.btnSkip);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnSendOTP = (Button) findViewById(R.id.btn_send_otp);
		etOTP = (EditText) findViewById(R.id.edt_otp);
		etPhoneNumber = (EditText) findViewById(R.id.edt_phone);
		txtInfo = (TextView) findViewById(R.id.txtExpress);
	}

}
