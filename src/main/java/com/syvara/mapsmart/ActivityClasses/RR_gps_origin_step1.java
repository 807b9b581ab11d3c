/*
 * Collects the first control point's GPS position and, optionally, a laser slope distance and
 * inclination toward the second control point, then writes them into the first shared record
 * before opening the next screen. The heading label becomes a popup of stored GPS points only when
 * Globals.gps_points is non-empty, and picking one loads that point into the shared GPS text
 * fields. GPS runs between onResume and onPause, and laser readings reach recieve_laser_data once
 * onCreate registers this activity with LaserData. occupycp2 and start share the same position
 * checks, but start also needs valid SD and INC and leads to the baseline screen rather than
 * RR_gps_occupy_cp2.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RR_gps_origin_step1 extends BaseActivity {
	private VEditText txt_cp2_SD, txt_cp2_INC;
	/**
	 * First shared record, read in onCreate and written by both occupycp2 and start, so
	 * Globals.records must hold at least one entry before this screen opens.
	 */
	private Record rec0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rr_gps_origin_step1);

		final TextView lbl_rr_gps_heading1 = (TextView) findViewById(R.id.lblRROriginCaption1);

		// Without stored GPS points the heading stays a plain label with no click listener.
		if( (Globals.gps_points != null) && (Globals.gps_points.size() > 0) ){
			lbl_rr_gps_heading1.setTextColor(Globals.LTIred);
			lbl_rr_gps_heading1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContextThemeWrapper ctw = new ContextThemeWrapper(RR_gps_origin_step1.this, R.style.GPSpopupWindow);
					PopupMenu popupMenu = Utilities.getGPSpointMenu(ctw, lbl_rr_gps_heading1);

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Menu item ids are one-based, so subtracting one gives the index into
							// the listed points; item id 1 selects element 0.
							int idx = item.getItemId() - 1;
							LatLon gps_point = Utilities.gpsMenuPoints.get(idx);
							if (Globals.gps.bGPSUpdating)
								Globals.gps.toggleGPSupdating();
							// Resetting hrmsBest to 0 means that, unless something raises it
							// again, occupycp2 or start will store RMS 0 and skip the HRMS note
							// for a menu-picked point.
							Globals.gps.hrmsBest = 0;
							// The point's altitude has the current antenna height added, e.g. a
							// stored altitude of 120.0 with a 2.0 antenna height puts 122.0 in the
							// altitude field.
							Globals.gps.txtAltitude.setValueAsDouble(gps_point.getAltitude() + Globals.gps.txtAntennaHeight.getValueAsDouble());
							Globals.gps.txtLatitude.setValueAsDouble(gps_point.Latitude);
							Globals.gps.txtLongitude.setValueAsDouble(gps_point.Longitude);

							// Returning false reports the click as not consumed by this listener.
							return false;
						}
					});

					popupMenu.show();
				}
			});
		}

		txt_cp2_SD = (VEditText) findViewById(R.id.txt_cp2_SD);
		txt_cp2_INC = (VEditText) findViewById(R.id.txt_cp2_INC);

		rec0 = Globals.records.get(0);

		// Marks which step the shared shot handling is in; RR_origin_shoot_cp2 sets this same
		// value.
		Globals.ShotProc = Globals.ShotProcNum.cRRgpsoriginCp2SDINC;

		// Initialize class
		LaserData.appCompatActivity = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A Bluetooth failure only shows a toast, and the screen stays usable with typed values.
		if(LaserData.confirmBT(this)){
			try {
				if (!LaserData.isConnected())
					LaserData.openBT();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Globals.gps.startGPS(this);
		// Antenna height is reloaded from LaserData.AntennaHT on every resume, replacing any edit
		// made before the screen was left.
		Globals.gps.txtAntennaHeight.setValueAsDouble(LaserData.AntennaHT);
	}

	@Override
	public void onPause() {
		super.onPause();
		// GPS is stopped here because onResume starts it again.
		Globals.gps.stopGPS();
	}

	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	public void recieve_laser_data(){

		// Only fields the laser actually reported are overwritten.
		if(LaserData.bSD)
			txt_cp2_SD.setValueAsDouble(LaserData.getSD());

		if(LaserData.bINC)
			txt_cp2_INC.setValueAsDouble(LaserData.getINC());
	}

	public void occupycp2(View v){

		// A zero latitude or longitude counts as having no position, so the tap does nothing; an
		// invalid antenna height also returns silently.
		if (!((Globals.gps.txtLatitude.getValueAsDouble() == 0.0) || (Globals.gps.txtLongitude.getValueAsDouble() == 0.0))) {
			if (!Globals.gps.txtAntennaHeight.isValid())
				return;

			rec0.Latitude = Globals.gps.txtLatitude.getValueAsDouble();
			rec0.Longitude = Globals.gps.txtLongitude.getValueAsDouble();
			rec0.setAltitude(Globals.gps.txtAltitude.getValueAsDouble());
			rec0.AntennaHeight = Globals.gps.txtAntennaHeight.getValueAsDouble();
			// hrmsBest is a float, and converting it through Float.toString keeps its short
			// decimal form, e.g. 0.1f becomes 0.1 rather than 0.10000000149011612.
			rec0.RMS =  Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
			// The HRMS text is appended to the existing note, so each successful tap appends it
			// again.
			if (rec0.RMS > 0)
				rec0.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(rec0.RMS);
			Globals.gps.disconnectGPSfromLabels();

			Intent i = new Intent(getApplicationContext(), RR_gps_occupy_cp2.class);
			startActivity(i);
		}
	}

	public void start(View v){
		// The checks match occupycp2, and both laser fields must also be valid before anything is
		// written.
		if (!((Globals.gps.txtLatitude.getValueAsDouble() == 0.0) || (Globals.gps.txtLongitude.getValueAsDouble() == 0.0))) {
			if (!Globals.gps.txtAntennaHeight.isValid())
				return;

			if (!txt_cp2_SD.isValid())
				return;

			if (!txt_cp2_INC.isValid())
				return;

			rec0.Shot1.SD = txt_cp2_SD.getValueAsDouble();
			rec0.Shot1.INC = txt_cp2_INC.getValueAsDouble();

			rec0.Latitude = Globals.gps.txtLatitude.getValueAsDouble();
			rec0.Longitude = Globals.gps.txtLongitude.getValueAsDouble();
			rec0.setAltitude(Globals.gps.txtAltitude.getValueAsDouble());
			rec0.AntennaHeight = Globals.gps.txtAntennaHeight.getValueAsDouble();
			rec0.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
			if (rec0.RMS > 0)
				rec0.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(rec0.RMS);
			Globals.gps.disconnectGPSfromLabels();

			Intent i = new Intent(getApplicationContext(), RR_gps_occupy_baseline.class);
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
		// findItem returns null when the inflated menu lacks that item, so the status icon is set
		// only when the item is present.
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
