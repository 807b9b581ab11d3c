/*
 * Sets up the traverse-point origin. The user enters starting X, Y, Z and a reference azimuth,
 * then fires an angle measurement on the TruPoint laser over WLAN; the Next button appears only
 * once laser data comes back after that request. start() checks every field, turns the reference
 * azimuth and the laser bearing into a base angle, and stores it with the coordinates in
 * Globals.cFile and Globals.record. It then opens the volume screen or the shot screen, depending
 * on the survey method. The laser connection lives in Globals and is reused across screens.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RTP_origin extends BaseActivity {
	private VEditText txtX;
	private VEditText txtY;
	private VEditText txtZ;
	private TextView lblTruPointAZ;
	private VEditText txtRefAZ;
	private Button btnNext;
    /**
     * Set by fire_laser and checked by recieve_laser_data, so laser data that arrives before any
     * angle request does not reveal Next.
     */
    private Boolean bAngleRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rtp_origin);

        Utilities.set_icon_images(findViewById(R.id.rtp_origin));

        // Cleared on every creation, so Next stays hidden until a new angle is fired on this
        // screen.
        bAngleRequested = false;

        // LaserData is pointed at this activity before any measurement can be started here.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = getApplicationContext();

		// Records that shot processing is now at the TP origin step.
		Globals.ShotProc = Globals.ShotProcNum.cTPorigin;

		txtRefAZ =(VEditText)findViewById(R.id.txtRefAZ);
		lblTruPointAZ = (TextView)findViewById(R.id.lblPointZeroed);
		txtX = (VEditText)findViewById(R.id.txtX);
		txtY = (VEditText)findViewById(R.id.txtTargetHT);
		txtZ = (VEditText)findViewById(R.id.txtZ);
		ivFireButton = (ImageView)findViewById(R.id.btn_rtp_fire);
		btnNext = (Button)findViewById(R.id.btnNext);

		// All four inputs start at zero, so pressing Next without typing uses an origin of 0,0,0
		// and a reference azimuth of 0.
		txtX.setValueAsDouble(0.00);
		txtY.setValueAsDouble(0.00);
		txtZ.setValueAsDouble(0.00);
		txtRefAZ.setValueAsDouble(0.00);
		
		onTapOutsideBehaviour(txtX);
		onTapOutsideBehaviour(txtY);
		onTapOutsideBehaviour(txtZ);
        onTapOutsideBehaviour(txtRefAZ);

        // The connection is built only when none exists, so one opened on an earlier screen is
        // kept.
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new android.os.Handler();
        }
    }

    @Override
    protected void onTapOutsideBehaviour(View view)
    {
        // Setup touch listener for all the EditText classes
        if (((!(view instanceof VEditText)) || (!(view instanceof Button)) || ((!(view instanceof Spinner)))))
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(RTP_origin.this);
                    // Returning false leaves the touch unconsumed, so the view still gets focus
                    // and clicks after the keyboard is hidden.
                    return false;
                }
            });
    }

    /**
     * getCurrentFocus() supplies the window token; nothing is done when no view holds focus.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                focusedView.getWindowToken(), 0);
    }


    public void laser_pointer_off(View v) {
        // Each laser command returns silently while the laser is not connected.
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
        // The icon goes back to "fire" after 1200 ms whether or not data has arrived.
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

        // Next is revealed here only, so start() can run only after a zeroed angle.
        btnNext.setVisibility(View.VISIBLE);
        btnNext.invalidate();
    }

    // Called from truPointWLAN via Handler() to get icon updates
    public void recieve_laser_connection_update(String msg) {
        invalidateOptionsMenu();
    }

    public void start(View view) {

        // The first invalid field stops start() before any global state is changed.
        if (!txtX.isValid()) return;
        if (!txtY.isValid()) return;
        if (!txtZ.isValid()) return;
        if (!txtRefAZ.isValid()) return;

        HashSupport.HashInit();

        Globals.cFile.InstHT = LaserData.InstHT;
        Globals.cFile.TargetHT = LaserData.TargetHT;
        Globals.cFile.RefAzimuth = txtRefAZ.getValueAsDouble();
        // Calc refAz
        Double refAZ = Globals.cFile.RefAzimuth;
        Double Bearing = LaserData.getAZ();
        // Base angle is reference azimuth minus laser bearing, brought into range by adding or
        // subtracting 360. For example, a reference of 90 and a bearing of 120 gives -30, which
        // becomes 330.
        refAZ = refAZ - Bearing;
        while (refAZ > 360.000) refAZ = refAZ - 360.000;
        while (refAZ < 0.000) refAZ = refAZ + 360.000;
        // The same angle goes to the file and to the record, so later TruPoint screens start from
        // it.
        Globals.cFile.RefTpBaseAngle = refAZ;
        Globals.record.setRefAZ(refAZ);
	    // Shot2 keeps the raw laser bearing, not the corrected angle.
	    Globals.record.Shot2.AZ = LaserData.getAZ();

        Globals.record.X = txtX.getValueAsDouble();
		// Each coordinate is copied into Shot1 as well, so the first shot starts at the origin.
		Globals.record.Shot1.X = Globals.record.X;

		Globals.record.Y = txtY.getValueAsDouble();
		Globals.record.Shot1.Y = Globals.record.Y;

		Globals.record.Z = txtZ.getValueAsDouble();
		Globals.record.Shot1.Z = Globals.record.Z;

		// Start proper type of shot screen
		Intent intent;
		// Volume traverse surveys go to the volume screen; every other method goes to the shot
		// screen.
		if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeTP)
			intent = new Intent(getApplicationContext(), RTP_volume.class);
		else
			intent = new Intent(getApplicationContext(), RTP_shotscreen.class);

		startActivity(intent);

	}


    // Override to start action bar menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_rtp_angle_shots, menu);

        Utilities.set_menu_icons(menu);

        return true;
    }

    // Override to use on menu prepared system call back
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Since icon updates happen via Handler(), we only make the call here
        MenuItem menu_item = menu.findItem(R.id.action_laser_status);

        // When the menu item or the connection is missing, the icon stays as inflated.
        if ((menu_item != null) && (Globals.truPointWLAN != null))
            Utilities.set_menuitem_resource(menu_item, Globals.truPointWLAN.getLaserStatusIconId());

        return true;
    }

    // Override to set all our action bar menu selects
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }


}
