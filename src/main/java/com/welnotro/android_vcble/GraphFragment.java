/*
 * Builds the graph page of the main pager and keeps it in step with the activity's data. Two
 * GraphView instances share the activity's DataProcessor: one draws the zoomed detail (mode 0) and
 * one draws the overview with its selection box (mode 1). The header labels are filled from
 * DataActivity when the view is created, and again when local broadcasts report a processor
 * change, a new live reading, a service change or a language change. One receiver is registered in
 * onCreate and unregistered in onDestroy. It ignores broadcasts while no view exists.
 */
package com.welnotro.android_vcble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Fragment containing page view for graphs in the main pager

public class GraphFragment extends Fragment {
	/**
	 * Chooses which page-indicator image is shown; it is re-read from the arguments each time the
	 * view is created.
	 */
	boolean hasLiveFragment = false;

	// ---Creates instance of the fragment---
	public static Fragment newInstance(boolean hasLive) {
		// Passes the flag through the arguments bundle rather than a field, so it survives the
		// framework recreating the fragment.
		GraphFragment f = new GraphFragment();
		Bundle b = new Bundle();
		b.putBoolean("hasLive", hasLive);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Requires creation through newInstance, which supplies the arguments bundle this reads.
		hasLiveFragment = getArguments().getBoolean("hasLive");
		View view = inflater.inflate(R.layout.fragment_graph, container, false);

		ImageView dots = (ImageView) view.findViewById(R.id.dots);
		if (hasLiveFragment)
			dots.setImageResource(R.drawable.dot_2);
		else
			dots.setImageResource(R.drawable.dot_1_2);

		DataActivity activity = (DataActivity) getActivity();
		VCBLEApplication app = (VCBLEApplication) getActivity().getApplication();
		
		// Set dmmModel text field
		TextView modelText = (TextView) view.findViewById(R.id.dmmModel);  
		// Models without a case here, such as Unknown, BB500 or VC850or830, leave the label empty.
		switch (app.model) {
		case VC880:
			modelText.setText("DMM: VC880");
			break;
		case VC890:
			modelText.setText("DMM: VC890");
			break;
		case VC595:
			modelText.setText("DMM: VC595");
			break;
		case VC870:
			modelText.setText("DMM: VC870");
			break;
		case VC850:
			modelText.setText("DMM: VC850");
			break;
		case VC830:
			modelText.setText("DMM: VC830");
			break;
		default:
			modelText.setText("");
			break;
		}

		// Set up zoomed graph view
		GraphView zgraphView = (GraphView) view.findViewById(R.id.bigGraph);
		// Both graph views hold the same DataProcessor, so a zoom or drag in one changes what the
		// other draws.
		zgraphView.dp = activity.dp;
		// Mode 0 makes the view draw the detail and handle tap and pinch gestures instead of box
		// dragging.
		zgraphView.graphMode = 0;

		// Set up overview graph view
		GraphView graphView = (GraphView) view.findViewById(R.id.smallGraph);
		graphView.dp = activity.dp;
		graphView.graphMode = 1;

		// Set up start and end times
		TextView stime = (TextView) view.findViewById(R.id.startTime);
		stime.setText(activity.getPeriodStart());
		TextView etime = (TextView) view.findViewById(R.id.endTime);
		etime.setText(activity.getPeriodEnd());

		// Set up number of data points in box
		TextView npoints = (TextView) view.findViewById(R.id.points);
		// The count is followed by the localized word looked up through the application's
		// getString.
		npoints.setText(activity.getDataSize() + " " + app.getString("points"));

		String tempStr = activity.getCurrentRange();
		TextView periodView = (TextView) view.findViewById(R.id.period);
		periodView.setText(tempStr);

		// Display min and max
		double[] mm = activity.dp.getMinMax();
		// getMinMax returns the minimum at index 0 and the maximum at index 1; each is turned into
		// a decimal string and passed through trimmedString.
		TextView minView = (TextView) view.findViewById(R.id.min);
		minView.setText(activity.trimmedString("" + mm[0]));
		TextView maxView = (TextView) view.findViewById(R.id.max);
		maxView.setText(activity.trimmedString("" + mm[1]));
		
		View filterTab = view.findViewById(R.id.filterTab);
		// Detects a downward swipe on the filter tab by comparing the release Y with the press Y.
		// For example, a press at 10 and a release at 60 gives a delta of 50, which is over 40
		// pixels, so the filter screen opens.
		filterTab.setOnTouchListener(new View.OnTouchListener() {		
			float startY = 0;
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		// Consuming ACTION_DOWN is needed for the later ACTION_UP of the same gesture to
	    		// reach this listener.
	    		boolean result = true;
			    int action = MotionEventCompat.getActionMasked(event);
			    float deltaY = 0;
			    switch(action) {
			        case (MotionEvent.ACTION_DOWN) :
			            startY = event.getY();
			            break;
			        case (MotionEvent.ACTION_UP) :
			        	deltaY = event.getY() - startY;
			        	if (deltaY > 40) {
			        		DataActivity act = (DataActivity) getActivity();
			        		act.goFilter();
			        	}
			            break;
			        case (MotionEvent.ACTION_MOVE) :
			            break;
			        case (MotionEvent.ACTION_CANCEL) :
			        case (MotionEvent.ACTION_OUTSIDE) :
			            break;
			        default :
			        	// Other actions, such as extra pointers, are left unconsumed.
			        	result = false;
			    }      
			    return result;
	    	}
	    }); 

		// Setup Record button
		TextView recBtn = (TextView) view.findViewById(R.id.recordText);
		// This label is set again by setLanguage below, which also shows "Stop" while recording.
		if(app.model==VCBLEApplication.Model.Unknown)
			recBtn.setText(app.getString("Connect DMM"));
		else
			recBtn.setText(app.getString("Record"));
				
		// Passes the new view explicitly, because getView() still returns null while onCreateView
		// runs.
		setLanguage(view);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first two actions share this filter, and the other two get filters of their own, all
		// on the same receiver.
		IntentFilter intentFilter = new IntentFilter("dataProcessorChangedNotification");
		intentFilter.addAction("newLiveDataNotification");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,intentFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("validServicesChangedNotification"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("languageChangeNotification"));
	}
	
	
	@Override
	public void onDestroy()
	{
		// Unregistering the receiver once removes all four of its registrations.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a view (before onCreateView or after onDestroyView) there is nothing to update.
			if (getView() == null) return;
			// Action of the received broadcast
			String message = intent.getAction();
			// The actions are tested one after another, not with else-if, so each broadcast runs
			// only the branch matching its action.
			if (message.equals("validServicesChangedNotification"))
			{
				showRecordingStatus();
			}
			
			if (message.equals("languageChangeNotification")) {
				setLanguage(getView());
			}
			// Sent by GraphView on pinch or drag. It refreshes every label that depends on the
			// selected range and asks both graphs to redraw.
			if (message.equals("dataProcessorChangedNotification")) {
				// Top text boxes
				DataActivity act = (DataActivity) getActivity();
				String tempStr = act.getCurrentRange();
				TextView periodView = (TextView) getView().findViewById(
						R.id.period);
				periodView.setText(tempStr);

				// Recording status
				showRecordingStatus();

				// Request redraw of graph views
				GraphView zgraph = (GraphView) getView().findViewById(
						R.id.bigGraph);
				// postInvalidate schedules the redraw without requiring the caller to be on the UI
				// thread.
				zgraph.postInvalidate();
				GraphView graph = (GraphView) getView().findViewById(
						R.id.smallGraph);
				graph.postInvalidate();
				
				// Set up start and end times
				TextView stime = (TextView) getView().findViewById(R.id.startTime);
				stime.setText(act.getPeriodStart());
				TextView etime = (TextView) getView().findViewById(R.id.endTime);
				etime.setText(act.getPeriodEnd());

				// Set up number of data points in box
				TextView npoints = (TextView) getView().findViewById(R.id.points);
				VCBLEApplication app = (VCBLEApplication) act.getApplication();
				npoints.setText(act.getDataSize() + " " + app.getString("points"));
				
				// Display min and max
				double[] mm = act.dp.getMinMax();
				TextView minView = (TextView) getView().findViewById(R.id.min);
				minView.setText(act.trimmedString(""+mm[0]));
				TextView maxView = (TextView) getView().findViewById(R.id.max);
				maxView.setText(act.trimmedString(""+mm[1]));

			}
			// Formats a live reading. The measurement type is derived from mode, range and model,
			// and model-specific status bits can then replace the displayed value.
			if (message.equals("newLiveDataNotification")) {
				
				// Retrieve some data
				Bundle extras = intent.getExtras();
				String display1 = extras.getString("display1");
				int DMMMode = extras.getInt("DMMMode");
				int DMMRange = extras.getInt("DMMRange");
				VCBLEApplication app = (VCBLEApplication) getActivity().getApplication();
				int iMeasurement = app.getMeasurementType(DMMMode,DMMRange,app.model);				
				app.getMeasurementRange(DMMMode,DMMRange,app.model);			
				byte bytes[]=extras.getByteArray("status");
				switch(app.model)
				{
				case VC880:
					display1 = extras.getString("display1");
					if((bytes[2] & 0x4) !=0)
						display1 = "OL";
					break;
				case VC890: 
					display1 = extras.getString("display1");
					if((bytes[2] & 0x4) !=0)
						display1 = "OL";
                    break;
				case VC595: 
					display1 = extras.getString("display1");
					if((bytes[0] & 0x4) !=0)
						display1 = "OL";
                    break;
				case VC870: 
					display1 = extras.getString("display1");
					// For VC870 a status bit first prefixes a minus sign. The check below then
					// runs afterwards, so "OL" wins when both bits are set.
					if((bytes[0] & 0x4) !=0)
						display1 = "-"+display1;
					if((bytes[0] & 0x1) !=0 || (bytes[2] & 0x4) !=0 || (bytes[4] & 0x4) !=0)
						display1 = "OL";
                    break;
				case VC850: 
				case VC830:
				case VC850or830:
					display1 = extras.getString("display1");
					// These models mark the value by a leading '?' character instead of a status
					// bit.
					if(display1.getBytes()[0] == '?')
						display1 = "OL";
                    break;
				case BB500: 
					display1 = extras.getString("display1");
					if((bytes[0] & 0x4) !=0)
						display1 = "OL";
                    break;                    				
                default:
                	break;
				}	
				
				// This measurement type clears the value field instead of showing a reading.
				if((iMeasurement==0x2d))
				{					
					TextView dmmValue = (TextView) getView().findViewById(R.id.dmmValue);
					dmmValue.setText("");
				}
				else
				{
					// measurement type
					String tempStr = app.getDisplayUnit(iMeasurement);
					// getDisplayUnit returns a semicolon-separated string, and only its first
					// element is used as the unit.
					String elements[] = tempStr.split(";");
					DataActivity act = (DataActivity) getActivity();
					String trimmedDisplay1 = act.trimmedString(display1);
					
					// Display new data
					TextView dmmValue = (TextView) getView().findViewById(R.id.dmmValue);
					// BB500 shows the untrimmed value and appends DC for modes 0 and 3, AC for
					// modes 1 and 2, and nothing for other modes.
					if (app.model==VCBLEApplication.Model.BB500)
					{
						if(DMMMode==0x00 || DMMMode==0x03) 
							dmmValue.setText(display1 + " " + elements[0] + " DC");
						else if(DMMMode==0x01 || DMMMode==0x02)
							dmmValue.setText(display1 + " " + elements[0] + " AC");
						else
							dmmValue.setText(display1 + " " + elements[0]);
					} 
					else dmmValue.setText(trimmedDisplay1 + " " + elements[0]);
				}					
			}
		}
	};

	void showRecordingStatus()
	{
		// Uses the fragment's current view; only valid after onCreateView has returned.
		showRecordingStatus(null);
	}

	
	/**
	 * The optional view lets this run during onCreateView, before getView() is available. The
	 * priority is: unknown model shows "Connect DMM", then an active recording shows "Stop",
	 * otherwise "Record".
	 */
	void showRecordingStatus(View view) {
		// Recording status
		DataActivity act = (DataActivity) getActivity();
		VCBLEApplication app = (VCBLEApplication) act.getApplication();
		TextView recordText = (TextView) (view==null?getView():view).findViewById(R.id.recordText);
		if(app.model==VCBLEApplication.Model.Unknown)
			recordText.setText(app.getString("Connect DMM"));
		else if (act.isRecording)
			recordText.setText(app.getString("Stop"));
		else
			recordText.setText(app.getString("Record"));
	}

	/**
	 * Reapplies localized text and refreshes the range, the point count and the overview graph. It
	 * runs from onCreateView with the new view and from the receiver with getView().
	 */
	public void setLanguage(View view) {
		showRecordingStatus(view);

		VCBLEApplication app = (VCBLEApplication) getActivity().getApplication();
		TextView exportText = (TextView) app.findViewById(R.id.exportText, view, getActivity());
		exportText.setText(app.getString("Export"));
		TextView dataInfo = (TextView) app.findViewById(R.id.infoButton, view, getActivity());
		dataInfo.setText(app.getString("Data Info"));
		
		DataActivity act = (DataActivity) getActivity();
		String tempStr = act.getCurrentRange();
		TextView periodView = (TextView) app.findViewById(R.id.period, view, getActivity());
		periodView.setText(tempStr);

		GraphView graph = (GraphView) app.findViewById(R.id.smallGraph, view, getActivity());
		graph.postInvalidate();

		TextView npoints = (TextView) app.findViewById(R.id.points, view, getActivity());
		npoints.setText(act.getDataSize() + " " + app.getString("points"));			
	}

}
