/*
 * Checks range-range points, where a point is fixed by two distances, one from CP1 and one from
 * CP2, whose circles meet on the chosen side. Tests either start from New File or open SURVEY with
 * openSaved. They feed instrument sentences through shoot and wait either for
 * LaserData.SecondShot, which shows the CP1 shot is held and the CP2 shot is next, or for the
 * record count. Results are read from Globals.records and the survey file, where fields 6, 7 and 8
 * of a point's line hold X, Y and Z.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.BtSurvey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Range triangulation: the point from its distances to CP1 and CP2 (Record.CalcRangeRange). */
@RunWith(RobolectricTestRunner.class)
public class RR_shotscreenTest {

    /** CP1 (0,0,0), CP2 (10,0,0); point 3 on the left, 8 from CP1 and 6 from CP2, shot with IH 1.7 to a CP1 target of 1.5. */
    private static final String[] SURVEY = {
            header("stRangeRange", "TruPulse 360B", true, false, false, 1, 2, 2, 3, "Left").replace("|Point|0|0|", "|Point|0|1.5|"),
            point(1, 1, 0, 0, 0, "CP1"), point(2, 2, 0, 10, 0, "CP2"),
            "0003|0|1|2|Left|false|6.4|-4.8|-0.2|false|0|0|0|0|0|L\\F\\Kerb\\F\\1\\F\\|0\\S\\0\\S\\8\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.50"
                    + "|0\\S\\0\\S\\6\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.50|~|~|~|p3"};

    /**
     * Runs after every test so that a laser connection opened by a test does not carry into the
     * next one.
     */
    @After public void closeLaser() { if (laser != null) laser.close(); }

    /** From New File: CP1 TH 1.5, IH 1.7; CP1 8 m away (SD 10 at -36.87°, 6 m below), CP2 6 m away:
     *  x = (100 + 36 - 64)/20 = 3.6 from CP2, y = 4.8 to the left: (6.4, -4.8), Z = 0 - (-6 + 1.7 - 1.5) = 5.8. */
    @Test public void shotBecomesPoint() throws Exception {
        ActivityNewFile form = newFile("TP360B 000123", 4, 1, true, "rr1", 1.5, Double.NaN);
        form.next(null);
        RR_origin_enter_cp2 origin = follow(RR_origin_enter_cp2.class);
        origin.start(null);
        follow(RR_shotscreen.class);
        // Shots are sent only after awaitConnected returns, so no sentence is written before the
        // link is up.
        laser.awaitConnected();

        // The CP1 shot has a horizontal distance of 8 and a slope distance of 10 at -36.87
        // degrees, giving a vertical difference of 10 sin(-36.87) = -6. The wait ends once the
        // screen holds this shot and expects the second one.
        shoot("$PLTIT,HV,8.00,M,12.00,D,-36.87,D,10.00,M*00", () -> LaserData.SecondShot);
        // The CP2 shot, 6 level, completes the pair; the wait ends when the new point is the third
        // record.
        shoot("$PLTIT,HV,6.00,M,12.00,D,0.00,D,6.00,M*00", () -> Globals.records.size() == 3);
        DialogClassify classify = follow(DialogClassify.class);
        ((VEditText) classify.findViewById(R.id.txt_note)).setText("Post");
        classify.btn_submit_click(null);
        List<String> file = surveyFile();
        assertEquals(6.4, num(file, 3, 6), 0.01);
        assertEquals(-4.8, num(file, 3, 7), 0.01);
        assertEquals(5.8, num(file, 3, 8), 0.01);
        assertEquals("Post", field(file, 3, 21));
        // Submitting the classification returns to the range-range shot screen.
        assertEquals(RR_shotscreen.class.getName(), started(classify));
    }

    /** GPS survey in feet, CP1 at 45°N 75°W, 328.084 ft on the ground (antenna 4.922 ft above): the same shots give Z = 0 - (-6 + 1.7 - 0) = 4.3 ft,
     *  so the altitude is 332.384 ft; 4.8 ft south and 6.4 ft east = 1.46304 m and 1.95072 m. */
    @Test public void gpsPointAltitudeFollowsZ() throws Exception {
        // CP1's line carries latitude 45, longitude -75, altitude 333.006 and 4.922, so its ground
        // lies at 333.006 - 4.922 = 328.084. The F in the sentences below makes the shot values
        // feet.
        openSaved("TP360B 000123", RR_shotscreen.class, "rrgps",
                header("stRangeRange", "TruPulse 360B", false, true, false, 1, 2, 2, 2, "Left"),
                "0001|1|0|0|Left|false|0|0|0|false|45|-75|333.006|4.922|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|CP1",
                "0002|2|0|0|Left|false|10|0|0|false|45|-74.99996|328.084|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|CP2");
        laser.awaitConnected();
        // These sentences carry no azimuth; range-range uses only distances and inclination.
        shoot("$PLTIT,HV,8.00,F,,,-36.87,D,10.00,F*00", () -> LaserData.SecondShot);
        shoot("$PLTIT,HV,6.00,F,,,0.00,D,6.00,F*00", () -> Globals.records.size() == 3);
        Record p = Globals.records.get(2);
        assertEquals(4.3, p.Z, 0.01);
        // 1.46304 m / 111132 m per degree is about 1.32e-5 degrees south of 45, which gives
        // 44.9999868.
        assertEquals(44.9999868, p.Latitude, 1e-7);
        // 1.95072 m / 78847 m per degree is about 2.47e-5 degrees east of -75, which gives
        // -74.9999753.
        assertEquals(-74.9999753, p.Longitude, 1e-7);
        // The ground under CP1 plus Z: 328.084 + 4.3 = 332.384.
        assertEquals(332.384, p.getAltitude(), 0.01);
    }

    /** Distances of 2 and 2 with CPs 10 apart: the circles do not meet. No point is stored and no
     *  number used; r1 goes back to CP1 for a new pair. A reshoot with them is refused and the file
     *  keeps the point. */
    @Test public void circlesThatDoNotMeetGiveNoPoint() throws Exception {
        // SURVEY already holds point 3, so the next number to hand out is 4.
        RR_shotscreen s = openSaved("TP360B 000123", RR_shotscreen.class, "rrnone", SURVEY);
        laser.awaitConnected();
        // Clearing earlier toasts makes the wait below end only on the toast raised by this pair.
        ShadowToast.reset();
        shoot("$PLTIT,HV,2.00,M,,,0.00,D,2.00,M*00", () -> LaserData.SecondShot);
        // 2 + 2 is less than the 10 between CP1 and CP2, so the two circles have no common point.
        shoot("$PLTIT,HV,2.00,M,,,0.00,D,2.00,M*00", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(s.getString(R.string.ERR_GEOMETRYERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Globals.records.size());
        // The failed pair used up no number: 4 is still the next one.
        assertEquals(4, Globals.cFile.AnticipatedPointNumber());
        // After the failure the screen still expects a second shot, so reshoot_last_shot is needed
        // to take CP1 again.
        assertTrue(LaserData.SecondShot);
        s.reshoot_last_shot(null); // "r1": back to the CP1 shot
        shoot("$PLTIT,HV,8.00,M,,,0.00,D,8.00,M*00", () -> LaserData.SecondShot);
        shoot("$PLTIT,HV,6.00,M,,,0.00,D,6.00,M*00", () -> Globals.records.size() == 4);
        // Point 4 takes the number kept free by the failure, and it lands at 6.4 because the
        // distances are the same as point 3's.
        assertEquals(4, Globals.records.get(3).PointNumber);
        assertEquals(6.4, Globals.records.get(3).X, 0.01);

        ShadowToast.reset();
        s.reshoot_last_shot(null);
        shoot("$PLTIT,HV,2.00,M,,,0.00,D,2.00,M*00", () -> LaserData.SecondShot);
        shoot("$PLTIT,HV,2.00,M,,,0.00,D,2.00,M*00", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(s.getString(R.string.ERR_GEOMETRYERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(6.4, num(surveyFile(), 4, 6), 0.01);
    }

    /** The CP1 target height set for a feature (Edit Feature) or a point range (Edit Point Series)
     *  changes Z: 0 - (0 + 1.7 - 2.5) = 0.8, then with 3.0: 1.3. */
    @Test public void cp1TargetHeightOfFeatureAndSeriesIsApplied() throws Exception {
        RR_shotscreen s = openSaved("TP360B 000123", RR_shotscreen.class, "rrheights", SURVEY);
        s.edit_feature(null);
        Dialog_Edit_Feature feature = follow(Dialog_Edit_Feature.class);
        ((CheckBox) feature.findViewById(R.id.chkOTH)).setChecked(true);
        set(feature, R.id.edit_feature_origin_targetht, 2.5);
        feature.btn_submit_click(null);
        ok();
        // The shots in SURVEY are level, so only IH 1.7 and the new target height 2.5 enter Z.
        assertEquals(0.8, num(surveyFile(), 3, 8), 0.001);

        // The feature edit ends on a fresh shot screen, so s is followed again before the series
        // edit.
        s = follow(RR_shotscreen.class);
        s.edit_pt_series(null);
        Dialog_Edit_Pt_Series series = follow(Dialog_Edit_Pt_Series.class);
        set(series, R.id.edit_ps_start, 3); set(series, R.id.edit_ps_end, 3);
        ((CheckBox) series.findViewById(R.id.chkOTH)).setChecked(true);
        set(series, R.id.edit_origin_targetht, 3.0);
        series.btn_submit_click(null);
        ok();
        assertEquals(1.3, num(surveyFile(), 3, 8), 0.001);
    }

    /** Editing point 3 (a plain point), shot to a CP1 target of 2.5 while the file's CP1 target is
     *  now 1.5, keeps its own target: Z stays 0 - (0 + 1.7 - 2.5) = 0.8. */
    @Test public void editKeepsThePointsCp1TargetHeight() throws Exception {
        openSaved("TP360B 000123", RR_shotscreen.class, "rredit", SURVEY[0], SURVEY[1], SURVEY[2],
                SURVEY[3].replace("L\\F\\Kerb\\F\\1", "P\\F\\\\F\\0").replace("1.70\\S\\1.50|0", "1.70\\S\\2.50|0"));
        DialogPointDetail pd = Robolectric.buildActivity(DialogPointDetail.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        pd.findViewById(R.id.btn_pd_raw_edit).performClick();
        // Submitting unchanged recomputes Z. Using the file's target of 1.5 would give -0.2
        // instead of 0.8.
        follow(DialogClassify.class).btn_submit_click(null);
        assertEquals(0.8, num(surveyFile(), 3, 8), 0.001);
    }
}
