/*
 * Runs a test script through two bound background services and shows its progress, the live
 * network details and the final score. In report mode it shows the stored results of an earlier
 * session instead. The services, and local "FRAGMENT_REQUEST" broadcasts, deliver Messages to
 * IncomingHandler through mMessenger. The handler updates the script list, the progress bars and
 * the test fragments, and starts the report upload. Outgoing requests go through the two send
 * helpers, which set mMessenger as the reply target. The handler also reads ScriptRunnerService's
 * static mTestList, mCurrTestIndex, mScore and mScriptState directly. Starting a run needs the
 * script runner connection, which arrives asynchronously after doBindService.
 */
package com.jalvolio.NPT.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.opencsv.CSVReader;
import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.ScriptListAdapter;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.NPT.services.NetworkService;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.tests.FacebookLoginFragment;
import com.jalvolio.NPT.tests.TestCommand;
import com.jalvolio.NPT.tests.WebPageFragment;
import com.jalvolio.NPT.tests.YouTubeFragment;
import com.jalvolio.experiencemeprotest.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TestActivity extends Activity implements LocationListener
{
    /**
     * Holds the fragment currently placed in fragment_container. It is set by loadFragment or by
     * the start button's Facebook branch, and removed by unloadFragment. onActivityResult forwards
     * results to it when it is a FacebookLoginFragment.
     */
    Fragment mFragment;
	Menu mMenu;
	public ScriptListAdapter mScriptListAdapter;	
	ListView scriptListView;
	TextView txtOutput,txtInput,txtUnit,txtError;
	ProgressBar progressTest;
	Button btnStart;
	TextView txtOperator, txtTech, txtSignal;
	TextView txtTitle;
	TextView txtSubTitle;
	TextView txtDescription;
	TextView txtScore;
	private LinearLayout section1;
	private LinearLayout linearLayoutCityScore;

	private PopupWindow popupWindow;

	/**
	 * Set in onCreate: true when the intent carries "sessionDetail", meaning stored results are
	 * shown and the start button is hidden.
	 */
	private boolean reportingMode;
	
	private static final String TAG = "NPTAppTestActivity";
	/**
	 * Results for this request code are only logged, and only when mFragment is not a
	 * FacebookLoginFragment.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 1034;

	/**
	 * Given as replyTo on every outgoing service message. The broadcast receiver and loadReport
	 * also post to it, so every UI update here runs on the handler's thread, including work that
	 * starts on loadReport's background thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Dispatches on msg.what. Codes 200 to 203 are plain numbers that reach it through
	 * mMessageReceiver or loadReport. The other codes are the services' constants.
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Only logged; the bundle is fetched but nothing is read from it.
			case ScriptRunnerService.MSG_CHANGE_LOCATION_SETTING:
			{
				Log.d(TAG, "received ScriptRunnerService.MSG_CHANGE_LOCATION_SETTING");
				msg.getData();
				break;
			}
			// arg2 is the list index passed to refreshTestView. arg1 selects a branch: -1 triggers
			// the report load, 1 starts a new repeat, and any other value updates the running
			// total.
			case ScriptRunnerService.MSG_TEST_STATUS_UPDATE:
			{
				Log.d(TAG, "received ScriptRunnerService.MSG_TEST_STATUS_UPDATE");
				// In report mode the stored session results are loaded in the background
				if (msg.arg1 == -1 && TestActivity.this.getIntent().hasExtra("sessionDetail"))
				{
					final String[]  sessionDetail = TestActivity.this.getIntent().getStringArrayExtra("sessionDetail");
					new Thread(new Runnable() {
						@Override
						public void run() 
						{
							TestActivity.this.loadReport(sessionDetail[0]);
						}
					}).start();
				}

				// The adapter is created lazily on the first status update. Cases 202 and 203 and
				// refreshTestView dereference it, so they must not arrive before a MSG_TEST_STATUS_UPDATE.
				if (mScriptListAdapter == null)
				{	
					mScriptListAdapter = new ScriptListAdapter(TestActivity.this);

					scriptListView.setAdapter(mScriptListAdapter);
				}

				Log.d(TAG, "calling refreshTestView");
				refreshTestView(msg.arg2);

				// Example: repeat 2 of 4 gives repeatProgress = 1/4*100 = 25 and
				// singleScriptMaxProgress = 100/4 = 25. Integer division truncates, so 3 repeats
				// give 33 per repeat. totalRepeatCount must be non-zero, or the integer division
				// throws ArithmeticException.
				if (msg.arg1 == 1)
				{
					Bundle b = msg.getData();
					int repeatCount = b.getInt("mRepeatCount");
					int totalRepeatCount = b.getInt("mTotalRepeatCount");

					repeatProgress = (int) ((float)(repeatCount - 1)/totalRepeatCount*100);
					singleScriptMaxProgress = 100/totalRepeatCount;
					
					((ProgressBar)findViewById(R.id.progressFinal)).setProgress(repeatProgress);
				}
				else
				{
					// Example with repeatProgress 25 and singleScriptMaxProgress 25, at test 2 of
					// 5 with the test bar at 60. scriptProgress is 40%, which scales to 25*40/100
					// = 10. The per-test share is 25/5 = 5, so 60% of it is 3. The secondary
					// progress becomes 25+10+3 = 38. mTestList must not be empty, since the
					// integer division below would throw.
					scriptProgress = (int) (((float)ScriptRunnerService.mCurrTestIndex/ScriptRunnerService.mTestList.size())*100);
					scriptProgress = singleScriptMaxProgress*scriptProgress/100;
					
					int testProgress = progressTest.getProgress();
					
					int singleTestMaxProgress = singleScriptMaxProgress/ScriptRunnerService.mTestList.size();
					testProgress = singleTestMaxProgress*testProgress/100;
					
					((ProgressBar)findViewById(R.id.progressFinal)).setSecondaryProgress(repeatProgress+scriptProgress+testProgress);
				}

				break;
			}
		
		// Each field is updated only when present in the bundle, so a partial update keeps the
		// earlier values of the other fields.
		case NetworkService.MSG_NETWORK_UPDATE:
			Bundle b = msg.getData();
			String strOperator = b.getString("keyOperator");
			if (strOperator != null)
				txtOperator.setText(strOperator);
			
			String strTech = b.getString("keyTech");
			if (strTech != null)
				txtTech.setText(strTech);
			
			String strSignal = b.getString("keySignal");
			if (strSignal != null)
				txtSignal.setText(strSignal+"dBm");
			break;
		// Ends a run, whether it completed or was aborted. It dismisses the wait dialog shown by
		// the abort branch of handleStartStop, fills the final bar and brings back the action bar
		// and the back button. The label written last is restart_test, so the next press takes the
		// restart branch of handleStartStop.
		case ScriptRunnerService.MSG_TEST_STOP:
			btnStart.setText(getString(R.string.start_test));
			
			if(waitingProgress != null && waitingProgress.isShowing())
				waitingProgress.dismiss();

			refreshTestView(ScriptRunnerService.mCurrTestIndex);
			((ProgressBar)findViewById(R.id.progressFinal)).setProgress(100);
			ActionBar ab = getActionBar();
			ab.show();
			Button back = (Button)findViewById(R.id.btnBack);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					onBackPressed();
				}
			});
			btnStart.setVisibility(View.VISIBLE);
			btnStart.setText(getString(R.string.restart_test));
			break;
			// arg1 is the TestConstant.TestType ordinal handed to loadFragment.
			case 200:
			{
				section1.setVisibility(View.VISIBLE);
				loadFragment(msg.arg1);
				break;
			}
			// arg2 equal to 1 tells unloadFragment the test was aborted. arg1 equal to 300 also
			// asks for a run start, which happens only while the button still reads start_test, so
			// a running script is not started twice.
			case 201:
			{
				section1.setVisibility(View.GONE);
				unloadFragment(msg.arg2);

				if (msg.arg1 == 300)
				{
					if(btnStart.getText().toString().equalsIgnoreCase(getString(R.string.start_test)))
					{
						handleStartStop();
					}
					else
					{
						Log.d(TAG, "test is already running!!!!");
					}
				}
				break;
			}
			case ScriptRunnerService.MSG_REPORT_READY: 
			{
				Log.d(TAG, "received ScriptRunnerService.MSG_REPORT_READY");
				// The upload needs both reports, in either order. Whichever report-ready message comes
				// second triggers it, and startReportUpload clears both flags for the next run.
				isTestReportReady =  true;
				
				if(isNetworkReportReady)
				{
					startReportUpload();
				}
				break;
			}
			case NetworkService.MSG_REPORT_READY:
			{
				Log.d(TAG, "received NetworkService.MSG_REPORT_READY");
				isNetworkReportReady =  true;
				
				if(isTestReportReady)
				{
					startReportUpload();
				}
				break;
			}
			// Shows ScriptRunnerService.mScore, then redraws the currently selected row.
			case 202:
			{
				updateScoreSection(ScriptRunnerService.mScore);
				refreshTestView(mScriptListAdapter.selectedIndex);
				break;
			}
			// Sent by loadReport after the stored results are copied into mTestList. It moves the
			// selection and the progress view back to the first test.
			case 203: 
			{
				mScriptListAdapter.selectedIndex = 0;
				refreshTestView(0);
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}

	}
	/**
	 * Upload gate flags, one per report source; both must be true before startReportUpload
	 * proceeds.
	 */
	boolean isNetworkReportReady = false;
	boolean isTestReportReady = false;
	/**
	 * Null until onServiceConnected runs and again after a disconnect. Sends made while it is null
	 * fail inside the send helper's catch block.
	 */
	Messenger mNetworkService;
	boolean mIsBoundNetworkService = false;
	Messenger mScriptRunnerService;
	boolean mIsBoundScriptRunnerService = false;
	/**
	 * Created lazily by the first doScreenWakeLock(true) call.
	 */
	PowerManager.WakeLock screenWakeLock = null;
	/**
	 * Converts a local "FRAGMENT_REQUEST" broadcast into a Message for mMessenger. Missing extras
	 * default to WHAT -1, ARG1 -1 and ARG2 0. It is registered only outside report mode.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int what = intent.getIntExtra("WHAT", -1);
			int arg1 = intent.getIntExtra("ARG1",-1);
			int arg2 = intent.getIntExtra("ARG2",0);
			Bundle b = intent.getBundleExtra("DATA");

			Log.d(TAG,"Got message: FRAGMENT_REQUEST"+what);

			// A missing or negative WHAT drops the broadcast without posting anything.
			if (what >= 0)
			{
				Message msg = Message.obtain();
				msg.what = what;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				
				if(b !=  null)
				{
					msg.setData(b);
				}

				try
				{
					mMessenger.send(msg);
				} 
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Set to the most recently created TestActivity in onCreate.
	 */
	public static Activity instance = null;

	private LocationManager locationManager;

	/**
	 * init must run right after setContentView because every view field stays null until then. The
	 * service binding starts before the report-mode branch, and that branch relies on the
	 * service's status updates to load the stored results.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		init();
		registerGPS();
		btnStart.setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutMyScore).setVisibility(View.VISIBLE);

		// An automatic start: the drawer is locked closed and the wait dialog covers the screen
		// until the deferred start below runs.
		if(getIntent().hasExtra("launchMode"))
		{
			DrawerLayout dl = (DrawerLayout)findViewById(R.id.drawer_layout);
			dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			displayWaitingProgress("Initializing...");

			// handleStartStop sends through mScriptRunnerService, which is set only in
			// onServiceConnected. The bind started later in doBindService completes
			// asynchronously, so the start is deferred by 2000 ms, and again while unbound.
			final Handler myHandler = new Handler();
			myHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(mScriptRunnerService == null)
					{
						myHandler.postDelayed(this, 2000);
						return;
					}
					waitingProgress.dismiss();
					handleStartStop();
				}
			}, 2000);
		}

		// The name is saved under "scriptName", the key later read by handleStartStop,
		// setStartParameters and the script runner connection. The switch picks the texts for the
		// drawer position: 1 is coverage, 2 is speed, and 3 and 4 are experience. Any other
		// position leaves the layout texts unchanged.
		if(getIntent().hasExtra("ScriptName"))
		{
			String scriptName = getIntent().getStringExtra("ScriptName");
			setMyActionBar(scriptName);
			Utils.saveString(this, "scriptName", scriptName);
			this.setTitle(scriptName);
			
			switch (NavigationDrawerFragment.mCurrentSelectedPosition) 
			{
			case 1: 
			{
				txtTitle.setText(getString(R.string.coverage_title));
				txtSubTitle.setText(getString(R.string.coverage_subtitle1));
				txtDescription.setText(getString(R.string.coverage_description1));
				break;
			}
			case 2:
			{
				txtTitle.setText(getString(R.string.speed_title));
				txtSubTitle.setText(getString(R.string.speed_subtitle1));
				txtDescription.setText(getString(R.string.speed_description1));
				break;
			}
			case 3:
			case 4:
			{
				txtTitle.setText(getString(R.string.experience_title));
				txtSubTitle.setText(getString(R.string.experience_subtitle1));
				txtDescription.setText(getString(R.string.experience_description1));
				break;
			}
			default:
				break;
			}
		}
		
		instance = this;

		doBindService();

		// sessionDetail[0] is the session id used by loadReport, [3] is the session name and [5]
		// is the stored score. String.split takes a regular expression, and element 0 keeps the
		// text before the first match, so "run1.txt" becomes "run1".
		if(getIntent().hasExtra("sessionDetail"))
		{
			reportingMode = true;
			String[] sessionDetail = getIntent().getStringArrayExtra("sessionDetail");
			
			findViewById(R.id.networkLayout).setVisibility(View.GONE);
			btnStart.setVisibility(View.GONE);
			
			int score = Utils.parseInt(sessionDetail[5]);
			updateScoreSection(score);
			
			this.setTitle("My Results : "+sessionDetail[3].split(".txt")[0]);
		}
		else
		{
			reportingMode = false;
			// Live mode: this listener decides how a press starts or stops the run, and the window
			// stays on while the activity is shown.
			btnStart.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					if (!Utils.isInternetConnectionActive(TestActivity.this))
					{
						Toast.makeText(TestActivity.this, "Internet not available", Toast.LENGTH_SHORT).show();
					}
					else if (btnStart.getText().toString().equalsIgnoreCase(getString(R.string.start_test)) && Utils.isContainsFacebook()) 
					{
						findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);

						mFragment = new FacebookLoginFragment();
						getFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commitAllowingStateLoss();
					}
					else
					{
						handleStartStop();
					}
				}
			});
			
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("FRAGMENT_REQUEST"));
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Log.d(TAG,"onCreate++");
	}
	
	/**
	 * Closes the active Facebook session and clears its token. When no session is active, a new
	 * one is created and made active first, then closed the same way.
	 */
	private void logOutFromfacebook()
	{
		Session session = Session.getActiveSession();

		if (session != null)
		{
			if (!session.isClosed())
			{
				session.closeAndClearTokenInformation();
			}
		} 
		else 
		{
			session = new Session(this);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();
		}

	}
	
	/**
	 * Requests GPS fixes at most every 1000 ms and 10 m apart, with this activity as the listener.
	 * It is called from onCreate and onResume, and onPause removes the updates.
	 */
	private void registerGPS()
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
	}

	/**
	 * Set the Action Bar
	 * @param mTitle script name shown as title, without the ".txt" extension
	 */
	private void setMyActionBar(CharSequence mTitle)
	{
		String strTestName = mTitle.toString();

		// replace removes every ".txt" in the name, not only a trailing one.
		if(strTestName.contains(".txt"))
			strTestName = strTestName.replace(".txt","");

		ActionBar actionBar = getActionBar();			
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(strTestName);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_grey_title_bar));
	}

	/**
	 * Caches the views of activity_test. Any method that touches these fields needs this to have
	 * run after setContentView.
	 */
	private void init() 
	{
		txtScore = (TextView) findViewById(R.id.txtScore);			
		section1 = (LinearLayout) findViewById(R.id.section1);
		linearLayoutCityScore = (LinearLayout) findViewById(R.id.linearLayoutCityScore);
		btnStart = (Button)findViewById(R.id.btnStart);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtSubTitle = (TextView)findViewById(R.id.txtSubTitle);
		txtDescription = (TextView)findViewById(R.id.txtDescription);
		txtOutput = (TextView) findViewById(R.id.txtOutput);
		txtInput =(TextView)findViewById(R.id.txtInput);
		txtUnit =(TextView)findViewById(R.id.txtUnit);
		txtError=(TextView)findViewById(R.id.txtError);
		progressTest=(ProgressBar)findViewById(R.id.progressTest);
		txtOperator = (TextView) findViewById(R.id.txtNetwork);
		txtTech = (TextView) findViewById(R.id.txtTech);
		txtSignal = (TextView) findViewById(R.id.txtSignal);
		scriptListView =  (ListView)findViewById(R.id.listViewScript);		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (locationManager != null)
		{
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerGPS();
	}

	/**
	 * Runs on the background thread started by the status handler. It reads testReport.csv from
	 * STORAGE_DIR/NPT/Reports/<sessionId>/ and copies each result row into the matching
	 * TestCommand. It then posts 203 so the list is redrawn on the handler's thread. A missing
	 * file throws FileNotFoundException, an IOException, which is caught here, and 203 is still
	 * posted.
	 */
	private void loadReport(String sessionId)
	{
		String testReportPath = NPTApplication.STORAGE_DIR+"/NPT/Reports//"+sessionId+"/testReport.csv";
		
		try 
		{
			CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(testReportPath)));

			String[] reportRow;
			// Reading stops at the first missing or short row
			while((reportRow = reader.readNext()) != null && reportRow.length >= 39)
			{
				// Only rows whose column 27 is "3" carry results. Column 25 is the test's index in
				// mTestList and must be within its size. Columns 30 to 38 supply the error cause,
				// the input and the six outputs.
				if(reportRow[27].equalsIgnoreCase("3"))
				{
					int index = Utils.parseInt(reportRow[25]);
					TestCommand cmd = ScriptRunnerService.mTestList.get(index);

					cmd.init();

					cmd.updateOutput(OutParamIndex.INDEX_INPUT, "Input", reportRow[31]);
					cmd.updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", reportRow[30]);
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT1, "Output1", reportRow[32],reportRow[33]);
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT2, "Output2", reportRow[34],"");
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT3, "Output3", reportRow[35],"");
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT4, "Output4", reportRow[36],"");
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT5, "Output5", reportRow[37],"");
					cmd.updateOutput(OutParamIndex.INDEX_OUTPUT6, "AvgResolution", reportRow[38],"");
				}
			}
			reader.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		Message msg = Message.obtain();
		msg.what = 203;
		try
		{
			mMessenger.send(msg);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A negative position changes nothing. The progress bar is filled from the test's progress
	 * output: "45" shows 45, and a negative value such as "-1" switches the bar to indeterminate.
	 * With no progress parameter the bar shows 0.
	 */
	void refreshTestView(int position)
	{
		Log.d(TAG, "refreshTestView++, position="+position);
		if(position >= 0)
		{
			TestCommand testCmd = ScriptRunnerService.mTestList.get(position);
			Param outputParam = null;
			// Output parameter 3 holds the test progress
			if (OutParamIndex.INDEX_PROGRESS < testCmd.mOutputParams.size())
			{
				outputParam = testCmd.mOutputParams.get(OutParamIndex.INDEX_PROGRESS);
			}
			int progress = 0;
			if (outputParam != null) 
			{
				progress = Utils.parseInt(outputParam.getValue());
			}
			if (progress >= 0)
			{
				progressTest.setIndeterminate(false);
				progressTest.setProgress(progress);

			}
			else
			{
				progressTest.setIndeterminate(true);
			}

			scriptListView.smoothScrollToPosition(position);
			mScriptListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The action depends on the button label. "start" starts the run. "restart" clears the test
	 * list, resets the service (MSG_REGISTER_CLIENT), reloads the saved script (MSG_LOAD_SCRIPT) and
	 * then starts. Any other label aborts with MSG_TEST_STOP, and the MSG_TEST_STOP reply dismisses
	 * the wait dialog. All of these go through one Messenger, so the service receives them in the
	 * order sent.
	 */
	protected void handleStartStop()
	{
		if(btnStart.getText().toString().equalsIgnoreCase(getString(R.string.start_test)))
		{
			Log.d(TAG, "handleStartStop : Start" );
			setStartParameters();
		}
		else if(btnStart.getText().toString().equalsIgnoreCase(getString(R.string.restart_test)))
		{
			txtTitle.setVisibility(View.GONE);
			txtScore.setVisibility(View.GONE);

			Log.i(TAG,"RETEST CALLED");

			// The list is cleared and the adapter notified before the register and reload
			// requests, so the old results disappear at once.
			ScriptRunnerService.mTestList.clear();
			mScriptListAdapter.notifyDataSetChanged();

			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_REGISTER_CLIENT, 0, 0, null);
			Bundle b = new Bundle();
			String scriptName = Utils.getString(this, "scriptName", "defaultScript.txt");

			b.putString("scriptName", scriptName);
			setTitle(getString(R.string.app_name)+" : " + scriptName);

			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_LOAD_SCRIPT, 0, 0, b);

			setStartParameters();
		}
		else
		{

			// Abort branch: the dialog stays up until the service answers with MSG_TEST_STOP.
			displayWaitingProgress("Please wait...");
			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_TEST_STOP, 0, 0, null);
			ActionBar ac = getActionBar();
			ac.show();
		}
	}

	/**
	 * Switches the screen into running state and sends MSG_TEST_START. The bundle carries the
	 * script name, the start time and a session id built from the device id and that same
	 * timestamp. The label becomes abort_test, so the next handleStartStop takes the stop branch.
	 * The action bar stays hidden until MSG_TEST_STOP shows it again.
	 */
	private void setStartParameters()
	{
		section1.setVisibility(View.GONE);

		linearLayoutCityScore.setVisibility(View.GONE);
		btnStart.setText(getString(R.string.abort_test));
		String scriptName = Utils.getString(TestActivity.this, "scriptName", "defaultScript.txt");
		Bundle b = new Bundle();
		b.putString("scriptName", scriptName);
		
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		long timestamp = System.currentTimeMillis();
		b.putLong("startTime", timestamp);
		b.putString("sessionId", Utils.createSessionId(tm.getDeviceId(),timestamp));
		
		sendMessageToScriptRunnerService(ScriptRunnerService.MSG_TEST_START,0,0,b);
		section1.setVisibility(View.GONE);
		ActionBar ac = getActionBar();
		ac.hide();
		// Second-phase texts for the drawer position, using the same position mapping as onCreate.
		switch (NavigationDrawerFragment.mCurrentSelectedPosition) 
		{
		case 1: 
		{
			txtSubTitle.setText(getString(R.string.coverage_subtitle2));
			txtDescription.setText(getString(R.string.coverage_description2));
			break;
		}
		case 2:
		{
			txtSubTitle.setText(getString(R.string.speed_subtitle2));
			txtDescription.setText(getString(R.string.speed_description2));
			break;
		}
		case 3:
		case 4:
		{
			txtSubTitle.setText(getString(R.string.experience_subtitle2));
			txtDescription.setText(getString(R.string.experience_description2));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * While the service reports a running script, Back only shows a dialog and leaves the activity
	 * open.
	 */
	@Override
	public void onBackPressed() 
	{
		if(isTestRunning())
		{
			displayDialogTestRunning();
		}
		else
		{
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.test_menu, menu);
		mMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * While a script runs, every item, including ones this method does not handle, is refused with
	 * a dialog and the method returns false. Otherwise settings, upload and about open their
	 * screens directly, and "change script" waits for a result under request code 1001.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean allowAciton = true;
		int id = item.getItemId();

		if (isTestRunning())
		{
			allowAciton = false;
			displayDialogTestRunning();
		}
		else if (id == R.id.action_settings) 
		{
			Intent intent = new Intent(getApplicationContext(),SettingsPrefActivity.class );
			startActivity(intent);

		}
		else if (id == R.id.action_upload_report) 
		{
			// null means the upload screen gets no "filesToBeUpload" extra.
			uploadReports(null);
		}
		else if (id == R.id.action_change_script) 
		{
			Intent intent = new Intent(getApplicationContext(),ScriptSelection.class );												
			startActivityForResult(intent, 1001);
		}
		else if(id == R.id.action_about)
		{
			Intent intent = new Intent(getApplicationContext(),AboutActivity.class );		
			intent.putExtra("caller", "TestActivity");
			startActivity(intent);
		}
		else
		{
			allowAciton = super.onOptionsItemSelected(item);
		}

		return allowAciton;
	}

	/**
	 * Request code 1001 comes back from ScriptSelection. The chosen name is saved, progress is
	 * reset and the service is asked to load the script. The second setTitle call replaces the
	 * first. The branch checks come in order, so while mFragment is a FacebookLoginFragment it
	 * receives every result other than 1001, including REQUEST_CHECK_SETTINGS.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001) 
		{
			if(data != null && data.hasExtra("scriptName"))
			{
				btnStart.setVisibility(View.VISIBLE);
				section1.setVisibility(View.GONE);
				((ProgressBar)findViewById(R.id.progressFinal)).setProgress(0);
				
				String scriptName = data.getStringExtra("scriptName");
				Utils.saveString(this, "scriptName", scriptName);
				Bundle b = new Bundle();
				b.putString("scriptName", scriptName);
				setTitle(getString(R.string.app_name)+" : " + scriptName);
				sendMessageToScriptRunnerService(ScriptRunnerService.MSG_LOAD_SCRIPT, 0, 0, b);

				Utils.saveString(this, "scriptName", scriptName);
				this.setTitle(scriptName);
				switch (NavigationDrawerFragment.mCurrentSelectedPosition) 
				{
				case 1: 
				{
					txtTitle.setText(getString(R.string.coverage_title));
					txtSubTitle.setText(getString(R.string.coverage_subtitle1));
					txtDescription.setText(getString(R.string.coverage_description1));
					break;
				}
				case 2:
				{
					txtTitle.setText(getString(R.string.speed_title));
					txtSubTitle.setText(getString(R.string.speed_subtitle1));
					txtDescription.setText(getString(R.string.speed_description1));
					break;
				}
				case 3:
				case 4:
				{
					txtTitle.setText(getString(R.string.experience_title));
					txtSubTitle.setText(getString(R.string.experience_subtitle1));
					txtDescription.setText(getString(R.string.experience_description1));
					
					// Position 4 also shows the first menu item, once the options menu has been
					// created.
					if(NavigationDrawerFragment.mCurrentSelectedPosition == 4 && mMenu != null)
					{
						mMenu.getItem(0).setVisible(true);
					}
					
					break;
				}
				default:
					break;
				}
			}
		}
		else if (mFragment instanceof FacebookLoginFragment) 
		{
			mFragment.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == REQUEST_CHECK_SETTINGS)
		{
			Log.d(TAG, "resultCode="+resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every message carries mMessenger as replyTo so the service can answer this activity. If the
	 * service is not connected, send throws a NullPointerException on the null messenger. If the
	 * service is gone, it throws RemoteException. Either way the exception is logged and the
	 * message is dropped.
	 */
	private void sendMessageToNetworkService(int what, int arg1, int arg2, Bundle bundle)
	{
		Message msg = Message.obtain(null, what);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (bundle != null)
		{
			msg.setData(bundle);
		}
		msg.replyTo = mMessenger;

		try
		{
			mNetworkService.send(msg);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error while sending mesage to service. Msg Type " + what);
			e.printStackTrace();
		}
	} 
	
	/**
	 * Works like sendMessageToNetworkService but targets mScriptRunnerService, which stays null
	 * until its connection is made.
	 */
	private void sendMessageToScriptRunnerService(int what, int arg1, int arg2, Bundle bundle)
	{
		Message msg = Message.obtain(null, what);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (bundle != null)
		{
			msg.setData(bundle);
		}
		msg.replyTo = mMessenger;

		try
		{
			mScriptRunnerService.send(msg);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error while sending mesage to service. Msg Type " + what);
			e.printStackTrace();
		}
	} 
	
	@Override
	protected void onDestroy() 
	{
		// The final messages unregister this screen from both services. A send
		// failure, including a service that never connected, is caught and logged by the send
		// helpers.
		try 
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

			sendMessageToNetworkService(NetworkService.MSG_UNREGISTER_CLIENT, 0, 0, null);
			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_UNREGISTER_CLIENT, 0, 0, null);
			// Unbinding uses the application context, matching the context used in doBindService,
			// and happens only while the flag shows a live binding. Both services were also
			// started with startService, so unbinding alone does not stop them.
			if(mIsBoundNetworkService)
				getApplicationContext().unbindService(mNetworkServiceConnection);
			if(mIsBoundScriptRunnerService)
				getApplicationContext().unbindService(mScriptRunnerServiceConnection);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * A true argument creates a SCREEN_DIM wake lock on first use and acquires it. A false
	 * argument releases it, so it must follow a true call, since the field is null until then.
	 * Wake locks are reference counted by default, so each acquire needs its own release.
	 */
	void doScreenWakeLock(boolean lock)
	{
		if(lock)
		{
			if(screenWakeLock == null)
			{
				screenWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
			}

			screenWakeLock.acquire();
		}
		else
		{
			screenWakeLock.release();
		}
	}

	/**
	 * Each service is both started and bound through the application context. The connections
	 * below set the messengers once the bindings complete.
	 */
	void doBindService()
	{
		Log.d(TAG, "nwservice scriptservice init");
		Intent networkService = new Intent(this, NetworkService.class);
		this.startService(networkService);
		getApplicationContext().bindService(new Intent(this, NetworkService.class), mNetworkServiceConnection, BIND_AUTO_CREATE);
		Intent scriptRunnerService = new Intent(this, ScriptRunnerService.class);
		this.startService(scriptRunnerService);
		getApplicationContext().bindService(new Intent(this, ScriptRunnerService.class), mScriptRunnerServiceConnection, BIND_AUTO_CREATE);

	}

	/**
	 * On connect, this activity registers as the network service's client. A disconnect clears the
	 * messenger, so later sends fail inside the helper's catch block.
	 */
	private ServiceConnection mNetworkServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mNetworkService = new Messenger(service);
			mIsBoundNetworkService = true;
			sendMessageToNetworkService(NetworkService.MSG_REGISTER_CLIENT, 0, 0, null);
			Log.d(TAG, "nwservice connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mIsBoundNetworkService = false;
			mNetworkService = null;
		}
	};
	
	private ServiceConnection mScriptRunnerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the runner is reset (MSG_REGISTER_CLIENT) and the saved script is loaded
			// (MSG_LOAD_SCRIPT). The
			// script name defaults to "defaultScript.txt" when none has been saved.
			mScriptRunnerService = new Messenger(service);
			mIsBoundScriptRunnerService = true;
			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_REGISTER_CLIENT, 0, 0, null);

			Bundle b = new Bundle();
			String scriptName = Utils.getString(TestActivity.this, "scriptName", "defaultScript.txt");
			b.putString("scriptName", scriptName);
			setTitle(getString(R.string.app_name) + " : " + scriptName);
			
			sendMessageToScriptRunnerService(ScriptRunnerService.MSG_LOAD_SCRIPT, 0, 0, b);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mIsBoundScriptRunnerService = false;
			mScriptRunnerService = null;
		}
	};

	/**
	 * One dialog is reused. It is shown for the automatic-start wait and for an abort. The
	 * deferred start runnable and MSG_TEST_STOP dismiss it.
	 */
	private ProgressDialog waitingProgress;

	/**
	 * The dialog cannot be cancelled by the user. A call while it is already showing only changes
	 * its message. Exceptions from creating or showing it are printed and ignored.
	 */
	private void displayWaitingProgress(String msg)
	{
		try 
		{
			if(waitingProgress == null)
			{
				waitingProgress = new ProgressDialog(this);
			}
			
			waitingProgress.setCanceledOnTouchOutside(false);
			waitingProgress.setCancelable(false);
			waitingProgress.setMessage(msg);
			waitingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			if (!waitingProgress.isShowing())
			{
				waitingProgress.show(); 
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shared across status updates. The arg1 == 1 branch sets repeatProgress and
	 * singleScriptMaxProgress, and the other updates read them. Both stay 0 until the first repeat
	 * update.
	 */
	int repeatProgress = 0;
	int scriptProgress = 0;
	int singleScriptMaxProgress = 0;

	/**
	 * Switches the header to score mode and uses the score both as text and as the final bar's
	 * value, clearing the secondary progress. Bands: 0 gives the uncertain icon on white, below 45
	 * the sad icon on red, 45 to 69 the flat icon on yellow, and 70 and above the happy icon on
	 * green. For example, 52 shows the flat icon, and a negative score falls into the sad band.
	 */
	public void updateScoreSection(int score)
	{	
		txtTitle.setText(getString(R.string.your_experience_score_is));
		txtTitle.setVisibility(View.VISIBLE);
		section1.setVisibility(View.VISIBLE);
		linearLayoutCityScore.setVisibility(View.VISIBLE);

		txtSubTitle.setVisibility(View.GONE);
		txtDescription.setVisibility(View.GONE);

		txtScore.setVisibility(View.VISIBLE);
		txtScore.setText(String.valueOf(score));

		((ProgressBar)findViewById(R.id.progressFinal)).setSecondaryProgress(0);
		((ProgressBar)findViewById(R.id.progressFinal)).setProgress(score);

		ImageView imgViewResultIcon = (ImageView)findViewById(R.id.imgViewResultIcon);
		TextView txtTopSameOperator = (TextView)findViewById(R.id.txtTopSameOperator);
		TextView txtTopOtherOperator = (TextView)findViewById(R.id.txtTopOtherOperator);
		TextView txtLastUpdated = (TextView)findViewById(R.id.txtLastUpdated);

		//Color based on score
		if(score == 0)
		{
			imgViewResultIcon.setImageResource(R.drawable.uncertain);
			linearLayoutCityScore.setBackgroundColor(Color.rgb(255, 255, 255));
		}
		else if(score < 45)
		{
			imgViewResultIcon.setImageResource(R.drawable.sad);
			linearLayoutCityScore.setBackgroundColor(Color.rgb(255, 85, 85));
		}
		else if(score >= 45 && score < 70)
		{
			imgViewResultIcon.setImageResource(R.drawable.flat);
			linearLayoutCityScore.setBackgroundColor(Color.rgb(250, 238, 90));
		}
		else
		{
			imgViewResultIcon.setImageResource(R.drawable.happy);
			linearLayoutCityScore.setBackgroundColor(Color.rgb(130, 228, 157));
		}

		// These ranking lines are fixed strings, not computed from the score.
		txtTopSameOperator.setText("I am Top 15% among subscribers of same operator.");

		txtTopOtherOperator.setText("Top 7% among all subscribers in the city.");
		txtLastUpdated.setText("Last updated: "+Utils.getUserDateFromTimestamp(System.currentTimeMillis()));
	}

	/**
	 * Reads the service's static state directly, without a message round trip, so it answers
	 * correctly only within the same process.
	 */
	private boolean isTestRunning()
	{
		return ScriptRunnerService.mScriptState == TestConstant.TestState.RUNNING;
	}

	/**
	 * Renders section1's drawing cache into a bitmap and writes it as JPEG data at quality 100 to
	 * report.png in the external storage root. It then opens a share chooser for that file. A
	 * write failure is only printed, and the chooser still opens with the same path.
	 */
	public void shareResult(View v) 
	{
		 section1.setDrawingCacheEnabled(true);
		    section1.buildDrawingCache(true);
		    Bitmap b = Bitmap.createBitmap(section1.getDrawingCache());
		    section1.setDrawingCacheEnabled(false);
		    
		        String extr = Environment.getExternalStorageDirectory().getAbsolutePath();
		        String fileName = "report.png";
		        File myPath = new File(extr,fileName);
		        FileOutputStream fos = null;
		        try 
		        {
		            fos = new FileOutputStream(myPath);
		            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		            fos.flush();
		            fos.close();
		        } 
		        catch (FileNotFoundException e) 
		        {
		            e.printStackTrace();
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        }
		        Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        emailIntent.setType("*/*");
		        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myPath));
		        startActivity(Intent.createChooser(emailIntent , "Share File"));
	}
	
	public void startReportUpload()
	{
		Log.d(TAG, "startReportUpload++");
		// The upload runs only when both reports are ready and no upload dialog is showing. If a
		// dialog is showing, both flags stay set and nothing happens. The list holds only the
		// current session id from ScriptRunnerService.
		if(isNetworkReportReady && isTestReportReady && !NPTApplication.isUploadDialogShown)
		{
			isNetworkReportReady = false;
			isTestReportReady = false;
			
			ArrayList<String> sessionFolder = new ArrayList<String>();
			sessionFolder.add(ScriptRunnerService.mSessionId);
			
			uploadReports(sessionFolder);
		}
		else
		{
			Log.d(TAG, "startReportUpload- RETURN");
		}
	}
	
	private void uploadReports(ArrayList<String> sessionFolder)
	{

		Log.i("TestActivity", "upload_activity_called");
		Intent intent = new Intent(getApplicationContext(), ReportUploadActivity.class);
		if (sessionFolder != null)
		{
			intent.putExtra("filesToBeUpload", sessionFolder);
		}
		startActivity(intent);
	}
	
	/**
	 * testType is an ordinal into TestType.values(), so an out-of-range value throws. Only
	 * WEBPAGE_LOAD and YOUTUBE create a new fragment. FACEBOOK_STATUS adds nothing, and any other
	 * type adds mFragment as it already stands.
	 */
	public void loadFragment(int testType)
	{
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		TestConstant.TestType type = TestConstant.TestType.values()[testType];

		switch (type)
		{
		case WEBPAGE_LOAD:
			mFragment = new WebPageFragment();
			break;
		case YOUTUBE:
			mFragment = new YouTubeFragment();
			break;
		default:
			break;
		}
		
		if(type != TestConstant.TestType.FACEBOOK_STATUS)
		{
			getFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * isAborted equal to 1 is passed to the YouTube fragment as true before the current fragment
	 * is removed and the container hidden.
	 */
	public void unloadFragment(int isAborted)
	{
		Log.d(TAG, "unloadFragment()++");
		findViewById(R.id.fragment_container).setVisibility(View.GONE);
		
		if(mFragment instanceof YouTubeFragment)
		{
			((YouTubeFragment)mFragment).unloadVideoView(isAborted == 1);
		}
		
		Log.d(TAG, "unloadFragment()++ unloaded");

		getFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
		
		Log.d(TAG, "unloadFragment()--");
	}
	
	/**
	 * The dialog cannot be dismissed outside its buttons. "Yes" finishes the activity and "No"
	 * only closes the dialog.
	 */
	private void displayDialogToConfirmExit() 
	{
		Log.d(TAG, "displayDialogToConfirmExit++");
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this)
		.setTitle("CONFIRM EXIT")
		.setCancelable(false)
		.setMessage("Do you want to Exit?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		diaBuilder.show();	
	}
	
	/**
	 * Informational only: OK closes the dialog and the test keeps running.
	 */
	private void displayDialogTestRunning() 
	{
		Log.d(TAG, "displayDialogToConfirmExit++");
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this)
		.setTitle("Script running")
		.setCancelable(false)
		.setMessage("First stop the test then try again.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		diaBuilder.show();	
	}

	/**
	 * The location callbacks do nothing. This activity serves only as the listener that
	 * registerGPS registers and onPause removes.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{}

	@Override
	public void onProviderEnabled(String provider) 
	{}

	@Override
	public void onProviderDisabled(String provider) 
	{}
}
