/*
 * First control-point step of a GPS-based resection. It collects CP1's latitude, longitude and
 * altitude and the origin's first shot to it, from typing, laser readings or a stored GPS point.
 * On creation it takes the origin from the end of the record list when reopening (otherwise the
 * first record) and CP1 from index 1. It also sets the origin's reference azimuth from its stored
 * Shot1 azimuth and registers with LaserData. start only writes the values into the records and
 * opens the CP2 screen; nothing is solved or saved here.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Context;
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

public class RAZ_gps_resection_cp1 extends AppCompatActivity {

    private VEditText txt_left_lat, txt_left_lon, txt_left_alt, txt_left_SD, txt_left_INC, txt_left_AZ, txt_left_TH;
    /**
     * The origin's Shot1 is the leg aimed at CP1.
     */
    private Record recOrigin, recCP1;
    private TextView lbl_left_gps_heading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_raz_gps_resection_cp1);
        Utilities.set_icon_images(findViewById(R.id.raz_gps_resection_layout));

        txt_left_lat = (VEditText)findViewById(R.id.txt_left_LAT);
        txt_left_lon = (VEditText)findViewById(R.id.txt_left_LON);
        txt_left_alt = (VEditText)findViewById(R.id.txt_left_ALT);
        txt_left_SD = (VEditText)findViewById(R.id.txt_left_SD);
        txt_left_INC = (VEditText)findViewById(R.id.txt_left_INC);
        txt_left_AZ = (VEditText)findViewById(R.id.txt_left_AZ);
        txt_left_TH = (VEditText)findViewById(R.id.txt_left_TH);


        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) {
            recOrigin = Globals.records.LastRecord();
        } else {
            recOrigin = Globals.records.get(0);
        }

        recCP1 = Globals.records.get(1);

        // Fields start from the values already in the records, so a reopened resection shows its
        // earlier entries.
        txt_left_lat.setValueAsDouble(recCP1.Latitude);
        txt_left_lon.setValueAsDouble(recCP1.Longitude);
        txt_left_alt.setValueAsDouble(recCP1.getAltitude());
        txt_left_SD.setValueAsDouble(recOrigin.Shot1.SD);
        txt_left_INC.setValueAsDouble(recOrigin.Shot1.INC);
        txt_left_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
        txt_left_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);


        lbl_left_gps_heading = (TextView)findViewById(R.id.lbl_left_origin_cp1gps);

        // The left caption becomes a red picker only when at least one stored GPS point exists.
        if (Globals.gps_points!=null && Globals.gps_points.size() > 0) {

            lbl_left_gps_heading.setTextColor(Globals.LTIred);

            lbl_left_gps_heading.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Context wrapper = new ContextThemeWrapper(RAZ_gps_resection_cp1.this, R.style.GPSpopupWindow);

                    //  Popup Menu dropdown items
                    PopupMenu popup = Utilities.getGPSpointMenu(wrapper, lbl_left_gps_heading);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids start at 1 and gpsMenuPoints starts at 0.
                            int ptidx = item.getItemId() - 1;
                            LatLon defltgps = Utilities.gpsMenuPoints.get(ptidx);
                            if (Globals.gps.bGPSUpdating) {
                                Globals.gps.toggleGPSupdating();
                            }
                            Globals.gps.hrmsBest = (float) 0;
                            // Unlike the origin screen, the picked point fills this screen's own
                            // fields as text, altitude to 3 decimals and coordinates to 8, with no
                            // antenna height added.
                            txt_left_alt.setText(Utilities.FormatNum(defltgps.getAltitude(), 3));
                            txt_left_lat.setText(Utilities.FormatNum(defltgps.Latitude, 8));
                            txt_left_lon.setText(Utilities.FormatNum(defltgps.Longitude, 8));

                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

        //  The refaz for resection is the shot1.az of the first cp
        Globals.cFile.RefAzimuth = 0.0;
        // Uses the Shot1 azimuth held in the record at creation time. start later updates Shot1.AZ
        // without calling setRefAZ again.
        recOrigin.setRefAZ(recOrigin.Shot1.AZ);

        // Marks the shot procedure as the left control-point step using GPS coordinates.
        Globals.ShotProc = Globals.ShotProcNum.cRAZresectionLeftCPgps;

        LaserData.appCompatActivity = this;
        LaserData.Clear();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A reconnect is tried only when confirmBT succeeds. A Bluetooth failure shows a toast and
        // typed values remain usable.
        if (LaserData.confirmBT(this)) {
            try {
                if (!LaserData.isConnected()) {
                    // Try to re-open bluetooth connection
                    LaserData.openBT();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the target icon during firing and restores the fire icon after 1200 ms.
     */
    public void fire_laser(final View view) {
        final ImageView ivFireButton = (ImageView) findViewById(R.id.btn_raz_fire);
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        LaserData.fireLaser();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from CP2: take the laser readings and the left-leg mode again
        Globals.ShotProc = Globals.ShotProcNum.cRAZresectionLeftCPgps;
        LaserData.appCompatActivity = this;
    }

    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }

    /**
     * Only components flagged as present are copied, and the target height is always left to
     * typing.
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
     * The first invalid field returns with nothing stored. Coordinates go to CP1, and the shot
     * values plus the laser's instrument height go to the origin's Shot1.
     */
    public void start(final View view) {

        if (!txt_left_lat.isValid()) { return; }
        if (!txt_left_lon.isValid()) { return; }
        if (!txt_left_alt.isValid()) { return; }
        if (!txt_left_SD.isValid()) { return; }
        if (!txt_left_INC.isValid()) { return; }
        if (!txt_left_AZ.isValid()) { return; }
        if (!txt_left_TH.isValid()) { return; }

        recCP1.Latitude = txt_left_lat.getValueAsDouble();
        recCP1.Longitude = txt_left_lon.getValueAsDouble();
        recCP1.setAltitude(txt_left_alt.getValueAsDouble());
        recOrigin.Shot1.SD  = txt_left_SD.getValueAsDouble();
        recOrigin.Shot1.INC  = txt_left_INC.getValueAsDouble();
        recOrigin.Shot1.AZ  = txt_left_AZ.getValueAsDouble();
        recOrigin.Shot1.TargetHt = txt_left_TH.getValueAsDouble();
        recOrigin.Shot1.InstHt = LaserData.InstHT;


        // Opens CP2 on top without flags, so this screen stays below it and onResume runs when the
        // user comes back.
        Intent intent = new Intent(getApplicationContext(), com.syvara.mapsmart.ActivityClasses.RAZ_gps_resection_cp2.class);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refreshes the laser status icon after invalidateOptionsMenu from
        // recieve_laser_connection_update.
        MenuItem mi = menu.findItem(R.id.action_laser_status);
        if (mi != null) {
            Utilities.set_menuitem_resource(mi, LaserData.getLaserStatusIconName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
