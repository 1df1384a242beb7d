/*
 * Lets the user pick one of four languages, stored as 0 to 3 under the "language" preference,
 * highlights the choice with radio drawables and relabels the screen at once. The help button
 * copies the matching PDF from raw resources into the application's storage directory and opens it
 * with a PDF viewer. Leaving by Back posts the language change notification that other screens
 * listen for to relabel themselves.
 */
package com.welnotro.android_vcble;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingActivity extends Activity {

    /**
     * Selected language index: 0 English, 1 German, 2 French, 3 Dutch, the same order used in
     * changeClick and helpClick.
     */
    int language = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        language = settings.getInt("language", 0);
        
        // Highlight the current selected language
        int id = R.id.english;
        // A stored value outside 0 to 3 leaves the English button highlighted.
        switch (language) {
        case 0:
            id = R.id.english;
            break;
        case 1:
            id = R.id.german;
            break;
        case 2:
            id = R.id.french;
            break;
        case 3:
            id = R.id.dutch;
            break;
        }
        
        Button button = (Button)findViewById(id);
        button.setBackgroundResource(R.drawable.radio_on);
        
        String versionName = "";
        // If the package lookup fails, these defaults show as "Version  (Build 100)".
        int versionCode = 100;
        
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        String version = "Version " + versionName + " (Build " + versionCode + ")";
        
        TextView tv = (TextView)findViewById(R.id.version);
        tv.setText(version);
        
        setLanguage(null);
    }

    public void helpClick(View v) {
        // Create intent to show the help file
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        
        File dir = vcble.getStorageDir();
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int language = settings.getInt("language", 0);
        
        String file = "help.pdf";
        int rid = R.raw.help;
        
        // Each index picks both a file name and its raw resource; any other value falls back to
        // the English help.
        switch (language) {
        case 0:
            file = "help.pdf";
            rid = R.raw.help;
            break;
        case 1:
            file = "help_de.pdf";
            rid = R.raw.help_de;
            break;
        case 2:
            file = "help_fr.pdf";
            rid = R.raw.help_fr;
            break;
        case 3:
            file = "help_du.pdf";
            rid = R.raw.help_du;
            break;
        }
        
        File filePath = new File(dir, file);
        
        // Copies in 1 KB chunks until read returns -1 at end of stream; the file is rewritten on
        // every click, and try-with-resources closes both streams.
        try (InputStream is = this.getResources().openRawResource(rid);
            OutputStream os = new FileOutputStream(filePath)) {
            
            byte[] buffer = new byte[1024];
            int count;
            
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        }
        catch (IOException e) {
            Log.e("Setting", "Failed to copy file");
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(filePath), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        startActivity(intent);
    }
    
    @Override
    public void onBackPressed() {
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        // Posted before finishing so the previous screen's receiver relabels itself in the new
        // language.
        vcble.sendMessageToActivity("languageChangeNotification");
        super.onBackPressed();
    }
    
    /**
     * commit writes synchronously, so a later helpClick reads the new index; buildDict then
     * rebuilds the application's string lookup, which setLanguage relies on.
     */
    public void save() {        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("language",language);
        editor.commit();
        
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        vcble.buildDict(language);
    }
    
    /**
     * Relabels the language label, the help button and the four language buttons from the
     * application's lookup by English key.
     */
    public void setLanguage(View v){
        VCBLEApplication vcble = (VCBLEApplication)getApplication();
        
        TextView tv = (TextView)vcble.findViewById(R.id.language,v,this);
        tv.setText(vcble.getString("Language"));
        
        Button button = (Button)vcble.findViewById(R.id.helpButton,v,this);
        button.setText(vcble.getString("Help"));
        
        button = (Button)vcble.findViewById(R.id.english,v,this);
        button.setText(vcble.getString("English"));
        
        button = (Button)vcble.findViewById(R.id.german,v,this);
        button.setText(vcble.getString("German"));

        button = (Button)vcble.findViewById(R.id.french,v,this);
        button.setText(vcble.getString("French"));

        button = (Button)vcble.findViewById(R.id.dutch,v,this);
        button.setText(vcble.getString("Dutch"));
    }
    
    /**
     * Maps the clicked button to its index, clears all four highlights and marks the clicked one;
     * save must run before setLanguage so the labels come from the rebuilt lookup.
     */
    public void changeClick(View v) {
        int id = v.getId();
        
        switch (id) {
        case R.id.english:
            language = 0;
            break;
        case R.id.german:
            language = 1;
            break;
        case R.id.french:
            language = 2;
            break;
        case R.id.dutch:
            language = 3;
            break;
        }
        
        Button button = (Button)findViewById(R.id.english);
        button.setBackgroundResource(R.drawable.radio_off);
        button = (Button)findViewById(R.id.german);
        button.setBackgroundResource(R.drawable.radio_off);
        button = (Button)findViewById(R.id.french);
        button.setBackgroundResource(R.drawable.radio_off);
        button = (Button)findViewById(R.id.dutch);
        button.setBackgroundResource(R.drawable.radio_off);
        
        button = (Button)findViewById(id);
        button.setBackgroundResource(R.drawable.radio_on);
        
        save();
        setLanguage(null);
    }
}
