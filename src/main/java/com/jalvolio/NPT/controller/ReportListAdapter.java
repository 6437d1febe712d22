package com.jalvolio.NPT.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.M_Filter_Results;
import com.jalvolio.NPT.ui.ResultItem;
import com.jalvolio.NPT.ui.SectionItem;
import com.jalvolio.NPT.ui.TestActivity;
import com.jalvolio.experiencemeprotest.R;

import java.util.ArrayList;

/**
 * Inflates a ListView to display all the test sessions that were carried out. <br>
 * Sessions are grouped into sections, one section per test type.
 */
public class ReportListAdapter extends BaseAdapter {
	/**
	 * Only a debug log tag; nothing else reads it.
	 */
	private static final String TAG = "ReportListAdapter";
	/**
	 * Each entry is one session row: index 1 holds the timestamp, 3 the script file name, 5 the
	 * score and 6 the location, so every array needs at least seven elements.
	 */
	public ArrayList<String[]> mList = new ArrayList<String[]>(); // All test sessions shown by this adapter
	private Context context;

	private LayoutInflater inflater;

	private ArrayList<M_Filter_Results> capacityTestData = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> coverageTestData = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> emailSendReceiveTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> facebookTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> fullTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> navigationTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> speedTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> webPageLoadTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> youtubeTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> customTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> pingTest = new ArrayList<M_Filter_Results>();
	private ArrayList<M_Filter_Results> twitterTest = new ArrayList<M_Filter_Results>();

	private ArrayList<ResultItem> completeData = new ArrayList<ResultItem>();
	
	/** Row position can be considered as the counter (when we add a section and its elements) */
	int rowPosition = 0;

	/**
	 * Main Constructor for the adapter. Stores details from the list and sorts using <b>separate</b> lists for 
	 * each type. Later, these are added section by section in the complete list.
	 * 
	 * @param globalList List with all test sessions
	 */
	public ReportListAdapter(Context context, ArrayList<String[]> globalList) {
		this.context = context;
		// The caller's list is kept by reference, not copied; getView's click handler searches
		// this same list later.
		mList = globalList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0; i < mList.size(); i++) {
			String[] sessionDetail = mList.get(i);
			// The formatted timestamp must split on spaces into at least three tokens, or indexing
			// below throws. The first token becomes the date and tokens two and three are rejoined
			// as the time.
			String[] dateTime = Utils.getUserDateFromTimestamp(Utils.parseLong(sessionDetail[1])).split(" ");
			String time = dateTime[1] + " " + dateTime[2];
			String date = dateTime[0];
			String location = sessionDetail[6];
			String score = sessionDetail[5];
			M_Filter_Results mFilterResults = new M_Filter_Results(
					date, location, score, time, "");
			// Only the file name decides the bucket; the names match ignoring case. Any unmatched
			// name goes to customTest.
			if (sessionDetail[3].equalsIgnoreCase("CapacityTest.txt")) {
				capacityTestData.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("CoverageTest.txt")) {
				coverageTestData.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("EmailTest.txt")) {
				emailSendReceiveTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("FacebookTest.txt")) {
				facebookTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("FullTest.txt")) {
				fullTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("NavigationTest.txt")) {
				navigationTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("SpeedTest.txt")) {
				speedTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("WebPageLoadTest.txt")) {
				webPageLoadTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("YoutubeVideoTest.txt")) {
				youtubeTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("PingTest.txt")) {
				pingTest.add(mFilterResults);
			} else if (sessionDetail[3].equalsIgnoreCase("TwitterTest.txt")) {
				twitterTest.add(mFilterResults);
			} else {
				customTest.add(mFilterResults);
			}
		}

		// The order of these blocks is the order of the sections on screen. Empty buckets get no
		// header. rowPosition always equals completeData.size() here, so each add(index, ...)
		// appends. Example: a header at 0 and two capacity rows at 1 and 2 leave rowPosition at 3
		// for the next header.
		if (capacityTestData.size() > 0) {
			Log.d(TAG, "Adding header: capacityTestData at position: " + rowPosition);
			// Send header/section name and position to add it into complete data
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Capacity Test"));
			// Send test data: array list and test type to be added in the complete data list
			addSectionItemData(capacityTestData, "CapacityTest.txt");
		}
		if (coverageTestData.size() > 0) {
			Log.d(TAG, "Adding header: coverageTestData at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Coverage Test"));
			addSectionItemData(coverageTestData, "CoverageTest.txt");
		}
		if (emailSendReceiveTest.size() > 0) {
			Log.d(TAG, "Adding header: emailSendReceiveTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(R.drawable.mango,
					"Email Send Test"));
			addSectionItemData(emailSendReceiveTest, "EmailTest.txt");
		}
		if (facebookTest.size() > 0) {
			Log.d(TAG, "Adding header: facebookTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Facebook Test"));
			addSectionItemData(facebookTest, "FacebookTest.txt");
		}
		if (fullTest.size() > 0) {
			Log.d(TAG, "Adding header: fullTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Full Test"));
			addSectionItemData(fullTest, "FullTest.txt");
		}
		if (navigationTest.size() > 0) {
			Log.d(TAG, "Adding header: navigationTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Navigation Test"));
			addSectionItemData(navigationTest, "NavigationTest.txt");
		}
		if (speedTest.size() > 0) {
			Log.d(TAG, "Adding header: speedTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Speed Test"));
			addSectionItemData(speedTest, "SpeedTest.txt");
		}
		if (webPageLoadTest.size() > 0) {
			Log.d(TAG, "Adding header: webPageLoadTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "WebPage LoadTest"));
			addSectionItemData(webPageLoadTest, "WebPageLoadTest.txt");
		}
		if (youtubeTest.size() > 0) {
			Log.d(TAG, "Adding header: youtubeTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Youtube VideoTest"));
			addSectionItemData(youtubeTest, "YoutubeVideoTest.txt");
		}
		if (pingTest.size() > 0) {
			Log.d(TAG, "Adding header: pingTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Ping Test"));
			addSectionItemData(pingTest, "PingTest.txt");
		}
		if (twitterTest.size() > 0) {
			Log.d(TAG, "Adding header: twitterTest at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Twitter Test"));
			addSectionItemData(twitterTest, "TwitterTest.txt");
		}

		if (customTest.size() > 0) {
			Log.d(TAG, "Adding header: custom at position:" + rowPosition);
			completeData.add(rowPosition, new SectionItem(
					R.drawable.mango, "Custom Test"));

			// Custom rows are added by rescanning mList rather than walking customTest. Each call
			// passes that session's own file name as the test type, which later becomes the
			// ScriptName extra.
			int customIndex = 0;
			for (int i = 0; i < mList.size(); i++) {
				String[] testData = mList.get(i);

				if (! (testData[3].equalsIgnoreCase("CapacityTest.txt")
                    || testData[3].equalsIgnoreCase("CoverageTest.txt")
				    || testData[3].equalsIgnoreCase("EmailTest.txt")
				    || testData[3].equalsIgnoreCase("FacebookTest.txt")
				    || testData[3].equalsIgnoreCase("FullTest.txt")
				    || testData[3].equalsIgnoreCase("NavigationTest.txt")
				    || testData[3].equalsIgnoreCase("SpeedTest.txt")
				    || testData[3].equalsIgnoreCase("WebPageLoadTest.txt")
				    || testData[3].equalsIgnoreCase("YoutubeVideoTest.txt")
				    || testData[3].equalsIgnoreCase("PingTest.txt")
				    || testData[3].equalsIgnoreCase("TwitterTest.txt"))) {
					// Add section data to the same position!
					addSectionItemData(new ArrayList<M_Filter_Results>(customTest.subList(customIndex, ++customIndex)), testData[3]);
					rowPosition--;
				}
			}
		}
	}

	/**
	 * Call it once the section name has been added to the complete list.<br>
	 * It adds data after the section by incrementing counter after each addition. <br>
	 * Once its done, counter is incremented (for the next test data)!<br>
	 * <b>Steps — For each test —
	 * </b>
	 * <p>
	 * (a) create section name - add it to the complete list <br>
	 * (b) add corresponding data to the list - call this method!
	 * @param testData The results belonging to this section
	 * @param testType The test type for which section is to be added
	 */
	private void addSectionItemData(ArrayList<M_Filter_Results> testData, String testType) {
		// Any exception is only printed. Rows added before it stay in completeData, and
		// rowPosition is left wherever it stopped.
		try {

			for (int j = 0; j < testData.size(); j++) {
				String date = testData.get(j).getDate();
				String location = testData.get(j).getLocation();
				String score = testData.get(j).getScore();
				String time = testData.get(j).getTime();
				// The increment comes before the add, so the first row lands directly after the
				// header just inserted at the old rowPosition.
				rowPosition = rowPosition + 1;
				Log.i(TAG, "Adding section Data at position: " + rowPosition);
				completeData
						.add(rowPosition, new M_Filter_Results(
								date, location, score, time, testType));
			}
			// This moves past the last data row, so the next header is inserted at the end of the
			// list.
			rowPosition = rowPosition + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Number of rows in the complete list, section headers included.
	 */
	@Override
	public int getCount() {
		return completeData.size();
	}

	/** Row at the specified position in the complete list. */
	@Override
	public Object getItem(int position) {
		return completeData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while completeData is not
		// rebuilt.
		return position;
	}

	/***
	 * This section inflates data in the list. <br>
	 * Each row can be either a section or normal data.<br>
	 * On clicking a list-item, details are shown via TestActivity
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResultItem i = completeData.get(position);
		View view;
		if (i.isSection()) {
			SectionItem sectionItem = (SectionItem) i;
			view = inflater.inflate(R.layout.report_list_section, null);

			TextView txtTitle = (TextView) view.findViewById(R.id.txtSeparator);
			txtTitle.setText(sectionItem.getTitleSection());
		} else {
			final M_Filter_Results entry = (M_Filter_Results) i;
			view = inflater.inflate(R.layout.report_list_item_new, null);

			// Get a reference to the Views in our layout
			final TextView txtDate = (TextView) view
					.findViewById(R.id.tvValueDate);
			final TextView txtTime = (TextView) view
					.findViewById(R.id.tvValueTime);
			final TextView txtLocation = (TextView) view
					.findViewById(R.id.tvValuePlace);
			final TextView txtScore = (TextView) view
					.findViewById(R.id.tvScore);

			txtDate.setText(entry.getDate());
			txtLocation.setText(entry.getLocation());
			txtTime.setText(entry.getTime());
			txtScore.setText(entry.getScore());

			int imageId;
			// The score must parse as an integer, or this throws NumberFormatException. The ranges
			// are: 0 gives uncertain, below 45 gives sad (negatives too), 45 to 69 gives flat, and
			// 70 or more gives happy. For example, 44 is sad, 45 is flat and 70 is happy.
			int value = Integer.valueOf(entry.getScore());
			if (value == 0) {
				imageId = R.drawable.uncertain;
			} else if (value < 45) {
				imageId = R.drawable.sad;
			} else if (value >= 45 && value < 70) {
				imageId = R.drawable.flat;
			} else {
				imageId = R.drawable.happy;
			}

			ImageView imgFace = (ImageView) view.findViewById(R.id.imgScore);
			imgFace.setImageResource(imageId);
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							TestActivity.class);
					// Android requires this flag when startActivity is called from a Context that
					// is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// This is the test type stored by addSectionItemData: a fixed file name, or
					// the session's own name for custom rows.
					String scriptName = entry.getTestName();
					
					// For this particular row find date and time to get the same session
					// Find score as well for confirmation
					// Purpose: populate details for this session when clicked
					for(int i = 0; i < mList.size(); i++) {
						String [] sessionDetail = mList.get(i);	
						String [] dateTime = Utils.getUserDateFromTimestamp(Utils.parseLong(sessionDetail[1])).split(" ");
						String time = dateTime[1] + " " + dateTime[2];
						String score = sessionDetail[5];
						
						if(time.equals(txtTime.getText().toString()) && dateTime[0].equals(entry.getDate())) {
							if(score.equals(txtScore.getText().toString())) {
								intent.putExtra("ScriptName", scriptName);
								intent.putExtra("sessionDetail", sessionDetail);
								context.startActivity(intent);
								break;
							}
						}
					}
				}
			});
		}
		return view;
	}
}
