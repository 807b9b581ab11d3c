/*
 * Second control-point step of a resection. It reads the origin and both control-point records
 * from Globals.records, shows CP2's X, Y and Z and the origin's second shot, and lets laser
 * readings overwrite the shot fields through recieve_laser_data. start checks every field and
 * stores the values in the records. It then runs the range-range solve, derives the reference
 * azimuth from the bearing to CP1, moves the shots onto the control-point records, locks all three
 * records and saves. Finally it opens the volume or shot screen, depending on the survey method.
 */
package com.syvara.mapsmart.ActivityClasses;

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
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAE_resection_cp2 extends AppCompatActivity {

    private VEditText txt_cp2_X, txt_cp2_Y, txt_cp2_Z, txt_right_SD, txt_right_INC, txt_right_AZ, txt_right_TH;
    /**
     * The origin's Shot1 is the leg aimed at CP1 and its Shot2 the leg aimed at CP2, as the copy
     * at the end of start shows.
     */
    private Record recOrigin, recCP1, recCP2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rae_resection_cp2);

        Utilities.set_icon_images(findViewById(R.id.rae_resection_layout));

        txt_cp2_X = (VEditText)findViewById(R.id.txt_right_X);
        txt_cp2_Y = (VEditText)findViewById(R.id.txt_right_Y);
        txt_cp2_Z = (VEditText)findViewById(R.id.txt_right_Z);
        txt_right_SD = (VEditText)findViewById(R.id.txt_right_SD);
        txt_right_INC = (VEditText)findViewById(R.id.txt_right_INC);
        txt_right_AZ = (VEditText)findViewById(R.id.txt_right_AZ);
        txt_right_TH = (VEditText)findViewById(R.id.txt_right_TH);

        // When a resection is reopened, the origin record sits at the end of the list instead of
        // index 0. The control points stay at indexes 1 and 2 either way.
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

        // The right-hand fields edit the origin's Shot2, the leg to CP2.
        txt_right_SD.setValueAsDouble(recOrigin.Shot2.SD);
        txt_right_INC.setValueAsDouble(recOrigin.Shot2.INC);
        txt_right_AZ.setValueAsDouble(recOrigin.Shot2.AZ);
        txt_right_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);

        // Marks the current shot procedure as the right control-point step, so laser handling
        // knows which leg is being measured.
        Globals.ShotProc = Globals.ShotProcNum.cRAEresectionRightCP;

        // Registers this screen with LaserData before clearing it and before any connection
        // attempt, so readings and status changes come back to this activity.
        LaserData.appCompatActivity = this;
        LaserData.Clear();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A reconnect is tried only when confirmBT succeeds. If opening Bluetooth throws, only a
        // toast is shown and typed values can still be used.
        if (LaserData.confirmBT(this)) {
            try {
                if (!LaserData.isConnected()) {
                    // Try to re-open bluetooth connection
                    LaserData.openBT();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Shows the target icon while the laser fires, then restores the fire icon 1200 ms later on
     * the thread that handled the click.
     */
    public void fire_laser(final View view) {
        final ImageView ivFireButton = (ImageView) findViewById(R.id.btn_rae_fire);
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        LaserData.fireLaser();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
    }

    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }

    /**
     * Copies only the parts LaserData flags as present; a reading without an azimuth leaves the
     * azimuth field as it was. Target height is never set from the laser.
     */
    public void recieve_laser_data() {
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

    public void prev(final View view) {
        Intent intent = new Intent(getApplicationContext(), com.syvara.mapsmart.ActivityClasses.RAE_resection_cp1.class);
        startActivity(intent);
    }

    /**
     * The first invalid field ends the method with nothing stored. Fields are checked in the order
     * they appear on screen.
     */
    public void start(final View view) {

        if (!txt_cp2_X.isValid()) { return; }
        if (!txt_cp2_Y.isValid()) { return; }
        if (!txt_cp2_Z.isValid()) { return; }
        if (!txt_right_SD.isValid()) { return; }
        if (!txt_right_INC.isValid()) { return; }
        if (!txt_right_AZ.isValid()) { return; }
        if (!txt_right_TH.isValid()) { return; }


        recCP2.X = txt_cp2_X.getValueAsDouble();
        recCP2.Y = txt_cp2_Y.getValueAsDouble();
        recCP2.Z = txt_cp2_Z.getValueAsDouble();

        // Two identical control points give no usable geometry. The Double comparison is exact, so
        // coordinates that differ in any digit pass.
        if (recCP1.X.equals(recCP2.X) && recCP1.Y.equals(recCP2.Y) && recCP1.Z.equals(recCP2.Z)) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_COINCIDENTCONTROLPOINTS), Toast.LENGTH_LONG).show();
            return;
        }

        // Shot2 takes the laser's current instrument height, not a typed value.
        recOrigin.Shot2.SD = txt_right_SD.getValueAsDouble();
        recOrigin.Shot2.INC = txt_right_INC.getValueAsDouble();
        recOrigin.Shot2.AZ = txt_right_AZ.getValueAsDouble();
        recOrigin.Shot2.InstHt = LaserData.InstHT;
        recOrigin.Shot2.TargetHt = txt_right_TH.getValueAsDouble();
        recOrigin.Orientation = Record.OrientationType.Left;

        // Control points are passed by point number, 2 for CP1 and 3 for CP2, as the bearing below
        // also uses 2 for CP1.
        recOrigin.CP1 = 2;
        recOrigin.setCP2(3);
        Record.RangeRangeCalcReturnCode ccode = recOrigin.CalcRangeRange();

        // Invalid aborts before anything is saved. InvalidZ only warns, and the solve carries on.
        if (ccode == Record.RangeRangeCalcReturnCode.Invalid) {
            Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
            return;
        } else if (ccode == Record.RangeRangeCalcReturnCode.InvalidZ) {
            Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
        }

        // Now calculate refaz from recOrigin.PointNumber (calculated by CalcRangeRange) to 2 (CP1)
        double AZp2zerop1 = Trig.CalcAZ(recOrigin.PointNumber, 2);
        // The reference azimuth is the computed bearing to CP1 minus the raw azimuth measured to
        // it. Java % keeps the sign of the left operand, so with a 360 circle a bearing of 10 and
        // a reading of 350 give -340, not 20.
        double refAZ = (AZp2zerop1 - recOrigin.Shot1.AZ) % Trig.Get360();
        recOrigin.setRefAZ(refAZ);

        recOrigin.CP1 = 0;

        // Same shots used as Control points, so copy them to the cp record
        recCP1.Shot1.setStringForm(recOrigin.Shot1.getStringForm());
        // Shots are copied through their string form onto each control point's Shot1. The origin
        // then gets fresh empty shots.
        recCP2.Shot1.setStringForm(recOrigin.Shot2.getStringForm());

        recOrigin.Shot1 = new Shot();
        recOrigin.Shot2 = new Shot();

        // All three records are locked before the file is written.
        recOrigin.ReadOnly = true;
        recCP1.ReadOnly = true;
        recCP2.ReadOnly = true;

        SurveyFile.WriteFile();

        Intent intent;
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAE) {
            intent = new Intent(getApplicationContext(), RAE_volume.class);
        } else {
            intent = new Intent(getApplicationContext(), RAE_shotscreen.class);
        }
        // NEW_TASK with CLEAR_TOP closes any activities stacked above the target if it is already
        // running in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    /**
     * Runs after invalidateOptionsMenu from recieve_laser_connection_update and refreshes the
     * laser status icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.action_laser_status);
        if (mi != null) {
            Utilities.set_menuitem_resource(mi, LaserData.getLaserStatusIconName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
