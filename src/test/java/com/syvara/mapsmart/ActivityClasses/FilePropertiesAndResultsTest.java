/*
 * Opens sample1.ms4d from Saved Surveys and checks two entries of the open survey's menu. One test
 * reads the file-properties dialog and closes it with its positive button. The other first finds
 * no stored results, then stores an area, checks it in the results screen and re-reads the file
 * from disk. Both tests start from openSample1, so they rely on sample1.ms4d being listed by the
 * app's data directory.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.open;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** File properties and stored results, from the menu of an open survey (ActionBarOptionsHelper). */
@RunWith(RobolectricTestRunner.class)
public class FilePropertiesAndResultsTest {

    /**
     * Selects the listed sample1.ms4d, presses the Open button by its label and passes the started
     * intent to SetupHost.open, typed as the shot screen.
     */
    private static BL_shotscreen openSample1() throws Exception {
        AppHost.start();
        ActivitySavedSurveys saved = savedSurveys();
        select(saved, "sample1.ms4d");
        return open(press(saved, R.string.g3_open));
    }

    @Test
    public void filePropertiesShowTheOpenSurvey() throws Exception {
        BL_shotscreen shots = openSample1();
        shadowOf(shots).clickMenuItem(R.id.action_mapsmart_file_properties);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("sample1.ms4d", text(d, R.id.txtFileName));
        assertEquals("TruPulse 200B", text(d, R.id.txtLaserModel));
        assertEquals(shots.getString(R.string.OPT_BASELINEOFFSET), text(d, R.id.txtSurveyType));
        assertEquals(shots.getString(R.string.OPT_FEET), text(d, R.id.txtUnits));
        // The point count is text; the same five points are counted again as records in the
        // results test.
        assertEquals("5", text(d, R.id.txtPointCount));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(!d.isShowing());
    }

    /** Garden corners 2-5 of sample1 enclose 2999.79 ft2 (shoelace on their stored X/Y). */
    @Test
    public void storedResultsAreListedAndKeptInTheFile() throws Exception {
        BL_shotscreen shots = openSample1();
        // Clears earlier toasts so the latest toast comes from the Results click.
        ShadowToast.reset();
        shadowOf(shots).clickMenuItem(R.id.action_results);
        idle();
        assertEquals(shots.getString(R.string.ERR_NORESULTSHAVEBEENSTORED), ShadowToast.getTextOfLatestToast());
        // With no results stored, a toast is shown and no activity starts.
        assertNull(shadowOf(shots).getNextStartedActivity());

        shots.area_of_side_shots();
        // Two dialogs follow the area calculation in this order; pressing them out of order would
        // press the wrong buttons.
        click(dialog(), AlertDialog.BUTTON_POSITIVE); // the reminder
        click(dialog(), AlertDialog.BUTTON_NEUTRAL); // Save

        shadowOf(shots).clickMenuItem(R.id.action_results);
        DialogResults dialog = follow(DialogResults.class);
        String caption = shots.getString(R.string.MNU_AREAOFNONCPPOINTS);
        String value = shots.getString(R.string.TXT_AREA) + " = 2999.79 " + shots.getString(R.string.TXT_FT2);
        // The results text is the caption and value, each ending in CRLF.
        assertEquals(caption + "\r\n" + value + "\r\n", ((TextView) dialog.findViewById(R.id.txtResults)).getText().toString());

        // Re-reading replaces Globals.results and Globals.records from disk, so the assertions
        // show that the result was written to the file and that saving it added no point records.
        assertTrue(SurveyFile.ReadFile("sample1.ms4d"));
        assertEquals(1, Globals.results.size());
        assertEquals(value, Globals.results.get(0).Value);
        assertEquals(5, Globals.records.size());
    }
}
