/*
 * Waits for the connected meter's model to be detected, using a Handler that ticks once a second
 * and animates the "Detecting device model" text. A modelRetrievedNotification broadcast sets
 * found, enables Go and shows the model name. In the VC850or830 case it instead hides Go and shows
 * two buttons that fix the model and continue. If more than 30 ticks pass without that broadcast,
 * an alert offers only to close the screen. Go either returns result code 56789 when the screen
 * was opened with fromData, or starts DataActivity.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfirmConnectionActivity extends Activity {

	/**
	 * Read from the launching intent. It decides whether Go returns to the caller or opens
	 * DataActivity.
	 */
	boolean fromData=false;
	private Handler mHandler=null;
	int count=0;
	/**
	 * Set only by the model broadcast. It stops the tick loop and keeps setLanguage from
	 * overwriting the shown model.
	 */
	boolean found=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_connect);
		fromData = getIntent().getBooleanExtra("fromData",false);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("modelRetrievedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("languageChangeNotification"));
		setLanguage(null);
		VCBLEApplication app = (VCBLEApplication)getApplication();
		if(app.currentProjectName!=null) {
			TextView tv=(TextView)findViewById(R.id.titleText);
			tv.setText(app.currentProjectName);
			tv.setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.logoImage)).setVisibility(View.INVISIBLE);
		}
		mHandler=new Handler();
		// The first tick comes after one second, and each tick schedules the next one while found
		// is false.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		    	updateText();
			}
		}, 1000);
	}

	// Animates the detection text once a second until the model is known; gives up after 30 ticks
	void updateText() {
		count++;
		String dots=".";
		// count%3 adds 0, 1 or 2 dots to the base dot, so the text cycles through one, two and
		// three dots.
		for(int i = 0;i<count%3;i++)
			dots=dots+".";
		VCBLEApplication app=(VCBLEApplication)getApplication();
		if(!found) {
			TextView tv=(TextView)findViewById(R.id.textView1);
			tv.setText(app.getString("Detecting device model")+dots);
			// This is checked after count++, so the alert appears on tick 31, about 31 seconds in,
			// and no further tick is posted.
			if(count>30) {
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("Warning");
				builder.setMessage("Connection incomplete. Please try again");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateText();
					}
				}, 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// Removes any pending tick so updateText cannot run after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Go stays disabled until the model notification has arrived.
		findViewById(R.id.button1).setEnabled(found);
	}

	public void goClick(View v) {
		VCBLEApplication app=(VCBLEApplication)getApplication();
		// Go does nothing while the model is still Unknown.
		if(app.model!=VCBLEApplication.Model.Unknown) {
			if(fromData) {
				// Returns this custom code instead of RESULT_OK to the activity that asked for the
				// result.
				setResult(56789);
				finish();
			} else {
				Intent intent = new Intent(this,DataActivity.class);
				startActivity(intent);
			}
		}
	}

	public void go830Click(View v) {
		VCBLEApplication app=(VCBLEApplication)getApplication();
		// Replaces the ambiguous VC850or830 value so that goClick sees a known model.
		app.model=VCBLEApplication.Model.VC830;
		goClick(v);
	}

	public void go850Click(View v) {
		VCBLEApplication app=(VCBLEApplication)getApplication();
		app.model=VCBLEApplication.Model.VC850;
		goClick(v);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action=intent.getAction();
	    	if(action.equals("languageChangeNotification")) {
				setLanguage(null);
	    	}
	    	if(action.equals("modelRetrievedNotification")) {
	    		Log.i("ConfirmConnection Receiver","Got model notification");
	    		found=true;
	    		View v = findViewById(R.id.button1);
				v.setEnabled(true);
	    		TextView tv=(TextView)findViewById(R.id.textView1);
				VCBLEApplication app=(VCBLEApplication)getApplication();
				// Only the listed models change the text; any other value leaves the detecting
				// text as it is.
				switch(app.model) {
				case VC880:
					tv.setText("VC880");
					break;
				case VC890:
					tv.setText("VC890");
					break;
				case VC595:
					tv.setText("VC595");
					break;
				case VC870:
					tv.setText("VC870");
					break;
				case VC850or830:
					tv.setText(app.getString("Please select model"));
					v.setVisibility(View.INVISIBLE);
					findViewById(R.id.go830button).setVisibility(View.VISIBLE);
					findViewById(R.id.go850button).setVisibility(View.VISIBLE);
					break;
				case BB500:
					tv.setText("BB-500");
					break;
				default:
					break;
				}
	    	}
		}
	};

	public void settingClick(View v) {
		Intent intent=new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public void setLanguage(View v) {
		VCBLEApplication app=(VCBLEApplication)getApplication();
		TextView tv=(TextView)app.findViewById(R.id.description,v,this);
		tv.setText(app.getString("Please make sure the device is in PC mode by long pressing the PC button."));
		tv=(TextView)app.findViewById(R.id.textView1,v,this);
		// The detecting text is reset only before detection, so a language change does not erase
		// the model name.
		if(!found)
			tv.setText(app.getString("Detecting device model")+"...");
		tv=(TextView)app.findViewById(R.id.button1,v,this);
		tv.setText(app.getString("Go"));
	}

}
