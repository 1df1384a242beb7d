/*
 * Lists the saved projects, then a final "add new" row. Each project row shows the time range and
 * entry count read from the project's .txt file, plus a thumbnail from its .jpg when one exists.
 * Tapping the final row creates a project under the first unused "Project N" name, and tapping any
 * other row loads that project. Either choice then opens SelectModeActivity for a result, and an
 * OK result also closes this screen with RESULT_OK. The adapter and the click handler share the
 * projects list, whose last element is always the placeholder. Local broadcasts either rebuild the
 * list after file changes or redraw the rows after a language change.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ChooseProjectActivity extends Activity {
	
	/**
	 * Project names copied from app.files, followed by one placeholder entry. The adapter displays
	 * this same list object, so it is changed in place and never replaced.
	 */
	private ArrayList<String> projects=new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	int REQUEST_ENABLE_BT = 56789;
	int SELECT_PROJECT = 56788;
	int CONNECT_DEVICE = 56787;
	static final int SELECT_MODE = 12345;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_project);
		
		// Runs before the adapter exists, so the list is filled but no change notification is sent
		// yet.
		getProjectsFromApp();

		ListView listview = (ListView)findViewById(R.id.projectsView);
		
		// convertView may be a recycled row from the other branch, so each branch sets every child
		// view that branch uses.
		adapter = new ArrayAdapter<String>(this,R.layout.main_row,R.id.name,projects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position,convertView,parent);
				ViewGroup vg=(ViewGroup)v.findViewById(R.id.row);
				VCBLEApplication app=(VCBLEApplication)getApplication();
				// The last position is the placeholder. It shows the translated add caption and
				// blanks or hides the views used only by project rows.
				if(position==projects.size()-1) {
					ImageView iv=(ImageView)vg.findViewById(R.id.box);
					iv.setImageResource(R.drawable.btn_add_new);
					TextView tv=(TextView)vg.findViewById(R.id.name);
					tv.setText("");
					tv=(TextView)vg.findViewById(R.id.addNew);
					tv.setText(app.getString("Add New Project"));
					tv=(TextView)vg.findViewById(R.id.period);
					tv.setText("");
					tv=(TextView)vg.findViewById(R.id.dataPoints);
					tv.setText("");
					ImageView iv2=(ImageView)vg.findViewById(R.id.image);
					iv2.setImageResource(0);
					iv2.setVisibility(View.INVISIBLE);
					iv2=(ImageView)vg.findViewById(R.id.arrow);
					iv2.setVisibility(View.INVISIBLE);
				} else {
					//set name
					TextView tv=(TextView)v.findViewById(R.id.name);
					tv.setText(projects.get(position));
					//read file and look at first and last lines
					String filecontents=app.readFromFile(projects.get(position)+".txt");
					String[] array=filecontents.split("\n");
				    String timeString=app.getString("No entries");
				    int num=0;
				    if(array.length>1) { //split up by ,
				    	String first=array[1];
				    	String last=array[array.length-1];
				    	String[] firstparts=first.split(",");
				    	String[] lastparts=last.split(",");
				    	double firsttime=Double.parseDouble(firstparts[0]);
				    	double lasttime=Double.parseDouble(lastparts[0]);
						GregorianCalendar c=new GregorianCalendar();
						// The cast applies to firsttime before the multiplication, so fractional
						// seconds are dropped: 12.75 becomes 12000 ms.
						c.setTimeInMillis((long)firsttime*1000);
						// Formats as day-month-year hour:minute:second with a two-digit year. %2d
						// pads the year with a space rather than a zero, so a year ending in 05
						// prints as " 5".
						String timeString1=String.format("%02d-%02d-%2d %02d:%02d:%02d",c.get(GregorianCalendar.DAY_OF_MONTH),c.get(GregorianCalendar.MONTH)+1,c.get(GregorianCalendar.YEAR)%100,c.get(GregorianCalendar.HOUR_OF_DAY),c.get(GregorianCalendar.MINUTE),c.get(GregorianCalendar.SECOND));
						c.setTimeInMillis((long)lasttime*1000);
				    	String timeString2=String.format("%02d-%02d-%2d %02d:%02d:%02d",c.get(GregorianCalendar.DAY_OF_MONTH),c.get(GregorianCalendar.MONTH)+1,c.get(GregorianCalendar.YEAR)%100,c.get(GregorianCalendar.HOUR_OF_DAY),c.get(GregorianCalendar.MINUTE),c.get(GregorianCalendar.SECOND));
				    	timeString=timeString1+" - "+timeString2;
				    	num=array.length-1;
				    } 
				    tv=(TextView)v.findViewById(R.id.addNew);
					tv.setText("");
				    tv=(TextView)v.findViewById(R.id.period);
				    tv.setText(timeString);
				    tv=(TextView)v.findViewById(R.id.dataPoints);
				    tv.setText(app.getString("No. of data")+": "+num+" "+app.getString("points"));
				    ImageView iv=(ImageView)v.findViewById(R.id.box);
				    iv.setImageResource(R.drawable.btn_prodject);
				    iv=(ImageView)v.findViewById(R.id.arrow);
				    iv.setVisibility(View.VISIBLE);
				    iv.setRotation(180);
				    // The thumbnail is a .jpg with the same name in the storage directory. Without
				    // one, the image view is hidden so a recycled row does not show an earlier
				    // picture.
				    File dir=app.getStorageDir();
					File file=new File(dir,projects.get(position)+".jpg");
					if(file.exists()) {
						ImageView iv2=(ImageView)vg.findViewById(R.id.image);
						setPic(file.getAbsolutePath(),iv2);
						iv2.setVisibility(View.VISIBLE);
					} else {
						ImageView iv2=(ImageView)vg.findViewById(R.id.image);
						iv2.setVisibility(View.INVISIBLE);
					}
				    tv=(TextView)vg.findViewById(R.id.addNew);
					tv.setText("");
				}
				return v;
			}
		};
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
				  VCBLEApplication app = (VCBLEApplication)getApplication();
				  // projects.size() counts the placeholder, so with two saved projects the first
				  // name tried is "Project 3". The current project is cleared before the new one
				  // is added.
				  if(position==projects.size()-1) { //add new button - find a default name and project
					  app.clearProject();
					  int ind=projects.size();
					  String name = "Project "+ind;
					  //pick a name whose file does not exist yet
					  boolean found=true;
					  File dir=app.getStorageDir();
					  // Stops at the first number whose .txt file is absent. For example, if
					  // "Project 3.txt" exists, "Project 4" is tried next.
					  while(found) {
						  File from=new File(dir,name + ".txt");
						  if(from.exists()) {
							  found=true;
							  ind++;
							  name = "Project "+ind;
						  } else
							  found=false;
					  }
					  app.addNewProject(name);
				  } else { //load existing project project
					  // The row position maps directly to the index in app.files because the
					  // placeholder is appended after them. If loading fails, nothing is opened.
					  if(!app.loadProject(position)) {
						  Log.e("ChooseProjectActivity","Failed to load project");
						  return;
					  }
				  }
				  Intent intent = new Intent(ChooseProjectActivity.this, SelectModeActivity.class);
				  intent.putExtra("isConnected",true);
				  // The result comes back in onActivityResult, where an OK from the mode screen is
				  // passed up by finishing this screen with RESULT_OK.
				  startActivityForResult(intent,ChooseProjectActivity.SELECT_MODE);
			  }
		});

		// The same receiver is registered for both actions, so the single unregister call in
		// onDestroy removes both.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("fileListChangedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("languageChangeNotification"));
		
	}

	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.i("ChooseProjectActivity","Returned from "+requestCode+" result "+resultCode+" "+data);
	    if(requestCode==ChooseProjectActivity.SELECT_MODE) {
	    	if(resultCode==Activity.RESULT_OK) {
		        setResult(Activity.RESULT_OK);
		        finish();
	    	}
	    }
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
	}

	private void getProjectsFromApp() {
		VCBLEApplication app = (VCBLEApplication)getApplication();
		// The list is rebuilt in place so the adapter's backing list stays the same object. The
		// placeholder goes last, which getView and the click handler both rely on.
		projects.clear();
		projects.addAll(app.files);
		projects.add("Add Project");
		// The adapter is null when this runs from onCreate, because it is created afterwards.
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void setPic(String path,ImageView iv) {
	    // Get the dimensions of the View
	    int targetW = iv.getWidth();
	    int targetH = iv.getHeight();

	    // A view that has not been laid out yet reports 0. Using 150 instead prevents a division
	    // by zero in the scale calculation below.
	    if(targetW==0)
	    	targetW=150;
	    if(targetH==0)
	    	targetH=150;

	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // This first decode reads only the image dimensions, without allocating pixels.
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    Log.i("setPic","Got width "+photoW+" height "+photoH);

	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
	    iv.setImageBitmap(bitmap);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action=intent.getAction();
	    	if(action.equals("fileListChangedNotification")) {
	    		Log.i("ChooseProjectActivity Receiver","New file list");
	    		// The refresh is posted to the UI thread because it notifies the adapter of the
	    		// change.
	    		runOnUiThread(new Runnable() { 
                    public void run() { 
                    	getProjectsFromApp();
                    } 
	    		});
	    	}
	    	if(action.equals("languageChangeNotification")) {
				// A language change only rebinds the rows, and getView fetches the translated
				// strings again.
				setLanguage(null);
	    	}
		}
	};

	public void settingClick(View v) {
		Intent intent=new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public void setLanguage(View v) {
		adapter.notifyDataSetChanged();
	}
}
