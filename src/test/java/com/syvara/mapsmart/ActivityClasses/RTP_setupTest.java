/*
 * Runs the RTP set-up screens end to end, with standIn answering as the instrument over WlanRun. A
 * test creates a survey on the first set-up screen, connects it, types fields, aims and fires, and
 * then follows each next screen until RTP_shotscreen opens. The origin record and the angles are
 * then read from Globals; the base angle is always the azimuth of the reference direction minus
 * the Hz read on it. The GPS status shadow from SetupHost is installed for every test, and the
 * instrument link is stopped after each one.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * RTP set-up jobs with the stand-in as the instrument: origin by hand with the angle zeroed, GPS
 * origin (steps 1-3), resection from two control points, GPS resection. Hand-worked values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupHost.GpsStatusHost.class)
public class RTP_setupTest {

    /**
     * Set by each test when it calls WlanRun.start; tearDown hands it back to WlanRun.stop even
     * when a test fails partway through.
     */
    private StandInInstrument standIn;

    @After
    public void tearDown() {
        WlanRun.stop(standIn);
    }

    /**
     * Types the value as Java's decimal text, so 100 becomes "100.0".
     */
    private static void type(Activity a, int id, double value) {
        ((EditText) a.findViewById(id)).setText(String.valueOf(value));
    }

    private static void zeroAngle(Activity screen) {
        // Callers aim the instrument first; Next becomes visible only after the fired angle has
        // come back, which is what the wait below watches.
        WlanRun.click(screen, R.id.btn_rtp_fire);
        WlanRun.await("angle zeroed", () -> screen.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
    }

    @Test
    public void originByHandWithTheAngleZeroed() throws Exception {
        standIn = WlanRun.start();
        RTP_origin origin = WlanRun.newSurvey(RTP_origin.class, "rtp1", false, true, false, false, 1.5, 1.6);
        WlanRun.connect(origin, standIn);
        type(origin, R.id.txtX, 100);
        type(origin, R.id.txtTargetHT, 200); // the Y field
        type(origin, R.id.txtZ, 50);
        type(origin, R.id.txtRefAZ, 45);
        // Hz 30 at zenith 90 and distance 0: only the horizontal angle matters for zeroing.
        standIn.aim(30, 90, 0); // the instrument sights the reference direction (azimuth 45) at Hz 30

        zeroAngle(origin);
        // Next is pressed only after zeroing, once the screen has shown it.
        WlanRun.click(origin, R.id.btnNext);

        follow(RTP_shotscreen.class);
        // base angle = reference azimuth - Hz = 45 - 30
        assertEquals(15.0, Globals.cFile.RefTpBaseAngle, 1e-4);
        Record o = Globals.records.get(0);
        assertEquals(100.0, o.X, 1e-9);
        assertEquals(200.0, o.Y, 1e-9);
        assertEquals(50.0, o.Z, 1e-9);
        // getRefAZ returns the base angle of 15, not the typed azimuth of 45.
        assertEquals(15.0, o.getRefAZ(), 1e-4);
    }

    @Test
    public void gpsOriginInThreeSteps() throws Exception {
        // the phone's GPS is on; the user picks it in the GPS settings
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are both enabled on the shadow before the GPS settings are
        // saved.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        standIn = WlanRun.start();
        // The settings dialog is saved with its defaults, without any field being changed.
        Robolectric.buildActivity(DialogGPSSettings.class).setup().get().save_gps_settings(null);
        RTP_gps_origin_step1 step1 = WlanRun.newSurvey(RTP_gps_origin_step1.class, "rtp2", false, true, true, false, 1.5, 1.6);

        // The fix is started before a location is simulated, so the screen is listening when the
        // location arrives.
        WlanRun.click(step1, R.id.btnStartFix);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.25);
        fix.setAltitude(120.0);
        fix.setAccuracy(0.5f);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock stamp and the elapsed-realtime stamp are set to now, so the fix
        // reads as current either way.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the simulated fix to the screen before step 1 moves on.
        idle();
        step1.start(null);

        RTP_gps_origin_step2 step2 = follow(RTP_gps_origin_step2.class);
        // An azimuth of 90 typed here becomes the survey's reference azimuth, as asserted below.
        type(step2, R.id.txtBaselineAZ, 90);
        step2.start(null);

        RTP_gps_origin_step3 step3 = follow(RTP_gps_origin_step3.class);
        WlanRun.connect(step3, standIn);
        standIn.aim(20, 90, 0);
        zeroAngle(step3);
        WlanRun.click(step3, R.id.btnNext);

        follow(RTP_shotscreen.class);
        Record o = Globals.records.get(0);
        assertEquals(45.5, o.Latitude, 1e-9);
        assertEquals(-122.25, o.Longitude, 1e-9);
        assertEquals(90.0, Globals.cFile.RefAzimuth, 1e-9);
        assertEquals(70.0, Globals.cFile.RefTpBaseAngle, 1e-4); // 90 - 20
    }

    @Test
    public void resectionFromTwoControlPoints() throws Exception {
        standIn = WlanRun.start();
        // CP1 (100,100,10) on the left, CP2 (100,120,10) on the right, seen from the instrument at
        // (120,110,5) with its Hz zero at azimuth 40: CP1 bears 243.4349 (Hz 203.4349), CP2
        // 296.5651 (Hz 256.5651), both HD sqrt(500), 5 m up: SD 22.9129, zenith 77.3956; IH = TH = 1.5
        RTP_resection_cp1 cp1 = WlanRun.newSurvey(RTP_resection_cp1.class, "rtp3", false, true, false, true, 1.5, 1.5);
        WlanRun.connect(cp1, standIn);
        type(cp1, R.id.txt_r_X, 100);
        type(cp1, R.id.txt_r_Y, 100);
        type(cp1, R.id.txt_r_Z, 10);
        type(cp1, R.id.txt_r_TH, 1.5);
        // From (120, 110), CP1 lies 20 west and 10 south: the azimuth is 180 + atan(20/10) =
        // 243.4349, so Hz = 243.4349 - 40. The zenith is atan(sqrt(500)/5) = 77.3956 and the slope
        // distance is sqrt(525).
        standIn.aim(203.434949, 77.395643, 22.912878);
        WlanRun.click(cp1, R.id.btn_rtp_fire);
        // The SD field starting with 22.91 shows that the CP1 shot has been read back.
        WlanRun.await("CP1 shot", () -> ((EditText) cp1.findViewById(R.id.txt_r_SD)).getText().toString().startsWith("22.91"));
        cp1.start(null);

        RTP_resection_cp2 cp2 = follow(RTP_resection_cp2.class);
        type(cp2, R.id.txt_r_X, 100);
        type(cp2, R.id.txt_r_Y, 120);
        type(cp2, R.id.txt_r_Z, 10);
        type(cp2, R.id.txt_r_TH, 1.5);
        // CP2 lies 20 west and 10 north: the azimuth is 360 - 63.4349 = 296.5651, so Hz = 296.5651
        // - 40.
        standIn.aim(256.565051, 77.395643, 22.912878);
        WlanRun.click(cp2, R.id.btn_rtp_fire);
        WlanRun.await("CP2 shot", () -> ((EditText) cp2.findViewById(R.id.txt_r_AZ)).getText().toString().startsWith("256.5"));
        cp2.start(null);

        follow(RTP_shotscreen.class);
        Record o = Globals.records.get(0);
        // The solved station matches the (120, 110, 5) the angles were worked from.
        assertEquals(120.0, o.X, 0.01);
        assertEquals(110.0, o.Y, 0.01);
        assertEquals(5.0, o.Z, 0.01);
        assertEquals(40.0, Globals.cFile.RefTpBaseAngle, 0.01);
        // Finishing set-up leaves a survey file named after the survey in the data folder.
        assertTrue(new File(Globals.MapSmartDataDirString, "rtp3" + Globals.FileSuffix4d).exists());
    }

    @Test
    public void gpsResectionFromTwoControlPoints() throws Exception {
        standIn = WlanRun.start();
        // CP1 at 45N 122W, CP2 0.00018 deg due north (20.00 m): CP2 = (0, 20.00, 0) from CP1.
        // The instrument at (10, 10, 0), Hz zero at azimuth 40: CP1 (left) bears 225 (Hz 185), CP2
        // (right) 315 (Hz 275), both level at 14.1421 m; IH = TH = 1.5
        RTP_gps_resection_cp1 cp1 = WlanRun.newSurvey(RTP_gps_resection_cp1.class, "rtp4", false, true, true, true, 1.5, 1.5);
        WlanRun.connect(cp1, standIn);
        type(cp1, R.id.txt_left_LAT, 45.0);
        type(cp1, R.id.txt_left_LON, -122.0);
        type(cp1, R.id.txt_left_ALT, 100);
        type(cp1, R.id.txt_left_TH, 1.5);
        // From (10, 10), CP1 at (0, 0) lies along azimuth 225, so Hz = 225 - 40 = 185, at a level
        // distance of sqrt(200) = 14.142136.
        standIn.aim(185, 90, 14.142136);
        WlanRun.click(cp1, R.id.btn_rtp_fire);
        WlanRun.await("CP1 shot", () -> ((EditText) cp1.findViewById(R.id.txt_left_AZ)).getText().toString().startsWith("185"));
        cp1.start(null);

        RTP_gps_resection_cp2 cp2 = follow(RTP_gps_resection_cp2.class);
        type(cp2, R.id.txt_right_LAT, 45.00018);
        type(cp2, R.id.txt_right_LON, -122.0);
        type(cp2, R.id.txt_right_ALT, 100);
        type(cp2, R.id.txt_right_TH, 1.5);
        // CP2 at (0, 20) lies along azimuth 315, so Hz = 315 - 40 = 275, at the same level
        // distance.
        standIn.aim(275, 90, 14.142136);
        WlanRun.click(cp2, R.id.btn_rtp_fire);
        WlanRun.await("CP2 shot", () -> ((EditText) cp2.findViewById(R.id.txt_right_AZ)).getText().toString().startsWith("275"));
        cp2.start(null);

        follow(RTP_shotscreen.class);
        // The third record holds CP2, placed 20 m north of CP1.
        assertEquals(20.0, Globals.records.get(2).Y, 0.02);
        Record o = Globals.records.get(0);
        assertEquals(10.0, o.X, 0.02);
        assertEquals(10.0, o.Y, 0.02);
        assertEquals(0.0, o.Z, 0.01);
        assertEquals(40.0, Globals.cFile.RefTpBaseAngle, 0.1);
        // 10 m north and east of CP1: 10 / 111132 deg of latitude, 10 / 78847 deg of longitude
        assertEquals(45.0 + 10 / 111132.0, o.Latitude, 2e-7);
        // The same 10 m east over about 78847 m per degree of longitude at 45 degrees.
        assertEquals(-122.0 + 10 / 78847.0, o.Longitude, 2e-7);
    }
}
