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
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Second step of a two-point GPS resection. The right control point is entered as latitude,
 * longitude and altitude, and the origin's second shot holds the reading to it. On success the
 * origin record is solved and the file is saved.
 */
public class RAZ_gps_resection_cp2 extends AppCompatActivity {
    private TextView lbl_right_gps_heading;

    private VEditText txt_right_lat;
    private VEditText txt_right_lon;
    private VEditText txt_right_alt;
    private VEditText txt_right_SD;
    private VEditText txt_right_INC;
    private VEditText txt_right_AZ;
	private VEditText txt_right_TH;

	private Record recOrigin;
	private Record recCP1;
	private Record recCP2;


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raz_gps_resection_cp2);

		// UPDATE ACTION BAR REFERENCES TO THIS ACTIVITY
		Utilities.set_icon_images(findViewById(R.id.raz_gps_resection_layout));

		// CAPTURE FORM ELEMENTS FOR FAST EDITING
		txt_right_lat = (VEditText)findViewById(R.id.txt_right_LAT);
    	txt_right_lon = (VEditText)findViewById(R.id.txt_right_LON);
    	txt_right_alt = (VEditText)findViewById(R.id.txt_right_ALT);

        txt_right_SD = (VEditText)findViewById(R.id.txt_right_SD);
        txt_right_INC = (VEditText)findViewById(R.id.txt_right_INC);
        txt_right_AZ = (VEditText)findViewById(R.id.txt_right_AZ);
        txt_right_TH = (VEditText)findViewById(R.id.txt_right_TH);

        // GET BOTH CONTROL POINT RECORDS
		if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) { recOrigin = Globals.records.LastRecord(); }
		else { recOrigin = Globals.records.get(0); }
		// Records 1 and 2 are always the left and right control points. The origin is record 0
		// unless the resection is being reopened, in which case it is the last record.
		recCP1 = Globals.records.get(1);
		recCP2 = Globals.records.get(2);

		// DISPLAY THE KNOWN RIGHT CONTROL POINT
		txt_right_lat.setValueAsDouble(recCP2.Latitude);
		txt_right_lon.setValueAsDouble(recCP2.Longitude);
		txt_right_alt.setValueAsDouble(recCP2.getAltitude());

        // DISPLAY THE ZERO AZ AZIMUTH READINGS FOR THE RIGHT CONTROL POINT
        txt_right_SD.setValueAsDouble(recOrigin.Shot2.SD);
        txt_right_INC.setValueAsDouble(recOrigin.Shot2.INC);
        txt_right_AZ.setValueAsDouble(recOrigin.Shot2.AZ);

        // RECALL THE CONTROL POINT TARGET HEIGNT FROM THE FILE
        txt_right_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);

        // CAPTURE THE LIVE GPS TOGGLE
        // SET RIGHT LIVE GPS HEADING
        lbl_right_gps_heading = (TextView)findViewById(R.id.lbl_right_gps_heading);

        // The GPS point picker is enabled only when stored GPS points exist. Otherwise the heading
        // stays a plain label with no click handler.
        if  (Globals.gps_points!=null && Globals.gps_points.size()>0) {
            lbl_right_gps_heading.setTextColor(Globals.LTIred);
            lbl_right_gps_heading.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Create an ContextThemeWrapper object w/ custom style
                    ContextThemeWrapper ctw = new ContextThemeWrapper(RAZ_gps_resection_cp2.this, R.style.GPSpopupWindow);
                    //Creat the menu with ctw

                    PopupMenu menu = Utilities.getGPSpointMenu(ctw, lbl_right_gps_heading);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids start at 1, so id 1 selects listed point 0.
                            int intGPSIndex = item.getItemId()-1;
                            LatLon gps_point = Utilities.gpsMenuPoints.get(intGPSIndex);

                            // STOP LIVE GPS UPDATING
                            if (Globals.gps.bGPSUpdating) {
                                // Live updating is stopped first, so a later fix cannot overwrite
                                // the point the user just picked.
                                Globals.gps.toggleGPSupdating();
                            }

                            Globals.gps.hrmsBest = 0.0f;

                            txt_right_alt.setText(Utilities.FormatNum(gps_point.getAltitude(),3));
                            txt_right_lat.setText(Utilities.FormatNum(gps_point.Latitude,8));
                            txt_right_lon.setText(Utilities.FormatNum(gps_point.Longitude,8));

                            // Returning false leaves the click unconsumed, so PopupMenu still gets
                            // default handling.
                            return false;
                        }
                    });
                    menu.show();
                }
            });
        }

		// CLEAR THE ANGLE ZERO REFERENCE FOR THIS FILE
		Globals.cFile.RefAzimuth = 0.0;
		// RefAzimuth is zeroed first, so the origin's reference azimuth is the raw AZ of its first
		// shot, not an offset from an earlier reference.
		recOrigin.setRefAZ(recOrigin.Shot1.AZ);

		// UPDATE THE CURRENT SHOT ACTIVITY METHOD
		Globals.ShotProc = Globals.ShotProcNum.cRAZresectionRightCPgps;

		// BIND TO LASER DEVICE COMMUNICATION INTERFACE
		LaserData.appCompatActivity = this;
		// Readings left over from an earlier screen are dropped, so they cannot fill in this form.
		LaserData.Clear();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// CHECK BLUETOOTH
		if (LaserData.confirmBT(this)) {
			// Opening is tried only when not already connected. Any failure only shows a toast,
			// and the form can still be filled in by hand.
			try{ if (!LaserData.isConnected()) LaserData.openBT(); }
			catch (Exception ex) {
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE),1).show();
			}
		}
	}

	public void fire_laser(View v){
		// CHANGE FIRE LASER BUTTON TO TARGET LASER
		// PROGRAMMATICALLY HANDLE BUTTON GRAPHIC, SINCE IT CHANGES
		final ImageView ivFireButton = (ImageView) findViewById(R.id.btn_raz_fire);
		Utilities.set_icon_resource( ivFireButton, "target");
		ivFireButton.invalidate();

		// FIRE LASER
        LaserData.fireLaser();

		// RESTORE THE FIRE BUTTON GRAPHIC AFTER A SHORT DELAY
		Handler handler = new Handler();
		// The fire icon is restored 1200 ms later on the UI thread, however long the laser takes
		// to reply.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Utilities.set_icon_resource( ivFireButton, "fire");
				ivFireButton.invalidate();
			}
		}, 1200); // 1.2 SECONDS
	}

	// RECEIVE UPDATE ON CONNECTION STATUS
	public void recieve_laser_connection_update() {
		// EACH TIME CONNECTION HAS CHANGED FORCE MENU TO REFRESH
		invalidateOptionsMenu();
	}

	// RECEIVE BLUETOOTH LASER DATA
	public void recieve_laser_data() {
		// UPDATE DISPLAY WITH THE RECEIVED LASER READINGS
		if (LaserData.bAZ ) { txt_right_AZ.setValueAsDouble(LaserData.getAZ()); }
		// Each field is updated only when its flag is set, so a partial reading leaves the other
		// fields untouched.
		if (LaserData.bINC) { txt_right_INC.setValueAsDouble(LaserData.getINC()); }
		if (LaserData.bSD ) { txt_right_SD.setValueAsDouble(LaserData.getSD()); }
	}

	public void prev(View v){
		Intent intent = new Intent(getApplicationContext(), RAZ_gps_resection_cp1.class);
		startActivity(intent);
	}

	public void start(View v) {
        //
        // CHECK FORM VALIDATION
        if (!txt_right_lat.isValid()) return;
        if (!txt_right_lon.isValid()) return;
        if (!txt_right_alt.isValid()) return;
        if (!txt_right_SD.isValid()) return;
        if (!txt_right_INC.isValid()) return;
        if (!txt_right_AZ.isValid()) return;
        if (!txt_right_TH.isValid()) return;

        // GET CONTROL POINT SHOT DATA
        recCP2.Latitude = txt_right_lat.getValueAsDouble();
        recCP2.Longitude = txt_right_lon.getValueAsDouble();
        recCP2.setAltitude(txt_right_alt.getValueAsDouble());

        recOrigin.Shot2.SD = txt_right_SD.getValueAsDouble();
        recOrigin.Shot2.INC = txt_right_INC.getValueAsDouble();
        recOrigin.Shot2.AZ = txt_right_AZ.getValueAsDouble();
        recOrigin.Shot2.InstHt = LaserData.InstHT;
        recOrigin.Shot2.TargetHt = txt_right_TH.getValueAsDouble();
        // Local XYZ for CP2 is measured from CP1's latitude, longitude and altitude, so the solve
        // works in a frame relative to CP1.
        Point3D newXYZ = (new LatLon(recCP1.Latitude,recCP1.Longitude,recCP1.getAltitude())).XYZdestination(new LatLon(recCP2.Latitude,recCP2.Longitude,recCP2.getAltitude()));
        recCP2.X = newXYZ.X;
        recCP2.Y = newXYZ.Y;
        recCP2.Z = newXYZ.Z;

        // REJECT COINCIDENT CONTROL POINTS
        if (recCP1.X.equals(recCP2.X) && recCP1.Y.equals(recCP2.Y) && recCP1.Z.equals(recCP2.Z)) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.ERR_COINCIDENTCONTROLPOINTS), Toast.LENGTH_LONG).show();
            return;
        }

        // RESAVE THE FIRST RECORD AS A RANGE RANGE CALCULATED RECORD
        recOrigin.Orientation = Record.OrientationType.Left;  // ZERO REFERENCE LIES ON CP1-CP2 LINE TO THE LEFT OF THE LINE
        // CP1 and CP2 are set to 2 and 3 only for the solve. CP1 is reset to 0 after it, while CP2
        // keeps 3.
        recOrigin.CP1 = 2;
        recOrigin.setCP2(3);

        Record.RangeRangeCalcReturnCode e = recOrigin.CalcRangeRange();
        // Invalid stops here, before anything is copied or saved. InvalidZ only warns and goes on
        // with the save.
        if (e == Record.RangeRangeCalcReturnCode.Invalid) {Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show(); return;}
        if (e == Record.RangeRangeCalcReturnCode.InvalidZ){Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();}

        recOrigin.CP1 = 0;
        // The origin's two shots are copied onto the control point records as strings. The origin
        // shots are then replaced with blank ones, so only the solved origin position is kept.
        recCP1.Shot1.setStringForm(recOrigin.Shot1.getStringForm());
        recCP2.Shot1.setStringForm(recOrigin.Shot2.getStringForm());

        recOrigin.Shot1 = new Shot();
        recOrigin.Shot2 = new Shot();

        // All three records are locked before the save, so the written file stores them as
        // read-only.
        recOrigin.ReadOnly = true;
        recCP1.ReadOnly = true;
        recCP2.ReadOnly = true;

        Globals.cFile.WriteFile();

        // START THE NEXT ACTIVITY
        Intent intent;
        if (Globals.cFile.SurveyMethod==SurveyFile.SurveyMethodType.stVolumeAZ) {
            intent = new Intent(getApplicationContext(), RAZ_volume.class);
        }
        else{
            intent = new Intent(getApplicationContext(), RAZ_shotscreen.class);
        }
        // CLEAR_TOP removes the resection screens from the back stack, so Back cannot return into
        // a resection that has already been saved.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
		Utilities.set_menu_icons(menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_laser_status);
		if (item!=null) Utilities.set_menuitem_resource(item, LaserData.getLaserStatusIconName());
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
		return super.onOptionsItemSelected(item);
	}
}
