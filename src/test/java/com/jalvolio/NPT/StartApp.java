/*
 * Resolves the app's launcher activity from its own manifest, builds it through its whole start-up
 * under Robolectric, then prints its title and every visible view below the content root, one line
 * per view with any text and hint, indented two spaces per level of nesting.
 */
package com.jalvolio.NPT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does (the manifest's MAIN/LAUNCHER activity) under Robolectric and
 * prints what its screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Setting the package keeps other apps' launchers out of the query; with no match, get(0)
		// throws and the test fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup() takes the activity through create, start, resume and visible, so its layout is
		// inflated before it is printed.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// A view that is INVISIBLE or GONE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text and hint are printed only for TextView and its subclasses, such as Button and
		// EditText.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text + hint);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
