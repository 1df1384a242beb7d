/*
 * Shows the stored projects as a list whose last row is an "add new" entry, and turns a tap into
 * either a freshly named project or a loaded one before Bluetooth is required and the mode screen
 * opens. Project names are copied from the application's file list into the list the adapter
 * reads, and a local broadcast triggers a reload of that list or of the language text. Rows slide
 * left to reveal a delete control through one shared touch listener, which also turns an unmoved
 * tap into an item click. Each resume stops BLE work and clears the current project, and checks
 * Bluetooth again unless the last enable request was declined.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MainActivity extends Activity {
	private ArrayAdapter<String> adapter;
	private ArrayList<String> projects = new ArrayList<String>();
	View.OnTouchListener gestureListener;
	/**
	 * Request codes for startActivityForResult; only REQUEST_ENABLE_BT is examined in
	 * onActivityResult.
	 */
	int REQUEST_ENABLE_BT = 56789;
	int SELECT_PROJECT = 56788;
	int CONNECT_DEVICE = 56787;
	// Set when the user declines the enable request, so that returning here does not ask again.
	boolean enableDeclined = false;
	
    // Reloads the project list or the language when the matching notification arrives.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("fileListChangedNotification")) {
        	Log.i("MaintActivity Receiver", "New file list");
        	// The projects list backs the adapter, so it is rebuilt and the adapter notified on
        	// the UI thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run () {
        			getProjectsFromApp();
        		}
        	});         	
        }
        if (action.equals("languageChangeNotification")) {
        	setLanguage(null);
        }
      }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getProjectsFromApp();

		// The fields below live across touch sequences and are reset on ACTION_DOWN; startPadding
		// records how far the row was already open, so a row left open continues its slide from
		// there.
		gestureListener = new View.OnTouchListener() {
			private int padding = 0;
			private int initialx = 0;
			private int currentx = 0;
			private int startPadding = 0;
			private boolean moved = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startPadding = v.findViewById(R.id.row).getPaddingLeft();
					padding = 0;
					initialx = (int) event.getX();
					currentx = (int) event.getX();
					moved = false;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					currentx = (int) event.getX();
					// Here padding is the raw drag distance; the branch below turns it into an
					// offset relative to startPadding.
					padding = currentx - initialx;
				}
				// A drag of more than 5 px marks the gesture as a slide, so its release is not
				// treated as a tap.
				if (padding > 5 || padding < -5) {
					moved = true;
				}
				ImageView iv = (ImageView) v.findViewById(R.id.arrow);
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					int r = getResources().getInteger(R.integer.delete_padding);
					// On release the row snaps: past two thirds of the delete width it locks fully
					// open, otherwise it closes. With r = 90, an offset of -70 snaps to -90 and
					// -50 snaps to 0.
					if (padding < -(r*2/3)) {
						padding = -r;
						iv.setRotation(0);
					} else {
						padding = 0;
						v.findViewById(R.id.delete).setVisibility(View.INVISIBLE);
						iv.setRotation(180);
					}
					// Negative left padding with the matching right padding slides the row's
					// contents left without changing their width.
					v.findViewById(R.id.row).setPadding(padding, 0, -padding, 0);
					ListView listview = (ListView) findViewById(R.id.projectsView);
					int pos = listview.getPositionForView(v);
					// Only a release without movement, on a row that started and ended closed,
					// counts as a tap; it is forwarded to the list's item click listener with id
					// 0.
					if (padding == 0 && startPadding == 0 && !moved && event.getAction() != MotionEvent.ACTION_CANCEL) {
						AdapterView.OnItemClickListener l = listview.getOnItemClickListener();
						l.onItemClick(listview, v, pos, 0);
					}
					initialx = 0;
					currentx = 0;
				} else {
					// While dragging, the offset is clamped to [-r, 0] so the row only slides left
					// and never past the delete width. With r = 90, an open row (-90) dragged
					// right by 30 sits at -60.
					padding = startPadding + padding;
					if (padding > 0) padding = 0;
					int r = getResources().getInteger(R.integer.delete_padding);
					if (padding < -r) padding = -r;
					
					v.findViewById(R.id.row).setPadding(padding, 0, -padding, 0);
					
					if (padding != 0) {
						v.findViewById(R.id.delete).setVisibility(View.VISIBLE);
						iv.setRotation(0);
					} else {
						v.findViewById(R.id.delete).setVisibility(View.INVISIBLE);
						iv.setRotation(180);
					}
				}
				// Every event on the row is consumed, which is why a tap is delivered by the
				// explicit call above.
				return true;
			}
		};

		ListView listview = (ListView) findViewById(R.id.projectsView);
		adapter = new ArrayAdapter<String>(this, R.layout.main_row, R.id.name, projects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				ViewGroup vg = (ViewGroup) v.findViewById(R.id.row);
				VCBLEApplication app = (VCBLEApplication) getApplication();
				// A recycled view may be a row that was swiped open; every row is shown closed.
				vg.setPadding(0, 0, 0, 0);
				v.findViewById(R.id.delete).setVisibility(View.INVISIBLE);
				
				// The last position is always the add-new entry; its label text is ignored and
				// replaced below.
				if (position != projects.size() - 1) {
					TextView tv = (TextView) vg.findViewById(R.id.name);
					tv.setText(projects.get(position));
					// The first line of a project file is skipped; each later line is one record
					// whose first comma field is a time in seconds. A file with a first line and
					// three records gives four lines, three data points, and a period from the
					// second to the fourth line.
					String fileContents = app.readFromFile(projects.get(position) + ".txt");
					String[] array = fileContents.split("\n");
					int dataPoints = 0;
					String time = app.getString("No entries");
					if (array.length > 1) {
						String[] firstRecord = array[1].split(","); 
						String[] lastRecord = array[array.length - 1].split(",");
						double firstTime = Double.parseDouble(firstRecord[0]);
						double lastTime = Double.parseDouble(lastRecord[0]);
						
						GregorianCalendar c = new GregorianCalendar();
						// The cast applies before the multiplication, so fractional seconds are
						// dropped before converting to milliseconds.
						c.setTimeInMillis((long) firstTime * 1000);
						String firstPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, (c.get(Calendar.YEAR)) % 100, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
						c.setTimeInMillis((long) lastTime * 1000);
						String lastPeriod = String.format("%02d-%02d-%2d %02d:%02d:%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, (c.get(Calendar.YEAR)) % 100, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
						time = firstPeriod + " - " + lastPeriod;
						dataPoints = array.length - 1;
					}
					TextView tv1 = (TextView) vg.findViewById(R.id.period);
					tv1.setText(time);
					TextView tv2 = (TextView) vg.findViewById(R.id.dataPoints);
					tv2.setText(app.getString("No. of data") + ": " + dataPoints + " " + app.getString("points"));
					
					ImageView iv = (ImageView) vg.findViewById(R.id.box);
					iv.setImageResource(R.drawable.btn_prodject);
						
					ImageView iv1 = (ImageView) vg.findViewById(R.id.arrow);
					iv1.setVisibility(View.VISIBLE);
					iv1.setRotation(180);
					
					// A thumbnail is a .jpg with the project's name in the storage directory.
					File dir = app.getStorageDir();
					File from = new File(dir, projects.get(position) + ".jpg");
					if (from.exists()) {
						ImageView iv2 = (ImageView) vg.findViewById(R.id.image);
						setPic(from.getAbsolutePath(), iv2);
						iv2.setVisibility(View.VISIBLE);
					} else {
						ImageView iv2 = (ImageView) vg.findViewById(R.id.image);
						iv2.setVisibility(View.INVISIBLE);
					}

					TextView tv3 = (TextView) vg.findViewById(R.id.addNew);
					tv3.setText("");
					
					// Only project rows get the slide listener; the add-new branch sets null so a
					// recycled view does not keep it.
					v.setOnTouchListener(gestureListener);
				} else {
					ImageView iv = (ImageView) vg.findViewById(R.id.box);
					iv.setImageResource(R.drawable.btn_add_new);
					
					TextView tv = (TextView) vg.findViewById(R.id.name);
					tv.setText("");
			
					TextView tv1 = (TextView) vg.findViewById(R.id.addNew);
					tv1.setText(app.getString("Add New Project"));
					
					TextView tv2 = (TextView) vg.findViewById(R.id.period);
					tv2.setText("");
					
					TextView tv3 = (TextView) vg.findViewById(R.id.dataPoints);
					tv3.setText("");
					
					ImageView iv1 = (ImageView) vg.findViewById(R.id.image);
					iv1.setImageResource(0);
					iv1.setVisibility(View.INVISIBLE);

					ImageView iv2 = (ImageView) vg.findViewById(R.id.arrow);
					iv2.setVisibility(View.INVISIBLE);
					
					v.setOnTouchListener(null);
				}
				return v;
			}			
		};
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VCBLEApplication app = (VCBLEApplication) getApplication();
				
				if (position == projects.size() - 1) {
					app.clearProject();
					
					// Let's create a project name
					int ind = projects.size();
					// The name starts at "Project N" with N the list size, add-new row included,
					// and N increases until no .txt file has that name. With two projects the list
					// size is 3, giving "Project 3", or "Project 4" if "Project 3.txt" exists.
					String name = "Project " + ind;
					boolean found = true;
					File dir = app.getStorageDir();
					while (found) {
						File from = new File(dir, name + ".txt");
						if (from.exists()) {
							found = true;
							ind++;
							name = "Project " + ind;
						} else {
							found = false;
						}
					}

					app.addNewProject(name);
				} else {
					// List positions match the application's file order, since getProjectsFromApp
					// copies app.files in order.
					if (!app.loadProject(position)) {
						Log.e("MainActivity", "Failed to load project");
						return;
					}
				}
				
				// Setup Bluetooth
				if (!app.setupBluetooth()) {
					// When Bluetooth is not ready, the system enable request is shown instead and
					// the mode screen is not opened for this tap.
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, REQUEST_ENABLE_BT);
				} else {
					Intent intent = new Intent(MainActivity.this, SelectModeActivity.class);
					startActivity(intent);					
				}
			}			
		});
		
		// Both actions go to the same receiver, and the single unregister in onDestroy removes
		// both.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("fileListChangedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("languageChangeNotification"));
		// Called after the adapter is created, because setLanguage notifies it.
		setLanguage(null);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!enableDeclined)
			checkBLE();
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		// Coming back to this screen ends BLE work and drops the loaded project, so a later tap
		// starts clean.
		app.stopBLE();
		app.clearProject();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}	
	
	private void checkBLE() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this,
					"BLE is not supported on this device / OS version",
					Toast.LENGTH_LONG).show();
		} else  {
			VCBLEApplication app = (VCBLEApplication) getApplication();
			// Setup Bluetooth
			if (!app.setupBluetooth()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BT);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than a cancelled enable request clears the flag, so the next resume
		// checks Bluetooth again.
		enableDeclined = requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED;
	}
	
	public void liveClick(View v) {
		VCBLEApplication app = (VCBLEApplication) this.getApplication();
		// Setup Bluetooth
		if (!app.setupBluetooth()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		} else {
			Intent intent = new Intent(this, ConnectActivity.class);
			startActivity(intent);	
			
			// BLE is stopped before a new device scan is started for the connect screen.
			app.stopBLE();
			app.scanBLEDevices();
		}
	}
	
	/**
	 * Rebuilds the list from app.files and appends the add-new entry; during onCreate's first call
	 * the adapter is still null, so notification is skipped.
	 */
	private void getProjectsFromApp() {
		VCBLEApplication app = (VCBLEApplication) getApplication();
		projects.clear();
		projects.addAll(app.files);
		projects.add("Add Project");
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	private void setPic(String path, ImageView iv) {
		// Get the dimensions of the View
		int targetW = iv.getWidth();
		int targetH = iv.getHeight();
		// Before layout the view reports zero size, so 150 px is used as the target.
		if (targetW == 0) targetW = 150;
		if (targetH == 0) targetH = 150;
		
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the image size is read, without allocating pixels.
		BitmapFactory.decodeFile(path, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;
		
		Log.i("setPic", "Got width " + photoW + " height " + photoH);
		
		// Determine how much to sample the image
		int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
		
		// Decode the image file into a Bitmap sized to fill the View
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
		iv.setImageBitmap(bitmap);		
	}
	
	public void settingClick(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public void deleteClick(View v) {
		// The delete button's parent is the row view the ListView tracks, so its position
		// identifies the project.
		View parent = (View) v.getParent();
		ListView listview = (ListView) findViewById(R.id.projectsView);
		int pos = listview.getPositionForView(parent);
		String projectName = adapter.getItem(pos);
		
		VCBLEApplication app = (VCBLEApplication) getApplication();
		File dir = app.getStorageDir();
		File file = new File(dir, projectName + ".txt");
		// Both the data file and the thumbnail are removed before the application reloads its file
		// list.
		file.delete();
		
		File file1 = new File(dir, projectName + ".jpg");
		file1.delete();
		
		app.reloadFiles();
		
		// The row is closed and the button hidden because this view may be reused for another
		// project.
		parent.findViewById(R.id.row).setPadding(0, 0, 0, 0);
		v.setVisibility(View.INVISIBLE);
	}
	
	public void setLanguage(View v) {
		VCBLEApplication app = (VCBLEApplication) getApplication();

		TextView tv = (TextView) app.findViewById(R.id.liveDisplay, v, this);
		tv.setText(app.getString("Live Display"));

       	adapter.notifyDataSetChanged();
	}
}
