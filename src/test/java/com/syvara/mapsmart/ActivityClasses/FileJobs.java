/*
 * Drives the job screens the way a user's taps do instead of calling their methods. Buttons are
 * found by their shown label, searched depth-first through the window's views. newFileForm, select
 * and press each run idle() after their actions so posted work finishes before the test checks
 * anything. press returns the intent of the screen the press started, which the tests hand on to
 * open or follow. data and read locate and read files in the app's data directory.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.type;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small helpers for the survey-file job tests: fill the New File form, pick rows, press buttons. */
final class FileJobs {

    /**
     * textId is a string resource and is matched against the button's visible text, so a renamed
     * label fails here with an assertion naming it.
     */
    static Button button(Activity a, int textId) {
        Button b = find(a.getWindow().getDecorView(), a.getString(textId));
        assertNotNull("no button " + a.getString(textId), b);
        return b;
    }

    /**
     * Depth-first in child order; the first matching Button wins, and null means none in this
     * subtree.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Opens New File and fills it in as a user does; the survey-type spinner is the laser's. */
    static ActivityNewFile newFileForm(String name, String laser, int typeSpinner, int typePos,
                                       boolean meters, boolean gps, boolean resection) {
        ActivityNewFile a = Robolectric.buildActivity(ActivityNewFile.class).setup().get();
        // Lets the newly created form finish posted setup before fields are filled.
        idle();
        type(a, R.id.txtNewFileName, name);
        Spinner device = a.findViewById(R.id.device_spinner);
        // Matches on EnglishName; if none matches, the device spinner stays as it was, and if
        // several match, the last one is selected.
        for (int i = 0; i < Globals.laserDescriptions.size(); i++) {
            if (Globals.laserDescriptions.get(i).EnglishName.equals(laser)) device.setSelection(i);
        }
        // Runs work posted by the device selection before the type spinner, which the caller must
        // choose to fit the laser, is set.
        idle();
        ((Spinner) a.findViewById(typeSpinner)).setSelection(typePos);
        idle();
        ((CheckBox) a.findViewById(meters ? R.id.chkMeters : R.id.chkFeet)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.chkGPS)).setChecked(gps);
        ((CheckBox) a.findViewById(R.id.chkResection)).setChecked(resection);
        // Returned unsubmitted; the test presses the form's buttons itself.
        return a;
    }

    static Intent press(Activity a, int textId) {
        button(a, textId).performClick();
        idle();
        // Null when the press started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    static ActivitySavedSurveys savedSurveys() {
        ActivitySavedSurveys s = Robolectric.buildActivity(ActivitySavedSurveys.class).setup().get();
        View root = s.getWindow().getDecorView();
        // A ListView adds child rows only during a layout pass, so the window is measured and laid
        // out at an exact 480 by 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
        return s;
    }

    /** Taps the list row of the named survey. */
    static void select(ActivitySavedSurveys s, String surveyName) {
        ListView list = s.findViewById(R.id.MapSmartFiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SurveyFileListEntry) list.getAdapter().getItem(i)).SurveyName.equals(surveyName)) {
                // Builds a row view from the adapter for the click, with position and id both i;
                // only the first match is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails loudly, naming the survey, when no row has that name.
        throw new AssertionError(surveyName + " is not listed");
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static String read(File f) throws Exception {
        // Reads as UTF-8, while BtSurvey reads survey files as US-ASCII.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * No suffix is added, so name must include it, e.g. "sample1.ms4d".
     */
    static File data(String name) {
        return new File(Globals.MapSmartDataDirString + name);
    }
}
