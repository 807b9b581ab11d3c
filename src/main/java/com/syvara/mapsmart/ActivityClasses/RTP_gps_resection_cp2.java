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
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Point3D;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Screen for the second control point of a GPS resection. It reads CP2's coordinates and the shot
 * from the origin to CP2, then re-solves the origin from CP1 and CP2 before moving on to the shot
 * screens.
 */
public class RTP_gps_resection_cp2 extends AppCompatActivity {

    private VEditText txt_right_lat;
    private VEditText txt_right_lon;
    private VEditText txt_right_alt;
    private VEditText txt_right_SD;
    private VEditText txt_right_INC;
    private VEditText txt_right_AZ;
    private VEditText txt_right_TH;
    private TextView lbl_right_gps_heading;

    private Record recOrigin;
    private Record recCP1;
    private Record recCP2;

    private ImageView ivFireButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_gps_resection_cp2);
		Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        txt_right_lat = (VEditText)findViewById(R.id.txt_right_LAT);
        txt_right_lon = (VEditText)findViewById(R.id.txt_right_LON);
        txt_right_alt = (VEditText)findViewById(R.id.txt_right_ALT);
        txt_right_SD = (VEditText) findViewById(R.id.txt_right_SD);
        txt_right_INC = (VEditText) findViewById(R.id.txt_right_INC);
        txt_right_AZ = (VEditText) findViewById(R.id.txt_right_AZ);
        txt_right_TH = (VEditText) findViewById(R.id.txt_right_TH);


        // When a resection is reopened the origin record was appended at the end, so the origin is
        // taken from the last record. Otherwise it is record 0. CP1 and CP2 are always records 1
        // and 2, so at least three records must exist.
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd)
            recOrigin = Globals.records.LastRecord();
        else
            recOrigin = Globals.records.get(0);

        recCP1 = Globals.records.get(1);
        recCP2 = Globals.records.get(2);

        // Populate right hand side of the screen for resection CP2
        txt_right_lat.setValueAsDouble(recCP2.Latitude);
        txt_right_lon.setValueAsDouble(recCP2.Longitude);
        txt_right_alt.setValueAsDouble(recCP2.getAltitude());

        // The CP2 shot is kept in Shot2 of the origin record, not in the CP2 record itself.
        txt_right_SD.setValueAsDouble(recOrigin.Shot2.SD);
        txt_right_INC.setValueAsDouble(recOrigin.Shot2.INC);
        txt_right_AZ.setValueAsDouble(recOrigin.Shot2.AZ);
        txt_right_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);

        //get image
        ivFireButton = (ImageView)findViewById(R.id.btn_rtp_fire);

        // If there are gps points in the gps_points array, then enable the ability to choose a gps point.
        lbl_right_gps_heading = (TextView)findViewById(R.id.lbl_right_gps_heading);
        if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
            lbl_right_gps_heading.setTextColor(Globals.LTIred);
            lbl_right_gps_heading.setOnClickListener(new View.OnClickListener() {
                // Creating the instance of PopupMenu
                public void onClick(View v) {
                    PopupMenu popup = Utilities.getGPSpointMenu(new ContextThemeWrapper(RTP_gps_resection_cp2.this, R.style.GPSpopupWindow), lbl_right_gps_heading);

                    // Registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item IDs start at 1, so item 1 maps to listed point index 0.
                            int itemID = item.getItemId()-1; // ID will be 1-based, so subtract 1 to get index of item
                            LatLon point = Utilities.gpsMenuPoints.get(itemID);
                            // Live GPS updates are stopped so they cannot overwrite the chosen
                            // point. hrmsBest is zeroed so that no HRMS note is appended for a
                            // manually picked point.
                            if (Globals.gps.bGPSUpdating)
                                Globals.gps.toggleGPSupdating();
                            Globals.gps.hrmsBest=0;
                            txt_right_alt.setText(Utilities.FormatNum(point.getAltitude(), 3));
                            txt_right_lat.setText(Utilities.FormatNum(point.Latitude,8));
                            txt_right_lon.setText(Utilities.FormatNum(point.Longitude,8));
                            return false;
                        }
                    });

                    popup.show();//showing popup menu
                }
            }); //closing the setOnClickListener method
        }

        // The file reference azimuth is cleared and the origin is referenced to its own Shot1
        // azimuth. The real base angle is only computed in start() after the range-range solution.
        Globals.cFile.RefAzimuth = 0.0;
		recOrigin.setRefAZ(recOrigin.Shot1.AZ);

        // Mark that we are in RTP Resection CP2 with gps
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionRightCPgps;

        // Prepare for laser data
        LaserData.appCompatActivity = this;
        LaserData.Clear();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new android.os.Handler();
        }
    }

    // Called from truPointWLAN via Handler() to get icon updates
    public void recieve_laser_connection_update(String msg) {
        invalidateOptionsMenu();
    }

    public void laser_pointer_off (View v)
    {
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

    // Displays SD, INC and AZ values after they have been loaded
    public void recieve_laser_data() {

        if (LaserData.bAZ)
            txt_right_AZ.setValueAsDouble(LaserData.getAZ());

        if (LaserData.bINC)
            txt_right_INC.setValueAsDouble(LaserData.getINC());

        if (LaserData.bSD)
            txt_right_SD.setValueAsDouble(LaserData.getSD());
    }


    public void prev(View view) {
        Intent intent = new Intent(getApplicationContext(), RTP_gps_resection_cp1.class);
        startActivity(intent);
    }

    /**
     * Every field must be valid before anything is changed. One bad field stops the save and
     * leaves all records untouched.
     */
    public void start(View view)
    {
        if (!txt_right_lat.isValid())
            return;

        if (!txt_right_lon.isValid())
            return;

        if (!txt_right_alt.isValid())
            return;

        if (!txt_right_SD.isValid())
            return;

        if (!txt_right_INC.isValid())
            return;

        if (!txt_right_AZ.isValid())
            return;

        if (!txt_right_TH.isValid())
            return;

        //
        // RECORD CP2
        recCP2.Latitude = txt_right_lat.getValueAsDouble();
        recCP2.Longitude = txt_right_lon.getValueAsDouble();
        recCP2.setAltitude(txt_right_alt.getValueAsDouble());
        // hrmsBest goes through Float.toString so the stored value is the short decimal form of
        // the float, not its widened double expansion.
        recCP2.RMS = Double.parseDouble((new Float(Globals.gps.hrmsBest)).toString());
        if (recCP2.RMS>0)
            recCP2.Note += " "+getString(R.string.CAP_HRMS)+Utilities.FormatNum(recCP2.RMS);
        recCP2.AntennaHeight = 0.0;

        //
        // UPDATE RECORD ORIGIN WITH CP2 DATA
        recOrigin.Shot2.SD = txt_right_SD.getValueAsDouble();
        recOrigin.Shot2.INC = txt_right_INC.getValueAsDouble();
        recOrigin.Shot2.AZ = txt_right_AZ.getValueAsDouble();
        recOrigin.Shot2.InstHt = LaserData.InstHT;
        recOrigin.Shot2.TargetHt = txt_right_TH.getValueAsDouble();

        // Calculate the location of CP 2
        LatLon llCP1 = new LatLon(recCP1.Latitude, recCP1.Longitude, recCP1.getAltitude());
        LatLon llCP2 = new LatLon(recCP2.Latitude, recCP2.Longitude, recCP2.getAltitude());
        Point3D pt = llCP1.XYZdestination(llCP2);
        recCP2.X = pt.X;
        recCP2.Y = pt.Y;
        recCP2.Z = pt.Z;



        //
        // Retriangulate TP
        //
        recOrigin.Orientation = Record.OrientationType.Left;
		// Point numbers 2 and 3 are the CP1 and CP2 records used by the range-range solution.
		recOrigin.CP1 = 2;
		recOrigin.setCP2(3);
		Record.RangeRangeCalcReturnCode rc = recOrigin.CalcRangeRange();

		// An Invalid result aborts the save, and the origin is left with the shot data entered so
		// far. InvalidZ only warns and continues.
		if (rc == Record.RangeRangeCalcReturnCode.Invalid)
		{
			Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
			return;
		}

		if (rc == Record.RangeRangeCalcReturnCode.InvalidZ)
            Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();

        //
        // UPDATE TP BASE ANGLE - USE CP1 (POINT 2) TO FIND BASE ANGLE
        //

        // Get the azimuth between TP and CP1 (point 2)
        double CalcAZ = Trig.CalcAZ(recOrigin.PointNumber, 2);
        // Subtract the laser AZ, and that is our base angle
        double refTP = (CalcAZ - recOrigin.Shot1.AZ) % Trig.Get360();
        recOrigin.setRefAZ(refTP);

        // Also set our BaseAngle for TruPoint, so that the TruPoint screens set this angle when they load
        Globals.cFile.RefTpBaseAngle = refTP;


        // Reset CP1, so this can be reevaluated when/if we have a third resection point recorded
        recOrigin.CP1 = 0;
		recCP1.Shot1.setStringForm(recOrigin.Shot1.getStringForm());
		recCP2.Shot1.setStringForm(recOrigin.Shot2.getStringForm());
		recOrigin.Shot1 = new Shot();
		recOrigin.Shot2 = new Shot();
		recOrigin.ReadOnly = true;
        recCP1.ReadOnly = true;
        recCP2.ReadOnly = true;

		SurveyFile.WriteFile();


		Intent intent;
		if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeTP)
			intent = new Intent(getApplicationContext(), RTP_volume.class);
		else
			intent = new Intent(getApplicationContext(), RTP_shotscreen.class);

        // Make sure we can't come back to the resection screens with the back button
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}



    // Override to start action bar menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    // Override to use on menu prepared system call back
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Since icon updates happen via Handler(), we only make the call here
        MenuItem menu_item = menu.findItem(R.id.action_laser_status);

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

        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }

}
