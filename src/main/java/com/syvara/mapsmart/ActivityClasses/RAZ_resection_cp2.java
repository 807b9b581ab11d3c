/*
 * Second control point step of a resection: the user enters the second control point's coordinates
 * and the shot from the origin to it, either by typing or from a Bluetooth laser, and the origin's
 * position is then solved. onCreate picks the origin record and uses records 1 and 2 as the two
 * control points, filling the fields from them. LaserData holds this activity and calls
 * recieve_laser_data to copy in whichever readings it has. start checks the input and rejects
 * coincident control points. It then runs the range-range calculation on the origin, moves the
 * origin's shots onto the control points, locks all three records, saves the survey file and opens
 * the shot screen for the survey method.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAZ_resection_cp2 extends AppCompatActivity {

    private VEditText txt_cp2_X;
    private VEditText txt_cp2_Y;
    private VEditText txt_cp2_Z;
    private VEditText txt_right_SD;
    private VEditText txt_right_INC;
    private VEditText txt_right_AZ;
    private VEditText txt_right_TH;

    /**
     * These are references into Globals.records, so every change start makes to them lands
     * directly in the survey's records.
     */
    private Record recOrigin;
    private Record recCP1;
    private Record recCP2;

    // -----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_raz_resection_cp2);
        Utilities.set_icon_images(findViewById(R.id.raz_resection_layout));

        txt_cp2_X = (VEditText) findViewById(R.id.txt_right_X);
        txt_cp2_Y = (VEditText) findViewById(R.id.txt_right_Y);
        txt_cp2_Z = (VEditText) findViewById(R.id.txt_right_Z);
        txt_right_SD = (VEditText) findViewById(R.id.txt_right_SD);
        txt_right_INC = (VEditText) findViewById(R.id.txt_right_INC);
        txt_right_AZ = (VEditText) findViewById(R.id.txt_right_AZ);
        txt_right_TH = (VEditText) findViewById(R.id.txt_right_TH);

        // When a resection is reopened with its new origin record appended at the end, the origin
        // is the last record; otherwise it is record 0. Records 1 and 2 are used as the control
        // points in both cases.
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) {
            recOrigin = Globals.records.LastRecord();
        } else {
            recOrigin = Globals.records.get(0);
        }
        recCP1 = Globals.records.get(1);
        recCP2 = Globals.records.get(2);

        txt_cp2_X.setValueAsDouble(recCP2.X);
        txt_cp2_Y.setValueAsDouble(recCP2.Y);
        txt_cp2_Z.setValueAsDouble(recCP2.Z);
        // The right-hand shot fields show the origin's second shot, the one aimed at this control
        // point.
        txt_right_SD.setValueAsDouble(recOrigin.Shot2.SD);
        txt_right_INC.setValueAsDouble(recOrigin.Shot2.INC);
        txt_right_AZ.setValueAsDouble(recOrigin.Shot2.AZ);
        txt_right_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);

        Globals.ShotProc = Globals.ShotProcNum.cRAZresectionRightCP;

        // LaserData is pointed at this activity and cleared before Bluetooth is opened, so an
        // earlier screen's reading does not carry over.
        LaserData.appCompatActivity = this;
        LaserData.Clear();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Bluetooth is only opened when confirmBT passes and no link is open yet. Any exception
        // while opening is shown as a long toast instead of ending the screen.
        if (LaserData.confirmBT(this)) {
            try {
                if (!LaserData.isConnected()) {
                    LaserData.openBT();
                }
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), this.getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }
    }

    // -----------------------------------------------------------------------------------------

    public void fire_laser(View view) {
        // The button shows the target icon while the laser fires, and a Handler puts the fire icon
        // back 1200 ms later. The readings themselves come later through recieve_laser_data.
        final ImageView ivFireButton = (ImageView) findViewById(R.id.btn_raz_fire);
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();

        LaserData.fireLaser();

        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    Utilities.set_icon_resource(ivFireButton, "fire");
                    ivFireButton.invalidate();
                }
            },
            1200);
    }

    // -----------------------------------------------------------------------------------------

    public void recieve_laser_connection_update() {
        // Rebuilds the action bar so onPrepareOptionsMenu picks up the new laser status icon.
        invalidateOptionsMenu();
    }

    // -----------------------------------------------------------------------------------------

    public void recieve_laser_data() {
        // Each value is copied only when LaserData flags it as present, so a partial reading
        // leaves the other fields alone. Target height is never set from the laser.
        if (LaserData.bAZ)  { txt_right_AZ.setValueAsDouble(LaserData.getAZ()); }
        if (LaserData.bINC) { txt_right_INC.setValueAsDouble(LaserData.getINC()); }
        if (LaserData.bSD)  { txt_right_SD.setValueAsDouble(LaserData.getSD()); }
    }

    // -----------------------------------------------------------------------------------------

    public void prev(View view){
        // Returns to the first control point screen without writing this screen's values to the
        // records.
        startActivity(new Intent(getApplicationContext(), RAZ_resection_cp1.class));
    }

    // -----------------------------------------------------------------------------------------

    public void start(View view){
        // The first invalid field stops the step before any record is changed.
        if (! txt_cp2_X.isValid()) { return; }
        if (! txt_cp2_Y.isValid()) { return; }
        if (! txt_cp2_Z.isValid()) { return; }
        if (! txt_right_SD.isValid()) { return; }
        if (! txt_right_INC.isValid()) { return; }
        if (! txt_right_AZ.isValid()) { return; }
        if (! txt_right_TH.isValid()) { return; }

        // CP2's coordinates are written before the coincidence check, so they stay on the record
        // even if that check then fails.
        recCP2.X = txt_cp2_X.getValueAsDouble();
        recCP2.Y = txt_cp2_Y.getValueAsDouble();
        recCP2.Z = txt_cp2_Z.getValueAsDouble();

        // Two identical control points give no baseline to resect from. The equals comparison is
        // exact, so 10.0 and 10.0001 count as different points.
        if (recCP1.X.equals(recCP2.X) && recCP1.Y.equals(recCP2.Y) && recCP1.Z.equals(recCP2.Z)) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.ERR_COINCIDENTCONTROLPOINTS), Toast.LENGTH_LONG).show();
            return;
        }

        recOrigin.Shot2.SD = txt_right_SD.getValueAsDouble();
        recOrigin.Shot2.INC = txt_right_INC.getValueAsDouble();
        recOrigin.Shot2.AZ = txt_right_AZ.getValueAsDouble();
        // Instrument height comes from LaserData's stored value, not from a field on this screen.
        recOrigin.Shot2.InstHt = LaserData.InstHT;
        recOrigin.Shot2.TargetHt = txt_right_TH.getValueAsDouble();

        // Orientation and control point numbers are set only to drive CalcRangeRange. CP1 is put
        // back to 0 once the calculation succeeds.
        recOrigin.Orientation = Record.OrientationType.Left;
        recOrigin.CP1 = 2;
        recOrigin.setCP2(3);
        Record.RangeRangeCalcReturnCode ReturnCode = recOrigin.CalcRangeRange();

        // An Invalid result stops the step with nothing moved or saved. InvalidZ only warns and
        // then carries on to save.
        if (ReturnCode == Record.RangeRangeCalcReturnCode.Invalid) {
            Toast.makeText(Globals.context, this.getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
            return;
        } else if (ReturnCode == Record.RangeRangeCalcReturnCode.InvalidZ) {
            Toast.makeText(Globals.context, this.getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
        }

        // Move the origin's shots onto the control points and clear them from the origin
        recOrigin.CP1 = 0;
        // The shots are copied through their string form into each control point's existing Shot1.
        // The origin then gets fresh, empty Shot objects.
        recCP1.Shot1.setStringForm(recOrigin.Shot1.getStringForm());
        recCP2.Shot1.setStringForm(recOrigin.Shot2.getStringForm());
        recOrigin.Shot1 = new Shot();
        recOrigin.Shot2 = new Shot();

        recOrigin.ReadOnly = true;
        recCP1.ReadOnly = true;
        recCP2.ReadOnly = true;

        SurveyFile.WriteFile();

		Intent mainIntent;

		// Volume-by-azimuth surveys open the volume screen; every other survey method opens the
		// shot screen.
		if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAZ) {
			mainIntent = new Intent(getApplicationContext(), RAZ_volume.class);
		} else {
			mainIntent = new Intent(getApplicationContext(), RAZ_shotscreen.class);
		}

        // If the target screen is already in the task, CLEAR_TOP finishes the screens above it,
        // including this one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The laser status item may be missing from the menu, hence the null check. Its icon
        // follows LaserData's current status.
        MenuItem mi = menu.findItem(R.id.action_laser_status);

        if (null != mi) {
            String laserIconStatus = LaserData.getLaserStatusIconName();
            Utilities.set_menuitem_resource(mi, laserIconStatus);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
