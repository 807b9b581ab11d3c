/*
 * Second step of a GPS baseline, which sets the reference azimuth. When stored GPS points exist,
 * picking one fills the GPS fields and computes the bearing from the origin that step 1 saved in
 * Globals.record to that point. The bearing is shown in txtBaselineAZ with three decimals. start()
 * takes the possibly edited azimuth into Globals.cFile.RefAzimuth, detaches GPS from the fields
 * and calls HashSupport.HashInit. It then opens BL_shotscreen, first showing a reminder when
 * Globals.Reminders is set. The Up arrow goes back to step 1.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class BL_gps_origin_step2 extends BaseActivity
{
	private TextView lbl_bl_gps_heading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bl_gps_origin_step2);
		Utilities.set_icon_images(findViewById(R.id.bl_gps_origin_step2));

		lbl_bl_gps_heading = (TextView)findViewById(R.id.lblBLOriginCaption2);
		// Without stored points the label gets no listener, so the azimuth must be typed.
		if(Globals.gps_points == null || Globals.gps_points.size() <= 0)
		{return;}

		lbl_bl_gps_heading.setTextColor(Globals.LTIred);
		lbl_bl_gps_heading.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PopupMenu OptionsMenu = Utilities.getGPSpointMenu(new ContextThemeWrapper(BL_gps_origin_step2.this, R.style.GPSpopupWindow), lbl_bl_gps_heading);

				OptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Item ids are one-based, so id 1 selects entry 0 of
						// Utilities.gpsMenuPoints.
						int i = item.getItemId() - 1;
						LatLon p = Utilities.gpsMenuPoints.get(i);

						if(Globals.gps.bGPSUpdating){Globals.gps.toggleGPSupdating();}
						// Here the altitude field gets the point's own altitude, with no antenna
						// height added.
						Globals.gps.txtAltitude.setValueAsDouble(p.getAltitude());
						Globals.gps.txtLatitude.setValueAsDouble(p.Latitude);
						Globals.gps.txtLongitude.setValueAsDouble(p.Longitude);
						// Globals.record holds the origin latitude and longitude written by step
						// 1's start().
						LatLon bl = new LatLon(Globals.record);
						// The bearing runs from the origin to the picked point; start() reads the
						// field again, so a manual edit made afterwards is what gets kept.
						Globals.cFile.RefAzimuth = bl.Bearing(p);
						Globals.gps.txtBaselineAZ.setText(Utilities.FormatNum(Globals.cFile.RefAzimuth, 3));
						// Requests a redraw so the new azimuth text shows at once.
						Globals.gps.txtBaselineAZ.invalidate();
						return false;
					}
				});
				OptionsMenu.show();
			}
		});
    }

	@Override
	public void onResume()
    {
        super.onResume();
		Globals.gps.startGPS(this);
		Globals.gps.bGPSUpdating = false;
    }

	@Override
	public void onPause()
	{
		super.onPause();
		Globals.gps.stopGPS();
	}

	public void start(View v)
	{
		// An invalid azimuth field stops here, with nothing changed.
		if(!Globals.gps.txtBaselineAZ.isValid()) {return;}
		Globals.cFile.RefAzimuth = Globals.gps.txtBaselineAZ.getValueAsDouble();

		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

		Globals.gps.disconnectGPSfromLabels();
		HashSupport.HashInit();

		// With reminders on, the shot screen opens only from the dialog's OK button.
		if(Globals.Reminders)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.REM_BASELINE);

			alertDialogBuilder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intActivityTwo = new Intent(getApplicationContext(), BL_shotscreen.class);
					startActivity(intActivityTwo);
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else
		{
			Intent intActivityTwo = new Intent(getApplicationContext(), BL_shotscreen.class);
			startActivity(intActivityTwo);
		}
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
		// The Up arrow starts step 1 as a new activity and skips the shared menu handling.
		if(item.getItemId() == android.R.id.home)
		{
			Intent intBack = new Intent(getApplicationContext(), BL_gps_origin_step1.class);
			startActivity(intBack);
			return (true);
		}

		ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
		return(super.onOptionsItemSelected(item));
	}
}
