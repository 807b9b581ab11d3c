/*
 * Gives the Bluetooth-laser survey tests shared steps for reaching a screen, shooting and checking
 * the saved file. newFile and openSaved both start the app and put a new LaserHost in the shared
 * laser field, which shoot and written then use. newFile only fills New File, while openSaved
 * writes a survey file, selects it and opens it. Survey text for openSaved can be built with
 * header and point. After shots, surveyFile re-reads the file from disk so field and num can pick
 * single values out of a point's line.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.LaserHost;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps shared by the Bluetooth-laser survey tests: the app and a bonded laser, New File or a
 * survey file opened in Saved Surveys, shots, dialogs and popup menus, and the survey file read back.
 */
final class BtSurvey {

    /**
     * Replaced by every newFile or openSaved call; it stays null until one of them runs, so shoot
     * or written called before then throws NullPointerException.
     */
    static LaserHost laser;

    /** Starts the app, bonds a laser with {@code btName} and fills New File (reminders off). */
    static ActivityNewFile newFile(String btName, int laserIdx, int typeIdx, boolean meters, String name,
                                   double cp1th, double cp2th) throws Exception {
        AppHost.start();
        laser = new LaserHost(btName);
        // setup() runs the activity through create, start and resume before the form is touched.
        ActivityNewFile form = Robolectric.buildActivity(ActivityNewFile.class).setup().get();
        ((Spinner) form.findViewById(R.id.device_spinner)).setSelection(laserIdx);
        // Runs work posted by the device selection before the survey-type spinner is chosen.
        ShadowLooper.idleMainLooper();
        // Indexed by laserIdx: 0 and 1 share the Bluetooth type spinner and 4 and 5 the compass
        // one, so laserIdx 2 picks the angle spinner; a laserIdx outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        int[] typeSpinners = {R.id.spinner_bluetooth_survey_type, R.id.spinner_bluetooth_survey_type,
                R.id.spinner_bluetooth_angle_survey_type, R.id.spinner_wlan_survey_type,
                R.id.spinner_bluetooth_compass_survey_type, R.id.spinner_bluetooth_compass_survey_type};
        ((Spinner) form.findViewById(typeSpinners[laserIdx])).setSelection(typeIdx);
        ShadowLooper.idleMainLooper();
        ((CheckBox) form.findViewById(meters ? R.id.chkMeters : R.id.chkFeet)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.chkReminders)).setChecked(false);
        ((VEditText) form.findViewById(R.id.txtNewFileName)).setText(name);
        ((VEditText) form.findViewById(R.id.txtCP1TH)).setValueAsDouble(cp1th);
        // Passing Double.NaN for cp2th leaves the CP2 field as the form set it.
        if (!Double.isNaN(cp2th)) ((VEditText) form.findViewById(R.id.txtCP2TH)).setValueAsDouble(cp2th);
        // Nothing is submitted; the caller presses the form's buttons.
        return form;
    }

    /** Starts the app, bonds a laser, writes a survey file to MapSmart/Data and opens it in Saved Surveys. */
    static <T extends Activity> T openSaved(String btName, Class<T> screen, String name, String... lines) throws Exception {
        AppHost.start();
        laser = new LaserHost(btName);
        // name is given without the suffix; lines are joined with CRLF and end with one, so lines
        // "a","b" become "a\r\nb\r\n" in ASCII.
        Files.write(new File(Globals.MapSmartDataDirString + name + Globals.FileSuffix4d).toPath(),
                (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        ActivitySavedSurveys saved = Robolectric.buildActivity(ActivitySavedSurveys.class).setup().get();
        ListView list = (ListView) saved.findViewById(R.id.MapSmartFiles);
        // Clicks every row whose name matches; if none matches, nothing is clicked and no error is
        // raised here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SurveyFileListEntry) list.getAdapter().getItem(i)).SurveyName.equals(name + Globals.FileSuffix4d)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Lets the row click take effect before the file is opened.
        ShadowLooper.idleMainLooper();
        // Called directly with a null view instead of through a button.
        saved.OpenSurveyFile(null);
        // The result of SetupHost.follow for the requested screen class, typed as T.
        return follow(screen);
    }

    /** A survey header (reminders off, IH = TH = 1.7): method, laser, units, GPS, notes, CP1, CP2, CPmax, last point, side. */
    static String header(String method, String laserModel, boolean meters, boolean gps, boolean notes,
                         int cp1, int cp2, int cpMax, int lastPoint, String side) {
        // Booleans print as "true"/"false", and after splitting on "|" gps is field 12 and meters
        // field 14, e.g. meters=true, gps=false gives "...|lastPoint|false|false|false|true|...".
        return "1|" + method + "|" + laserModel + "|Point|0|0|0|" + cp1 + "|" + cp2 + "|" + cpMax + "|" + lastPoint
                + "|false|" + gps + "|false|" + meters + "|false|" + side + "|true|false|" + notes + "|1.70|1.70|1.70|false|~|~|~|~";
    }

    /** A point record with no shots, at (x, y, 0). */
    static String point(int pn, int cpNum, int cp1, double x, double y, String note) {
        // %04d pads the point number, so pn 7 becomes "0007|", the prefix field() looks for; x and
        // y land in fields 6 and 7 as Double.toString text, e.g. 12.0 becomes "12.0".
        return String.format("%04d|%d|%d|0|Fore|false|%s|%s|0|false|0|0|0|0|0|P\\F\\\\F\\0\\F\\|~|~|~|~|~|%s",
                pn, cpNum, cp1, Double.toString(x), Double.toString(y), note);
    }

    /** The class of the screen the activity started last. */
    static String started(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the next start; with none started it is null and this throws
        // NullPointerException.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The laser sends a sentence; waits until the app has dealt with it. */
    static void shoot(String sentence, BooleanSupplier done) throws Exception {
        // Sends first, then blocks on done, so done must become true only once the app has reacted
        // to this sentence.
        laser.send(sentence);
        LaserHost.until(done);
    }

    /** What the app has written to the laser so far. */
    static String written() {
        try {
            return laser.written();
        } catch (IOException e) {
            // Wraps the checked exception so test code can call written() inside assertions
            // without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets a numeric field on the given activity, unlike type, which works on the open dialog.
     */
    static void set(Activity a, int id, double value) {
        ((VEditText) a.findViewById(id)).setValueAsDouble(value);
    }

    /** Types into a field of the open dialog. */
    static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /** Presses a button of the open dialog. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        // Runs work the button's listener posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the items from the popup menus that open one after the other. */
    static void pick(int... itemIds) {
        for (int id : itemIds) {
            // The menu is fetched again for each id because each pick opens the next menu, so
            // itemIds must be given in the order the menus appear; an id missing from the menu
            // passes null to the listener.
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        }
    }

    /** The survey file as written under MapSmart/Data. */
    static List<String> surveyFile() throws Exception {
        String name = Globals.cFile.Name;
        // Adds the suffix only when cFile.Name lacks it, so names stored with or without it
        // resolve to the same file.
        if (!name.endsWith(Globals.FileSuffix4d)) name += Globals.FileSuffix4d;
        return Files.readAllLines(new File(Globals.MapSmartDataDirString + name).toPath(), StandardCharsets.US_ASCII);
    }

    /** Field {@code i} of the file line of point {@code pn}. */
    static String field(List<String> lines, int pn, int i) {
        String prefix = String.format("%04d|", pn);
        // Only the first line with the prefix counts; split without a limit drops trailing empty
        // fields, so asking for an index past the last non-empty field throws
        // ArrayIndexOutOfBoundsException.
        for (String l : lines) if (l.startsWith(prefix)) return l.split("\\|")[i];
        throw new AssertionError("point " + pn + " not in file " + lines);
    }

    static double num(List<String> lines, int pn, int i) {
        // Fields such as "~" are not numbers and make parseDouble throw NumberFormatException.
        return Double.parseDouble(field(lines, pn, i));
    }
}
