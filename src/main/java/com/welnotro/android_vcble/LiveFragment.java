/*
 * Shows live readings from a connected multimeter and redraws them each time the rest of the app
 * announces new data through local broadcasts. onCreateView picks a layout for the model stored in
 * the application object, and onResume writes the model name onto it. One receiver is registered
 * in onCreate and removed in onDestroy, so it outlives the view and must check for it. The
 * receiver's live-data branch turns the bundle's display strings and status bytes into readouts,
 * indicators, a proportional bar, range labels and a select-button image, with one block per
 * model. For BB-500 broadcasts it cycles through the application's list of readings, one per
 * broadcast, using a position kept in a field.
 */
package com.welnotro.android_vcble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fragment whose whole display is rebuilt from broadcast extras; it keeps no reading of its own
 * except the rotation position for BB-500 broadcast readings.
 */
public class LiveFragment extends Fragment {
	/**
	 * Position in app.bb500Values of the reading shown last; each new550BroadcastDataNotification
	 * advances it by one and wraps it to 0 at the end of the list.
	 */
	int currentShown500Device = 0;
    /**
     * Factory used in place of the constructor; it passes no arguments, since the fragment reads
     * everything it needs from the application object.
     */
    public static Fragment newInstance() {
		LiveFragment fragment = new LiveFragment();
        return fragment;
    }
	
    // UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
		VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();

		// Starts from the 595 layout so any model not listed below, Unknown included, still gets a
		// layout and the ids that onResume and the receiver look up.
		int res = R.layout.fragment_live_595;
	    // The model must be known before inflation, because the ids each receiver branch uses
	    // exist only in that model's layout.
	    switch (app.model){
        	case VC880:
        		res = R.layout.fragment_live_880;  
        		break;
        	case VC890:
        		res = R.layout.fragment_live_890;
        		break;
        	case VC595:
        		res = R.layout.fragment_live_595;
        		break;
        	case VC870:
        		res = R.layout.fragment_live_870;
        		break;
        	case VC850:
        	// VC830 has no layout of its own and shares the 850 one, just as it shares the 850
        	// branch in the receiver.
        	case VC830:
        		res = R.layout.fragment_live_850;
        		break;
        	case BB500:
        		res = R.layout.fragment_live_500;
        		break;
        	default:
        		break;
	    }
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(res, container, false);
		// The new view is passed in because getView() still returns null until onCreateView has
		// returned, so the label lookups could not find their views otherwise.
		setLanguage(view); // change language
		return view;
    }
    
    // Register for the notifications shown in this fragment
    @Override
	public void onCreate(Bundle b){
    	// All five actions go to the same receiver, whose onReceive tells them apart by intent
    	// action; registering here rather than in onCreateView means broadcasts can arrive while
    	// no view exists.
    	super.onCreate(b);
    	// Sent with each new reading; handled by the large per-model branch at the end of
    	// onReceive.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        		  new IntentFilter("newLiveDataNotification"));
    	// Recording state changed; only the record button label is refreshed.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        		  new IntentFilter("dataProcessorChangedNotification"));
    	// Language changed; the record and export labels are fetched again.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        		  new IntentFilter("languageChangeNotification"));
    	// BB-500 broadcast readings; shown one device at a time in rotation.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        		  new IntentFilter("new550BroadcastDataNotification"));
    	// Time and date from a BB-500, written into the subunit and time views.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        		  new IntentFilter("receivedbb500TimeDataNotification"));

    }
    // Stop receiving notifications
    @Override
    public void onDestroy() {
      // One unregister call removes the receiver from all five filters registered in onCreate; it
      // must come before super.onDestroy while getActivity() is still available.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
      super.onDestroy();
    }

    /**
     * Runs after onCreateView on every return to the foreground, so getView() is set when the
     * model label is written here.
     */
    @Override
    public void onResume()
	{
		// The base class must run first; the fragment framework requires it from every onResume.
		super.onResume();
		// The dmmModel text view exists in every model layout because this lookup happens for any
		// model.
		TextView tv = (TextView)getView().findViewById(R.id.dmmModel);
		VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();
	    switch (app.model){
		    case VC880:
		    	tv.setText("DMM: VC880");
		    	break;
        case VC890:
		    	tv.setText("DMM: VC890");
		    	break;
		    case VC595:
		    	tv.setText("DMM: VC595");
		    	
		    	// VC595 hides both range buttons; nothing in this fragment makes them visible
		    	// again.
		    	Button tvLabel = (Button)getView().findViewById(R.id.manualRangeButton);
		    	tvLabel.setVisibility(View.INVISIBLE);
		    	
		    	tvLabel = (Button)getView().findViewById(R.id.autoRangeButton);
		    	tvLabel.setVisibility(View.INVISIBLE);
		    	
		    	break;
		    case VC870:
		    	tv.setText("DMM: VC870");
		    	break;
        case VC850:
            tv.setText("DMM: VC850");
            break;		    	
		    case VC830:
		    	tv.setText("DMM: VC830");
		    	break;
		    case BB500:
		    	tv.setText("DMM: BB-500");
		    	break;
		    default:
		    	// Reached for Unknown or any model not listed; the 595 layout chosen in
		    	// onCreateView is on screen in that case.
		    	tv.setText("Unknown");
		    	break;
	    }
	}
    
    // Received Live Data - show results
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Called on the main thread by LocalBroadcastManager for any of the five registered
        // actions; every branch reads the model from the application object at that moment, not
        // the model used for inflation.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a view (before onCreateView or after onDestroyView) there is nothing to update.
            if (getView() == null) return;
            // An intent carries a single action, so at most one of the following independent if
            // blocks matches it.
            String action = intent.getAction();
            if( action.equals("dataProcessorChangedNotification") )
            {
            	// The no-argument form finds the label through getView(), which was checked above.
            	showRecordingStatus(); 
            }
            if( action.equals("languageChangeNotification") )
            {
            	// null makes setLanguage and showRecordingStatus fall back to getView() for their
            	// lookups.
            	setLanguage(null);
            }
            // Only BB-500 sends time data; for other models the layout may lack these ids, so the
            // branch returns early.
            if( action.equals("receivedbb500TimeDataNotification") ){
            	VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();
            	// Returning here ends onReceive entirely; no later action check can match this
            	// action anyway.
            	if( app.model != VCBLEApplication.Model.BB500 )
            		return;
            	
				// getString on the bundle yields null for a missing key, and setText(null) leaves
				// an empty field.
				Bundle b = intent.getExtras();
				
				// The time string goes into the subunit view and the date into the time view.
				TextView tv = (TextView) getView().findViewById(R.id.subunit);
				tv.setText(b.getString("time"));
				
				tv = (TextView) getView().findViewById(R.id.time);
				tv.setText(b.getString("date"));
            }
        	// Shows one BB-500 reading per broadcast, cycling through app.bb500Values so that
        	// several devices share the single data field.
        	if( action.equals("new550BroadcastDataNotification") )
        	{
        		VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();
        		// Readings are ignored unless a BB-500 is the current model, because the data
        		// views exist only in its layout.
        		if( app.model != VCBLEApplication.Model.BB500 )
        			return;
        	
        		TextView tv = (TextView) getView().findViewById(R.id.dataValue);
        		// The list is the application's own, so its size can change between broadcasts;
        		// the wrap below keeps the index valid when it shrinks.
        		ArrayList<BB500Data> bb500Values = app.bb500Values;
        		
        		// Read once; both the empty check and the wrap rely on this value.
        		int count = bb500Values.size();
        		
        		View v = getView().findViewById(R.id.dataBar);
        		
				// An empty list hides the data bar and leaves currentShown500Device unchanged.
				if( count == 0 ) {
					v.setVisibility(View.INVISIBLE);
					return;
				}
        		// Shown again here in case an earlier broadcast hid it on an empty list.
        		v.setVisibility(View.VISIBLE);
        		// Advancing before the read means the first broadcast after start shows index 1,
        		// or index 0 when the list has one entry.
        		currentShown500Device++;
        		
        		// Example with count 3: 2 becomes 3, which is >= 3, so index 0 is shown next; with
        		// count 1 the index is reset to 0 every time.
        		if( currentShown500Device >= count ) currentShown500Device = 0;
        		// The index is in range here because count is above zero and the wrap kept it
        		// below count.
        		BB500Data data = bb500Values.get(currentShown500Device);
        		
        		// The value string is shown unchanged; no unit or overload handling applies to
        		// broadcast readings.
        		tv.setText(data.value);
        		
        		// The device uuid keys a per-device name in the default shared preferences.
        		String device = data.uuid;
        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            // The key is "device_name_" followed by the uuid; a device with no saved name
	            // shows "BB-500".
	            String name = settings.getString("device_name_" + device, "BB-500");
        		
	            tv = (TextView)getView().findViewById(R.id.dataModel);
	            tv.setText(name);
	       
				// Logs the uuid and value of every reading shown, under the tag "test".
				Log.i("test", data.uuid + " - " + data.value);
				
        	}
            // Main live-reading path: common fields are written first, then the model's block
            // overwrites or extends them from the status bytes.
            if( action.equals("newLiveDataNotification") )
            {
				Bundle b = intent.getExtras();
				int range;
				
				// update main displays
				TextView tv = (TextView) getView().findViewById(R.id.display1);
				// These two fields get the raw strings first; each model block writes display1
				// again after applying its overload and sign rules.
				tv.setText(b.getString("display1"));
				
				// VC890 later puts the "display2" key into this view, and VC870 may blank it, so
				// this write only stands where no block overwrites it.
				tv = (TextView) getView().findViewById(R.id.display2);
				tv.setText(b.getString("display2"));
            	
				// Bundle.getInt yields 0 when a key is absent, so a bundle without mode or range
				// still gives a measurement lookup with zeros.
				int DMMMode = b.getInt("DMMMode");
				// Meter range code from the bundle; it is passed with the mode, not used alone.
				int DMMRange = b.getInt("DMMRange");
				// Set by the VC880, VC595 and VC870 blocks; when true the subunit text is blanked.
				boolean isMinMax = false;
				
				
				VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();
				// Mode and range codes become a measurement number that every block below compares
				// against fixed numbers and ranges to pick icons and buttons.
				int measurement = app.getMeasurementType(DMMMode,DMMRange, app.model);
            	// Full scale of the current range, used as the divisor for the bar and as the base
            	// for range labels.
            	range = app.getMeasurementRange(DMMMode, DMMRange, app.model);
            	// The display unit string is split on ';'; the blocks use the first part as the
            	// main unit and, in some blocks, the fourth as the subunit.
            	String units[] = app.getDisplayUnit(measurement).split(";");

				// Only a four-part unit string updates the unit here; the model blocks write
				// units[0] again on their own.
				if( units.length == 4 ){				
					tv = (TextView) getView().findViewById(R.id.unit);
					tv.setText(units[0]);
				}
				
            	// Set when a relative reading is active; used with isMinMax to decide whether the
            	// subunit is shown.
            	boolean isREL = false;
            	
            	switch (app.model){
	            	case VC880:
	            	{
	    				// VC880 block: bundle strings and the status bytes, where individual bits
	    				// mark overload, REL, hold, MIN/MAX/AVG, limit compare and warnings.
	    				String display1 = b.getString("display1");
	    				String display2 = b.getString("display2");
	    				String display3 = b.getString("display3");
	    				byte[] s = b.getByteArray("status");
	    				String deltaSign = "";
	    				String holdText = "";
	    				String minmaxavgText = "";
	    				
	    				// -1 means no mode icon; the icon view is hidden when no measurement test
	    				// below sets it.
	    				int icon_resource = -1;
	    				
	    				// RIGHT SUPER
	    				if( (s[2] & 4) != 0 )
	    					display1 = "OL";
	    				// LOWER SUPER
	    				if( (s[2] & 8) != 0 )
	    					display2 = "OL";
	    	
	    				// CENTER SUPER
	    				if( (s[1] & 1) != 0 ) { // 1= REL
	    					// The delta sign prefixes the second display and blocks the subunit
	    					// through isREL.
	    					deltaSign = "\u2206";
	    					isREL = true;
	    				}
	    				// The MIN and MAX tests run afterwards and replace this text when their
	    				// bits are set too.
	    				if( (s[1] & 2) != 0 ) { // 2=AVG HOLD
	    					minmaxavgText = "AVG"; 
	    					isMinMax = true;
	    				}
	    				// MIN is set by either of two bits, one in s[1] and one in s[0].
	    				if(((s[1] & 4) != 0) || ((s[0] & 2) != 0) ) { // 4=REAL MIN + 2=MIN
	    					minmaxavgText = "MIN";
	    					isMinMax = true;
	    				}
	    				// Checked last, so it wins: with s[1] = 0x0C both MIN and MAX bits are set
	    				// and "MAX" is shown.
	    				if(((s[1] & 8) != 0)|| ((s[0] & 1) != 0) ) { // 8=REAL MAX + 1=MAX
	    					minmaxavgText = "MAX"; 
	    					isMinMax = true;
	    				}
	    				
	    				// The comp label is visible only in compare mode; pass and inout show the
	    				// result.
	    				tv = (TextView) getView().findViewById(R.id.comp);
	    				// Continuity/Diode/COMP2 show/no show
	    				if( (s[4] & 4) != 0 ){  // COMP2
	    					// Bit 2 of s[4] picks PASS or NG, bit 1 picks Outer or Inner.
	    					tv.setVisibility(View.VISIBLE);
	    					tv = (TextView) getView().findViewById(R.id.pass);
	    					if( (s[4] & 2) != 0 )  	// 2 = PASS
	    						tv.setText("PASS");
	    					else
	    						tv.setText("NG");
	
	    					tv = (TextView) getView().findViewById(R.id.inout);
	    					if( (s[4] & 1) != 0 )  	// 1 = Outer
	    						tv.setText("Outer");
	    					else
	    						tv.setText("Inner");
	    				}
	    				else{
	    					// Outside compare mode both result texts are cleared so an earlier
	    					// result does not stay on screen.
	    					tv.setVisibility(View.INVISIBLE);
							tv = (TextView) getView().findViewById(R.id.pass);
							tv.setText("");
							tv = (TextView) getView().findViewById(R.id.inout);
							tv.setText("");
						}
					
	//    			    Auto Power Off
	    				ImageView iv = (ImageView) getView().findViewById(R.id.batt);
	    				// The batt view is used here as an auto-power-off indicator, shown or
	    				// hidden by a single bit; its image is not changed.
	    				if(( s[3] & 8) != 0 )  // 8 = APO
	    					iv.setVisibility(View.VISIBLE);
	    				else
	    					iv.setVisibility(View.INVISIBLE);
	    		   
	    			    // Warning
	    				TextView tv4 = (TextView) getView().findViewById(R.id.warning);
	    				// A separate TextView reference is kept because it is reused for the auto
	    				// label further down.
	    				if(( s[3] & 4) != 0 )  // 4 = HV Warning
	    					tv4.setVisibility(View.VISIBLE);
	    				else
	    					tv4.setVisibility(View.INVISIBLE);
	   
	    				// The lo icon is tied to measurement 38 only, not to any status bit.
	    				iv = (ImageView) getView().findViewById(R.id.lo);
	    				if( measurement == 38 )
	    					iv.setVisibility(View.VISIBLE);
	    				else
	    					iv.setVisibility(View.INVISIBLE);
	    			 
	    				// Hold is shown as the letter H; otherwise the hold text stays empty and
	    				// clears the view.
	    				if(( s[2] & 1) != 0 ) // HOLD
	    					holdText = "H";
	    			 
	    				// The three icon tests cover disjoint numbers (38, 3-4, 9-14 / 39, 5-8,
	    				// 18-23 / 1-2), so at most one matches; measurement 10 gives the ac icon,
	    				// 40 gives none.
	    				if(( measurement == 38) || ((measurement >= 3 ) && (measurement <= 4)) ||
	    					( (measurement >= 9 ) && (measurement <= 14)) )
	    					icon_resource = R.drawable.ac;
											                            
	    				if(( measurement == 39 ) || ((measurement >= 5 ) && (measurement <= 8)) ||
	    					( (measurement >= 18 ) && (measurement <= 23)) )
	    						icon_resource = R.drawable.dc;
	    					                            
	    				if(( measurement >= 1 ) && (measurement <= 2) )
	    					icon_resource = R.drawable.ac_dc;

	    				// Written again after the OL substitution, replacing the raw value set
	    				// before the switch.
	    				tv = (TextView) getView().findViewById(R.id.display1);
	    				tv.setText(display1);
	    				
	    				tv = (TextView) getView().findViewById(R.id.display2);
	    				// The delta sign goes in front of the second display, so REL shows as "∆"
	    				// followed by the value.
	    				tv.setText(deltaSign + display2);
	    				
	    				tv = (TextView) getView().findViewById(R.id.display3);
	    				tv.setText(display3);
	    				
	    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
	    				tv.setText(minmaxavgText);
	    				
	    				tv = (TextView) getView().findViewById(R.id.hold);
	    				tv.setText(holdText);
	    				
	    				iv = (ImageView) getView().findViewById(R.id.mode);
	    				if( icon_resource != -1 ) {
	    					iv.setImageResource(icon_resource);
	    					iv.setVisibility(View.VISIBLE);
	    				}
	    				else
	    					iv.setVisibility(View.INVISIBLE);
	
	    				tv = (TextView) getView().findViewById(R.id.unit);
	    				// Written again for the VC880 whatever the length of the unit split.
	    				tv.setText(units[0]);
	    				
	    			
	    				tv = (TextView) getView().findViewById(R.id.subunit);
	    				// The subunit is blank while REL or MIN/MAX/AVG is active; otherwise it
	    				// shows the fourth unit part.
	    				if(isREL || isMinMax )
	    					tv.setText("");
	    				else
		    				tv.setText(units[3]);
	    				    				
	    				// show meter bar
	    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);
	    				// Default of 1 draws a full bar when display1 is not a number; "OL" throws
	    				// NumberFormatException in parseDouble and the value stays 1.
	    				double percentage = 1;
	    				try {
	    					// Example: "2.500" with range 6 gives about 0.417. The division is
	    					// floating point, so a range of 0 gives Infinity or NaN rather than an
	    					// exception.
	    					percentage = Double.parseDouble(display1) / range;
	    				} catch (Exception ex){}
	    				// Negative readings draw the same bar as positive ones.
	    				if( percentage < 0 ) percentage = -percentage;
	    				bv.percentage = percentage;
	    				// invalidate asks the BarView to draw again with the new percentage.
	    				bv.invalidate();
	    				bv.setVisibility(View.VISIBLE);
	    				// Quarter labels use whole numbers unless the range is under 10.
	    				String format = "%.0f";
	    					
	    				// Example: range 6 gives "1.5", "3.0", "4.5" and then "6"; range 400 gives
	    				// "100", "200", "300", "400". String.format uses the default locale, so
	    				// the decimal mark follows the device language.
	    				if( range < 10 ) format = "%.1f";
	    				
	    				
	    				// Set up meter bar values
	    				tv = (TextView) getView().findViewById(R.id.range2);
	    				// The labels mark a quarter, half and three quarters of the range, with
	    				// the full range last.
	    				tv.setText(String.format(format, range*0.25));
	    				
	    				tv = (TextView) getView().findViewById(R.id.range3);
	    				tv.setText(String.format(format, range*0.5));
	    				
	    				tv = (TextView) getView().findViewById(R.id.range4);
	    				tv.setText(String.format(format, range*0.75));
	    				
	    				tv = (TextView) getView().findViewById(R.id.range5);
	    				// The last label prints the int range with %d and so never has decimals.
	    				tv.setText(String.format("%d", range));
	
	    				
		
	    				//   Manual
	    				if(( s[2] & 2) != 0 )  // MANUAL
	    				{
	    					// Bit 2 of s[2] set means Manual range; clear means Auto.
	    					tv = (TextView) getView().findViewById(R.id.auto);
	    					tv.setText("Manual");
	    				}
	    				else
	    				{
	    					tv4 = (TextView) getView().findViewById(R.id.auto);
	    					tv4.setText("Auto");
	    				}

	    				
	    				// The plain record background is set first and stays when no test below
	    				// matches; measurement 39, for example, keeps it.
	    				Button btn = (Button) getView().findViewById(R.id.selectButton);
	    				btn.setBackgroundResource(R.drawable.gen_btn_record);
	    				// The tests below cover disjoint measurement numbers, so at most one
	    				// replaces the default background.
	    				if( measurement == 38 )
	    					btn.setBackgroundResource(R.drawable.sel_880_low_pass);
	    				if( ( measurement >= 3 ) && ( measurement <= 4 ))	                            
	    					btn.setBackgroundResource(R.drawable.sel_880_ac_v);
	    				if( (( measurement >= 5 ) && ( measurement <= 6 )) || ((measurement >= 1 ) && ( measurement <= 2 ) ))
	    					btn.setBackgroundResource(R.drawable.sel_880_dc_v);
	    				// Measurements 7-8, 30-32 and 17 share the 880 impedance button.
	    				if( (( measurement >= 7 ) && ( measurement <= 8 )) || ((measurement >= 30 ) && ( measurement <= 32)) || ( measurement == 17))
	    					btn.setBackgroundResource(R.drawable.sel_880_impedance);
	    				// This model reuses the 595 impedance image for 33-35 and for 15-16.
	    				if((( measurement >= 33 ) && ( measurement <= 35)) || ((measurement >= 15 ) && ( measurement <= 16)))
	    					btn.setBackgroundResource(R.drawable.sel_595_impedance);
	    				if(( measurement >= 24 ) && ( measurement <= 29 ))
        					btn.setBackgroundResource(R.drawable.sel_880_cap);
	    				if(( measurement >= 36 ) && ( measurement <= 37 ))
        					btn.setBackgroundResource(R.drawable.sel_880_temperature);
	    				// Each current button groups four measurement numbers from the 9-14 and
	    				// 18-23 ranges, one from each of two groups of three.
	    				if(( measurement == 18 ) || ( measurement == 21 ) || ( measurement == 9 ) || ( measurement ==   12 )) 	
	    					btn.setBackgroundResource(R.drawable.sel_880_dc_ua);
	    				if(( measurement == 20 ) || ( measurement == 23 ) || ( measurement == 11 ) || ( measurement ==   14 ))
	    					btn.setBackgroundResource(R.drawable.sel_880_dc_ma);
	    				if(( measurement == 19 ) || ( measurement == 22 ) || ( measurement == 10 ) || ( measurement ==   13 ))
	    					btn.setBackgroundResource(R.drawable.sel_880_dc_a);
	    				
	    				// True RMS is shown for the same measurement ranges, 3-4 and 9-14, that
	    				// also get the ac icon above.
	    				tv = (TextView) getView().findViewById(R.id.truerms);
	    				if(( (measurement >= 9) && (measurement <=14)) || ((measurement >= 3) && (measurement <=4)) )
	    					tv.setVisibility(View.VISIBLE);
	    				else
	    					tv.setVisibility(View.INVISIBLE);
	    				
	    				// 15 shows the buzzer image and 16 the diode image in the same view; any
	    				// other measurement hides it.
	    				iv = (ImageView) getView().findViewById(R.id.diode);
	    				if( measurement == 15 )
	    				{
	    					iv.setImageResource(R.drawable.buzzer);
	    					iv.setVisibility(View.VISIBLE);
	    				}
	    				else if( measurement == 16 )
						{
	    					iv.setImageResource(R.drawable.diode);
	    					iv.setVisibility(View.VISIBLE);
						}
						else
							iv.setVisibility(View.INVISIBLE);
						
						// The braces give each case its own scope so the same local names can be
						// declared again in the next block.
						break;

					}
	            	case VC890:
	            		{
		    				// VC890 block: the bundle keys do not match the view ids one to one;
		    				// "display2" feeds display2, and "display5" is the second major
		    				// display shown in display5.
		    				String display1 = b.getString("display1");
		    				String minor_display1 = b.getString("display2");
		    				String display3 = b.getString("display3");
		    				String onscreen_indicator = b.getString("display4");
		    				String display2 = b.getString("display5");
		    				String minor_display2 = b.getString("display6");
		    				// Shown as the subunit for this model in place of a units[3] part.
		    				String secondaryFrequency = b.getString("secondaryFrequency");
		    				
		    				// Status bytes whose bits set overload, REL, MIN/MAX/AVG, compare,
		    				// log, battery level, warning, hold and LoZ.
		    				byte[] s = b.getByteArray("status");
		    				String deltaSign = "";
		    				String holdText = "";
		    				String minmaxavgText = "";
		    				String LOZ = "";
		    				
		    				int icon_resource = -1;
		    				
		    				// RIGHT SUPER = MAJOR 1
		    				if( (s[2] & 4) != 0 )
		    					display1 = "OL";
		    				// LOWER SUPER = MAJOR 2
		    				if( (s[2] & 8) != 0 )
		    					display2 = "OL";
		    	
		    				// CENTER SUPER
		    				if( (s[1] & 1) != 0 ) // REL
		    					deltaSign = "\u2206";
		    				// Set in the order AVG, MIN, MAX, so the last matching bit wins; the
		    				// compare test below replaces all three.
		    				if( (s[1] & 2) != 0 )
		    					minmaxavgText = "AVG";
		    				if( (s[1] & 4) != 0 )
		    					minmaxavgText = "MIN";
		    				if( (s[1] & 8) != 0 )
		    					minmaxavgText = "MAX";
		    				
		    				
		    				// NG/PASS
		    				tv = (TextView) getView().findViewById(R.id.comp);
		    				// In limit compare mode the minmaxavg view shows PASS or NG instead of
		    				// MIN/MAX/AVG.
		    				if( (s[4] & 4) != 0 ){  //  LIMIT COMPARE TEST
		    					tv.setVisibility(View.VISIBLE);
		    					if( (s[4] & 2) != 0 )  	// PASS
		    						minmaxavgText = "PASS";
		    					else
		    						minmaxavgText = "NG";
		    				}
		    				else{
		    					tv.setVisibility(View.INVISIBLE);
		    				}
		    				// Data Log
		    				tv = (TextView) getView().findViewById(R.id.log);
		    				// The log label follows bit 8 of s[4].
		    				if( (s[4] & 8) != 0 ){  // DATA LOG
		    					tv.setVisibility(View.VISIBLE);
		    				}
		    				else{
		    					tv.setVisibility(View.INVISIBLE);
		    					
							}
		    				
		    				// Battery level
		    				ImageView iv = (ImageView) getView().findViewById(R.id.batt);
		    				// Tested from the highest bit down, so the highest set bit among the
		    				// low four of s[6] picks the icon: s[6] = 0x06 gives battery3, 0 gives
		    				// battery0.
		    				if(( s[6] & 8) != 0 )
		    					iv.setImageResource(R.drawable.battery4);
		    				else if(( s[6] & 4) != 0 )     					
		    					iv.setImageResource(R.drawable.battery3);
		    				else if(( s[6] & 2) != 0 )     					
		    					iv.setImageResource(R.drawable.battery2);
		    				else if(( s[6] & 1) != 0 )     					
		    					iv.setImageResource(R.drawable.battery1);
		    				else   					
		    					iv.setImageResource(R.drawable.battery0);
		    		   
		    			    // Warning
		    				tv = (TextView) getView().findViewById(R.id.warning);
		    				// HV warning is bit 2 of s[3] here, not bit 4 as on the VC880.
		    				if(( s[3] & 2) != 0 )  // HV Warning
		    					tv.setVisibility(View.VISIBLE);
		    				else
		    					tv.setVisibility(View.INVISIBLE);
		    				
		    				// Continuity/Diode show/no show
		    				iv = (ImageView) getView().findViewById(R.id.lo);
		    				// One view serves lo, buzzer, diode and capacitance; the else-if order
		    				// gives 38 priority, though the tested numbers do not overlap.
		    				if( measurement == 38 ){
		    					
		    					iv.setVisibility(View.VISIBLE);
		    					iv.setImageResource(R.drawable.lo);
		    				}
		    				else if( measurement == 15 ){
		    					iv.setVisibility(View.VISIBLE);
		    					iv.setImageResource(R.drawable.buzzer);
							}		    				
		    				else if( measurement == 16 ){
		    					
		    					iv.setVisibility(View.VISIBLE);
		    					iv.setImageResource(R.drawable.diode);
							}
		    				else if(( measurement >= 24 ) && ( measurement <= 29 )){
		    					
		    					iv.setVisibility(View.VISIBLE);
		    					iv.setImageResource(R.drawable.cap);
		    				}
		    				else
		    					iv.setVisibility(View.INVISIBLE);
		    				
		    				
			    			if(( s[2] & 1) != 0 ) // HOLD
		    					holdText = "H";

		    				// LoZ shares s[3] with the warning bit above but uses bit 4.
		    				if(( s[3] & 4) != 0 )  // LoZ
		    
		    					LOZ = "LoZ";
		    				// Same disjoint icon tests as the VC880, so at most one icon is
		    				// chosen.
		    				if(( measurement == 38) ||
	    						((measurement >= 3 ) && (measurement <= 4)) ||
	    						( (measurement >= 9 ) && (measurement <= 14)) )
		    					icon_resource = R.drawable.ac;
							                            
		    				if(( measurement == 39 ) ||
	    						((measurement >= 5 ) && (measurement <= 8)) ||
	    						( (measurement >= 18 ) && (measurement <= 23)) )
		    					icon_resource = R.drawable.dc;
	    					                            
		    				if(( measurement >= 1 ) && (measurement <= 2) )
		    					icon_resource = R.drawable.ac_dc;

		    				
		    				// The six display views get the six bundle strings; the delta sign is
		    				// placed on display5, the second major reading.
		    				tv = (TextView) getView().findViewById(R.id.display1);
		    				tv.setText(display1);
		    				
		    				tv = (TextView) getView().findViewById(R.id.display2);
		    				tv.setText(minor_display1);
		    				
		    				tv = (TextView) getView().findViewById(R.id.display3);
		    				tv.setText(display3);
		    				
		    				tv = (TextView) getView().findViewById(R.id.display4);
		    				tv.setText(onscreen_indicator);
		    				
		    				tv = (TextView) getView().findViewById(R.id.display5);
		    				tv.setText(deltaSign + display2);
		    				
		    				tv = (TextView) getView().findViewById(R.id.display6);
		    				tv.setText(minor_display2);
		    				
		    				tv = (TextView) getView().findViewById(R.id.loz);
		    				tv.setText(LOZ);
		    				
		    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
		    				tv.setText(minmaxavgText);
		    				
		    				tv = (TextView) getView().findViewById(R.id.hold);
		    				tv.setText(holdText);

		    				iv = (ImageView) getView().findViewById(R.id.mode);
		    				if( icon_resource != -1 ) {
		    					iv.setImageResource(icon_resource);
		    					iv.setVisibility(View.VISIBLE);
		    				}
		    				else
		    					iv.setVisibility(View.INVISIBLE);

		    				tv = (TextView) getView().findViewById(R.id.unit);
		    				tv.setText(units[0]);
		    				
		    			
		    				tv = (TextView) getView().findViewById(R.id.subunit);
		    				// The secondary frequency string replaces units[3] as the subunit for
		    				// this model.
		    				tv.setText(secondaryFrequency);
		    				
		    				// show meter bar
		    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);
		    				// Same fallback as the other blocks: a non-numeric display1 such as
		    				// "OL" leaves a full bar.
		    				double percentage = 1;
		    				try {
		    					percentage = Double.parseDouble(display1) / range;
		    				} catch (Exception ex){}
		    				
		    				// From 1000 up the scale uses fifths: range 1000 labels 200, 400, 600,
		    				// 800, 1000, with range7 blank.
		    				if( range >= 1000 ) {
		    					
		    					tv = (TextView) getView().findViewById(R.id.range2);
			    				tv.setText(String.format("%.0f", range/5.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range3);
			    				tv.setText(String.format("%.0f", (range/5.0)*2.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range4);
			    				tv.setText(String.format("%.0f", (range/5.0)*3.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range5);
			    				tv.setText(String.format("%.0f", (range/5.0)*4.0));
	
	
			    				// The full range sits on the sixth label, so the bar is scaled
			    				// below to match it.
			    				tv = (TextView) getView().findViewById(R.id.range6);
			    				tv.setText(String.format("%d", range));
			    				
			    				tv = (TextView) getView().findViewById(R.id.range7);
			    				tv.setText("");
			    				
			    				// The bar has six steps, and at this scale the full range lies
			    				// five steps along: a reading of 500 on range 1000 gives 0.5 *
			    				// 5/6, about 0.417, and "OL" gives about 0.833.
			    				percentage = percentage* (5.0/6.0);
		    				}
		    				else {
		    					// Below 1000 the scale uses sixths with the range on the last
		    					// label: range 600 gives 100, 200, 300, 400, 500, 600.
		    					tv = (TextView) getView().findViewById(R.id.range2);
			    				tv.setText(String.format("%.0f", range/6.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range3);
			    				tv.setText(String.format("%.0f", (range/6.0)*2.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range4);
			    				tv.setText(String.format("%.0f", (range/6.0)*3.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range5);
			    				tv.setText(String.format("%.0f", (range/6.0)*4.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range6);
			    				tv.setText(String.format("%.0f", (range/6.0)*5.0));
	
			    				tv = (TextView) getView().findViewById(R.id.range7);
			    				tv.setText(String.format("%d", range));
			    				
			    				
		    				}
		    				
		    				// Set up meter bar values
		    				if( percentage < 0 ) percentage = -percentage;
		    				// The sign is removed only after the 5/6 scaling, which leaves the
		    				// size of the result unchanged.
		    				bv.percentage = percentage;
		    				bv.invalidate();
		    				bv.setVisibility(View.VISIBLE);
	
		    				//   Manual
		    				if(( s[2] & 2) != 0 )  // MANUAL
		    				{
		    					// Bit 2 of s[2] set shows Manual, as on the VC880.
		    					tv = (TextView) getView().findViewById(R.id.auto);
		    					tv.setText("Manual");
		    				}
		    				else
		    				{
		    					tv = (TextView) getView().findViewById(R.id.auto);
		    					tv.setText("Auto");
		    				}
		    				
		    				// Default record background, replaced by at most one of the disjoint
		    				// tests below; measurements 38 and 3-4 give the 890 AC V button.
		    				Button btn = (Button) getView().findViewById(R.id.selectButton);
		    				btn.setBackgroundResource(R.drawable.gen_btn_record);
		    				
		    				// Range Button Settings
		    				if(( measurement == 38) || ((measurement >= 3 ) && (measurement <= 4)) )  // AC V
		    					btn.setBackgroundResource(R.drawable.sel_890_ac_v);
		    				if( (( measurement >= 5 ) && ( measurement <= 6 )) || ((measurement >= 1 ) && ( measurement <= 2 ) ))
		    				{		    						
		    					btn.setBackgroundResource(R.drawable.sel_890_dc_v);
		    				}
		    				if( (( measurement >= 7 ) && ( measurement <= 8 )) || ((measurement >= 30 ) && ( measurement <= 32)) || ( measurement == 17))
		    					btn.setBackgroundResource(R.drawable.sel_890_impedance);
		    				// The 595 impedance image serves 33-35 and 15-16 on this model too.
		    				if((( measurement >= 33 ) && ( measurement <= 35)) || ((measurement >= 15 ) && ( measurement <= 16)))
		    					btn.setBackgroundResource(R.drawable.sel_595_impedance);
		    				if(( measurement >= 24 ) && ( measurement <= 29 ))
	        					btn.setBackgroundResource(R.drawable.sel_890_cap);
		    				if(( measurement >= 36 ) && ( measurement <= 37 ))
	        					btn.setBackgroundResource(R.drawable.sel_890_temperature);
		    				if(( measurement == 18 ) || ( measurement == 21 ) || ( measurement == 9 ) || ( measurement ==   12 )) 	
		    					btn.setBackgroundResource(R.drawable.sel_890_dc_ua);
		    				if(( measurement == 20 ) || ( measurement == 23 ) || ( measurement == 11 ) || ( measurement ==   14 ))
		    					btn.setBackgroundResource(R.drawable.sel_890_dc_ma);
		    				if(( measurement == 19 ) || ( measurement == 22 ) || ( measurement == 10 ) || ( measurement ==   13 ))
		    					btn.setBackgroundResource(R.drawable.sel_890_dc_a);
						// VC890 ends here and never touches the truerms or diode views used by the
						// VC880 block.
						break;
					}

				case VC595:
				{
					// VC595 block: overload, modes, hold and battery come from different bytes and
					// bits than the VC880/VC890 blocks.
					String display1 = b.getString("display1");
					String minor_display = b.getString("display2");
					byte[] s = b.getByteArray("status");
					String deltaSign = "";
					String holdText = "";
					String minmaxavg = "";
					String modeText = "";

					int icon_resource = -1;
					
					// LEFT SUPER
					if( (s[0] & 4) != 0 )
						display1 = "OL";
					// RIGHT SUPER
					if( (s[0] & 1) != 0 )
						minor_display = "OL";
					
					
					// modeText can be set by several bits below; the last one set wins, in the
					// order ZERO, REL, REL, MAXMIN.
					if( (s[3] & 2) != 0 ){
						modeText = "ZERO";
					}
					
					// Only this REL bit adds the delta sign; the next one sets REL without it.
					if( (s[3] & 4) != 0 ){
						modeText = "REL";
						deltaSign = "\u2206";
						isREL = true;
					}
					
					// Sets isREL like the bit above but leaves deltaSign empty.
					if( (s[3] & 8) != 0 ){
						modeText = "REL";
						isREL = true;
					}
					
					// Any of the three MIN/MAX/AVG bits turns modeText into MAXMIN, even when REL
					// was set above; isREL still stays true.
					if( (s[2] & 1) != 0 ) { // 1=AVG HOLD
						minmaxavg = "AVG";
						modeText = "MAXMIN";
						isMinMax = true;
					}
					// Example: s[3] = 0x04 with s[2] = 0x02 gives modeText "MAXMIN", minmaxavg
					// "MIN", a delta sign and both flags true.
					if( (s[2] & 2) != 0 ) {// 2=MIN  
						minmaxavg = "MIN";
						modeText = "MAXMIN";
						isMinMax = true;
					}
					if( (s[2] & 4) != 0 ) { // 4=MAX
						minmaxavg = "MAX";
						modeText = "MAXMIN";
						isMinMax = true;
					}
					// Measurement 45 replaces any MIN/MAX/AVG text with "NCV"; the arrow display
					// further down handles the rest of that mode.
					if( measurement == 45 ){
						minmaxavg = "NCV";
					}
//				    Battery level
					
					ImageView iv = (ImageView) getView().findViewById(R.id.batt);
					// Battery level from the low four bits of s[5], highest set bit first, as s[6]
					// on the VC890.
					if(( s[5] & 8) != 0 )
						iv.setImageResource(R.drawable.battery4);
					else if(( s[5] & 4) != 0 )     					
						iv.setImageResource(R.drawable.battery3);
					else if(( s[5] & 2) != 0 )     					
						iv.setImageResource(R.drawable.battery2);
					else if(( s[5] & 1) != 0 )     					
						iv.setImageResource(R.drawable.battery1);
					else   					
						iv.setImageResource(R.drawable.battery0);
					
		    	    // Warning
		    		TextView tv4 = (TextView) getView().findViewById(R.id.warning);
		    		// Warning follows bit 8 of s[4]; bit 4 of the same byte is the Manual flag
		    		// below.
		    		if(( s[4] & 8) != 0 )
		    			tv4.setVisibility(View.VISIBLE);
		    		else
		    			tv4.setVisibility(View.INVISIBLE);
		    			
		    		iv = (ImageView) getView().findViewById(R.id.lo);
	   				// Same icon chain as the VC890: lo for 38, buzzer 15, diode 16, capacitance
	   				// 24-29.
	   				if( measurement == 38 ){
	   					
	   					iv.setVisibility(View.VISIBLE);
	   					iv.setImageResource(R.drawable.lo);
	   				}
	   				else if( measurement == 15 ){
	   					iv.setVisibility(View.VISIBLE);
	   					iv.setImageResource(R.drawable.buzzer);
						}		    				
	   				else if( measurement == 16 ){
	   					
	   					iv.setVisibility(View.VISIBLE);
	   					iv.setImageResource(R.drawable.diode);
						}
	   				else if(( measurement >= 24 ) && ( measurement <= 29 )){
	   					
	   					iv.setVisibility(View.VISIBLE);
	   					iv.setImageResource(R.drawable.cap);
	   				}
	   				else
	   					iv.setVisibility(View.INVISIBLE);
	   				    				
					// Hold is bit 8 of s[2], beside the MIN/MAX/AVG bits.
					if(( s[2] & 8) != 0 ) // HOLD
						holdText = "H";
				
					
   					// On this model the ac icon covers 50-54 where the other blocks use 3-4.
   					if( measurement == 38 ||((measurement >= 50 ) && (measurement <= 54)) ||
   						((measurement >= 9 ) && (measurement <= 14)) )
						icon_resource = R.drawable.ac;
												                            
					if(( measurement == 39 ) ||
						((measurement >= 5 ) && (measurement <= 8)) ||
						( (measurement >= 18 ) && (measurement <= 23)) )
							icon_resource = R.drawable.dc;
						                            
					if(( measurement >= 1 ) && (measurement <= 2) )
						icon_resource = R.drawable.ac_dc;

      				
					// For measurements 18-23 the REL labels become ZERO texts; the other
					// measurements get the REL wording back, so the labels follow each reading.
					if(( measurement >= 18 ) && (measurement <= 23)){
   						tv = (TextView) getView().findViewById(R.id.relText);
   						tv.setText("ZERO");
   						
   						tv = (TextView) getView().findViewById(R.id.relRangeText);
   						tv.setText("Exit Zero");
					}
   					else
   					{
   						tv = (TextView) getView().findViewById(R.id.relText);
   						tv.setText("REL");
   						
   						tv = (TextView) getView().findViewById(R.id.relRangeText);
   						tv.setText("REL Range");
   					}
   					
     				// display1 is written here even in NCV mode; the NCV branch below blanks it
     				// again.
     				tv = (TextView) getView().findViewById(R.id.display1);
    				tv.setText(display1);
    				
    				tv = (TextView) getView().findViewById(R.id.display2);
    				// The delta sign is applied only to the minor display.
    				tv.setText(deltaSign + minor_display);
    				
    				tv = (TextView) getView().findViewById(R.id.modeText);
    				tv.setText(modeText);

    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
    				tv.setText(minmaxavg);
    				
    				tv = (TextView) getView().findViewById(R.id.hold);
    				tv.setText(holdText);
    				
    				iv = (ImageView) getView().findViewById(R.id.mode);
    				if( icon_resource != -1 ) {
    					iv.setImageResource(icon_resource);
    					iv.setVisibility(View.VISIBLE);
    				}
    				else
    					iv.setVisibility(View.INVISIBLE);

    				
    				tv = (TextView) getView().findViewById(R.id.unit);
    				tv.setText(units[0]);
    				
    				tv = (TextView) getView().findViewById(R.id.subunit);
    				// The subunit is also blank when the minor display is empty.
    				if(isREL || isMinMax || minor_display.length() == 0 )
    					tv.setText("");
    				else
	    				tv.setText(units[3]);
					
    				// Looked up once and used in both branches of the NCV test.
    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);
    				
    				// NCV readings have no numeric value to scale, so the bar is hidden for
    				// measurement 45.
    				if( measurement != 45){
	    				// show meter bar
	    				double percentage = 1;
	    				try {
	    					percentage = Double.parseDouble(display1) / range;
	    				} catch (Exception ex){}
	    				// Negative readings give the same bar as positive ones.
	    				if( percentage < 0 ) percentage = -percentage;
	    				bv.percentage = percentage;
	    				bv.invalidate();
	    				bv.setVisibility(View.VISIBLE);
    				}
    				else
    				{
    					bv.setVisibility(View.INVISIBLE);    					
    				}

    				// Unlike the VC880, labels here always use "%.0f", which rounds half up: range
    				// 6 gives "2", "3", "5", "6".
    				tv = (TextView) getView().findViewById(R.id.range2);
    				tv.setText(String.format("%.0f", range*0.25));
    				
    				tv = (TextView) getView().findViewById(R.id.range3);
    				tv.setText(String.format("%.0f", range*0.5));
    				
    				tv = (TextView) getView().findViewById(R.id.range4);
    				tv.setText(String.format("%.0f", range*0.75));
    				
    				tv = (TextView) getView().findViewById(R.id.range5);
    				tv.setText(String.format("%d", range));
    				
    					//   Manual
    				if(( s[4] & 4) != 0 )  // MANUAL
    				{
    					tv = (TextView) getView().findViewById(R.id.auto);
    					tv.setText("Manual");
    				}
    				else
    				{
    					tv = (TextView) getView().findViewById(R.id.auto);
    					tv.setText("Auto");
    				}
						
    					// show NCV codes here
					if( measurement == 45){

						tv = (TextView) getView().findViewById(R.id.display1);
						tv.setText("");

						// The limit -1 keeps trailing empty strings, so every dash counts as one
						// bar: "--L", "L--" and "--" all give 2.
						int arrowBars = display1.split("-", -1).length-1;
						// Each arrow is set on or off every time, so no arrow keeps the state of
						// an earlier reading.
						ImageView iv1;

						// The arrows fill from arrow1 up: 3 dashes light arrow1 to arrow3 and turn
						// arrow4 off; no dashes turn all four off.
						if( arrowBars > 3 ){
							iv1 = (ImageView) getView().findViewById(R.id.arrow4);
							iv1.setImageResource(R.drawable.ncv_on);
						} else {
							iv1 = (ImageView) getView().findViewById(R.id.arrow4);
							iv1.setImageResource(R.drawable.ncv_off);
						}
						if( arrowBars > 2 ) {
							iv1 = (ImageView) getView().findViewById(R.id.arrow3);
							iv1.setImageResource(R.drawable.ncv_on);
						} else {
							iv1 = (ImageView) getView().findViewById(R.id.arrow3);
							iv1.setImageResource(R.drawable.ncv_off);
						}
						if( arrowBars > 1 ) {
							iv1 = (ImageView) getView().findViewById(R.id.arrow2);
							iv1.setImageResource(R.drawable.ncv_on);
						} else {
							iv1 = (ImageView) getView().findViewById(R.id.arrow2);
							iv1.setImageResource(R.drawable.ncv_off);
						}
						if( arrowBars > 0 ) {
							iv1 = (ImageView) getView().findViewById(R.id.arrow1);
							iv1.setImageResource(R.drawable.ncv_on);
						} else {
							iv1 = (ImageView) getView().findViewById(R.id.arrow1);
							iv1.setImageResource(R.drawable.ncv_off);
						}

						// Arrows are made visible after their images are set; outside NCV mode the
						// else branch hides them again.
						iv1 = (ImageView) getView().findViewById(R.id.arrow1);
						iv1.setVisibility(View.VISIBLE);
						iv1 = (ImageView) getView().findViewById(R.id.arrow2);
						iv1.setVisibility(View.VISIBLE);
						iv1 = (ImageView) getView().findViewById(R.id.arrow3);
						iv1.setVisibility(View.VISIBLE);
						iv1 = (ImageView) getView().findViewById(R.id.arrow4);
						iv1.setVisibility(View.VISIBLE);

						// The bar and range area make no sense for NCV and are hidden together
						// with the auto label.
						View v = getView().findViewById(R.id.valuebar);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.auto);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.range1);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.range2);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.range3);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.range4);
						v.setVisibility(View.INVISIBLE);

						v = getView().findViewById(R.id.range5);
						v.setVisibility(View.INVISIBLE);

						} else {
							// Outside NCV mode the arrows are hidden and each view that NCV mode
							// hid is shown again, so leaving NCV restores the normal layout.
							ImageView iv1 = (ImageView) getView().findViewById(R.id.arrow1);
							iv1.setVisibility(View.INVISIBLE);
							iv1 = (ImageView) getView().findViewById(R.id.arrow2);
							iv1.setVisibility(View.INVISIBLE);
							iv1 = (ImageView) getView().findViewById(R.id.arrow3);
							iv1.setVisibility(View.INVISIBLE);
							iv1 = (ImageView) getView().findViewById(R.id.arrow4);
							iv1.setVisibility(View.INVISIBLE);

							// The bar was already made visible above for measurements other than
							// 45; it is shown again here with the rest of the group.
							getView().findViewById(R.id.valuebar).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.auto).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.range1).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.range2).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.range3).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.range4).setVisibility(View.VISIBLE);

							getView().findViewById(R.id.range5).setVisibility(View.VISIBLE);


					}

    				// Range Button Settings
    				Button btn = (Button) getView().findViewById(R.id.selectButton);
    				// Default record background, replaced by at most one of the disjoint tests
    				// below.
    				btn.setBackgroundResource(R.drawable.gen_btn_record);

					// NCV has its own select-button image.
					if ( measurement == 45){
						btn.setBackgroundResource(R.drawable.sel_595_ncv);
					}	
    				// AC V on this model covers 5-6 and 51-52, not the 3-4 used on the VC880 and
    				// VC890.
    				if(( (measurement >= 5 ) && (measurement <= 6)) || ((measurement >= 51 ) && (measurement <= 52)) )  // AC V
    					btn.setBackgroundResource(R.drawable.sel_595_ac_v);
    		
    				// Impedance also covers 40-42 on this model.
    				if((( measurement >= 33 ) && ( measurement <= 35 )) || ((measurement >= 40 ) && (measurement <= 42)) 
							|| ((measurement >= 15 ) && ( measurement <= 16)))
    					btn.setBackgroundResource(R.drawable.sel_595_impedance);
    				if(( measurement >= 24 ) && ( measurement <= 29 ))
    					btn.setBackgroundResource(R.drawable.sel_595_cap);
    				if(( measurement >= 36 ) && ( measurement <= 37 ))
    					btn.setBackgroundResource(R.drawable.sel_595_temperature);
    				// AC and DC current each have a single button here instead of the three
    				// current buttons of the VC880 and VC890.
    				if( (measurement >= 53) && (measurement <= 54))
    					btn.setBackgroundResource(R.drawable.sel_595_ac_a);
    				if(( measurement >= 18 ) && ( measurement <= 23 ))
		    			btn.setBackgroundResource(R.drawable.sel_595_dc_a);
    				
    				// The VC595 block ends without touching the truerms or diode views.
    				break;

				}
	            	
				case VC870:
				{
					
					// VC870 block: the sign of each display comes from a status bit rather than
					// from the string.
					String display1 = b.getString("display1");
					String minor_display1 = b.getString("display2");
					// Status bytes giving sign, overload, REL, MIN/MAX, auto power off, warning,
					// hold and manual flags.
					byte[] s = b.getByteArray("status");
					String deltaSign = "";
					String holdText = "";
					String minmaxavgText = "";
					
					int icon_resource = -1;
					
					// RIGHT SUPER
					if( (s[0] & 4) != 0 )
						display1 = "-" + display1;
					// LOWER SUPER
					if( (s[0] & 8) != 0 )
						minor_display1 = "-" + minor_display1;
					// Overload is applied after the sign, so "OL" replaces "-value" completely:
					// s[0] = 0x05 first gives "-1.23", then "OL".
					if( ( (s[0] & 1) != 0) || ((s[2] & 4) != 0) || ((s[4] & 4) != 0) )
					{ // over load
						display1 = "OL";
					}
					// Bit 4 of s[2] overloads both displays, because it also appears in the
					// display1 test above.
					if( ((s[2] & 8) != 0) || ((s[2] & 4) != 0)  ) // 8 = right minor over load 4 = right over load
					{
						
						minor_display1 = "OL";
					}
					// CENTER SUPER
					if( (s[1] & 1) != 0 ) {
						deltaSign = "\u2206";
						isREL = true;
					}		
					// This model has no AVG bit; only MIN and MAX set the text, MAX last.
					if( (s[1] & 4) != 0 ) {
						minmaxavgText = "MIN"; //MIN for 0x4
						isMinMax = true;
					}
					if( (s[1] & 8) != 0 ) {
						minmaxavgText = "MAX"; //MAX for 0x8
						isMinMax = true;
					}

			
//				    Auto Power Off
					ImageView iv = (ImageView) getView().findViewById(R.id.batt);
					// The batt view is used as an auto-power-off indicator driven by bit 2 of
					// s[0].
					if(( s[0] & 2) != 0 )  
						iv.setVisibility(View.VISIBLE);
					else
						iv.setVisibility(View.INVISIBLE);
					
		    	    // Warning
		    		TextView tv4 = (TextView) getView().findViewById(R.id.warning);
		    		// HV warning is bit 2 of s[3] on this model.
		    		if(( s[3] & 2) != 0 )  
		    			tv4.setVisibility(View.VISIBLE);
		    		else
		    			tv4.setVisibility(View.INVISIBLE);
		    			
					// Hold is bit 1 of s[2], as on the VC880 and VC890.
					if(( s[2] & 1) != 0 ) // HOLD
						holdText = "H";

					// && binds tighter than ||, so the unbracketed 48-50 test still works as one
					// range added to the ac cases.
					if( ( measurement == 38) || ((measurement >= 3 ) && (measurement <= 4)) ||
							( (measurement >= 9 ) && (measurement <= 14)) || (measurement >= 48 ) && (measurement <= 50) )
						icon_resource = R.drawable.ac;
											                            
					if(( measurement == 39 ) || ((measurement >= 5 ) && (measurement <= 8)) ||
							( (measurement >= 18 ) && (measurement <= 23)) )
							icon_resource = R.drawable.dc;
					                            
					if(( measurement >= 1 ) && (measurement <= 2) )
						icon_resource = R.drawable.ac_dc;

     				// Written after the sign and overload rules have changed display1.
     				tv = (TextView) getView().findViewById(R.id.display1);
    				tv.setText(display1);
    				
    				tv = (TextView) getView().findViewById(R.id.display2);
    				// The delta sign goes in front of the minor display, which the subunit rule
    				// below may blank.
    				tv.setText(deltaSign + minor_display1);
    				
    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
    				tv.setText(minmaxavgText);
    				
    				tv = (TextView) getView().findViewById(R.id.hold);
    				tv.setText(holdText);

    				// The mode icon is hidden when none of the icon tests above matched.
    				iv = (ImageView) getView().findViewById(R.id.mode);
    				
    				if( icon_resource != -1 ) {
    					iv.setImageResource(icon_resource);
    					iv.setVisibility(View.VISIBLE);
    				}
    				else
    					iv.setVisibility(View.INVISIBLE);
					
    				tv = (TextView) getView().findViewById(R.id.unit);
    				tv.setText(units[0]);
    				
    				tv = (TextView) getView().findViewById(R.id.subunit);
					// For 46 and 48-50 the fourth unit part is shown. In other cases the subunit
					// is blank, and without REL or MIN/MAX the minor display is blanked too, so it
					// shows only in those modes.
					if( (measurement == 46) || (measurement == 48) || (measurement == 49) || (measurement == 50) )
						tv.setText(units[3]);
					else{
						if(isREL || isMinMax)
							tv.setText("");
						else {
							tv.setText("");
							tv = (TextView) getView().findViewById(R.id.display2);
							tv.setText("");
						}
					}

    				// show meter bar
    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);
    				// Same numeric fallback as VC880: "OL" or any non-number leaves a full bar.
    				double percentage = 1;
    				try {
    					percentage = Double.parseDouble(display1) / range;
    				} catch (Exception ex){}
    				if( percentage < 0 ) percentage = -percentage;
    				bv.percentage = percentage;
    				bv.invalidate();
    				bv.setVisibility(View.VISIBLE);
    						    				
    				// Set up meter bar values
    				String format = "%.0f";
    				
    				// Same label rule as VC880: one decimal place below range 10, whole numbers
    				// otherwise, "%d" for the last label.
    				if( range < 10 ) format = "%.1f";
    				tv = (TextView) getView().findViewById(R.id.range2);
    				tv.setText(String.format(format, range*0.25));
    				
    				tv = (TextView) getView().findViewById(R.id.range3);
    				tv.setText(String.format(format, range*0.5));
    				
    				tv = (TextView) getView().findViewById(R.id.range4);
    				tv.setText(String.format(format, range*0.75));
    				
    				tv = (TextView) getView().findViewById(R.id.range5);
    				tv.setText(String.format("%d", range));

    				//   Manual
    				if(( s[2] & 2) != 0 )  // MANUAL
    				{
    					tv = (TextView) getView().findViewById(R.id.auto);
    					tv.setText("Manual");
    				}
    				else
    				{
    					tv4 = (TextView) getView().findViewById(R.id.auto);
    					tv4.setText("Auto");
    				}
					
    				// True RMS here also covers measurement 50, one of the extra ac cases added
    				// above.
    				tv4 = (TextView) getView().findViewById(R.id.truerms);
    				if(((measurement >= 9) && (measurement <=14)) || 
    						((measurement >= 3) && (measurement <=4)) ||
    						(measurement == 50))
    					tv4.setVisibility(View.VISIBLE);
    				else
    					tv4.setVisibility(View.INVISIBLE);
    				
					
				    //Continuity/Diode show/no show
					iv = (ImageView) getView().findViewById(R.id.diode);
					// Buzzer for 15 and diode for 16 in one view; hidden for anything else.
					if( measurement == 15 ){
						
						iv.setImageResource(R.drawable.buzzer);
						iv.setVisibility(View.VISIBLE);
					}
					else if( measurement == 16 ){
						iv.setImageResource(R.drawable.diode);
						iv.setVisibility(View.VISIBLE);
					}
    				else
    					iv.setVisibility(View.INVISIBLE);
					break;
				}
	            	
	            // VC830 falls through to the VC850 block; both read overload from display1's first
	            // character and take the bar from a status byte.
	            case VC850:
	            case VC830:
	            {	
        				// Only display1 is used here; no second display is read for these models.
        				String display1 = b.getString("display1");
        				byte[] s = b.getByteArray("status");
        				String deltaSign = "";
        				String holdText = "";
        				String minmaxavgText = "";
        				int icon_resource = -1;
        				
        				// RIGHT SUPER
        				byte[] text = display1.getBytes();
        				if( text[0] == '?')
        					display1 = "OL";
        	
        				// CENTER SUPER
        				boolean isDelta = false;
        				// REL sets the delta sign, which is shown in the subunit view below, and
        				// hides the bar.
        				if( (s[0] & 4) != 0 ){	//  REL
        					deltaSign = "\u2206";
        					isDelta = true;        					
        				}
        				// MIN is bit 16 and MAX bit 32 of s[1]; MAX is tested last and wins when
        				// both are set.
        				if( (s[1] & 16) != 0 )
        					minmaxavgText = "MIN";
        				if( (s[1] & 32) != 0 )
        					minmaxavgText = "MAX";
//        				    Auto Power Off
        				ImageView iv = (ImageView) getView().findViewById(R.id.batt);
        				// Auto power off is bit 4 of s[3] here.
        				if(( s[3] & 4) != 0 )  // APO
        					iv.setVisibility(View.VISIBLE);
        				else
        					iv.setVisibility(View.INVISIBLE);

        				// Hold is bit 2 of s[0].
        				if(( s[0] & 2) != 0 ) // HOLD
        					holdText = "H";
        		
   					// Same disjoint icon tests as the VC880.
   					if( measurement == 38 ||((measurement >= 3 ) && (measurement <= 4)) ||
   						((measurement >= 9 ) && (measurement <= 14)) )
						icon_resource = R.drawable.ac;
												                            
					if(( measurement == 39 ) ||
						((measurement >= 5 ) && (measurement <= 8)) ||
						( (measurement >= 18 ) && (measurement <= 23)) )
							icon_resource = R.drawable.dc;
						                            
					if(( measurement >= 1 ) && (measurement <= 2) )
						icon_resource = R.drawable.ac_dc;

     				// display1 here may already be "OL" from the '?' test.
     				tv = (TextView) getView().findViewById(R.id.display1);
    				tv.setText(display1);
    							    				
    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
    				tv.setText(minmaxavgText);
    				
    				tv = (TextView) getView().findViewById(R.id.hold);
    				tv.setText(holdText);

    				iv = (ImageView) getView().findViewById(R.id.mode);
    				if( icon_resource != -1 ) {
    					iv.setImageResource(icon_resource);
    					iv.setVisibility(View.VISIBLE);
    				}
    				else
    					iv.setVisibility(View.INVISIBLE);
    				
    				tv = (TextView) getView().findViewById(R.id.unit);
    				// Only the first unit part is used; the subunit slot holds the delta sign
    				// instead.
    				tv.setText(units[0]); 
    				tv = (TextView) getView().findViewById(R.id.subunit);
    				tv.setText(deltaSign);
    				
    				// Looked up once and used in both branches of the test below.
    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);

    				// The bar is hidden for measurement 45, for 24-26 and 30-32, and while REL is
    				// active.
    				if( ( measurement == 45) || ((measurement >= 24 ) && (measurement <= 26 )) ||
    						((measurement >= 30 ) && (measurement <= 32 )) || ( measurement == 45) || isDelta)
    				{
    					bv.setVisibility(View.INVISIBLE);
    				}
    				else
    				{
    					// show meter bar
    					byte sVal = s[4];
    					// The mask clears bit 6; example s[4] = 0x5E (94) leaves 30, drawn as 30 /
    					// 60 = 0.5.
    					sVal &= 0xbf;
    					int i = sVal;
        				// Integer i is divided by 60.0, so the division is floating point and
        				// keeps fractions.
        				bv.percentage = i / 60.0;
        				bv.invalidate();
        				bv.setVisibility(View.VISIBLE);
    				}
    				// Set up meter bar values
    				tv = (TextView) getView().findViewById(R.id.range1);
    				tv.setText("");
    				
    				tv = (TextView) getView().findViewById(R.id.range2);
    				tv.setText("");
    				
    				tv = (TextView) getView().findViewById(R.id.range3);
    				tv.setText("");
    				
    				tv = (TextView) getView().findViewById(R.id.range4);
    				tv.setText("");
    				
    				tv = (TextView) getView().findViewById(R.id.range5);
    				tv.setText("");
    				
    				//   Manual
    				if(( s[0] & 32) != 0 )  // AUTO
    				{
    					tv = (TextView) getView().findViewById(R.id.auto);
    					tv.setText("Auto");
    				}
    				else
    				{   					
    					tv = (TextView) getView().findViewById(R.id.auto);
    					tv.setText("Manual");
    				}
				
    				// Buzzer for 15 and diode for 16; hidden for anything else.
    				iv = (ImageView) getView().findViewById(R.id.diode);
    				if( measurement == 15 ){
   					iv.setImageResource(R.drawable.buzzer);
   					iv.setVisibility(View.VISIBLE);
    				}
   					else if( measurement == 16 ){
   					iv.setImageResource(R.drawable.diode);
   					iv.setVisibility(View.VISIBLE);
    				}
    				else
    					iv.setVisibility(View.INVISIBLE);
				break;
	            }
   					                     
						// BB500 block: the unit comes directly from the bundle's "unit" key rather
						// than from the unit lookup used by the other blocks.
						case BB500:
		            	{
		    				String display1 = b.getString("display1");
		    				String unit = b.getString("unit");
		    				// Status bytes whose bits give overload, REL, battery, HV warning,
		    				// hold and manual flags.
		    				byte[] s = b.getByteArray("status");
		    				String deltaSign = "";
		    				String holdText = "";
		    				String minmaxavgText = "";
		    				
		    				int icon_resource = -1;
		    				
		    				// RIGHT SUPER = MAJOR 1
		    				if( (s[0] & 4) != 0 )
		    					display1 = "OL";
		    	
		    				// Delta SUPER
		    				if( (s[1] & 2) != 0 ) // REL
		    					deltaSign = "\u2206";
		    				
		    				// The batt view follows bit 8 of s[1].
		    				ImageView iv = (ImageView) getView().findViewById(R.id.batt);
		    				if(( s[1] & 8) != 0 )  // APO
		    					iv.setVisibility(View.VISIBLE);
		    				else
		    					iv.setVisibility(View.INVISIBLE);
		    				
		    				// Driven by the same bit as the batt icon above, so the two views
		    				// appear and disappear together.
		    				tv = (TextView) getView().findViewById(R.id.warning);  //  low 550 batt
		    				if(( s[1] & 8) != 0 )  // LOW Battery
		    					tv.setVisibility(View.VISIBLE);
		    				else
		    					tv.setVisibility(View.INVISIBLE);
		    					
		    				// HV warning uses its own image view on this model, driven by bit 2 of
		    				// s[0].
		    				iv = (ImageView) getView().findViewById(R.id.hv);            // High Voltage Warning
		    				if(( s[0] & 2) != 0 ) 
		    					iv.setVisibility(View.VISIBLE);
		    				else
		    					iv.setVisibility(View.INVISIBLE);
			    				
			    			// Hold is bit 1 of s[0].
			    			if(( s[0] & 1) != 0 ) // HOLD
		    					holdText = "H";
	
//		    			    Icons
		    				if( ( measurement == 38) || ((measurement >= 3 ) && (measurement <= 4)) ||
	    							( (measurement >= 9 ) && (measurement <= 14)) || (measurement >= 48 ) && (measurement <= 50) ||
									(measurement == 55) )
		    					icon_resource = R.drawable.ac;
								                            
		    				// The dc test matches none of the ac numbers, which include 48-50 and
		    				// 55 here, so at most one icon is chosen.
		    				if(( measurement == 39 ) ||	((measurement >= 5 ) && (measurement <= 8)) ||
	    							( (measurement >= 18 ) && (measurement <= 23)) )
		    					icon_resource = R.drawable.dc;
	    					                            
		    				if(( measurement >= 1 ) && (measurement <= 2) )
		    					icon_resource = R.drawable.ac_dc;

   							
		    				tv = (TextView) getView().findViewById(R.id.display1);
		    				tv.setText(display1);
		    				
		    				// display2 shows only the delta sign, or is cleared when REL is off.
		    				tv = (TextView) getView().findViewById(R.id.display2); 
		    				tv.setText(deltaSign);
		    				
		    				// minmaxavgText is never changed in this block, so this view is always
		    				// cleared.
		    				tv = (TextView) getView().findViewById(R.id.minmaxavg);
		    				tv.setText(minmaxavgText);
		    				
		    				tv = (TextView) getView().findViewById(R.id.hold);
		    				tv.setText(holdText);

		    				iv = (ImageView) getView().findViewById(R.id.mode);
		    				if( icon_resource != -1 ) {
		    					iv.setImageResource(icon_resource);
		    					iv.setVisibility(View.VISIBLE);
		    				}
		    				else
		    					iv.setVisibility(View.INVISIBLE);

		    				tv = (TextView) getView().findViewById(R.id.unit);
		    				// Uses the bundle unit string instead of units[0].
		    				tv.setText(unit);
		    				
		    				
		    				// show meter bar
		    				BarView bv = (BarView)getView().findViewById(R.id.valuebar);
		    				// Same numeric fallback as the other blocks: a non-number leaves a
		    				// full bar.
		    				double percentage = 1;
		    				try {
		    					percentage = Double.parseDouble(display1) / range;
		    				} catch (Exception ex){}
		    				
		    				// Set up meter bar values
		    				if( percentage < 0 ) percentage = -percentage;
		    				bv.percentage = percentage;
		    				bv.invalidate();
		    				bv.setVisibility(View.VISIBLE);
	
		    				String format = "%.0f";		    				
		    				// Unlike the other blocks the last label also uses this format, so
		    				// range 6 shows "6.0" rather than "6".
		    				if( range < 10 ) format = "%.1f";
		    				
		    				tv = (TextView) getView().findViewById(R.id.range2);
		    				tv.setText(String.format(format, range*0.25));
		    				
		    				tv = (TextView) getView().findViewById(R.id.range3);
		    				tv.setText(String.format(format, range*0.5));
		    				
		    				tv = (TextView) getView().findViewById(R.id.range4);
		    				tv.setText(String.format(format, range*0.75));
		    				
		    				tv = (TextView) getView().findViewById(R.id.range5);
		    				tv.setText(String.format(format, range*1.0));
		    				
		    				//   Manual
		    				if(( s[1] & 4) != 0 )  // MANUAL
		    				{
		    					tv = (TextView) getView().findViewById(R.id.auto);
		    					tv.setText("Manual");
		    				}
		    				else
		    				{
		    					tv = (TextView) getView().findViewById(R.id.auto);
		    					tv.setText("Auto");
		    				}

		    				
		    				Button btn = (Button) getView().findViewById(R.id.selectButton);
		    				// Default background; the later tests can override earlier ones, for
		    				// example 16 sets bb500ohm at the ohm test and is then replaced by
		    				// bb500diode.
		    				btn.setBackgroundResource(R.drawable.gen_btn_record);
		    				
		    				// Range Button Settings
		    				if( ( measurement >= 3 ) && ( measurement <= 4 ))	                            
		    					btn.setBackgroundResource(R.drawable.bb500acv);
		    				if( (( measurement >= 5 ) && ( measurement <= 6 )) || ((measurement >= 1 ) && ( measurement <= 2 ) ))
		    					btn.setBackgroundResource(R.drawable.bb500dcv);
		    				if(( measurement >= 30 ) && ( measurement <= 32))
		    					btn.setBackgroundResource(R.drawable.bb500frequency);
		    				if((( measurement >= 33 ) && ( measurement <= 35)) || ((measurement >= 15 ) && ( measurement <= 16)))
		    					btn.setBackgroundResource(R.drawable.bb500ohm);
		    				if(( measurement >= 24 ) && ( measurement <= 29 ))
		    					btn.setBackgroundResource(R.drawable.bb500cap);
		    				// Measurements 20 and 39 both give the DC mA button.
		    				if(( measurement == 20 ) || ( measurement == 39)){ 	// both dc ma
		    					btn.setBackgroundResource(R.drawable.bb500dcma);
		    				}
		    				if(( measurement == 11 ) || ( measurement == 14)) {
		    					btn.setBackgroundResource(R.drawable.bb500acma);
		    				}
		    				if(measurement == 16){
		    					btn.setBackgroundResource(R.drawable.bb500diode);
		    				}
		    				if(measurement == 7){
		    					btn.setBackgroundResource(R.drawable.bb500dcmv);
		    				}
		    				if(measurement == 55){
		    					btn.setBackgroundResource(R.drawable.bb500acmv);
		    				}
		    				// Measurement 15 ends on the short-circuit image, replacing the ohm
		    				// image set above for 15-16.
		    				if(measurement == 15){
		    					btn.setBackgroundResource(R.drawable.bb500shortcircuit);
		    				}
		    				
		    				break;
		            	}

						// Unknown or unlisted models keep only the display and unit fields written
						// before the switch.
						default:
							break;
	            }
				
            }
        }
    };
    
    /**
     * Convenience form used from the receiver once a view exists.
     */
    void showRecordingStatus() {
    	showRecordingStatus( null );
    }
    
    /**
     * v lets a caller supply the view before getView() is set; null means use getView().
     */
    void showRecordingStatus(View v){

    	// Casts the host to DataActivity, whose isRecording flag decides the label.
    	DataActivity act = (DataActivity)getActivity();
		VCBLEApplication app = (VCBLEApplication)act.getApplication();
    	// recordText must exist in the layout that was passed in or returned by getView().
    	TextView tv = (TextView) (v == null?getView(): v).findViewById(R.id.recordText); 
    	// With no model known the label asks the user to connect; otherwise it shows Stop while
    	// recording and Record when idle.
    	if( app.model == VCBLEApplication.Model.Unknown )
    		tv.setText(app.getString("Connect DMM"));
    	else
	    	if (act.isRecording)
	    		tv.setText(app.getString("Stop"));
	    	else
	    		tv.setText(app.getString("Record"));
    }
    
    /**
     * Called from onCreateView with the new view and from the receiver with null; it updates the
     * record label first, then the export label.
     */
    public void setLanguage(View v){
    	showRecordingStatus(v);

    	VCBLEApplication app = (VCBLEApplication)getActivity().getApplication();
    	// The lookup goes through the application's findViewById with the view passed in, which
    	// may be null, and the activity.
    	TextView tv = (TextView)app.findViewById(R.id.exportText, v, getActivity());
		// The export label text comes from the application's getString for "Export", like the
		// record labels.
		tv.setText(app.getString("Export"));
    }
}
