/*
 * Robolectric tests that run the stockpile volume jobs end to end: they create or reopen a survey,
 * feed shots from a LaserHost Bluetooth laser ($PLTIT sentences) or a StandInInstrument over WLAN,
 * then go through volume set-up, result, report, closures, check points and point edits. The
 * static helpers chain in a fixed order: AppHost.start(), newFile() or openSaved(), follow() to
 * the origin and volume screens, awaitConnected(), shoot() or fire(), then calcMenu() and
 * calculate(). All state passes through Globals (records, cFile, results), which the assertions
 * read after each step. Each instrument is closed in a finally block, so a failed test does not
 * leave it connected.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.LaserHost;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.Objects.Volume3dView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * The stockpile volume jobs and the volume point edits run as a user runs them: New File
 * or Saved Surveys behind the licence form, a Bluetooth laser (volume AE/AZ) or the WLAN stand-in
 * (volume TP), shots made up for a square base 10 x 10 at (10..20, 10..20) with a pile apex at
 * (15, 15, 3): a pyramid of 10 x 10 x 3 / 3 = 100 by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeJobsTest {

    /**
     * These are positions in the New File device spinner, passed to newFile() as its laser index.
     */
    static final int TP200X_TA = 2, TRUPOINT = 3, TP360B = 4;
    /**
     * The base corners at height 0. With an apex at (15,15,3) they make a pyramid of 10 x 10 x 3 /
     * 3 = 100.
     */
    static final double[][] SQUARE = {{10, 10, 0}, {20, 10, 0}, {20, 20, 0}, {10, 20, 0}};

    // ---- helpers ----

    /** New File: name, laser (index in the list), survey type, units, heights; Next. */
    static void newFile(String name, int laser, int typeSpinner, int type, boolean meters, double ih, double th) {
        // The form goes through its full create/start/resume lifecycle before any field is set.
        ActivityNewFile form = Robolectric.buildActivity(ActivityNewFile.class).setup().get();
        ((TextView) form.findViewById(R.id.txtNewFileName)).setText(name);
        ((Spinner) form.findViewById(R.id.device_spinner)).setSelection(laser);
        // idle() lets the selection callbacks posted by the device spinner run before the
        // survey-type spinner is set.
        idle();
        ((Spinner) form.findViewById(typeSpinner)).setSelection(type);
        idle();
        ((CheckBox) form.findViewById(R.id.chkMeters)).setChecked(meters);
        ((CheckBox) form.findViewById(R.id.chkReminders)).setChecked(false);
        ((VEditText) form.findViewById(R.id.txtIH)).setValueAsDouble(ih);
        ((VEditText) form.findViewById(R.id.txtCP1TH)).setValueAsDouble(th);
        // next() submits the form, and callers pick up the started origin screen with follow().
        form.next(form.findViewById(R.id.txtNewFileName));
    }

    /** Saved Surveys: the survey's row, then Open. */
    static <T extends Activity> T openSaved(String name, Class<T> screen) {
        // Every row whose SurveyName starts with name gets clicked, so if several match, the last
        // one stays selected.
        ActivitySavedSurveys saved = Robolectric.buildActivity(ActivitySavedSurveys.class).setup().get();
        ListView list = saved.findViewById(R.id.MapSmartFiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SurveyFileListEntry) list.getAdapter().getItem(i)).SurveyName.startsWith(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        saved.OpenSurveyFile(null);
        return follow(screen);
    }

    /** The laser's sentence for a shot from station (x0, y0) to (x, y, z), IH = TH, azimuth read + turn. */
    static String shot(double x0, double y0, double x, double y, double z, double turn, boolean meters) {
        // The bearing comes from atan2(dx, dy), clockwise from the +Y axis, and the turn is added
        // to it. The double % keeps the result in [0, 360) because Java's % keeps the sign. For
        // example, from (0,30) to (20,20) with turn -180: 116.57 - 180 = -63.43, which becomes
        // 296.57.
        double hd = Math.hypot(x - x0, y - y0);
        double az = ((Math.toDegrees(Math.atan2(x - x0, y - y0)) + turn) % 360 + 360) % 360;
        String u = meters ? "M" : "F";
        // Locale.US keeps a decimal point in every number. The fields are horizontal distance,
        // bearing, inclination atan2(z, hd) and slope distance, so the apex (15,15,3) from the
        // origin gives 21.21, 45.00, 8.05, 21.42.
        return String.format(Locale.US, "$PLTIT,HV,%.2f,%s,%.2f,D,%.2f,D,%.2f,%s*00",
                hd, u, az, Math.toDegrees(Math.atan2(z, hd)), Math.hypot(hd, z), u);
    }

    /**
     * A shot from the origin in metres with no turn.
     */
    static String shot(double x, double y, double z) {
        return shot(0, 0, x, y, z, 0, true);
    }

    /** The laser sends a shot; waits until the screen has stored it. */
    static void shoot(LaserHost laser, String sentence) throws Exception {
        // The count is taken before sending, so the wait ends on the first new record, and the
        // assert then proves the shot added exactly one.
        int n = Globals.records.size();
        laser.send(sentence);
        LaserHost.until(() -> Globals.records.size() > n);
        assertEquals(n + 1, Globals.records.size());
    }

    /** Presses an item of the volume screen's calculation popup. */
    static void calcMenu(Activity screen, int item) {
        try {
            // show_calc_menu is looked up on the runtime class, so the same helper serves
            // RAE_volume, RAZ_volume and RTP_volume. Any reflection failure is rethrown as an
            // AssertionError.
            screen.getClass().getMethod("show_calc_menu", View.class).invoke(screen, screen.findViewById(R.id.txtInstHT));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is delivered straight to the popup's click listener, the same way a tap on that
        // row would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Calculate on the set-up screen; waits for the result screen and returns it. */
    static ActivityVolumeResult calculate(ActivityVolumeSetup setup) {
        // The wait uses peek, which leaves the started intent queued, so follow() can take it and
        // build ActivityVolumeResult.
        setup.calculate(setup.findViewById(R.id.pb));
        LaserHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(ActivityVolumeResult.class);
    }

    static String lastResult() {
        // Value of the newest entry in Globals.results. This throws if the list is empty.
        return Globals.results.get(Globals.results.size() - 1).Value;
    }

    static String surveyFile(String name) throws Exception {
        // MapSmartDataDirString is joined without a separator, so it must already end in one.
        return new String(Files.readAllBytes(new File(Globals.MapSmartDataDirString + name + ".ms4d").toPath()),
                StandardCharsets.UTF_8);
    }

    /** A volume AE survey in metres from New File, origin 0,0,0 (or x, y, z given) and reference 0; the square base shot. */
    static RAE_volume squareAE(String name, LaserHost laser, double... origin) throws Exception {
        // Device 2 with angle survey type 1, in metres, and IH = TH = 1.5 so the heights cancel.
        // Each base shot then stores the target's own Z.
        newFile(name, TP200X_TA, R.id.spinner_bluetooth_angle_survey_type, 1, true, 1.5, 1.5);
        RAE_origin start = follow(RAE_origin.class);
        int[] boxes = {R.id.txtX, R.id.txtY, R.id.txtZ};
        // Only as many origin fields as values given are set; with no values the screen's own
        // defaults stay.
        for (int i = 0; i < origin.length; i++) ((VEditText) start.findViewById(boxes[i])).setValueAsDouble(origin[i]);
        start.start(null);
        RAE_volume screen = follow(RAE_volume.class);
        // The helper waits for the Bluetooth link first, so the first sentence is not sent before
        // the screen can receive it.
        laser.awaitConnected();
        for (double[] p : SQUARE) shoot(laser, shot(p[0], p[1], p[2]));
        return screen;
    }

    /** A traverse from the volume screen: the traverse button, target height, the shot, then OK. */
    static void traverse(LaserHost laser, Activity screen, int button, double th, String sentence) throws Exception {
        // The dialog that asks for the target height comes up first. Resetting ShadowAlertDialog
        // afterwards means dialog() can only return a dialog shown later, namely the finish
        // dialog.
        screen.findViewById(button).performClick();
        ((VEditText) dialog().findViewById(R.id.txtTraverseTH)).setValueAsDouble(th);
        ShadowAlertDialog.reset();
        laser.send(sentence);
        // The finish dialog comes up only after the laser sentence has been handled, which is why
        // the helper polls for it.
        LaserHost.until(() -> finishDialog() != null);
        finishDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The traverse finish (or recover) dialog once it is up: it asks the instrument height. */
    static AlertDialog finishDialog() {
        AlertDialog d = dialog();
        // A dialog counts only if it is showing and has the instrument-height field, which sets it
        // apart from the target-height dialog.
        return d != null && d.isShowing() && d.findViewById(R.id.txtTraverseIH) != null ? d : null;
    }

    /** A closure from the calculation popup: take-off, tie (and for an open one X, Y, Z), Next; returns the result. */
    static AlertDialog closure(Activity screen, int item, int takeOff, int tie, double... xyz) {
        calcMenu(screen, item);
        AlertDialog d = dialog();
        Spinner from = d.findViewById(R.id.spinnerTakeOffPt), to = d.findViewById(R.id.spinnerTiePt);
        // Each spinner is matched by the text of a point number. Both spinners are walked up to
        // from.getCount().
        for (int i = 0; i < from.getCount(); i++) {
            if (from.getItemAtPosition(i).equals(Integer.toString(takeOff))) from.setSelection(i);
            if (to.getItemAtPosition(i).equals(Integer.toString(tie))) to.setSelection(i);
        }
        int[] fields = {R.id.txtX, R.id.txtY, R.id.txtZ};
        // Coordinates are only typed when given, as for an open traverse; a closed traverse passes
        // none.
        for (int i = 0; i < xyz.length; i++) ((VEditText) d.findViewById(fields[i])).setValueAsDouble(xyz[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK, dialog() returns the newest dialog, which is the result.
        return dialog();
    }

    /** The figures a result dialog shows, as numbers (a shown "-0.00" is 0). */
    static void assertShows(AlertDialog r, int[] ids, double... values) {
        for (int i = 0; i < ids.length; i++) {
            // The parsed text is compared within 1e-9, so a shown "-0.00" parses to -0.0 and still
            // matches 0.
            assertEquals(values[i], Double.parseDouble(text(r, ids[i])), 1e-9);
        }
    }

    /**
     * The ids are listed in the order assertShows expects its values.
     */
    static final int[] CHECKPOINT = {R.id.checkpoint_result_comparison_pt, R.id.checkpoint_result_check_pt,
            R.id.checkpoint_result_dx, R.id.checkpoint_result_dy, R.id.checkpoint_result_dz, R.id.checkpoint_result_distance};
    static final int[] CLOSURE = {R.id.closure_result_takeoff, R.id.closure_result_tie, R.id.closure_result_dx,
            R.id.closure_result_dy, R.id.closure_result_dz, R.id.closure_result_mistie, R.id.closure_result_distance};

    // ---- shots to volume ----

    @Test
    public void volumeAE_basePileAndProjectedBaseShotsGiveTheVolume() throws Exception {
        AppHost.start();
        // The name string is the device name the laser reports.
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            RAE_volume screen = squareAE("pileAE", laser);
            // Each feature button sets the note for the next shot only: Pile for the apex, then
            // Projected Base for (25,15,2).
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));
            screen.findViewById(R.id.btn_rae_projectedbase).performClick();
            shoot(laser, shot(25, 15, 2));

            // Index 0 is the origin, 1 to 4 are the base corners, 5 is the apex and 6 is the
            // projected shot.
            Record apex = Globals.records.get(5), projected = Globals.records.get(6);
            assertEquals("Base", Globals.records.get(1).Note);
            assertEquals("Pile", apex.Note);
            assertEquals("Projected Base", projected.Note);
            assertEquals(15, apex.X, 0.01);
            assertEquals(15, apex.Y, 0.01);
            assertEquals(3, apex.Z, 0.01);
            assertTrue(surveyFile("pileAE").contains("|Projected Base"));

            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeSetup setup = follow(ActivityVolumeSetup.class);
            assertEquals("Base", ((Spinner) setup.findViewById(R.id.spinnerBaseNote)).getSelectedItem());
            assertEquals("Pile", ((Spinner) setup.findViewById(R.id.spinnerPileNote)).getSelectedItem());
            // the projected base point lies outside the square: without it the pyramid alone
            ((Spinner) setup.findViewById(R.id.spinnerProjectedBase)).setSelection(0);
            ActivityVolumeResult result = calculate(setup);

            // 100 by hand; the 50 x 50 grid of laser shots rounded to 0.01 gives 99.90
            assertEquals("Volume = 99.90 m3", text(result, R.id.lblVolumeResult));
            // The result is also added to Globals.results and saved into the survey file as a
            // Volume line.
            assertEquals("Volume = 99.90 m3", lastResult());
            assertTrue(surveyFile("pileAE").contains("Volume|Volume = 99.90 m3"));
            // the set-up opened again offers the projected base shot again
            result.close_volume_result(null);
            assertEquals("Projected Base", ((Spinner) follow(ActivityVolumeSetup.class).findViewById(R.id.spinnerProjectedBase)).getSelectedItem());
        } finally {
            // The laser closes even when an assertion fails, so later tests can connect again.
            laser.close();
        }
    }

    // ---- shots (AZ, feet) + traverse + closure ----

    @Test
    public void volumeAZ_traverseAndClosureInFeet() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP360B 000123");
        try {
            // Device 4 with compass survey type 3 in feet, and IH = TH = 5.5, so the heights
            // cancel.
            newFile("pileAZ", TP360B, R.id.spinner_bluetooth_compass_survey_type, 3, false, 5.5, 5.5);
            follow(RAZ_origin.class).start(null);
            RAZ_volume screen = follow(RAZ_volume.class);
            laser.awaitConnected();
            shoot(laser, shot(0, 0, 10, 10, 0, 0, false));
            shoot(laser, shot(0, 0, 20, 10, 0, 0, false));
            // A traverse to (0,30) stores CP 2 and makes it the set-up (cFile.CP1 = 2), so later
            // shots go from station (0,30).
            traverse(laser, screen, R.id.btn_raz_traverse, 5.5, shot(0, 0, 0, 30, 0, 0, false));
            Record cp2 = Globals.records.LastRecord();
            assertEquals(2, cp2.CpNum);
            assertEquals(2, Globals.cFile.CP1);
            assertEquals(30, cp2.Y, 0.01);
            shoot(laser, shot(0, 30, 20, 20, 0, 0, false));
            shoot(laser, shot(0, 30, 10, 20, 0, 0, false));
            screen.findViewById(R.id.btn_raz_pile).performClick();
            shoot(laser, shot(0, 30, 15, 15, 3, 0, false));
            assertEquals(15, Globals.records.LastRecord().X, 0.01);
            assertEquals(3, Globals.records.LastRecord().Z, 0.01);

            // back to 0.03, 0.04 near the origin, then to CP 2 again
            traverse(laser, screen, R.id.btn_raz_traverse, 5.5, shot(0, 30, 0.03, 0.04, 0, 0, false));
            int back = Globals.records.LastRecord().PointNumber;
            // A closed traverse compares the tie point with the take-off point. Here dX = 0.03 and
            // dY = 0.04, the mistie is hypot(0.03, 0.04) = 0.05, and the distance is 30 +
            // hypot(0.03, 29.96) = 59.96.
            AlertDialog r = closure(screen, R.id.mnu_closure_closed_traverse, 1, back);
            // dX 0.03, dY 0.04, dZ 0, mistie 0.05 over 30 + 29.96
            assertShows(r, CLOSURE, 1, back, 0.03, 0.04, 0, 0.05, 59.96);
            // The neutral button keeps the closure as a result in Globals.results, as the next
            // check reads.
            r.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(lastResult().contains("dY = 0.04"));
            traverse(laser, screen, R.id.btn_raz_traverse, 5.5, shot(0.03, 0.04, 0, 30, 0, 0, false));
            // a loop from CP 2 (point 4) and back: only its two legs count
            int again = Globals.records.LastRecord().PointNumber;
            // The legs are (0,30) to (0.03,0.04) and back, each hypot(0.03, 29.96) = 29.96, so the
            // distance is 59.92 and both ends meet exactly.
            r = closure(screen, R.id.mnu_closure_closed_traverse, cp2.PointNumber, again);
            assertShows(r, CLOSURE, cp2.PointNumber, again, 0, 0, 0, 0, 59.92);

            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeSetup setup = follow(ActivityVolumeSetup.class);
            ((TextView) setup.findViewById(R.id.txtMaterialDensity)).setText("50");
            // 100 ft3 by hand = 3.70 yd3; the weight from the ft3: 50 lb/ft3 x 100 = 5000 lb = 2.50 short tons
            assertEquals("Volume = 3.70 yd3\r\nWeight = 2.50 tons", text(calculate(setup), R.id.lblVolumeResult));
        } finally {
            laser.close();
        }
    }

    // ---- traverse (AE: the encoder zeroed on the back-sight) + check point ----

    @Test
    public void volumeAE_traverseFromTheDialogAndCheckPoint() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            // This survey is set up by hand rather than with squareAE, because only two base
            // corners are shot before the traverse.
            newFile("pileAE2", TP200X_TA, R.id.spinner_bluetooth_angle_survey_type, 1, true, 1.5, 1.5);
            follow(RAE_origin.class).start(null);
            RAE_volume screen = follow(RAE_volume.class);
            laser.awaitConnected();
            shoot(laser, shot(10, 10, 0));
            shoot(laser, shot(20, 10, 0));
            // fired from the traverse dialog, OK pressed at once (the fire icon resets 1.2 s later)
            screen.findViewById(R.id.btn_rae_traverse).performClick();
            ((VEditText) dialog().findViewById(R.id.txtTraverseTH)).setValueAsDouble(1.5);
            ShadowAlertDialog.reset();
            // The shot is fired from the screen while the target-height dialog is open, and the
            // laser then sends the reading.
            screen.fire_laser(null);
            laser.send(shot(0, 30, 0));
            LaserHost.until(() -> finishDialog() != null);
            finishDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The clock is moved 1.5 s on, past the 1.2 s icon reset, so that posted task has run
            // before the next shot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // The back-sight from (0,30) to the origin has a bearing of 180.
            assertEquals(180, Globals.records.LastRecord().getRefAZ(), 1e-9);

            // at the new set-up the encoder reads 0 on the back-sight: encoder = bearing - 180
            shoot(laser, shot(0, 30, 20, 20, 0, -180, true));
            shoot(laser, shot(0, 30, 10, 20, 0, -180, true));
            assertEquals(10, Globals.records.LastRecord().X, 0.01);
            assertEquals(20, Globals.records.LastRecord().Y, 0.01);
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(0, 30, 15, 15, 3, -180, true));

            // check point: the first base corner shot again from the new set-up
            screen.findViewById(R.id.btn_rae_pointcheck).performClick();
            ((TextView) dialog().findViewById(R.id.txtPointNumber)).setText("2");
            // OK starts a check on point 2, the corner (10,10); the next shot is stored as a
            // Checkpoint.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shoot(laser, shot(0, 30, 10, 10, 0, -180, true));
            assertEquals("Checkpoint", Globals.records.LastRecord().Note);
            // The check shot hits (10,10) exactly. It becomes point 8 after points 1 to 7 (origin,
            // two corners, CP 2, two corners, apex), so every difference is 0.
            assertShows(dialog(), CHECKPOINT, 2, 8, 0, 0, 0, 0);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            calcMenu(screen, R.id.mnu_calc_volume);
            // the check point on a base corner leaves the base and pile as they were
            assertEquals("Volume = 99.95 m3", text(calculate(follow(ActivityVolumeSetup.class)), R.id.lblVolumeResult));
        } finally {
            laser.close();
        }
    }

    /** A second reading while the traverse finish dialog is up opens no second one; one control point is added. */
    @Test
    public void volumeAE_secondReadingDuringTraverseFinishAddsOneControlPoint() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            RAE_volume screen = squareAE("pileAE3", laser);
            // The count is taken before the traverse, so exactly one new record must come out of
            // the two readings.
            int n = Globals.records.size();
            screen.findViewById(R.id.btn_rae_traverse).performClick();
            ((VEditText) dialog().findViewById(R.id.txtTraverseTH)).setValueAsDouble(1.5);
            ShadowAlertDialog.reset();
            laser.send(shot(0, 30, 0));
            LaserHost.until(() -> finishDialog() != null);
            // This second reading arrives while the finish dialog is still up.
            laser.send(shot(0, 30, 0));
            laser.send("$BV,2000"); // read after the second shot: marks it handled
            // The wait is on the battery icon rather than the record count, because the second
            // shot must add nothing, and a count cannot show that it has been handled.
            LaserHost.until(() -> LaserData.getLaserStatusIconName().equals("batterylow"));
            // OK on every finish dialog still up, as the user would
            for (int pass = 0; pass < 2; pass++) {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && d.findViewById(R.id.txtTraverseIH) != null) {
                        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                }
            }
            idle();
            // Exactly one control point was added, at the traverse target Y = 30.
            assertEquals(n + 1, Globals.records.size());
            assertEquals(30, Globals.records.LastRecord().Y, 0.01);
        } finally {
            laser.close();
        }
    }

    // ---- shots, traverse (recover angle), check point, closure with the WLAN instrument ----

    /** Turns the instrument to (x, y, z) from station (x0, y0): Hz = grid bearing - reference angle. */
    static void aim(StandInInstrument tp, double x0, double y0, double x, double y, double z) {
        // The vertical angle is a zenith angle, 90 minus the elevation, and the distance is the
        // slope distance. For example, with RefTpBaseAngle 335, the point (10,10) has a bearing of
        // 45, which becomes Hz = 45 - 335 = -290, that is 70.
        double hd = Math.hypot(x - x0, y - y0);
        double bearing = Math.toDegrees(Math.atan2(x - x0, y - y0));
        tp.aim(((bearing - Globals.cFile.RefTpBaseAngle) % 360 + 360) % 360,
                90 - Math.toDegrees(Math.atan2(z, hd)), Math.hypot(hd, z));
    }

    static void fire(RTP_volume screen) {
        // Blocks until the shot adds a record, because the WLAN reading arrives on another thread.
        int n = Globals.records.size();
        screen.fire_laser(null);
        WlanRun.await("the shot", () -> Globals.records.size() > n);
    }

    /** Fires an angle measurement in an open traverse/recover dialog; once zeroed, OK. */
    static void zeroAndOk(RTP_volume screen, StandInInstrument tp, double hz) {
        // idle() runs the dialog's layout first. OK must stay invisible until an angle is zeroed,
        // so the user cannot finish without a back-sight.
        AlertDialog d = finishDialog();
        idle();
        assertEquals(View.INVISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tp.aim(hz, 90, 30);
        screen.fire_laser(null);
        // The instrument is turned to hz and fired, then the helper waits for the zeroed label;
        // after that OK becomes visible.
        WlanRun.await("angle zeroed", () -> text(d, R.id.lblPointZeroed).equals(screen.getString(R.string.TXT_ANGLEZEROED)));
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void volumeTP_traverseRecoverAngleCheckPointAndVolume() throws Exception {
        AppHost.start();
        // Pointing TruPointWLAN.BroadcastAddress at the StandInInstrument's address makes the WLAN
        // connection find it.
        StandInInstrument tp = new StandInInstrument("127.0.0.8");
        TruPointWLAN.BroadcastAddress = tp.address();
        try {
            newFile("pileTP", TRUPOINT, R.id.spinner_wlan_survey_type, 1, true, 1.5, 1.5);
            RTP_origin origin = follow(RTP_origin.class);
            // Choosing the laser status item starts the connection, and the helper waits for
            // SensorState.Ready before firing.
            origin.onOptionsItemSelected(new RoboMenuItem(R.id.action_laser_status));
            WlanRun.await("Ready", () -> Globals.truPointWLAN.mCurrenState == SensorState.Ready);
            tp.aim(25, 90, 10);
            origin.fire_laser(null);
            WlanRun.await("angle zeroed", () -> origin.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
            origin.start(null);
            // Because the reference is 0 - 25, aim() has to subtract RefTpBaseAngle to turn a grid
            // bearing back into the Hz the instrument should show.
            assertEquals(335, Globals.cFile.RefTpBaseAngle, 1e-3);      // reference 0 - Hz 25
            RTP_volume screen = follow(RTP_volume.class);

            aim(tp, 0, 0, 10, 10, 0);
            fire(screen);
            aim(tp, 0, 0, 20, 10, 0);
            fire(screen);
            // traverse to (0, 30); at the new set-up the back-sight reads Hz 37
            screen.findViewById(R.id.btn_rtp_traverse).performClick();
            ((VEditText) dialog().findViewById(R.id.txtTraverseTH)).setValueAsDouble(1.5);
            ShadowAlertDialog.reset();
            // From the origin to (0,30) the bearing is 0, so the instrument shows Hz 0 - 335, that
            // is 25.
            aim(tp, 0, 0, 0, 30, 0);
            screen.fire_laser(null);
            WlanRun.await("traverse finish", () -> finishDialog() != null);
            // The back-sight bearing from (0,30) to the origin is 180, so zeroing at Hz 37 gives a
            // reference of 180 - 37 = 143.
            zeroAndOk(screen, tp, 37);
            assertEquals(2, Globals.cFile.CP1);
            assertEquals(143, (Globals.cFile.RefTpBaseAngle + 360) % 360, 1e-3);   // back-sight 180 - 37
            // Using the new reference, (20,20) has a bearing of 116.57, so Hz = 116.57 - 143, that
            // is 333.57.
            aim(tp, 0, 30, 20, 20, 0);
            fire(screen);
            // the instrument was knocked: recover the angle (long press), back-sight now Hz 50
            screen.findViewById(R.id.btn_rtp_traverse).performLongClick();
            zeroAndOk(screen, tp, 50);
            assertEquals(130, Globals.cFile.RefTpBaseAngle % 360, 1e-3);
            aim(tp, 0, 30, 10, 20, 0);
            fire(screen);
            // (10,20) only comes out right if the recovered reference of 130 is the one in use.
            assertEquals(10, Globals.records.LastRecord().X, 1e-3);
            assertEquals(20, Globals.records.LastRecord().Y, 1e-3);
            screen.findViewById(R.id.btn_rtp_pile).performClick();
            aim(tp, 0, 30, 15, 15, 3);
            fire(screen);

            screen.findViewById(R.id.btn_rtp_pointcheck).performClick();
            ((TextView) dialog().findViewById(R.id.txtPointNumber)).setText("2");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The check will become point 8: points 1 to 7 are the origin, two corners, CP 2, two
            // corners and the apex.
            assertEquals("Point 8  Checkpoint", text(screen, R.id.rtp_point_label));
            aim(tp, 0, 30, 10.03, 9.96, 0);
            fire(screen);
            // The differences are the compared point minus the check shot: dx = 10 - 10.03 = -0.03
            // and dy = 10 - 9.96 = 0.04, with a distance of 0.05.
            assertShows(dialog(), CHECKPOINT, 2, 8, -0.03, 0.04, 0, 0.05);
            // Next, the open traverse compares CP 2 at (0,30) with the typed 0, 29.9, 0. That
            // gives dY = 0.1 and a mistie of 0.1 over the 30 leg from point 1.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // open traverse: CP 2 (point 4) against a known position 0, 29.9, 0
            assertShows(closure(screen, R.id.mnu_closure_open_traverse, 1, 4, 0, 29.9, 0), CLOSURE,
                    1, 4, 0, 0.1, 0, 0.1, 30);

            calcMenu(screen, R.id.mnu_calc_volume);
            // 100 by hand; the 50 x 50 grid gives 99.96 (devices-storage.md section 6)
            assertEquals("Volume = 99.96 m3", text(calculate(follow(ActivityVolumeSetup.class)), R.id.lblVolumeResult));
        } finally {
            // The WLAN link is shut down if it started, and Globals.truPointWLAN is cleared, so
            // the next test does not find this connection.
            if (Globals.truPointWLAN != null && Globals.truPointWLAN.mSensor != null) Globals.truPointWLAN.WLAN_Shutdown();
            Globals.truPointWLAN = null;
            tp.close();
        }
    }

    // ---- set-up, from Saved Surveys: notes, projected base, material, volume above ----

    @Test
    public void volumeSetup_projectedBaseMaterialAndVolumeAbove() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            newFile("pileE5", TP200X_TA, R.id.spinner_bluetooth_angle_survey_type, 1, true, 1.5, 1.5);
            follow(RAE_origin.class).start(null);
            RAE_volume screen = follow(RAE_volume.class);
            laser.awaitConnected();
            // Three corners are shot at height 0; the fourth is shot as a projected base.
            for (int i = 0; i < 3; i++) shoot(laser, shot(SQUARE[i][0], SQUARE[i][1], 0));
            // the fourth corner is against a wall 3 up: its base is projected from the nearest base shot
            screen.findViewById(R.id.btn_rae_projectedbase).performClick();
            shoot(laser, shot(10, 20, 3));
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));

            // AppHost.start() runs again before reopening, so the set-up works on the survey as
            // loaded through Saved Surveys.
            AppHost.start();
            calcMenu(openSaved("pileE5", RAE_volume.class), R.id.mnu_calc_volume);
            ActivityVolumeSetup setup = follow(ActivityVolumeSetup.class);
            // The reopened set-up picks the survey's projected-base shot again.
            assertEquals("Projected Base", ((Spinner) setup.findViewById(R.id.spinnerProjectedBase)).getSelectedItem());
            // by hand: four faces of 25 m2 with mean heights 1, 1, 2, 2 = 150; the grid gives 146.94
            ActivityVolumeResult result = calculate(setup);
            assertEquals("Volume = 146.94 m3", text(result, R.id.lblVolumeResult));

            // a material added from the set-up screen, then picked
            result.close_volume_result(null);
            setup = follow(ActivityVolumeSetup.class);
            // The material is named, given density 1600, and set to units entry 1, which the
            // set-up later shows as kg/m3.
            setup.show_materials(null);
            DialogMaterials materials = follow(DialogMaterials.class);
            ((TextView) materials.findViewById(R.id.txtMaterialName)).setText("Gravel");
            ((TextView) materials.findViewById(R.id.txtMaterialDensity)).setText("1600");
            ((Spinner) materials.findViewById(R.id.spinnerDensityUnits)).setSelection(1);
            materials.add_density(null);
            // A fresh set-up is built so that it reads the material list that now includes Gravel;
            // entry 1 is then picked.
            setup = Robolectric.buildActivity(ActivityVolumeSetup.class).setup().get();   // back
            ((Spinner) setup.findViewById(R.id.spinnerMaterialType)).setSelection(1);
            idle();
            assertEquals("kg/m3", text(setup, R.id.lblDensityUnits));
            // 146.944 x 1600 = 235110 kg, shown as tonnes to two decimals, with the material name
            // added.
            result = calculate(setup);
            // 146.944 m3 x 1600 kg/m3 = 235 111 kg = 235.11 t
            assertEquals("Volume = 146.94 m3\r\nWeight = 235.11 tons (Gravel)", text(result, R.id.lblVolumeResult));

            // volume above 2.4 (typed) with a typed density of 2 kg/m3: the top of the pile only (5.87)
            result.close_volume_result(null);
            setup = follow(ActivityVolumeSetup.class);
            ((CheckBox) setup.findViewById(R.id.chkVA)).setChecked(true);
            ((TextView) setup.findViewById(R.id.txtVolumeAbove)).setText("2.4");
            ((TextView) setup.findViewById(R.id.txtMaterialDensity)).setText("2");
            // With a volume-above height of 2.4 and a typed density of 2, Weight must be Volume x
            // 2 and be shown in kg.
            calculate(setup);
            assertTrue(lastResult(), lastResult().startsWith("Volume above 2.40 Meters~Volume = "));
            assertTrue(lastResult(), lastResult().endsWith(" kg"));
            assertEquals(Globals.cFile.Volume * 2, Globals.cFile.Weight, 1e-9);
            // by hand: 0.2 + 0.2 over the south and east faces, 2.8 + 2.8 over the two faces to the wall
            assertEquals(6.0, Globals.cFile.Volume, 0.2);
        } finally {
            laser.close();
        }
    }

    // ---- fewer than three base shots ----

    @Test
    public void volumeSetup_fewerThanThreeBaseShotsGivesItsMessage() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            newFile("pileE5b", TP200X_TA, R.id.spinner_bluetooth_angle_survey_type, 1, true, 1.5, 1.5);
            follow(RAE_origin.class).start(null);
            RAE_volume screen = follow(RAE_volume.class);
            laser.awaitConnected();
            // two base shots on one corner: one base point (the set-up counts points, not shots)
            shoot(laser, shot(10, 10, 0));
            shoot(laser, shot(10, 10, 0));
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));
            // This second pile shot at (12,12,1) leaves two pile points but still only one
            // distinct base point.
            shoot(laser, shot(12, 12, 1));

            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeSetup setup = follow(ActivityVolumeSetup.class);
            // calculate() is called directly rather than through the calculate helper, because no
            // result screen should start.
            setup.calculate(setup.findViewById(R.id.pb));
            LaserHost.until(() -> setup.findViewById(R.id.calc_error).getVisibility() == View.VISIBLE);
            assertEquals("At least 3 base shots are needed.", text(dialog(), R.id.txtConfirmPrompt));
            assertTrue(dialog().isShowing());
            // No activity was started, so the refusal never reaches the result screen.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            laser.close();
        }
    }

    // ---- volume above picked from the point table ----

    @Test
    public void volumeAbove_pickedFromThePointTable() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            RAE_volume screen = squareAE("pileE6", laser);
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));
            shoot(laser, shot(12.5, 15, 1.5));       // on the west face, half way up
            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeSetup setup = follow(ActivityVolumeSetup.class);
            setup.show_data_table(null);
            ActivityVolumeDataTable table = follow(ActivityVolumeDataTable.class);
            // Child 6 is the seventh row, point 7: after the origin (1), four corners (2 to 5) and
            // the apex (6).
            TableRow row = (TableRow) ((TableLayout) table.findViewById(R.id.volume_datatable_table)).getChildAt(6);
            assertEquals("7", ((TextView) row.getChildAt(0)).getText().toString().trim());
            assertEquals("1.50", ((TextView) row.getChildAt(3)).getText());
            // A tap on the Z cell picks its 1.50 as the height, and set_volume_above() goes back
            // to the set-up with that height.
            row.getChildAt(3).performClick();
            table.set_volume_above(null);

            setup = follow(ActivityVolumeSetup.class);
            assertTrue(((CheckBox) setup.findViewById(R.id.chkVA)).isChecked());
            // The set-up opens with volume-above ticked and the picked 1.5 filled in.
            assertEquals(1.5, ((VEditText) setup.findViewById(R.id.txtVolumeAbove)).getValueAsDouble(), 1e-9);
            calculate(setup);
            // by hand: the top of the pyramid, 5 x 5 x 1.5 / 3 = 12.5
            assertEquals(12.5, Globals.cFile.Volume, 0.3);
            assertTrue(lastResult(), lastResult().startsWith("Volume above 1.50 Meters~Volume = "));
        } finally {
            laser.close();
        }
    }

    // ---- the result's 2D and 3D views, contours, triangles, rotation ----

    /** Draws a view at 400 x 400 on a recording canvas. */
    static ShadowLegacyCanvas draw(View v) {
        // The view is measured and laid out at exactly 400 x 400 before drawing, so all
        // coordinates fall within that square.
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        // The canvas's shadow keeps a history of every line and rectangle drawn, which lines() and
        // rects() count.
        return (ShadowLegacyCanvas) org.robolectric.shadow.api.Shadow.extract(canvas);
    }

    /**
     * The contour colour that lines() is matched against.
     */
    static final int CONTOUR = 0xff228b22;

    static int lines(ShadowLegacyCanvas c, int color, boolean withPoints) {
        int n = 0;
        for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent e = c.getDrawnLine(i);
            // A line whose start equals its end is a drawn point. It counts only when withPoints
            // is true.
            boolean point = e.startX == e.stopX && e.startY == e.stopY;
            if (e.paint.getColor() == color && (withPoints || !point)) n++;
        }
        return n;
    }

    static int rects(ShadowLegacyCanvas c, int color) {
        int n = 0;
        // Counts drawn rectangles whose paint has exactly the given colour.
        for (int i = 0; i < c.getRectPaintHistoryCount(); i++) if (c.getDrawnRect(i).paint.getColor() == color) n++;
        return n;
    }

    static void hold(View button, int steps) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The button is held for 10 + 125 x (steps - 1) ms of main-looper time, so 30 steps is
        // 3635 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 + 125L * (steps - 1)));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void volumeResult_2dAnd3dViewsContoursAndRotation() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            // The origin is (500,1000), so every point sits around (510..520, 1010..1020), and the
            // plots must still fit the view.
            RAE_volume screen = squareAE("pileE7", laser, 500, 1000);
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));
            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeResult result = calculate(follow(ActivityVolumeSetup.class));

            // 2D: the four faces' edges, five contour levels (0, 0.6 ... 2.4, 3.0) in green
            ShadowLegacyCanvas c2 = draw(result.findViewById(R.id.volume_map_view));
            // Four faces give 8 edges: the four base sides and the four ridges to the apex.
            assertEquals(8, lines(c2, Color.BLACK, false));
            assertTrue(lines(c2, CONTOUR, true) >= 16);

            ((CheckBox) result.findViewById(R.id.chk3d)).setChecked(true);
            assertEquals(View.VISIBLE, result.findViewById(R.id.volume_3d_view).getVisibility());
            Volume3dView view3d = result.findViewById(R.id.volume3dView);
            double top = 0;
            for (Record r : view3d.contourRecords) top = Math.max(top, r.Z);
            assertEquals(3, top, 0.01);                          // the contours climb to the apex
            ShadowLegacyCanvas c3 = draw(view3d);
            // every base point red, every base and pile point black (the apex too), all in view
            assertEquals(4, rects(c3, Color.RED));
            assertEquals(5, rects(c3, Color.BLACK) - 1);         // less the frame
            // Every rectangle from the third one on must lie inside the 400 x 400 view.
            for (int i = 2; i < c3.getRectPaintHistoryCount(); i++) {
                ShadowCanvas.RectPaintHistoryEvent e = c3.getDrawnRect(i);
                assertTrue(e.left >= 0 && e.right <= 400 && e.top >= 0 && e.bottom <= 400);
            }
            assertEquals(8, lines(c3, Color.BLACK, false));      // every triangle edge
            assertEquals(12 + 4, lines(c3, 0xff888888, true));   // grid and the four boundary edges
            // Contour records come in pairs, one pair per contour segment drawn.
            assertEquals(view3d.contourRecords.size() / 2, lines(c3, CONTOUR, true));

            ((CheckBox) result.findViewById(R.id.chkTriangles)).setChecked(false);
            ((CheckBox) result.findViewById(R.id.chkContour)).setChecked(false);
            ShadowLegacyCanvas off = draw(view3d);
            // With triangles and contours off, only the 12 grid lines are left; the four boundary
            // edges go too.
            assertEquals(0, lines(off, Color.BLACK, true));
            assertEquals(0, lines(off, CONTOUR, true));
            assertEquals(12, lines(off, 0xff888888, true));

            // rotation: X- held for 30 steps turns the plot, and reset turns it back
            float y0 = off.getDrawnLine(0).startY;
            // 30 steps of X- must move the first line drawn, which is the first grid line.
            hold(result.findViewById(R.id.btn_minus_x), 30);
            assertTrue(draw(view3d).getDrawnLine(0).startY != y0);
            // angleInit() puts the view back at its first angles, so the same line is drawn at its
            // old Y again.
            result.angleInit(null);
            assertEquals(y0, draw(view3d).getDrawnLine(0).startY, 1e-3);

            // X- 12 steps and Z+ 8: the contours turn with the pile and stay on it
            hold(result.findViewById(R.id.btn_minus_x), 12);
            hold(result.findViewById(R.id.btn_plus_z), 8);
            draw(view3d);
            // The sentinels 1e9 and -1e9 make the first record set the box. Index 0, the origin,
            // is skipped, so the box spans only the base and pile points.
            double[] box = {1e9, -1e9, 1e9, -1e9};
            for (Record r : Globals.records.subList(1, Globals.records.size())) {
                box = new double[] {Math.min(box[0], r.X2D), Math.max(box[1], r.X2D), Math.min(box[2], r.Y2D), Math.max(box[3], r.Y2D)};
            }
            for (Record r : view3d.contourRecords) {
                assertTrue(r.X2D >= box[0] - 1 && r.X2D <= box[1] + 1 && r.Y2D >= box[2] - 1 && r.Y2D <= box[3] + 1);
            }
        } finally {
            laser.close();
        }
    }

    /** A flat pile (every point at one height): the result screen opens. */
    @Test
    public void volumeResult_flatPileOpens() throws Exception {
        try {
            // BtSurvey writes the survey from a header and six point rows and opens it from Saved
            // Surveys as RAZ_volume.
            RAZ_volume screen = BtSurvey.openSaved("TP360B 000123", RAZ_volume.class, "flatE7",
                    BtSurvey.header("stVolumeAZ", "TruPulse 360B", true, false, false, 1, 0, 1, 6, "Fore"),
                    BtSurvey.point(1, 1, 0, 0, 0, "Origin"), BtSurvey.point(2, 0, 1, 10, 10, "Base"),
                    BtSurvey.point(3, 0, 1, 20, 10, "Base"), BtSurvey.point(4, 0, 1, 20, 20, "Base"),
                    BtSurvey.point(5, 0, 1, 10, 20, "Base"), BtSurvey.point(6, 0, 1, 15, 15, "Pile"));
            calcMenu(screen, R.id.mnu_calc_volume);
            ActivityVolumeResult result = calculate(follow(ActivityVolumeSetup.class));
            // With every point at one height the volume is 0, and the result screen must still
            // show its map.
            assertEquals(0, Globals.cFile.Volume, 1e-9);
            assertEquals(View.VISIBLE, result.findViewById(R.id.volume_map_view).getVisibility());
        } finally {
            BtSurvey.laser.close();
        }
    }

    // ---- the PDF volume report ----

    @Test
    public void volumeReport_pdfBesideTheSurveyWithFiguresPictureAndTable() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP200X 000123");
        try {
            RAE_volume screen = squareAE("pileE8", laser);
            screen.findViewById(R.id.btn_rae_pile).performClick();
            shoot(laser, shot(15, 15, 3));
            // a photo of the pile, taken with the camera app
            screen.take_picture(null);
            DialogCamera camera = follow(DialogCamera.class);
            Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB),
                    "jpg", new File(photo.getPath()));
            shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();      // no other picture
            follow(RAE_volume.class);
            Thread.setDefaultUncaughtExceptionHandler(null);                        // set by DialogCamera

            calcMenu(screen, R.id.mnu_calc_volume);
            calculate(follow(ActivityVolumeSetup.class)).showVolumePDFsetup(null);
            ActivityVolumeReport report = follow(ActivityVolumeReport.class);
            // The report name defaults to the survey name followed by _Volume.
            assertEquals("pileE8_Volume", text(report, R.id.txtReportFileName));
            assertEquals(new File(photo.getPath()).getName(), text(report, R.id.txtPictureName));
            ((CheckBox) report.findViewById(R.id.chkReportTitle)).setChecked(true);
            ((TextView) report.findViewById(R.id.txtReportTitle)).setText("Stockpile North");
            ((CheckBox) report.findViewById(R.id.chkCompany)).setChecked(true);
            ((TextView) report.findViewById(R.id.txtCompany)).setText("Quarry Co");
            ((CheckBox) report.findViewById(R.id.chkLocation)).setChecked(true);
            ((TextView) report.findViewById(R.id.txtLocation)).setText("Pit 3");
            ((CheckBox) report.findViewById(R.id.chkPicture)).setChecked(true);
            ((CheckBox) report.findViewById(R.id.chkPointTable)).setChecked(true);
            report.save_report(report.findViewById(R.id.btnSave));
            // The report is written off the main thread; the progress bar is hidden once it has
            // finished.
            LaserHost.until(() -> report.findViewById(R.id.pb).getVisibility() == View.INVISIBLE);

            // The PDF goes into the survey's own folder under MapSmartDirString.
            File pdf = new File(Globals.MapSmartDirString + "pileE8" + File.separator + "pileE8_Volume.pdf");
            // The PDF is opened with PDFBox and its text extracted; try-with-resources closes the
            // document.
            try (PDDocument doc = PDDocument.load(pdf)) {
                String text = new PDFTextStripper().getText(doc);
                for (String s : new String[]{"Stockpile North", "Company: Quarry Co", "Location: Pit 3", "File name: pileE8",
                        "Volume: 99.90 m3", "Survey method: Volume with Angle", "Units: Meters",
                        "6 15.00 15.00 3.00 Pile", "2 10.00 10.00 0.00 Base"}) {
                    assertTrue(s + " in\n" + text, text.contains(s));
                }
                assertEquals(2, doc.getNumberOfPages());                               // summary, point table
                int images = 0;
                // Counts the image XObjects on the first page: the photo and the two plots.
                for (COSName n : doc.getPage(0).getResources().getXObjectNames()) images++;
                assertEquals(3, images);                                               // photo, two plots
            }

            // save and e-mail: the name exists, so it asks first
            ShadowAlertDialog.reset();
            report.save_report(report.findViewById(R.id.btnSaveAndEmail));
            assertEquals("Overwrite file\r\npileE8_Volume.pdf?", text(dialog(), R.id.txtConfirmPrompt));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After the overwrite is confirmed and the file is written, a chooser carrying an
            // ACTION_SEND intent with the PDF as its stream is started.
            LaserHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("Quarry Co", Globals.VolumeReportCompanyName);            // remembered

            // a folder stands where the report goes: the failure is told
            new File(Globals.MapSmartDirString + "pileE8" + File.separator + "blocked.pdf").mkdirs();
            ((TextView) report.findViewById(R.id.txtReportFileName)).setText("blocked");
            ShadowToast.reset();
            report.save_report(report.findViewById(R.id.btnSave));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            LaserHost.until(() -> report.findViewById(R.id.pb).getVisibility() == View.INVISIBLE);
            assertEquals(report.getString(R.string.ERR_REPORTWRITINGFAILURE), ShadowToast.getTextOfLatestToast());

            // the viewer address, and no viewer opens a PDF: the app says so
            Globals.ReportEmail = "viewer@mail.example";
            // A viewer is registered only for a bare ACTION_VIEW intent. With
            // checkActivities(true), starting an intent that resolves to no activity fails, so the
            // app shows ERR_PDFVIEWERFAILURE.
            ResolveInfo viewer = new ResolveInfo();
            viewer.activityInfo = new ActivityInfo();
            viewer.activityInfo.packageName = "viewer";
            viewer.activityInfo.name = "Viewer";
            shadowOf(report.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), viewer);
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ((TextView) report.findViewById(R.id.txtReportFileName)).setText("viewed");
            report.save_report(report.findViewById(R.id.btnSave));
            LaserHost.until(() -> report.findViewById(R.id.pb).getVisibility() == View.INVISIBLE);
            assertTrue(ShadowToast.showedToast(report.getString(R.string.ERR_PDFVIEWERFAILURE)));
        } finally {
            laser.close();
        }
    }

    // ---- a volume point and a series edited from point detail, and one deleted ----

    static View detailButton(DialogPointDetail detail, int id) {
        // Looks through the detail screen's fragments for its description page and finds the
        // button in that page's view. It fails if the page is not there.
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogPointDetailDesc) return f.getView().findViewById(id);
        }
        throw new AssertionError("no description page");
    }

    @Test
    public void pointDetail_editVolumePointAndSeriesAndDelete() throws Exception {
        AppHost.start();
        LaserHost laser = new LaserHost("TP360B 000123");
        try {
            newFile("pilePD", TP360B, R.id.spinner_bluetooth_compass_survey_type, 3, true, 1.5, 1.5);
            follow(RAZ_origin.class).start(null);
            RAZ_volume screen = follow(RAZ_volume.class);
            laser.awaitConnected();
            for (double[] p : SQUARE) shoot(laser, shot(p[0], p[1], p[2]));
            screen.findViewById(R.id.btn_raz_pile).performClick();
            shoot(laser, shot(15, 15, 3));

            shadowOf(screen).clickMenuItem(R.id.action_point_detail);
            // The detail screen opens at the last point, the apex, point 6.
            DialogPointDetail detail = follow(DialogPointDetail.class);          // at the last point, the apex
            detailButton(detail, R.id.btn_pd_desc_edit).performClick();
            DialogEditPointVolume edit = follow(DialogEditPointVolume.class);
            assertEquals("Point: 6", text(edit, R.id.lblPointNumber));
            assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_volume_type_row).getVisibility());
            ((VEditText) edit.findViewById(R.id.txtTargetHT)).setValueAsDouble(2.5);
            edit.btn_submit_click(null);
            // The survey line then carries the heights 1.50 and 2.50 in the form the next
            // assertion looks for.
            assertEquals(2, Globals.records.get(5).Z, 0.01);                    // 0 + 3 + 1.5 - 2.5
            assertTrue(surveyFile("pilePD").contains("\\S\\1.50\\S\\2.50|"));

            detail = follow(DialogPointDetail.class);
            // Both the index and the record are set, so the detail screen works on point 5, the
            // corner (10,20).
            Globals.PDRecIdx = 4;
            Globals.record = Globals.records.get(4);
            detailButton(detail, R.id.btn_pd_desc_edit).performClick();
            edit = follow(DialogEditPointVolume.class);
            edit.feature_select(edit.findViewById(R.id.btn_volume_projectedbase));
            edit.btn_submit_click(null);
            assertEquals("Projected Base", Globals.records.get(4).Note);

            detail = follow(DialogPointDetail.class);
            // Setting TH 1.0 for points 2 to 6 raises each Z by IH - TH. For a corner that is 0 +
            // 1.5 - 1.0 = 0.5, and for the apex, whose TH was 2.5, it is 3 + 1.5 - 1.0 = 3.5.
            detailButton(detail, R.id.btn_pd_desc_edit_point_series).performClick();
            Dialog_Edit_Pt_Series_Volume series = follow(Dialog_Edit_Pt_Series_Volume.class);
            ((TextView) series.findViewById(R.id.edit_ps_start)).setText("2");
            ((TextView) series.findViewById(R.id.edit_ps_end)).setText("6");
            ((CheckBox) series.findViewById(R.id.chkTH)).setChecked(true);
            ((VEditText) series.findViewById(R.id.edit_ps_targetht)).setValueAsDouble(1.0);
            series.btn_submit_click(null);
            assertEquals("Confirm change to TH for points 2 to 6?", text(dialog(), R.id.txtConfirmPrompt));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(0.5, Globals.records.get(1).Z, 0.01);
            assertEquals(3.5, Globals.records.get(5).Z, 0.01);

            detail = follow(DialogPointDetail.class);
            Globals.PDRecIdx = 5;
            Globals.record = Globals.records.get(5);
            // Deleting point 6, the apex, leaves five records, and the saved file no longer has a
            // Pile line.
            detailButton(detail, R.id.btn_pd_desc_delete).performClick();
            assertEquals("Delete point 6?", text(dialog(), R.id.txtConfirmPrompt));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(5, Globals.records.size());
            assertTrue(!surveyFile("pilePD").contains("|Pile"));
        } finally {
            laser.close();
        }
    }
}
