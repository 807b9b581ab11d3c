/*
 * Records the first control point of a GPS resection. onCreate picks the origin and CP1 records
 * from Globals.records and fills the left-hand fields from CP1's position and the origin's Shot1.
 * It also readies LaserData and the shared WLAN link. CP1's position can be typed or picked from
 * stored GPS points in the caption popup; SD, INC and AZ can be filled from a polar laser shot
 * read in recieve_laser_data. start checks every field, writes position and HRMS into CP1 and the
 * shot into the origin's Shot1, then opens RTP_gps_resection_cp2.
 */
package com.syvara.mapsmart.ActivityClasses;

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

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Screen for the first (left) control point of a GPS resection with a TruPoint (WLAN). It reads
 * CP1's GPS position and the shot from the origin to CP1, then hands off to RTP_gps_resection_cp2,
 * which solves the origin.
 */
public class RTP_gps_resection_cp1 extends AppCompatActivity {

    /**
     * CP1's position fields. The popup writes formatted text into them, and start reads them back
     * as doubles.
     */
    private VEditText txt_left_lat;
    private VEditText txt_left_lon;
    private VEditText txt_left_alt;
    /**
     * Shot fields. The laser fills SD, INC and AZ; TH is only ever typed.
     */
    private VEditText txt_left_SD;
    private VEditText txt_left_INC;
    private VEditText txt_left_AZ;
    private VEditText txt_left_TH;
    private TextView lbl_left_gps_heading;

    /**
     * start writes into these two objects; no record is added or reordered on this screen.
     */
    private Record recOrigin;
    private Record recCP1;

    private ImageView ivFireButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_gps_resection_cp1);
        Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        txt_left_lat = (VEditText)findViewById(R.id.txt_left_LAT);
        txt_left_lon = (VEditText)findViewById(R.id.txt_left_LON);
        txt_left_alt = (VEditText)findViewById(R.id.txt_left_ALT);
        txt_left_SD = (VEditText) findViewById(R.id.txt_left_SD);
        txt_left_INC = (VEditText) findViewById(R.id.txt_left_INC);
        txt_left_AZ = (VEditText) findViewById(R.id.txt_left_AZ);
        txt_left_TH = (VEditText) findViewById(R.id.txt_left_TH);


        // When a resection is reopened the origin record was appended at the end, so the origin is
        // taken from the last record. Otherwise it is record 0. CP1 is always record 1.
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd)
            recOrigin = Globals.records.LastRecord();
        else
            recOrigin = Globals.records.get(0);

        // CP1 is taken from index 1 whichever record serves as the origin.
        recCP1 = Globals.records.get(1);

        // Populate left hand side of the screen for resection CP1
        txt_left_lat.setValueAsDouble(recCP1.Latitude);
        txt_left_lon.setValueAsDouble(recCP1.Longitude);
        txt_left_alt.setValueAsDouble(recCP1.getAltitude());

        // The CP1 shot is kept in Shot1 of the origin record, not in the CP1 record itself.
        txt_left_SD.setValueAsDouble(recOrigin.Shot1.SD);
        txt_left_INC.setValueAsDouble(recOrigin.Shot1.INC);
        txt_left_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
        txt_left_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);

        //get image
        ivFireButton = (ImageView)findViewById(R.id.btn_rtp_fire);

        // If there are gps points in the gps_points array, then enable the ability to choose a gps point.
        lbl_left_gps_heading = (TextView)findViewById(R.id.lbl_left_origin_cp1gps);
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_left_gps_heading.setTextColor(Globals.LTIred);
            lbl_left_gps_heading.setOnClickListener(new View.OnClickListener() {
                // Creating the instance of PopupMenu
                public void onClick(View v) {
                    PopupMenu popup = Utilities.getGPSpointMenu(new ContextThemeWrapper(RTP_gps_resection_cp1.this, R.style.GPSpopupWindow), lbl_left_gps_heading);

                    // Registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemID = item.getItemId()-1; // ID will be 1-based, so subtract 1 to get index of item
                            LatLon point = Utilities.gpsMenuPoints.get(itemID);
                            // Live GPS updates are stopped so they cannot overwrite the chosen
                            // point. hrmsBest is zeroed so that no HRMS note is appended for a
                            // manually picked point.
                            if (Globals.gps.bGPSUpdating)
                                Globals.gps.toggleGPSupdating();
                            Globals.gps.hrmsBest=0;
                            // The popup sets text through Utilities.FormatNum, with 3 decimals for
                            // altitude and 8 for latitude and longitude; start parses that text
                            // back.
                            txt_left_alt.setText(Utilities.FormatNum(point.getAltitude(), 3));
                            txt_left_lat.setText(Utilities.FormatNum(point.Latitude,8));
                            txt_left_lon.setText(Utilities.FormatNum(point.Longitude,8));
                            return false;
                        }
                    });

                    popup.show();//showing popup menu
                }
            }); //closing the setOnClickListener method
        }

        // The origin NEVER has a specified azimuth or a bearing
        Globals.cFile.RefAzimuth = 0.0;
        // The origin's reference azimuth is set from Shot1.AZ as loaded here. start later changes
        // Shot1.AZ but does not call setRefAZ again.
        recOrigin.setRefAZ(recOrigin.Shot1.AZ);

        // Mark that we are in RTP Resection CP1 with gps
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionLeftCPgps;

        // Prepare for laser data
        LaserData.appCompatActivity = this;
        LaserData.mCtx = this.getApplicationContext();
        // Clear runs only on creation; onResume points LaserData back at this activity but does
        // not clear it.
        LaserData.Clear();
        // The soft keyboard stays hidden when this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The WLAN link is created only once and is shared by later screens.
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize(); // One time initializations
            Globals.truPointWLAN.connectionHandler = new Handler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from CP2: take the laser readings and the left-leg mode again
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionLeftCPgps;
        // Repointing LaserData here, and not only in onCreate, makes it hold this activity again
        // after returning from another screen.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = this.getApplicationContext();
    }

    // Called from truPointWLAN via Handler() to get icon updates
    public void recieve_laser_connection_update(String msg) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again and refresh the laser status
        // icon.
        invalidateOptionsMenu();
    }

    public void laser_pointer_off (View v)
    {
        // Without a connection these laser actions are ignored silently.
        if (!Globals.truPointWLAN.isConnected()) return;

        Globals.truPointWLAN.LaserPointerOff();
    }

    public void laser_pointer_on (View v)
    {
        if (!Globals.truPointWLAN.isConnected()) return;

        Globals.truPointWLAN.LaserPointerOn();
    }

    /**
     * Does nothing when no laser is connected. The icon shows "target" for 1.2 seconds while the
     * polar measurement runs.
     */
    public void fire_laser(View view)
    {
        if (!Globals.truPointWLAN.isConnected()) return;

        // Change the fire button icon to "target"
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();

        // Unlike the angle-only shot on step three, this asks for a polar measurement, whose
        // values recieve_laser_data reads.
        Globals.truPointWLAN.StartPolarMeasurement();

        // Wait 1.2 seconds, and then change the icon back to "fire"
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
    }

    // Displays SD, INC and AZ values after they have been loaded; the target height stays as typed
    public void recieve_laser_data() {

        // Each flag guards its own field, so a partial reading updates only the values it holds
        // and leaves the others as they were.
        if (LaserData.bAZ)
            txt_left_AZ.setValueAsDouble(LaserData.getAZ());

        if (LaserData.bINC)
            txt_left_INC.setValueAsDouble(LaserData.getINC());

        if (LaserData.bSD)
            txt_left_SD.setValueAsDouble(LaserData.getSD());
    }

    /**
     * Every field must be valid before anything is changed. One bad field stops the save and
     * leaves both records untouched. Nothing is solved here; RTP_gps_resection_cp2 does that.
     */
    public void start(View view)
    {
        // The fields are checked in screen order, and the first invalid one returns at once.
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

        //
        // RECORD CP1
        recCP1.Latitude = txt_left_lat.getValueAsDouble();
        recCP1.Longitude = txt_left_lon.getValueAsDouble();
        recCP1.setAltitude(txt_left_alt.getValueAsDouble());
        // hrmsBest goes through Float.toString so the stored value is the short decimal form of
        // the float, not its widened double expansion.
        recCP1.RMS = Double.parseDouble((new Float(Globals.gps.hrmsBest)).toString());
        // Only a positive HRMS adds a note, and picking a stored point zeroes it. The text is
        // appended, so any existing note is kept.
        if (recCP1.RMS>0)
            recCP1.Note += " "+getString(R.string.CAP_HRMS)+Utilities.FormatNum(recCP1.RMS);

        //
        // UPDATE RECORD ORIGIN WITH CP1 DATA
        recOrigin.Shot1.SD = txt_left_SD.getValueAsDouble();
        recOrigin.Shot1.INC = txt_left_INC.getValueAsDouble();
        recOrigin.Shot1.AZ = txt_left_AZ.getValueAsDouble();
        // The instrument height comes from the laser settings and not from a field on this screen.
        recOrigin.Shot1.InstHt = LaserData.InstHT;
        recOrigin.Shot1.TargetHt = txt_left_TH.getValueAsDouble();

        // Go to the next activity
        Intent intent = new Intent(getApplicationContext(), RTP_gps_resection_cp2.class);
        // finish is not called, so this screen stays on the stack and onResume restores its laser
        // setup on return.
        startActivity(intent);
    }



    // Override to start action bar menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Uses menu_origin_shots, with icons set by Utilities.
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    // Override to use on menu prepared system call back
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Since icon updates happen via Handler(), we only make the call here
        MenuItem menu_item = menu.findItem(R.id.action_laser_status);

        // With no link yet the status item shows the "nolaser" icon instead of keeping the
        // inflated one.
        if (menu_item != null) {
            if (Globals.truPointWLAN != null)
                Utilities.set_menuitem_resource(menu_item, Globals.truPointWLAN.getLaserStatusIconId());
            else
                Utilities.set_menuitem_resource(menu_item, "nolaser");
        }

        return true;
    }

    // Override to set all our action bar menu selects
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The helper gets this activity, then the superclass still receives the item.
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }

}
