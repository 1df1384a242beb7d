/*
 * Lists the measurement intervals passed in the starting intent and returns the one the user picks
 * to the caller. Each entry is a string map holding startTime and endTime in seconds and a
 * measurement index; rows show the interval as dates and the display-unit text for that index. A
 * tap parses the same map and sends the values back with RESULT_OK, then finishes.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MeasurementPeriodActivity extends Activity {
	ArrayAdapter<HashMap<String, String>> adapter = null;
	ArrayList<HashMap<String, String>> measurements = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measurement_period);
		
		// Get the measurements from intent
		Intent intent = getIntent();
		// The "measurements" extra is a list of string maps with keys startTime, endTime and
		// measurement.
		if (intent.getExtras().get("measurements") != null)
			measurements = (ArrayList) intent.getExtras().get("measurements");
		
		Log.i("Period", "Measurements: " + measurements);
		
		ListView listview = (ListView) findViewById(R.id.measurementView);
		// The default row text from ArrayAdapter is overwritten below with the formatted interval.
		adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.measurement_period_row, R.id.name, measurements) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				HashMap<String, String> dict = getItem(position);

				double sTime = Double.parseDouble(dict.get("startTime")); // Get measurement times
				double eTime = Double.parseDouble(dict.get("endTime")); // Get measurement times
				int measurement = Integer.parseInt(dict.get("measurement"));
				
				GregorianCalendar c = new GregorianCalendar();
				// The cast drops fractional seconds before conversion to milliseconds; fields use
				// the default time zone.
				c.setTimeInMillis((long) sTime * 1000);
				String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, (c.get(Calendar.YEAR)), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				c.setTimeInMillis((long) eTime * 1000);
				String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, (c.get(Calendar.YEAR)), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

				TextView tv = (TextView) v.findViewById(R.id.name);
				tv.setText(firstPeriod + " - " + lastPeriod);
				
				VCBLEApplication app = (VCBLEApplication) getApplication();
				// The display unit is a ';'-separated string shown in reverse, so "a;b" appears as
				// "b - a".
				String[] components = app.getDisplayUnit(measurement).split(";");

				TextView tv1 = (TextView) v.findViewById(R.id.value);
				tv1.setText(components[1] + " - " + components[0]);
				
				return v;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// measurements is the adapter's backing list, so the clicked position indexes it
				// directly.
				HashMap<String, String> dict = measurements.get(position);

				double sTime = Double.parseDouble(dict.get("startTime")); // Get measurement times
				double eTime = Double.parseDouble(dict.get("endTime")); // Get measurement times
				int measurement = Integer.parseInt(dict.get("measurement"));
				
				// Return the interval
				Intent intent = new Intent();
				// Times go back as doubles and the measurement as an int; the caller must read
				// them with the same types.
				intent.putExtra("startTime", sTime);
				intent.putExtra("endTime", eTime);
				intent.putExtra("measurement", measurement);
				
				MeasurementPeriodActivity.this.setResult(Activity.RESULT_OK, intent);
				MeasurementPeriodActivity.this.finish();				
			}			
		});		
	}
	
	public void settingClick(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
}
