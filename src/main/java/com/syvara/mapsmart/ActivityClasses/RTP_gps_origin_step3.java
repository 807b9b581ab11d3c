/*
 * Zeroes the instrument's horizontal angle against the reference azimuth from step two, then opens
 * a shot screen. fire_laser asks the shared WLAN link for an angle measurement. recieve_laser_data
 * then shows the zeroed message and the Next button, but only after such a request. start turns
 * the reference azimuth and the laser's azimuth into the base angle, which is kept in
 * Globals.cFile and Globals.record. From onCreate on, LaserData holds this activity and its
 * application context, and Globals.ShotProc is set to cTPorigin.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Third step of a TruPoint (WLAN) setup with a GPS origin. The origin position came from step one
 * and the reference azimuth from step two, so here the instrument is only zeroed with an angle
 * shot.
 */
public class RTP_gps_origin_step3 extends BaseActivity {
	/**
	 * Receives the zeroed message once recieve_laser_data runs after an angle request.
	 */
	private TextView lblTruPointAZ;
	/**
	 * Made visible only in recieve_laser_data, after an angle was requested.
	 */
	private Button btnNext;
    /**
     * Set by fire_laser and never cleared here, so every reading after the first shot shows the
     * zeroed message again.
     */
    private Boolean bAngleRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rtp_gps_origin_step3);

        Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        bAngleRequested = false;

        LaserData.appCompatActivity = this;
        LaserData.mCtx = getApplicationContext();

		// Code that reads Globals.ShotProc sees this screen as the cTPorigin process.
		Globals.ShotProc = Globals.ShotProcNum.cTPorigin;

		lblTruPointAZ = (TextView)findViewById(R.id.lblPointZeroed);
		ivFireButton = (ImageView)findViewById(R.id.btn_rtp_fire);
		btnNext = (Button)findViewById(R.id.btnNext);

        // The link is created only if no earlier screen made it; later visits reuse the existing
        // link and its handler.
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new android.os.Handler();
        }
    }

    public void laser_pointer_off(View v) {
        // Without a connection each laser action is ignored silently.
        if (!Globals.truPointWLAN.isConnected()) return;

        Globals.truPointWLAN.LaserPointerOff();
    }

    public void laser_pointer_on(View v) {
        if (!Globals.truPointWLAN.isConnected()) return;

        Globals.truPointWLAN.LaserPointerOn();
    }

    public void fire_laser(View view) {
        if (!Globals.truPointWLAN.isConnected()) return;

        // Change the fire button icon to "target"
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();

        // Flag the angle request so recieve_laser_data shows the zeroed message
        bAngleRequested=true;

        // Start an angle measurement
        Globals.truPointWLAN.StartAngleMeasurement();

        // Wait 1.2 seconds, and then change the icon back to "fire"
        Handler handler = new Handler();
        // Runs after 1200 ms whether or not a reply has arrived, so the icon only reflects the
        // delay, not the measurement.
        handler.postDelayed(new Runnable() {
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
    }

    public void recieve_laser_data() {

        // Only react to data after an angle measurement was requested
        if (!bAngleRequested) return;

        lblTruPointAZ.setText(R.string.TXT_ANGLEZEROED);
        lblTruPointAZ.setVisibility(View.VISIBLE);
        lblTruPointAZ.invalidate();

        btnNext.setVisibility(View.VISIBLE);
        btnNext.invalidate();
    }

    // Called from truPointWLAN via Handler() to get icon updates
    public void recieve_laser_connection_update(String msg) {
        // invalidateOptionsMenu triggers onPrepareOptionsMenu, which fetches the current status
        // icon.
        invalidateOptionsMenu();
    }

    /**
     * The origin's position is already in Globals.record (step one) and Globals.cFile.RefAzimuth
     * was set on step two, so only the TruPoint base angle is worked out here.
     */
    public void start(View view) {

        HashSupport.HashInit();

        // Both heights are copied from the laser settings into the survey file at this moment, not
        // earlier.
        Globals.cFile.InstHT = LaserData.InstHT;
        Globals.cFile.TargetHT = LaserData.TargetHT;
        // Calc refAz
        Double refAZ = Globals.cFile.RefAzimuth;
        Double Bearing = LaserData.getAZ();
        // The base angle is the reference azimuth minus the laser azimuth, wrapped into range. For
        // example, 30.0 minus 50.0 gives -20.0, and one pass of the second loop makes it 340.0. A
        // result of exactly 360.0 is left unchanged.
        refAZ = refAZ - Bearing;
        while (refAZ > 360.000) refAZ = refAZ - 360.000;
        while (refAZ < 0.000) refAZ = refAZ + 360.000;
        Globals.cFile.RefTpBaseAngle = refAZ;
        Globals.record.setRefAZ(refAZ);
	    // Shot2 keeps the raw laser azimuth, not the base angle.
	    Globals.record.Shot2.AZ = LaserData.getAZ();

		// Start proper type of shot screen
		Intent intent;
		// Volume surveys go to RTP_volume; every other survey method goes to RTP_shotscreen.
		if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeTP)
			intent = new Intent(getApplicationContext(), RTP_volume.class);
		else
			intent = new Intent(getApplicationContext(), RTP_shotscreen.class);

		startActivity(intent);

	}


    // Override to start action bar menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Uses menu_rtp_angle_shots instead of the main menu that steps one and two use.
        getMenuInflater().inflate(R.menu.menu_rtp_angle_shots, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    // Override to use on menu prepared system call back
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Since icon updates happen via Handler(), we only make the call here
        MenuItem menu_item = menu.findItem(R.id.action_laser_status);

        // The item may be absent and the link may not exist yet; in either case the icon is left
        // as inflated.
        if ((menu_item != null) && (Globals.truPointWLAN != null))
            Utilities.set_menuitem_resource(menu_item, Globals.truPointWLAN.getLaserStatusIconId());

        return true;
    }

    // Override to set all our action bar menu selects
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Passes the activity itself, where steps one and two pass the application context.
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }


}
