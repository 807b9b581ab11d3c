package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * First step of a resection from typed XYZ. It enters the left control point and the origin's
 * first shot to it, then opens the second step.
 */
public class RAZ_resection_cp1 extends AppCompatActivity {

    private VEditText txt_cp1_X;
    private VEditText txt_cp1_Y;
    private VEditText txt_cp1_Z;

    private VEditText txt_left_SD;
    private VEditText txt_left_INC;
    private VEditText txt_left_AZ;
	private VEditText txt_left_TH;

    private Record recOrigin;
    private Record recCP1;

    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raz_resection_cp1);

		// UPDATE ACTION BAR REFERENCES TO THIS ACTIVITY
        Utilities.set_icon_images(findViewById(R.id.raz_resection_layout));

		// CAPTURE FORM ELEMENTS FOR FAST EDITING
        txt_cp1_X = (VEditText) findViewById(R.id.txt_left_X);
        txt_cp1_Y = (VEditText) findViewById(R.id.txt_left_Y);
        txt_cp1_Z = (VEditText) findViewById(R.id.txt_left_Z);

        txt_left_SD = (VEditText) findViewById(R.id.txt_left_SD);
        txt_left_INC = (VEditText) findViewById(R.id.txt_left_INC);
        txt_left_AZ = (VEditText) findViewById(R.id.txt_left_AZ);
        txt_left_TH = (VEditText)findViewById(R.id.txt_left_TH);

        // GET THE ORIGIN AND LEFT CONTROL POINT RECORDS
		if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) { recOrigin = Globals.records.LastRecord(); }
        else { recOrigin = Globals.records.get(0); }
		// Record 1 is always the left control point. The origin is record 0 unless the resection
		// is being reopened with a new origin record at the end.
		recCP1 = Globals.records.get(1);

        

        // DISPLAY KNOWN LEFT CONTROL POINT COORDINATES
        txt_cp1_X.setValueAsDouble(recCP1.X);
        txt_cp1_Y.setValueAsDouble(recCP1.Y);
        txt_cp1_Z.setValueAsDouble(recCP1.Z);

        // DISPLAY ZERO AZ READING TO LEFT CONTROL POINT
        txt_left_SD.setValueAsDouble(recOrigin.Shot1.SD);
        txt_left_INC.setValueAsDouble(recOrigin.Shot1.INC);
        txt_left_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
        txt_left_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);

        // CLEAR THE ANGLE ZERO REFERENCE FOR THIS FILE
        Globals.cFile.RefAzimuth = 0.0;
        // The reference azimuth is taken from the shot to CP1, which makes the left control point
        // the zero direction.
        recOrigin.setRefAZ(recOrigin.Shot1.AZ);

		// UPDATE THE CURRENT SHOT ACTIVITY METHOD
		Globals.ShotProc = Globals.ShotProcNum.cRAZresectionLeftCP;

		// BIND TO LASER DEVICE COMMUNICATION INTERFACE
		LaserData.appCompatActivity = this;
		// Readings left over from an earlier screen are dropped, so they cannot fill in the
		// left-shot fields.
		LaserData.Clear();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// CHECK BLUETOOTH
		if (LaserData.confirmBT(this)) {
			// Opening is tried only when not already connected. Any failure only shows a toast,
			// and values can still be typed in.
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
		// The fire icon is restored 1200 ms later, whether or not a reading has arrived.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				Utilities.set_icon_resource( ivFireButton, "fire");
				ivFireButton.invalidate();
			}
		}, 1200); // 1.2 SECONDS
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from CP2: take the laser readings and the left-leg mode again
		Globals.ShotProc = Globals.ShotProcNum.cRAZresectionLeftCP;
		LaserData.appCompatActivity = this;
	}

	// RECEIVE UPDATE ON CONNECTION STATUS
	public void recieve_laser_connection_update() {
		// EACH TIME CONNECTION HAS CHANGED FORCE MENU TO REFRESH
		invalidateOptionsMenu();
	}

	// RECEIVE BLUETOOTH LASER DATA
	public void recieve_laser_data() {
		// UPDATE DISPLAY WITH THE RECEIVED LASER READINGS
		if (LaserData.bAZ ) { txt_left_AZ.setValueAsDouble(LaserData.getAZ()); }
		if (LaserData.bINC) { txt_left_INC.setValueAsDouble(LaserData.getINC()); }
		// Each field is updated only when its flag is set, so a partial reading leaves the other
		// fields untouched.
		if (LaserData.bSD ) { txt_left_SD.setValueAsDouble(LaserData.getSD()); }
	}

	public void start(View v) {
        //
        // CHECK FORM VALIDATION
        if (!txt_cp1_X.isValid()) return;
        if (!txt_cp1_Y.isValid()) return;
        if (!txt_cp1_Z.isValid()) return;
        if (!txt_left_SD.isValid()) return;
        if (!txt_left_INC.isValid()) return;
        if (!txt_left_AZ.isValid()) return;
        // Any invalid field stops the step with no record changed. Fields are checked in form
        // order.
        if (!txt_left_TH.isValid()) return;

        // GET CONTROL POINT SHOT DATA
        recCP1.X = txt_cp1_X.getValueAsDouble();
        recCP1.Y = txt_cp1_Y.getValueAsDouble();
        recCP1.Z = txt_cp1_Z.getValueAsDouble();

        recOrigin.Shot1.SD = txt_left_SD.getValueAsDouble();
        recOrigin.Shot1.INC = txt_left_INC.getValueAsDouble();
        recOrigin.Shot1.AZ = txt_left_AZ.getValueAsDouble();
        // Instrument height comes from the laser's current setting, not from the form.
        recOrigin.Shot1.InstHt = LaserData.InstHT;
        recOrigin.Shot1.TargetHt = txt_left_TH.getValueAsDouble();


        //
        // LAUNCH NEXT ACTIVITY
        startActivity(new Intent(getApplicationContext(), RAZ_resection_cp2.class));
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
