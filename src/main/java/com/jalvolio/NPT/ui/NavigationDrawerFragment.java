/*
 * Builds the drawer as a plain list of the drawer_sections strings and passes each tapped position
 * to the hosting activity through NavigationDrawerCallbacks. The host is captured when the
 * fragment attaches, so any activity that shows this fragment must implement that interface. The
 * position is the raw list index, and the host decides which screen it opens.
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvolio.experiencemeprotest.R;

/**
 * The drawer's list of sections: 0 home, 1 coverage, 2 speed, 3 full, 4 custom, 5 my results.
 */
public class NavigationDrawerFragment extends Fragment {

	/** The section last opened, read by the test screen to pick its texts. */
	public static int mCurrentSelectedPosition = 0;

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast throws ClassCastException when the hosting activity does not implement the
		// callbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// The list is built in code with an opaque white background so the drawer covers the
		// content behind it.
		list.setBackgroundColor(0xFFFFFFFF);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawer_sections)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});
		return list;
	}
}
