/*
 * Shares a bundled photo or video asset through an Android send intent and later logs the elapsed
 * time as a CSV row. startTest copies the asset to a file, records the start time and opens a
 * chooser; saveLogFile, called separately with an end time, checks that time against the timeout
 * startTest chose. All this state is static, so saveLogFile reads what the latest startTest left
 * and then clears it, except the timeout.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.services.AppTestNetworkService;
import com.jalvolio.experiencemeprotest.R;

import java.io.File;
import java.io.InputStream;

public class InstagramTest {

	private static final String TAG = InstagramTest.class.getSimpleName();
	/**
	 * Stays 0 if no share was started, and then the elapsed time in saveLogFile equals the raw end
	 * timestamp.
	 */
	private static long startTime = 0;
	private static File fileToUpload;  
	private static String mErrorMsg = "";
	private TestConstant.TestType testType = null;
	private static long mTimeOut=0;
	private Context context;

	/*
	 * Share to instagram test
	 */

	public InstagramTest(TestConstant.TestType type, Context mContext)
	{
		testType= type;
		context = mContext; 
	}
	public void startTest() {

		String extension = null;
		
		// Photo tests allow 30 000 ms; any other test type is treated as video and allows 60 000
		// ms.
		if (testType.equals(TestConstant.TestType.INSTAGRAM_PHOTO)) {
			extension = "image/*";
			mTimeOut = 30 * 1000;
		} else {
			extension = "video/*";
			mTimeOut = 60*1000;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setPackage("com.instagram.android");

		String fileName;

		if (testType.equals(TestConstant.TestType.INSTAGRAM_PHOTO)) {
			fileName = "img_upload.jpg";

		} else {
			fileName = "vid_upload.3gp";
		}

		share.setType(extension);

		try {
			InputStream in_s = context.getResources().getAssets().open(fileName);
			fileToUpload = Utils.createFileFromAssets(in_s, fileName);

			// On a null file only the error text is set: no chooser opens and startTime is not
			// updated.
			if (fileToUpload != null) {
				Uri uri = Uri.fromFile(fileToUpload);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				
				startTime = System.currentTimeMillis();

				context.startActivity(Intent.createChooser(share, "Share to"));
			}else {
				mErrorMsg = context.getString(R.string.file_missing);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public static void saveLogFile(long endTime, Context context, TestConstant.TestType testType) {
		final String COMMA = ",";
		long totalTime = 0;
		String row = "";
		
		totalTime = endTime - startTime;
		
		// For example, a 45 000 ms share passes a video test but is marked timed out for a photo
		// test.
		if(totalTime>mTimeOut){
			mErrorMsg = context.getString(R.string.test_timeout);
		}
		
		row = AppTestNetworkService.mCSVRow + COMMA + Utils.getBatteryLevel(context) + COMMA + COMMA + COMMA;

		row = row + (testType.ordinal()) + COMMA + 3 + COMMA + 100 + COMMA; // status, progress

		row = row + Utils.getSystemInfo(context) + COMMA + mErrorMsg + COMMA;

		row = row + fileToUpload + COMMA;

		row = row + totalTime + COMMA + "ms" + COMMA + COMMA + COMMA + COMMA + COMMA;

		Log.d(TAG, "writing file...");

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String sessionID = Utils.createSessionId(tm.getDeviceId(),System.currentTimeMillis());
		
		Utils.writeLog(sessionID, row);
		resetValues();
	}
	private static void resetValues(){
		mErrorMsg = "";
		fileToUpload = null;
		startTime =0;
	}
}
