/*
 * Lets the user prepare one project before taking readings. The remarks field is saved to the
 * default shared preferences on every change, under a key built from the current project name. The
 * sampling rate and the recording period are asked for in a dialog, checked to be above 0, then
 * stored both on the application object and in preferences. A photo is taken by the camera app
 * into a file named after the project and is shown again once the camera returns RESULT_OK.
 * Connecting either returns to a caller that passed isConnected, asks the system to enable
 * Bluetooth, or opens ConnectActivity and restarts the scan. Labels are set in onCreate and again
 * on each languageChangeNotification local broadcast, until onDestroy unregisters the receiver.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * The screen of one project: its remarks, the sampling rate and recording period used when
 * recording, its photo, and the choice between connecting a meter and working offline.
 */
public class SelectModeActivity extends Activity {
	/**
	 * Request code for the system prompt to enable Bluetooth; onActivityResult only checks
	 * TAKE_PHOTO, so the answer to this request is not acted on here.
	 */
	int REQUEST_ENABLE_BT = 56789;
	/**
	 * Request code for the camera; only this code together with RESULT_OK makes onActivityResult
	 * reload the photo.
	 */
	int TAKE_PHOTO = 56790;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it relabels the screen for the
	 * whole life of the activity.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action; setLanguage gets a null view, as in onCreate.
			if (intent.getAction().equals("languageChangeNotification")) {
				setLanguage(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_mode);
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		// Only when a project is open does the title show its name; INVISIBLE hides the logo but
		// keeps its space in the layout.
		if (app.currentProjectName != null) {
			TextView tv = (TextView) findViewById(R.id.titleText);
			tv.setText(app.currentProjectName);
			tv.setVisibility(View.VISIBLE);
			findViewById(R.id.logoImage).setVisibility(View.INVISIBLE);
		}
		
		// The remarks are kept per project and read again by the CSV exports.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// With no current project the key becomes "null_remarks", because Java string
		// concatenation writes a null reference as that word.
		final String remarksKey = app.currentProjectName + "_remarks";
		EditText et = (EditText) findViewById(R.id.remarks);
		// With nothing saved yet, the field starts empty.
		et.setText(settings.getString(remarksKey, ""));
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Each change is committed synchronously, so the stored remarks match the field
				// after every keystroke.
				settings.edit().putString(remarksKey, s.toString()).commit();
			}
		});
		
		((TextView) findViewById(R.id.samplingRate)).setText(Integer.toString(app.samplingRate));
		((TextView) findViewById(R.id.recordingPeriod)).setText(Integer.toString(app.recordingPeriod));
		// Shows the project's earlier photo, if one exists, as soon as the screen opens.
		showPhoto();
		
		// Registered after the views are filled, so a language change can only relabel views that
		// already hold their values.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("languageChangeNotification"));
		// Sets the first labels in the current language; later changes come through the receiver.
		setLanguage(null);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the local broadcast manager from calling back
		// into a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, or any other result code, leaves the shown image as it is.
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			showPhoto();
		}
	}
	
	File getPhotoFile() {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		// For project "Bench" this is Bench.jpg in the storage directory; the camera writes to
		// this path and showPhoto reads from the same one.
		return new File(app.getStorageDir(), app.currentProjectName + ".jpg");
	}
	
	void showPhoto() {
		File file = getPhotoFile();
		// With no file yet, the image view keeps what the layout gives it.
		if (file.exists()) {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Decodes at a quarter of the width and a quarter of the height, one sixteenth of the
			// pixels, so a full camera picture is never held in memory for this preview.
			bmOptions.inSampleSize = 4;
			((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions));
		}
	}
	
	public void imageClick(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The output URI makes the camera save the picture straight to the path that showPhoto
		// reads.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	public void samplingRateClick(View v) {
		// The key "rate" makes askNumber set samplingRate; any other key, such as "period", sets
		// recordingPeriod.
		askNumber("Sampling rate (s)", "rate", R.id.samplingRate);
	}
	
	public void recordingPeriodClick(View v) {
		askNumber("Recording period (s)", "period", R.id.recordingPeriod);
	}
	
	// Asks for a whole number of seconds above 0, then keeps it where VCBLEApplication and
	// DataActivity read it.
	void askNumber(String title, final String key, final int textId) {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(app.getString(title));
		builder.setPositiveButton(app.getString("OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The number field belongs to the inflated dialog_float view, so it is found
				// through the dialog and not through the activity.
				EditText et = (EditText) ((AlertDialog) dialog).findViewById(R.id.number);
				// Starting at 0 makes an entry like "", "abc" or "2.5", which parseInt rejects,
				// fail the check below just as "0" or "-3" does.
				int value = 0;
				try {
					value = Integer.parseInt(et.getText().toString().trim());
				} catch (NumberFormatException e) {
				}
				// On bad input only the error dialog appears and nothing is stored; the number
				// dialog has already closed, so the user must open it again.
				if (value <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectModeActivity.this);
					builder.setTitle("Data Error");
					builder.setMessage("You must enter a whole number above 0");
					builder.setPositiveButton("OK", null);
					builder.show();
					return;
				}
				VCBLEApplication app = (VCBLEApplication) getApplication();
				if (key.equals("rate")) {
					app.samplingRate = value;
				} else {
					app.recordingPeriod = value;
				}
				// Stored under the same key, "rate" or "period"; the label on this screen changes
				// only after a valid value has been stored.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SelectModeActivity.this);
				settings.edit().putInt(key, value).commit();
				((TextView) findViewById(textId)).setText(Integer.toString(value));
			}
		});
		// The listener looks up R.id.number only when the button is clicked, by which point this
		// view has been set on the dialog.
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_float, null));
		builder.show();
	}
	
	public void connectClick(View v) {
		// Started from a connected DataActivity through ChooseProjectActivity: the meter is
		// already there, so go back to it.
		if (getIntent().getBooleanExtra("isConnected", false)) {
			// Ends this screen without touching Bluetooth, so the existing connection stays as it
			// is.
			setResult(RESULT_OK);
			finish();
			return;
		}
		VCBLEApplication app = (VCBLEApplication) getApplication();
		// When setupBluetooth reports false, the system's enable prompt is shown instead of
		// ConnectActivity.
		if (!app.setupBluetooth()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		} else {
			Intent intent = new Intent(this, ConnectActivity.class);
			startActivity(intent);
			
			// Stops any earlier BLE work, then starts a fresh scan for ConnectActivity to list.
			app.stopBLE();
			app.scanBLEDevices();
		}
	}
	
	public void offlineClick(View v) {
		// Opens DataActivity directly, with no connection step.
		Intent intent = new Intent(this, DataActivity.class);
		startActivity(intent);
	}
	
	public void settingClick(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The view argument is passed on to app.findViewById for each label; both calls in this class
	 * pass null.
	 */
	public void setLanguage(View v) {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		
		// app.getString is given the English label text, the same strings that askNumber passes as
		// dialog titles.
		TextView tv = (TextView) app.findViewById(R.id.remarkLabel, v, this);
		tv.setText(app.getString("Remarks"));
		
		tv = (TextView) app.findViewById(R.id.samplingRateLabel, v, this);
		tv.setText(app.getString("Sampling rate (s)"));
		
		tv = (TextView) app.findViewById(R.id.recordingPeriodLabel, v, this);
		tv.setText(app.getString("Recording period (s)"));
		
		tv = (TextView) app.findViewById(R.id.imageButton, v, this);
		tv.setText(app.getString("Photo"));
		
		tv = (TextView) app.findViewById(R.id.offlineButton, v, this);
		tv.setText(app.getString("Work Offline"));
		
		tv = (TextView) app.findViewById(R.id.connectButton, v, this);
		tv.setText(app.getString("Connect DMM"));
	}
}
