/*
 * Checks that laser readings become survey points. Each test builds a survey, either through the
 * New File form or from saved survey lines, and waits for the laser link. It then feeds $PLTIT
 * sentences through shoot until a condition holds. Finally it checks the new point in
 * Globals.records and in the lines of the survey file. The laser, shoot and the survey and file
 * helpers come from BtSurvey, and the link is closed after every test.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.BtSurvey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A laser shot becomes a point, on the baseline, radial-angle and radial-azimuth screens. */
@RunWith(RobolectricTestRunner.class)
public class ShotScreenBluetoothTest {

    /**
     * Runs even when a test fails, so a link is not carried into the next test; laser is null when
     * a test never made one.
     */
    @After public void closeLaser() { if (laser != null) laser.close(); }

    /** Origin (100,200,50), baseline AZ 90, origin height 1.5, feature height 2.0. Shot 30 m to the origin,
     *  then SD 50 at 36.87° (HD 40, VD 30) to the feature on the left: (130, 160, 50+30-0.5). */
    @Test public void baselineShotBecomesPoint() throws Exception {
        ActivityNewFile form = newFile("TP360B 000123", 4, 0, true, "bl1", 1.5, 2.0);
        // Calls the Next handler directly; the origin screen it starts is what follow picks up.
        form.next(null);
        BL_origin origin = follow(BL_origin.class);
        set(origin, R.id.txtX, 100); set(origin, R.id.txtY, 200); set(origin, R.id.txtZ, 50); set(origin, R.id.txtRefAZ, 90);
        // Starting from the origin screen launches the shot screen; the coordinates must be typed
        // before this call.
        origin.start(null);
        BL_shotscreen screen = follow(BL_shotscreen.class);
        // No shot is sent until the link is up.
        laser.awaitConnected();

        // The shot to the origin: HD 30, AZ 12, INC 0, SD 30. shoot returns once
        // LaserData.SecondShot is set, meaning the screen now waits for the feature shot.
        shoot("$PLTIT,HV,30.00,M,12.00,D,0.00,D,30.00,M*00", () -> LaserData.SecondShot);
        // SD 50 at INC 36.87 gives VD 30, so Z = 50 + 1.5 + 30 − 2.0 = 79.5. The new record is
        // index 1, after the origin at index 0.
        shoot("$PLTIT,HV,40.00,M,12.00,D,36.87,D,50.00,M*00", () -> Globals.records.size() == 2);
        Record p = Globals.records.get(1);
        assertEquals(2, p.PointNumber);
        assertEquals(130.0, p.X, 0.01);
        assertEquals(160.0, p.Y, 0.01);
        assertEquals(79.5, p.Z, 0.01);

        DialogClassify classify = follow(DialogClassify.class);
        ((VEditText) classify.findViewById(R.id.txt_note)).setText("Oak");
        classify.btn_submit_click(null);
        List<String> file = surveyFile();
        assertEquals(160.0, num(file, 2, 7), 0.01);
        assertEquals("Oak", field(file, 2, 21));
        // The app asked the laser for its battery level over the link.
        assertTrue(laser.written().contains("$BV"));
    }

    /** Origin (10,20,5), reference AZ 30, IH 1.7, TH 1.2; encoder 60°, INC 30°, SD 100: (10+86.60, 20, 5+50+0.5). */
    @Test public void radialAngleShotBecomesPoint() throws Exception {
        ActivityNewFile form = newFile("TP200X 004711", 2, 0, true, "rae1", 1.2, Double.NaN);
        form.next(null);
        RAE_origin origin = follow(RAE_origin.class);
        set(origin, R.id.txtX, 10); set(origin, R.id.txtY, 20); set(origin, R.id.txtZ, 5); set(origin, R.id.txtRefAZ, 30);
        origin.start(null);
        RAE_shotscreen screen = follow(RAE_shotscreen.class);
        laser.awaitConnected();

        // Azimuth 30 + encoder 60 = 90, so HD 100 cos 30 = 86.60 goes entirely to X (10 + 86.60),
        // and Y stays 20. Z = 5 + 100 sin 30 + 1.7 − 1.2 = 55.5.
        shoot("$PLTIT,HV,86.60,M,60.00,D,30.00,D,100.00,M*00", () -> Globals.records.size() == 2);
        follow(DialogClassify.class).btn_submit_click(null);
        List<String> file = surveyFile();
        assertEquals(96.60, num(file, 2, 6), 0.01);
        assertEquals(20.0, num(file, 2, 7), 0.01);
        assertEquals(55.5, num(file, 2, 8), 0.01);
    }

    /** Feet, origin (0,0,0), IH 5.5, TH 5.0; compass 45°, SD 100 ft: (70.71, 70.71, 0.5). */
    @Test public void radialAzimuthShotBecomesPoint() throws Exception {
        // The fourth argument false makes this a survey in feet.
        ActivityNewFile form = newFile("TP360B 000123", 4, 2, false, "raz1", 5.0, Double.NaN);
        form.next(null);
        RAZ_origin origin = follow(RAZ_origin.class);
        // No origin is typed, so the origin stays at (0,0,0).
        origin.start(null);
        RAZ_shotscreen screen = follow(RAZ_shotscreen.class);
        laser.awaitConnected();

        // HD 100 ft at 45°: X = Y = 100 sin 45 = 70.71; INC 0, so Z = 5.5 − 5.0 = 0.5.
        shoot("$PLTIT,HV,100.00,F,45.00,D,0.00,D,100.00,F*3E", () -> Globals.records.size() == 2);
        follow(DialogClassify.class).btn_submit_click(null);
        List<String> file = surveyFile();
        assertEquals(70.71, num(file, 2, 6), 0.01);
        assertEquals(70.71, num(file, 2, 7), 0.01);
        assertEquals(0.5, num(file, 2, 8), 0.01);
    }

    /** A GPS survey in metres opened from Saved Surveys (app settings in feet): origin at 45°N 75°W,
     *  altitude 100 m; a shot 1000 m due north lands 1000/111131.7 = 0.0089983° further north. */
    @Test public void savedGpsSurveyInMetresGivesLatLon() throws Exception {
        // The saved lines give a metre survey whose origin record holds latitude 45, longitude −75
        // and altitude 100; the shot screen opens directly.
        openSaved("TP360B 000123", RAZ_shotscreen.class, "razgps",
                header("stRadialAZ", "TruPulse 360B", true, true, false, 1, 0, 1, 1, "Fore"),
                "0001|1|0|0|Fore|false|0|0|0|false|45|-75|100|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|Origin");
        laser.awaitConnected();
        // 1000 m at AZ 0 is due north, so Y = 1000 and latitude 45 + 1000/111131.7 = 45.0089983,
        // while longitude stays −75.
        shoot("$PLTIT,HV,1000.00,M,0.00,D,0.00,D,1000.00,M*00", () -> Globals.records.size() == 2);
        List<String> file = surveyFile();
        assertEquals(1000.0, num(file, 2, 7), 0.001);
        assertEquals(45.0089983, num(file, 2, 10), 1e-6);
        assertEquals(-75.0, num(file, 2, 11), 1e-7);
        assertEquals(100.0, num(file, 2, 12), 0.001);
    }

    /** GPS baseline in feet: origin on the ground at 100 m (328.084 ft), its GPS antenna 6.562 ft
     *  above it; feature height 1.7 ft; the feature is 30 - 1.7 = 28.3 ft above the origin, so its
     *  altitude is 356.384 ft; it lies 40 ft south and 30 ft east of it: 12.192 m and 9.144 m. */
    @Test public void baselineGpsPointInFeet() throws Exception {
        openSaved("TP360B 000123", BL_shotscreen.class, "blgps",
                header("stBaseline", "TruPulse 360B", false, true, false, 1, 0, 1, 1, "Left").replace("|Point|0|0|0|", "|Point|90|0|0|"),
                "0001|1|0|0|Left|false|0|0|0|false|45|-75|334.646|6.562|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|Origin");
        laser.awaitConnected();
        // The azimuth fields are empty in both sentences, yet a point still results.
        shoot("$PLTIT,HV,30.00,F,,,0.00,D,30.00,F*00", () -> LaserData.SecondShot);
        shoot("$PLTIT,HV,40.00,F,,,36.87,D,50.00,F*00", () -> Globals.records.size() == 2);
        Record p = Globals.records.get(1);
        assertEquals(30.0, p.X, 0.01);
        assertEquals(-40.0, p.Y, 0.01);
        assertEquals(28.3, p.Z, 0.01);
        // These agree with 12.192 m south and 9.144 m east: 45 − 12.192/111131.7 = 44.9998903, and
        // −75 + 9.144/(111131.7 cos 45) ≈ −74.9998840.
        assertEquals(44.9998903, p.Latitude, 1e-6);
        assertEquals(-74.9998840, p.Longitude, 1e-6);
        assertEquals(356.384, p.getAltitude(), 0.01);
    }

    /** The shot screens refuse a reading when the height box is empty, and a shot in other units. */
    @Test public void emptyHeightOrWrongUnitsGiveNoPoint() throws Exception {
        // The header's first boolean is true, a metre survey, so a sentence in feet does not fit
        // it.
        RAE_shotscreen s = openSaved("TP200X 004711", RAE_shotscreen.class, "raewrong",
                header("stRadialAE", "TruPulse 200X w/ TA", true, false, false, 1, 0, 1, 1, "Fore"),
                point(1, 1, 0, 0, 0, "Origin"));
        laser.awaitConnected();
        ((VEditText) s.findViewById(R.id.txtTargetHT)).setText("");
        // With the target height empty, shoot waits until the field shows an error, and the record
        // count stays 1.
        shoot("$PLTIT,HV,10.00,M,0.00,D,0.00,D,10.00,M*00", () -> ((VEditText) s.findViewById(R.id.txtTargetHT)).getError() != null);
        assertEquals(1, Globals.records.size());

        ((VEditText) s.findViewById(R.id.txtTargetHT)).setText("1.7");
        // Reset so the latest-toast check sees only this shot's toast.
        ShadowToast.reset();
        // 32.81 F is about 10 m, but a sentence in feet is refused in a metre survey.
        shoot("$PLTIT,HV,32.81,F,0.00,D,0.00,D,32.81,F*00", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(s.getString(R.string.ERR_UNITSMISMATCH), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Globals.records.size());

        // The same 10 m reading in metres, at AZ 0 and INC 0, gives a point 10 m north of the
        // origin.
        shoot("$PLTIT,HV,10.00,M,0.00,D,0.00,D,10.00,M*00", () -> Globals.records.size() == 2);
        assertEquals(10.0, Globals.records.get(1).Y, 0.001);
    }
}
