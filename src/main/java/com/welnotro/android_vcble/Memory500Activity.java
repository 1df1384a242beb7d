/*
 * Screen that sets up, starts, clears and downloads the on-device data logs of a BB500 meter. Each
 * button hands fixed byte frames to the application's writeData. Downloaded readings come back as
 * local broadcasts. The receiver adds each reading as a CSV line to fileContents and moves the
 * progress bar. On the acknowledgement broadcast it merges the batch into the current project's
 * text file, asking first if a duplicate timestamp is found. Choices made in the popup boxes
 * (fix/overwrite, sampling rate, sample count, max, min) are only held in fields until a save
 * button reads them, and the application's live requests stay paused while this screen exists.
 */
package com.welnotro.android_vcble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Memory500Activity extends Activity {
	/**
	 * Dispatches on the action string. The four actions are the ones registered in onCreate, and
	 * LocalBroadcastManager delivers them on the main thread, so the handler can touch the dialog
	 * and the fields directly.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("languageChangeNotification")) {
				setLanguage(null);
			}
			if(action.equals("receivedACKNotification")) {
				// The acknowledgement ends a download, but it is ignored unless at least one
				// reading has arrived, so an ACK with no readings shows nothing.
				if(receivedNormalData > 0) {
					if(dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
			
					// The batch is merged before the summary is shown, because commitDataToFile
					// reads fileContents. For example, 250 readings with lastReceived 5000 ms
					// earlier gives "Received 250 data in 5.0 seconds".
					commitDataToFile();
					long now = (new Date()).getTime();
					AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
					builder.setTitle("Received Data");
			    	builder.setMessage("Received " + receivedNormalData + " data in " + ((now - lastReceived)/1000.0f) + " seconds");
			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    		}            	
			    	});
			    	builder.show();

			    	// The counters are reset after the message is built, so the next download's
			    	// first reading restarts the timer.
			    	receivedNormalData = 0;
					lastReceived = -1;
				}
			}
			// A no-data broadcast closes any open load dialog and reports the error; fileContents
			// stays as the empty string set by the load.
			if(action.equals("receivedNoDataNotification")) {
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
				builder.setTitle("Error");
		    	builder.setMessage("There is no data to load.");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}            	
		    	});
		    	builder.show();
			}
			
			if(action.equals("receivedNormalDataNotification")) {
				// The timer restarts at the first reading, replacing the start time set by the
				// load click, so the reported duration covers only the transfer of readings.
				if(receivedNormalData == 0) {
					lastReceived = (new Date()).getTime();
				}
				receivedNormalData++;
				
				Bundle bundle = intent.getExtras();
				int DMMMode = bundle.getInt("DMMMode");
				int DMMRange = bundle.getInt("DMMRange");
				VCBLEApplication app = (VCBLEApplication) getApplication();
				// The application turns the raw mode and range codes into a measurement type and
				// range for the BB500 model; both go into the record as decimal text.
				int measurement = app.getMeasurementType(DMMMode, DMMRange, VCBLEApplication.Model.BB500);
				int range = app.getMeasurementRange(DMMMode, DMMRange, VCBLEApplication.Model.BB500);
				byte status[] = bundle.getByteArray("status"); 
				String display1 = bundle.getString("display1");
				// If bit 2 of the first status byte is set, the display text is replaced by "OL".
				// For example, a status byte of 0x04 gives "OL" whatever display1 held.
				if((status[0] & (1 << 2)) != 0) {
					display1 = "OL";
				}
				// The long timestamp passes through a double, so the time column is written by
				// Double.toString and later read back with Double.parseDouble for the duplicate
				// check.
				double when = bundle.getLong("time");
				String display2 = "";
	    		
				HashMap<String, String> dict = new HashMap<String, String>();
				dict.put("measurement", Integer.toString(measurement));
				dict.put("range", Integer.toString(range));
				dict.put("time", Double.toString(when));
				dict.put("display1", display1);
				dict.put("display2", display2);
				dict.put("model", "");
				
				// The record is kept only once a load click has set fileContents to an empty
				// string; before that, writeDataToFile logs and drops it.
				writeDataToFile(dict);
				
				// Progress is tracked only while a load dialog exists. For example, current 30 of
				// total 120 sets the bar to 25.
				if(dialog != null) {
					long current = bundle.getLong("current");
					long total = bundle.getLong("total");
					dialog.setProgress((int) (current * 100.0f / total));
					
					// When the meter's own counter differs from the local count, the local count
					// takes the meter's value, so the summary reports the meter's numbering rather
					// than the number of broadcasts handled.
					if(current != receivedNormalData) {
						Log.i("Skipped", "Skipped data " + receivedNormalData + " (got " + current + ")");
						receivedNormalData = current;
					}
				}
			}
		}
	};
	
	/**
	 * Wall-clock milliseconds of the first reading of the current download, or -1 after a summary
	 * has been shown.
	 */
	long lastReceived = -1;
	/**
	 * Readings counted in the current download. Only a positive value lets the ACK handler commit
	 * and report.
	 */
	long receivedNormalData = 0;
	/**
	 * Pending CSV text for the current download. It is null until a load starts and then empty;
	 * each record is prefixed with a newline, so the text always begins with an empty first line.
	 */
	String fileContents = null;
	ProgressDialog dialog = null;

	/**
	 * When true, saveClick sends the fix mode frame; when false, it sends the overwrite frame.
	 */
	boolean fix = true;
	/**
	 * Set by the samN handlers. Both save clicks give rates 2 to 10 their own frame, and any other
	 * value takes the default frame.
	 */
	int samplingRate = 1;
	/**
	 * One of 5, 10, 15 or 20, packed as a single character into the smart-logging config frame.
	 */
	int count = 5;

	/**
	 * Smart-logging bounds. They are loaded per project in onCreate and saved per project in
	 * saveAnormalClick; maxClick and minClick accept only input that keeps min below max.
	 */
	double max = 1.0;
	double min = -1.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_500_memory);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Prevent from dimming
		
        // The same receiver is registered once per action, and the single unregisterReceiver in
        // onDestroy removes all four registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("languageChangeNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("receivedNormalDataNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("receivedACKNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("receivedNoDataNotification"));
		setLanguage(null);
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		// Paired with the reset in onDestroy: the application's live requests stay paused for as
		// long as this screen exists.
		app.pauseLiveRequest = true;
		
		// Without a project, the bounds keep their defaults of 1 and -1. They are stored as
		// floats, so a saved value comes back with float precision.
		if(app.currentProjectName != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			max = settings.getFloat(app.currentProjectName + "_max", 1);
			min = settings.getFloat(app.currentProjectName + "_min", -1);
		}
		
		// Labels use getValue, the same formatter whose first six characters are packed into the
		// config frame, so the screen shows the text that would be sent.
		TextView tv = (TextView) findViewById(R.id.max);
		tv.setText(getValue(max));
		tv = (TextView) findViewById(R.id.min);
		tv.setText(getValue(min));
	}
	
	@Override
	protected void onDestroy() {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		app.pauseLiveRequest = false;
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Builds one CSV record with the columns time, measurement, range, display1, display2 and
	 * model, and appends it after a newline. The model column comes from the enum constant, not
	 * from the map's empty "model" entry.
	 */
	void writeDataToFile(HashMap<String, String> dict) {
		if(fileContents == null) {
			Log.i("Memory500Activity", "fileContent is null");
		}
		else {
			String display1 = dict.get("display1");
			String display2 = dict.get("display2");
			String newValue = dict.get("time") + "," + dict.get("measurement") + "," + dict.get("range") + "," + display1 + "," + display2 + "," + VCBLEApplication.Model.BB500; 
			fileContents += "\n" + newValue;
		}
	}

	/**
	 * Merges the downloaded batch into the project's .txt file. Because every record is prefixed
	 * with a newline, the split gives an empty array[0] and the first record at array[1]. Only
	 * that record's timestamp is compared against the first column of each project line after the
	 * first one.
	 */
	void commitDataToFile() {
		if(fileContents == null) {
			Log.i("Memory500Activity", "fileContent is null");
		}
		else {
			final VCBLEApplication app = (VCBLEApplication) getApplication();
			
			boolean hasDuplicate = false;
			
			String array[] = fileContents.split("\n");
			if(array.length != 0) {
				double time = Double.parseDouble(array[1].split(",")[0]);
		
				// The project file is read here for the duplicate check. The Save button reads it
				// again before appending, and str + fileContents needs no separator because
				// fileContents begins with a newline.
				String str = app.readFromFile(app.currentProjectName + ".txt");
				String projectLines[] = str.split("\n");
		
				if(projectLines.length > 0) {
					for(int i = 1;i < projectLines.length;i++) {
						double t = Double.parseDouble(projectLines[i].split(",")[0]);
			        	if(time == t) {
			        		hasDuplicate = true;
			        		break;
			        	}
					}
				}
				
				// On a duplicate, the user decides. Cancel leaves the project file untouched,
				// though fileContents keeps the batch until the next load resets it.
				if(hasDuplicate == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
			    	builder.setTitle("Duplicates found");
			    	builder.setMessage("Do you want to save the duplicates?");
			    	builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			String str = app.readFromFile(app.currentProjectName + ".txt");
							app.writeToFile(app.currentProjectName + ".txt", str + fileContents);
			    			// Receivers of this broadcast are told that the project file's
			    			// contents changed.
			    			app.sendMessageToActivity("fileContentChangedNotification");
			    		}            	
			    	});
			    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    		}            	
			    	});
			    	builder.show();
				}
				else {
					// When there is no duplicate, the batch is appended at once and the change is
					// announced the same way.
					app.writeToFile(app.currentProjectName + ".txt", str + fileContents);
	    			app.sendMessageToActivity("fileContentChangedNotification");
				}
			}
		}
	}
	
	public void settingClick(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Refreshes every label from app.getString. It is called with null from onCreate and from the
	 * language broadcast. The view argument is passed to the application's findViewById, except
	 * for the fix label, which is looked up on the activity directly.
	 */
	public void setLanguage(View v) {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		
		TextView tv = (TextView) app.findViewById(R.id.memoryRate, v, this);
		tv.setText(app.getString("Data Logging sampling rate"));

		tv = (TextView) app.findViewById(R.id.deviceTime, v, this);
		tv.setText(app.getString("Normal Data Logging"));

		tv = (TextView) app.findViewById(R.id.anormalMemory, v, this);
		tv.setText(app.getString("Smart Data Logging"));

		tv = (TextView) app.findViewById(R.id.storageMode, v, this);
		tv.setText(app.getString("Storage Mode"));

		tv = (TextView) app.findViewById(R.id.maxValue, v, this);
		tv.setText(app.getString("Max Value"));

		tv = (TextView) app.findViewById(R.id.minValue, v, this);
		tv.setText(app.getString("Min Value"));

		tv = (TextView) app.findViewById(R.id.sampleCount, v, this);
		tv.setText(app.getString("Sample Count"));

        Button b = (Button) app.findViewById(R.id.fix1, v, this);
        b.setText(app.getString("Fix"));
        
        b = (Button) app.findViewById(R.id.fix2, v, this);
        b.setText(app.getString("Overwrite"));
        
        tv = (TextView) findViewById(R.id.fix);
		tv.setText(app.getString("Fix"));
		
		tv = (TextView) app.findViewById(R.id.saveNormal, v, this);
		tv.setText(app.getString("Save"));

		tv = (TextView) app.findViewById(R.id.saveAnormal, v, this);
		tv.setText(app.getString("Save"));

		tv = (TextView) app.findViewById(R.id.loadNormal, v, this);
		tv.setText(app.getString("Load"));

		tv = (TextView) app.findViewById(R.id.loadAnormal, v, this);
		tv.setText(app.getString("Load"));

		tv = (TextView) app.findViewById(R.id.clearNormal, v, this);
		tv.setText(app.getString("Clear"));

		tv = (TextView) app.findViewById(R.id.clearAnormal, v, this);
		tv.setText(app.getString("Clear"));
	}

	/**
	 * Sets up and starts normal logging in three groups: the fix/overwrite mode frame, the
	 * sampling-rate frame, then the start frame. Each frame is written three times in a row, and
	 * the calling thread sleeps 150 ms between groups; an interrupt only ends a pause early.
	 */
	public void saveClick(View v) {
		VCBLEApplication app = (VCBLEApplication) getApplication();

		if(fix == true) {
			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x41, 0x00, 0x01, (byte) 0xBD};
			
			app.writeData(data);
			app.writeData(data);
			app.writeData(data);
		}
		else {
			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x41, 0x01, 0x01, (byte) 0xBE};
			
			app.writeData(data);
			app.writeData(data);
			app.writeData(data);
		}
		
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		
		// Rates 2 to 10 each select their own frame, while 1 and any other value take the default
		// branch.
		switch(samplingRate) {
		case 2:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x02, 0x01, (byte) 0xC0};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 3:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x03, 0x01, (byte) 0xC1};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 4:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x04, 0x01, (byte) 0xC2};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 5:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x05, 0x01, (byte) 0xC3};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 6:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x06, 0x01, (byte) 0xC4};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 7:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x07, 0x01, (byte) 0xC5};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 8:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x08, 0x01, (byte) 0xC6};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 9:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x09, 0x01, (byte) 0xC7};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 10:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x0A, 0x01, (byte) 0xC8};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		default:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x42, 0x01, 0x01, (byte) 0xBF};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		}

		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		
		{
			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x43, 0x01, (byte) 0xBE};
			
			app.writeData(data);
			app.writeData(data);
			app.writeData(data);
		}
		
		// After the commands are sent, OK stops the application's BLE link and opens MainActivity
		// with FLAG_ACTIVITY_CLEAR_TOP. If MainActivity is already in the task, the activities
		// above it, this one included, are finished.
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		builder.setTitle("Save");
    	builder.setMessage("BB500 start logging data, now return to main screen");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			VCBLEApplication app = (VCBLEApplication) getApplication();
    			app.stopBLE();
    			
    			Intent intent = new Intent(Memory500Activity.this, MainActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
    		}            	
    	});
    	builder.show();
	}
	
	/**
	 * Starts a normal-log download. The counters are reset, fileContents is set to empty so that
	 * incoming readings are kept, and the request frame is sent once, unlike the save frames.
	 * Without a project, nothing is sent, because commitDataToFile needs the project name to pick
	 * the file.
	 */
	public void loadClick(View v) {
		lastReceived = (new Date()).getTime();
		receivedNormalData = 0;
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		if(app.currentProjectName == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
			builder.setTitle("Error");
	    	builder.setMessage("You need to have a project before loading data.");
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}            	
	    	});
	    	builder.show();
		}
		else {
			fileContents = "";
			
			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x02, 0x01, 0x7D};
			app.writeData(data);

			dialog = new ProgressDialog(this);
			dialog.setTitle("Normal Data Logging");
			dialog.setMessage("Please wait while loading data");
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			// An empty number format hides the current/max text and leaves only the bar, which
			// runs from 0 to 100 as set below.
			dialog.setProgressNumberFormat("");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setMax(100);
			dialog.show();
		}
	}
	
	/**
	 * Asks for confirmation first; the clear frame is sent once, and only on OK.
	 */
	public void clearClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		builder.setTitle("Clear");
    	builder.setMessage("Are you sure you want to clear the data?");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			VCBLEApplication app = (VCBLEApplication) getApplication();
    			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x44, 0x01, (byte) 0xBF};

    			app.writeData(data);
    		}            	
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}            	
    	});
    	builder.show();
	}

	/**
	 * fixClick, sampleClick and countClick each show their popup box plus the shared hideButton.
	 * hideClick hides all three boxes and the button together, so a selection or a tap on
	 * hideButton closes whichever box is open.
	 */
	public void fixClick(View v) {
		View view = this.findViewById(R.id.fixBox);
		view.setVisibility(View.VISIBLE);
		view = this.findViewById(R.id.hideButton);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Picking a mode only updates the field and the label; nothing reaches the meter until
	 * saveClick.
	 */
	public void fixFixClick(View v) {
		fix = true;
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		String mode = app.getString("Fix");
		TextView tv = (TextView) findViewById(R.id.fix);
		tv.setText(mode);
		
		hideClick(v);
	}
	
	public void fixOverwriteClick(View v) {
		fix = false;
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		String mode = app.getString("Overwrite");
		TextView tv = (TextView) findViewById(R.id.fix);
		tv.setText(mode);
		
		hideClick(v);
	}
	
	public void hideClick(View v) {
		View view = this.findViewById(R.id.fixBox);
		view.setVisibility(View.INVISIBLE);
		view = this.findViewById(R.id.sampleBox);
		view.setVisibility(View.INVISIBLE);
		view = this.findViewById(R.id.countBox);
		view.setVisibility(View.INVISIBLE);
		view = this.findViewById(R.id.hideButton);
		view.setVisibility(View.INVISIBLE);
	}
	
	public void sampleClick(View v) {
		View view = this.findViewById(R.id.sampleBox);
		view.setVisibility(View.VISIBLE);
		view = this.findViewById(R.id.hideButton);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Each samN handler stores N and shows it as text, then closes the popup. The rate is sent
	 * only when a save button is pressed.
	 */
	public void sam1Click(View v) {
		samplingRate = 1;
		
		String mode = "1";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);
		
		hideClick(v);
	}
	
	public void sam2Click(View v) {
		samplingRate = 2;
		
		String mode = "2";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam3Click(View v) {
		samplingRate = 3;
		
		String mode = "3";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam4Click(View v) {
		samplingRate = 4;
		
		String mode = "4";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam5Click(View v) {
		samplingRate = 5;
		
		String mode = "5";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam6Click(View v) {
		samplingRate = 6;
		
		String mode = "6";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam7Click(View v) {
		samplingRate = 7;
		
		String mode = "7";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam8Click(View v) {
		samplingRate = 8;
		
		String mode = "8";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam9Click(View v) {
		samplingRate = 9;
		
		String mode = "9";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void sam10Click(View v) {
		samplingRate = 10;
		
		String mode = "10";
		TextView tv = (TextView) findViewById(R.id.samplingRate);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void countClick(View v) {
		View view = this.findViewById(R.id.countBox);
		view.setVisibility(View.VISIBLE);
		view = this.findViewById(R.id.hideButton);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The four count handlers set 5, 10, 15 and 20, the only values saveAnormalClick tells apart.
	 */
	public void count1Click(View v) {
		count = 5;
		
		String mode = "5";
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void count2Click(View v) {
		count = 10;
		
		String mode = "10";
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void count3Click(View v) {
		count = 15;
		
		String mode = "15";
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText(mode);

		hideClick(v);
	}
	
	public void count4Click(View v) {
		count = 20;
		
		String mode = "20";
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText(mode);
		
		hideClick(v);
	}
	
	/**
	 * Asks for a new max using the dialog_float layout. A number is accepted only when it is
	 * strictly above min; for example, with min at -1, entering -1 is refused. Input that is not a
	 * number shows an error and returns before the label is updated. The value is persisted only
	 * by saveAnormalClick.
	 */
	public void maxClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		VCBLEApplication app = (VCBLEApplication) getApplication();
		builder.setTitle(app.getString("Max value"));
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The EditText belongs to the inflated dialog view, so it is looked up through the
    			// dialog passed to the click handler.
    			EditText et = (EditText) ((AlertDialog)dialog).findViewById(R.id.number);
    			try {
    				float m = Float.parseFloat(et.getText().toString());
    				if(m > min) {
    					max = m;
    				}
    				else {
    					AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
    					builder.setTitle("Data Error");
    			    	builder.setMessage("Minimum value must be smaller than maximum");
    			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			    		public void onClick(DialogInterface dialog, int which) {
    			    		}            	
    			    	});
    			    	builder.show();
    				}
    			}
    			catch(Exception e) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
					builder.setTitle("Data Error");
			    	builder.setMessage("You must enter a valid number");
			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    		}            	
			    	});
			    	builder.show();
			    	return;
    			}
    			// Also reached after a refused value, when it simply redraws the unchanged max.
    			TextView tv = (TextView) findViewById(R.id.max);
    			tv.setText(getValue(max));
    		}            	
    	});
		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_float, null);
    	builder.setView(dialogLayout);
    	builder.show();
	}

	/**
	 * Mirror of maxClick: a number is accepted only when it is strictly below max, and it is
	 * persisted only by saveAnormalClick.
	 */
	public void minClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		VCBLEApplication app = (VCBLEApplication) getApplication();
		builder.setTitle(app.getString("Min value"));
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			EditText et = (EditText) ((AlertDialog)dialog).findViewById(R.id.number);
    			try {
    				float m = Float.parseFloat(et.getText().toString());
    				if(m < max) {
    					min = m;
    				}
    				else {
    					AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
    					builder.setTitle("Data Error");
    			    	builder.setMessage("Minimum value must be smaller than maximum");
    			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			    		public void onClick(DialogInterface dialog, int which) {
    			    		}            	
    			    	});
    			    	builder.show();
    				}
    			}
    			catch(Exception e) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
					builder.setTitle("Data Error");
			    	builder.setMessage("You must enter a valid number");
			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    		}            	
			    	});
			    	builder.show();
			    	return;
    			}
    			TextView tv = (TextView) findViewById(R.id.min);
    			tv.setText(getValue(min));
    		}            	
    	});
		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_float, null);
    	builder.setView(dialogLayout);
    	builder.show();
	}

	/**
	 * Sets up and starts smart logging: the sampling-rate frame, then a 19-byte config frame with
	 * the count code and the max and min texts, then the start frame. Each is written three times,
	 * with 150 ms pauses between groups. After showing the return dialog, it saves max and min for
	 * the current project.
	 */
	public void saveAnormalClick(View v) {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		
		switch(samplingRate) {
		case 2:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x02, 0x01, (byte) 0xC3};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 3:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x03, 0x01, (byte) 0xC4};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 4:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x04, 0x01, (byte) 0xC5};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 5:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x05, 0x01, (byte) 0xC6};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 6:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x06, 0x01, (byte) 0xC7};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 7:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x07, 0x01, (byte) 0xC8};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 8:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x08, 0x01, (byte) 0xC9};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 9:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x09, 0x01, (byte) 0xCA};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		case 10:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x0A, 0x01, (byte) 0xCB};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		default:
			{
				byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x04, 0x45, 0x01, 0x01, (byte) 0xC2};
				
				app.writeData(data);
				app.writeData(data);
				app.writeData(data);
			}
			break;
		}
		
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		
		// Bytes 0 to 3 are fixed. Bytes 4 to 15 are filled from getValue, byte 16 from count, and
		// bytes 17 and 18 with the checksum.
		byte config[] = {(byte) 0xAB, (byte) 0xCD, 0x10, 0x46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		
		// Count 5 and any value not listed take '0'.
		switch(count) {
		case 10:
			{
				config[16] = '1';
			}
			break;
		case 15:
			{
				config[16] = '2';
			}
			break;
		case 20:
			{
				config[16] = '3';
			}
			break;
		default:
			{
				config[16] = '0';
			}
			break;
		}
		
		// max value goes to bytes 4-9, min value to bytes 10-15
		char chars[] = new char[6];
		// getChars(0, 6, ...) needs at least six characters. getValue gives exactly six for the
		// usual ranges, for example 1.0 gives "1.0000" and 150 gives "150.00", while 12345.0 gives
		// "12345.0" and only "12345." is copied. The characters are ASCII, so each cast to byte
		// keeps its code.
		getValue(max).getChars(0, 6, chars, 0);
		for(int i = 0;i < 6;i++) {
			config[i + 4] = (byte) chars[i];
		}
		
		getValue(min).getChars(0, 6, chars, 0);
		for(int i = 0;i < 6;i++) {
			config[i + 10] = (byte) chars[i];
		}

		// calculate checksum
		int sum = 376;
		for(int i = 2;i < 17;i++) {
			sum += config[i];
		}
		config[17] = (byte) (sum / 0x100);
		config[18] = (byte) (sum % 0x100);
		
		// The log shows signed byte values, so any byte above 127 appears as a negative number.
		String str = "";
		for(int i = 0;i < 19;i++) {
			str += " " + config[i];
		}
		Log.i("checksum", "Checksum is " + str + " "  + config[17] + " " + config[18]);
		
		app.writeData(config);
		app.writeData(config);
		app.writeData(config);

		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		
		{
			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x47, 0x01, (byte) 0xC2};
			
			app.writeData(data);
			app.writeData(data);
			app.writeData(data);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		builder.setTitle("Smart Data Logging Data");
    	builder.setMessage("BB500 start logging data, now return to main screen");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			VCBLEApplication app = (VCBLEApplication) getApplication();
    			app.stopBLE();
    			
    			Intent intent = new Intent(Memory500Activity.this, MainActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
    		}            	
    	});
    	builder.show();
    	
    	// The bounds are saved right after the dialog is shown, not in its OK handler, so they
    	// persist even if the user never taps OK.
    	if(app.currentProjectName != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(app.currentProjectName + "_max", (float)max);
			editor.putFloat(app.currentProjectName + "_min", (float)min);
			editor.commit();
    	}
	}
	
	/**
	 * Same flow as loadClick but with the smart-log request frame. Here the progress dialog keeps
	 * its default number text.
	 */
	public void loadAnormalClick(View v) {
		lastReceived = (new Date()).getTime();
		receivedNormalData = 0;
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		if(app.currentProjectName == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
			builder.setTitle("Error");
	    	builder.setMessage("You need to have a project before loading data.");
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}            	
	    	});
	    	builder.show();
		}
		else {
			fileContents = "";

			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x03, 0x01, 0x7E};
			app.writeData(data);

			dialog = new ProgressDialog(this);
			dialog.setTitle("Smart Data Logging");
			dialog.setMessage("Please wait while loading data");
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setMax(100);
			dialog.show();
		}
	}
	
	/**
	 * Confirmation as in clearClick, but OK sends the smart-log clear frame once.
	 */
	public void clearAnormalClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Memory500Activity.this);
		builder.setTitle("Clear");
    	builder.setMessage("Are you sure you want to clear the data?");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			VCBLEApplication app = (VCBLEApplication) getApplication();
    			byte data[] = {(byte) 0xAB, (byte) 0xCD, 0x03, 0x48, 0x01, (byte) 0xC3};
    			app.writeData(data);
    		}            	
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}            	
    	});
    	builder.show();
	}

	/**
	 * Formats a bound as text for the labels and the config frame. Positive values get fewer
	 * decimals as they grow: one from 1000 up, two from 100, three from 10, and four below that.
	 * Zero and negative values are negated and written with a leading minus and one decimal fewer
	 * per band. Locale.US keeps '.' as the separator, so the bytes sent don't depend on the device
	 * locale.
	 */
	@SuppressLint("DefaultLocale")
	public String getValue(double value) {
		String str = "";
		if(value >= 1000) {
			str = String.format(Locale.US, "%.1f", value);
		}
		else if(value >= 100) {
			str = String.format(Locale.US, "%.2f", value);
		}
		else if(value >= 10) {
			str = String.format(Locale.US, "%.3f", value);
		}
		else if(value > 0) {
			str = String.format(Locale.US, "%.4f", value);
		}
		else {			
			value = -value;

			if(value >= 1000) {
				// Zero-padding to width five keeps the result at six characters with the minus
				// sign; for example, -5000 becomes "-05000".
				str = String.format(Locale.US, "-%05.0f", value);
			}
			else if(value >= 100) {
				str = String.format(Locale.US, "-%.1f", value);
			}
			else if(value >= 10) {
				str = String.format(Locale.US, "-%.2f", value);
			}
			else {
				// Negative values above -10 keep three decimals, so -1.0 gives "-1.000", the same
				// width as the positive bands.
				str = String.format(Locale.US, "-%.3f", value);
			}
		}
		
		return str;
	}
}
