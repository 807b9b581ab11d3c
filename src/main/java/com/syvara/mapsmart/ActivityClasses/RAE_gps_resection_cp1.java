/*
 * First control-point screen of a GPS resection. It edits control point 1's latitude, longitude
 * and altitude, kept in the record at index 1, together with the laser shot from the origin to
 * that point, kept in the origin record's Shot1. Fields are filled from the records, from a stored
 * GPS point picked in a popup, or from the laser through LaserData, whose readings arrive in
 * recieve_laser_data. start() checks all seven fields, writes them back to the two records and
 * opens the second control-point screen.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAE_gps_resection_cp1 extends AppCompatActivity {

    private TextView lbl_left_gps_heading;
    private VEditText txt_left_lat;
    private VEditText txt_left_lon;
    private VEditText txt_left_alt;

    private VEditText txt_left_SD;
    private VEditText txt_left_INC;
    private VEditText txt_left_AZ;
    private VEditText txt_left_TH;

    /**
     * Record at index 1 of Globals.records; its position is edited here.
     */
    private Record recCP1;
    /**
     * The record whose Shot1 holds the shot to control point 1; it is either the first or the last
     * record.
     */
    private Record recOrigin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rae_gps_resection_cp1);
        Utilities.set_icon_images(findViewById(R.id.rae_gps_resection_layout));

        //Connect edit texts to screen
        txt_left_lat = (VEditText)findViewById(R.id.txt_left_LAT);
        txt_left_lon = (VEditText)findViewById(R.id.txt_left_LON);
        txt_left_alt = (VEditText)findViewById(R.id.txt_left_ALT);

        txt_left_SD = (VEditText)findViewById(R.id.txt_left_SD);
        txt_left_INC = (VEditText)findViewById(R.id.txt_left_INC);
        txt_left_AZ = (VEditText)findViewById(R.id.txt_left_AZ);
        txt_left_TH = (VEditText)findViewById(R.id.txt_left_TH);

        //Set current records and reference record objects
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd){
            recOrigin = Globals.records.LastRecord();
        } else {
            recOrigin = Globals.records.get(0);
        }
        recCP1 = Globals.records.get(1);

        //Populate  text edits from Record Object
        txt_left_lat.setValueAsDouble(recCP1.Latitude);
        txt_left_lon.setValueAsDouble(recCP1.Longitude);
        txt_left_alt.setValueAsDouble(recCP1.getAltitude());

        // The shot values shown come from the origin's Shot1, the shot toward control point 1.
        txt_left_SD.setValueAsDouble(recOrigin.Shot1.SD);
        txt_left_INC.setValueAsDouble(recOrigin.Shot1.INC);
        txt_left_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
        txt_left_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);

        lbl_left_gps_heading = (TextView)findViewById(R.id.lbl_left_origin_cp1gps);
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_left_gps_heading.setTextColor(Globals.LTIred);
            lbl_left_gps_heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(RAE_gps_resection_cp1.this, R.style.GPSpopupWindow);
                    PopupMenu popup = Utilities.getGPSpointMenu(ctw, lbl_left_gps_heading);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            LatLon latlon;
                            int i;
                            // Menu ids start at 1, so id n picks listed point n-1.
                            i = item.getItemId() - 1;
                            latlon = Utilities.gpsMenuPoints.get(i);

                            //Stops Gps Updating
                            if (Globals.gps.bGPSUpdating) {
                                Globals.gps.toggleGPSupdating();
                            }

                            Globals.gps.hrmsBest = 0.0f;

                            // The picked point goes into the fields as text, with 3 decimals for
                            // altitude and 8 for latitude and longitude. The records stay
                            // unchanged until start().
                            txt_left_alt.setText(Utilities.FormatNum(latlon.getAltitude(), 3));
                            txt_left_lat.setText(Utilities.FormatNum(latlon.Latitude, 8));
                            txt_left_lon.setText(Utilities.FormatNum(latlon.Longitude, 8));

                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

        // The file's reference azimuth is cleared. The origin's reference azimuth is set from its
        // Shot1 azimuth as it stands before any new laser shot.
        Globals.cFile.RefAzimuth = 0.0;
        recOrigin.setRefAZ(recOrigin.Shot1.AZ);
        // Sets the left control-point GPS shot mode; onResume sets it again when this screen
        // returns.
        Globals.ShotProc = Globals.ShotProcNum.cRAEresectionLeftCPgps;

        //Connect to Laser
        LaserData.appCompatActivity = this;
        LaserData.Clear();
        //Force keyboard to stay hidden when opening screen
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Bluetooth is opened only when confirmBT passes and no connection exists. Any exception
        // just shows a long toast, and values can still be typed.
        if (LaserData.confirmBT(this))
        {
            try {
                if (!LaserData.isConnected()) {
                    LaserData.openBT();
                }
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }

        // The reminder appears only when reminders are on; its OK button only closes it.
        if (Globals.Reminders) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.REM_RADIALAEZEROLEFTCP);
            builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from CP2: take the laser readings and the left-leg mode again
        Globals.ShotProc = Globals.ShotProcNum.cRAEresectionLeftCPgps;
        LaserData.appCompatActivity = this;
    }

    /**
     * Invalidating the options menu makes the platform call onPrepareOptionsMenu again, which
     * refreshes the laser status icon.
     */
    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }

    /**
     * The button shows the target icon while firing and switches back to the fire icon after 1200
     * ms. The Handler is created here, so the switch runs on this thread's looper.
     */
    public void fire_laser(View view) {

        ImageView ivFireButton = (ImageView) findViewById(R.id.btn_rae_fire);
        Utilities.set_icon_resource(ivFireButton, "target");

        ivFireButton.invalidate();
        LaserData.fireLaser();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);

    }

    /**
     * Only readings whose flags are set are copied, so a partial reading leaves the other fields
     * as they were.
     */
    public void recieve_laser_data() {
        if (LaserData.bAZ) {
            txt_left_AZ.setValueAsDouble(LaserData.getAZ());
        }
        if (LaserData.bINC) {
            txt_left_INC.setValueAsDouble(LaserData.getINC());
        }
        if (LaserData.bSD) {
            txt_left_SD.setValueAsDouble(LaserData.getSD());
        }
    }


    /**
     * Fields are checked in order, and the first invalid one ends the call before anything is
     * written, so the records are never partly updated.
     */
    public void start(View view)
    {
        if (!txt_left_lat.isValid())
            return;

        if (!txt_left_lon.isValid())
            return;

        if (!txt_left_alt.isValid())
            return;

        if (!txt_left_SD.isValid())
            return;

        if (!txt_left_INC.isValid())
            return;

        if (!txt_left_AZ.isValid())
            return;

        if (!txt_left_TH.isValid())
            return;


        recCP1.Latitude     = txt_left_lat.getValueAsDouble();
        recCP1.Longitude    = txt_left_lon.getValueAsDouble();
        recCP1.setAltitude(txt_left_alt.getValueAsDouble());

        recOrigin.Shot1.SD              = txt_left_SD.getValueAsDouble();
        recOrigin.Shot1.INC             = txt_left_INC.getValueAsDouble();
        recOrigin.Shot1.AZ              = txt_left_AZ.getValueAsDouble();
        recOrigin.Shot1.TargetHt        = txt_left_TH.getValueAsDouble();
        // The instrument height is taken from LaserData at the moment start() runs, not from a
        // field on screen.
        recOrigin.Shot1.InstHt          = LaserData.InstHT;
        // As in the origin steps, the float goes through its string into a double. A picked stored
        // point set hrmsBest to zero, so in that case no HRMS note is added.
        recOrigin.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
        if (recOrigin.RMS > 0.0 ) {
            recOrigin.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(recOrigin.RMS);
        }


        // This screen stays on the back stack, and onResume restores the shot mode when the user
        // comes back.
        Intent intent = new Intent(getApplicationContext(), RAE_gps_resection_cp2.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no status item; only then is the icon update
        // skipped.
        MenuItem mn = menu.findItem(R.id.action_laser_status);
        if (mn != null) {
            String s = LaserData.getLaserStatusIconName();
            Utilities.set_menuitem_resource(mn, s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen passes itself, not the application context, to the shared menu handler.
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
