/*
 * Derives CP2's coordinates from one shot taken at CP1, using horizontal distance, azimuth,
 * inclination and target height. It stores both points in the first two shared records, saves the
 * survey file and opens the shot screen. Laser readings fill HD, AZ and INC as they arrive. start
 * validates all seven fields and pushes the typed HD, AZ and INC back into LaserData. It then
 * rebuilds the slope distance and sets CP2 to CP1 plus the offset computed by Shot1.CalcXYZ.
 * entercp2 switches to the screen where CP2 is typed directly.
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
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * <p>
 * Description: SHOOT CONTROL POINT (SHOT 1)
 */
public class RR_origin_shoot_cp2 extends AppCompatActivity {

	VEditText txt_cp1_X, txt_cp1_Y, txt_cp1_Z, txt_cp2_HD, txt_cp2_AZ, txt_cp2_INC, txt_cp2_TH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rr_origin_shoot_cp2);

		txt_cp1_X = (VEditText) findViewById(R.id.rr_origin_cp1_X);
		txt_cp1_Y = (VEditText) findViewById(R.id.rr_origin_cp1_Y);
		txt_cp1_Z = (VEditText) findViewById(R.id.rr_origin_cp1_Z);
		txt_cp2_HD = (VEditText) findViewById(R.id.rr_origin_cp2_HD);
		txt_cp2_AZ = (VEditText) findViewById(R.id.rr_origin_cp2_AZ);
		txt_cp2_INC = (VEditText) findViewById(R.id.rr_origin_cp2_INC);
		txt_cp2_TH = (VEditText) findViewById(R.id.rr_origin_cp2_TH);

		// Insert Defaults Values
		txt_cp1_X.setValueAsDouble(0.0);
		txt_cp1_Y.setValueAsDouble(0.0);
		txt_cp1_Z.setValueAsDouble(0.0);
		txt_cp2_HD.setValueAsDouble(0.0);
		// The azimuth defaults to Trig.Get90() rather than zero, while every other field starts at
		// 0.0.
		txt_cp2_AZ.setValueAsDouble(Trig.Get90());
		txt_cp2_INC.setValueAsDouble(0.0);
		txt_cp2_TH.setValueAsDouble(0.0);

		Globals.ShotProc = Globals.ShotProcNum.cRRoriginCp2SDINC;

		// Initialize class
		LaserData.appCompatActivity = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if(LaserData.confirmBT(this)){
			try {
				if (!LaserData.isConnected())
					LaserData.openBT();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void entercp2 (View v) {
		Intent i = new Intent(getApplicationContext(), RR_origin_enter_cp2.class);
		startActivity(i);
	}

	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	public void recieve_laser_data(){

		if(LaserData.bHD)
			txt_cp2_HD.setValueAsDouble(LaserData.getHD());

		if(LaserData.bAZ)
			txt_cp2_AZ.setValueAsDouble(LaserData.getAZ());

		if(LaserData.bINC)
			txt_cp2_INC.setValueAsDouble(LaserData.getINC());

		// When the laser sent HD but no SD, the slope distance is derived as HD / cos(INC), e.g.
		// HD 10 with an inclination whose cosine is 0.5 gives SD 20; as the cosine nears zero the
		// result grows without bound.
		if(!LaserData.bSD & LaserData.bHD)
			LaserData.setSD(LaserData.getHD()/ Math.cos(Trig.Radians(LaserData.getINC())));
	}

	public void start(View v){

		// The fields are checked in order, and the first invalid one ends the method before any
		// record or LaserData value changes.
		if (!txt_cp1_X.isValid())
			return;

		if (!txt_cp1_Y.isValid())
			return;

		if (!txt_cp1_Z.isValid())
			return;

		if (!txt_cp2_HD.isValid())
			return;

		if (!txt_cp2_AZ.isValid())
			return;

		if (!txt_cp2_INC.isValid())
			return;

		if (!txt_cp2_TH.isValid())
			return;

		Record rec0 = Globals.records.get(0);
		Record rec1 = Globals.records.get(1);

		rec0.X 	= txt_cp1_X.getValueAsDouble();
		rec0.Y	= txt_cp1_Y.getValueAsDouble();
		rec0.Z	= txt_cp1_Z.getValueAsDouble();

		// The typed values overwrite the laser's stored readings, so any hand edit to HD, AZ or
		// INC feeds the calculation below.
		LaserData.setHD(txt_cp2_HD.getValueAsDouble());
		LaserData.setAZ(txt_cp2_AZ.getValueAsDouble());
		LaserData.setINC(txt_cp2_INC.getValueAsDouble());
		// The slope distance is rebuilt from the typed fields rather than taken from the laser,
		// e.g. HD 30 at inclination 0 gives SD 30.
		LaserData.setSD(LaserData.getHD() / Math.cos(Trig.Radians(LaserData.getINC())));

		rec1.Shot1.SD	= LaserData.getSD();
		rec1.Shot1.AZ 	= LaserData.getAZ();
		rec1.Shot1.INC 	= LaserData.getINC();
		// The instrument height is fixed at 0, so only the typed target height adjusts the shot
		// geometry.
		rec1.Shot1.InstHt = 0.0;
		rec1.Shot1.TargetHt = txt_cp2_TH.getValueAsDouble();

		// rec0.Shot1 is passed as the reference shot, and the resulting Shot1 X, Y and Z serve as
		// CP2's offset from CP1.
		rec1.Shot1.CalcXYZ(rec0.Shot1);

		// The offset is then added to CP1's typed coordinates.
		rec1.X = rec1.Shot1.X + rec0.X;
		rec1.Y = rec1.Shot1.Y + rec0.Y;
		rec1.Z = rec1.Shot1.Z + rec0.Z;

		// CP1 is set to 1 only on this path; the typed-entry screen leaves it unchanged.
		rec1.CP1 = 1;

		// The hashing setup and the file write run only after both records have been filled.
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
		Context context = this;
		FragmentManager fm = getSupportFragmentManager();

		ActionBarOptionsHelper.handleOnItemSelected(context, fm, item);

		return super.onOptionsItemSelected(item);
	}
}
