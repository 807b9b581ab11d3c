/*
 * Shows that each entry of the GPS point menu on the GPS resection CP1 screen fills in the
 * latitude and longitude of the point it names. The test writes a stored GPS points file and a
 * copy of sample3 with two header flags set and one point given a name and coordinates. It then
 * opens that copy from Saved Surveys and accepts the first dialog to reach the CP1 screen. For
 * each menu row it reopens the menu, checks the title, picks it and reads the left latitude and
 * longitude fields. Because the menu is a support PopupMenu, its list is found by walking the
 * views of the newest window.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The GPS point menu of the GPS origin/resection screens lists the open survey's named points
 * first, then the stored GPS points; a pick must fill in the point it names.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsPointPickerTest {

    @Test
    public void eachMenuEntryFillsInThePointItNames() throws Exception {
        AppHost.start();
        String data = Globals.MapSmartDataDirString;
        // Two stored GPS points, CP1 and CP2, with latitude, longitude and a third value; their
        // order here is their order after the survey's named point in the menu.
        Files.write(new File(data + "GPSpoints.lti").toPath(),
                "CP1|45.10000000|-93.20000000|250.00000000\r\nCP2|45.20000000|-93.30000000|260.00000000\r\n".getBytes());
        // A GPS resection survey (sample3 with GPS and resection on) whose point 6 is named HYD1
        String[] lines = new String(Files.readAllBytes(new File(data + "sample3.ms4d").toPath())).split("\r?\n");
        // The -1 limit keeps trailing empty fields, so joining gives back the same number of
        // fields.
        String[] head = lines[0].split("\\|", -1);
        // In header's layout field 12 is the GPS flag; the doc comment above names the other as
        // resection.
        head[12] = "true";
        head[15] = "true";
        lines[0] = String.join("|", head);
        String[] hyd = lines[6].split("\\|", -1);
        // Fields 10 and 11 get the latitude and longitude that the HYD1 row expects.
        hyd[10] = "45.05000000";
        hyd[11] = "-93.15000000";
        hyd[15] = "P\\F\\HYD1\\F\\0\\F\\";
        lines[6] = String.join("|", hyd);
        Files.write(new File(data + "gpsres.ms4d").toPath(), (String.join("\r\n", lines) + "\r\n").getBytes());

        // Started again, now with both files on disk, before Saved Surveys is opened.
        ActivityMain main = AppHost.start();
        AppHost.finishVideo(main);
        main.showFileList(null);
        ActivitySavedSurveys saved = follow(ActivitySavedSurveys.class);
        ListView files = (ListView) saved.findViewById(R.id.MapSmartFiles);
        for (int i = 0; i < files.getCount(); i++) {
            if (((SurveyFileListEntry) files.getItemAtPosition(i)).SurveyName.equals("gpsres.ms4d")) shadowOf(files).performItemClick(i);
        }
        ShadowLooper.idleMainLooper();
        saved.OpenSurveyFile(null);
        // The positive button of the dialog shown on opening; the trailing comment gives its
        // meaning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // shoot new CPs
        RAE_gps_resection_cp1 screen = follow(RAE_gps_resection_cp1.class);

        // The survey's named point comes first, then the stored points in file order, matching the
        // class comment.
        String[][] expected = {{"HYD1", "45.05000000", "-93.15000000"}, {"CP1", "45.10000000", "-93.20000000"}, {"CP2", "45.20000000", "-93.30000000"}};
        for (int row = 0; row < expected.length; row++) {
            // Opened again on every pass because picking a row closes the menu; the row count must
            // be 3 each time.
            screen.findViewById(R.id.lbl_left_origin_cp1gps).performClick();
            ShadowLooper.idleMainLooper();
            ListView menu = popupList();
            assertEquals(expected.length, menu.getAdapter().getCount());
            assertEquals(expected[row][0], ((MenuItem) menu.getAdapter().getItem(row)).getTitle().toString());
            shadowOf(menu).performItemClick(row);
            ShadowLooper.idleMainLooper();
            assertEquals(expected[row][1], ((TextView) screen.findViewById(R.id.txt_left_LAT)).getText().toString());
            assertEquals(expected[row][2], ((TextView) screen.findViewById(R.id.txt_left_LON)).getText().toString());
        }
    }

    /** The list of the popup menu on screen (the support PopupMenu has no Robolectric shadow). */
    private static ListView popupList() {
        // mViews is read by reflection; the last view is the most recently added window, taken to
        // be the popup.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return findList(windows.get(windows.size() - 1));
    }

    /**
     * Depth-first; returns the first ListView found or null, in which case the caller fails with
     * NullPointerException.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
