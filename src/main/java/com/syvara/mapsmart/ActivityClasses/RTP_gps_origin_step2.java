/*
 * Sets the reference azimuth from the origin saved by step one to a baseline point, and passes it
 * on through Globals.cFile and Globals.record. Live GPS fills the Globals.gps fields while the
 * screen is in front. Picking a stored point from the caption popup stops live updates, loads that
 * point and writes the bearing from the origin record into the azimuth field. start reads that
 * field back (it may have been edited), stores it, detaches GPS from the labels and opens
 * RTP_gps_origin_step3. Step one's start must already have filled Globals.record, because the
 * bearing is measured from it.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Second step of a TruPoint (WLAN) setup with a GPS origin. It sets the reference azimuth from the
 * origin to a baseline point, then moves on to step three, where the instrument is zeroed.
 */
public class RTP_gps_origin_step2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_gps_origin_step2);

        final TextView lbl_bl_gps_heading = (TextView)findViewById(R.id.lblRTPOriginCaption2);
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_bl_gps_heading.setTextColor(Globals.LTIred);
            lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( RTP_gps_origin_step2.this, R.style.GPSpopupWindow);
                    PopupMenu popup = Utilities.getGPSpointMenu(ctw, lbl_bl_gps_heading);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            LatLon latlon;
                            int i;
                            // Item ids are 1-based, so id 1 maps to the first entry of
                            // Utilities.gpsMenuPoints.
                            i = item.getItemId() - 1;
                            latlon = Utilities.gpsMenuPoints.get(i);

                            //Stops Gps Updating
                            if (Globals.gps.bGPSUpdating) {
                                Globals.gps.toggleGPSupdating();
                            }

                            // Zeroed as on step one, so no HRMS value is carried over from live
                            // readings.
                            Globals.gps.hrmsBest = 0.0f;
                            // Unlike step one, the antenna height is not added to this altitude.
                            Globals.gps.txtAltitude.setValueAsDouble(latlon.getAltitude());
                            Globals.gps.txtLatitude.setValueAsDouble(latlon.Latitude);
                            Globals.gps.txtLongitude.setValueAsDouble(latlon.Longitude);

                            // The bearing is taken from the origin stored in step one to the
                            // picked point, and it fills the baseline azimuth field with 3
                            // decimals.
                            LatLon ll = new LatLon(Globals.record);
                            // The bearing is stored in Globals.cFile.RefAzimuth at once, but start
                            // overwrites it with whatever the field holds when pressed.
                            Globals.cFile.RefAzimuth = ll.Bearing(latlon);
                            Globals.gps.txtBaselineAZ.setText(Utilities.FormatNum(Globals.cFile.RefAzimuth, 3));
                            // invalidate makes the field redraw with the new text.
                            Globals.gps.txtBaselineAZ.invalidate();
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
        // GPS runs only between here and the stopGPS call in onPause.
        Globals.gps.startGPS(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.gps.stopGPS();
    }

    public void start(View view)
    {
        // An invalid azimuth returns here with nothing stored and no navigation.
        if (!Globals.gps.txtBaselineAZ.isValid())
            return;

        // The text field is read again here, so an azimuth typed by hand replaces any bearing that
        // was worked out from a picked point.
        Globals.cFile.RefAzimuth = Globals.gps.txtBaselineAZ.getValueAsDouble();
        // The record gets the same value as Globals.cFile, so both carry the azimuth as it was in
        // the field.
        Globals.record.setRefAZ(Globals.cFile.RefAzimuth);

        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY only closes a keyboard that was not opened on purpose by the user.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        // The labels are detached before leaving so later GPS updates stop writing into this
        // screen's views.
        Globals.gps.disconnectGPSfromLabels();
        // The angle zeroing on the next step turns this reference azimuth into the TruPoint base
        // angle.
        Intent nextActivity = new Intent(getApplicationContext(), RTP_gps_origin_step3.class);
        // finish is not called, so this screen stays on the back stack.
        startActivity(nextActivity);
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
