package com.welnotro.android_vcble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class DataActivity extends FragmentActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other.
	 */
	static int SELECT_PROJECT = 45678;
	static int CONNECT_DEVICE = 45679;
	static int SET_FILTER = 23456;
	static int REQUEST_ENABLE_BT = 56789;
	
	/**
	 * Its page set depends on its hasProject and isConnected flags, which onCreate and
	 * onActivityResult set.
	 */
	MyPagerAdapter viewPagerAdapter;
	
	/**
	 * In-memory copy of "<project>.txt". It stays null until manageViews or a file-change
	 * notification fills it, and it is "" when no project is open. writeDataToFile does nothing
	 * while it is null; the parsing methods expect it to be non-null.
	 */
	String fileContents = null;
	
	/**
	 * Holds the samples currently shown. Live recording and refilterFrom both fill it, and the
	 * period getters read its first and last entries.
	 */
	DataProcessor dp = new DataProcessor();
	
	//default measurement and recordingPeriod
	int measurement = 1;
	/**
	 * Overwritten from the application settings in onCreate and on every record start; the
	 * receiver stops recording once elapsed whole seconds exceed it.
	 */
	int recordingPeriod = 10; 	//seconds
	
	/**
	 * Whole seconds since the epoch, taken when recording starts; compared against each sample's
	 * time in the receiver.
	 */
	double startRecordingTime = 0;	//seconds
	
	//Debugging use
	long lastReceived = -1;
	/**
	 * Debug counters: lastReceived is epoch milliseconds of the last sample, with -1 meaning none;
	 * receivedNormalData counts normal-data notifications since the last report.
	 */
	long receivedNormalData = 0;
	
	//Receive notification when receiving data
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	                        		        		        
	        // Re-reads the project file after it changed elsewhere; without a project the old
	        // fileContents is kept.
	        if (action.equals("fileContentChangedNotification")) {
	        	//Update fileContent
	        	VCBLEApplication app = (VCBLEApplication)getApplication();
	        	if(app.currentProjectName != null)
	        		fileContents = app.readFromFile(app.currentProjectName + ".txt");
	        }
	        
	        if (action.equals("validServicesChangedNotification")) {
	        	showConnectionStatus();
	        }
	        
	        //Debugging use
	        if (action.equals("receivedNormalDataNotification")) {
	        	// The first notification of a batch starts the timer and each one adds to the
	        	// count. For example, 50 notifications over 2500 ms later report "Received 50 data
	        	// in 2.5 seconds".
	        	if(receivedNormalData == 0)
	        		lastReceived = new Date().getTime();
	        	receivedNormalData++;
	        }
	        
	        if (action.equals("newLiveDataNotification")) {
	        	//Debugging use
	        	if(receivedNormalData > 0) {
	        		long now = new Date().getTime();
	    			AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
	    			builder.setTitle("Received Data");
	    			builder.setMessage("Received "+receivedNormalData+" data in "+(now-lastReceived)/1000.0f+" seconds");
	    			builder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
	    		    	public void onClick(DialogInterface dialog, int which) {
	    		        }
	    		    });
	    			builder.show();	
	    			receivedNormalData = 0;
	    			lastReceived = -1;
	        	}
	        	
	        	// Warns only while recording and only when more than 3000 ms passed since the
	        	// previous live sample; a 4200 ms gap shows "4.2 seconds ago". lastReceived is
	        	// then set to now, so the next gap is measured from this sample.
	        	if(lastReceived != -1) {
	        		//Throw a warning to the user
	        		//not receiving new data for a long time
	        		long now = new Date().getTime();
	        		//if slower than 3 seconds, throw a warning
	        		if(isRecording && now-lastReceived > 3000) {
	        			AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
	        			builder.setTitle("BT Slow");
	        			builder.setMessage("Last response was "+(now-lastReceived)/1000.0f+" seconds ago");
	        			builder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
	        		    	public void onClick(DialogInterface dialog, int which) {
	        		        }
	        		    });
	        			builder.show();	        			
	        		}
	        	}
	        	lastReceived = new Date().getTime();
	        	//Append new data to dataArray
	        	Bundle extras = intent.getExtras();
	        	// Mode and range codes from the extras are turned into the measurement type and
	        	// range index through the application. This local measurement hides the field of
	        	// the same name.
	        	int DMMMode = extras.getInt("DMMMode");
	        	int DMMRange = extras.getInt("DMMRange");
	        	VCBLEApplication app = (VCBLEApplication)getApplication();
	        	
	        	int measurement = app.getMeasurementType(DMMMode, DMMRange, app.model);
	        	int range = app.getMeasurementRange(DMMMode, DMMRange, app.model);
	        	String display1 = "", display2 = "";
	        	
	        	byte[] status = extras.getByteArray("status");
	        	//Adjust display value based on status
	        	switch (app.model) {
		        	case VC880:
		        	case VC890:
		        		display1 = extras.getString("display1");
		        		display2 = extras.getString("display2");
		        		
		        		if((status[2] & (1 << 2)) != 0)
		        			display1 = "OL";
		        		if((status[2] & (1 << 3)) != 0)
		        			display2 = "OL";
		        		
		        		break;
		        	case VC595:
		        		display1 = extras.getString("display1");
		        		display2 = extras.getString("display2");
		        		
		        		if((status[0] & (1 << 2)) != 0)
		        			display1 = "OL";
		        		if((status[0] & (1 << 0)) != 0)
		        			display2 = "OL";
		        		
		        		break;
		        	case VC870:
		        		display1 = extras.getString("display1");
		        		display2 = extras.getString("display2");
		
		        		// The sign is applied before the overload tests, so an overloaded negative
		        		// reading ends as "OL", not "-OL".
		        		if((status[0] & (1 << 2)) != 0)
		        			display1 = "-" + display1;
		        		if((status[0] & (1 << 3)) != 0)
		        			display2 = "-" + display2;
		        		if((status[0] & (1 << 0)) != 0 || (status[2] & (1 << 2)) != 0 || (status[4] & (1 << 2)) != 0)
		        			display1 = "OL";
		        		if((status[2] & (1 << 3)) != 0 || (status[2] & (1 << 2)) != 0)
		        			display2 = "OL";
		        		
		        		break;
		        	case VC850:
		        	case VC830:
		        	case VC850or830:
		        		display1 = extras.getString("display1");
		        		// Single-display models clear display2. The '?' test reads the first byte,
		        		// so display1 is expected to be non-empty here.
		        		display2 = "";
		        		
		        		if(display1.getBytes()[0] == '?')
		        			display1 = "OL";
		        		
		        		break;
		        	case BB500:
		        		display1 = extras.getString("display1");
		        		display2 = "";
		        		
		        		if((status[0] & (1 << 2)) != 0)	//is_inf1
		        			display1 = "OL";
		        		
		        		break;
		        	default:
		        		break;
	        	}
	        		        	
	        	// Times are whole seconds through integer division, so 12345 ms becomes 12. With a
	        	// start of 100 and a period of 10, samples at 100 through 110 are stored, and the
	        	// one at 111 stops recording and is dropped.
	        	if(isRecording) {
	        		long time = 0;
	        		GregorianCalendar now = new GregorianCalendar();
	    	    	time = now.getTimeInMillis() / 1000;
	    	    	
	    			if((time - startRecordingTime) > recordingPeriod) {
	    				toggleRecord();
	    			} else {
	    				HashMap<String, String> dict = new HashMap<String, String>();
	    				
	    				dict.put("measurement", Integer.toString(measurement));
	    				
	    				dict.put("range", Integer.toString(range));
	    				
	        			// The long time becomes a double string such as "12.0"; every reader
	        			// parses it with parseDouble.
	        			dict.put("time", Double.toString(time));

	    				dict.put("display1", display1);
	    			
	    				dict.put("display2", display2);
	    				
	    			    // This name goes only into dict, and so into dp. writeDataToFile writes
	    			    // app.model itself, and models without a case here, including VC850or830,
	    			    // get "UNKNOWN".
	    			    switch (app.model) {
	    			    	case VC880:
	    			    		dict.put("model", "VC880");
	    			    		break;
	    			    	case VC890:
	    			    		dict.put("model", "VC890");
	    			    		break;
	    			    	case VC595:
	    			    		dict.put("model", "VC595");
	    			    		break;
	    			    	case VC870:
	    			    		dict.put("model", "VC870");
	    			    		break;
	    			    	case VC850:
	    			    		dict.put("model", "VC850");
	    			    		break;
	    			    	case VC830:
	    			    		dict.put("model", "VC830");
	    			    		break;
	    			    	case BB500:
	    			    		dict.put("model", "BB500");
	    			    		break;
	    			    	default:
	    			    		dict.put("model", "UNKNOWN");
	    			    }
	        						
	    			    // The sample is broadcast and persisted only when addValueToArray reports
	    			    // true, so samples it does not accept reach neither the pages nor the
	    			    // file.
	    			    if(dp.addValueToArray(dict))
	    			    {
					        app.sendMessageToActivity("dataProcessorChangedNotification");
					        
					        //Add the latest data into fileContent
					        writeDataToFile(dict);
	    			    }
	    			}
	        	}
	        }	    	    
	    }
	};
	
	/**
	 * Changed only in toggleRecord; it decides whether samples are stored, which status icon
	 * shows, and whether slow-response warnings appear.
	 */
	public boolean isRecording = false;
	
	@Override
	public void onBackPressed() {
	    // Back always goes through the exit confirmation instead of finishing this activity
	    // directly.
	    askExit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		
		//Retrieve settings
        VCBLEApplication app = (VCBLEApplication)getApplication();
        // Sampling settings are copied before the receiver is registered, so the first sample
        // already uses them.
        dp.samplingRate = app.samplingRate;
		recordingPeriod = app.recordingPeriod;
                
        // Four registrations of the same receiver, one per action; the single unregister call in
        // onDestroy removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("newLiveDataNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("validServicesChangedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("fileContentChangedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("receivedNormalDataNotification"));
		
		// Instantiate a ViewPager and a PagerAdapter.
    	ViewPager vpPager = (ViewPager)findViewById(R.id.pager);
    	
        // Without a project the adapter shows one live page. With a project but model Unknown it
        // shows graph and table offline (two pages). With a project and a known model it shows
        // live, graph and table (three pages).
        if(app.currentProjectName == null)
        	viewPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), true, false);
        else {
        	if(app.model == VCBLEApplication.Model.Unknown)	//not connected yet
        		viewPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), false, true);
        	else
        		viewPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), true, true);
        }
        vpPager.setAdapter(viewPagerAdapter);
	    
	    // The icon is set first; manageViews may then load the last saved period into dp.
	    showConnectionStatus();
	    manageViews();
	}
	
	/**
	 * The icon shows grey while the model is Unknown, even if isRecording is set; red while
	 * recording; green when connected and idle.
	 */
	void showConnectionStatus() {
		ImageView iv = (ImageView)findViewById(R.id.status);
	    VCBLEApplication app = (VCBLEApplication)getApplication();
	    if(app.model == VCBLEApplication.Model.Unknown)
	    	iv.setImageResource(R.drawable.grey);
	    else if(isRecording)
	    	iv.setImageResource(R.drawable.red);
	    else
	    	iv.setImageResource(R.drawable.green);
	}
	
	//Update UI accordingly
    protected void manageViews() {
        // With a project it shows the title, reloads the file and, if dp is still empty, loads the
        // last measurement period trimmed to its final 1000 seconds. A period from 5000 to 7500
        // loads 6500 to 7500. Without a project, fileContents "" splits to one line and the
        // parsers find no records.
        VCBLEApplication app = (VCBLEApplication)getApplication();
        //if there is a project, show titles
        if(app.currentProjectName != null) {
	        TextView tv = (TextView)findViewById(R.id.titleText);
	        tv.setText(app.currentProjectName);
	        tv.setVisibility(View.VISIBLE);
	        ImageView iv = (ImageView)findViewById(R.id.logoImage);
	        iv.setVisibility(View.INVISIBLE);
	        //read in file contents
	        fileContents = app.readFromFile(app.currentProjectName + ".txt");
	        //show the last measurement period if nothing is loaded yet
	        if(dp.valueArray.size() <= 0) {
	        	ArrayList<HashMap<String, String>> array = getMeasurementPeriods();
	        	if(array != null && array.size() > 0) {
	        		HashMap<String, String> dict = array.get(array.size()-1);
	        		double sTime = Double.parseDouble(dict.get("startTime"));
	        		double eTime = Double.parseDouble(dict.get("endTime"));
	        		if(eTime > 1000 + sTime)
	        			sTime = eTime - 1000;
	        		refilterFrom(sTime, eTime, Integer.parseInt(dict.get("measurement")));
	        	}
	        }
        } else {
        	fileContents = "";
	    }
    }
	    
	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so no broadcast reaches the receiver of a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		VCBLEApplication app = (VCBLEApplication)getApplication();
		// Cleared on every return to the foreground, so live requests resume after other
		// activities set the flag.
		app.pauseLiveRequest = false;
	}
	
	//Exit
    public void exitClick(View v) {
    	askExit();
    }
    
    /**
     * The positive button is labelled "No" and does nothing; the negative button, labelled "Yes",
     * calls realExit.
     */
    public void askExit() {
    	//Ask for exit
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        VCBLEApplication app = (VCBLEApplication)getApplication();
		builder.setTitle(app.getString("Exit?"));
		builder.setMessage(app.getString("Are you sure you want to exit?"));
		builder.setPositiveButton(app.getString("No") , new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	        }
	    });
		builder.setNegativeButton(app.getString("Yes") , new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		realExit();
	        }
	    });
		builder.show();				
    }
    
    public void realExit() {
    	// Stops BLE, then starts MainActivity with CLEAR_TOP, which removes the activities above
    	// an existing MainActivity in the task, this one included.
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	app.stopBLE();
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /* Record / stop recording */
    public void toggleRecord(View v) {
    	toggleRecord();
    }
    
    /**
     * Each tap moves one stage forward. Without a device it asks to enable Bluetooth or opens
     * ConnectActivity. With a device but no project it opens project selection. With both it flips
     * recording on or off.
     */
    public void toggleRecord() {
        VCBLEApplication app = (VCBLEApplication)getApplication();
        	if(app.model == VCBLEApplication.Model.Unknown) {	//not connected, connect
        		// When setupBluetooth returns false the system enable dialog is shown instead of
        		// the connect screen. The REQUEST_ENABLE_BT result is not matched in
        		// onActivityResult.
        		boolean result = app.setupBluetooth();
        		if(!result) {
        			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        		} else {
        			Intent intent = new Intent(this, ConnectActivity.class);
        			intent.putExtra("fromData", true);
        			startActivityForResult(intent, CONNECT_DEVICE);
        			
        			//Fresh start!
                    app.stopBLE();
                    app.scanBLEDevices();
        		}
    		} else if(app.currentProjectName == null) {
        		//Choose/add a project
        		Intent intent = new Intent(this, ChooseProjectActivity.class);
        		startActivityForResult(intent, SELECT_PROJECT);
        	} else {
        		// Starting jumps to page 1, which is the graph in the three-page layout, stamps
        		// the start time and refreshes the settings. Stopping clears nothing, so dp keeps
        		// its samples. Both directions broadcast so the pages redraw.
        		isRecording = !isRecording;
        		if(isRecording) {
        			//Goto page1
        			ViewPager vpPager = (ViewPager)findViewById(R.id.pager);
        			vpPager.setCurrentItem(1);
        			
        			long time = 0;
            		GregorianCalendar now = new GregorianCalendar();
        	    	time = now.getTimeInMillis() / 1000;
        	    	
        	    	startRecordingTime = time;
        	    	dp.samplingRate = app.samplingRate;
        	    	recordingPeriod = app.recordingPeriod;
        		}
        		
        		app.sendMessageToActivity("dataProcessorChangedNotification");
            	
            	//Update button & image
    			showConnectionStatus();
        	}
    }
    
    /**
     * Appends one record and rewrites the whole file on every stored sample. Time 12.0,
     * measurement 3, range 1, display1 1.234 and an empty display2 give "12.0,3,1,1.234,,<model>".
     * Fields are joined with commas and nothing is escaped.
     */
    void writeDataToFile(HashMap<String, String> dict) {
    	if(fileContents == null) {
    		Log.i("DataActivity", "fileContent is null");
    		return;
    	}
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	String newValue;

    	String display1 = dict.get("display1");
    	String display2 = dict.get("display2");

    	newValue = dict.get("time");
    	newValue = newValue + "," + dict.get("measurement") + "," + dict.get("range") + "," + display1 + "," + display2 + "," + app.model;
    	
		fileContents += "\n" + newValue;
		app.writeToFile(app.currentProjectName + ".txt", fileContents);
    }
    
    public ArrayList<HashMap<String, String>> getMeasurementPeriods() {
    	// Groups consecutive records that share a measurement into periods holding startTime,
    	// endTime, measurement and the first record's range. Measurements 1,1,2,1 at times
    	// 10,11,12,13 give three periods: m1 10–11, m2 12–12, m1 13–13. It returns an empty list
    	// when the text has fewer than two lines. Parse errors propagate to the caller.
    	String[] array = fileContents.split("\n");

    	ArrayList<HashMap<String, String>> measurements = new ArrayList<HashMap<String, String>>();
    	if(array.length > 1) {
	    	// measurement starts at 0, so a first record with any other measurement opens the
	    	// first period.
	    	int measurement = 0, thisMeasurement;
	    	double sTime = 0, eTime = 0, time;
	    	HashMap<String, String> dict = null;
	    	
	    	Log.i("periods", "Total array: "+array.length);
	    	
	    	for(int i = 1; i < array.length; i++) {
	    		String[] record = array[i].split(",");
	    		
	    		thisMeasurement = Integer.parseInt(record[1]);
	    		//the range field must be numeric, but does not split periods
	    		Integer.parseInt(record[2]);
	    		
	    		if(thisMeasurement != measurement) {
	    			if(dict != null) {
	    				measurements.add(dict);
	    			}
	    			
	    			dict = new HashMap<String, String>();
	    			
	    			measurement = thisMeasurement;
	    			
	    			dict.put("startTime", record[0]);
					dict.put("measurement", record[1]);
					dict.put("range", record[2]);
					dict.put("endTime", record[0]);
					
					sTime = Double.parseDouble(record[0]);
					eTime = Double.parseDouble(record[0]);
	    		} else {
	    			time = Double.parseDouble(record[0]);
	    			// Within a run, start and end track the minimum and maximum times, so
	    			// out-of-order records still widen the period correctly.
	    			if(eTime < time) {
	    				dict.put("endTime", record[0]);
	    				eTime = time;
	    			}
	    			if(sTime > time) {
	    				dict.put("startTime", record[0]);
	    				sTime = time;
	    			}
	    		}
	    	}
	    	
			// Adds the run still open when the loop ends.
			if(dict != null) {
				measurements.add(dict);
			}
			Log.i("periods", "Total period: "+measurements.size()+" "+measurements);
    	}
    	
    	return measurements;
    }
    
    public int refilterFrom(double sTime, double eTime, int measurement) {
    	//restrict eTime within 1000s
    	double realETime = eTime;
    	if(eTime > 1000+sTime)
    		realETime = sTime + 1000;
    	
    	int possibleCounts = 0;
    	String[] array = fileContents.split("\n");
    	ArrayList<HashMap<String, String>> tempStorage = new ArrayList<HashMap<String, String>>();
    	for(int i = 1; i < array.length; i++) {
    		String[] record = array[i].split(",");
    		double t = Double.parseDouble(record[0]);
    		int m = Integer.parseInt(record[1]);
    		// possibleCounts adds the stored records plus those after the time cap. With one
    		// record per second from 0 to 3000, 1000 are stored and the one at 1000 is dropped
    		// uncounted. The 2000 after the cap are counted, giving 3000 and the warning.
    		if(sTime <= t && realETime >= t && m == measurement) {
    			//Add to array
    			if(tempStorage.size() < 1000) {
    				HashMap<String, String> dict = new HashMap<String, String>();
    				dict.put("time", record[0]);
    				dict.put("measurement", record[1]);
    				dict.put("range", record[2]);
    				dict.put("display1", record[3]);
    				dict.put("display2", record[4]);
    				dict.put("model", record[5]);
    				tempStorage.add(dict);
    				possibleCounts++;
    			}
    		} else if(sTime <= t && eTime >= t && m == measurement) {
    			possibleCounts++;
    		}
    	}
    	
    	// If nothing matched, dp and the recording state are left untouched and 0 is returned.
    	if(tempStorage.size() == 0)
    		return 0;
    	//Stop recording
    	if(isRecording)
    		toggleRecord();
    	
    	// Recording is stopped first so that live samples are not mixed into the loaded period. dp
    	// is then cleared and refilled in file order.
    	dp.clear();
    	dp.count = 100;
    	for(int i = 0; i < tempStorage.size(); i++) {
    		dp.addValueToArray(tempStorage.get(i), true, true, false);
    	}
    	
        VCBLEApplication app = (VCBLEApplication)getApplication();
	    app.sendMessageToActivity("dataProcessorChangedNotification");
    	
    	Log.i("Refilter", "Data size: "+dp.valueArray.size()+" Possible size: "+possibleCounts);
    	
    	// The warning shows only when more than 1000 matching records were counted; the return
    	// value is the number actually loaded.
    	if(possibleCounts > 1000) {
    		//Throw alert
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Warning");
    		builder.setMessage("There are more than 1000 records in this period. Only the first 1000 seconds will be displayed.");
    		builder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int which) {
    	        }
    	    });
    		builder.show();	
    	}
    	
    	return dp.valueArray.size();
    }
    
    public String getCurrentRange() {
    	// Builds " <first> - <last> No. of data <n> points " from dp's first and last entries, or
    	// "" when dp is empty. (long) binds before *1000, so 12.7 s becomes 12000 ms. Fields
    	// follow the default time zone, and %2d still prints all four digits of the year.
    	String currentRange = "";
    	if(dp != null && dp.valueArray.size() > 0) {
    		double firstTime = Double.parseDouble(dp.valueArray.get(0).get("time"));
    		double lastTime = Double.parseDouble(dp.valueArray.get(dp.valueArray.size()-1).get("time"));
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.setTimeInMillis((long)firstTime*1000);
    		String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    		calendar.setTimeInMillis((long)lastTime*1000);
    		String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));    		
    		VCBLEApplication app = (VCBLEApplication)getApplication();
    		currentRange += " " + firstPeriod + " - " + lastPeriod + " " + app.getString("No. of data") + " "+dp.valueArray.size()+" " + app.getString("points") + " ";
    	}
    	
    	return currentRange;
    }
    
    public int getDataSize() {
    	// Count of samples currently in dp, whether they came from live recording or from
    	// refilterFrom.
    	return dp.valueArray.size();
    }

    public String getPeriodStart() {
    	// HH:mm:ss of dp's first sample, or "" when dp is empty; fractional seconds are dropped
    	// before conversion.
    	String result = "";
    	if(dp != null && dp.valueArray.size() > 0) {
    		double firstTime = Double.parseDouble(dp.valueArray.get(0).get("time"));
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.setTimeInMillis((long)firstTime*1000);
    		result = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    	}
    	return result;
    }
    
    public String getPeriodEnd() {
    	// HH:mm:ss of dp's last sample, or "" when dp is empty.
    	String result = "";
    	if(dp != null && dp.valueArray.size() > 0) {
    		double lastTime = Double.parseDouble(dp.valueArray.get(dp.valueArray.size()-1).get("time"));
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.setTimeInMillis((long)lastTime*1000);
    		result = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    	}
    	return result;
    }

    public String getPeriodStartWithYear() {
    	// Same day-month-year pattern as getCurrentRange for dp's first sample; passed to
    	// InfoActivity.
    	String result = "";
    	if(dp != null && dp.valueArray.size() > 0) {
    		double firstTime = Double.parseDouble(dp.valueArray.get(0).get("time"));
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.setTimeInMillis((long)firstTime*1000);
    		result = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    	}
    	return result;
    }
    
    public String getPeriodEndWithYear() {
    	// Same pattern for dp's last sample; "" when dp is empty.
    	String result = "";
    	if(dp != null && dp.valueArray.size() > 0) {
    		double lastTime = Double.parseDouble(dp.valueArray.get(dp.valueArray.size()-1).get("time"));
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.setTimeInMillis((long)lastTime*1000);
    		result = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    	}
    	return result;
    }
    
    //Handle returned activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {		
		// A project result marks the adapter as having a project whatever the result code. Because
		// getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page, and
		// manageViews then reloads the file.
		if (requestCode == SELECT_PROJECT) {
			viewPagerAdapter.hasProject = true;
			viewPagerAdapter.notifyDataSetChanged();
			manageViews();
		}
    	
    	if (requestCode == CONNECT_DEVICE && resultCode == RESULT_OK) {
    		viewPagerAdapter.isConnected = true;
    		viewPagerAdapter.notifyDataSetChanged();
    		manageViews();
    	}
    	
    	// Filter results default to 0, 0 and measurement 1 when extras are missing; refilterFrom
    	// then finds nothing unless records exist at time 0.
    	if (requestCode == SET_FILTER && resultCode != RESULT_CANCELED) {
    		double sTime = data.getDoubleExtra("startTime", 0);
    		double eTime = data.getDoubleExtra("endTime", 0);
    		int m = data.getIntExtra("measurement", 1);
    		refilterFrom(sTime, eTime, m);
    	}
    	
    }
    
    public void manualRangeClick(View v) {
    	// Writes a fixed command frame for the three listed models; the other models do nothing.
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	switch (app.model) {
	        case VC880:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x20, 0x01, (byte)0x9B});					
	        	break;
	        case VC890:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x20, 0x01, (byte)0x9B});
				break;
	        case BB500:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x20, 0x01, (byte)0x9B});
	        	break;
	        //other models
	        case VC595:
				break;
	        case VC870:
				break;
	        case VC850:
				break;
	        case VC830:
				break;
	        default:
				break;
    	}
	}
    
    public void autoRangeClick(View v) {
    	// Same pattern as manualRangeClick with its own fixed frame; unlisted models do nothing.
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	switch (app.model) {
	        case VC880:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x21, 0x01, (byte)0x9C});					
	        	break;
	        case VC890:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x21, 0x01, (byte)0x9C});
				break;
	        case BB500:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x21, 0x01, (byte)0x9C});
	        	break;
	        //other models
	        case VC595:
				break;
	        case VC870:
				break;
	        case VC850:
				break;
	        case VC830:
				break;
	        default:
				break;
    	}
	}
    
    public void selectClick(View v) {
    	// Three models get a fixed command. BB500 instead opens the mode box and hide button in
    	// the page-0 fragment, which must be instantiated and have a view.
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	Fragment fragment = null;
    	View childView = null;
    	switch (app.model) {
	        case VC880:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x22, 0x01, (byte)0x9D});
	        	break;
	        case VC890:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x22, 0x01, (byte)0x9D});
				break;
	        case VC595:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x22, 0x01, (byte)0x9D});
				break;
	        case BB500:
	        	fragment = viewPagerAdapter.getRegisteredFragment(0);
				childView = fragment.getView().findViewById(R.id.modeBox);
				childView.setVisibility(View.VISIBLE);
				
				fragment.getView().findViewById(R.id.hideButton).setVisibility(View.VISIBLE);
				break;
	        case VC870:
				break;
	        case VC850:
				break;
	        case VC830:
				break;
	        default:
				break;
    	}
	}
    
    public void export(View v) {
    	// Writes "<project>_data.csv" and "<project>_graph.png" to the storage directory, then
    	// offers both through a send-mail chooser. It returns early when no project is open or dp
    	// is empty.
    	ArrayList<String> filePaths = new ArrayList<String>();
//		Export texts of items
        VCBLEApplication app = (VCBLEApplication)getApplication();
        if(app.currentProjectName == null)
        	return;
        
        double time;
        if(dp.valueArray.size() == 0)
        	return;
        
        time = Double.parseDouble(dp.valueArray.get(0).get("time"));
        GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis((long)time*1000);
		String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		
		time = Double.parseDouble(dp.valueArray.get(dp.valueArray.size()-1).get("time"));
		calendar.setTimeInMillis((long)time*1000);
		String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		String period = firstPeriod + " " + lastPeriod;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String remarks = settings.getString(app.currentProjectName+"_remarks", "");
		
		String tempFile = "";
		// Header rows hold the project name, the period, the point count and remarks, read from
		// default preferences under "<project>_remarks". A column header line and one quoted row
		// per sample follow.
		String csvHeader = app.getString("Project Name") + ":," + app.currentProjectName + "\n" + app.getString("Period of measurement") + ":," + period + "\n" + app.getString("No. of points measured") + " :,"+dp.valueArray.size()+"\n"+app.getString("Remarks")+","+remarks;
		String dataString = csvHeader + "\n" + "Time" + "," + "Function" + "," + "Value" + "," + "Unit" + "," + "Range" + "," + "Subvalue" + "," + "Model" + "\n";
		// Write CSV for data
        for(int i = 0; i < dp.valueArray.size(); i++) {
        	double rowTime = Double.parseDouble(dp.valueArray.get(i).get("time"));
	        String value = trimmedString(dp.valueArray.get(i).get("display1"));
	        String value2 = trimmedString(dp.valueArray.get(i).get("display2"));
	        
	        String model = dp.valueArray.get(i).get("model");
	        
	        calendar = new GregorianCalendar();
        	calendar.setTimeInMillis((long)rowTime*1000);
        	String thisPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        	
        	//Get Unit
        	int measurement = Integer.parseInt(dp.valueArray.get(i).get("measurement"));
        	int range = Integer.parseInt(dp.valueArray.get(i).get("range"));
        	
        	// getDisplayUnit returns text split on ';': element 0 is the unit and element 1 fills
        	// the Function column, so the text needs at least one ';'.
        	String unitInfo = app.getDisplayUnit(measurement);
    		String[] units = unitInfo.split(";");
    		String unit = units[0];
    		
    		// Degree-like marks are stripped from the ends. If stripping Ω shortened the unit,
    		// "Ohm" is appended, so "kΩ" becomes "kOhm".
    		unit = trim(unit, "\u00ba\u02da");
    		int length = unit.length();
    		unit = trim(unit, "\u03a9");
    		if(unit.length() != length)
    			unit = unit + "Ohm";
    		
    		//Replace common errors
    		value = value.replace("..", ".");
    		value = value.replace(".,", ",");
    		value2 = value2.replace("..", ".");
    		value2 = value2.replace(".,", ",");
    		
        	dataString += "\"" + thisPeriod + "\"," + "\"" + units[1] + "\"," + "\"" + value + "\"," + "\"" + unit + "\"," + "\"" + range + "\"," + "\"" + value2 + "\"," + "\"" + model + "\"" + "\n";
        }
        
        tempFile = app.currentProjectName + "_data.csv";
		app.writeToFile(tempFile, dataString);
		filePaths.add(tempFile);
        
		//Write image
		tempFile = app.currentProjectName + "_graph.png";
		Fragment fragment = null;
		// The graph is page 1 in the three-page layout and page 0 in the two-page one. The
		// one-page layout has no project, so the method has already returned.
		if(viewPagerAdapter.getCount() > 2) {
			fragment = viewPagerAdapter.getRegisteredFragment(1);
		} else {
			fragment = viewPagerAdapter.getRegisteredFragment(0);
		}
		View graphBox = fragment.getView().findViewById(R.id.graphBox);
		graphBox.buildDrawingCache();
		
		// The drawing cache is copied before destroyDrawingCache, which releases the cache bitmap.
		Bitmap bmDrawn = Bitmap.createBitmap(graphBox.getDrawingCache());

		graphBox.destroyDrawingCache();

	    int wt = bmDrawn.getWidth();
	    int ht = bmDrawn.getHeight();
	    int extraHeight = 100;
	    float x = 10, y = 30;
	    
	    File dir = app.getStorageDir();
        File from = new File(dir, app.currentProjectName + ".jpg");
        Bitmap projectImage = null;
        // An optional "<project>.jpg" is decoded in two passes: bounds first, then a subsampled
        // bitmap. For 1600x1200, scaleFactor is min(16,12) = 12, giving about 133x100. Having a
        // photo widens the header band from 100 to 150 pixels.
        if(from.exists()) {
        	// Get the dimensions of the bitmap
        	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        	bmOptions.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(from.getAbsolutePath(), bmOptions);
        	int photoW = bmOptions.outWidth;
        	int photoH = bmOptions.outHeight;

        	// Determine how much to scale down the image
        	int scaleFactor = Math.min(photoW/100, photoH/100);

        	// Decode the image file into a scaled-down Bitmap
        	bmOptions.inJustDecodeBounds = false;
        	bmOptions.inSampleSize = scaleFactor;
        	bmOptions.inPurgeable = true;

        	projectImage = BitmapFactory.decodeFile(from.getAbsolutePath(), bmOptions);
        	
        	extraHeight = 150;
        }
        	
	    // create a canvas with width and height that spans the entire image
	    Bitmap bitmap = Bitmap.createBitmap(wt, ht + extraHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    Paint paint = new Paint();
             
	    //Draw project photo
	    if(projectImage != null) {
	    	//draw image
		    canvas.drawBitmap(projectImage, 10, 10, null);
		    // Without a photo the name sits at (10,30), the red rule at y 68 and the period at y
		    // 90. With a photo they sit at (120,80), y 118 and y 140; both sets stay inside their
		    // band.
		    x = 120;
		    y = 80;
	    }
	    
	    //Text
	    paint.setColor(Color.BLACK);
	    paint.setTextSize(24);
	    canvas.drawText(app.currentProjectName, x, y, paint);
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(2);
	    canvas.drawLine(10, y + 38, wt - 10, y + 38, paint);
	    paint.setColor(Color.BLACK);
	    paint.setTextSize(12);
	    paint.setStrokeWidth(1);
	    canvas.drawText(period, 10, y + 60, paint);
	      
	    canvas.drawBitmap(bmDrawn, 0, extraHeight, null);    
	    
        OutputStream fout = null;
        File imageFile = null;
        dir = app.getStorageDir();
        imageFile = new File(dir, tempFile);

         try 
         {
             fout = new FileOutputStream(imageFile);

             // PNG is lossless, so the quality argument has no effect. Failures are only printed,
             // and the path is still added to the attachment list.
             bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);

             fout.flush();
             fout.close();

         } catch(FileNotFoundException ex) {
        	 ex.printStackTrace();
         } catch(IOException ex) {
        	 ex.printStackTrace();
         }
		
		filePaths.add(tempFile);
		
		//Send mail with multiple files
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getString("Smart BT Measure Data Export")+" (" + app.currentProjectName + ")");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getString("This is the exported CSV from the project") + " \"" + app.currentProjectName + "\"");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		dir = app.getStorageDir();
		for (String file : filePaths)
		{
		        File fileIn = new File(dir, file);
		        Uri u = Uri.fromFile(fileIn);
		        uris.add(u);
		}
		emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(emailIntent, app.getString("Send mail")+"..."));
    }

    //Strips the given characters from both ends of str
    public String trim(String str, String characters) {
        // Strips any characters from the given set at both ends, one per pass, repeating while
        // something was removed. trim("0.5000", " 0") gives ".5". When every character matches,
        // start reaches len and "" is returned. The right pass stops at start, so one character
        // may remain.
        int len = str.length();
        int start = 0;
        int end = len - 1;
        boolean removed = true;
        char[] val = str.toCharArray();
        char[] chars = characters.toCharArray();
        
        while ((start < len) && (removed == true)) {
            removed = false;
            for (int i = 0; i < chars.length; i++) {
                if (!removed && val[start] == chars[i]) {
                    start++;
                    removed = true;
                }                    
            }
        }
        removed = true;
        while ((end > start) && (removed == true)) {
            removed = false;
            for (int i = 0; i < chars.length; i++) {
                if (!removed && val[end] == chars[i]) {
                    end--;
                    removed = true;
                }                    
            }
        }
        return ((start >= len) ? "" : str.substring(start, end + 1));  
    }
    
    public String trimmedString(String string) {
        // Anything containing "OL", or that fails to parse, becomes "OL"; "" stays "". Numbers are
        // formatted with four decimals in Locale.US so the decimal point is always '.', then zeros
        // and the dot are trimmed.
        if(string.contains("OL")) {
    		return "OL";
    	} else if(string.length() == 0) {
    		return "";
    	} else {
    		double value = 0;
    		try {
    			value = Double.parseDouble(string);
    		} catch (Exception e) {
    			return "OL";
    		}

    		//0 < value < 1
    		if(value < 1 && value > 0) {
	    		String result = String.format(Locale.US, "%.04f", value);
	    		
	    		result = trim(result, " 0");
	    		result = trim(result, ".");
	    		
	    		if(result.length() > 0)
	    			result = "0." + result;
	    		else
	    			result = "0";
	    		
	    		return result;
    		}
    		//0
    		else if(value == 0) {
    			return "0";
			}
    		//-1 < value < 0
    		else if(value < 0 && value > -1) {
	    		String result = String.format(Locale.US, "%.04f", value);
	    		
	    		result = trim(result, "- 0");
	    		result = trim(result, ".");
	    		
	    		if(result.length() > 0)
	    			result = "-0." + result;
	    		else
	    			result = "0"; //Abnormal
	    		
	    		return result;
    		} else {
    			// 10 becomes "10.0000", then "10.", then "10". 12.5 becomes "12.5". Leading digits
    			// are kept, because the left pass stops at the first non-zero character.
    			String result = String.format(Locale.US, "%.04f", value);
	    		result = trim(result, " 0");
	    		result = trim(result, ".");
	    		return result;
    		}
    	}
    }
    
    public void goFilter() {
		//Call FilterActivity
		Intent intent = new Intent(this, FilterActivity.class);
		// FilterActivity gets the period list plus the earliest and latest times in the file; its
		// result returns through SET_FILTER.
		intent.putExtra("measurements", getMeasurementPeriods());
		
		//Get all time from fileContent
		double firstTime = 0, lastTime = 0, time;
		String[] array = fileContents.split("\n");
    	for(int i = 1; i < array.length; i++) {
    		String[] record = array[i].split(",");
    		time = Double.parseDouble(record[0]);
    		// A zero value is treated as unset, so the first record seeds both bounds and a record
    		// at time 0 is never kept as a bound.
    		if(lastTime < time || lastTime == 0)
    			lastTime = time;
    		if(firstTime > time || firstTime == 0)
    			firstTime = time;
    	}
    	intent.putExtra("firstTime", firstTime);
		intent.putExtra("lastTime", lastTime);
		
		startActivityForResult(intent, SET_FILTER);
    }
    
    public void setPagerEnabled(boolean enabled) {
    	// The pager in the layout must be a CustomViewPager, or this cast fails.
    	CustomViewPager vpPager = (CustomViewPager)findViewById(R.id.pager);
    	vpPager.setPagingEnabled(enabled);    	
    }
	
	/**
	 * The page count and page types follow hasProject and isConnected. registeredFragments maps
	 * positions to the fragments currently instantiated, so click handlers can reach page views. A
	 * lookup returns null for positions that are not currently instantiated.
	 */
	public static class MyPagerAdapter extends FragmentStatePagerAdapter {
		public boolean isConnected = false;
		public boolean hasProject = false;
	    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	    
		public MyPagerAdapter(FragmentManager fragmentManager, boolean online, boolean inProject) {
			super(fragmentManager);
			isConnected = online;
			hasProject = inProject;
		}

		@Override
		public int getCount() {
			// No project gives 1 page, a project while offline gives 2, and a project while
			// connected gives 3. getItem must return a page for each position below this count.
			if(!hasProject)
				return 1;
			else {
				if(isConnected)
					return 3;
				else
					return 2;
			}
		}

		@Override
		public Fragment getItem(int position) {
			if(!hasProject) {
				return LiveFragment.newInstance();
			}
			else {
				if(isConnected) {
					if (position == 0)
						return LiveFragment.newInstance();
					else if (position == 1)
						return GraphFragment.newInstance(true);
					else
						return TableFragment.newInstance(true);
				} else {
					if (position == 0)
						return GraphFragment.newInstance(false);
					else
						return TableFragment.newInstance(false);
				}
			}
		}
		
		@Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
	        // so the new page set takes effect.
	        return POSITION_NONE;
	    }
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        // Records each fragment as it is created or restored, and destroyItem removes it, so
	        // the map only holds live pages.
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }

	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
	}
	
	//Settings button
    public void settingClick(View v) {
    	//Show setting menu
    	Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

	public void popClick(View v) {
	    // Shows the extra box and hide button in the page-0 fragment; that page must be
	    // instantiated and have an extraBox.
	    Fragment fragment = viewPagerAdapter.getRegisteredFragment(0);
		View childView = fragment.getView().findViewById(R.id.extraBox);
		childView.setVisibility(View.VISIBLE);
		
		fragment.getView().findViewById(R.id.hideButton).setVisibility(View.VISIBLE);
	}
	
	public void showRangeClick(View v) {
	    // Same as popClick for the range box in the page-0 fragment.
	    Fragment fragment = viewPagerAdapter.getRegisteredFragment(0);
		View childView = fragment.getView().findViewById(R.id.rangeBox);
		childView.setVisibility(View.VISIBLE);
		
		fragment.getView().findViewById(R.id.hideButton).setVisibility(View.VISIBLE);
	}
	
	public void showMemClick(View v) {
		Intent intent = new Intent(this, Memory500Activity.class);
		startActivity(intent);
	}
	
	//Handlers
	public void hideButtons(View v) {
	    // Hides every pop-up box and the hide button on page 0. extraBox is assumed present, while
	    // the other boxes are checked for null because not every page-0 layout has them. The
	    // change500 handlers call this with a null view.
	    Fragment fragment = viewPagerAdapter.getRegisteredFragment(0);
		View childView = fragment.getView().findViewById(R.id.extraBox);
		childView.setVisibility(View.INVISIBLE);
		
		childView = fragment.getView().findViewById(R.id.modeBox);
		if (childView != null) {
        	childView.setVisibility(View.INVISIBLE);
        }
        
		childView = fragment.getView().findViewById(R.id.memBox);
		if (childView != null) {
        	childView.setVisibility(View.INVISIBLE);
        }
		
		childView = fragment.getView().findViewById(R.id.rangeBox);
		if (childView != null) {
        	childView.setVisibility(View.INVISIBLE);
        }
		
		fragment.getView().findViewById(R.id.hideButton).setVisibility(View.INVISIBLE);
	}
	
	//REL
	public void relClick(View v) {
    	// VC595 picks between two frames using the relText label next to the button; the three
    	// other listed models always send the first frame.
    	VCBLEApplication app = (VCBLEApplication)getApplication();
    	switch (app.model) {
	        case VC880:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x23, 0x01, (byte)0x9E});					
	        	break;
	        case VC890:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x23, 0x01, (byte)0x9E});
				break;
	        case VC595:
	        	View ll = (View)v.getParent();
	        	TextView tv = ((TextView)ll.findViewById(R.id.relText));
	        	if(tv.getText().toString().equals("REL"))
			    	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x23, 0x01, (byte)0x9E});
			    else
			    	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x24, 0x01, (byte)0x9F});
				break;
	        case BB500:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x23, 0x01, (byte)0x9E});
	        	break;
	        //other models
	        case VC870:
				break;
	        case VC850:
				break;
	        case VC830:
				break;
	        default:
				break;
		}
    }
	public void relRangeClick(View v) {
        VCBLEApplication app = (VCBLEApplication)getApplication();
        // The frame depends on whether the neighbouring label reads exactly "REL Range"; the model
        // is not checked.
        View ll = (View)v.getParent();
    	TextView tv = ((TextView)ll.findViewById(R.id.relRangeText));
     	
        if(tv.getText().toString().equals("REL Range"))
        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x25, 0x01, (byte)0xA0});					
		else
			app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x26, 0x01, (byte)0xA1});
	}
	public void holdClick(View v) {
        // Four models send the same fixed frame; the others do nothing.
        VCBLEApplication app = (VCBLEApplication)getApplication();
        switch (app.model) {
	        case VC880:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x27, 0x01, (byte)0xA2});
	        	break;
	        case VC890:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x27, 0x01, (byte)0xA2});
				break;
	        case VC595:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x27, 0x01, (byte)0xA2});
				break;
	        case BB500:
	        	app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x27, 0x01, (byte)0xA2});
	        	break;
	        //other models
	        case VC870:
				break;
	        case VC850:
				break;
	        case VC830:
				break;
	        default:
				break;
		}
	}
	public void showInfo(View v) {
		// Passes dp's period bounds, count and statistics to InfoActivity; the bounds are "" when
		// dp is empty.
		Intent intent = new Intent(this, InfoActivity.class);
		intent.putExtra("startTime", getPeriodStartWithYear());
		intent.putExtra("endTime", getPeriodEndWithYear());
		intent.putExtra("num", dp.valueArray.size());
		intent.putExtra("max", dp.realMaxValue);
		intent.putExtra("min", dp.minValue);
		intent.putExtra("total", dp.totalValue);
		startActivity(intent);
	}
	
	public void change500ACmode(View v) {
		// Each BB500 mode handler sends its own fixed frame through writeDataRepeat3, then closes
		// the mode box.
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x31, 0x01, (byte)0xAC});
		//Hide
		hideButtons(null);
	}
	public void change500DCmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x30, 0x01, (byte)0xAB});
		//Hide
		hideButtons(null);
	}
	public void change500ACmVmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x32, 0x01, (byte)0xAD});
		//Hide
		hideButtons(null);
	}
	public void change500DCmVmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x33, 0x01, (byte)0xAE});
		//Hide
		hideButtons(null);
	}
	public void change500Frequencymode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x34, 0x01, (byte)0xAF});
		//Hide
		hideButtons(null);
	}
	public void change500Resistancemode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x35, 0x01, (byte)0xB0});
		//Hide
		hideButtons(null);
	}
	public void change500ShortCircuitmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x36, 0x01, (byte)0xB1});
		//Hide
		hideButtons(null);
	}
	public void change500Diodemode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x37, 0x01, (byte)0xB2});
		//Hide
		hideButtons(null);
	}
	public void change500Capmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x38, 0x01, (byte)0xB3});
		//Hide
		hideButtons(null);
	}
	public void change500ACmAmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x39, 0x01, (byte)0xB4});
		//Hide
		hideButtons(null);
	}
	public void change500DCmAmode(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeDataRepeat3(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x3A, 0x01, (byte)0xB5});
		//Hide
		hideButtons(null);
	}
	
	public void setupClick(View v) {
		Intent intent = new Intent(this, Setting500Activity.class);
		startActivity(intent);
	}
	
	public void saveClick(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		// Sends one fixed frame with no model check.
		app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x40, 0x01, (byte)0xBB});
	}
	
	public void loadClick(View v) {
		// Resets the debug counters so the next batch of normal-data notifications is timed and
		// counted from zero and reported on the next live sample.
		lastReceived = new Date().getTime();
		receivedNormalData = 0;
				
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.writeData(new byte[]{(byte)0xAB, (byte)0xCD, 0x03, 0x02, 0x01, 0x7D});
	}
	
	public void loadAnormalClick(View v) {
	}
}
