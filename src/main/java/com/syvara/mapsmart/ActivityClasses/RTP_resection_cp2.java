/*
 * Collects the second control point and the origin's second shot, then solves the origin's
 * position from both shots and finalizes the resection. On start it writes the inputs into the
 * shared records, sets the origin's orientation and control-point fields, and runs the range-range
 * calculation; a geometry error stops there while a height warning only notifies. It then derives
 * the reference base angle, moves the origin's two shots onto the control points, clears the
 * origin's shots, makes all three records read-only and saves the file before opening the volume
 * or shot screen. Laser handling is shared with RTP_resection_cp1 through LaserData.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class RTP_resection_cp2 extends AppCompatActivity {

    private VEditText txt_cp2_X, txt_cp2_Y, txt_cp2_Z;
    private VEditText   txt_r_SD, txt_r_INC, txt_r_AZ, txt_r_TH;
    Record  recOrigin;
    Record recCP1, recCP2;
    public ImageView ivFireButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_resection_cp2);
        Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        // Find the controls
        txt_cp2_X = (VEditText)findViewById(R.id.txt_r_X);
        txt_cp2_Y = (VEditText)findViewById(R.id.txt_r_Y);
        txt_cp2_Z = (VEditText)findViewById(R.id.txt_r_Z);
        txt_r_SD = (VEditText)findViewById(R.id.txt_r_SD);
        txt_r_INC = (VEditText)findViewById(R.id.txt_r_INC);
        txt_r_AZ = (VEditText)findViewById(R.id.txt_r_AZ);
        txt_r_TH = (VEditText)findViewById(R.id.txt_r_TH);

        // Same origin choice as the first screen; control points 1 and 2 are indexes 1 and 2.
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) recOrigin = Globals.records.LastRecord();
        else recOrigin = Globals.records.get(0);
        recCP1 = Globals.records.get(1);
        recCP2 = Globals.records.get(2);

        // Prep the GUI
        txt_cp2_X.setValueAsDouble(recCP2.X);
        txt_cp2_Y.setValueAsDouble(recCP2.Y);
        txt_cp2_Z.setValueAsDouble(recCP2.Z);
        // The shot fields show the origin's second shot.
        txt_r_SD.setValueAsDouble(recOrigin.Shot2.SD);
        txt_r_INC.setValueAsDouble(recOrigin.Shot2.INC);
        txt_r_AZ.setValueAsDouble(recOrigin.Shot2.AZ);
        txt_r_TH.setValueAsDouble(recOrigin.Shot2.TargetHt);
        ivFireButton=(ImageView)findViewById(R.id.btn_rtp_fire);

        // Routes laser measurements to the right, second, control point; the first screen sets the
        // left mode again when it is shown.
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionRightCP;

        // Registers this activity for laser callbacks. The WLAN object is not created here; the
        // pointer and fire handlers expect it to exist already.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = this.getApplicationContext();
        LaserData.Clear();
    }

    public void recieve_laser_connection_update(String res) {
        // Rebuilding the menu refreshes the laser status icon.
        invalidateOptionsMenu();
    }

    public void laser_pointer_off(View v) {
        if (!Globals.truPointWLAN.isConnected())
            return;
        Globals.truPointWLAN.LaserPointerOff();
    }
    public void laser_pointer_on(View v) {
        if (!Globals.truPointWLAN.isConnected())
            return;
        Globals.truPointWLAN.LaserPointerOn();
    }

    public void fire_laser(View v) {
        // Firing is ignored when the laser is not connected.
        if (!Globals.truPointWLAN.isConnected())
            return;

        // Target icon for 1200 ms, then back to the fire icon; the reading arrives through
        // recieve_laser_data.
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        Globals.truPointWLAN.StartPolarMeasurement();
        Handler handle=new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);

    }


    public void recieve_laser_data() {
        // Only values the laser reported are replaced; target height stays as typed.
        if (LaserData.bAZ) txt_r_AZ.setValueAsDouble(LaserData.getAZ());
        if (LaserData.bINC) txt_r_INC.setValueAsDouble(LaserData.getINC());
        if (LaserData.bSD) txt_r_SD.setValueAsDouble(LaserData.getSD());
    }

    /**
     * Opens the first screen again, which resets ShotProc to the left mode. Values on this screen
     * not saved through start are not written to the records.
     */
    public void prev(View v)
    {
        Intent intent = new Intent(getApplicationContext(), RTP_resection_cp1.class);
        startActivity(intent);
    }

    public void start(View v)
    {
        // All fields must validate before any record is changed.
        if (!txt_cp2_X.isValid()) return;
        if (!txt_cp2_Y.isValid()) return;
        if (!txt_cp2_Z.isValid()) return;
        if (!txt_r_SD.isValid()) return;
        if (!txt_r_INC.isValid()) return;
        if (!txt_r_AZ.isValid()) return;
        if (!txt_r_TH.isValid()) return;

        // Write the info into the records
        recCP2.X = txt_cp2_X.getValueAsDouble();
        recCP2.Y = txt_cp2_Y.getValueAsDouble();
        recCP2.Z = txt_cp2_Z.getValueAsDouble();
        recOrigin.Shot2.SD = txt_r_SD.getValueAsDouble();
        recOrigin.Shot2.INC = txt_r_INC.getValueAsDouble();
        recOrigin.Shot2.AZ = txt_r_AZ.getValueAsDouble();
        // Instrument height is taken from LaserData; there is no field for it.
        recOrigin.Shot2.InstHt = LaserData.InstHT;
        recOrigin.Shot2.TargetHt = txt_r_TH.getValueAsDouble();

        // These settings are placed on the origin just before CalcRangeRange runs on the same
        // record.
        recOrigin.Orientation = Record.OrientationType.Left;
        recOrigin.CP1 = 2;
        recOrigin.setCP2(3);

        // Do some thinking and make the calculation
        Record.RangeRangeCalcReturnCode errorCode=recOrigin.CalcRangeRange();
        // Invalid aborts with the inputs already stored but nothing locked or saved; InvalidZ only
        // warns and the finish continues.
        if(errorCode==Record.RangeRangeCalcReturnCode.Invalid) {
            Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
            return;
        }else if(errorCode==Record.RangeRangeCalcReturnCode.InvalidZ) {
            Toast.makeText(Globals.context, getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
        }

        // Fix the reference azimuth (the origin never has a specified RefAZ)
        double ccCP1_OriginBase = ( Trig.CalcAZ(recOrigin.PointNumber, 2) - recOrigin.Shot1.AZ) % Trig.Get360();
        recOrigin.setRefAZ(ccCP1_OriginBase);
        Globals.cFile.RefTpBaseAngle = ccCP1_OriginBase; // just copy this for reference

        // Copy the origin's shots onto CP1 & CP2
        recOrigin.CP1 = 0;
        recCP1.Shot1.setStringForm (recOrigin.Shot1.getStringForm());
        recCP2.Shot1.setStringForm (recOrigin.Shot2.getStringForm());

        // Finish up
        recOrigin.Shot1 = new Shot(); // position points are always set to just be coords
        recOrigin.Shot2 = new Shot(); // position points are always set to just be coords
        // All three records become read-only before the write, so the saved file holds them
        // locked.
        recOrigin.ReadOnly = true;
        recCP1.ReadOnly = true;
        recCP2.ReadOnly = true;
        // Saved only on this success path, after the calculation and the shot moves.
        SurveyFile.WriteFile(); // We've created a valid file, so save it

        // Go to the volume or shot screen
        Intent intent;
        // Volume surveys go to RTP_volume; every other survey method goes to RTP_shotscreen.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeTP) {
            intent = new Intent(getApplicationContext(), RTP_volume.class);
        } else {
            intent = new Intent(getApplicationContext(), RTP_shotscreen.class);
        }
        // With CLEAR_TOP, if the target screen is already in the task, the activities above it,
        // both resection screens among them, are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Options menu--------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_origin_shots, menu);
        Utilities.set_menu_icons(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the laser connection status icon
        MenuItem item = menu.findItem(R.id.action_laser_status);
        // The status item may be missing; with no WLAN object, the no-laser icon is shown.
        if(item!=null){
            if(Globals.truPointWLAN != null)
                Utilities.set_menuitem_resource(item, Globals.truPointWLAN.getLaserStatusIconId());
            else Utilities.set_menuitem_resource(item,"nolaser");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle on item selected
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        // The helper handles the item first; the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }
    // End options menu----------------------------------------------------------------------------
}
