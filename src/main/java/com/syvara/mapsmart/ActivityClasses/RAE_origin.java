/*
 * Takes the origin's X, Y, Z and reference azimuth, all defaulting to zero, and writes them into
 * Globals.record and its first shot. It then initialises hashing and opens the volume or shot
 * screen, depending on the survey method. When reminders are on, a dialog is shown first and
 * navigation waits for its OK button.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAE_origin extends BaseActivity {
	private VEditText txtX;
	private VEditText txtY;
	private VEditText txtZ;
	private VEditText txtRefAZ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rae_origin);

		txtX = (VEditText) findViewById(R.id.txtX);
		txtY = (VEditText) findViewById(R.id.txtY);
		txtZ = (VEditText) findViewById(R.id.txtZ);
		txtRefAZ = (VEditText) findViewById(R.id.txtRefAZ);
		txtX.setValueAsDouble(0.0);
		txtY.setValueAsDouble(0.0);
		txtZ.setValueAsDouble(0.0);
		txtRefAZ.setValueAsDouble(0.0);
	}

	public void cancel(View v) {
		this.finish();
	}

	/**
	 * Any invalid field stops start() before Globals.record is touched.
	 */
	public void start(View v) {
		if (!txtX.isValid()) return;
		if (!txtY.isValid()) return;
		if (!txtZ.isValid()) return;
		if (!txtRefAZ.isValid()) return;
		
		// Each coordinate is stored on both the record and its first shot, so the two start out
		// equal.
		Globals.record.X = txtX.getValueAsDouble();
		Globals.record.Shot1.X = Globals.record.X;
		Globals.record.Y = txtY.getValueAsDouble();
		Globals.record.Shot1.Y = Globals.record.Y;
		// The reference azimuth is kept both in the file settings and on the record.
		Globals.cFile.RefAzimuth = txtRefAZ.getValueAsDouble();
		Globals.record.setRefAZ(Globals.cFile.RefAzimuth);
		Globals.record.Z = txtZ.getValueAsDouble();
		Globals.record.Shot1.Z = Globals.record.Z;
		// Target height comes from LaserData, not from a field on this screen.
		Globals.record.Shot1.TargetHt = LaserData.TargetHT;

		HashSupport.HashInit();

		// With reminders on, the next screen opens only from the dialog's OK handler.
		if (Globals.Reminders) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.REM_RADIALAE);

			builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent( getApplicationContext(), (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAE) ? RAE_volume.class : RAE_shotscreen.class);
					startActivity(i);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			Intent i = new Intent( getApplicationContext(), (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAE) ? RAE_volume.class : RAE_shotscreen.class);
			startActivity(i);
		}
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
