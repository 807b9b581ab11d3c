/*
 * Captures record 1's GPS position for a range-range survey. While the screen is visible, each fix
 * fills the altitude, latitude and longitude fields, with altitude scaled to feet when the survey
 * is not metric. A stored GPS point can be picked from a popup instead; this stops auto-updating
 * and writes the point to the shared GPS fields, with the antenna height added to its altitude.
 * start copies the fields and antenna height onto record 1, notes the best HRMS and works out
 * record 1's local XYZ from its offset to record 0. It then opens the range-range shot screen,
 * after a reminder when reminders are on.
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
import com.syvara.mapsmart.Objects.Point3D;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RR_gps_occupy_cp2 extends BaseActivity implements GPS_location_services.OnGpsUpdateListener {

    private Record rec0;
    private Record rec1;

    private GpsTextView txtAltitude;
    private GpsTextView txtLatitude;
    private GpsTextView txtLongitude;
    /**
     * Prefilled from LaserData.AntennaHT and read both when a stored point is picked and in start.
     */
    private VEditText txtAntennaHt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rr_gps_occupy_cp2);

        final TextView lbl_rr_gps_heading2 = (TextView) this.findViewById(R.id.lblRROriginCaption2);

        // The heading only turns into a red, clickable link when stored GPS points exist.
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_rr_gps_heading2.setTextColor(Globals.LTIred);

            lbl_rr_gps_heading2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Context wrapper = new ContextThemeWrapper(RR_gps_occupy_cp2.this, R.style.GPSpopupWindow);

                    PopupMenu popup = Utilities.getGPSpointMenu(wrapper, lbl_rr_gps_heading2);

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
                            // A picked point carries no fix quality, so the best HRMS is reset to
                            // 0 and start adds no HRMS note.
                            Globals.gps.hrmsBest = 0;
                            // The picked altitude is raised by whatever antenna height is in the
                            // field at the moment of the pick.
                            Globals.gps.txtAltitude.setValueAsDouble(xpt.getAltitude() + txtAntennaHt.getValueAsDouble());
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

        txtAltitude = (GpsTextView) findViewById(R.id.txtAltitude);
        txtLatitude = (GpsTextView) findViewById(R.id.txtLatitude);
        txtLongitude = (GpsTextView) findViewById(R.id.txtLongitude);
        txtAntennaHt = (VEditText)findViewById(R.id.txtAntennaHeight);
        txtAntennaHt.setValueAsDouble(LaserData.AntennaHT);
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

        if (null != Globals.cFile && Globals.gps.bGPSEnabled) {
            // For non-metric surveys the altitude is multiplied by 3.28084, so 100 becomes
            // 328.084. Latitude and longitude are shown unchanged.
            txtAltitude.setValueAsDouble(Globals.gps.altitude * (Globals.cFile.Meters ? 1.0 : 3.28084));
            txtLatitude.setValueAsDouble(Globals.gps.latitude);
            txtLongitude.setValueAsDouble(Globals.gps.longitude);
        }
    }

    public void start(View view){
        // A latitude or longitude of exactly 0 counts as no position, and an invalid antenna
        // height also stops the step before record 1 is touched.
        if (Globals.gps.txtLatitude.getValueAsDouble() == 0 || Globals.gps.txtLongitude.getValueAsDouble() == 0) { return; }
        if (! Globals.gps.txtAntennaHeight.isValid()) { return; }

        Globals.gps.disconnectGPSfromLabels();

        // Record 1 takes the values currently shown in this screen's fields, along with the
        // antenna height.
        rec1.Latitude  = txtLatitude.getValueAsDouble();
        rec1.Longitude = txtLongitude.getValueAsDouble();
        rec1.setAltitude(txtAltitude.getValueAsDouble());
        rec1.AntennaHeight = txtAntennaHt.getValueAsDouble();
        // The float HRMS is converted through its string form, so 0.3f becomes 0.3 rather than the
        // widened 0.30000001192092896.
        rec1.RMS       = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
        if (rec1.RMS > 0) {
            rec1.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(rec1.RMS);
        }

        // Record 1's local X, Y and Z come from the offset between record 0's and record 1's GPS
        // positions.
        Point3D p = (new LatLon(rec0)).XYZdestination(new LatLon(rec1));

        rec1.X  = p.X;
        rec1.Y = p.Y;
        rec1.Z  = p.Z;

        HashSupport.HashInit();

        // A single intent serves both branches. It is final so the dialog's listener can use it.
        final Intent mainIntent = new Intent(getApplicationContext(), RR_shotscreen.class);

        // With reminders on, the shot screen opens only after OK on the reminder dialog; otherwise
        // it opens straight away.
        if (Globals.Reminders) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.REM_RANGETRI);
            builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(mainIntent);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            startActivity(mainIntent);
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
