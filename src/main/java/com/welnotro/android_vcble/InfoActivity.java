/*
 * Shows summary statistics of a data selection passed in through Intent extras: start and end
 * time, count, maximum, minimum and a total from which the average is computed. When a project
 * name is set, it replaces the logo in the title area. Labels are localized through the
 * application's getString and reapplied when a language-change broadcast arrives. The receiver for
 * that broadcast is registered in onCreate and unregistered in onDestroy.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		VCBLEApplication app = (VCBLEApplication) getApplication();
		if (app.currentProjectName != null) {
			TextView nameField = (TextView) findViewById(R.id.titleText);
			nameField.setText(app.currentProjectName);
			nameField.setVisibility(View.VISIBLE);
			ImageView logo = (ImageView) findViewById(R.id.logoImage);
			logo.setVisibility(View.INVISIBLE);
		}

		Intent intent = getIntent();

		TextView start = (TextView) findViewById(R.id.period);
		start.setText(intent.getStringExtra("startTime"));
		TextView end = (TextView) findViewById(R.id.period2);
		end.setText(intent.getStringExtra("endTime"));

		// A missing count defaults to 0, which also selects the "0" average below.
		int num = intent.getIntExtra("num", 0);
		TextView numOfData = (TextView) findViewById(R.id.numberOfData);
		numOfData.setText(Integer.toString(num));

		TextView max = (TextView) findViewById(R.id.max);
		// Formats with two decimals in the default locale; a missing extra shows 0.00.
		max.setText(String.format("%.2f", intent.getDoubleExtra("max", 0)));

		TextView min = (TextView) findViewById(R.id.min);
		min.setText(String.format("%.2f", intent.getDoubleExtra("min", 0)));

		TextView avg = (TextView) findViewById(R.id.avg);
		// Guards the division. For example, a total of 12.5 over 5 values shows 2.50.
		if (num != 0)
			avg.setText(String.format("%.2f",
					intent.getDoubleExtra("total", 0) / num));
		else
			avg.setText("0");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("languageChangeNotification"));

		// Called with no view, both here and from the receiver.
		setLanguage(null);
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();		
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getAction();
			if (message.equals("modelRetrievedNotification")) {
			}
			if (message.equals("languageChangeNotification")) {
				setLanguage(null);
			}
		}
	};
	
	/**
	 * Opens the settings screen; the view argument is not used.
	 */
	public void settingClick(View view) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Sets the six static labels to their localized text.
	 */
	public void setLanguage(View view) {

		VCBLEApplication app = (VCBLEApplication) getApplication();
		
		TextView stTime = (TextView) app.findViewById(R.id.testingTime, view, this);
		stTime.setText(app.getString("Start time:"));
		
		TextView etTime = (TextView) app.findViewById(R.id.testingTime2, view, this);
		etTime.setText(app.getString("End time:"));
		
		TextView num = (TextView) app.findViewById(R.id.num, view, this);
		num.setText(app.getString("No. of data"));
		
		TextView max = (TextView) app.findViewById(R.id.maxLabel, view, this);
		max.setText(app.getString("Max"));
		
		TextView min = (TextView) app.findViewById(R.id.minLabel, view, this);
		min.setText(app.getString("Min"));
		
		TextView avg = (TextView) app.findViewById(R.id.avgLabel, view, this);
		avg.setText(app.getString("Avg"));
	}

}
