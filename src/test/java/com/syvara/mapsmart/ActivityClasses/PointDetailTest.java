/*
 * Drives the point detail screen over saved surveys. Each test writes a survey with openSaved,
 * opens DialogPointDetail through open, presses page buttons, and then checks three things: the
 * shown text, the survey file and Globals.records. Edits go through DialogClassify and come back
 * by the intent that dialog starts, so the detail reopens on the edited point. The laser
 * connection used by the helpers is shared static state and is closed after every test.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.BtSurvey.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TableLayout;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Point detail, its four pages (raw, description, XYZ, table), navigation, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class PointDetailTest {

    /**
     * Runs after every test so that a connection left open by openSaved does not carry into the
     * next test; it is skipped when none was opened.
     */
    @After public void closeLaser() { if (laser != null) laser.close(); }

    private static DialogPointDetail open(Intent intent) {
        // setup drives the activity to its resumed state; idling the main looper afterwards runs
        // whatever it queued, so the caller reads filled views.
        DialogPointDetail pd = Robolectric.buildActivity(DialogPointDetail.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return pd;
    }

    /** The point with level shots taken at instrument height 1.7 (a height is needed to edit it). */
    private static String shot(String point) {
        // Swaps the first run of five empty "~" fields for two filled shot fields followed by
        // three "~", so the count of fields, and the place of every later field such as the note,
        // stays the same.
        return point.replace("|~|~|~|~|~|", "|0\\S\\0\\S\\10\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|0\\S\\0\\S\\10\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.70|~|~|~|");
    }

    /** Baseline points 2 "first" (10,-10) and 3 "second" (20,-10): the detail opens on the last point;
     *  back to 2 on every page; edit its note and come back to point 2; Done goes to the shot screen. */
    @Test public void browseEditAndReturn() throws Exception {
        openSaved("TP360B 000123", BL_shotscreen.class, "detail",
                header("stBaseline", "TruPulse 360B", true, false, false, 1, 0, 1, 3, "Left"),
                point(1, 1, 0, 0, 0, "Origin"), shot(point(2, 0, 1, 10, -10, "first")), shot(point(3, 0, 1, 20, -10, "second")));
        // An empty intent carries no record position, and the prompt shows point 3, the last point
        // of the file.
        DialogPointDetail pd = open(new Intent());
        assertEquals("Point: 3", text(pd, R.id.pd_raw_pointprompt));
        assertEquals(3, ((TableLayout) pd.findViewById(R.id.pd_xyz_table)).getChildCount()); // one row a point

        // One step down moves from point 3 to point 2, and the description and XYZ pages follow
        // the raw page's point.
        pd.findViewById(R.id.btn_pd_raw_down).performClick();
        assertEquals("Point: 2", text(pd, R.id.pd_raw_pointprompt));
        assertEquals(pd.getString(R.string.CAP_NOTE) + " first", text(pd, R.id.pd_desc_note));
        assertEquals("10.00", text(pd, R.id.pd_xyz_x));
        assertEquals("-10.00", text(pd, R.id.pd_xyz_y));

        pd.findViewById(R.id.btn_pd_raw_edit).performClick();
        DialogClassify edit = follow(DialogClassify.class);
        ((VEditText) edit.findViewById(R.id.txt_note)).setText("edited");
        edit.btn_submit_click(null);
        assertEquals("edited", field(surveyFile(), 2, 21));
        // Reopening with the intent the edit dialog started brings the detail back on point 2; an
        // empty intent would open on point 3.
        pd = open(shadowOf(edit).getNextStartedActivity());
        assertEquals("Point: 2", text(pd, R.id.pd_raw_pointprompt));

        // done_click leaves for the shot screen that matches the survey type, here BL_shotscreen.
        pd.done_click(null);
        assertEquals(BL_shotscreen.class.getName(), started(pd));
    }

    /** Editing point 2 (category Trees, subcategory Pine) and saving keeps both. */
    @Test public void editKeepsCategoryAndSubcategory() throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(), "MapSmart/Data");
        data.mkdirs();
        // Gives the survey a category list in which Trees has the entries Oak and Pine, matching
        // the values saved on the point.
        Files.write(new File(data, "Categories.txt").toPath(), "Trees|Oak|Pine\r\n".getBytes(StandardCharsets.US_ASCII));
        // The second replace puts Trees and Pine into the point's fields; the asserts below read
        // them back as fields 18 and 19.
        openSaved("TP360B 000123", BL_shotscreen.class, "classed",
                header("stBaseline", "TruPulse 360B", true, false, false, 1, 0, 1, 2, "Left"),
                point(1, 1, 0, 0, 0, "Origin"), shot(point(2, 0, 1, 10, -10, "first")).replace("|~|~|~|first", "|Trees|Pine|~|first"));
        DialogPointDetail pd = open(new Intent());
        pd.findViewById(R.id.btn_pd_raw_edit).performClick();
        // The dialog is submitted without touching any field, so both values must be written back
        // unchanged.
        follow(DialogClassify.class).btn_submit_click(null);
        assertEquals("Trees", field(surveyFile(), 2, 18));
        assertEquals("Pine", field(surveyFile(), 2, 19));
    }

    /** After a rotation rebuilds the detail, stepping back on the raw page still refreshes the other
     *  pages, and a flip on the XYZ page of a plain (non-control) point is saved. */
    @Test public void rotatedDetailStepsAndFlipIsSaved() throws Exception {
        openSaved("TP360B 000123", BL_shotscreen.class, "rotate",
                header("stBaseline", "TruPulse 360B", true, false, false, 1, 0, 1, 3, "Left"),
                point(1, 1, 0, 0, 0, "Origin"), shot(point(2, 0, 1, 10, -10, "first")), shot(point(3, 0, 1, 20, -10, "second")));
        ActivityController<DialogPointDetail> c = Robolectric.buildActivity(DialogPointDetail.class, new Intent()).setup();
        // recreate destroys and rebuilds the activity, as a rotation does; the idle that follows
        // lets the rebuilt pages fill before the click.
        DialogPointDetail pd = c.recreate().get();
        ShadowLooper.idleMainLooper();
        pd.findViewById(R.id.btn_pd_raw_down).performClick();
        assertEquals("Point: 2", text(pd, R.id.pd_raw_pointprompt));
        assertEquals("10.00", text(pd, R.id.pd_xyz_x));

        pd.findViewById(R.id.btn_pd_xyz_flip).performClick();
        assertEquals("Back", field(surveyFile(), 2, 4));
    }

    /** Range-range: control point 3 is used as CP1 by point 4, the last one, so Delete on the
     *  description page refuses it and the file keeps both. */
    @Test public void controlPointUsedByTheLastPointIsKept() throws Exception {
        // Points 3 and 4 share this pair of shot fields, so the two lines differ only in their
        // leading numeric fields and their notes.
        String shots = "|0\\S\\0\\S\\8\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.50|0\\S\\0\\S\\6\\S\\0\\S\\0\\S\\0\\S\\1.70\\S\\1.50|~|~|~|";
        openSaved("TP360B 000123", RR_shotscreen.class, "rrcp",
                header("stRangeRange", "TruPulse 360B", true, false, false, 1, 2, 3, 4, "Left"),
                point(1, 1, 0, 0, 0, "CP1"), point(2, 2, 0, 10, 0, "CP2"),
                "0003|3|1|2|Left|false|6.4|-4.8|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\" + shots + "cp3",
                "0004|0|3|2|Left|false|0|0|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\" + shots + "p4");
        // PDRecIdx is a position in Globals.records counted from 0, so 2 opens the third record,
        // point 3, rather than the last one.
        DialogPointDetail pd = open(new Intent().putExtra("PDRecIdx", 2));
        assertEquals("Point: 3", text(pd, R.id.pd_raw_pointprompt));
        pd.findViewById(R.id.btn_pd_desc_delete).performClick();
        // The refusal shows only as a toast; no confirmation is needed, and all four records stay.
        assertEquals(pd.getString(R.string.ERR_CANNOTDELETEPOINTUSEDASCP), ShadowToast.getTextOfLatestToast());
        assertEquals(4, Globals.records.size());
    }

    /** Volume with azimuth: Delete on the description page deletes point 3; the origin cannot be
     *  deleted from the raw page. */
    @Test public void volumeAzimuthDelete() throws Exception {
        openSaved("TP360B 000123", RAZ_volume.class, "volaz",
                header("stVolumeAZ", "TruPulse 360B", true, false, false, 1, 0, 1, 3, "Fore"),
                point(1, 1, 0, 0, 0, "Origin"), point(2, 0, 1, 0, 10, "Base"), point(3, 0, 1, 10, 0, "Base"));
        DialogPointDetail pd = open(new Intent());
        // Delete on the description page acts on the shown point, the last one, which is point 3.
        pd.findViewById(R.id.btn_pd_desc_delete).performClick();
        ok();
        List<String> file = surveyFile();
        // The file is left with three lines: the header and two points.
        assertEquals(3, file.size());
        assertEquals(2, Globals.records.size());

        // downall jumps straight to the first point, whatever point is shown.
        pd.findViewById(R.id.btn_pd_raw_downall).performClick();
        assertEquals("Point: 1", text(pd, R.id.pd_raw_pointprompt));
        pd.findViewById(R.id.btn_pd_raw_delete).performClick();
        // Idling runs anything the click queued; the unchanged counts show that the origin stays
        // in both the records and the file.
        ShadowLooper.idleMainLooper();
        assertEquals(2, Globals.records.size());
        assertEquals(3, surveyFile().size());
    }
}
