/*
 * Lets the user pick a time window and a measurement type for filtering, and exports a project's
 * stored readings to a CSV file that is then offered for mailing. The measurement list and the
 * overall first and last timestamps arrive in the launching intent. The window itself comes from
 * MeasurementPeriodActivity, and the date, time and second pickers can then adjust it. The chosen
 * window goes back to the caller through set. Timestamps are kept as seconds in doubles and
 * multiplied by 1000 wherever a Calendar or DatePicker needs milliseconds. Export runs as an
 * AsyncTask behind a progress dialog that its onPostExecute dismisses.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fields startTime, endTime and measurement form the filter result. The value 0 in either time
 * field means no window has been chosen yet.
 */
public class FilterActivity extends Activity {

	
	/**
	 * Request code for the MeasurementPeriodActivity launch. onActivityResult reacts only to this
	 * value.
	 */
	static int SET_PERIOD = 12345;
	Handler mHandler = null;
	
	/**
	 * Tells the shared picker listeners which bound to edit. startClick sets it from the button
	 * that opened the dialog.
	 */
	boolean isStart = true;
	/**
	 * The chosen window bounds, in seconds. They stay 0 until onActivityResult fills them, and
	 * setFilterValues and startClick treat 0 as unset.
	 */
	double startTime = 0;
	double endTime = 0;
	
	/**
	 * The earliest and latest timestamps of the data, in seconds, taken from the intent.
	 * startClick uses them only to limit the DatePicker range.
	 */
	double firstTime = 0;
	double lastTime = 0;
	
	/**
	 * Measurement code passed to getDisplayUnit and returned from set. It defaults to 1 until the
	 * period screen reports another value.
	 */
	int measurement = 1;
	
	/**
	 * List handed over from the launching intent and forwarded unchanged to
	 * MeasurementPeriodActivity by history.
	 */
	ArrayList<HashMap<String, String> > measurements = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		
		// The handler is bound to the main thread, so export can post the start of the background
		// task onto the UI loop.
		mHandler = new Handler();
		
		// When a project is open, its name replaces the logo in the title area.
		VCBLEApplication app = (VCBLEApplication)getApplication();
		if (app.currentProjectName != null) {
    		TextView tv = (TextView) findViewById(R.id.titleText);
    		tv.setText(app.currentProjectName);
    		tv.setVisibility(View.VISIBLE);
    		
    		ImageView iv = (ImageView) findViewById(R.id.logoImage);
    		iv.setVisibility(View.INVISIBLE);
    	}
		
		
		Intent intent = getIntent();
		// getExtras() must be non-null here, so the activity expects to be started with extras.
		// The first and last times are read only when a measurement list is present.
		if (intent.getExtras().get("measurements") != null) {
			measurements = (ArrayList<HashMap<String, String> >)intent.getExtras().get("measurements");
			firstTime = intent.getDoubleExtra("firstTime", 0);
			lastTime = intent.getDoubleExtra("lastTime", 0);
		}
		
		Log.i("Filter", "Measurements: " + measurements);
		setFilterValues();
		
		// Passing null makes setLanguage resolve its views against this activity rather than a
		// given view.
		setLanguage(null);
    }
	
	public void setFilterValues() {
		// Until both bounds are set, all three labels are blanked and no receiver is registered.
		if (startTime == 0 || endTime == 0) {
			TextView tv = (TextView)findViewById(R.id.startTime);
			tv.setText("");
			tv = (TextView)findViewById(R.id.endTime);
			tv.setText("");
			tv = (TextView)findViewById(R.id.measurementPeriod);
			tv.setText("");
			
			
			return;
		}
		
		GregorianCalendar c = new GregorianCalendar();
		// The double is truncated to whole seconds before scaling. For example, 1.9 s gives 1000
		// ms.
		c.setTimeInMillis((long)startTime * 1000);
		
		// Formats as day-month-year hour:minute:second. MONTH is zero-based, hence the +1, so a
		// month index of 2 prints as "03".
		String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		
		c.setTimeInMillis((long)endTime * 1000);
		
		String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		
		TextView tv = (TextView)findViewById(R.id.startTime);
		tv.setText(firstPeriod);
		tv = (TextView)findViewById(R.id.endTime);
		tv.setText(lastPeriod);
		
		showMeasurement();
		
		// The receiver is registered on each call that reaches this point, so it can be registered
		// more than once. onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("languageChangeNotification"));
		setLanguage(null);
	}
	
	 @Override
	 public void onDestroy() {
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	   super.onDestroy();
	 }
	 
	  /**
	   * Re-applies the localised labels whenever a languageChangeNotification broadcast arrives
	   * through LocalBroadcastManager.
	   */
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      if (intent.getAction().equals("languageChangeNotification")) {
	    	  setLanguage(null);
	      }
	    }
	  };
	
	public void showMeasurement() {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		// getDisplayUnit must return at least two fields separated by ";". Field 0 is shown as the
		// unit and field 1 as the function name, giving "function - unit".
		String[] components = app.getDisplayUnit(measurement).split(";");
		TextView tv = (TextView) findViewById(R.id.measurementPeriod);
		tv.setText(components[1] + " - " + components[0]);
	}
	
	/**
	 * Returns the current window and measurement code to the caller as RESULT_OK and closes the
	 * screen. Unset bounds are sent as 0.
	 */
	public void set(View v) {
		Intent intent = new Intent();
		intent.putExtra("startTime", startTime);
		intent.putExtra("endTime", endTime);
		intent.putExtra("measurement", measurement);
		
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * Opens the period list with the received measurements. Its reply is handled in
	 * onActivityResult under SET_PERIOD.
	 */
	public void history(View v) {
		Intent intent = new Intent(this, MeasurementPeriodActivity.class);
		intent.putExtra("measurements", measurements);
		
		startActivityForResult(intent, SET_PERIOD);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == SET_PERIOD) {
    		// A cancelled reply leaves the current filter untouched. Any other result code must
    		// carry data, because its extras are read directly.
    		if (resultCode == RESULT_CANCELED) {
    			
    		} else {
    			startTime = data.getDoubleExtra("startTime", 0);
    			endTime = data.getDoubleExtra("endTime", 0);
    			// A missing measurement extra falls back to 1, the same as the field's default.
    			measurement = data.getIntExtra("measurement", 1);
    			
    			setFilterValues();
    		}
    	}
    }
	
	public void settingClick(View v) {
	  	 Intent intent = new Intent(this, SettingActivity.class);
	  	 startActivity(intent);
	}
	
	/**
	 * Sets each label and button text from app.getString, using the English text as the lookup
	 * key. It runs on create, after each filter refresh and on every language broadcast.
	 */
	public void setLanguage(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		TextView selectTimeView = (TextView)app.findViewById(R.id.selectTime, v, this);
		selectTimeView.setText(app.getString("Select Time:"));
		
		TextView measurementView = (TextView)app.findViewById(R.id.measurement, v, this);
		measurementView.setText(app.getString("Measurement:"));
		
		Button readingButton = (Button)app.findViewById(R.id.reading, v, this);
		readingButton.setText(app.getString("Measurement History"));
		
		Button setFilterButton = (Button)app.findViewById(R.id.setFilter, v, this);
		setFilterButton.setText(app.getString("Set Filter"));
		
		Button exportButton = (Button)app.findViewById(R.id.export, v, this);
		exportButton.setText(app.getString("Export All"));
	}
	
	/**
	 * The pickers open only after a window exists. Without one, the tap does nothing.
	 */
	public void startClick(View v) {
		if (startTime == 0 || endTime == 0) {
			return;
		}		
		
		// Only the end button edits endTime. Any other view that calls this method edits
		// startTime.
		if (v == findViewById(R.id.endButton)) {
			isStart = false;
		} else {
			isStart = true;
		}
		final Dialog dialog = new Dialog(this);
		VCBLEApplication app = (VCBLEApplication)getApplication();
		dialog.setContentView(R.layout.dialog_time);
		dialog.setTitle(app.getString(isStart ? "Start Time:" : "End Time:"));
		
		GregorianCalendar c = new GregorianCalendar();
		// The fraction is scaled before the cast here, so milliseconds are kept when the pickers
		// are seeded.
		if (isStart) 
			c.setTimeInMillis((long)(startTime * 1000));
		else
			c.setTimeInMillis((long)(endTime * 1000));
		
		TimePicker tp = (TimePicker)dialog.findViewById(R.id.timePicker);
		tp.setOnTimeChangedListener(timePickerListener);
		tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(c.get(Calendar.MINUTE));
		tp.setIs24HourView(true);
		
		DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker);
		// The date choice is limited to the span between the data's first and last timestamps.
		dp.setMinDate((long)(firstTime * 1000));
		dp.setMaxDate((long)(lastTime * 1000));
		
		// init sets the date and attaches the listener in one call, so the seeding itself does not
		// send a change.
		dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), datePickerListener);
		
		// Seconds get their own picker because the TimePicker only edits hours and minutes.
		NumberPicker np = (NumberPicker)dialog.findViewById(R.id.numberPicker);
		np.setMinValue(0);
		np.setMaxValue(59);
		np.setValue(c.get(Calendar.SECOND));
		np.setOnValueChangedListener(numberPickerListener);
		
		dialog.show();
	}
	
	/**
	 * Each picker listener rebuilds a calendar from the bound being edited, replaces only the
	 * fields its picker controls, and stores the result back as seconds. It then refreshes the
	 * labels.
	 */
	private TimePicker.OnTimeChangedListener 
		timePickerListener = new TimePicker.OnTimeChangedListener(){
	 
		public void onTimeChanged(TimePicker arg0,
			int selectedHour, int selectedMinute) {
			GregorianCalendar c = new GregorianCalendar();
			if (isStart)
				c.setTimeInMillis((long)startTime * 1000);
			else
				c.setTimeInMillis((long)endTime * 1000);
			
			c.set(GregorianCalendar.HOUR_OF_DAY, selectedHour);
			c.set(GregorianCalendar.MINUTE, selectedMinute);
			
			// Dividing by 1000.0 keeps the value a double number of seconds, matching how the
			// fields are stored.
			if (isStart)
				startTime = c.getTimeInMillis() / 1000.0;
			else
				endTime = c.getTimeInMillis() / 1000.0;
			
			setFilterValues();
		}
	   
	};
	
	private DatePicker.OnDateChangedListener 
		datePickerListener = new DatePicker.OnDateChangedListener() {
		
		public void onDateChanged(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			GregorianCalendar c = new GregorianCalendar();
			if (isStart)
				c.setTimeInMillis((long)startTime * 1000);
			else
				c.setTimeInMillis((long)endTime * 1000);
			
			// YEAR, MONTH and DAY_OF_MONTH are replaced while hour, minute and second stay from
			// the old bound. The DatePicker's month is zero-based, as Calendar's is.
			c.set(GregorianCalendar.YEAR, selectedYear);
			c.set(GregorianCalendar.MONTH, selectedMonth);
			c.set(GregorianCalendar.DAY_OF_MONTH, selectedDay);
			
			if (isStart)
				startTime = c.getTimeInMillis() / 1000.0;
			else
				endTime = c.getTimeInMillis() / 1000.0;
			
			setFilterValues();
		}
	};
	
	private NumberPicker.OnValueChangeListener 
	numberPickerListener  = new NumberPicker.OnValueChangeListener () {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			GregorianCalendar c = new GregorianCalendar();
			if (isStart)
				c.setTimeInMillis((long)startTime * 1000);
			else 
				c.setTimeInMillis((long)endTime * 1000);
			
			// Only SECOND changes, taking the picker value from 0 to 59.
			c.set(GregorianCalendar.SECOND, newVal);
			
			if (isStart)
				startTime = c.getTimeInMillis() / 1000.0;
			else
				endTime = c.getTimeInMillis() / 1000.0;
			
			setFilterValues();
		}
	};

	
	/**
	 * Builds the CSV off the UI thread. doInBackground returns 0 when the project file has no data
	 * lines and 1 after the file is written, and onPostExecute only mails for 1.
	 */
	private class exportTask extends AsyncTask<Integer, Integer, Integer> {

		protected Integer doInBackground(Integer... params) {
			VCBLEApplication app = (VCBLEApplication)getApplication();
		
			// read from files
			String fileContents = app.readFromFile(app.currentProjectName + ".txt");
			String[]	array	 = fileContents.split("\n"); 
			ArrayList<HashMap<String, String> > measurements = new ArrayList<HashMap<String, String> >();
			GregorianCalendar c = new GregorianCalendar();
			
			Log.i("Export start", "Export All Start");
			
			double firstTime = 0;
			double lastTime = 0;
			String values = "";
			
			// A file with only a header line, or an empty one, yields no export.
			if (array.length <= 1) {
				return 0;
			}
			
			for (int i = 1; i < array.length; i++) {
				String[] record = array[i].split(",");
				double time = Double.parseDouble(record[0]); 
				String value = record[3];
				String subValue = record[4];
				
				value = trimmedString(value);
				subValue = trimmedString(subValue);
				
				String model = record[5];
				
				c.setTimeInMillis((long)time * 1000);
				
				String thisPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				
				int measurement = Integer.parseInt(record[1]);
				int range = Integer.parseInt(record[2]);
				
				String str = app.getDisplayUnit(measurement);
				String[] components = str.split(";");
				String unit = components[0];
				
				// Strips the characters in the first escape set from both ends of the unit text.
				unit = trim(unit, "\u00ba\u02da");
				
				int length = unit.length();
				
				// A drop in length after stripping the second escape set means that character was
				// present, so the word "Ohm" is appended in its place.
				unit = trim(unit, "\u03a9");
				
				if (unit.length() != length) {
					unit += "Ohm";
				}
				
				// Collapses a doubled dot and removes a dot that directly precedes a comma, in
				// both value and subvalue.
				value = value.replace("..", ".");
				value = value.replace(".,", ",");
				subValue = subValue.replace("..", ".");
				subValue = subValue.replace(".,", ",");
				
				// Every field is wrapped in double quotes. Each record becomes one CSV line, in
				// the same column order as the header row written below.
				values += "\"" + thisPeriod + "\",\"" + components[1] + "\",\"" + value + "\",\"" + unit + "\",\"" + range + "\",\"" + subValue + "\",\"" + model + "\"\n";
				
				// Zero serves as the "not yet set" marker for firstTime. A record with time 0
				// leaves it unset until a later nonzero time arrives.
				if (time < firstTime || firstTime == 0) 
					firstTime = time;
				if (time > lastTime) 
					lastTime = time;
		    }
			
			c.setTimeInMillis((long)firstTime * 1000);
			String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			
			c.setTimeInMillis((long)lastTime * 1000);
			String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			
			// period: first ~ last
			String period = firstPeriod + " " + lastPeriod;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FilterActivity.this);
			// Remarks are stored per project under the key "<project>_remarks", with an empty
			// string when none exist.
			String remarks = settings.getString(app.currentProjectName + "_remarks", "");
			
			// The point count is the number of lines after the first, which equals the number of
			// records written.
			String csvHeader = app.getString("Project Name") + ":," + app.currentProjectName + "\n" + app.getString("Period of measurement") + ":," + period + "\n" + app.getString("No. of points measured") + " :," + (array.length - 1) + "\n" + app.getString("Remarks") + "," + remarks;
			
			String dataString = csvHeader + "\n" + "Time" + "," + "Function" + "," + "Value" + "," + "Unit" + "," + "Range" + "," + "Subvalue" + "," + "Model" + "\n" + values;
			
			Log.i("Export", "Export data: file - " + (array.length - 1));
			
			// The CSV is named "<project>_data.csv". onPostExecute rebuilds the same name to
			// attach the file.
			String tempFile = app.currentProjectName + "_data.csv";
			app.writeToFile(tempFile, dataString);
			return 1;
		}
		
		protected void onPostExecute(final Integer result) {
			// The progress dialog is dismissed before anything else, also when nothing is mailed.
			if (FilterActivity.this.dialog != null) {
				FilterActivity.this.dialog.dismiss();
				FilterActivity.this.dialog = null;
			}
			
			// A result of 0 means no file was produced, so no mail chooser is shown.
			if (result == 0) {
				return;
			}
			
			VCBLEApplication app = (VCBLEApplication)getApplication();
			
			String tempFile = app.currentProjectName + "_data.csv";
			
			ArrayList<String> filePaths = new ArrayList<String>();
			filePaths.add(tempFile);
			
			// ACTION_SEND_MULTIPLE with EXTRA_STREAM as a Uri list lets mail apps attach every
			// path in filePaths. At present there is one path.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("message/rfc822");
			
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getString("Smart BT Measure Data Export") + " (" + app.currentProjectName + ")");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getString("This is the exported CSV from the project") + " " + "\"" + app.currentProjectName + "\"");
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			File storageDir = app.getStorageDir();
			
			for(String file : filePaths) {
	    		// Paths are resolved against the app's storage directory, the same place
	    		// writeToFile was given the bare file name.
	    		File fileIn = new File(storageDir, file);
	    		Uri u = Uri.fromFile(fileIn);
	    		uris.add(u);
	    	}
	    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			  
			startActivity(Intent.createChooser(emailIntent, app.getString("Send mail") + "..."));
		  }
	}
	
	/**
	 * Progress dialog shared between export and whichever completion path dismisses it. It is null
	 * when no export is running.
	 */
	ProgressDialog dialog = null;
	  
	/**
	 * Without an open project, only an error alert is shown. Otherwise a non-cancellable progress
	 * dialog appears before the task starts.
	 */
	public void export(View v) {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		
		if(app.currentProjectName == null) {
			AlertDialog.Builder dias=new AlertDialog.Builder(this);  
			dias.setTitle("Error");  
			dias.setMessage("You cannot export without a project");  
			dias.setNegativeButton("OK", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
				}  
			});  
			dias.show();  
			return;
		}
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Please wait while creating data file");
		dialog.setTitle("Export All");
		dialog.setIndeterminate(true);
		dialog.show();
	    
	    // The task starts 20 ms later through the handler, after show() has returned control to
	    // the main loop.
	    mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				backgroundExport();
			}
	    	
	    }, 20);
	}
	
	public void backgroundExport() {
		new exportTask().execute(1);
	}
	
	/**
	 * Does the same export as exportTask, but synchronously on the calling thread. It returns
	 * false when there is no data line and true after the chooser is launched.
	 */
	public boolean exportAll() {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		  
		// read from files
		String fileContents = app.readFromFile(app.currentProjectName + ".txt");
		String[]	array	 = fileContents.split("\n"); 
		ArrayList<HashMap<String, String> > measurements = new ArrayList<HashMap<String, String> >();
		GregorianCalendar c = new GregorianCalendar();
		
		Log.i("Export start", "Export All Start");
		
		double firstTime = 0;
		double lastTime = 0;
		String values = "";
		
		if (array.length <= 1) {
			return false;
		}
		
		for (int i = 1; i < array.length; i++) {
			String[] record = array[i].split(",");
			double time = Double.parseDouble(record[0]); 
			String value = record[3];
			String subValue = record[4];
			
			value = trimmedString(value);
			subValue = trimmedString(subValue);
			
			String model = record[5];
			
			c.setTimeInMillis((long)time * 1000);
			
			String thisPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			
			int measurement = Integer.parseInt(record[1]);
			int range = Integer.parseInt(record[2]);
			
			String str = app.getDisplayUnit(measurement);
			String[] components = str.split(";");
			String unit = components[0];
			
			unit = trim(unit, "\u00ba\u02da");
			
			int length = unit.length();
			
			unit = trim(unit, "\u03a9");
			
			if (unit.length() != length) {
				unit += "Ohm";
			}
			
			// Unlike exportTask, fields are joined without quotes and without the dot clean-up.
			values += thisPeriod + "," + components[1] + "," + value + "," + unit + "," + range + "," + subValue + "," + model + "\n";
			
			if (time < firstTime || firstTime == 0) 
				firstTime = time;
			if (time > lastTime) 
				lastTime = time;
	    }
		
		c.setTimeInMillis((long)firstTime * 1000);
		String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		
		c.setTimeInMillis((long)lastTime * 1000);
		String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		
		// period: first ~ last
		String period = firstPeriod + " " + lastPeriod;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FilterActivity.this);
		String remarks = settings.getString(app.currentProjectName + "_remarks", "");
		
		String csvHeader = app.getString("Project Name") + ":," + app.currentProjectName + "\n" + app.getString("Period of measurement") + ":," + period + "\n" + app.getString("No. of points measured") + " :," + (array.length - 1) + "\n" + app.getString("Remarks") + "," + remarks;
		
		String dataString = csvHeader + "\n" + "Time" + "," + "Function" + "," + "Value" + "," + "Unit" + "," + "Range" + "," + "Subvalue" + "," + "Model" + "\n" + values;
		
		Log.i("Export", "Export data: file - " + (array.length - 1));
		
		String tempFile = app.currentProjectName + "_data.csv";
		app.writeToFile(tempFile, dataString);
		
		ArrayList<String> filePaths = new ArrayList<String>();
		filePaths.add(tempFile);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getString("Smart BT Measure Data Export") + " (" + app.currentProjectName + ")");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getString("This is the exported CSV from the project") + " " + "\"" + app.currentProjectName + "\"");
		
		// Any progress dialog from export is dismissed before the chooser opens.
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File storageDir = app.getStorageDir();
		
		for(String file : filePaths) {
    		File fileIn = new File(storageDir, file);
    		Uri u = Uri.fromFile(fileIn);
    		uris.add(u);
    	}
    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		  
		startActivity(Intent.createChooser(emailIntent, app.getString("Send mail") + "..."));
		return true;
	}
	
	/**
	 * Removes any run of characters found in target from both ends of str, and keeps interior
	 * characters. For example, trim("0.2500", " 0") gives ".25".
	 */
	public String trim(String str, String target) {
		int len = str.length();
		int st = 0;
		int end = len - 1;
		boolean succeeded = true;
		char[] val = str.toCharArray();
		char[] target_val = target.toCharArray();
		
		// strip leading characters found in target
		while ((st < len) && succeeded) {
			succeeded = false;
			int i;
			for (i = 0; i < target_val.length; i++) {
				if (val[st] == target_val[i]) {
					st++;
					succeeded = true;
					break;
				}
			}
		}
		
		// strip trailing characters found in target
		succeeded = true;
	    // The trailing scan stops at st, so a single remaining character is never examined from
	    // the end.
	    while ((end > st) && succeeded) {
	    	succeeded = false;
	    	int i;
	    	for (i = 0; i < target_val.length; i++) {
	    		if (val[end] == target_val[i]) {
					end--;
					succeeded = true;
					break;
				}
			}
	    }
	    
	    // When every character matched the leading scan, the result is empty. For example,
	    // trim(".", ".") gives "".
	    if (st >= len)
	    	return "";
	    else
	    	return str.substring(st, end + 1);
	}
	
	/**
	 * Normalises a reading to at most four decimals without trailing zeros. Text containing "OL"
	 * and unparseable text both become "OL", and an empty string stays empty.
	 */
	public String trimmedString(String str) {	
		String res;
		
		if (str.contains("OL")) {
			res = "OL";
		} else if (str.length() != 0) {
			res = "OL";
			double val; 
			try {
				val = Double.parseDouble(str);
			} catch (Exception e) {
				return res;
			}
			// Values strictly between 0 and 1 lose their leading zero and dot, then get "0." put
			// back. For example, 0.25 becomes "0.2500", then ".25", then "25", then "0.25".
			if (val < 1 && val > 0) {
				res = String.format(Locale.US, "%.04f", val);
				res = trim(res, " 0");
				res = trim(res, ".");
				
				// An empty result means the value rounded to 0.0000 at four decimals. For example,
				// 0.00001 becomes "0.0000", then ".", then "", then "0".
				if (res.length() > 0)
					res = "0." + res;
				else
					res = "0";
			} else if (val == 0) {
				res = "0";
			} else if (val < 0 && val > -1) {
				res = String.format(Locale.US, "%.04f", val);
				// The minus sign is stripped along with the leading zero and then restored as
				// "-0.". For example, -0.5 becomes "-0.5000", then ".5", then "5", then "-0.5".
				res = trim(res, "- 0");
				res = trim(res, ".");
				
				if (res.length() > 0)
					res = "-0." + res;
				else 
					res = "0";
			} else {
				// For magnitudes of 1 or more, trailing zeros go first and then a dangling dot.
				// For example, 10 becomes "10.0000", then "10.", then "10", and 12.5 ends as
				// "12.5".
				res = String.format(Locale.US, "%.04f", val);
				res = trim(res, " 0");
				res = trim(res, ".");
			}
		} else {
			res = "";
		}
		return res;
	}
}
