/*
 * Collects the first control point's coordinates and the origin's first shot to it, typed in or
 * filled from the laser, then opens the second control-point screen. The origin and control-point
 * records are taken from the shared Globals.records list, so values written here are what
 * RTP_resection_cp2 reads back. LaserData is pointed at this activity, so readings arrive through
 * recieve_laser_data and connection changes through recieve_laser_connection_update.
 * Globals.ShotProc is set to the left control-point mode on create and again on resume, because
 * the second screen switches it to the right mode.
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

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RTP_resection_cp1 extends AppCompatActivity {

    private VEditText   txt_cp1_X, txt_cp1_Y, txt_cp1_Z;
    private VEditText   txt_r_SD, txt_r_INC, txt_r_AZ, txt_r_TH;
    /**
     * Taken from Globals.records in onCreate; start writes into them directly.
     */
    private Record      recOrigin, recCP1;  // Origin & Control Point 1 records
    public ImageView ivFireButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_resection_cp1);

        Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        // Find the controls
        txt_cp1_X = (VEditText)findViewById(R.id.txt_r_X);
        txt_cp1_Y = (VEditText)findViewById(R.id.txt_r_Y);
        txt_cp1_Z = (VEditText)findViewById(R.id.txt_r_Z);
        txt_r_SD = (VEditText)findViewById(R.id.txt_r_SD);
        txt_r_INC = (VEditText)findViewById(R.id.txt_r_INC);
        txt_r_AZ = (VEditText)findViewById(R.id.txt_r_AZ);
        txt_r_TH = (VEditText)findViewById(R.id.txt_r_TH);

        // When a resection is reopened with a new origin appended, the origin is the last record;
        // otherwise it is the first. Control point 1 is index 1 in both cases.
        if (Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd) recOrigin = Globals.records.LastRecord();
        else recOrigin = Globals.records.get(0);
        recCP1 = Globals.records.get(1);

        // Prep the GUI for input
        txt_cp1_X.setValueAsDouble(recCP1.X);
        txt_cp1_Y.setValueAsDouble(recCP1.Y);
        txt_cp1_Z.setValueAsDouble(recCP1.Z);
        // The shot fields show the origin's first shot, so reopening this screen redisplays the
        // values last stored.
        txt_r_SD.setValueAsDouble(recOrigin.Shot1.SD);
        txt_r_INC.setValueAsDouble(recOrigin.Shot1.INC);
        txt_r_AZ.setValueAsDouble(recOrigin.Shot1.AZ);
        txt_r_TH.setValueAsDouble(recOrigin.Shot1.TargetHt);

        // The origin NEVER has a specified azimuth or a bearing
        Globals.cFile.RefAzimuth = 0.0;
        // A provisional reference that RTP_resection_cp2 replaces with the computed base angle
        // once both shots are solved.
        recOrigin.setRefAZ(recOrigin.Shot1.AZ);

        // Marks incoming laser measurements as belonging to the left, first, control point.
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionLeftCP;

        ivFireButton=(ImageView)findViewById(R.id.btn_rtp_fire);
        // LaserData calls back into whichever activity is registered here, so this must be set
        // before any reading arrives. The clear comes before this screen takes its first reading.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = this.getApplicationContext();
        LaserData.Clear();
        // The WLAN object is created once and kept in Globals, so later screens reuse it.
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize(); // One time initializations
            Globals.truPointWLAN.connectionHandler = new Handler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from CP2: take the laser readings and the left-leg mode again
        Globals.ShotProc = Globals.ShotProcNum.cRTPresectionLeftCP;
        LaserData.appCompatActivity = this;
        LaserData.mCtx = this.getApplicationContext();
    }

    public void recieve_laser_connection_update(String res) {
        // Rebuilding the menu re-runs onPrepareOptionsMenu, which refreshes the laser status icon.
        invalidateOptionsMenu();
    }

    public void laser_pointer_off(View v) {
        // Pointer commands are ignored when the laser is not connected.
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
        if (!Globals.truPointWLAN.isConnected())
            return;

        // The button shows a target icon for 1200 ms after firing, then reverts to the fire icon.
        // The measurement itself arrives separately through recieve_laser_data.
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
        // Only values the laser reported are overwritten; the target height is never set from the
        // laser and keeps what was typed.
        if (LaserData.bAZ) txt_r_AZ.setValueAsDouble(LaserData.getAZ());
        if (LaserData.bINC) txt_r_INC.setValueAsDouble(LaserData.getINC());
        if (LaserData.bSD) txt_r_SD.setValueAsDouble(LaserData.getSD());
    }

    public void start(View v)
    {
        // Every field must validate before anything is written, so one bad entry leaves both
        // records unchanged.
        if (!txt_cp1_X.isValid()) return;
        if (!txt_cp1_Y.isValid()) return;
        if (!txt_cp1_Z.isValid()) return;
        if (!txt_r_SD.isValid()) return;
        if (!txt_r_INC.isValid()) return;
        if (!txt_r_AZ.isValid()) return;
        if (!txt_r_TH.isValid()) return;

        // Write the info into the records
        recCP1.X = txt_cp1_X.getValueAsDouble();
        recCP1.Y = txt_cp1_Y.getValueAsDouble();
        recCP1.Z = txt_cp1_Z.getValueAsDouble();
        recOrigin.Shot1.SD = txt_r_SD.getValueAsDouble();
        recOrigin.Shot1.INC = txt_r_INC.getValueAsDouble();
        recOrigin.Shot1.AZ = txt_r_AZ.getValueAsDouble();
        // Instrument height has no input field; it comes from LaserData as it stands.
        recOrigin.Shot1.InstHt = LaserData.InstHT;
        recOrigin.Shot1.TargetHt = txt_r_TH.getValueAsDouble();

        // Go to the next activity
        Intent intent = new Intent(getApplicationContext(), RTP_resection_cp2.class);
        // Nothing is locked or saved yet; that happens only when the second screen completes the
        // calculation.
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
        // The status item may be missing from the menu. With no WLAN object yet, the no-laser icon
        // is shown.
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
        // The helper handles the item first; the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }
    // End options menu----------------------------------------------------------------------------
}
