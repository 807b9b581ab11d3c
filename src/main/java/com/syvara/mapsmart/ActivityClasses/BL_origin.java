/*
 * Manual entry of a baseline origin: X, Y, Z, reference azimuth and origin height. The fields
 * start at 0, 0, 0 and 90, and the height starts at the current file's RefHeight. start() checks
 * every field before writing anything. It then puts the coordinates into Globals.record and its
 * Shot1, the height and azimuth into Globals.cFile, and the target height from LaserData. After
 * that it calls HashSupport.HashInit and opens BL_shotscreen, showing a reminder first when
 * Globals.Reminders is set.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class BL_origin extends AppCompatActivity
{
	/**
	 * Input fields for origin coordinates, reference azimuth and origin height.
	 */
	private VEditText txtX, txtY, txtZ, txtRefAZ, txtOriginHT;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bl_origin);
		Utilities.set_icon_images(findViewById(R.id.bl_origin));

		txtX = (VEditText)findViewById(R.id.txtX);
		txtY = (VEditText)findViewById(R.id.txtY);
		txtZ = (VEditText)findViewById(R.id.txtZ);
		txtRefAZ = (VEditText)findViewById(R.id.txtRefAZ);
		txtOriginHT = (VEditText)findViewById(R.id.txtOriginHT);

		txtX.setValueAsDouble(0.0);
		txtY.setValueAsDouble(0.0);
		txtZ.setValueAsDouble(0.0);
		txtRefAZ.setValueAsDouble(90.0);
		// Prefilled from the open file, so the height saved by the last start() shows again.
		txtOriginHT.setValueAsDouble(Globals.cFile.RefHeight);
    }

	public void start(View v)
	{
		// All checks come before any write, so one invalid field leaves Globals.record and
		// Globals.cFile untouched.
		if(!txtX.isValid()){return;}
		if(!txtY.isValid()){return;}
		if(!txtZ.isValid()){return;}
		if(!txtOriginHT.isValid()){return;}
		if(!txtRefAZ.isValid()){return;}

		Globals.record.X = txtX.getValueAsDouble();
		// Shot1 receives the same X, Y and Z as the record.
		Globals.record.Shot1.X = Globals.record.X;
		Globals.record.Y = txtY.getValueAsDouble();
		Globals.record.Shot1.Y = Globals.record.Y;
		Globals.cFile.RefHeight = txtOriginHT.getValueAsDouble();
		Globals.cFile.RefAzimuth = txtRefAZ.getValueAsDouble();
		Globals.record.Z = txtZ.getValueAsDouble();
		Globals.record.Shot1.Z = Globals.record.Z;
		// The target height comes from LaserData.TargetHT, not from a field on this screen.
		Globals.record.Shot1.TargetHt = LaserData.TargetHT;

		// Runs after all values are stored and before the shot screen opens.
		HashSupport.HashInit();

		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

		// With reminders on, BL_shotscreen opens only when OK is pressed.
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
		ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
		return(super.onOptionsItemSelected(item));
	}
}
