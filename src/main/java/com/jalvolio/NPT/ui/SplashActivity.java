/*
 * On launch, copies each asset under Scripts into NPT/Scripts unless a file of that name already
 * exists, so existing files there are never overwritten. It then opens ActivityOTP and finishes,
 * so this screen is not kept in the back stack.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puts the shipped scripts (assets/Scripts) into NPT/Scripts where they are absent, then opens the
 * phone check.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File scriptDir = new File(NPTApplication.STORAGE_DIR, "NPT/Scripts");
		// mkdirs also creates NPT when it is absent; its result is not checked.
		scriptDir.mkdirs();
		try {
			// One IOException stops the copying of the remaining scripts but is only logged, and
			// the next screen still opens.
			for (String name : getAssets().list("Scripts")) {
				File script = new File(scriptDir, name);
				if (!script.exists()) {
					InputStream in = getAssets().open("Scripts/" + name);
					FileOutputStream out = new FileOutputStream(script);
					out.write(Utils.getBytes(in));
					out.close();
					in.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "copying scripts failed", e);
		}
		startActivity(new Intent(this, ActivityOTP.class));
		finish();
	}
}
