/*
 * Shows a login form and opens SplashActivity when the entered user name and password equal two
 * fixed strings compared in the click handler. Wrong input shows a toast and clears both fields.
 * The back key sends the task to the background instead of closing the screen.
 */
package com.jalvolio.NPT.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvolio.experiencemeprotest.R;

import java.io.File;
import java.util.Locale;

public class LoginActivity extends Activity{
	
	Geocoder geocoder;
	SharedPreferences mPref;
	SharedPreferences.Editor medit;
	TextView lat;
	TextView lon;
	String provider;
	Double latitude,longitude;
	TextView signal;
	TextView imei1;
	String imei,sim_operator_Name,softwareVersion_str,simSerialNo,voicemailNumer_str,deviceId_str;
	File csvFile;
	StringBuffer filePath;
	Button Import;
	private TextView textView;
	private static final int REQUEST_CODE_PERMISSION = 2;
	String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;
	boolean boolean_permission;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		 final EditText etUsername = (EditText) findViewById(R.id.etUsername);
         final EditText etPassword = (EditText) findViewById(R.id.etPassword);
         // Defining Button
         Button btLogin = (Button) findViewById(R.id.btlogin);
         geocoder = new Geocoder(this, Locale.getDefault());
         mPref= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 		medit=mPref.edit();
         
 	        // Permits all operations, disk and network access included, on the main thread from
 	        // this point on.
 	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
 	        StrictMode.setThreadPolicy(policy);

         btLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				  // The check is exact and case-sensitive with no trimming, so a stray space makes
				  // the login fail.
				  String unamestr = etUsername.getText().toString();
                  String password = etPassword.getText().toString();
                  String StoredPassword = "jalvolio";
                  String StoredUnamestr="exp";
                  if (password.equals(StoredPassword) && unamestr.equals(StoredUnamestr)) {
                      // The success toast shows the expected user name and password joined in
                      // front of its text.
                      Toast.makeText(getApplicationContext(), StoredUnamestr+StoredPassword+"Login Successfully", Toast.LENGTH_LONG).show();
                      Intent i=new Intent(LoginActivity.this,SplashActivity.class);
                     // This activity is not finished, so it stays in the back stack under the
                     // splash screen.
                     startActivity(i);
                  } else {
                      Toast.makeText(getApplicationContext(),
                              "Username/Password incorrect",
                              Toast.LENGTH_LONG).show();
                      // Clear input fields for reentering
                      etUsername.setText("");
                      // Both fields are cleared even when only one of them was wrong.
                      etPassword.setText("");
                  }
				
			}
		});
         
         
	}

	 @Override
		protected void onResume() {
			super.onResume();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)  {
		        // Only the first back event (repeat count 0) is consumed; moving the task back
		        // keeps this activity alive instead of finishing it, and repeats from a held key
		        // fall through to super.
		        if ( (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		        {
		        	moveTaskToBack(true); 
		        	
		            return true;
		        }

		    return super.onKeyDown(keyCode, event);
		}

	 
}
