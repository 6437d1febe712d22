/*
 * Starts SplashActivity when a broadcast arrives and the PASSIVE_LOGGING setting is true, with
 * false passed as the default; otherwise it only logs.
 */
package com.jalvolio.NPT.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvolio.NPT.ui.SplashActivity;

public class RMABootCompletedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent arg1) {
		Log.d("RMABootCompletedReceiver","onReceive++");
		
		if (Utils.getBoolean(ctx, "PASSIVE_LOGGING", false)) {
			Intent intent = new Intent(ctx, SplashActivity.class);
			// Android requires this flag to start an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
		else { 
			Log.d("RMABootCompletedReceiver", "PASSIVE_LOGGING is disabled.");
		}
		
	}

}
