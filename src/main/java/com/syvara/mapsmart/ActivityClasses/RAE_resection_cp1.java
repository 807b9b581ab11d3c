/*
 * Collects the first control point's local X, Y, Z and the origin's first laser shot for a
 * resection, from typed values or from LaserData readings. Values are prefilled from the shared
 * Globals records. start() validates and stores the values in those records, then opens the second
 * control point screen. Nothing is saved to the file here. The origin, CP1, the shot procedure and
 * LaserData's activity are shared through static Globals and LaserData fields, which onResume
 * restores when this screen comes back.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class RAE_resection_cp1 extends AppCompatActivity {

	private VEditText txt_cp1_X;
	private VEditText txt_cp1_Y;
	private VEditText txt_cp1_Z;

	private VEditText txt_left_SD;
	private VEditText txt_left_AZ;
	private VEditText txt_left_INC;
	private VEditText txt_left_TH;

	private Record recOrigin;
	private Record recCP1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rae_resection_cp1);

		Utilities.set_icon_images(this.findViewById(R.id.rae_resection_layout));

		txt_cp1_X = (VEditText) findViewById(R.id.txt_left_X);
		txt_cp1_Y = (VEditText) findViewById(R.id.txt_left_Y);
		txt_cp1_Z = (VEditText) findViewById(R.id.txt_left_Z);

		txt_left_SD = (VEditText) findViewById(R.id.txt_left_SD);
		txt_left_INC = (VEditText) findViewById(R.id.txt_left_INC);
		txt_left_AZ = (VEditText) findViewById(R.id.txt_left_AZ);
		txt_left_TH = (VEditText) findViewById(R.id.txt_left_TH);

		// When a resection is reopened with a new origin record appended, the origin is the last
		// record; otherwise the first. CP1 is always at index 1.
		if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) {
			recOrigin = Globals.records.LastRecord();
		} else {
			recOrigin = Globals.records.get(0);
		}
		recCP1 = Globals.records.get(1);

		// Prefills from the records, so returning to this screen shows the earlier values.
		txt_cp1_X.setValueAsDouble(recCP1.X);
		txt_cp1_Y.setValueAsDouble(recCP1.Y);
		txt_cp1_Z.setValueAsDouble(recCP1.Z);

		txt_left_SD.setValueAsDouble(recOrigin.Shot1.SD);
		txt_left_INC.setValueAsDouble(recOrigin.Shot1.INC);
		txt_left_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
		txt_left_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);

		// While the left leg is being shot, the file azimuth is zero and the origin's reference
		// azimuth equals its first shot's azimuth.
		Globals.cFile.RefAzimuth = 0.0;
		recOrigin.setRefAZ(recOrigin.Shot1.AZ);

		Globals.ShotProc = Globals.ShotProcNum.cRAEresectionLeftCP;

		// Directs laser readings to this screen and clears any earlier one.
		LaserData.appCompatActivity = this;
		LaserData.Clear();

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Bluetooth opens only if confirmBT allows it and no link is up yet; a failure shows a
		// message.
		if (LaserData.confirmBT(this)) {
			try {
				if (!LaserData.isConnected()) LaserData.openBT();
			} catch (Exception ignore) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
			}
		}

		// The reminder is informational only; its OK button just closes the dialog.
		if (Globals.Reminders) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.REM_RADIALAEZEROLEFTCP);

			builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void fire_laser(View v) {
		// Shows "target" while firing and restores "fire" 1200 ms later.
		final ImageView ivFireButton = (ImageView) findViewById(R.id.btn_rae_fire);

		Utilities.set_icon_resource(ivFireButton, "target");
		ivFireButton.invalidate();

		LaserData.fireLaser();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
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
		Globals.ShotProc = Globals.ShotProcNum.cRAEresectionLeftCP;
		LaserData.appCompatActivity = this;
	}

	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	/**
	 * Copies only the values whose flag is set, so a partial reading keeps the other fields.
	 */
	public void recieve_laser_data() {
		// process the data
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
	 * The first invalid field aborts before any record is changed.
	 */
	public void start(View v) {
		if (! txt_cp1_X.isValid()) return;
		if (! txt_cp1_Y.isValid()) return;
		if (! txt_cp1_Z.isValid()) return;

		if (! txt_left_SD.isValid()) return;
		if (! txt_left_INC.isValid()) return;
		if (! txt_left_AZ.isValid()) return;
		if (! txt_left_TH.isValid()) return;

		recCP1.X = txt_cp1_X.getValueAsDouble();
		recCP1.Y = txt_cp1_Y.getValueAsDouble();
		recCP1.Z = txt_cp1_Z.getValueAsDouble();

		recOrigin.Shot1.SD = txt_left_SD.getValueAsDouble();
		recOrigin.Shot1.INC = txt_left_INC.getValueAsDouble();
		recOrigin.Shot1.AZ = txt_left_AZ.getValueAsDouble();
		// Instrument height is taken from LaserData rather than from a field.
		recOrigin.Shot1.InstHt = LaserData.InstHT;
		recOrigin.Shot1.TargetHt = txt_left_TH.getValueAsDouble();

		// The values live only in the in-memory records at this point; the next screen builds on
		// them.
		startActivity(new Intent(getApplicationContext(), RAE_resection_cp2.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
		Utilities.set_menu_icons(menu);
		return true;
	}

	/**
	 * Shows the current laser status icon each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_laser_status);
		if (item != null) {
			Utilities.set_menuitem_resource(item, LaserData.getLaserStatusIconName());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
		return super.onOptionsItemSelected(item);
	}
}
