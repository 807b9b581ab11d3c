/*
 * The provider spinner is filled from Globals.gpsProviders once in onCreate, and each resume
 * selects the current provider and flags from Globals. Saving copies the choices back to Globals
 * and replaces Globals.gps with a new object for the chosen provider type. It then copies DMS into
 * an open survey file, persists app settings and leaves for the screen named in
 * Globals.callingClass, the survey's return screen, or ActivityMain.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.GPSprovider;
import com.syvara.mapsmart.Objects.GPSproviderListAdapter;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.GPS_bluetooth;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * GPS settings: the GPS provider (Location Services or a paired Bluetooth GPS) and the DMS and
 * MSL display flags. Saving writes them to Globals and the app settings.
 */
public class DialogGPSSettings extends AppCompatActivity
{
    private Spinner spinnerGpsProvider;
    private CheckBox chkDMS, chkMSL;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gps_settings);
        ActionBar ab=getSupportActionBar(); if(ab!=null) {ab.setDisplayHomeAsUpEnabled(true);	}

        //Link Visual Controls
        spinnerGpsProvider=(Spinner)findViewById(R.id.spinnerGpsProvider);
        chkDMS=(CheckBox)findViewById(R.id.chkGpsSettingsDMS); chkMSL=(CheckBox)findViewById(R.id.chkGpsSettingsMSL);
        spinnerGpsProvider.setAdapter(new GPSproviderListAdapter(this, Globals.gpsProviders));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // indexOf uses the providers' equals; a result of -1, when the current provider is not in
        // the list, leaves the spinner on its first entry.
        int idx=Globals.gpsProviders.indexOf(Globals.gpsProvider);
        if (idx>=0) spinnerGpsProvider.setSelection(idx);
        chkDMS.setChecked(Globals.DMS); chkMSL.setChecked(Globals.MSL);
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {   //return from calling class, as the settings screen does
        Intent intent1=new Intent(this, ActivityMain.class); //default
        if (Globals.callingClass!="")
        {
            try
            {
                intent1=new Intent(this, Class.forName(Globals.callingClass));
                // callingClass is cleared whether or not the class loads, so it steers only one
                // return; a name that fails to load falls back to ActivityMain.
                Globals.callingClass="";
            }
            catch (Exception E) {Globals.callingClass="";}
            return intent1;
        }
        else
        {
            if (Globals.cFile!=null)
            {
                intent1= Utilities.getReturnIntent(this);
            }
        }
        return intent1;
    }

    public void save_gps_settings(View V)
    {
        try
        {
            GPSprovider provider=(GPSprovider)spinnerGpsProvider.getSelectedItem();
            if (provider!=null)
            {
                Globals.gpsProvider=provider;
                Globals.GPSproviderLastUsed=provider.Name;
                // A new GPS object replaces Globals.gps on every save with a selected provider,
                // even when the same provider is chosen again.
                switch (provider.gpsProviderType) {
                    case LocationServices:
                        Globals.gps = new GPS_location_services();
                        break;
                    case Bluetooth:
                        Globals.gps = new GPS_bluetooth();
                        break;
                }
            }
            // The flags are stored even when no provider is selected.
            Globals.DMS=chkDMS.isChecked(); Globals.MSL=chkMSL.isChecked();
            if (Globals.cFile!=null)
            {
                // Only DMS is copied into the open survey file, which is rewritten at once.
                Globals.cFile.DMS=Globals.DMS;
                SurveyFile.WriteFile();
            }
            Globals.SaveAppSettings();
        }
        catch (Exception E) {Utilities.logError(E, "Save GPS Settings"); Toast.makeText(getApplicationContext(), "Save GPS Settings Error", Toast.LENGTH_LONG).show();}

        //Go home
        Intent intent = getSupportParentActivityIntent();
        // This runs after the try, so the screen is left even when saving failed, with only the
        // error toast shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
