/*
 * Shares a bundled image or video with the Viber app through a chooser and logs the elapsed time
 * as a CSV row. startTest() copies the asset to a file, records the start time and launches the
 * share. Another part of the app later calls the static saveLogFile() with the end time. The two
 * methods share state only through static fields, so only one Viber test can be tracked at a time,
 * and saveLogFile() clears that state after writing.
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

public class ViberTest {

    private static final String TAG = InstagramTest.class.getSimpleName();
    private static String mErrorMsg = "";
    private static File fileToUpload;
    /**
     * Written by startTest() and read by the static saveLogFile(); resetValues() clears startTime
     * but leaves mTimeOut.
     */
    private static long startTime = 0, mTimeOut = 0;
    private TestConstant.TestType testType = null;
    private Context context;

    public ViberTest(TestConstant.TestType testType, Context context) {
        this.testType = testType;
        this.context = context;
    }

    public void startTest() {
        String filePath="";
        String type = "";
        // The image test allows 30000 ms; any other type is treated as video and allows 60000 ms.
        if (testType.equals(TestConstant.TestType.VIBER_IMAGE)) {
            type = "image/*";
            filePath = "img_upload.jpg";
            mTimeOut = 30000;
        } else {
            type = "video/*";
            filePath = "vid_upload.3gp";
            mTimeOut = 60000;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        // Restricting the intent to this package keeps the chooser to the Viber app.
        share.setPackage("com.viber.voip");
        share.setType(type);

        try {
            InputStream is = context.getResources().getAssets().open(filePath);
            fileToUpload =	Utils.createFileFromAssets(is, filePath);
            if (fileToUpload != null) {
                Uri imageUri = Uri.fromFile(fileToUpload);
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Taken just before the chooser is launched, so the measured time includes
                // choosing the app and sharing.
                startTime = System.currentTimeMillis();
                context.startActivity(Intent.createChooser(share, "Share to"));
            } else {
                // No activity is started in this case, so startTime keeps its earlier value.
                mErrorMsg = context.getString(R.string.file_missing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveLogFile(long endTime, Context context, TestConstant.TestType testType)
    {
        final String COMMA = ",";
        long totalTime = endTime - startTime;
        // Example: an image test started at 1000 and ended at 35000 gives 34000 ms, which is over
        // 30000, so the timeout message is logged.
        if(totalTime > mTimeOut)
            mErrorMsg = context.getString(R.string.test_timeout);
        final String csvRow =  AppTestNetworkService.mCSVRow + COMMA +
                Utils.getBatteryLevel(context) + COMMA + COMMA + COMMA + testType.ordinal() + COMMA + "3" + COMMA + "100" + COMMA + Utils.getSystemInfo(context) + COMMA +
                mErrorMsg + COMMA;
        // The file appears in the row as its path text.
        final String csvRow1 = csvRow + fileToUpload + COMMA;
        final String csvRow2 = csvRow1 + totalTime + COMMA + "ms" + COMMA + COMMA + COMMA + COMMA + COMMA;
        Log.d(TAG, "writing file...");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String sessionID = Utils.createSessionId(tm.getDeviceId(), System.currentTimeMillis());
        Utils.writeLog(sessionID, csvRow2);
        // Clears the static state so the next run starts from empty values.
        resetValues();
    }

    private static void resetValues()
    {
        mErrorMsg = "";
        fileToUpload = null;
        startTime =0;
    }

}
