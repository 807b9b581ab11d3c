/*
 * Robolectric tests for the app's jobs other than surveying. Each one starts at ActivityMain,
 * reaches its screen through the options menu and then checks three things: the Globals fields,
 * the screen's views and the text files the job writes in the data directory. The small helpers at
 * the top are shared by every test. start() starts the app and finishes the intro video, menu()
 * clicks a menu item and follows the screen it starts, and data() and settings() read the stored
 * files back. answer(), rows() and pick() work the confirm dialogs and the lists. Because checks
 * compare whole files byte for byte, they fix the separators, the CRLF line endings and the number
 * of decimals the app writes.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.LaserData;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;

/**
 * The app jobs (licence form, exit, settings, GPS settings, stored GPS points, categories,
 * materials, help, about), each run from the app's start through its own screens and menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupHost.GpsStatusHost.class)
public class AppJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used to move the package's
     * install time back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Every test goes through this, so the intro video is always finished before the main screen
     * is used.
     */
    private static ActivityMain start() {
        ActivityMain main = AppHost.start();
        AppHost.finishVideo(main);
        return main;
    }

    /**
     * Clicks the menu item through the shadow activity, then returns the screen of the given class
     * that the click started.
     */
    private static <T extends Activity> T menu(Activity from, int item, Class<T> screen) {
        shadowOf(from).clickMenuItem(item);
        return follow(screen);
    }

    /**
     * Sets the text directly with no key events, so it works for any TextView in the screen.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The name is added straight onto the directory string, so that string must already end with a
     * separator. The bytes are read with the platform's default charset.
     */
    private static String data(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Globals.MapSmartDataDirString + name).toPath()));
    }

    /**
     * The limit of -1 keeps trailing empty fields, so later indexes such as 21 exist even when the
     * fields before them are empty.
     */
    private static String[] settings() throws Exception {
        return data("MSsettings.lti").split("\\|", -1);
    }

    /**
     * Works the latest dialog, typing a name into its txtName field only when one is given. It
     * then idles the main looper so the click's posted work has run before the caller checks
     * anything.
     */
    private static void answer(String name, int button) {
        AlertDialog d = dialog();
        if (name != null) ((TextView) d.findViewById(R.id.txtName)).setText(name);
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each row is the String.valueOf of its item, so the rows depend on the items' toString; a
     * null item reads as "null".
     */
    private static String[] rows(ListView list) {
        String[] r = new String[list.getCount()];
        for (int i = 0; i < r.length; i++) r[i] = String.valueOf(list.getItemAtPosition(i));
        return r;
    }

    /**
     * The row is found by exact text match against rows(list). The looper is idled so that the
     * selection's handlers have run.
     */
    private static void pick(ListView list, String row) {
        shadowOf(list).performItemClick(java.util.Arrays.asList(rows(list)).indexOf(row));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void licenceFormRefusesEmptyKeyShowsMachineIdAndFollowsTrial() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package's first install time is moved back two days, so the trial shows 28 days
        // left.
        pkg.firstInstallTime = System.currentTimeMillis() - 2 * DAY;
        ActivityMain main = start();

        // The machine ID is both shown and placed on the clipboard as the bare value without its
        // label.
        assertEquals("Machine ID: ED28F6F3", text(main, R.id.lblMachineID));
        assertEquals("ED28F6F3", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        Button demo = (Button) main.findViewById(R.id.btnDemo);
        assertEquals(View.VISIBLE, demo.getVisibility());
        assertEquals("Demo 28 days left", demo.getText().toString());

        // A key of spaces only is refused: the licence layout stays visible and the main buttons
        // stay hidden.
        type(main, R.id.txtLicense, "   ");
        main.enable(null); // the Enable button
        assertEquals(View.VISIBLE, main.findViewById(R.id.license_layout).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.button_layout).getVisibility());

        // 31 days after the install, in the same process (the intro video has played): no demo
        pkg.firstInstallTime = System.currentTimeMillis() - 31 * DAY;
        ActivityMain again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.license_layout).getVisibility());
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.btnDemo).getVisibility());
    }

    @Test
    public void exitSavesTheSettings() throws Exception {
        ActivityMain main = start();
        File file = new File(Globals.MapSmartDataDirString + "MSsettings.lti");
        assertTrue(file.delete());
        // The status is kept in a one-element array so that the anonymous SecurityManager can
        // write to it.
        final int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        try {
            // checkExit records the status and throws, which stops System.exit from ending the
            // test JVM. The empty permission checks allow everything else.
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission p) {}
                @Override public void checkPermission(Permission p, Object context) {}
                @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
            });
        } catch (UnsupportedOperationException e) {
            // Newer JVMs refuse to install a SecurityManager by throwing
            // UnsupportedOperationException. In that case the test is skipped rather than failed.
            Assume.assumeNoException("this JVM cannot stop System.exit", e);
        }
        try {
            // Back on the main screen exits the app; the SecurityException thrown by checkExit is
            // the expected way out.
            main.onBackPressed();
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is put back even when something fails, so other tests keep a
            // normal System.exit.
            System.setSecurityManager(old);
        }
        // The exit status is 0.
        assertEquals(0, status[0]);
        assertTrue(main.isFinishing());
        // The settings file was deleted before Back, so the file being there again shows that
        // exiting wrote it. Numbers are written with eight decimals.
        String[] s = settings();
        assertEquals("4", s[0]);
        assertEquals("5.50000000", s[13]);
    }

    @Test
    public void settingsReachGlobalsTheSettingsFileAndTheOpenSurvey() throws Exception {
        ActivityMain main = start();
        // sample1.ms4d is selected in Saved Surveys and opened, so the settings below run with a
        // survey open.
        main.showFileList(null);
        ActivitySavedSurveys saved = follow(ActivitySavedSurveys.class);
        ListView files = (ListView) saved.findViewById(R.id.MapSmartFiles);
        for (int i = 0; i < files.getCount(); i++) {
            if (((SurveyFileListEntry) files.getItemAtPosition(i)).SurveyName.equals("sample1.ms4d")) shadowOf(files).performItemClick(i);
        }
        ShadowLooper.idleMainLooper();
        saved.OpenSurveyFile(null);
        BL_shotscreen shots = follow(BL_shotscreen.class);
        DialogMapSmartSettings s = menu(shots, R.id.action_mapsmart_settings, DialogMapSmartSettings.class);
        // The project note field is visible here, where a survey is open.
        assertEquals(View.VISIBLE, s.findViewById(R.id.txtSettingsProjectNote).getVisibility());

        type(s, R.id.txtSettingsInstHt, "1.75");
        type(s, R.id.txtSettingsReferenceHt, "3.25");
        type(s, R.id.txtSettingsTargetHt, "1.5");
        type(s, R.id.txtSettingsProjectNote, "North boundary");
        // An entry that is not an e-mail address is typed in order to test refusal.
        type(s, R.id.txtSettingsReportEmail, "not an address");
        ((CheckBox) s.findViewById(R.id.chkSettingsPlotLabels)).setChecked(false);
        ((CheckBox) s.findViewById(R.id.chkSettingsPlotNotes)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.chkSettingsBeep)).setChecked(false);
        s.save_settings(null);
        // a bad address is refused: nothing is stored and the screen stays
        assertNotNull(((TextView) s.findViewById(R.id.txtSettingsReportEmail)).getError());
        // The instrument height is still the 5.5 it started with, and no screen was started, which
        // shows the whole save was refused and not just the e-mail field.
        assertEquals(5.5, LaserData.InstHT, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(s, R.id.txtSettingsReportEmail, "field@mail.example");
        s.save_settings(null);
        // After a valid address every value reaches LaserData and Globals, and each is stored at a
        // fixed index in MSsettings.lti with eight decimals.
        assertEquals(1.75, LaserData.InstHT, 0);
        assertEquals(3.25, LaserData.RefHeight, 0);
        assertEquals(1.5, LaserData.TargetHT, 0);
        assertEquals("field@mail.example", Globals.ReportEmail);
        assertEquals(false, Globals.PlotLabels);
        assertEquals(true, Globals.PlotNotes);
        assertEquals(false, Globals.Beep);
        String[] f = settings();
        assertEquals("false", f[6]);
        assertEquals("false", f[7]);
        assertEquals("true", f[9]);
        assertEquals("1.75000000", f[13]);
        assertEquals("1.50000000", f[14]);
        assertEquals("3.25000000", f[16]);
        assertEquals("field@mail.example", f[21]);
        // A valid save returns to the shot screen it came from.
        assertEquals(BL_shotscreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The survey file is read back from disk, which shows that saving settings also rewrote
        // the open survey.
        SurveyFile.ReadFile("sample1.ms4d");
        assertEquals(3.25, Globals.cFile.RefHeight, 0);
        assertEquals(1.5, Globals.cFile.TargetHT, 0);
        assertEquals("North boundary", Globals.cFile.Note);
        assertEquals(false, Globals.cFile.PlotLabels);
    }

    @Test
    public void gpsSettingsChooseTheProviderAndDisplayFlags() throws Exception {
        ActivityMain main = start();
        DialogGPSSettings g = menu(main, R.id.action_gps_settings, DialogGPSSettings.class);
        Spinner providers = (Spinner) g.findViewById(R.id.spinnerGpsProvider);
        // The spinner holds one entry for each provider in Globals.gpsProviders, in the same
        // order.
        assertEquals(Globals.gpsProviders.size(), providers.getCount());
        providers.setSelection(0);
        assertEquals("Location Services", Globals.gpsProviders.get(0).Name);
        ((CheckBox) g.findViewById(R.id.chkGpsSettingsDMS)).setChecked(true);
        ((CheckBox) g.findViewById(R.id.chkGpsSettingsMSL)).setChecked(true);
        g.findViewById(R.id.btnSaveGpsSettings).performClick();

        // The chosen provider is the same object as the list entry, not a copy, and Globals.gps
        // becomes the matching location-services reader.
        assertSame(Globals.gpsProviders.get(0), Globals.gpsProvider);
        assertEquals("Location Services", Globals.GPSproviderLastUsed);
        assertTrue(Globals.gps instanceof GPS_location_services);
        assertEquals(true, Globals.DMS);
        assertEquals(true, Globals.MSL);
        String[] f = settings();
        assertEquals("true", f[1]);
        assertEquals("Location Services", f[3]);
        assertEquals("true", f[4]);
        // Saving GPS settings returns to the main screen.
        assertEquals(ActivityMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFixFromLocationServicesIsStoredAsANamedPoint() throws Exception {
        ActivityMain main = start();
        // The GPS settings are saved as the dialog offers them. The main-screen start that follows
        // is consumed so it does not affect later checks.
        menu(main, R.id.action_gps_settings, DialogGPSSettings.class).save_gps_settings(null);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DialogGpsPoints d = menu(main, R.id.action_gps_points, DialogGpsPoints.class);
        d.findViewById(R.id.btnStartFix).performClick();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1173);
        fix.setLongitude(11.516667);
        fix.setAltitude(545.4);
        // The receiver's quality values go in the Location extras as strings, and the dialog shows
        // them.
        Bundle receiver = new Bundle(); // what an RTK receiver adds to its fixes
        receiver.putString("hrms", "0.02");
        receiver.putString("vrms", "0.05");
        receiver.putString("satellites", "12");
        receiver.putString("diffStatus", "3");
        fix.setExtras(receiver);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is handed to the shadow LocationManager, and idling the main looper delivers it
        // to the dialog's listener.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("48.1173", text(d, R.id.txtPointLatitude));
        assertEquals("11.516667", text(d, R.id.txtPointLongitude));
        assertEquals("1789.37", text(d, R.id.txtPointAltitude)); // 545.4 m in feet
        // The status text is built from the hrms and vrms extras, and the satellite count comes
        // from the satellites extra. trim() removes padding around the label text.
        assertEquals("Fixed HRMS: 0.02 VRMS: 0.05", text(d, R.id.lblGPSstatus).trim());
        assertEquals("12 satellites", text(d, R.id.lblSatellites).trim());

        type(d, R.id.txtPointName, "CP1");
        type(d, R.id.txtAntennaHeight, "1.5");
        d.save_gps_point(null);
        // (1789.37 - 1.5) ft / 3.28084 = 544.94275856 m
        assertEquals("CP1|48.11730000|11.51666700|544.94275856\r\n", data("GPSpoints.lti"));
        // After saving, the button reads Start Fix again.
        assertEquals(d.getString(R.string.BTN_STARTFIX), text(d, R.id.btnStartFix));
        assertArrayEquals(new String[] {"CP1"}, rows((ListView) d.findViewById(R.id.lstGPSpoints)));
    }

    @Test
    public void storedPointsMoveAreDeletedAndTheSameNameAsksFirst() throws Exception {
        ActivityMain main = start();
        DialogGpsPoints d = menu(main, R.id.action_gps_points, DialogGpsPoints.class);
        ListView list = (ListView) d.findViewById(R.id.lstGPSpoints);
        String[][] points = {{"CP1", "45.1", "-93.2", "820"}, {"CP2", "45.2", "-93.3", "830"}};
        for (String[] p : points) {
            type(d, R.id.txtPointName, p[0]);
            type(d, R.id.txtPointLatitude, p[1]);
            type(d, R.id.txtPointLongitude, p[2]);
            type(d, R.id.txtPointAltitude, p[3]);
            type(d, R.id.txtAntennaHeight, "0");
            d.save_gps_point(null);
        }
        // Altitudes are typed in feet and stored in metres: 820 / 3.28084 = 249.935992 and 830 /
        // 3.28084 = 252.983992. Latitude and longitude are stored with eight decimals.
        String cp1 = "CP1|45.10000000|-93.20000000|249.93599200\r\n", cp2 = "CP2|45.20000000|-93.30000000|252.98399190\r\n";
        assertEquals(cp1 + cp2, data("GPSpoints.lti"));

        // Moving CP2 up and then down rewrites the file each time, so the stored order follows the
        // list.
        pick(list, "CP2");
        d.shift_up(null);
        ShadowLooper.idleMainLooper();
        assertEquals(cp2 + cp1, data("GPSpoints.lti"));
        assertArrayEquals(new String[] {"CP2", "CP1"}, rows(list));
        d.shift_dn(null);
        ShadowLooper.idleMainLooper();
        assertEquals(cp1 + cp2, data("GPSpoints.lti"));

        // Saving under a name that is already stored asks first. No leaves the file unchanged, and
        // Yes replaces CP1 in place ahead of CP2.
        type(d, R.id.txtPointName, "CP1");
        type(d, R.id.txtPointLatitude, "45.15");
        type(d, R.id.txtPointLongitude, "-93.2");
        type(d, R.id.txtPointAltitude, "820");
        type(d, R.id.txtAntennaHeight, "0");
        d.save_gps_point(null);
        assertEquals("Update coordinates for CP1?", ((TextView) dialog().findViewById(R.id.txtConfirmPrompt)).getText().toString());
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(cp1 + cp2, data("GPSpoints.lti"));
        d.save_gps_point(null);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        String cp1b = "CP1|45.15000000|-93.20000000|249.93599200\r\n";
        assertEquals(cp1b + cp2, data("GPSpoints.lti"));

        pick(list, "CP2");
        d.delete_gps_point(null);
        assertEquals("Delete CP2?", ((TextView) dialog().findViewById(R.id.txtConfirmPrompt)).getText().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(cp1b, data("GPSpoints.lti"));
        assertArrayEquals(new String[] {"CP1"}, rows(list));
    }

    /** On a German phone, a stored point picked from the list is shown as 45,1 with its antenna height
     *  added back, and saved again under a new name at the same ground altitude. */
    @Test
    public void storedPointPickedAndSavedAgainKeepsItsGroundAltitude() throws Exception {
        // The default locale is saved and put back in finally, so later tests do not inherit
        // decimal commas.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityMain main = start();
            DialogGpsPoints d = menu(main, R.id.action_gps_points, DialogGpsPoints.class);
            type(d, R.id.txtPointName, "CP1");
            type(d, R.id.txtPointLatitude, "45,1");
            type(d, R.id.txtPointLongitude, "-93,2");
            type(d, R.id.txtPointAltitude, "820");
            type(d, R.id.txtAntennaHeight, "1,5");
            d.save_gps_point(null);
            // Picking CP1 fills the form with its stored values. Saving it under a new name
            // subtracts the antenna height again, so both points share one ground altitude.
            pick((ListView) d.findViewById(R.id.lstGPSpoints), "CP1");
            type(d, R.id.txtPointName, "CP2");
            d.save_gps_point(null);
            // (820 - 1.5) ft / 3.28084 = 249.47879202 m on the ground
            assertEquals("CP1|45.10000000|-93.20000000|249.47879202\r\nCP2|45.10000000|-93.20000000|249.47879202\r\n", data("GPSpoints.lti"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void categoriesAndSubcategoriesAreKeptInCategoriesTxt() throws Exception {
        ActivityMain main = start();
        DialogCategories c = menu(main, R.id.action_categories, DialogCategories.class);
        ListView cats = (ListView) c.findViewById(R.id.lstCategories);
        ListView subs = (ListView) c.findViewById(R.id.lstSubCategories);

        c.add_category(null);
        answer("Trees", DialogInterface.BUTTON_POSITIVE);
        c.add_subcategory(null);
        answer("Oak", DialogInterface.BUTTON_POSITIVE);
        c.add_subcategory(null);
        answer("Pine", DialogInterface.BUTTON_POSITIVE);
        c.add_category(null);
        answer("Fences", DialogInterface.BUTTON_POSITIVE);
        // The list is shown in alphabetical order, while Categories.txt keeps the order the
        // categories were added. Each category is written as name|None followed by its
        // subcategories.
        assertArrayEquals(new String[] {"Fences", "None", "Trees"}, rows(cats));
        assertEquals("None|None\r\nTrees|None|Oak|Pine\r\nFences|None\r\n", data("Categories.txt"));

        pick(cats, "Trees");
        // Picking a category fills the subcategory list, which always starts with None.
        assertArrayEquals(new String[] {"None", "Oak", "Pine"}, rows(subs));
        pick(subs, "Oak");
        c.remove_subcategory(null);
        assertEquals("Delete subcategory Oak?", ((TextView) dialog().findViewById(R.id.txtConfirmPrompt)).getText().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        pick(cats, "Fences");
        c.remove_category(null);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // the "None" entry is not removed
        AlertDialog last = dialog();
        pick(cats, "None");
        c.remove_category(null);
        assertSame(last, dialog());

        // Oak and Fences are gone from the file; None and Trees remain.
        assertEquals("None|None\r\nTrees|None|Pine\r\n", data("Categories.txt"));
        assertArrayEquals(new String[] {"None", "Trees"}, rows(cats));
    }

    /** A subcategory picked under one category is not removed after another category is picked. */
    @Test
    public void removeSubcategoryAfterPickingAnotherCategoryDoesNothing() throws Exception {
        ActivityMain main = start();
        DialogCategories c = menu(main, R.id.action_categories, DialogCategories.class);
        c.add_category(null);
        answer("Trees", DialogInterface.BUTTON_POSITIVE);
        c.add_subcategory(null);
        answer("Oak", DialogInterface.BUTTON_POSITIVE);
        c.add_category(null);
        answer("Fences", DialogInterface.BUTTON_POSITIVE);
        pick((ListView) c.findViewById(R.id.lstCategories), "Trees");
        pick((ListView) c.findViewById(R.id.lstSubCategories), "Oak");
        pick((ListView) c.findViewById(R.id.lstCategories), "Fences");
        // No new dialog appears after the category changes, and the file still holds Oak under
        // Trees.
        AlertDialog last = dialog();
        c.remove_subcategory(null);
        assertSame(last, dialog());
        assertEquals("None|None\r\nTrees|None|Oak\r\nFences|None\r\n", data("Categories.txt"));
    }

    @Test
    public void materialsAreKeptInDensitiesLti() throws Exception {
        ActivityMain main = start();
        DialogMaterials m = menu(main, R.id.action_materials, DialogMaterials.class);
        ListView list = (ListView) m.findViewById(R.id.lstMaterials);
        Spinner units = (Spinner) m.findViewById(R.id.spinnerDensityUnits);
        // Each row is a name, a density and a unit spinner index. The last row, Air with a density
        // of 0, is the refused case.
        String[][] materials = {{"Gravel", "105.5", "0"}, {"Sand", "1600", "1"}, {"Air", "0", "0"}};
        for (String[] x : materials) {
            type(m, R.id.txtMaterialName, x[0]);
            type(m, R.id.txtMaterialDensity, x[1]);
            units.setSelection(Integer.parseInt(x[2]));
            m.add_density(null);
        }
        // a density of 0 is refused
        assertNotNull(((TextView) m.findViewById(R.id.txtMaterialDensity)).getError());
        // Densities are stored with two decimals and the unit name matching the spinner index: 0
        // gives lb/ft3 and 1 gives kg/m3.
        String gravel = "Gravel|105.50|lb/ft3\r\n", sand = "Sand|1600.00|kg/m3\r\n";
        assertEquals(gravel + sand, data("Densities.lti"));
        // Each list row shows the name, a CRLF, then the density with one decimal and its unit.
        assertArrayEquals(new String[] {"Gravel\r\n105.5 lb/ft3", "Sand\r\n1600.0 kg/m3"}, rows(list));

        // Row 1 is Sand. After it moves up, Sand is row 0, which is the row picked for deletion.
        shadowOf(list).performItemClick(1);
        m.shift_up(null);
        ShadowLooper.idleMainLooper();
        assertEquals(sand + gravel, data("Densities.lti"));
        shadowOf(list).performItemClick(0);
        m.delete_density(null);
        assertEquals("Delete Sand?", ((TextView) dialog().findViewById(R.id.txtConfirmPrompt)).getText().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(gravel, data("Densities.lti"));
        assertArrayEquals(new String[] {"Gravel\r\n105.5 lb/ft3"}, rows(list));
    }

    @Test
    public void eachHelpTopicOpensItsPage() {
        ActivityMain main = start();
        ActivityHelpContents contents = menu(main, R.id.action_help, ActivityHelpContents.class);
        // Each pair is a help-contents button and the title string that the help page it opens
        // must show first.
        int[][] topics = {
                {R.id.btn_help_contents_radial, R.string.help_radial_angle_title},
                {R.id.btn_help_contents_radialaz, R.string.help_radial_azimuth_title},
                {R.id.btn_help_contents_rangetriangulation, R.string.help_range_tri_title},
                {R.id.btn_help_contents_baseline, R.string.help_baseline_title},
                {R.id.btn_help_contents_volume_ang, R.string.g1_help_volume},
                {R.id.btn_help_contents_bluetooth_laser_connection, R.string.help_bluetooth_title},
                {R.id.btn_help_contents_wlan_laser_connection, R.string.g4_help_wlan_title},
                {R.id.btn_help_contents_correct_heights, R.string.help_heights_title},
                {R.id.btn_help_contents_correct_notes, R.string.help_notes_title},
                {R.id.btn_help_contents_point_orientation, R.string.help_orientation_title},
                {R.id.btn_help_contents_move_cp_200, R.string.help_move_rae_title},
                {R.id.btn_help_contents_move_cp_360, R.string.help_move_raz_title},
                {R.id.btn_help_contents_move_cp_wlan, R.string.help_move_wlan_title},
                {R.id.btn_help_contents_convert_feet_to_inches, R.string.help_convert_title},
                {R.id.btn_help_email_tech_support, R.string.help_email_title},
                {R.id.btn_help_about, R.string.help_about_title}};
        // Each button starts a Help screen. The page shown is the fragment at the pager's current
        // item, and its first text must equal the topic title.
        for (int[] topic : topics) {
            contents.findViewById(topic[0]).performClick();
            Help help = follow(Help.class);
            ShadowLooper.idleMainLooper();
            ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
            View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            assertEquals(help.getString(topic[1]), firstText(page));
        }
    }

    /**
     * Searches the views depth-first and returns the text of the first TextView, which can be a
     * Button or an EditText as well. It returns null when the tree holds no TextView.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void aboutShowsTheVersionAndOpensManualAndPrivacyInABrowser() {
        ActivityMain main = start();
        DialogAboutMapSmart about = menu(main, R.id.action_about, DialogAboutMapSmart.class);
        assertEquals("Version 1.0", text(about, R.id.about_version));
        String[] links = {Globals.ManualLink, Globals.PrivacyLink};
        // getTouchables lists the about layout's clickable views in order: the manual link first,
        // then the privacy link.
        java.util.List<View> buttons = about.findViewById(R.id.about_mapsmart).getTouchables();
        assertEquals(2, buttons.size());
        for (int i = 0; i < 2; i++) {
            buttons.get(i).performClick();
            // Each click starts an ACTION_VIEW Intent through the application, with the matching
            // link as its data.
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(links[i]), browser.getData());
        }
    }
}
