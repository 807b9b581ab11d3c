/*
 * Drives the baseline and radial-azimuth shot screens through their edit commands under
 * Robolectric, the way a user would. Each test writes a survey with BtSurvey's header and point
 * lines, opens it on a shot screen and waits for the Bluetooth laser. It then feeds laser
 * sentences through shoot, works the dialogs that follow, and reads fields back from the saved
 * survey file. Screens, dialogs and the laser are reached through static helpers from BtSurvey and
 * SetupHost. State is shared through Globals.records, the LaserData flags and the static laser,
 * which closeLaser releases after every test.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.BtSurvey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Editing on the shot screens: classify, connect, reshoot, manual distance, delete, flip, feature heights, order, series. */
@RunWith(RobolectricTestRunner.class)
public class ShotScreenEditTest {

    /**
     * RAZ is the survey type written into the header of radial-azimuth surveys and TP360B the
     * device name; both go straight into header().
     */
    private static final String RAZ = "stRadialAZ", TP360B = "TruPulse 360B";

    /**
     * Runs after every test, pass or fail, so the laser that openSaved left in BtSurvey.laser is
     * closed before the next test opens its own; the null check covers a run in which none was
     * opened.
     */
    @After public void closeLaser() { if (laser != null) laser.close(); }

    private static BL_shotscreen baseline(String name) throws Exception {
        // The header's "|Point|0|" becomes "|Point|90|", which gives the baseline its azimuth of
        // 90; the single record is point 1, the origin, on the "Left" side.
        BL_shotscreen s = openSaved("TP360B 000123", BL_shotscreen.class, name,
                header("stBaseline", TP360B, true, false, false, 1, 0, 1, 1, "Left").replace("|Point|0|", "|Point|90|"),
                "0001|1|0|0|Left|false|0|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|Origin");
        // Returning only once the laser is connected means the first shot a test sends reaches a
        // listening screen.
        laser.awaitConnected();
        return s;
    }

    /** Baseline point: a along the baseline (AZ 90), b to the left, level: (a, -b). */
    private static void blPoint(double a, double b) throws Exception {
        // A baseline point takes two readings; the record count before them marks when the second
        // one has been stored.
        int n = Globals.records.size();
        // The first reading gives the distance a along the line (HD equal to SD, inclination 0)
        // and leaves LaserData.SecondShot set while the screen waits for the offset.
        shoot(String.format("$PLTIT,HV,%.2f,M,,,0.00,D,%.2f,M*00", a, a), () -> LaserData.SecondShot);
        // The offset reading b completes the point, so exactly one record appears; for example
        // blPoint(10, 10) stores point 2 at (10, -10) on the left side.
        shoot(String.format("$PLTIT,HV,%.2f,M,,,0.00,D,%.2f,M*00", b, b), () -> Globals.records.size() == n + 1);
    }

    /** A radial-azimuth survey (IH = TH = 1.7) from the origin, with the given records after it. */
    private static RAZ_shotscreen radial(String name, boolean notes, String... records) throws Exception {
        // Two extra slots hold the header and the origin ahead of the given records.
        String[] lines = new String[records.length + 2];
        // The record count passed to header() is records.length + 1 because the origin counts too;
        // with notes set, each shot goes on to the Classify dialog.
        lines[0] = header(RAZ, TP360B, true, false, notes, 1, 0, 1, records.length + 1, "Fore");
        lines[1] = point(1, 1, 0, 0, 0, "Origin");
        // The caller's records follow the origin unchanged, in the order given.
        System.arraycopy(records, 0, lines, 2, records.length);
        RAZ_shotscreen s = openSaved("TP360B 000123", RAZ_shotscreen.class, name, lines);
        // As in baseline(), the screen is returned only once the laser is connected.
        laser.awaitConnected();
        return s;
    }

    /** Line "Fence" from the origin: point 2 north 10 m, point 3 east 10 m. */
    private static final String[] FENCE = {
            "0002|0|1|0|Fore|false|0|10|0|false|0|0|0|0|0|L\\F\\Fence\\F\\1\\F\\|0\\S\\0\\S\\10\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|~|a",
            "0003|0|1|0|Fore|false|10|0|0|false|0|0|0|0|0|L\\F\\Fence\\F\\2\\F\\|90\\S\\0\\S\\10\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|~|b"};

    /** The first shot of a notes survey opens Classify: line "Fence", note "wire" (kept in the pick list), category Trees/Pine. */
    @Test public void classifyPointWithNoteFeatureAndCategory() throws Exception {
        // Categories.txt sits in MapSmart/Data under external storage and is written before the
        // screen opens so that Classify's spinners can offer its entries.
        File data = new File(Environment.getExternalStorageDirectory(), "MapSmart/Data");
        data.mkdirs();
        // One CRLF line, the category first and then its subcategories: Trees with Oak and Pine.
        Files.write(new File(data, "Categories.txt").toPath(), "Trees|Oak|Pine\r\n".getBytes(StandardCharsets.US_ASCII));
        RAZ_shotscreen s = radial("classify", true);
        // HD 10 at azimuth 0, level: point 2, ten metres north; the wait ends when the origin and
        // this point are the two records.
        shoot("$PLTIT,HV,10.00,M,0.00,D,0.00,D,10.00,M*00", () -> Globals.records.size() == 2);

        DialogClassify c = follow(DialogClassify.class);
        // Picking the line button makes the point a line vertex; with the name "Fence", which is
        // new here, it becomes vertex 1.
        c.feature_select(c.findViewById(R.id.btn_line));
        ((VEditText) c.findViewById(R.id.txt_feature_name)).setText("Fence");
        ((VEditText) c.findViewById(R.id.txt_note)).setText("wire");
        // Stores the typed note in picklist.txt, which is checked at the end.
        c.add_to_picklist(null);
        Spinner category = (Spinner) c.findViewById(R.id.spinner_category);
        category.setSelection(((ArrayAdapter<String>) category.getAdapter()).getPosition("Trees"));
        // Running the main looper lets the category choice fill the subcategory spinner before
        // Pine is looked up in its adapter.
        ShadowLooper.idleMainLooper();
        Spinner sub = (Spinner) c.findViewById(R.id.spinner_subcategory);
        sub.setSelection(((ArrayAdapter<String>) sub.getAdapter()).getPosition("Pine"));
        // Submit writes the point and starts the shot screen again.
        c.btn_submit_click(null);

        List<String> file = surveyFile();
        // Fields of point 2: 15 the feature code, 18 the category, 19 the subcategory, 21 the
        // note.
        assertEquals("L\\F\\Fence\\F\\1\\F\\", field(file, 2, 15));
        assertEquals("Trees", field(file, 2, 18));
        assertEquals("Pine", field(file, 2, 19));
        assertEquals("wire", field(file, 2, 21));
        assertTrue(new String(Files.readAllBytes(new File(data, "picklist.txt").toPath())).contains("wire"));
        // started() gives the class of the next activity the dialog started.
        assertEquals(RAZ_shotscreen.class.getName(), started(c));
    }

    /** A new point named "Fence" is connected between points 2 and 3 of the existing line. */
    @Test public void connectPointIntoExistingLine() throws Exception {
        RAZ_shotscreen s = radial("connect", true, FENCE);
        // HD 14.14 at 45 degrees lands at about (10, 10); it is point 4, after the origin and the
        // two Fence points.
        shoot("$PLTIT,HV,14.14,M,45.00,D,0.00,D,14.14,M*00", () -> Globals.records.size() == 4);
        DialogClassify c = follow(DialogClassify.class);
        c.feature_select(c.findViewById(R.id.btn_line));
        ((VEditText) c.findViewById(R.id.txt_feature_name)).setText("Fence");
        // Because a line named "Fence" already exists, submitting opens DialogConnect instead of
        // returning to the screen.
        c.btn_submit_click(null);
        DialogConnect connect = follow(DialogConnect.class);
        ((CheckBox) connect.findViewById(R.id.btn_connect_insert)).setChecked(true);
        // The box is checked and its click handler is also called, because setChecked does not run
        // connect_option_click.
        connect.connect_option_click(connect.findViewById(R.id.btn_connect_insert));
        connect.btn_connect_submit_click(null);

        List<String> file = surveyFile();
        // Insert puts point 4 in as vertex 2 and pushes point 3 from 2 to 3; point 2 stays first.
        assertEquals("L\\F\\Fence\\F\\1\\F\\", field(file, 2, 15));
        assertEquals("L\\F\\Fence\\F\\2\\F\\", field(file, 4, 15));
        assertEquals("L\\F\\Fence\\F\\3\\F\\", field(file, 3, 15));
        assertEquals(RAZ_shotscreen.class.getName(), started(connect));
    }

    /** The last baseline point is shot again: same number, new place (15, -25). */
    @Test public void reshootReplacesLastPoint() throws Exception {
        BL_shotscreen s = baseline("reshoot");
        // Point 2 is stored at (10, -10).
        blPoint(10, 10);
        // reshoot_last_shot sets LaserData.Reshoot, so the next pair of readings replaces point 2
        // instead of adding point 3.
        s.reshoot_last_shot(null);
        shoot("$PLTIT,HV,15.00,M,,,0.00,D,15.00,M*00", () -> LaserData.SecondShot);
        // The wait ends when Reshoot is cleared once the replacing point is stored.
        shoot("$PLTIT,HV,25.00,M,,,0.00,D,25.00,M*00", () -> !LaserData.Reshoot);
        // Still only the origin and point 2: the old position is gone, not kept beside the new
        // one.
        assertEquals(2, Globals.records.size());
        List<String> file = surveyFile();
        assertEquals(15.0, num(file, 2, 6), 0.001);
        assertEquals(-25.0, num(file, 2, 7), 0.001);
    }

    /** Reshooting the last traverse point (control point 2, 100 m east of the origin) at 101 m keeps it control point 2. */
    @Test public void reshotTraversePointStaysControlPoint() throws Exception {
        // Point 2 is written as control point 2 (field 1) shot from control point 1 (field 2), 100
        // m east of the origin.
        RAZ_shotscreen s = openSaved("TP360B 000123", RAZ_shotscreen.class, "retrav",
                header(RAZ, TP360B, true, false, false, 2, 0, 2, 2, "Fore"), point(1, 1, 0, 0, 0, "Origin"),
                "0002|2|1|0|Fore|false|100|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|90\\S\\0\\S\\100\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|~|T2");
        laser.awaitConnected();
        s.reshoot_last_shot(null);
        // On a radial screen one reading makes a point: HD 101 at azimuth 90.
        shoot("$PLTIT,HV,101.00,M,90.00,D,0.00,D,101.00,M*00", () -> !LaserData.Reshoot);
        List<String> file = surveyFile();
        // The reshot point keeps its control-point number and the station it was shot from; only X
        // changes, from 100 to 101.
        assertEquals("2", field(file, 2, 1));
        assertEquals("1", field(file, 2, 2));
        assertEquals(101.0, num(file, 2, 6), 0.001);
    }

    /** On the baseline screen: HD 10 then 12 typed (INC 0) gives (10, -12). */
    @Test public void manualDistanceOnBaseline() throws Exception {
        BL_shotscreen s = baseline("manualbl");
        // Each manual entry stands for one reading, so the two entries, 10 then 12, make one
        // baseline point: 10 along the line and 12 to the left, hence Y = -12.
        s.enter_manual_hd(null);
        type(R.id.txtHD, "10");
        ok();
        s.enter_manual_hd(null);
        type(R.id.txtHD, "12");
        ok();
        List<String> file = surveyFile();
        assertEquals(10.0, num(file, 2, 6), 0.001);
        assertEquals(-12.0, num(file, 2, 7), 0.001);
    }

    /** On the radial screens: HD 20 typed, the laser gives the azimuth (90): (20, 0). */
    @Test public void manualDistanceTakesLaserAzimuth() throws Exception {
        RAZ_shotscreen s = radial("manualraz", false);
        // On the radial screen the typed HD is kept and the laser only supplies the angle.
        s.enter_manual_hd(null);
        type(R.id.txtHD, "20");
        VEditText angle = (VEditText) dialog().findViewById(R.id.txtANG);
        // The reading's HD of 5 is not used; the wait ends when txtANG shows its azimuth, 90.
        shoot("$PLTIT,HV,5.00,M,90.00,D,0.00,D,5.00,M*00", () -> angle.getText().toString().equals("90"));
        // Still only the origin: the reading filled the dialog without storing a point.
        assertEquals(1, Globals.records.size());
        // OK stores HD 20 at azimuth 90, that is 20 m east, (20, 0).
        ok();
        List<String> file = surveyFile();
        assertEquals(20.0, num(file, 2, 6), 0.001);
        assertEquals(0.0, num(file, 2, 7), 0.001);
    }

    /** Deleting control point 2 asks about control points and deletes the point shot from it. */
    @Test public void deleteControlPointWithItsShots() throws Exception {
        // Point 2 is control point 2 at X 100, point 3 was shot from control point 2, and point 4
        // from control point 1.
        RAZ_shotscreen s = radial("delete", false,
                "0002|2|1|0|Fore|false|100|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|T2",
                point(3, 0, 2, 110, 0, "side"), point(4, 0, 1, 0, 10, "kept"));
        s.delete_point(null);
        type(R.id.txtPointNumber, "2");
        // The first OK takes the point number; because point 2 is a control point, a second prompt
        // asks about it.
        ok();
        assertEquals(s.getString(R.string.QRY_DELETECONTROLPOINT), text(dialog(), R.id.txtConfirmPrompt));
        // Confirming deletes point 2 and, with it, point 3, which was shot from it.
        ok();
        List<String> file = surveyFile();
        // Three lines remain: the header, the origin and point 4, whose note is still "kept".
        assertEquals(3, file.size());
        assertEquals("kept", field(file, 4, 21));
    }

    /** Point 3 was shot from control point 2 (point 4), which comes after it; deleting point 4 takes 3 and 4, keeps 5. */
    @Test public void deleteControlPointAfterAShotFromIt() throws Exception {
        RAZ_shotscreen s = radial("deletelater", false, point(2, 0, 1, 0, 5, "a"), point(3, 0, 2, 110, 0, "side"),
                "0004|2|1|0|Fore|false|100|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|T2",
                point(5, 0, 1, 0, 10, "kept"));
        s.delete_point(null);
        // Point 4 is control point 2; deleting it also takes point 3, which was shot from it even
        // though it comes earlier in the file.
        type(R.id.txtPointNumber, "4");
        ok();
        ok();
        List<String> file = surveyFile();
        // The header, the origin, point 2 and point 5 remain.
        assertEquals(4, file.size());
        assertEquals("kept", field(file, 5, 21));
    }

    /** Flipping the last baseline point moves it to the other side: (10, -10) becomes (10, 10). */
    @Test public void flipLastBaselinePoint() throws Exception {
        BL_shotscreen s = baseline("flipbl");
        blPoint(10, 10);
        // Flipping mirrors the last point across the baseline: side field 4 turns from Left to
        // Right and Y from -10 to 10.
        s.flip_last_point(null);
        List<String> file = surveyFile();
        assertEquals("Right", field(file, 2, 4));
        assertEquals(10.0, num(file, 2, 7), 0.001);
    }

    /** Flipped with GPS: a shot east (SD 1000 at 6°: HD 994.52, VD 104.53) from 45°N 75°W, 100 m on the ground (antenna 1.5 m), flipped to a
     *  back shot, lies 994.52 m west and 104.53 m lower: longitude -75 -/+ 994.52/78846.8. */
    @Test public void flippedBackShotGpsLiesOppositeTheAzimuth() throws Exception {
        // The header's second flag, together with the origin's latitude 45, longitude -75,
        // altitude 101.5 and antenna height 1.5, gives points a GPS position.
        RAZ_shotscreen s = openSaved("TP360B 000123", RAZ_shotscreen.class, "flipgps",
                header(RAZ, TP360B, true, true, false, 1, 0, 1, 1, "Fore"),
                "0001|1|0|0|Fore|false|0|0|0|false|45|-75|101.5|1.5|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|Origin");
        laser.awaitConnected();
        // Azimuth 90 at 6 degrees up: HD 994.52 east and VD 1000 sin 6 = 104.53.
        shoot("$PLTIT,HV,994.52,M,90.00,D,6.00,D,1000.00,M*00", () -> Globals.records.size() == 2);
        Record p = Globals.records.get(1);
        // Longitude -75 + 994.52 / 78846.8 = -75 + 0.0126133.
        assertEquals(-74.9873867, p.Longitude, 1e-6);
        // Ground height 100 plus VD 104.528 gives 204.528.
        assertEquals(204.528, p.getAltitude(), 0.01);
        // The flip changes the same Record object p, so X, longitude and altitude are read from it
        // directly.
        s.flip_last_point(null);
        assertEquals(-994.52, p.X, 0.01);
        // East becomes west: -75 - 0.0126133.
        assertEquals(-75.0126133, p.Longitude, 1e-6);
        // 100 - 104.528 = -4.528.
        assertEquals(-4.528, p.getAltitude(), 0.01);
        // Field 11 of the file holds the flipped longitude, so the flip was saved as well.
        assertEquals(-75.0126133, num(surveyFile(), 2, 11), 1e-6);
    }

    /** Target height 2.0 for all points of "Fence": Z = 1.7 - 2.0 = -0.3; back to the azimuth screen. */
    @Test public void featureHeights() throws Exception {
        RAZ_shotscreen s = radial("heights", false, FENCE);
        s.edit_feature(null);
        Dialog_Edit_Feature d = follow(Dialog_Edit_Feature.class);
        ((CheckBox) d.findViewById(R.id.chkTH)).setChecked(true);
        set(d, R.id.edit_feature_targetht, 2.0);
        // Submit asks for confirmation, which ok() gives.
        d.btn_submit_click(null);
        ok();
        List<String> file = surveyFile();
        // Both Fence points were shot level with IH 1.7, so each gets Z = 1.7 - 2.0.
        assertEquals(-0.3, num(file, 2, 8), 0.001);
        assertEquals(-0.3, num(file, 3, 8), 0.001);
        assertEquals(RAZ_shotscreen.class.getName(), started(d));
    }

    /** In "Fence" (2, 4, 3) the first point is moved down: the order becomes 4, 2, 3. */
    @Test public void reorderFeaturePoints() throws Exception {
        // Point 3's code becomes Fence vertex 3 and point 4 is Fence vertex 2, so the line runs 2,
        // 4, 3.
        RAZ_shotscreen s = radial("order", false, FENCE[0], FENCE[1].replace("Fence\\F\\2", "Fence\\F\\3"),
                "0004|0|1|0|Fore|false|10|10|0|false|0|0|0|0|0|L\\F\\Fence\\F\\2\\F\\|~|~|~|~|~|c");
        s.edit_feature(null);
        Dialog_Edit_Feature feature = follow(Dialog_Edit_Feature.class);
        feature.btn_adjust_click(null);
        DialogAdjustPointOrder order = follow(DialogAdjustPointOrder.class);
        ListView list = (ListView) order.findViewById(R.id.list_feature_points);
        // The list shows vertices in sequence order, so point 2 is first.
        assertEquals("Point 2", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Row 0 is selected and moved down, which swaps point 2 with point 4.
        order.btn_move_down_click(null);
        // Runs the pending main-looper work before submit reads the new order.
        ShadowLooper.idleMainLooper();
        order.btn_submit_click(null);
        List<String> file = surveyFile();
        // Sequences are renumbered: point 4 is 1, point 2 is 2, and point 3 stays 3.
        assertEquals("L\\F\\Fence\\F\\1\\F\\", field(file, 4, 15));
        assertEquals("L\\F\\Fence\\F\\2\\F\\", field(file, 2, 15));
        assertEquals("L\\F\\Fence\\F\\3\\F\\", field(file, 3, 15));
        assertEquals(RAZ_shotscreen.class.getName(), started(order));
    }

    /** Points 2 to 4 become line "Hedge" with feature height 1.0: Z = 0 - (1.0 - 0) = -1.0. */
    @Test public void pointSeriesBecomesLine() throws Exception {
        BL_shotscreen s = baseline("series");
        // Three baseline points, 2, 3 and 4, at 10, 20 and 30 along the line, each 10 to the left.
        blPoint(10, 10); blPoint(20, 10); blPoint(30, 10);
        s.edit_pt_series(null);
        Dialog_Edit_Pt_Series d = follow(Dialog_Edit_Pt_Series.class);
        set(d, R.id.edit_ps_start, 2); set(d, R.id.edit_ps_end, 4);
        ((CheckBox) d.findViewById(R.id.chkTH)).setChecked(true);
        set(d, R.id.edit_ps_targetht, 1.0);
        // createLineFeature asks for the line's name in a dialog, answered with type and ok.
        d.createLineFeature(null);
        type(R.id.txtName, "Hedge");
        ok();
        // Submit asks to confirm; the second ok applies the name and the height to all three
        // points.
        d.btn_submit_click(null);
        ok();
        List<String> file = surveyFile();
        for (int pn = 2; pn <= 4; pn++) {
            // Sequences start at 1 for point 2, so point pn is vertex pn - 1.
            assertEquals("L\\F\\Hedge\\F\\" + (pn - 1) + "\\F\\", field(file, pn, 15));
            assertEquals(-1.0, num(file, pn, 8), 0.001);
        }
        assertEquals(BL_shotscreen.class.getName(), started(d));
    }

    /** A line made of points 4 to 5, whose start is then moved to point 3 of "Fence", is refused
     *  on submit and point 3 stays in "Fence". */
    @Test public void seriesFeatureWidenedIntoAnotherFeatureIsRefused() throws Exception {
        // Points 2 and 3 make up Fence; points 4 and 5 are plain points 20 and 30 m east.
        RAZ_shotscreen s = radial("widened", false, FENCE[0], FENCE[1],
                "0004|0|1|0|Fore|false|20|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|90\\S\\0\\S\\20\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|~|c",
                "0005|0|1|0|Fore|false|30|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|90\\S\\0\\S\\30\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|~|d");
        s.edit_pt_series(null);
        Dialog_Edit_Pt_Series d = follow(Dialog_Edit_Pt_Series.class);
        set(d, R.id.edit_ps_start, 4); set(d, R.id.edit_ps_end, 5);
        // Points 4 and 5 become the line "Hedge" inside the dialog.
        d.createLineFeature(null);
        type(R.id.txtName, "Hedge");
        ok();
        set(d, R.id.edit_ps_start, 3);
        // With the start moved back to 3, submit finds point 3 already in Fence and refuses with a
        // toast.
        d.btn_submit_click(null);
        assertEquals(d.getString(R.string.ERR_POINTUSEDINANOTHERFEATURE), ShadowToast.getTextOfLatestToast());
        // Point 3 is still vertex 2 of Fence: nothing was written.
        assertEquals("L\\F\\Fence\\F\\2\\F\\", field(surveyFile(), 3, 15));
    }
}
