/*
 * Origin screen for a GPS-started survey. Position fields live on Globals.gps, and GPS runs only
 * between onResume and onPause. When stored GPS points exist, tapping the caption offers them as
 * an alternative to a live fix. start needs nonzero latitude and longitude and a valid antenna
 * height. It then zeroes the target height and reference azimuth, copies position, antenna height
 * and hrmsBest into Globals.record, initialises HashSupport and opens the volume or shot screen,
 * after a reminder dialog if reminders are on.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAZ_gps_origin extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raz_gps_origin);

        final TextView lbl_raz_gps_heading = (TextView)findViewById(R.id.lblRAZOriginCaption);

        // The caption turns red and clickable only when at least one stored GPS point exists.
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {

            lbl_raz_gps_heading.setTextColor(Globals.LTIred);

            lbl_raz_gps_heading.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Context wrapper = new ContextThemeWrapper(RAZ_gps_origin.this, R.style.GPSpopupWindow);

                    //  Popup Menu dropdown items
                    PopupMenu popup = Utilities.getGPSpointMenu(wrapper, lbl_raz_gps_heading);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids are 1-based, while the listed points are 0-based.
                            int ptidx = item.getItemId() - 1;
                            // Live updating is switched off if running, so the picked point stays
                            // in the fields. hrmsBest is reset to 0 because no fix quality applies
                            // to a stored point.
                            LatLon defltgps = Utilities.gpsMenuPoints.get(ptidx);
                            if (Globals.gps.bGPSUpdating) {
                                Globals.gps.toggleGPSupdating();
                            }
                            Globals.gps.hrmsBest = (float) 0;
                            // The altitude field gets the point's altitude plus the antenna
                            // height, e.g. 120.0 with a 2.0 antenna shows 122.0.
                            Globals.gps.txtAltitude.setValueAsDouble(defltgps.getAltitude() + Globals.gps.txtAntennaHeight.getValueAsDouble());
                            Globals.gps.txtLatitude.setValueAsDouble(defltgps.Latitude);
                            Globals.gps.txtLongitude.setValueAsDouble(defltgps.Longitude);
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts GPS and reloads the antenna height from LaserData.AntennaHT,
        // replacing any typed value.
        Globals.gps.startGPS(this);
        Globals.gps.txtAntennaHeight.setValueAsDouble(LaserData.AntennaHT);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.gps.stopGPS();
    }

    public void start(final View view) {

        // No usable GPS position yet
        if (!(Globals.gps.txtLatitude.getValueAsDouble() != 0.0 && Globals.gps.txtLongitude.getValueAsDouble() != 0.0))         {
            return;
        }

        if (!Globals.gps.txtAntennaHeight.isValid()) {
            return;
        }

        Globals.record.Shot1.TargetHt = (double)0;

        Globals.cFile.RefAzimuth = 0.0;

        Globals.record.Latitude = Globals.gps.txtLatitude.getValueAsDouble();
        Globals.record.Longitude = Globals.gps.txtLongitude.getValueAsDouble();
        Globals.record.setAltitude(Globals.gps.txtAltitude.getValueAsDouble());
        Globals.record.AntennaHeight = Globals.gps.txtAntennaHeight.getValueAsDouble();
        // Going through Float.toString keeps the float's short decimal form, so 0.1f is stored as
        // 0.1 and not 0.10000000149011612.
        Globals.record.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
        // The note gains the hrms text only for a positive value; a picked stored point leaves it
        // at 0, so nothing is added.
        if (Globals.record.RMS > 0) {
            Globals.record.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(Globals.record.RMS);
        }

        HashSupport.HashInit();
        Intent intent;
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAZ) {
            intent = new Intent(getApplicationContext(), RAZ_volume.class);
        } else {
            intent = new Intent(getApplicationContext(), RAZ_shotscreen.class);
        }

        // With reminders on, the next screen opens only from the dialog's OK button. Dismissing
        // the dialog any other way leaves the user here.
        if (Globals.Reminders) {
            final Intent activityintent = intent;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.REM_RADIALAZ);

            builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(activityintent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
