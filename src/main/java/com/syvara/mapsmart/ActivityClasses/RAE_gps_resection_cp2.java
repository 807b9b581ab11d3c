/*
 * Collects the second control point of a GPS resection: its GPS latitude, longitude and altitude,
 * plus the origin's second laser shot (slope distance, inclination, azimuth, target height). The
 * values can be typed, picked from stored GPS points, or filled from laser readings that LaserData
 * delivers through recieve_laser_data. start() converts both control points' GPS positions into a
 * local offset, runs the origin's range-range calculation, and derives the reference azimuth. It
 * then locks the three records, moves the shot strings onto the control points, saves the survey
 * file and opens the volume or shot screen. State is shared through the static Globals records and
 * file, Globals.gps and LaserData.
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
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAE_gps_resection_cp2 extends AppCompatActivity {

	/**
	 * Input fields for CP2's GPS position and the origin's second shot; start() reads them back
	 * only after each one passes isValid().
	 */
	private VEditText txt_right_lat;
	private VEditText txt_right_lon;
	private VEditText txt_right_alt;
	private VEditText txt_right_SD;
	private VEditText txt_right_AZ;
	private VEditText txt_right_INC;
	private VEditText txt_right_TH;

	private TextView lbl_right_gps_heading;

	/**
	 * Origin, first and second control point records, all taken from Globals.records, so edits
	 * here change the shared list in place.
	 */
	private Record recOrigin;
	private Record recCP1;
	private Record recCP2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rae_gps_resection_cp2);

		Utilities.set_icon_images(this.findViewById(R.id.rae_gps_resection_layout));

		txt_right_lat = (VEditText) findViewById(R.id.txt_right_LAT);
		txt_right_lon = (VEditText) findViewById(R.id.txt_right_LON);
		txt_right_alt = (VEditText) findViewById(R.id.txt_right_ALT);

		txt_right_SD = (VEditText) findViewById(R.id.txt_right_SD);
		txt_right_INC = (VEditText) findViewById(R.id.txt_right_INC);
		txt_right_AZ = (VEditText) findViewById(R.id.txt_right_AZ);
		txt_right_TH = (VEditText) findViewById(R.id.txt_right_TH);

		// When a resection is reopened with a new origin record appended, the origin is the last
		// record; otherwise it is the first. CP1 and CP2 are always at indices 1 and 2.
		if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) {
			recOrigin = Globals.records.LastRecord();
		} else {
			recOrigin = Globals.records.get(0);
		}
		recCP1 = Globals.records.get(1);
		recCP2 = Globals.records.get(2);

		// Prefills the fields from the records, so coming back to this screen shows the values
		// stored before.
		txt_right_lat.setValueAsDouble(recCP2.Latitude);
		txt_right_lon.setValueAsDouble(recCP2.Longitude);
		txt_right_alt.setValueAsDouble(recCP2.getAltitude());

		txt_right_SD.setValueAsDouble(recOrigin.Shot2.SD);
		txt_right_INC.setValueAsDouble(recOrigin.Shot2.INC);
		txt_right_AZ.setValueAsDouble(recOrigin.Shot2.AZ);
		txt_right_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);

		lbl_right_gps_heading = (TextView) findViewById(R.id.lbl_right_gps_heading);
		// The GPS heading becomes a red, clickable menu only when stored GPS points exist;
		// otherwise it stays a plain label.
		if (Globals.gps_points != null && Globals.gps_points.size() > 0) {
			lbl_right_gps_heading.setTextColor(Globals.LTIred);
			lbl_right_gps_heading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContextThemeWrapper ctw = new ContextThemeWrapper(RAE_gps_resection_cp2.this, R.style.GPSpopupWindow);
					PopupMenu popup = Utilities.getGPSpointMenu(ctw, lbl_right_gps_heading);

					//adding click listener
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Menu item ids are one-based, so subtracting one gives the index into
							// the listed points.
							int gps_index = item.getItemId() - 1;
							LatLon gps_point = Utilities.gpsMenuPoints.get(gps_index);

							// Any live update is stopped before the picked point is copied into
							// the fields.
							if (Globals.gps.bGPSUpdating) {
								Globals.gps.toggleGPSupdating(); // if we (prematurely) stop updating, it can't update over our manually loaded values
							}
							// Zeroing hrmsBest means start() appends no HRMS note for a manually
							// picked point, because it only adds one when RMS is above zero.
							Globals.gps.hrmsBest = 0.0f;

							// Altitude is shown to 3 decimals, latitude and longitude to 8.
							txt_right_alt.setText(Utilities.FormatNum(gps_point.getAltitude(), 3));
							txt_right_lat.setText(Utilities.FormatNum(gps_point.Latitude, 8));
							txt_right_lon.setText(Utilities.FormatNum(gps_point.Longitude, 8));

							return false;
						}
					});

					//displaying the popup
					popup.show();
				}
			});
		}

		// While this screen is open the file azimuth is zeroed and the origin's reference azimuth
		// follows its first shot; start() replaces it with the derived value.
		Globals.cFile.RefAzimuth = 0.0;
		recOrigin.setRefAZ(recOrigin.Shot1.AZ);

		Globals.ShotProc = Globals.ShotProcNum.cRAEresectionRightCPgps;

		// Points the static LaserData at this activity and drops any earlier reading, so a new
		// reading fills this screen's fields.
		LaserData.appCompatActivity = this;
		LaserData.Clear();

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Bluetooth opens only if confirmBT allows it and no link is up yet; a failure shows a
		// message instead of ending the screen.
		if (LaserData.confirmBT(this)) {
			try {
				if (!LaserData.isConnected()) LaserData.openBT();
			} catch (Exception ignore) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void fire_laser(View v) {
		// Shows the "target" icon while the laser fires and restores "fire" 1200 ms later, on the
		// thread that called this method.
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

	/**
	 * Rebuilding the options menu makes onPrepareOptionsMenu show the new laser status icon.
	 */
	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	/**
	 * Only values whose flag is set are copied. A reading carrying just SD leaves AZ and INC as
	 * they were.
	 */
	public void recieve_laser_data() {
		// process the data
		if (LaserData.bAZ) {
			txt_right_AZ.setValueAsDouble(LaserData.getAZ());
		}
		if (LaserData.bINC) {
			txt_right_INC.setValueAsDouble(LaserData.getINC());
		}
		if (LaserData.bSD) {
			txt_right_SD.setValueAsDouble(LaserData.getSD());
		}
	}

	public void prev(View v) {
		Intent rae_gps_resection_cp1 = new Intent(getApplicationContext(), RAE_gps_resection_cp1.class);
		startActivity(rae_gps_resection_cp1);
	}

	/**
	 * Each field is checked in turn, and the first invalid one stops start() before anything is
	 * written.
	 */
	public void start(View v) {
		if (! txt_right_lat.isValid()) return;
		if (! txt_right_lon.isValid()) return;
		if (! txt_right_alt.isValid()) return;
		if (! txt_right_SD.isValid()) return;
		if (! txt_right_INC.isValid()) return;
		if (! txt_right_AZ.isValid()) return;
		if (! txt_right_TH.isValid()) return;

		recCP2.Latitude = txt_right_lat.getValueAsDouble();
		recCP2.Longitude = txt_right_lon.getValueAsDouble();
		recCP2.setAltitude(txt_right_alt.getValueAsDouble());

		// Going through the float's decimal string keeps the value as shown: 0.1f becomes 0.1
		// rather than 0.10000000149011612.
		recCP2.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
		if (recCP2.RMS > 0) {
			recCP2.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(recCP2.RMS);
		}

		recOrigin.Shot2.SD = txt_right_SD.getValueAsDouble();
		recOrigin.Shot2.INC = txt_right_INC.getValueAsDouble();
		recOrigin.Shot2.AZ = txt_right_AZ.getValueAsDouble();
		// The instrument height comes from LaserData, not from a field on this screen.
		recOrigin.Shot2.InstHt = LaserData.InstHT;
		recOrigin.Shot2.TargetHt = txt_right_TH.getValueAsDouble();

		LatLon cp1_gps = new LatLon( recCP1.Latitude, recCP1.Longitude, recCP1.getAltitude());
		LatLon cp2_gps = new LatLon( recCP2.Latitude, recCP2.Longitude, recCP2.getAltitude());

		// CP2's X, Y and Z become the offset that XYZdestination returns from CP1's GPS position
		// to CP2's.
		Point3D pt = cp1_gps.XYZdestination(cp2_gps);
		recCP2.X = pt.X;
		recCP2.Y = pt.Y;
		recCP2.Z = pt.Z;

		// Identical coordinates stop here, before the range-range setup. The values already copied
		// into recCP2 and Shot2 stay in place.
		if ( recCP1.X.equals( recCP2.X) &&
				recCP1.Y.equals( recCP2.Y) &&
				recCP1.Z.equals( recCP2.Z)) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_COINCIDENTCONTROLPOINTS), Toast.LENGTH_LONG).show();
			return;
		}

		// The origin is set up as a left-oriented range-range solution with CP1 = 2 and CP2 = 3
		// before CalcRangeRange runs. An Invalid result aborts, while InvalidZ only warns and
		// carries on.
		recOrigin.Orientation = Record.OrientationType.Left;
		recOrigin.CP1 = 2;
		recOrigin.setCP2( 3);
		Record.RangeRangeCalcReturnCode retCode = recOrigin.CalcRangeRange();
		if (retCode == Record.RangeRangeCalcReturnCode.Invalid) {
			Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
			return;
		} else if (retCode == Record.RangeRangeCalcReturnCode.InvalidZ) {
			Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
		}

		// The reference azimuth is the computed bearing from the origin point to point 2 minus the
		// measured first-shot azimuth, taken modulo Trig.Get360(). With 360, a bearing of 250 and
		// a shot of 40 give 210.
		double az2 = (Trig.CalcAZ( recOrigin.PointNumber, 2) - recOrigin.Shot1.AZ) % Trig.Get360();
		recOrigin.setRefAZ( az2);
		recOrigin.CP1 = 0; // no longer a shot

		recOrigin.ReadOnly = true;
		recCP1.ReadOnly = true;
		recCP2.ReadOnly = true;

		// The shot strings must be copied onto the control points before the origin's shots are
		// replaced with empty ones, or they would be lost.
		recCP1.Shot1.setStringForm(recOrigin.Shot1.getStringForm());
		recCP2.Shot1.setStringForm(recOrigin.Shot2.getStringForm());
		recOrigin.Shot1 = new Shot(); // clear the original one
		recOrigin.Shot2 = new Shot(); // clear the original one

		// The file is written only after every record change above.
		SurveyFile.WriteFile();

		Intent i;
		// With CLEAR_TOP, if the target screen already exists in the task, the screens above it,
		// including these resection screens, are closed.
		if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAE) {
			i = new Intent(getApplicationContext(), RAE_volume.class);
		} else {
			i = new Intent(getApplicationContext(), RAE_shotscreen.class);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
		Utilities.set_menu_icons(menu);
		return true;
	}

	/**
	 * Refreshes the laser status icon each time the menu is prepared.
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
