/*
 * Drives the survey set-up screens end to end under Robolectric. Each test starts the app and a
 * LaserHost with a bonded laser, creates a file with newFile, and then walks the screen chain with
 * follow, filling fields with type and pressing buttons with tap. Laser readings arrive as $PLTIT
 * sentences through laser.send, and LaserHost.until waits for the screen or Globals.records to
 * catch up. The results are checked in the shared Globals.records and Globals.cFile and in the
 * saved survey file's text. end() tears down the laser and the front screen after every test.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.newFile;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.ok;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.started;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.tap;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Set-up of Bluetooth laser surveys typed by hand or shot: baseline origin, range-triangulation
 * control points, radial origins, resection from two control points, traverse and occupying a
 * point. Each runs from New File behind the licence form with a bonded laser.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupBluetoothTest {

    /**
     * Tolerance for coordinates and angles; the expected values are worked by hand to four
     * decimals, so 0.001 covers their rounding.
     */
    private static final double E = 0.001;
    /**
     * Set by start; every test calls start before it touches the laser.
     */
    private LaserHost laser;

    /**
     * Starts the app before the LaserHost named laserName exists. Every test here passes a name
     * whose model matches the instrument string it later gives newFile.
     */
    private void start(String laserName) throws Exception {
        AppHost.start();
        laser = new LaserHost(laserName);
    }

    @After
    public void end() {
        // The null check lets teardown run even when a test fails before start has assigned the
        // laser.
        if (laser != null) laser.close();
        SetupHost.closeFront();
    }

    /**
     * Index 0 is the origin. Later indexes follow the order of storing: control points, then
     * shots.
     */
    private static Record rec(int i) {
        return Globals.records.get(i);
    }

    private static void assertXYZ(Record r, double x, double y, double z) {
        assertEquals(x, r.X, E);
        assertEquals(y, r.Y, E);
        assertEquals(z, r.Z, E);
    }

    /**
     * Reads the survey file that set-up saved, from data directory + name + suffix, as UTF-8 text.
     * Assertions search it for the pipe-separated record lines. It throws if the file was never
     * written.
     */
    private static String surveyFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Globals.MapSmartDataDirString + name + Globals.FileSuffix4d).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void baselineOriginByHand() throws Exception {
        // The serial suffix is the same in every test; only the model prefix changes with the
        // instrument chosen in newFile.
        start("TP200B 000123");
        newFile("bl", "TruPulse 200B", SurveyMethodType.stBaseline, false, false, false);
        BL_origin o = follow(BL_origin.class);
        type(o, R.id.txtX, "100");
        type(o, R.id.txtY, "200");
        type(o, R.id.txtZ, "50");
        type(o, R.id.txtRefAZ, "45");
        type(o, R.id.txtOriginHT, "5");
        tap(o, "start");

        started(BL_shotscreen.class);
        // The typed origin becomes record 0, while the reference azimuth and height go to the file
        // header rather than the record.
        assertXYZ(rec(0), 100, 200, 50);
        assertEquals(45.0, Globals.cFile.RefAzimuth, E);
        assertEquals(5.0, Globals.cFile.RefHeight, E);
    }

    @Test
    public void rangeTriangulationControlPointsTyped() throws Exception {
        start("TP200B 000123");
        newFile("rrtyped", "TruPulse 200B", SurveyMethodType.stRangeRange, false, false, false);
        RR_origin_enter_cp2 e = follow(RR_origin_enter_cp2.class);
        // Waits for the link before any sentence is sent; every laser test keeps this order.
        laser.awaitConnected();
        // Field order is HD, unit, azimuth, unit, inclination, unit, SD, unit. The azimuth is
        // empty here, and only the horizontal distance 25.50 ft is checked below.
        laser.send("$PLTIT,HV,25.50,F,,,1.00,D,25.50,F*00");
        // The horizontal distance lands in CP2's X field, because range triangulation lays the
        // baseline along X from the origin.
        LaserHost.until(() -> text(e, R.id.rr_origin_cp2_X).equals("25.5"));
        assertEquals("25.5", text(e, R.id.rr_origin_cp2_X));
        tap(e, "start");

        started(RR_shotscreen.class);
        // With no coordinates typed, CP1 sits at 0,0,0 and CP2 at (HD, 0, 0).
        assertXYZ(rec(0), 0, 0, 0);
        assertXYZ(rec(1), 25.5, 0, 0);
        // The file holds CP2 as record 0002 with its X of 25.5 kept to eight decimals.
        assertTrue(surveyFile("rrtyped").contains("\r\n0002|2|0|0.00000000|Left|false|25.50000000|0.00000000|0.00000000|"));
    }

    @Test
    public void rangeTriangulationControlPointShot() throws Exception {
        start("TP360B 000123");
        newFile("rrshot", "TruPulse 360B", SurveyMethodType.stRangeRange, false, false, false);
        RR_origin_enter_cp2 e = follow(RR_origin_enter_cp2.class);
        // The shootcp2 button leaves the typed-entry screen for the screen that computes CP2 from
        // a shot off CP1.
        tap(e, "shootcp2");
        RR_origin_shoot_cp2 s = follow(RR_origin_shoot_cp2.class);
        laser.awaitConnected();
        type(s, R.id.rr_origin_cp1_X, "100");
        type(s, R.id.rr_origin_cp1_Y, "200");
        type(s, R.id.rr_origin_cp1_Z, "50");
        // HD 20 ft, azimuth 30°, inclination 5°, SD 20.08 ft; the comment below traces the result.
        laser.send("$PLTIT,HV,20.00,F,30.00,D,5.00,D,20.08,F*00");
        LaserHost.until(() -> text(s, R.id.rr_origin_cp2_AZ).equals("30.0"));
        // The screen shows the readings rounded to one decimal.
        assertEquals("20.0", text(s, R.id.rr_origin_cp2_HD));
        assertEquals("5.0", text(s, R.id.rr_origin_cp2_INC));
        tap(s, "start");

        started(RR_shotscreen.class);
        // CP2 = CP1 + HD·(sin AZ, cos AZ, tan INC) = (100 + 10, 200 + 17.3205, 50 + 1.7498)
        assertXYZ(rec(1), 110, 217.3205, 51.7498);
        // The file keeps CP2's full-precision X and Y, 110 and 217.3205 in the record.
        assertTrue(surveyFile("rrshot").contains("|110.00000000|217.32050807|"));
    }

    @Test
    public void radialAngleOriginByHand() throws Exception {
        start("TP200X 000123");
        // The third argument of newFile picks the set-up chain; RAE leads to RAE_origin here.
        newFile("raeorigin", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, false, false, false);
        RAE_origin o = follow(RAE_origin.class);
        type(o, R.id.txtX, "1000");
        type(o, R.id.txtY, "2000");
        type(o, R.id.txtZ, "100");
        type(o, R.id.txtRefAZ, "30");
        tap(o, "start");
        follow(RAE_shotscreen.class);
        laser.awaitConnected();
        assertXYZ(rec(0), 1000, 2000, 100);
        // The typed reference azimuth is stored on the origin record itself, unlike the baseline,
        // which keeps it on cFile.
        assertEquals(30.0, rec(0).getRefAZ(), E);

        // The encoder reads 60 from the reference, so the bearing is 90: 100 ft east, IH 5.5 − TH 0 up
        laser.send("$PLTIT,HV,100.00,F,60.00,D,0.00,D,100.00,F*00");
        // A shot taken on the shot screen is stored at once as record 1, so the wait is on the
        // record count.
        LaserHost.until(() -> Globals.records.size() == 2);
        assertXYZ(rec(1), 1100, 2000, 105.5);
    }

    @Test
    public void radialAzimuthOriginByHand() throws Exception {
        start("TP360B 000123");
        // An azimuth-radial file takes no reference azimuth; it is expected to stay 0.
        newFile("razorigin", "TruPulse 360B", SurveyMethodType.stRadialAZ, false, false, false);
        RAZ_origin o = follow(RAZ_origin.class);
        type(o, R.id.txtX, "1000");
        type(o, R.id.txtY, "2000");
        type(o, R.id.txtZ, "100");
        tap(o, "start");

        started(RAZ_shotscreen.class);
        assertXYZ(rec(0), 1000, 2000, 100);
        assertEquals(0.0, Globals.cFile.RefAzimuth, E);
    }

    /*
     * Resection geometry: left CP (0, 100, 10), right CP (100, 100, 10), both targets 5 ft high;
     * the instrument (IH 5.5 ft) stands on (30, 0, 0). HD to the left CP √(30²+100²) = 104.4031,
     * to the right CP √(70²+100²) = 122.0656; rise 10 + 5 − 5.5 = 9.5, so SD 104.8344 at
     * INC 5.1993 and SD 122.4347 at INC 4.4502. Bearings 343.3008 and 34.9920, so with the
     * encoder zeroed on the left CP the right CP reads 51.6912.
     */
    private void shootControlPoints(android.app.Activity c1, String leftAz) throws Exception {
        // Called with the first resection screen open; it ends by pressing start, so the caller
        // follows the second screen next.
        laser.awaitConnected();
        type(c1, R.id.txt_left_X, "0");
        type(c1, R.id.txt_left_Y, "100");
        type(c1, R.id.txt_left_Z, "10");
        type(c1, R.id.txt_left_TH, "5");
        // leftAz is the horizontal reading sent for the left CP: 0.00 when the encoder is zeroed
        // on it (RAE), 343.30 as a compass bearing (RAZ).
        laser.send("$PLTIT,HV,104.40,F," + leftAz + ",D,5.1993,D,104.8344,F*00");
        // The screen shows SD to three decimals. After it arrives, INC and SD are typed again at
        // full precision so the solution uses the hand-worked numbers.
        LaserHost.until(() -> text(c1, R.id.txt_left_SD).equals("104.834"));
        type(c1, R.id.txt_left_INC, "5.1993");
        type(c1, R.id.txt_left_SD, "104.8344");
        tap(c1, "start");
    }

    /**
     * The right control point is typed, not shot. az is the encoder reading (51.6912) or the
     * bearing (34.992), as the caller passes.
     */
    private static void typeRightControlPoint(android.app.Activity c2, String az) {
        type(c2, R.id.txt_right_X, "100");
        type(c2, R.id.txt_right_Y, "100");
        type(c2, R.id.txt_right_Z, "10");
        type(c2, R.id.txt_right_TH, "5");
        type(c2, R.id.txt_right_SD, "122.4347");
        type(c2, R.id.txt_right_INC, "4.4502");
        type(c2, R.id.txt_right_AZ, az);
    }

    @Test
    public void radialAngleResection() throws Exception {
        start("TP200X 000123");
        // The last flag is true only in the resection tests, and the file then opens on
        // RAE_resection_cp1 instead of RAE_origin.
        newFile("raeres", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, false, false, true);
        RAE_resection_cp1 c1 = follow(RAE_resection_cp1.class);
        shootControlPoints(c1, "0.00");
        RAE_resection_cp2 c2 = follow(RAE_resection_cp2.class);
        typeRightControlPoint(c2, "51.6912");
        tap(c2, "start");

        started(RAE_shotscreen.class);
        // No toast means the resection found no geometry error.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertXYZ(rec(0), 30, 0, 0);
        // With the encoder zeroed on the left CP, the origin's reference azimuth is the bearing to
        // that CP, 343.3008.
        assertEquals(343.3008, rec(0).getRefAZ(), E);
        // The origin and both control points come out read-only.
        assertTrue(rec(0).ReadOnly && rec(1).ReadOnly && rec(2).ReadOnly);
        // Record 0001 of the file carries the reference azimuth at eight decimals.
        assertTrue(surveyFile("raeres").contains("\r\n0001|1|0|343.30077345|"));
    }

    @Test
    public void radialAzimuthResection() throws Exception {
        start("TP360B 000123");
        newFile("razres", "TruPulse 360B", SurveyMethodType.stRadialAZ, false, false, true);
        RAZ_resection_cp1 c1 = follow(RAZ_resection_cp1.class);
        shootControlPoints(c1, "343.30");
        // The first screen's shot azimuth is kept on record 0's Shot1 before the second screen
        // opens.
        assertEquals(343.30, rec(0).Shot1.AZ, E);
        RAZ_resection_cp2 c2 = follow(RAZ_resection_cp2.class);
        typeRightControlPoint(c2, "34.992");
        tap(c2, "start");

        started(RAZ_shotscreen.class);
        assertXYZ(rec(0), 30, 0, 0);
        assertTrue(rec(0).ReadOnly);
        // Only the origin line's start is checked; its azimuth field is not compared here.
        assertTrue(surveyFile("razres").contains("\r\n0001|1|0|"));
    }

    /** Takes the classify screen that a stored shot opens back to the shot screen. */
    private static <T extends android.app.Activity> T classify(Class<T> shotScreen) {
        // Storing a shot opens DialogClassify. Submitting it starts a fresh shot screen, which the
        // callers must use in place of the old instance.
        DialogClassify dc = follow(DialogClassify.class);
        tap(dc, "btn_submit_click");
        return follow(shotScreen);
    }

    private static AlertDialog traverseFinish(String ih) {
        // dialog() returns the dialog now showing; the traverse IH field appears only after the
        // traverse shot.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.txtTraverseIH)).setText(ih);
        ok(d);
        return d;
    }

    private static void occupy(String point) {
        // The point number picks the record to occupy, as the tests pass the point number and not
        // a list index.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.txtPointNumber)).setText(point);
        ok(d);
    }

    @Test
    public void radialAngleTraverseAndOccupyPoint() throws Exception {
        start("TP200X 000123");
        newFile("raetrav", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, false, false, false);
        RAE_origin o = follow(RAE_origin.class);
        type(o, R.id.txtX, "1000");
        type(o, R.id.txtY, "2000");
        type(o, R.id.txtZ, "100");
        type(o, R.id.txtRefAZ, "30");
        tap(o, "start");
        RAE_shotscreen s = follow(RAE_shotscreen.class);
        laser.awaitConnected();
        // point 2, a side shot: bearing 0 + 30
        laser.send("$PLTIT,HV,100.00,F,0.00,D,0.00,D,100.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 2);
        // Taking the shot opened the classify dialog, so s is replaced with the new shot screen.
        s = classify(RAE_shotscreen.class);

        // traverse: bearing 60 + 30 = 90, target 1.5 ft; new IH 5 ft
        tap(s, "rae_traverse_start");
        ((EditText) dialog().findViewById(R.id.txtTraverseTH)).setText("1.5");
        // With target height 1.5, IH 5.5 and zero inclination, the traverse point's Z is 100 + 5.5
        // − 1.5 = 104.
        laser.send("$PLTIT,HV,100.00,F,60.00,D,0.00,D,100.00,F*00");
        // The dialog swaps to the one asking for the new IH once the traverse shot is in.
        LaserHost.until(() -> dialog().findViewById(R.id.txtTraverseIH) != null);
        traverseFinish("5");
        assertEquals(3, Globals.records.size());
        Record cp = rec(2);
        // The traverse point becomes control point 2, and cFile.CP1 moves to it as the station now
        // occupied.
        assertEquals(2, cp.CpNum);
        assertEquals(2, Globals.cFile.CP1);
        assertXYZ(cp, 1100, 2000, 104);
        // zeroed on the back-sight: 60 + 30 + 180
        assertEquals(270.0, cp.getRefAZ(), E);
        // The file line for record 0003 holds 2, 1 and the 270° reference.
        assertTrue(surveyFile("raetrav").contains("\r\n0003|2|1|270.00000000|"));
        // From the new station: encoder 90 + reference 270 = 360, due north 50 ft, Z 104 + 5 =
        // 109.
        laser.send("$PLTIT,HV,50.00,F,90.00,D,0.00,D,50.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 4);
        assertXYZ(rec(3), 1100, 2050, 109);
        s = classify(RAE_shotscreen.class);

        // occupy point 2 (1050, 2086.6025), encoder zeroed on point 1: 0 + 30 + 180 = 210
        tap(s, "rae_new_cp1");
        occupy("2");
        // Occupying point 2 asks for the encoder to be zeroed on point 1, and OK confirms it.
        assertEquals(s.getString(R.string.TXT_ZEROENCODERONPOINT) + " 1", shadowOf(dialog()).getMessage().toString());
        ok(dialog());
        // Record 1 is point 2; occupying it numbers it control point 3.
        assertEquals(3, rec(1).CpNum);
        assertEquals(210.0, rec(1).getRefAZ(), E);
        laser.send("$PLTIT,HV,50.00,F,90.00,D,0.00,D,50.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 5);
        // bearing 300: (1050 − 43.3013, 2086.6025 + 25)
        assertEquals(3, rec(4).CP1);
        assertXYZ(rec(4), 1006.6987, 2111.6025, 110.5);
    }

    @Test
    public void radialAzimuthTraverseAndOccupyPoint() throws Exception {
        start("TP360B 000123");
        newFile("raztrav", "TruPulse 360B", SurveyMethodType.stRadialAZ, false, false, false);
        RAZ_origin o = follow(RAZ_origin.class);
        type(o, R.id.txtX, "1000");
        type(o, R.id.txtY, "2000");
        type(o, R.id.txtZ, "100");
        tap(o, "start");
        RAZ_shotscreen s = follow(RAZ_shotscreen.class);
        laser.awaitConnected();
        // Azimuth 45, HD 100 stores point 2 at (1070.7107, 2070.7107, 105.5).
        laser.send("$PLTIT,HV,100.00,F,45.00,D,0.00,D,100.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 2);
        s = classify(RAZ_shotscreen.class);

        tap(s, "raz_traverse_start");
        ((EditText) dialog().findViewById(R.id.txtTraverseTH)).setText("1.5");
        // A traverse on azimuth 90 puts the new station at (1100, 2000, 104), as in the RAE test.
        laser.send("$PLTIT,HV,100.00,F,90.00,D,0.00,D,100.00,F*00");
        LaserHost.until(() -> dialog().findViewById(R.id.txtTraverseIH) != null);
        traverseFinish("5");
        assertEquals(2, rec(2).CpNum);
        assertEquals(2, Globals.cFile.CP1);
        assertXYZ(rec(2), 1100, 2000, 104);
        // Azimuth 0, HD 50 from the station gives (1100, 2050, 104 + 5).
        laser.send("$PLTIT,HV,50.00,F,0.00,D,0.00,D,50.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 4);
        assertXYZ(rec(3), 1100, 2050, 109);
        s = classify(RAZ_shotscreen.class);

        // occupy point 2 (1070.7107, 2070.7107)
        tap(s, "raz_new_cp1");
        occupy("2");
        // No zero-encoder dialog follows, because the compass gives azimuths directly; CP1
        // switches straight to 3.
        assertEquals(3, Globals.cFile.CP1);
        // Azimuth 90, HD 10 from point 2: X 1070.7107 + 10, Z 105.5 + 5.
        laser.send("$PLTIT,HV,10.00,F,90.00,D,0.00,D,10.00,F*00");
        LaserHost.until(() -> Globals.records.size() == 5);
        assertXYZ(rec(4), 1080.7107, 2070.7107, 110.5);
    }

    @Test
    public void wrongInputIsRefused() throws Exception {
        start("TP200X 000123");
        // New File: an empty instrument height opens nothing
        ActivityNewFile form = SetupHost.open(ActivityNewFile.class, new android.content.Intent());
        type(form, R.id.txtNewFileName, "wrong");
        type(form, R.id.txtIH, "");
        // An empty IH sets an error on the field and starts no screen.
        tap(form, "next");
        assertNotNull(((EditText) form.findViewById(R.id.txtIH)).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The same file name is reused, so the last check can show that a refused set-up leaves no
        // file.
        newFile("wrong", "TruPulse 200X w/ TA", SurveyMethodType.stRadialAE, false, false, true);
        RAE_resection_cp1 c1 = follow(RAE_resection_cp1.class);
        laser.awaitConnected();

        // a metric shot in a feet survey: refused with a toast, the fields keep their values
        laser.send("$PLTIT,HV,30.48,M,10.00,D,0.00,D,30.48,M*00");
        LaserHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(c1.getString(R.string.ERR_UNITSMISMATCH), ShadowToast.getTextOfLatestToast());
        assertEquals("0.0", text(c1, R.id.txt_left_SD));
        // Clears the toast so the later assertions read only the new messages.
        ShadowToast.reset();

        // an empty target height: the screen stays
        type(c1, R.id.txt_left_Y, "100");
        type(c1, R.id.txt_left_SD, "104.8344");
        type(c1, R.id.txt_left_TH, "");
        // An empty target height is refused the same way as an empty IH; filling it lets start go
        // on.
        tap(c1, "start");
        assertNotNull(((EditText) c1.findViewById(R.id.txt_left_TH)).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        type(c1, R.id.txt_left_TH, "5");
        tap(c1, "start");
        RAE_resection_cp2 c2 = follow(RAE_resection_cp2.class);

        // control points on the same spot
        type(c2, R.id.txt_right_X, "0");
        type(c2, R.id.txt_right_Y, "100");
        type(c2, R.id.txt_right_Z, "0");
        type(c2, R.id.txt_right_SD, "10");
        tap(c2, "start");
        assertEquals(c2.getString(R.string.ERR_COINCIDENTCONTROLPOINTS), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // 104.8 + 10 < 200: the two circles do not meet
        type(c2, R.id.txt_right_X, "200");
        tap(c2, "start");
        assertEquals(c2.getString(R.string.ERR_GEOMETRYERROR), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Neither refusal wrote the survey file.
        assertFalse(new File(Globals.MapSmartDataDirString + "wrong" + Globals.FileSuffix4d).exists());
    }
}
