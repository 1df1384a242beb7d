/*
 * Shows the Bluetooth devices held in the application's gatts list, each labelled with a saved
 * custom name, a paired or new icon and, for BB-500 devices, the latest broadcast value. Row
 * positions double as indices into app.gatts, so the displayed names list is rebuilt from that
 * list in the same order by checkServices. Tapping a row asks the application to connect, either
 * after the ConfirmConnectionActivity screen or directly. Local broadcasts refresh the list,
 * relabel the screen or raise a pairing dialog. The confirmation screen's result either closes
 * this activity or stops BLE and rescans.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ConnectActivity extends Activity {
	private ArrayAdapter<String> adapter;
	/**
	 * Display names, one per entry of app.gatts and in the same order; the adapter below is backed
	 * by this list, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<String> devices= new ArrayList<String>();
	/**
	 * Taken from the launching intent and passed on unchanged to every ConfirmConnectionActivity
	 * started here.
	 */
	boolean fromData = false;

	@Override
	public void onBackPressed() { 
		//allow back button
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromData = getIntent().getBooleanExtra("fromData", false);
		setContentView(R.layout.activity_connect);
		VCBLEApplication app = (VCBLEApplication)getApplication();
		
		// With a project name set, the title text replaces the logo; otherwise the layout's
		// default is left as is.
		if (app.currentProjectName !=null) {
			TextView tv = (TextView)findViewById(R.id.titleText);
			tv.setText(app.currentProjectName);
			tv.setVisibility(View.VISIBLE);
			ImageView logoView = (ImageView)findViewById(R.id.logoImage);
			logoView.setVisibility(View.INVISIBLE);
		}
		// One receiver is registered for four actions; the single unregister in onDestroy removes
		// all of them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("validServicesChangedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("new550BroadcastDataNotification"));
        
        ListView listview = (ListView)findViewById(R.id.devicesView);
    	// The base getView fills R.id.name from devices; the rest of the row is read from
    	// app.gatts at the same position.
    	adapter = new ArrayAdapter<String>(this, R.layout.connect_row,R.id.name, devices) {
        	@Override
        	public  View getView(int position, View convertView, ViewGroup parent) {
        		View v = super.getView(position, convertView, parent);
        		VCBLEApplication app = (VCBLEApplication)getApplication();
        		BluetoothDevice gatt = app.gatts.get(position);
		  		boolean isPreviousDevice = false;
		  		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
		  		// Addresses of devices connected before; the empty default means every device
		  		// shows as new.
		  		Set<String> uuids = settings.getStringSet("connectedDevices", new HashSet<String>());
        		String thisDevice =gatt.getAddress();
		  		if (uuids.contains(thisDevice)) {
		  			isPreviousDevice = true;	
		  		}
        		String thisDeviceName = gatt.getName();
        		TextView tv =  (TextView)v.findViewById(R.id.value);
        		// Rows are recycled through convertView, so the value is cleared first or a reused
        		// row would keep another device's reading.
        		tv.setText("");
        		// The literal is the receiver of equalsIgnoreCase, so a device with no name simply
        		// skips this block; the first BB500Data whose uuid equals the address is shown.
        		if ("BB-500".equalsIgnoreCase(thisDeviceName)){
					ArrayList<BB500Data> bb500Values = app.bb500Values;
					int count = bb500Values.size();
					for (int i = 0; i < count; i++) {
						BB500Data data = bb500Values.get(i);
						if (data.uuid.equals(thisDevice)) {
							tv.setText(data.value);
							break;
						}
					}
        		}   	
        		ImageView iv =  (ImageView)v.findViewById(R.id.new_icon);
        		if (isPreviousDevice) {
        			iv.setImageResource(R.drawable.ico_paired);
        		} else {
        			iv.setImageResource(R.drawable.ico_new);
        		}
               	return v;
        	}
                 
        };
    	listview.setAdapter(adapter);
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
        		VCBLEApplication app = (VCBLEApplication)getApplication();
        		BluetoothDevice gatt = app.gatts.get(position);
		  		boolean isPreviousDevice = false;
		  		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
		  		Set<String> uuids = settings.getStringSet("connectedDevices", new HashSet<String>());
        		String thisDevice =gatt.getAddress();
		  		if (uuids.contains(thisDevice)) {
		  			isPreviousDevice = true;	
		  		}
		  		// Unknown devices connect with needWait true and no confirmation screen; known
		  		// ones open the confirmation screen at once.
		  		if (!isPreviousDevice){
		  			connectToDevice(position, true);
		  		}else  {
		  			connectToDevice(position, false);
		  		}
           }
        });
    	
    	//register notifications
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("languageChangeNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("needPairingNotification"));
		// Runs after the adapter exists, because setLanguage calls notifyDataSetChanged on it.
		setLanguage(null);
    }
	@Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up devices found and names changed while the screen was
		// hidden.
		checkServices();
	}
	
	public void checkServices() {
		
		VCBLEApplication app = (VCBLEApplication)getApplication();
    	devices.clear();
    	for (BluetoothDevice g: app.gatts) {
    		String device = g.getAddress();
    		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    		// A name saved under "device_name_" plus the address takes priority over the
    		// advertised name.
    		String name = settings.getString("device_name_"+ device, g.getName());
    		devices.add(name);
    	}
    	adapter.notifyDataSetChanged();
	}
	
	public void connectClick (View v) {
		// Always targets index 0, the first device in app.gatts, with the confirmation screen.
		connectToDevice(0, false);
	}
	
	/**
	 * With needWait false the confirmation screen is started with request code 12345 before the
	 * connect call; with true only the connect call is made.
	 */
	public void connectToDevice(int index, boolean needWait) {
		if (!needWait) {	
			Intent intent = new Intent(this, ConfirmConnectionActivity.class);
			intent.putExtra("fromData", fromData);
			startActivityForResult(intent, 12345);
		}
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.connectToGattIndex(index, needWait);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Result 56789 closes this screen with RESULT_OK. Any other result, including a cancel, stops
	  // BLE and starts a new scan.
	  if (resultCode == 56789) {
	    setResult(RESULT_OK);
	    finish(); 
	  } else {
	    // restart scanning for devices
		VCBLEApplication app = (VCBLEApplication)getApplication();
		app.stopBLE();
		app.scanBLEDevices();
	  }
	}
	
	public void settingClick(View v) {

		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	//language
	public void setLanguage(View v) {

		VCBLEApplication app = (VCBLEApplication)getApplication();
		TextView tv =  (TextView)app.findViewById(R.id.connectText, v, this);
		tv.setText(app.getString("Device discovered")+":");
		adapter.notifyDataSetChanged();
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	   
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each action matches at most one of these independent checks.
			if (action.equals("validServicesChangedNotification")) {
				Log.i("ConnectActivity Receiver", "Got valid services notification");
				checkServices();
			}
			if (action.equals("new550BroadcastDataNotification")) {
				checkServices();
			}
			if (action.equals("languageChangeNotification")) {
				setLanguage(null);
			}
			if (action.equals("needPairingNotification")) {
				//the device needs pairing
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConnectActivity.this);
				VCBLEApplication app = (VCBLEApplication)getApplication();
				builder.setMessage(app.getString("Please hold the Pairing Button of the device for 3 sec"));
				builder.setTitle(app.getString("Bluetooth Smart Device Pairing"));
				// Only the OK button opens the confirmation screen and starts connectToGatt(null);
				// no other button is set.
				builder.setPositiveButton(app.getString("OK"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(ConnectActivity.this, ConfirmConnectionActivity.class);
						intent.putExtra("fromData", fromData);
						startActivityForResult(intent, 12345);
						((VCBLEApplication)getApplication()).connectToGatt(null);
							
					}
				});
				builder.show();
			}
		}
  	};

	//info 
	public void infoClick(View v) {

		VCBLEApplication app = (VCBLEApplication)getApplication();
		// The info button sits directly in the row view, so its parent gives the list position and
		// therefore the app.gatts index.
		final View sv = (View)v.getParent();
		ListView lv = (ListView)findViewById(R.id.devicesView);
		int pos = lv.getPositionForView(sv);
		final EditText ed = new EditText(this);
		final BluetoothDevice gatt = app.gatts.get(pos);
		String name = gatt.getName();
  		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
  		final String thisDevice =gatt.getAddress();
  		name = settings.getString("device_name_"+ thisDevice, name);
		ed.setText(name);
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
		// The device address is shown as the UUID, and the text field starts with the saved or
		// advertised name.
		builder.setMessage("UUID is: "+thisDevice);
		builder.setTitle("Bluetooth Device");
		builder.setView(ed);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = ed.getText().toString();
  				SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("device_name_"+ thisDevice, newName);
				// commit writes synchronously, so checkServices reads the new name at once;
				// whatever text is entered, even empty, becomes the stored name.
				edit.commit();
				checkServices();
			}
		});
		builder.show();
		
	}


}
