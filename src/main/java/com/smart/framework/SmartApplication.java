/*
 * Process-wide application object set up at launch. It stores itself in a static reference,
 * refreshes network state, opens a private preferences file named after the app, builds a
 * SmartDataHelper database and loads two asset fonts. Other code reaches the preferences, the
 * helper and the fonts through REF_SMART_APPLICATION, which is set only once onCreate has run.
 */
package com.smart.framework;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;

import com.selbeno.driver.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.Map;

public class SmartApplication extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static SmartApplication REF_SMART_APPLICATION;
    public Typeface FONT, BOLDFONT;
    private SharedPreferences sharedPreferences;
    private SmartDataHelper dataHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrash.report(new Exception());
        REF_SMART_APPLICATION = this;

        SmartUtils.setNetworkStateAvailability(this);

        // The preference file name is the app_name string, and every read, write and clear helper
        // uses this one instance.
        sharedPreferences = this.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);


        // If the helper constructor throws IOException, the trace is printed and dataHelper stays
        // null, so getDataHelper then returns null.
        try {

            // create smart helper object with database version 1
            dataHelper = new SmartDataHelper(getApplicationContext(), getString(R.string.app_name), 1, getString(R.string.app_name) + ".sql");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Initializing fonts
        REF_SMART_APPLICATION.FONT = Typeface.createFromAsset(getAssets(), getString(R.string.font_normal));
        REF_SMART_APPLICATION.BOLDFONT = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));


    }

    public SharedPreferences readSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Each overload opens a new editor and commits synchronously, so the value is stored when the
     * call returns.
     */
    public void writeSharedPreferences(String key, String value) {
        SharedPreferences.Editor editor = this.readSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void writeSharedPreferences(String key, boolean value) {
        SharedPreferences.Editor editor = this.readSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void writeSharedPreferences(String key, float value) {
        SharedPreferences.Editor editor = this.readSharedPreferences().edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void writeSharedPreferences(String key, int value) {
        SharedPreferences.Editor editor = this.readSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void writeSharedPreferences(String key, long value) {
        SharedPreferences.Editor editor = this.readSharedPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public SmartDataHelper getDataHelper() {
        return dataHelper;
    }

    @SuppressLint("ApplySharedPref")
    public void clear() {
        Map<String, ?> allEntries = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());
            // Keeps the Firebase registration id and the language across clearing; every other key
            // is removed with its own committed edit.
            if(!entry.getKey().equals(Constants.SP_FIREBASE_REGID) && !entry.getKey().equals(Constants.SP_LANGUAGE)) {
                SharedPreferences.Editor editor = this.readSharedPreferences().edit();
                editor.remove(entry.getKey());
                editor.commit();
            }
        }
    }

}
