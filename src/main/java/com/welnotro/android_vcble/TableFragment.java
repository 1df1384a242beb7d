/*
 * Shows a multimeter's recorded readings as a scrolling table, alongside a live reading, the meter
 * model, the current period and a record/stop label. onCreateView builds a list adapter over the
 * host activity's value array and fills the header views. A local broadcast receiver is registered
 * in onCreate and removed in onDestroy; as notifications arrive, it refreshes the table, the live
 * value, the recording label and the translated captions. The code assumes the host is a
 * DataActivity and the application a VCBLEApplication, and casts to both throughout. setLanguage
 * and showRecordingStatus accept a view argument because getView is still null while onCreateView
 * runs.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TableFragment extends Fragment {
    private ArrayAdapter<HashMap<String, String>> adapter;
    /**
     * Chooses the page-indicator image and is re-read from the arguments on every onCreateView.
     */
    boolean hasLiveFragment = false;

    /**
     * The flag goes into the argument bundle rather than a field because the framework keeps
     * arguments, not fields, when it re-creates a fragment.
     */
    public static Fragment newInstance(boolean hasLive) {
        TableFragment fragment = new TableFragment();
        Bundle args = new Bundle();
        args.putBoolean("hasLive", hasLive);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Requires the fragment to have been given arguments, as newInstance does, since the flag
        // is read from the bundle.
        hasLiveFragment = getArguments().getBoolean("hasLive");

        View view = inflater.inflate(R.layout.fragment_table, container, false);

        ImageView iv = (ImageView) view.findViewById(R.id.dots);
        // Shows three dots when a live page exists and the two-dot image otherwise.
        if (hasLiveFragment) {
        	iv.setImageResource(R.drawable.dot_3);
        } else {
        	iv.setImageResource(R.drawable.dot_2_2);
        }
        
        ListView listview = (ListView) view.findViewById(R.id.devicesView);
        DataActivity activity = (DataActivity) getActivity();

        // The adapter wraps the data processor's valueArray directly, so rows added there appear
        // only once the receiver calls notifyDataSetChanged. The default target is the row's value
        // TextView, but getView overwrites every column itself.
        adapter = new ArrayAdapter<HashMap<String, String>>(
            getActivity(),
            R.layout.data_table_row,
            R.id.value,
            activity.dp.valueArray){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Each row map must hold display1, measurement, range and time as strings:
                    // measurement and range are parsed as ints and time as seconds.
                    String display1 = getItem(position).get("display1");
                    int measurement = Integer.parseInt(getItem(position).get("measurement"));
                    int range = Integer.parseInt(getItem(position).get("range"));
                    VCBLEApplication app = ((VCBLEApplication) getActivity().getApplication());
                    // getDisplayUnit is split on ';'. The first part fills the unit column and the
                    // second the function column, so the string must contain a semicolon for
                    // units[1] to exist.
                    String[] units = app.getDisplayUnit(measurement).split(";");
                    double time1 = Double.parseDouble(getItem(position).get("time"));
                    GregorianCalendar c = new GregorianCalendar();
                    // The cast applies before the multiplication, so fractional seconds are
                    // dropped: 12.75 becomes 12, which becomes 12000 ms. The result is then shown
                    // as HH:mm:ss in the device's default time zone.
                    c.setTimeInMillis((long) time1 * 1000);
                    String thisPeriod = String.format("%02d:%02d:%02d",
                            c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE),
                            c.get(Calendar.SECOND));
                    DataActivity act = (DataActivity) getActivity();
                    display1 = act.trimmedString(display1);
                    TextView tv = (TextView) v.findViewById(R.id.value);
                    tv.setText(display1);
                    TextView tv1 = (TextView) v.findViewById(R.id.time);
                    tv1.setText(thisPeriod);
                    TextView tv2 = (TextView) v.findViewById(R.id.range);
                    tv2.setText("" + range);
                    TextView tv3 = (TextView) v.findViewById(R.id.func);
                    tv3.setText(units[1]);
                    TextView tv4 = (TextView) v.findViewById(R.id.unit);
                    tv4.setText(units[0]);
                    return v;
                }
            };
        listview.setAdapter(adapter);

        VCBLEApplication app = ((VCBLEApplication) getActivity().getApplication());
        TextView tv = (TextView) view.findViewById(R.id.dmmModel);
        // Models without a case here, such as Unknown, VC850or830 and BB500, get an empty label.
        switch (app.model) {
            case VC880:
                tv.setText("DMM: VC880");
                break;
            case VC890:
                tv.setText("DMM: VC890");
                break;
            case VC595:
                tv.setText("DMM: VC595");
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
            default:
                tv.setText("");
        }
        
        String period = activity.getCurrentRange(); 

        TextView tv1 = (TextView) view.findViewById(R.id.period);
        tv1.setText(period);
        
        View filterTab = view.findViewById(R.id.filterTab);
        // A downward swipe on the filter tab opens the filter screen.
        View.OnTouchListener listener = new View.OnTouchListener() {
            float startY = 0;
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                final int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    // Move, cancel and outside events are still consumed so the gesture keeps
                    // reaching this listener. Only actions not listed return false.
                    case MotionEvent.ACTION_MOVE: 
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (event.getY() - startY > 40) {
                            DataActivity act = (DataActivity) getActivity();
                            act.goFilter();
                        }
                        break;
                    default:
                        consumed = false;
                }
                return consumed;
            }       
        };
        filterTab.setOnTouchListener(listener);

        // Sets the initial record label; it is never "Stop" here, but setLanguage just below
        // recomputes it from the recording state.
        tv = (TextView) view.findViewById(R.id.recordText);
        if (app.model == VCBLEApplication.Model.Unknown) {
        	tv.setText(app.getString("Connect DMM"));
        } else {
	        tv.setText(app.getString("Record"));
        }
        // Passes the local view because getView returns null until onCreateView has returned.
        setLanguage(view);
        return view;
    }


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // All four actions go to one receiver. Because registration happens in onCreate,
        // notifications can arrive while no view exists, which the receiver checks for.
        IntentFilter f = new IntentFilter("dataProcessorChangedNotification");
        f.addAction("newLiveDataNotification");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, f);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("validServicesChangedNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("languageChangeNotification"));
    }

    @Override
    public void onDestroy() {
        // Unregistering the single receiver instance removes all three registrations.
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
            String action = intent.getAction();
            if (action.equals("validServicesChangedNotification")) {
                showRecordingStatus();
            }
            if (action.equals("languageChangeNotification")) {
            	setLanguage(getView());
            }
            // Refreshes the rows and scrolls to the last one so the newest reading stays visible,
            // then updates the period label and record label.
            if (action.equals("dataProcessorChangedNotification")) {
                adapter.notifyDataSetChanged();
                ListView listview = (ListView) getView().findViewById(R.id.devicesView);
                listview.smoothScrollToPosition(adapter.getCount() - 1);

                DataActivity act = (DataActivity) getActivity();
                String period = act.getCurrentRange(); 

                TextView tv1 = (TextView) getView().findViewById(R.id.period);
                tv1.setText(period);
                showRecordingStatus();
            }
            if (action.equals("newLiveDataNotification")) {
                Bundle extras = intent.getExtras();

                // Each model case re-reads this value; for a model not listed, the string is shown
                // without any overload check.
                String display1 = extras.getString("display1");
                int DMMMode = extras.getInt("DMMMode");
                int DMMRange = extras.getInt("DMMRange");

                VCBLEApplication app = (VCBLEApplication) getActivity().getApplication();
                int measurement = app.getMeasurementType(DMMMode, DMMRange, app.model);
                app.getMeasurementRange(DMMMode, DMMRange, app.model);

                byte[] status = extras.getByteArray("status");

                // Status bits (or a leading '?') mark an overload reading.
                switch (app.model) {
                    case VC880:
                        {
                            display1 = extras.getString("display1");
                            // VC880 and VC890 flag overload with bit value 4 of status byte 2.
                            if ((status[2] & 4) != 0) display1 = "OL";
                            break;
                        }
                    case VC890:
                        {
                            display1 = extras.getString("display1");
                            if ((status[2] & 4) != 0) display1 = "OL";
                            break;
                        }
                    case VC595:
                        {
                            display1 = extras.getString("display1");
                            // VC595 uses the same bit value 4, but in status byte 0.
                            if ((status[0] & 4) != 0) display1 = "OL";
                            break;
                        }
                    case VC870:
                        {
                            display1 = extras.getString("display1");
                            // VC870 marks a negative reading with bit value 4 of byte 0 and gets a
                            // leading minus. The overload test runs afterwards, so "OL" replaces
                            // the signed value. Overload is set by bit value 1 of byte 0, or bit
                            // value 4 of byte 2 or of byte 4.
                            if ((status[0] & 4) != 0) display1 = "-" + display1;
                            if (((status[0] & 1) != 0) || ((status[2] & 4) != 0) || ((status[4] & 4) != 0)) display1 = "OL";
                            break;
                        }
                    case VC850:
                    case VC830:
                    case VC850or830:
                        {
                            display1 = extras.getString("display1");
                            // These models have no status check; a leading '?' in the display
                            // string marks overload instead.
                            if (display1.getBytes()[0] == '?') display1 = "OL";
                            break;
                        }
                    case BB500:
                        {
                            display1 = extras.getString("display1");
                            // BB500 flags overload with bit value 4 of status byte 0.
                            if ((status[0] & 4) != 0) display1 = "OL";
                            break;
                        }
                }

                // Measurement type 45 blanks the live value instead of showing a number and unit.
                if (measurement == 45) {
                    TextView tv = (TextView) getView().findViewById(R.id.dmmValue);
                    tv.setText("");
                } else {
                    String unit[] = app.getDisplayUnit(measurement).split(";");

                    DataActivity act = (DataActivity) getActivity();
                    String trimmedDisplay1 = act.trimmedString(display1);

                    TextView tv = (TextView) getView().findViewById(R.id.dmmValue);
                    // BB500 shows the untrimmed string, adding "DC" for modes 0 and 3 and "AC" for
                    // modes 1 and 2; for example, mode 1 with "1.234" and unit V gives "1.234 V
                    // AC". Other models show the trimmed string with the unit only.
                    if (app.model == VCBLEApplication.Model.BB500) {
                        if (DMMMode == 0 || DMMMode == 3) {
                            tv.setText(display1 + " " + unit[0] + " DC");
                        } else if (DMMMode == 1 || DMMMode == 2) {
                            tv.setText(display1 + " " + unit[0] + " AC");
                        } else {
                            tv.setText(display1 + " " + unit[0]);
                        }
                    } else {
                        tv.setText(trimmedDisplay1 + " " + unit[0]);
                    }
                }

            }
        }
    };


    /**
     * Called from the receiver, where getView is already available.
     */
    void showRecordingStatus() {
        showRecordingStatus(null);
    }

    /**
     * A non-null v lets callers inside onCreateView supply the freshly inflated view; null falls
     * back to getView. The label reads "Connect DMM" while the model is Unknown, "Stop" while the
     * activity is recording, and "Record" otherwise.
     */
    void showRecordingStatus(View v) {
        DataActivity act = (DataActivity) getActivity();
        VCBLEApplication app = (VCBLEApplication) act.getApplication();
        TextView tv = (TextView) (v == null ? getView() : v).findViewById(R.id.recordText);
        if (app.model == VCBLEApplication.Model.Unknown) {
        	tv.setText(app.getString("Connect DMM"));
        } else {
	        if (act.isRecording)
        		tv.setText(app.getString("Stop"));
	        else
    	    	tv.setText(app.getString("Record"));
        }
    }

    /**
     * Re-labels the captions and buttons with the application's translated strings. Each lookup
     * passes the root view and the activity to the application's findViewById, so this works on a
     * view not yet attached.
     */
    public void setLanguage(View v) {
		showRecordingStatus(v);
		
		VCBLEApplication app = (VCBLEApplication) getActivity().getApplication();
		TextView tv;

		tv = (TextView) app.findViewById(R.id.exportText, v, getActivity());
		tv.setText(app.getString("Export"));
		
		tv = (TextView) app.findViewById(R.id.time, v, getActivity());
		tv.setText(app.getString("Time"));

		tv = (TextView) app.findViewById(R.id.func, v, getActivity());
		tv.setText(app.getString("Func"));

		tv = (TextView) app.findViewById(R.id.value, v, getActivity());
		tv.setText(app.getString("Value"));

		tv = (TextView) app.findViewById(R.id.unit, v, getActivity());
		tv.setText(app.getString("Unit"));

		tv = (TextView) app.findViewById(R.id.range, v, getActivity());
		tv.setText(app.getString("Range"));

		DataActivity act = (DataActivity) getActivity();
		// The period label is not translated but refreshed from the activity's current range.
		String period = act.getCurrentRange(); 
	    tv = (TextView) app.findViewById(R.id.period, v, getActivity());
	    tv.setText(period);
	    
	    tv = (TextView) app.findViewById(R.id.infoButton, v, getActivity());
	    tv.setText(app.getString("Data Info"));
    }
}
