/*
 * Collects the survey origin's X, Y and Z coordinates, with each field prefilled as zero. Pressing
 * start writes them into the shared current record and its first shot, and zeroes the target
 * height and the file's reference azimuth. It then opens either the volume screen or the shot
 * screen, depending on the file's survey method.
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
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAZ_origin extends BaseActivity {

    private VEditText txtX;
    private VEditText txtY;
    private VEditText txtZ;


     @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raz_origin);

        txtX = (VEditText)findViewById(R.id.txtX);
        txtY = (VEditText)findViewById(R.id.txtY);
        txtZ = (VEditText)findViewById(R.id.txtZ);
        txtX.setValueAsDouble(0.0);
        txtY.setValueAsDouble(0.0);
        txtZ.setValueAsDouble(0.0);
	}
	
	/**
	 * Each validation check returns early, so the shared record is left untouched unless all three
	 * fields pass.
	 */
	public void start(View v) {
        Intent next_page;

        //
        // CHECK FORM VALIDATION
        if (!txtX.isValid()) return;
        if (!txtY.isValid()) return;
        if (!txtZ.isValid()) return;

        // GET THE ORGIN POINT FROM THE FORM
        Globals.record.X = txtX.getValueAsDouble();
        // The first shot takes the coordinates just stored on the record, so the shot and the
        // record start at the same point.
        Globals.record.Shot1.X  = Globals.record.X ;
        Globals.record.Y = txtY.getValueAsDouble();
        Globals.record.Shot1.Y  = Globals.record.Y ;
        Globals.record.Z = txtZ.getValueAsDouble();
        Globals.record.Shot1.Z  = Globals.record.Z ;
        Globals.record.Shot1.TargetHt = 0.0;

        // RESET THE ANGLE ZERO REF ANGLE VALUE
        Globals.cFile.RefAzimuth = 0.0;

        HashSupport.HashInit();

        //
        // LAUNCH NEXT ACTIVITY
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAZ) {
            // A volume-by-azimuth survey goes to the volume screen. Every other survey method
            // falls through to the shot screen.
            next_page = new Intent(getApplicationContext(), RAZ_volume.class);
        }
        else {
            next_page = new Intent(getApplicationContext(), RAZ_shotscreen.class);
        }

        // With reminders on, navigation happens only from the OK button. Cancelling the dialog
        // leaves the user on this screen.
        if (Globals.Reminders==true) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.REM_RADIALAZ);

            // The anonymous listener can only capture a final or effectively final local.
            // next_page is assigned in two branches, so it is copied here.
            final Intent intent = next_page;
            b.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int whichButton) {
                    startActivity(intent);
                }
            });
            b.create().show();

        } else { startActivity(next_page); }

	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		Utilities.set_menu_icons(menu);
		return true;
		}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
		ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

	    return super.onOptionsItemSelected(item);
		}
}
