/*
 * Collects the GPS origin of a baseline: latitude, longitude, altitude and antenna height, held in
 * the shared Globals.gps input fields. GPS runs only between onResume and onPause. When stored GPS
 * points exist, tapping the red heading offers them in a popup, and picking one fills the fields
 * in place of live readings. start() checks the fields, copies them into Globals.record and
 * LaserData.AntennaHT, then opens BL_gps_origin_step2.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class BL_gps_origin_step1 extends BaseActivity
{
	/**
	 * Heading caption that also opens the stored-point popup, but only when stored points exist.
	 */
	private TextView lbl_bl_gps_heading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bl_gps_origin_step1);
        Utilities.set_icon_images(findViewById(R.id.bl_gps_origin_step1));

		lbl_bl_gps_heading = (TextView)findViewById(R.id.lblBLOriginCaption1);
		// With no stored points the label keeps its normal colour and gets no click listener, so
		// values come only from live GPS or typing.
		if(Globals.gps_points != null && Globals.gps_points.size() > 0)
		{
			lbl_bl_gps_heading.setTextColor(Globals.LTIred);
			lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupMenu OptionsMenu = Utilities.getGPSpointMenu(new ContextThemeWrapper(BL_gps_origin_step1.this, R.style.GPSpopupWindow), lbl_bl_gps_heading);

					OptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							// Menu item ids are taken as one-based, so id 1 selects the first
							// listed point.
							int i = item.getItemId() - 1;
							LatLon p = Utilities.gpsMenuPoints.get(i);

							if(Globals.gps.bGPSUpdating){Globals.gps.toggleGPSupdating();}
							// Resetting hrmsBest to 0 makes start() record RMS 0 and add no HRMS
							// note for a picked point.
							Globals.gps.hrmsBest = 0;
							// The altitude field gets the point's altitude plus the antenna
							// height, e.g. a point at 100.0 with a 1.8 antenna gives 101.8.
							Globals.gps.txtAltitude.setValueAsDouble(p.getAltitude() + Globals.gps.txtAntennaHeight.getValueAsDouble());
							Globals.gps.txtLatitude.setValueAsDouble(p.Latitude);
							Globals.gps.txtLongitude.setValueAsDouble(p.Longitude);
							// Returning false reports the menu click as not consumed.
							return false;
						}
					});
					OptionsMenu.show();
				}
			});
		}
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

	public void start(View v)
	{
		// A latitude or longitude of exactly 0 counts as unset, so nothing is saved and no screen
		// opens.
		if(Globals.gps.txtLatitude.getValueAsDouble() == 0 || Globals.gps.txtLongitude.getValueAsDouble() == 0){return;}
		if(!Globals.gps.txtAntennaHeight.isValid()){return;}

		Globals.record.Latitude = Globals.gps.txtLatitude.getValueAsDouble();
		Globals.record.Longitude = Globals.gps.txtLongitude.getValueAsDouble();
		// hrmsBest is a float; going through its string form gives the double of its shortest
		// decimal text, e.g. 0.1f becomes 0.1 rather than 0.10000000149.
		Globals.record.RMS = Double.parseDouble(new Float(Globals.gps.hrmsBest).toString());
		// The note gains the HRMS caption and value only when RMS is positive; a zero RMS leaves
		// the note unchanged.
		if(Globals.record.RMS > 0){Globals.record.Note += " " + getString(R.string.CAP_HRMS) + Utilities.FormatNum(Globals.record.RMS);}

		Globals.record.setAltitude(Globals.gps.txtAltitude.getValueAsDouble());
		Globals.record.AntennaHeight = Globals.gps.txtAntennaHeight.getValueAsDouble();
		// Kept in LaserData so onResume can put the same antenna height back into the field.
		LaserData.AntennaHT = Globals.gps.txtAntennaHeight.getValueAsDouble();

		Intent intActivityOne = new Intent(getApplicationContext(), BL_gps_origin_step2.class);
		startActivity(intActivityOne);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// GPS starts on each resume and stops in onPause, so it only runs while this screen is in
		// front.
		Globals.gps.startGPS(this);
		Globals.gps.bGPSUpdating = false;
		// Restores the antenna height last saved by start(), or whatever LaserData.AntennaHT
		// already held.
		Globals.gps.txtAntennaHeight.setValueAsDouble(LaserData.AntennaHT);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Globals.gps.stopGPS();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		Utilities.set_menu_icons(menu);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item goes to the shared helper first, then to the default handling.
		ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
		return(super.onOptionsItemSelected(item));
	}
}
