/*
 * Runs the GPS set-up screens under Robolectric, with GpsStatusHost shadowing GPS status. start
 * turns Location Services on, starts the app and picks that provider, and it builds a LaserHost
 * only when given a laser name. fix() feeds one location (latitude, longitude, metre altitude,
 * accuracy), and a screen takes fixes only after toggleGPSupdating. Metre altitudes appear in feet
 * in feet surveys, and the accuracy is stored as HRMS in the record Note. The tests then check the
 * records' latitude, longitude and altitude, and the local X, Y, Z derived from them.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.fix;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.newFile;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.ok;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.started;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.tap;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.LaserHost;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile.SurveyMethodType;
import com.syvara.mapsmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * GPS set-up of Bluetooth laser surveys: live fixes through the Start fix button (Location
 * Services, or a paired Bluetooth GPS), GPS origins, RR control points by GPS, GPS resection.
 * Hand values: at 45° N, 0.001° of latitude is 111.1318 m (Vincenty) and 0.001° of longitude
 * is 78.8455 m.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupHost.GpsStatusHost.class)
public class SetupGpsTest {

    /**
     * Tolerance for altitudes, distances and azimuths; latitude and longitude use 1e-7 degrees
     * instead.
     */
    private static final double E = 0.001;
    private LaserHost laser;

    @After
    public void end() {
        if (laser != null) laser.close();
        SetupHost.closeFront();
    }

    /**
     * Location Services must be on before the app starts, and the provider is picked after it. A
     * null name leaves laser null for GPS-only tests, which end() allows for.
     */
    private void start(String laserName) throws Exception {
        SetupHost.locationServicesOn();
        AppHost.start();
        SetupHost.pickGpsProvider("Location Services");
        if (laserName != null) laser = new LaserHost(laserName);
    }

    private static Record rec(int i) {
        return Globals.records.get(i);
    }

    private static void assertLatLonAlt(Record r, double lat, double lon, double alt) {
        assertEquals(lat, r.Latitude, 1e-7);
        assertEquals(lon, r.Longitude, 1e-7);
        assertEquals(alt, r.getAltitude(), E);
    }

    @Test
    public void baselineOriginByGpsInTwoSteps() throws Exception {
        start(null);
        // The fourth flag is false in the feet surveys and true in the metre ones, as the
        // altitudes below show (328.08 − 6 here, 100 − 2 there).
        newFile("blgps", "TruPulse 200B", SurveyMethodType.stBaseline, false, true, false);
        BL_gps_origin_step1 s1 = follow(BL_gps_origin_step1.class);
        // A fix before toggleGPSupdating is ignored: the latitude field stays empty.
        fix(45.0, -75.0, 100.0, 1.5f);
        assertEquals("", text(s1, R.id.txtLatitude));
        tap(s1, "toggleGPSupdating");
        // Once updating, the toggle button reads Pause.
        assertEquals(s1.getString(R.string.BTN_PAUSE), text(s1, R.id.btnStartFix));
        fix(45.0, -75.0, 100.0, 1.5f);
        assertEquals("45", text(s1, R.id.txtLatitude));
        assertEquals("-75", text(s1, R.id.txtLongitude));
        // 100 m shows as 328.08 ft in this feet survey.
        assertEquals("328.08", text(s1, R.id.txtAltitude));
        type(s1, R.id.txtAntennaHeight, "6");
        tap(s1, "start");

        BL_gps_origin_step2 s2 = follow(BL_gps_origin_step2.class);
        tap(s2, "toggleGPSupdating");
        // A second fix 0.001° due south gives the baseline azimuth 180.
        fix(44.999, -75.0, 100.0, 1.0f);
        assertEquals("180.000", text(s2, R.id.txtBaselineAZ));
        tap(s2, "start");

        started(BL_shotscreen.class);
        // Origin altitude is the fix less the antenna: 328.08 − 6 = 322.08 ft.
        assertLatLonAlt(rec(0), 45.0, -75.0, 322.08);
        // The first fix's 1.5 accuracy is kept as the origin's HRMS note.
        assertEquals("Origin HRMS: 1.50", rec(0).Note);
        assertEquals(180.0, Globals.cFile.RefAzimuth, E);
    }

    @Test
    public void radialAngleOriginByGpsInTwoSteps() throws Exception {
        start(null);
        newFile("raegps", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, true, true, false);
        RAE_gps_origin_step1 s1 = follow(RAE_gps_origin_step1.class);
        tap(s1, "toggleGPSupdating");
        fix(45.0, -75.0, 100.0, 1.5f);
        type(s1, R.id.txtAntennaHeight, "2");
        tap(s1, "start");
        RAE_gps_origin_step2 s2 = follow(RAE_gps_origin_step2.class);
        tap(s2, "toggleGPSupdating");
        fix(44.999, -75.0, 100.0, 1.0f);
        tap(s2, "start");
        // A reminder dialog must be acknowledged before the shot screen starts.
        assertEquals(s2.getString(R.string.REM_RADIALAEGPS), shadowOf(dialog()).getMessage().toString());
        ok(dialog());

        started(RAE_shotscreen.class);
        assertLatLonAlt(rec(0), 45.0, -75.0, 98.0);
        // The baseline azimuth from the two fixes becomes the origin's reference azimuth.
        assertEquals(180.0, rec(0).getRefAZ(), E);
    }

    @Test
    public void radialAzimuthOriginByGpsKeepsTheBestFix() throws Exception {
        start(null);
        newFile("razgps", "TruPulse 360B", SurveyMethodType.stRadialAZ, true, true, false);
        RAZ_gps_origin o = follow(RAZ_gps_origin.class);
        tap(o, "toggleGPSupdating");
        fix(45.0, -75.0, 100.0, 1.5f);
        // The second fix has a worse accuracy (3.0 against 1.5), so the origin keeps the first
        // fix's position and HRMS.
        fix(45.1, -75.1, 200.0, 3.0f);
        type(o, R.id.txtAntennaHeight, "2");
        tap(o, "start");

        started(RAZ_shotscreen.class);
        assertLatLonAlt(rec(0), 45.0, -75.0, 98.0);
        assertEquals("Origin HRMS: 1.50", rec(0).Note);
    }

    @Test
    public void rangeTriangulationGpsOriginWithCp2Occupied() throws Exception {
        start("TP360B 000123");
        newFile("rrocc", "TruPulse 360B", SurveyMethodType.stRangeRange, false, true, false);
        RR_gps_origin_step1 s1 = follow(RR_gps_origin_step1.class);
        tap(s1, "toggleGPSupdating");
        fix(45.0, -75.0, 100.0, 1.5f);
        type(s1, R.id.txtAntennaHeight, "6");
        tap(s1, "occupycp2");
        RR_gps_occupy_cp2 s2 = follow(RR_gps_occupy_cp2.class);
        tap(s2, "toggleGPSupdating");
        // CP2's fix is 0.001° north and 3 m higher than CP1, with the same 6 ft antenna.
        fix(45.001, -75.0, 103.0, 1.0f);
        type(s2, R.id.txtAntennaHeight, "6");
        tap(s2, "start");

        started(RR_shotscreen.class);
        // The note on record 0 calls the origin CP1.
        assertEquals("CP1 HRMS: 1.50", rec(0).Note);
        assertEquals(45.001, rec(1).Latitude, 1e-7);
        // 103 m = 337.93 ft, less the 6 ft antenna
        assertEquals(331.93, rec(1).getAltitude(), 0.01);
        // 111.1318 m north = 364.6056 ft; 3 m higher = 9.84 ft (the altitudes are kept to 0.01 ft)
        assertEquals(0.0, rec(1).X, E);
        assertEquals(364.6056, rec(1).Y, E);
        // The wider 0.01 tolerance allows for altitudes kept to 0.01 ft.
        assertEquals(9.85, rec(1).Z, 0.01);
    }

    @Test
    public void rangeTriangulationGpsOriginWithCp2Shot() throws Exception {
        start("TP360B 000123");
        newFile("rrbase", "TruPulse 360B", SurveyMethodType.stRangeRange, true, true, false);
        RR_gps_origin_step1 s1 = follow(RR_gps_origin_step1.class);
        laser.awaitConnected();
        tap(s1, "toggleGPSupdating");
        fix(45.0, -75.0, 100.0, 1.5f);
        type(s1, R.id.txtAntennaHeight, "2");
        // A metre reading: HD 100, azimuth 45, inclination 10, SD 101.54. Only SD and INC are
        // checked on screen.
        laser.send("$PLTIT,HV,100.00,M,45.00,D,10.00,D,101.54,M*00");
        LaserHost.until(() -> text(s1, R.id.txt_cp2_INC).equals("10.0"));
        assertEquals("101.54", text(s1, R.id.txt_cp2_SD));
        tap(s1, "start");

        // the baseline runs toward the next fix, due south
        RR_gps_occupy_baseline s2 = follow(RR_gps_occupy_baseline.class);
        tap(s2, "toggleGPSupdating");
        fix(44.999, -75.0, 100.0, 1.0f);
        // The baseline azimuth appears with three decimals.
        assertEquals("180.000", text(s2, R.id.lblRRRefAZ));
        tap(s2, "start");

        started(RR_shotscreen.class);
        // HD 101.54·cos 10 = 99.9974 south, rise 101.54·sin 10 = 17.6322
        assertEquals(0.0, rec(1).X, E);
        assertEquals(-99.9974, rec(1).Y, E);
        assertEquals(17.6322, rec(1).Z, E);
        // 99.9974 m south is about 0.0008998° of latitude, giving 44.9991002.
        assertEquals(44.9991002, rec(1).Latitude, 1e-6);
        assertEquals(-75.0, rec(1).Longitude, 1e-7);
    }

    /*
     * Left CP 45.001, -75.0, alt 100 m; right CP 45.001, -74.999, alt 103 m (78.8455 m east of
     * it). The instrument (IH 1.7 m) stands on 45.0, -75.0 at 95 m: HD 111.1318 and 136.2607,
     * rise 3.3 and 6.3, so SD 111.18077 at INC 1.70087 and SD 136.40630 at INC 2.64718; the
     * bearings are 0 and 35.3547.
     */
    private void gpsResection(Class<? extends Activity> cp1, Class<? extends Activity> cp2, String laserName, String laserModel, SurveyMethodType method, Class<?> shotScreen) throws Exception {
        // The file is metric and starts on the resection screens (both last flags true), so typed
        // CP altitudes and the laser readings are in metres.
        start(laserName);
        newFile("gpsres", laserModel, method, true, true, true);
        Activity c1 = follow(cp1);
        laser.awaitConnected();
        type(c1, R.id.txt_left_LAT, "45.001");
        type(c1, R.id.txt_left_LON, "-75.0");
        type(c1, R.id.txt_left_ALT, "100");
        // Target heights of 0 make the rises in the geometry above the plain altitude differences
        // less IH.
        type(c1, R.id.txt_left_TH, "0");
        // Bearing 0 to the left CP, due north of the instrument, for both RAE and RAZ.
        laser.send("$PLTIT,HV,111.13,M,0.00,D,1.70087,D,111.18077,M*00");
        // SD arrives shown to three decimals; full-precision INC and SD are then typed over the
        // rounded values.
        LaserHost.until(() -> text(c1, R.id.txt_left_SD).equals("111.181"));
        type(c1, R.id.txt_left_INC, "1.70087");
        type(c1, R.id.txt_left_SD, "111.18077");
        tap(c1, "start");
        Activity c2 = follow(cp2);
        // Prev opens the first screen again, and started confirms it. The right CP is still typed
        // into c2 after that.
        tap(c2, "prev");
        started(cp1);
        type(c2, R.id.txt_right_LAT, "45.001");
        type(c2, R.id.txt_right_LON, "-74.999");
        type(c2, R.id.txt_right_ALT, "103");
        type(c2, R.id.txt_right_TH, "0");
        type(c2, R.id.txt_right_SD, "136.40630");
        type(c2, R.id.txt_right_INC, "2.64718");
        type(c2, R.id.txt_right_AZ, "35.3547");
        tap(c2, "start");

        started(shotScreen);
        assertNull(ShadowToast.getTextOfLatestToast());
        Record origin = rec(0);
        // The local frame puts the left CP at 0,0,0: the instrument stands 111.1318 m south and 5
        // m lower.
        assertEquals(0.0, origin.X, E);
        assertEquals(-111.1318, origin.Y, E);
        assertEquals(-5.0, origin.Z, E);
        assertLatLonAlt(origin, 45.0, -75.0, 95.0);
        // Record 2, the right CP, sits 78.8455 m east and 3 m higher; Y comes out near 0.0005
        // rather than exactly 0.
        assertEquals(78.8455, rec(2).X, E);
        assertEquals(0.0005, rec(2).Y, E);
        assertEquals(3.0, rec(2).Z, E);
        assertTrue(origin.ReadOnly && rec(1).ReadOnly && rec(2).ReadOnly);
    }

    @Test
    public void radialAngleGpsResection() throws Exception {
        gpsResection(RAE_gps_resection_cp1.class, RAE_gps_resection_cp2.class, "TP200X 000123", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, RAE_shotscreen.class);
        // With the left CP at bearing 0, the reference azimuth for the angle-encoder method is 0.
        assertEquals(0.0, rec(0).getRefAZ(), E);
    }

    @Test
    public void radialAzimuthGpsResection() throws Exception {
        gpsResection(RAZ_gps_resection_cp1.class, RAZ_gps_resection_cp2.class, "TP360B 000123", "TruPulse 360B", SurveyMethodType.stRadialAZ, RAZ_shotscreen.class);
    }

    @Test
    public void bluetoothGpsFixInAFeetSurvey() throws Exception {
        // A bonded device named "GNSS Receiver 42" on an enabled adapter is what pickGpsProvider
        // chooses below.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(gps).setName("GNSS Receiver 42");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(gps)));
        // The socket uses the standard Serial Port Profile UUID. The test keeps it to wait on its
        // connection and to feed the receiver's data.
        BluetoothSocket socket = gps.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        AppHost.start();
        SetupHost.pickGpsProvider("GNSS Receiver 42");
        newFile("bltgps", "TruPulse 200B", SurveyMethodType.stBaseline, false, true, false);
        BL_gps_origin_step1 s1 = follow(BL_gps_origin_step1.class);
        tap(s1, "toggleGPSupdating");
        // The app connects only after updating is toggled on, so the wait comes after the tap.
        LaserHost.until(socket::isConnected);
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();
        // A GGA sentence: 4500.000 N is 45°, 07500.000 W is −75°, and the antenna altitude is
        // 100.0 m.
        feed.write("$GPGGA,123519,4500.000,N,07500.000,W,1,08,0.9,100.0,M,46.9,M,,*47\r\n".getBytes(StandardCharsets.US_ASCII));
        feed.flush();
        // Waits until the fix has been parsed and shown before the fields are checked.
        LaserHost.until(() -> text(s1, R.id.txtAltitude).length() > 0);

        assertEquals("45", text(s1, R.id.txtLatitude));
        assertEquals("-75", text(s1, R.id.txtLongitude));
        // 100 m = 328.08 ft
        assertEquals("328.08", text(s1, R.id.txtAltitude));
    }
}
