package com.jalvolio.NPT.tests;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

/**
 * Shown by the test screen before a script with Facebook tests: opens a Facebook session with the
 * permissions the tests need, then asks the screen (FRAGMENT_REQUEST 201, ARG1 300) to start the
 * script.
 */
public class FacebookLoginFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(getActivity(), true,
				Arrays.asList("public_profile", "user_friends", "publish_actions"), new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							Intent intent = new Intent("FRAGMENT_REQUEST");
							intent.putExtra("WHAT", 201);
							intent.putExtra("ARG1", 300);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}
					}
				});
	}
}
