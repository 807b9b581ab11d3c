/*
 * Second step of a GPS-origin radial survey: it sets the reference azimuth of the baseline. The
 * user types it, or picks a stored GPS point, in which case the bearing from the origin saved in
 * Globals.record by step one to that point is computed and shown. start() reads the azimuth field
 * back into Globals.cFile and the record, detaches GPS from the labels and shows a reminder. Its
 * Next button opens either the volume screen or the shot screen, chosen by the survey method.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.GpsTextView;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAE_gps_origin_step2 extends BaseActivity {

    private GpsTextView lblRAERefAZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rae_gps_origin_step2);

        final TextView lbl_bl_gps_heading = (TextView)findViewById(R.id.lblRAEOriginCaption2);
        // As in step one, the heading is clickable only when stored GPS points exist.
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_bl_gps_heading.setTextColor(Globals.LTIred);
            lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( RAE_gps_origin_step2.this, R.style.GPSpopupWindow);
                    PopupMenu popup = Utilities.getGPSpointMenu(ctw, lbl_bl_gps_heading);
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
                            // Unlike step one, the altitude is shown without adding the antenna
                            // height.
                            Globals.gps.txtAltitude.setValueAsDouble(latlon.getAltitude());
                            Globals.gps.txtLatitude.setValueAsDouble(latlon.Latitude);
                            Globals.gps.txtLongitude.setValueAsDouble(latlon.Longitude);

                            // Globals.record holds the origin written by step one, so the bearing
                            // runs from the origin to the picked point.
                            LatLon ll = new LatLon(Globals.record);
                            Globals.cFile.RefAzimuth = ll.Bearing(latlon);
                            // The bearing is shown to three decimals, and invalidate() makes the
                            // field redraw.
                            Globals.gps.txtBaselineAZ.setText(Utilities.FormatNum(Globals.cFile.RefAzimuth, 3));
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
        // GPS runs only while this screen is in front; onPause stops it.
        Globals.gps.startGPS(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.gps.stopGPS();
    }

    public void start(View view)
    {
        // Nothing happens until the azimuth field holds a valid value.
        if (!Globals.gps.txtBaselineAZ.isValid())
            return;

        // The azimuth is read back from the field rather than from the earlier bearing, so an edit
        // typed after picking a point wins.
        Globals.cFile.RefAzimuth = Globals.gps.txtBaselineAZ.getValueAsDouble();
        Globals.record.setRefAZ(Globals.cFile.RefAzimuth);

        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        Globals.gps.disconnectGPSfromLabels();
        Intent shotsActivity;
        // stVolumeAE goes to the volume screen; every other survey method goes to the shot screen.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAE) {
            shotsActivity = new Intent(getApplicationContext(), RAE_volume.class);
        } else {
            shotsActivity = new Intent(getApplicationContext(), RAE_shotscreen.class);
        }
        // The anonymous listener can capture only a final or effectively final local, and
        // shotsActivity is assigned on two branches, so this final copy is needed.
        final Intent shotsActivityNext = shotsActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.REM_RADIALAEGPS);
        // The dialog cannot be cancelled, so Next is the only way out and it always starts the
        // chosen screen.
        builder
                .setCancelable(false)
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        startActivity(shotsActivityNext);
                    }
                });
        final AlertDialog alert = builder.create();
        // The buttons are styled in onShow because AlertDialog.getButton can return null before
        // the dialog is shown.
        alert.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared menu handling runs first, then the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
