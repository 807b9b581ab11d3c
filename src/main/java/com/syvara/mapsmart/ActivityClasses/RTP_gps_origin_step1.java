/*
 * Collects the survey origin for a GPS-based setup and hands it to the second step through shared
 * globals. While the screen is in front, the live receiver feeds the shared Globals.gps fields.
 * When stored points exist, the caption label opens a popup that halts live updating and writes
 * the chosen point into those same fields. start checks the fields, copies position, altitude,
 * antenna height and the best HRMS into Globals.record, and opens RTP_gps_origin_step2. That step
 * builds its bearing origin from the record.
 */
package com.syvara.mapsmart.ActivityClasses;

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
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * First step of a TruPoint (WLAN) setup with a GPS origin. It gathers the origin position and
 * antenna height into Globals.record and then opens step two.
 */
public class RTP_gps_origin_step1 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rtp_gps_origin_step1);

        final TextView lbl_bl_gps_heading = (TextView)findViewById(R.id.lblRTPOriginCaption1);
        // The saved-points menu is only offered when stored GPS points exist. The red caption
        // shows that the label can be tapped.
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_bl_gps_heading.setTextColor(Globals.LTIred);
            lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The themed context only styles the popup; the caption label is its anchor.
                    ContextThemeWrapper ctw = new ContextThemeWrapper( RTP_gps_origin_step1.this, R.style.GPSpopupWindow);
                    PopupMenu popup = Utilities.getGPSpointMenu(ctw, lbl_bl_gps_heading);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            LatLon latlon;
                            int i;
                            // The menu item ids start at 1, so an id of n picks listed point
                            // n-1.
                            i = item.getItemId() - 1;
                            // The index is looked up in Utilities.gpsMenuPoints, so the menu's
                            // item ids must follow that list's order; for example, id 3 reads
                            // entry 2.
                            latlon = Utilities.gpsMenuPoints.get(i);

                            //Stops Gps Updating
                            if (Globals.gps.bGPSUpdating) {
                                Globals.gps.toggleGPSupdating();
                            }

                            // Live updating is stopped first so the live fix doesn't overwrite the
                            // picked point. hrmsBest is reset because a stored point has no HRMS
                            // reading, and a value of 0 keeps the HRMS note off the record.
                            Globals.gps.hrmsBest = 0.0f;
                            // The altitude shown is the stored point's altitude plus the current
                            // antenna height. For example, 250.0 plus 1.8 gives 251.8, and start
                            // later saves that sum as the record's altitude.
                            Globals.gps.txtAltitude.setValueAsDouble(latlon.getAltitude() + Globals.gps.txtAntennaHeight.getValueAsDouble());
                            Globals.gps.txtLatitude.setValueAsDouble(latlon.Latitude);
                            Globals.gps.txtLongitude.setValueAsDouble(latlon.Longitude);
                            // Returning false leaves the click unconsumed.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }
    }
    /**
     * Returns with nothing saved and no navigation when either check fails; otherwise it fills
     * Globals.record and opens step two.
     */
    public void start(View view)
    {
        // A latitude or longitude of exactly 0 is treated as no fix, so a real point on the
        // equator or prime meridian can't be used as an origin here.
        if (Globals.gps.txtLatitude.getValueAsDouble() == 0 || Globals.gps.txtLongitude.getValueAsDouble() == 0) {
            return;
        }
        if (!Globals.gps.txtAntennaHeight.isValid())
            return;

        // Going through the float's string form keeps the short decimal, so 1.2f becomes 1.2 and
        // not 1.2000000476837158.
        Globals.record.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
        // The HRMS is added to the note only when a live reading set it above 0.
        if (Globals.record.RMS > 0.0) {
            // The HRMS text is appended, so any note already on the record stays in front of it.
            Globals.record.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(Globals.record.RMS);
        }

        // These four values are what step two reads back from Globals.record as the origin of its
        // bearing.
        Globals.record.Latitude = Globals.gps.txtLatitude.getValueAsDouble();
        Globals.record.Longitude = Globals.gps.txtLongitude.getValueAsDouble();
        Globals.record.setAltitude(Globals.gps.txtAltitude.getValueAsDouble());
        Globals.record.AntennaHeight = Globals.gps.txtAntennaHeight.getValueAsDouble();
        Intent shotsActivity;
        // finish is not called, so this screen stays on the back stack and Back returns to it.
        shotsActivity = new Intent(getApplicationContext(), RTP_gps_origin_step2.class);

        startActivity(shotsActivity);
    }

    /**
     * GPS runs only while this screen is in front, and the antenna height field is reloaded from
     * LaserData every time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // GPS is started with this activity and stopped again in onPause, so it runs only between
        // those two callbacks.
        Globals.gps.startGPS(this);
        // An antenna height typed before leaving the screen is replaced by LaserData.AntennaHT on
        // return.
        Globals.gps.txtAntennaHeight.setValueAsDouble(LaserData.AntennaHT);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.gps.stopGPS();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared main menu, with icons set by Utilities.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the item first, and the superclass still receives it afterwards.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
