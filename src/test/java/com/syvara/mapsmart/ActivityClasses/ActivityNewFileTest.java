/*
 * Robolectric tests that fill in the New File form, press Next or pick a template, and then check
 * three things: which screen was started, what Globals.cFile holds, and which starting records sit
 * in Globals.records. Every test calls AppHost.start() before it touches the shared Globals state.
 * The FileJobs and SetupHost helpers do the work: newFileForm builds and fills the form, press and
 * pickTemplate press a button or the dialog's OK, and both return the Intent the form started, or
 * null when the form refused. Templates are made with the app's own SurveyFile.ReadFile and
 * WriteFileTemplate, so those tests depend on the sample surveys that ReadFile can load.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.open;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.type;
import static com.syvara.mapsmart.ActivityClasses.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.SurveyFile.SurveyMethodType;
import com.syvara.mapsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** New survey and new survey from a template, from the New File screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNewFileTest {

    /**
     * Ids of the survey-type spinners. Each case gives newFileForm one of these ids and a position
     * within that spinner.
     */
    private static final int BT = R.id.spinner_bluetooth_survey_type;
    private static final int ANGLE = R.id.spinner_bluetooth_angle_survey_type;
    private static final int COMPASS = R.id.spinner_bluetooth_compass_survey_type;
    private static final int WLAN = R.id.spinner_wlan_survey_type;

    /** Each type New File offers, in feet and metres, with and without GPS and resection. */
    @Test
    public void eachSurveyTypeOpensItsFirstScreenWithItsStartingRecords() throws Exception {
        AppHost.start();
        // Index 6 is compared with f.SurveyMethod and index 8 with the records' notes joined by
        // commas. Every resection case expects three starting records; the other cases expect one
        // record, or two for range-range.
        Object[][] cases = {
                // laser, spinner, position, metres, GPS, resection, method, first screen, notes
                {"TruPulse 200B", BT, 0, false, false, false, SurveyMethodType.stBaseline, BL_origin.class, "Origin"},
                {"TruPulse 200B", BT, 0, true, true, false, SurveyMethodType.stBaseline, BL_gps_origin_step1.class, "Origin"},
                {"TruPulse 200X", BT, 1, false, false, false, SurveyMethodType.stRangeRange, RR_origin_enter_cp2.class, "CP1,CP2"},
                {"TruPulse 360B", COMPASS, 1, true, true, false, SurveyMethodType.stRangeRange, RR_gps_origin_step1.class, "CP1,CP2"},
                {"TruPulse 200X w/ TA", ANGLE, 0, false, false, false, SurveyMethodType.stRadialAE, RAE_origin.class, "Origin"},
                {"TruPulse 200X w/ TA", ANGLE, 0, true, true, true, SurveyMethodType.stRadialAE, RAE_gps_resection_cp1.class, "Origin,Left CP,Right CP"},
                {"TruPulse 200X w/ TA", ANGLE, 1, false, false, true, SurveyMethodType.stVolumeAE, RAE_resection_cp1.class, "Origin,Left CP,Right CP"},
                {"TruPulse 360R", COMPASS, 2, true, true, false, SurveyMethodType.stRadialAZ, RAZ_gps_origin.class, "Origin"},
                {"TruPulse 360B", COMPASS, 2, false, false, true, SurveyMethodType.stRadialAZ, RAZ_resection_cp1.class, "Origin,Left CP,Right CP"},
                {"TruPulse 360B", COMPASS, 3, true, false, false, SurveyMethodType.stVolumeAZ, RAZ_origin.class, "Origin"},
                {"TruPoint 300", WLAN, 0, true, false, false, SurveyMethodType.stRadialTP, RTP_origin.class, "Origin"},
                {"TruPoint 300", WLAN, 0, false, true, false, SurveyMethodType.stRadialTP, RTP_gps_origin_step1.class, "Origin"},
                {"TruPoint 300", WLAN, 1, false, true, true, SurveyMethodType.stVolumeTP, RTP_gps_resection_cp1.class, "Origin,Left CP,Right CP"},
        };
        // n gives each case its own file name (s0, s1, …), so no case reuses a name an earlier one
        // may have taken, and every assertion message names the failing case.
        int n = 0;
        for (Object[] c : cases) {
            String name = "s" + (n++);
            boolean meters = (Boolean) c[3];
            ActivityNewFile form = newFileForm(name, (String) c[0], (Integer) c[1], (Integer) c[2], meters, (Boolean) c[4], (Boolean) c[5]);
            // Before anything is typed, the instrument height box holds 1.7 when metres are chosen
            // and 5.5 for feet.
            assertEquals(name, meters ? "1.7" : "5.5", ((EditText) form.findViewById(R.id.txtIH)).getText().toString());
            // The 1.25 typed here is later found in either RefHeight or TargetHT, depending on the
            // method.
            type(form, R.id.txtCP1TH, "1.25");
            // press returns the Intent the form started, so a refusal would fail on getComponent
            // below with a null.
            Intent next = press(form, R.string.BTN_NEXT);

            // Class names are compared because the started Intent carries only the component, not
            // a Class object.
            assertEquals(name, ((Class<?>) c[7]).getName(), next.getComponent().getClassName());
            SurveyFile f = Globals.cFile;
            assertEquals(name, name, f.Name);
            assertEquals(name, c[6], f.SurveyMethod);
            assertEquals(name, c[0], f.LaserModel);
            assertEquals(name, meters, f.Meters);
            assertEquals(name, c[4], f.GPS);
            assertEquals(name, c[5], f.Resection);
            // The default height is stored as a double, so it is compared with a small tolerance
            // rather than exactly.
            assertEquals(name, meters ? 1.7 : 5.5, f.InstHT, 1e-9);
            // the first height box is the origin / CP1 height for baseline and range triangulation,
            // the target height for the radial and volume types
            boolean refHeight = c[6] == SurveyMethodType.stBaseline || c[6] == SurveyMethodType.stRangeRange;
            assertEquals(name, 1.25, refHeight ? f.RefHeight : f.TargetHT, 1e-9);
            // The starting records must be numbered 1, 2, 3 in list order, with PointNumber and
            // CpNum both equal to the running count. In a range-range case that means CP1 is 1/1
            // and CP2 is 2/2.
            List<String> notes = new ArrayList<>();
            for (Record r : Globals.records) {
                notes.add(r.Note);
                assertEquals(name, notes.size(), r.PointNumber);
                assertEquals(name, notes.size(), r.CpNum);
            }
            assertEquals(name, c[8], String.join(",", notes));
            // Every starting record is a control point, so CPmax equals the number of records: 3
            // for resection, 2 for range-range, otherwise 1.
            assertEquals(name, notes.size(), f.CPmax);
            // Pressing Next only fills the globals; the .ms4d file does not exist until the first
            // screen has run.
            assertFalse("nothing is written before the first screen", data(name + ".ms4d").exists());
            // The first screen is started from its Intent, so each screen class is opened on the
            // state New File left behind before the next case replaces it.
            open(next);
        }
    }

    /** The survey file appears under MapSmart/Data once the first screen is done; its name is then taken. */
    @Test
    public void newSurveyFileIsWrittenAndNamesTakenOrEmptyAreRefused() throws Exception {
        // Each test begins with AppHost.start(), so the file name "walk" used below has not yet
        // been taken when the test starts.
        AppHost.start();
        // Spinner BT at position 1 gives range-range in feet with no GPS or resection; open
        // returns the RR_origin_enter_cp2 screen that was started.
        RR_origin_enter_cp2 cp2 = open(press(newFileForm("walk", "TruPulse 200B", BT, 1, false, false, false), R.string.BTN_NEXT));
        // The survey file is written only during this step, which is why the previous test could
        // require that no file existed yet.
        cp2.start(null); // CP1 (0,0,0) and CP2 (10,0,0) as the screen offers them
        // The file uses CRLF line ends. A header plus one line per control point gives three
        // lines.
        String[] lines = read(data("walk.ms4d")).split("\r\n");
        assertEquals(3, lines.length);
        // Only the leading fields are compared, so fields later in the header can change without
        // breaking this check.
        assertTrue(lines[0], lines[0].startsWith("1|stRangeRange|TruPulse 200B|Point|"));
        // Record lines begin with the point number padded to four digits, and coordinates carry
        // eight decimals. CP1 is at the origin and CP2 is at X 10.
        assertTrue(lines[1], lines[1].startsWith("0001|1|0|0.00000000|Left|false|0.00000000|0.00000000|0.00000000|"));
        assertTrue(lines[2], lines[2].startsWith("0002|2|0|0.00000000|Left|false|10.00000000|0.00000000|0.00000000|"));

        // The toast record is cleared so that the latest toast can only come from the refused form
        // below.
        ShadowToast.reset();
        // "walk" now exists on disk, so the same name is refused even though a different spinner
        // position is chosen.
        ActivityNewFile again = newFileForm("walk", "TruPulse 200B", BT, 0, false, false, false);
        // A refusal starts nothing, so press returns null, and the reason appears as a toast
        // rather than as a field error.
        assertNull(press(again, R.string.BTN_NEXT));
        assertEquals(again.getString(R.string.ERR_INVALIDFILENAME), ShadowToast.getTextOfLatestToast());
        // The template button checks the name in the same way, so it is refused before any
        // template dialog opens.
        assertNull(press(again, R.string.g1_btn_from_template));

        // An empty name reports that a value is needed, and a name containing a space is reported
        // as invalid. Both show up as the name box's error, not as a toast.
        for (String bad : new String[] {"", "my walk"}) {
            ActivityNewFile form = newFileForm(bad, "TruPulse 200B", BT, 0, false, false, false);
            assertNull(press(form, R.string.BTN_NEXT));
            EditText name = form.findViewById(R.id.txtNewFileName);
            assertEquals(form.getString(bad.isEmpty() ? R.string.ERR_VALUENEEDED : R.string.ERR_INVALIDFILENAME), name.getError().toString());
        }
    }

    @Test
    public void newSurveyFromTemplate() throws Exception {
        AppHost.start();
        // The toast record is cleared so the assertion below sees only the no-templates message.
        ShadowToast.reset();
        ActivityNewFile form = newFileForm("fromsite", "TruPulse 200X w/ TA", ANGLE, 0, false, false, false);
        // No template has been made yet in this test, so the template button shows its toast and
        // starts nothing.
        assertNull(press(form, R.string.g1_btn_from_template));
        assertEquals(form.getString(R.string.ERR_NOTEMPLATES), ShadowToast.getTextOfLatestToast());

        // sample3.ms4d is loaded into the globals and written back out as site.ms4dt, the file the
        // dialog will list.
        makeTemplate("sample3.ms4d", "site.ms4dt");
        // A fresh form with the same inputs is built, since the first one was refused.
        form = newFileForm("fromsite", "TruPulse 200X w/ TA", ANGLE, 0, false, false, false);
        Intent next = pickTemplate(form, "site.ms4dt");

        // A template survey skips the origin screens and goes straight to the shot screen for the
        // method.
        assertEquals(RAE_shotscreen.class.getName(), next.getComponent().getClassName());
        assertEquals("fromsite", Globals.cFile.Name);
        assertEquals(SurveyMethodType.stRadialAE, Globals.cFile.SurveyMethod);
        // sample3 has six points, so index 5 is point 6, the hydrant.
        assertEquals(6, Globals.records.size());
        Record hydrant = Globals.records.get(5);
        assertTrue(hydrant.ReadOnly);
        assertEquals("Hydrant", hydrant.Note);
        // Template points keep the coordinates they had in the source survey.
        assertEquals(60.00409524, hydrant.X, 1e-8);
        assertEquals(0.0, hydrant.Shot1.SD, 0); // template points carry no shots
        // The next point number is one past the six template points, so 6 + 1 = 7.
        assertEquals(7, Globals.cFile.AnticipatedPointNumber());
        open(next);
    }

    /** With resection, a one-CP template's records 1 and 2 become the left and right control points. */
    @Test
    public void templateWithResectionMakesItsNextTwoPointsControlPoints() throws Exception {
        AppHost.start();
        makeTemplate("sample4.ms4d", "yard.ms4dt");
        // COMPASS spinner position 2 gives radial-with-azimuth. Because resection is ticked, the
        // screen after the template is the first resection control point.
        Intent next = pickTemplate(newFileForm("fromyard", "TruPulse 360B", COMPASS, 2, false, false, true), "yard.ms4dt");
        assertEquals(RAZ_resection_cp1.class.getName(), next.getComponent().getClassName());
        // With resection, the records at index 1 and 2 get CpNum 2 and 3, on top of the template's
        // one control point. That gives CPmax 3, while index 3 stays an ordinary point with CpNum
        // 0.
        assertEquals(3, Globals.cFile.CPmax);
        assertEquals(2, Globals.records.get(1).CpNum);
        assertEquals(3, Globals.records.get(2).CpNum);
        assertEquals(0, Globals.records.get(3).CpNum);
    }

    /** A template of fewer than three records is refused with its message. */
    @Test
    public void templateWithFewerThanThreeRecordsIsRefused() throws Exception {
        AppHost.start();
        // Pressing Next leaves one origin record in Globals.records; the returned Intent is not
        // needed.
        press(newFileForm("bare", "TruPulse 200B", BT, 0, false, false, false), R.string.BTN_NEXT);
        SurveyFile.WriteFileTemplate("bare.ms4dt"); // the app's template writer, on a survey of one origin
        ShadowToast.reset();
        ActivityNewFile form = newFileForm("frombare", "TruPulse 200B", BT, 0, false, false, false);
        // The invalid template starts nothing, so pickTemplate returns null and the reason is
        // shown as a toast.
        assertNull(pickTemplate(form, "bare.ms4dt"));
        assertEquals(form.getString(R.string.ERR_INVALIDTEMPLATEFILE), ShadowToast.getTextOfLatestToast());
    }

    /** The app's template writer on a saved survey, as Save As does. */
    private static void makeTemplate(String survey, String template) {
        // ReadFile loads the survey into the globals, and WriteFileTemplate writes the template
        // from them. Each call is asserted, so a read failure cannot pass silently as an empty
        // template.
        assertTrue(SurveyFile.ReadFile(survey));
        assertTrue(SurveyFile.WriteFileTemplate(template));
    }

    /**
     * Opens the template dialog, selects the entry whose text equals the file name, and presses
     * OK. If no entry matches, the spinner keeps its default selection.
     */
    private static Intent pickTemplate(ActivityNewFile form, String template) {
        button(form, R.string.g1_btn_from_template).performClick();
        AlertDialog d = dialog();
        Spinner templates = d.findViewById(R.id.spinnerTemplates);
        // Entries are compared by equals on the adapter item, and a later match would override an
        // earlier one.
        for (int i = 0; i < templates.getAdapter().getCount(); i++) {
            if (templates.getAdapter().getItem(i).equals(template)) templates.setSelection(i);
        }
        click(d, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity returns the Intent and removes it from the queue, or returns null
        // when nothing was started.
        return shadowOf(form).getNextStartedActivity();
    }
}
