/*
 * Lets the user type coordinates for two control points and stores them in the first two shared
 * records. It then saves the survey file and opens the shot screen. The defaults put CP1 at the
 * origin and CP2 10 units along X. Laser horizontal distance readings fill only CP2's X field.
 * start checks all six fields, rejects identical points, and then runs hashing setup and the file
 * write before navigating. With reminders on, navigation waits for the dialog's OK button.
 * shootcp2 switches to the screen that derives CP2 from a laser shot instead.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * <p>
 * Description: ENTER CONTROL POINT
 */
public class RR_origin_enter_cp2 extends AppCompatActivity {

	VEditText txt_cp1_X, txt_cp1_Y, txt_cp1_Z, txt_cp2_X, txt_cp2_Y, txt_cp2_Z;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rr_origin_enter_cp2);

		txt_cp1_X = (VEditText) findViewById(R.id.rr_origin_cp1_X);
		txt_cp1_Y = (VEditText) findViewById(R.id.rr_origin_cp1_Y);
		txt_cp1_Z = (VEditText) findViewById(R.id.rr_origin_cp1_Z);
		txt_cp2_X = (VEditText) findViewById(R.id.rr_origin_cp2_X);
		txt_cp2_Y = (VEditText) findViewById(R.id.rr_origin_cp2_Y);
		txt_cp2_Z = (VEditText) findViewById(R.id.rr_origin_cp2_Z);

		// Insert Defaults Values
		txt_cp1_X.setValueAsDouble(0.0);
		txt_cp1_Y.setValueAsDouble(0.0);
		txt_cp1_Z.setValueAsDouble(0.0);
		txt_cp2_X.setValueAsDouble(10.0);
		txt_cp2_Y.setValueAsDouble(0.0);
		txt_cp2_Z.setValueAsDouble(0.0);

		// Sets the shot step for CP2 X entry, matching the single field that recieve_laser_data
		// fills.
		Globals.ShotProc = Globals.ShotProcNum.cRRoriginCp2X;

		// Initialize class
		LaserData.appCompatActivity = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A Bluetooth failure only shows a toast, so the coordinates can still be typed by hand.
		if(LaserData.confirmBT(this)){
			try {
				if (!LaserData.isConnected())
					LaserData.openBT();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void shootcp2 (View v) {
		Intent i = new Intent(getApplicationContext(), RR_origin_shoot_cp2.class);
		startActivity(i);
	}

	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	public void recieve_laser_data() {
		// Only HD is used, so with the defaults a measured horizontal distance of 12.5 puts CP2 at
		// X 12.5, Y 0, Z 0.
		if (LaserData.bHD)
			txt_cp2_X.setValueAsDouble(LaserData.getHD());
	}

	public void start (View v){

		// The fields are checked in order, and the first invalid one ends the method before any
		// record is touched.
		if (!txt_cp1_X.isValid())
			return;

		if (!txt_cp1_Y.isValid())
			return;

		if (!txt_cp1_Z.isValid())
			return;

		if (!txt_cp2_X.isValid())
			return;

		if (!txt_cp2_Y.isValid())
			return;

		if (!txt_cp2_Z.isValid())
			return;

		// Needs at least two records, with index 0 holding CP1 and index 1 holding CP2.
		Record rec0 = Globals.records.get(0);
		Record rec1 = Globals.records.get(1);

		rec0.X 	= txt_cp1_X.getValueAsDouble();
		rec0.Y	= txt_cp1_Y.getValueAsDouble();
		rec0.Z	= txt_cp1_Z.getValueAsDouble();
		rec1.X = txt_cp2_X.getValueAsDouble();
		rec1.Y = txt_cp2_Y.getValueAsDouble();
		rec1.Z = txt_cp2_Z.getValueAsDouble();

		// The coordinates are boxed values compared with equals, and the pair is rejected only
		// when all three match, e.g. 0,0,0 against 0,0,0 fails while 0,0,0 against 0,0,0.001
		// passes. A rejected pair has already been copied into the records, but the file is not
		// written.
		if (rec0.X.equals(rec1.X) && rec0.Y.equals(rec1.Y) && rec0.Z.equals(rec1.Z)){
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_COINCIDENTCONTROLPOINTS), Toast.LENGTH_LONG).show();
			return;
		}

		HashSupport.HashInit();
		SurveyFile.WriteFile();

		// With reminders on, the shot screen opens only from the dialog's OK button.
		if(Globals.Reminders){
			AlertDialog.Builder reminders = new AlertDialog.Builder(this);
			reminders.setMessage(R.string.REM_RANGETRI);

			reminders.setPositiveButton(R.string.BTN_OK,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(getApplicationContext(), RR_shotscreen.class);
					startActivity(i);
				}
			});
			reminders.create().show();
		}
		else{
			Intent i = new Intent(getApplicationContext(), RR_shotscreen.class);
			startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
		Utilities.set_menu_icons(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		//Changed color based on status

		MenuItem menu_item_laser_status = menu.findItem(R.id.action_laser_status);
		if(menu_item_laser_status != null)
			Utilities.set_menuitem_resource(menu_item_laser_status, LaserData.getLaserStatusIconName());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unlike the other origin screens, this one stores its full class name in
		// Globals.callingClass before delegating the item.
		Globals.callingClass = "com.syvara.mapsmart.ActivityClasses.RR_origin_enter_cp2";
		Context context = this;
		FragmentManager fm = getSupportFragmentManager();

		ActionBarOptionsHelper.handleOnItemSelected(context, fm, item);

		return super.onOptionsItemSelected(item);
	}
}
