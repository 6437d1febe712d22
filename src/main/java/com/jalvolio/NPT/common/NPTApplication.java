/*
 * Sets up process-wide static state at startup: it creates a private app directory named NPT and
 * stores it in STORAGE_DIR, then fills appInfo with installed-package records matching four fixed
 * package names. The three boolean flags start false and nothing here changes them.
 */
package com.jalvolio.NPT.common;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NPTApplication extends Application {
	public static File STORAGE_DIR;
	public static boolean isRFServiceRunning = false;
	public static boolean isDataServiceRunning = false;
	public static boolean isUploadDialogShown = false;
	public static ArrayList<ApplicationInfo> appInfo;
	@Override
	public void onCreate() {
		TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/OpenSans.ttf");
		super.onCreate();
		ContextWrapper cw = new ContextWrapper(this);
		// The list is replaced on each onCreate, so it holds only matches from this scan.
		appInfo = new ArrayList<ApplicationInfo>();
		STORAGE_DIR = cw.getDir("NPT", Context.MODE_PRIVATE);
		if (!STORAGE_DIR.exists()) {
			STORAGE_DIR.mkdirs();
		}
		List<ApplicationInfo> packages = getPackageManager()
				.getInstalledApplications(0);
		// Matching is exact, case-sensitive equality on packageName.
		for (ApplicationInfo app : packages) {
			if(app.packageName.equals("com.google.android.youtube") || app.packageName.equals("com.google.android.gm") 
					|| app.packageName.equals("com.whatsapp") || app.packageName.equals("com.facebook.katana")){
				appInfo.add(app);
			}
		}
	}

	
}
