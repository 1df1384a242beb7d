/*
 * Shows a device settings screen that relabels itself in the current language, displays a device
 * date and time received by broadcast, and lets the user pick and send an auto power off option.
 * It also lets the user compose a date and time in a dialog and send that. The field apoValue
 * carries the chosen option from the three option handlers to updateAPO and setupClick. The field
 * time holds seconds since the epoch and is shared by the dialog setup, the three picker listeners
 * and the OK handler. Outgoing packets go through the application object's writeData.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Setting500Activity extends Activity {
    
    /**
     * Handles both local broadcasts registered in onCreate; a language change relabels the screen,
     * and a time notification carries a long "time" extra in seconds, which showTime multiplies by
     * 1000.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(action.equals("languageChangeNotification")) {
                setLanguage(null);
            }
            
            if(action.equals("receivedTimeDataNotification")) {
                long time = intent.getExtras().getLong("time");
                showTime(time);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_500_setting);
        
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes every registration of that receiver, so both stop together.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("languageChangeNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("receivedTimeDataNotification"));
        
        setLanguage(null);
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
    
    public void settingClick(View v) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }
    
    /**
     * Sets the four static labels from the application's lookup by their English key; it is called
     * with null both at creation and on each language change broadcast.
     */
    public void setLanguage(View v){
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        
        TextView tv = (TextView)vcble.findViewById(R.id.deviceTime,v,this);
        tv.setText(vcble.getString("Device Date / Time:"));
        
        tv = (TextView)vcble.findViewById(R.id.autoPowerOff,v,this);
        tv.setText(vcble.getString("Auto Power Off:"));
        
        tv = (TextView)vcble.findViewById(R.id.setupDate,v,this);
        tv.setText(vcble.getString("SETUP DATE"));
        
        tv = (TextView)vcble.findViewById(R.id.setup,v,this);
        tv.setText(vcble.getString("SETUP"));
    }
    
    /**
     * Flips the option panel and the hide button together; any panel state other than INVISIBLE,
     * including GONE, takes the hiding branch.
     */
    public void toggleClick(View v) {
        View view = findViewById(R.id.apo);
        if (view.getVisibility()==View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.hideButton).setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.INVISIBLE);
            findViewById(R.id.hideButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Index of the chosen power off option, 0, 1 or 2, set only by the three option handlers below
     * and read by updateAPO and setupClick.
     */
    int apoValue = 0; // 15 min apo
    public void updateAPO() {
        TextView tv = (TextView)findViewById(R.id.poweroff);
        // Any value outside 0 to 2 keeps this default label.
        String text = "15 mins";
        switch (apoValue) {
        case 0:
            text = "15 mins";
            break;
        case 1:
            text = "30 mins";
            break;
        case 2:
            text = "Off";
            break;
        }
        tv.setText(text);
    }
    
    /**
     * Each option handler stores its index, refreshes the label, then toggles the panel, which
     * closes it when it was open.
     */
    public void apo15Click(View v) {
        apoValue = 0;
        updateAPO();
        toggleClick(v);
    }
    
    public void apo30Click(View v) {
        apoValue = 1;
        updateAPO();
        toggleClick(v);
    }
    
    public void apoOffClick(View v) {
        apoValue = 2;
        updateAPO();
        toggleClick(v);
    }
    
    /**
     * Sends the packet for the stored option, passing the same array to writeData twice in a row;
     * an apoValue outside 0 to 2 sends nothing.
     */
    public void setupClick(View v) {
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        byte[] data = null;
        switch (apoValue) {
        case 0:
            data = new byte[] { (byte)0xAB, (byte)0xCD, 0x04, (byte)0x54, (byte)0x30, 0x02, (byte)0x00 };
            vcble.writeData(data);
            vcble.writeData(data);
            break;
        case 1:
            data = new byte[] { (byte)0xAB, (byte)0xCD, 0x04, (byte)0x54, (byte)0x31, 0x02, (byte)0x01 };
            vcble.writeData(data);
            vcble.writeData(data);
            break;
        case 2:
            data = new byte[] { (byte)0xAB, (byte)0xCD, 0x04, (byte)0x54, (byte)0x32, 0x02, (byte)0x02 };
            vcble.writeData(data);
            vcble.writeData(data);
            break;
        }
    }
    
    public void hideClick(View v) {
        toggleClick(v);
    }
    
    /**
     * Takes seconds since the epoch and shows them in the device's default time zone; for example
     * t = 0 in a UTC zone shows 01-01-1970 and 00:00:00, with +1 because Calendar.MONTH is
     * zero-based.
     */
    void showTime(final long t) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(1000*t);
        
        TextView tv = (TextView) findViewById(R.id.date);
        String text = String.format("%02d-%02d-%2d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
        tv.setText(text);
        
        text = String.format("%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        tv = (TextView) findViewById(R.id.time);
        tv.setText(text);
    }
    
    /**
     * Opens a dialog of time, date and seconds pickers set to now; picker changes update the time
     * field, and OK turns that value into a packet.
     */
    public void dateClick(View v) {
      android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
      
      VCBLEApplication vcble = (VCBLEApplication)getApplication();
      alertDialogBuilder.setTitle(vcble.getString("Set Time:"));
      alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog,int which) {
          GregorianCalendar cal = new GregorianCalendar();
          cal.setTimeInMillis(time*1000);
          
          int year = cal.get(Calendar.YEAR);
          int month = cal.get(Calendar.MONTH)+1;
          int day = cal.get(Calendar.DAY_OF_MONTH);
          int hour = cal.get(Calendar.HOUR_OF_DAY);
          int minute = cal.get(Calendar.MINUTE);
          int second = cal.get(Calendar.SECOND);
          
          String text = String.format("%02d-%02d-%2d %02d:%02d:%02d", day,month,year,hour,minute,second);
          Log.i("Time", "Selected time is " + text);
          showTime(time);
          
          VCBLEApplication vcble = (VCBLEApplication)getApplication();
   
          byte[] data = new byte[] { (byte)0xAB, (byte)0xCD, 10, (byte)0x62, (byte)0x01, (byte)0xCC,
                  (byte)0x01, (byte)0xCC, (byte)0x01, (byte)0xCC, 0x01,
                  0x01, (byte)0xCC };
          
          // Writes the date fields over the template from index 4 on; the year is split into two
          // bytes, so 2024 gives 20 and 24, and month is already one-based here.
          data[4] = (byte)(year / 100);
          data[5] = (byte)(year % 100);
          data[6] = (byte)month;
          data[7] = (byte)day;
          data[8] = (byte)hour;
          data[9] = (byte)minute;
          data[10] = (byte)second;
          
          // Adds indexes 2 to 10 to the starting value, then stores the total as a high and a low
          // byte; for 2024-03-15 12:30:45 the total is 376 + 257 = 633, giving 2 and 121. Each
          // summed byte is below 128 for such dates, so sign extension does not change the total.
          int checksum = 256+120;
          for (int i=2;i<11;i++)
              checksum += data[i];
          
          data[11] = (byte)(checksum / 256);
          data[12] = (byte)(checksum % 256);
          
          Log.i("Time setup", "Data: " + data[4] + " " + data[5] + " " + data[6] + 
                  " " + data[7] + " " + data[8] + " " + data[9] +
                  " " + data[10] + " " + data[11] + " " + data[12] + " ");

          // The packet is passed to writeData twice, as in setupClick.
          vcble.writeData(data);
          vcble.writeData(data);
        }
      });

      alertDialogBuilder.setNegativeButton("Cancel", null);
      
      LayoutInflater inflater = getLayoutInflater();
      View dialogLayout = inflater.inflate(R.layout.dialog_time, null);
      alertDialogBuilder.setView(dialogLayout);
      
      AlertDialog alertDialog = alertDialogBuilder.show();
      
      GregorianCalendar cal = new GregorianCalendar();
      TimePicker tp = (TimePicker)alertDialog.findViewById(R.id.timePicker);
      tp.setOnTimeChangedListener(timePickerListener);
      tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
      tp.setCurrentMinute(cal.get(Calendar.MINUTE));
      tp.setIs24HourView(true);
      
      DatePicker dp = (DatePicker)alertDialog.findViewById(R.id.datePicker);
      dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), datePickerListener);
      
      NumberPicker np = (NumberPicker)alertDialog.findViewById(R.id.numberPicker);
      np.setMinValue(0);
      np.setMaxValue(59);
      np.setValue(cal.get(Calendar.SECOND));
      np.setOnValueChangedListener(numberPickerListener);
      
      // Set last, so the stored value is this snapshot even if a setup call above fired a listener
      // that wrote time from an earlier value; dividing and casting drops milliseconds, so
      // 1700000000123 ms becomes 1700000000.
      time = (long) (cal.getTimeInMillis() / 1000.0);
    }
    
    /**
     * Seconds since the epoch for the dialog being edited; each listener below rebuilds a calendar
     * from it, replaces only its own fields and stores the result back, so edits made earlier in
     * other pickers are kept.
     */
    long time = 0;
    
    private TimePicker.OnTimeChangedListener timePickerListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
          GregorianCalendar cal = new GregorianCalendar();
          cal.setTimeInMillis(time*1000);
          cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
          cal.set(Calendar.MINUTE, minute);
          
          time = (long) (cal.getTimeInMillis() / 1000.0);
        }
      };
      
      /**
       * The picker's month is zero-based like Calendar.MONTH, so it is stored without adjustment.
       */
      private DatePicker.OnDateChangedListener datePickerListener = new DatePicker.OnDateChangedListener() {
          @Override
          public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              GregorianCalendar cal = new GregorianCalendar();
              cal.setTimeInMillis(time*1000);
              cal.set(Calendar.YEAR, year);
              cal.set(Calendar.MONTH, monthOfYear);
              cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
              
              time = (long) (cal.getTimeInMillis() / 1000.0);
          }
      };
      
      /**
       * Replaces only the seconds field; the picker range is 0 to 59, as set in dateClick.
       */
      private NumberPicker.OnValueChangeListener numberPickerListener = new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
              GregorianCalendar cal = new GregorianCalendar();
              cal.setTimeInMillis(time*1000);
              cal.set(Calendar.SECOND, newVal);
              
              time = (long) (cal.getTimeInMillis() / 1000.0);
          }
      };
}
