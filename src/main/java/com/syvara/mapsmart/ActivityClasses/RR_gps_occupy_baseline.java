/*
 * Sets the end point of a range-range baseline from GPS. While the screen is visible it listens
 * for fixes, and each fix gives a reference azimuth from record 0 toward the current position. A
 * stored GPS point can also be picked from a popup, which stops auto-updating and fills the shared
 * GPS fields. start uses that azimuth on record 0's first shot to get record 1's local XYZ, then
 * projects record 1's latitude, longitude and altitude along the same bearing and distance.
 * Finally it notes the best HRMS on record 1 and opens the range-range shot screen, after a
 * reminder when reminders are on.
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
import com.syvara.mapsmart.Objects.GpsTextView;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RR_gps_occupy_baseline extends BaseActivity implements GPS_location_services.OnGpsUpdateListener {

    /**
     * Record 0 is the station the baseline shot is taken from and record 1 is the baseline end.
     * Both are references into Globals.records.
     */
    private Record rec0;
    private Record rec1;

    private GpsTextView lblRRRefAZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rr_gps_occupy_baseline);

        lblRRRefAZ = (GpsTextView) findViewById(R.id.lblRRRefAZ);

        final TextView lbl_bl_gps_heading = (TextView) this.findViewById(R.id.lblRROriginCaption3);

        // The heading only becomes a red, clickable link when stored GPS points exist; otherwise
        // it stays a plain label.
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_bl_gps_heading.setTextColor(Globals.LTIred);

            lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Context wrapper = new ContextThemeWrapper(RR_gps_occupy_baseline.this, R.style.GPSpopupWindow);

                    PopupMenu popup = Utilities.getGPSpointMenu(wrapper, lbl_bl_gps_heading);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids start at 1, so the listed point index is id - 1.
                            int ptIx = item.getItemId() - 1;

                            LatLon xpt = Utilities.gpsMenuPoints.get(ptIx);

                            if (Globals.gps.bGPSUpdating) {
                                // Stop auto updating
                                Globals.gps.toggleGPSupdating();
                            }
                            // A picked point has no fix quality, so the best HRMS is reset to 0.
                            // That keeps start from adding an HRMS note to record 1.
                            Globals.gps.hrmsBest = 0;
                            Globals.gps.txtAltitude.setValueAsDouble(xpt.getAltitude());
                            Globals.gps.txtLatitude.setValueAsDouble(xpt.Latitude);
                            Globals.gps.txtLongitude.setValueAsDouble(xpt.Longitude);
                            return false;
                        }

                    });

                    popup.show();
                }
            });
        }

        rec0 = Globals.records.get(0);
        rec1 = Globals.records.get(1);
    }

    /**
     * GPS runs only while the screen is in the foreground: it starts on resume with this activity
     * as listener and stops on pause.
     */
    public void onResume() {
        super.onResume();
        Globals.gps.startGPS(this);
    }

    public void onPause() {
        super.onPause();
        Globals.gps.stopGPS();
    }

    public void onGpsUpdate() {

        // Fixes are ignored until a survey file is open and GPS is enabled.
        if (null != Globals.cFile && Globals.gps.bGPSEnabled) {
            // calculate reference azimuth for orienting
            LatLon startLatLon = new LatLon(rec0);
            LatLon endLatLon = new LatLon(Globals.gps.latitude, Globals.gps.longitude, Globals.gps.altitude);
            // The bearing is taken from the current position back to record 0. Adding half a turn
            // and wrapping by a full turn, in Trig's units, reverses it so it points from record 0
            // toward the current position.
            Double Azimuth = endLatLon.Bearing(startLatLon);

            Azimuth = (Azimuth + Trig.Get180()) % Trig.Get360();

            // Kept on the survey file so start can use it as the shot azimuth.
            Globals.cFile.RefAzimuth = Azimuth;

            lblRRRefAZ.setText(Utilities.FormatNum(Globals.cFile.RefAzimuth, 3));
        }
    }

    public void start(View view){
        // A latitude or longitude of exactly 0 is treated as no position yet, so start does
        // nothing.
        if (Globals.gps.txtLatitude.getValueAsDouble() == 0 || Globals.gps.txtLongitude.getValueAsDouble() == 0) { return; }

        Globals.gps.disconnectGPSfromLabels();

        // The shot from record 0 takes the latest reference azimuth. Both heights are zeroed so
        // the shot runs directly from point to point.
        rec0.Shot1.AZ = Globals.cFile.RefAzimuth;

        rec0.Shot1.InstHt   = 0D;
        rec0.Shot1.TargetHt = 0D;

        rec0.Shot1.InstHt   = 0D;
        rec0.Shot1.TargetHt = 0D;

        // Fills Shot1's X, Y and Z, which become record 1's local coordinates.
        rec0.Shot1.CalcXYZ(rec0.Shot1);

        rec1.X = rec0.Shot1.X;
        rec1.Y = rec0.Shot1.Y;
        rec1.Z = rec0.Shot1.Z;

        rec1.CP1 = 1;

        // Feet are converted to meters for the GPS projection by dividing by 3.28084, so 328.084
        // ft becomes 100 m. Metric surveys divide by 1.
        LatLon ok = new LatLon(rec0.Latitude, rec0.Longitude, rec0.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084));

        // Record 1's GPS position is found by travelling from record 0 along the shot azimuth for
        // the shot's horizontal distance, with the height change between the two records, all in
        // meters.
        LatLon newLoc = ok.GPSdestination(rec0.Shot1.AZ, rec0.Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084), (rec1.Z - rec0.Z) / (Globals.cFile.Meters ? 1 : 3.28084));

        rec1.Latitude  = newLoc.Latitude;
        rec1.Longitude = newLoc.Longitude;
        rec1.setAltitude(newLoc.getAltitude());
        // The float HRMS is converted through its string form, so 0.3f becomes 0.3 rather than the
        // widened 0.30000001192092896.
        rec1.RMS       = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
        if (rec1.RMS > 0) {
            rec1.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(rec1.RMS);
        }

        HashSupport.HashInit();

        // With reminders on, the shot screen opens only after OK on the reminder dialog; otherwise
        // it opens straight away.
        if (Globals.Reminders) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.REM_RANGETRI);
            builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent mainIntent = new Intent(getApplicationContext(), RR_shotscreen.class);
                    startActivity(mainIntent);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            startActivity(new Intent(getApplicationContext(), RR_shotscreen.class));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper is given the application context here, not the activity.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
