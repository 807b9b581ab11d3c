/*
 * Exercises the measuring jobs of RTP_shotscreen with standIn answering over WlanRun. shotScreen
 * builds every survey the same way, so the worked numbers all start from origin (100, 200, 50) and
 * a base angle of 15. With that start, azimuth = Hz + 15, and a shot of slope distance S at zenith
 * V adds HD = S sin V, times sin azimuth to X and times cos azimuth to Y. It adds S cos V + IH -
 * TH to Z. Dialogs are reached with SetupHost.dialog and answered through their buttons. Results
 * come from Globals.records, Globals.cFile, dialog text and the survey file, which holds a header
 * line followed by one line for each point.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Attribute;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Measuring jobs on the RTP shot screen with the stand-in as the instrument. The survey: origin
 * (100, 200, 50), reference azimuth 45 sighted at Hz 30 (base angle 15), IH 1.5, TH 1.6, metres.
 */
@RunWith(RobolectricTestRunner.class)
public class RTP_shotscreenTest {

    /**
     * Set by shotScreen; tearDown hands it back to WlanRun.stop even when a test fails partway
     * through.
     */
    private StandInInstrument standIn;

    @After
    public void tearDown() {
        WlanRun.stop(standIn);
    }

    /**
     * The name is both the survey's name and the stem of its file, which surveyFile rebuilds.
     */
    private RTP_shotscreen shotScreen(String name) throws Exception {
        standIn = WlanRun.start();
        RTP_origin origin = WlanRun.newSurvey(RTP_origin.class, name, false, true, false, false, 1.5, 1.6);
        WlanRun.connect(origin, standIn);
        ((EditText) origin.findViewById(R.id.txtX)).setText("100");
        ((EditText) origin.findViewById(R.id.txtTargetHT)).setText("200");
        ((EditText) origin.findViewById(R.id.txtZ)).setText("50");
        ((EditText) origin.findViewById(R.id.txtRefAZ)).setText("45");
        // The reference azimuth 45 read at Hz 30 sets the base angle to 45 - 30 = 15.
        standIn.aim(30, 90, 0);
        WlanRun.click(origin, R.id.btn_rtp_fire);
        // Next shows only after the zeroing angle has come back, so pressing it earlier would not
        // leave the origin screen.
        WlanRun.await("angle zeroed", () -> origin.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        WlanRun.click(origin, R.id.btnNext);
        return follow(RTP_shotscreen.class);
    }

    private static File surveyFile(String name) {
        return new File(Globals.MapSmartDataDirString, name + Globals.FileSuffix4d);
    }

    /** Fires, waits for the point, classifies it on DialogClassify; returns the shot screen it goes back to. */
    private static RTP_shotscreen shootAndClassify(RTP_shotscreen screen) {
        // The count is taken before firing, so the wait ends on exactly one new record.
        int before = Globals.records.size();
        WlanRun.click(screen, R.id.btn_rtp_fire);
        WlanRun.await("point", () -> Globals.records.size() == before + 1);
        DialogClassify classify = follow(DialogClassify.class);
        classify.btn_submit_click(null);
        // The classify dialog starts a new shot screen, so callers must keep the returned screen
        // rather than the one they passed in.
        return follow(RTP_shotscreen.class);
    }

    /** Fires from a dialog of the shot screen and waits for its OK, shown once the instrument answered. */
    private static void fireAndAwaitOk(AlertDialog d) {
        idle(); // the dialog shows: OK hidden until the angle comes
        // OK starts hidden, so its later showing can only come from the instrument's answer.
        assertEquals(View.INVISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        d.findViewById(R.id.btn_rtp_fire).performClick();
        WlanRun.await("OK shown", () -> d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        WlanRun.idleFor(1500); // the user reads "angle zeroed" (the fire icon comes back after 1.2 s)
    }

    private static Record last() {
        // The point added most recently; this throws when there are no records.
        return Globals.records.get(Globals.records.size() - 1);
    }

    private static void assertXYZ(Record r, double x, double y, double z) {
        assertEquals(x, r.X, 1e-3);
        assertEquals(y, r.Y, 1e-3);
        assertEquals(z, r.Z, 1e-3);
    }

    /** Picks an item of the shot screen's calculation menu. */
    private static void calcMenu(RTP_shotscreen screen, int item) {
        // A new ImageView serves only as the popup's anchor. The shadow keeps the latest popup, so
        // its listener can be called with the item just as a tap would call it.
        screen.show_calc_menu(new android.widget.ImageView(screen));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem mi = menu.getMenu().findItem(item);
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(mi);
        // Idling lets the activity started by the menu item come up so that the caller can follow
        // it.
        idle();
    }

    @Test
    public void polarShotAndInstrumentPictureBecomePoints() throws Exception {
        RTP_shotscreen screen = shotScreen("c2");
        // Hz 60, zenith 80, 20 m: azimuth 75, INC 10, HD 19.6962
        standIn.aim(60, 80, 20);
        // X = 100 + 19.6962 sin 75 = 119.0250 and Y = 200 + 19.6962 cos 75 = 205.0977.
        screen = shootAndClassify(screen);

        Record p = Globals.records.get(1);
        assertEquals(119.0250, p.X, 1e-3);
        assertEquals(205.0977, p.Y, 1e-3);
        assertEquals(53.3730, p.Z, 1e-3); // 50 + 20 sin 10 + 1.5 - 1.6
        List<String> lines = Files.readAllLines(surveyFile("c2").toPath());
        assertEquals(1 + 2, lines.size()); // header, origin, point 2

        // the user presses the instrument's own key: the point comes with the camera picture
        ((CheckBox) screen.findViewById(R.id.chkAuto)).setChecked(true);
        standIn.aim(300, 95, 15); // azimuth 315, INC -5
        // With chkAuto checked, the key press on the instrument alone produces the point; nothing
        // is fired from the screen.
        standIn.measureOnKeyWithImage();
        WlanRun.await("picture point", () -> Globals.records.size() == 3);
        Record q = Globals.records.get(2);
        // HD = 15 sin 95 = 14.9429 along azimuth 315: X = 100 - 10.5662 and Y = 200 + 10.5662. Z =
        // 50 - 1.3073 + 1.5 - 1.6.
        assertEquals(89.4338, q.X, 1e-3);
        assertEquals(210.5662, q.Y, 1e-3);
        assertEquals(48.5927, q.Z, 1e-3);
        assertEquals(1 + 3, Files.readAllLines(surveyFile("c2").toPath()).size());
        // The picture sits in a folder named after the survey and is named from the survey, point
        // 3 and 1.
        File picture = new File(Globals.MapSmartDirString + "c2" + File.separator + "c2_point_3_1.jpg");
        assertTrue(picture.exists());
        byte[] saved = Files.readAllBytes(picture.toPath());
        assertEquals((byte) 0xFF, saved[0]); // a JPEG
        assertEquals((byte) 0xD8, saved[1]);
    }

    @Test
    public void traverseToANewControlPoint() throws Exception {
        RTP_shotscreen screen = shotScreen("rtp5");
        // the prism at azimuth 75, 30 m level (TH 1.5); set up on it with IH 1.4 and back-sight
        // the origin (azimuth 255) at Hz 200
        traverse(screen, 60, 30, 1.5, 1.4, 200);

        Record cp = last();
        assertEquals(2, cp.CpNum);
        // The new station becomes CP1, so later shots are taken from it.
        assertEquals(2, Globals.cFile.CP1);
        // 30 sin 75 = 28.9778 and 30 cos 75 = 7.7646; Z stays 50 because TH 1.5 equals the
        // origin's IH of 1.5.
        assertXYZ(cp, 128.9778, 207.7646, 50.0);
        // from the new station: Hz 100 is azimuth 155 (base 255 - 200 = 55)
        standIn.aim(100, 90, 10);
        shootAndClassify(screen);
        // From CP2: 10 sin 155 = 4.2262 and 10 cos 155 = -9.0631.
        assertXYZ(last(), 133.2040, 198.7015, 49.8); // 50 + 1.4 - 1.6
    }

    @Test
    public void recoverTheReferenceAngle() throws Exception {
        RTP_shotscreen screen = shotScreen("rtp6");
        // the tripod was knocked: the reference direction (azimuth 45) now reads Hz 100
        screen.findViewById(R.id.btn_rtp_traverse).performLongClick();
        AlertDialog recover = dialog();
        standIn.aim(100, 90, 0);
        fireAndAwaitOk(recover);
        recover.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-55.0, Globals.cFile.RefTpBaseAngle, 1e-4); // 45 - 100
        standIn.aim(130, 90, 10); // azimuth 75
        shootAndClassify(screen);
        // 10 sin 75 = 9.6593, 10 cos 75 = 2.5882, and Z = 50 + 1.5 - 1.6.
        assertXYZ(last(), 109.6593, 202.5882, 49.9);
    }

    @Test
    public void occupyAnExistingPoint() throws Exception {
        RTP_shotscreen screen = shotScreen("rtp7");
        standIn.aim(60, 90, 20); // point 2: azimuth 75, 20 m level
        screen = shootAndClassify(screen);
        // 20 sin 75 = 19.3185 and 20 cos 75 = 5.1764.
        assertXYZ(last(), 119.3185, 205.1764, 49.9);

        screen.rtp_new_cp1(null);
        AlertDialog prompt = dialog();
        // The prompt proposes the last point, point 2, so accepting it as is occupies that point.
        assertEquals("2", ((EditText) prompt.findViewById(R.id.txtPointNumber)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog level = dialog();
        standIn.aim(10, 90, 0); // on point 2, back-sight the origin (azimuth 255) at Hz 10
        fireAndAwaitOk(level);
        level.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, Globals.cFile.CP1);
        // From point 2, the origin lies along 75 + 180 = 255, and 255 - 10 = 245. Adding 360 and
        // taking the remainder accepts the angle stored as either 245 or -115.
        assertEquals(245.0, (Globals.cFile.RefTpBaseAngle + 360) % 360, 1e-4);
        standIn.aim(20, 90, 10); // azimuth 265
        shootAndClassify(screen);
        // 10 sin 265 = -9.9619 and 10 cos 265 = -0.8716. Z = 49.9 for point 2, plus 1.5, minus
        // 1.6.
        assertXYZ(last(), 109.3566, 204.3048, 49.8);
    }

    @Test
    public void angleOnlyWithATypedDistance() throws Exception {
        RTP_shotscreen screen = shotScreen("rtp8");
        screen.enter_manual_hd(null);
        AlertDialog hd = dialog();
        standIn.aim(45, 70, 99); // angle only: the distance and the slope are not taken
        hd.findViewById(R.id.btn_rtp_fire).performClick();
        // The wait ends when the Hz reading of 45 appears; the distance of 99 never reaches the
        // dialog.
        WlanRun.await("angle", () -> ((EditText) hd.findViewById(R.id.txtANG)).getText().toString().equals("45"));
        // "ma" is the angle-only command, where "mp" would be a polar one, as the objectHeight
        // sequence below also shows.
        assertEquals("ma", standIn.commands().get(standIn.commands().size() - 1));
        ((EditText) hd.findViewById(R.id.txtHD)).setText("12");
        int before = Globals.records.size();
        hd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WlanRun.await("point", () -> Globals.records.size() == before + 1);
        assertXYZ(last(), 110.3923, 206.0, 49.9); // azimuth 60, HD 12, level
    }

    @Test
    public void laserPointerOnAndOff() throws Exception {
        RTP_shotscreen screen = shotScreen("laser");
        screen.laser_pointer_on(null);
        // laserMode becomes 'C' when the pointer is switched on and 'O' when it is switched off.
        WlanRun.await("laser on", () -> standIn.laserMode == 'C');
        screen.laser_pointer_off(null);
        WlanRun.await("laser off", () -> standIn.laserMode == 'O');
    }

    @Test
    public void objectHeight() throws Exception {
        RTP_shotscreen screen = shotScreen("c19");
        calcMenu(screen, R.id.mnu_calc_height);
        DialogHeightRTP height = follow(DialogHeightRTP.class);
        standIn.aim(0, 90, 20); // the object, 20 m level (polar)
        WlanRun.click(height, R.id.btn_fire);
        // The cancel icon showing marks the first, polar shot as taken.
        WlanRun.await("object", () -> height.findViewById(R.id.ivCancel).getVisibility() == View.VISIBLE);
        standIn.aim(0, 100, 0); // its base, 10 degrees down (angle)
        WlanRun.click(height, R.id.btn_fire);
        // The base result shows -10, the base's 10 degrees down.
        WlanRun.await("base", () -> ((android.widget.TextView) height.findViewById(R.id.lblResult)).getText().toString().contains("-10"));
        standIn.aim(0, 60, 0); // its top, 30 degrees up
        WlanRun.click(height, R.id.btn_fire);
        WlanRun.await("height", () -> height.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        // Counting from the last "mp", the screen sent exactly one polar measurement and then two
        // angle-only ones.
        assertEquals(java.util.Arrays.asList("mp", "ma", "ma"), after(standIn.commands(), "mp"));

        height.save_attribute(null); // on point 1 (the last point)
        Attribute a = Globals.records.get(0).Attributes.get(0);
        // 20 tan 30 = 11.5470 and 20 tan 10 = 3.5265; the sum of 15.0735 is stored as 15.074.
        assertEquals(15.074, a.getDoubleValue(), 1e-9); // 20 tan 30 + 20 tan 10
        assertTrue(Files.readAllLines(surveyFile("c19").toPath()).get(1).contains("15.074"));
    }

    @Test
    public void missingLine() throws Exception {
        RTP_shotscreen screen = shotScreen("c20");
        calcMenu(screen, R.id.mnu_calc_missing_line);
        DialogMissingLineRTP ml = follow(DialogMissingLineRTP.class);
        standIn.aim(0, 90, 10);  // point 1: (0, 10, 0) from the instrument
        WlanRun.click(ml, R.id.btn_fire);
        WlanRun.await("point 1", () -> ((EditText) ml.findViewById(R.id.txt_ML_point1_SD)).getText().length() > 0);
        standIn.aim(90, 80, 10); // point 2: (9.8481, 0, 1.7365)
        WlanRun.click(ml, R.id.btn_fire);
        WlanRun.await("result", () -> ml.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        assertEquals(14.142, num(ml, R.id.txt_ML_result_SD), 0.005); // shown with 2 decimals
        // HD = sqrt(9.8481² + 10²) = 14.035. With the 1.7365 rise, SD = sqrt(200.0) = 14.142, and
        // INC = atan(1.7365 / 14.035) = 7.053.
        assertEquals(14.035, num(ml, R.id.txt_ML_result_HD), 0.005);
        assertEquals(1.736, num(ml, R.id.txt_ML_result_VD), 0.005);
        assertEquals(7.053, num(ml, R.id.txt_ML_result_INC), 0.005);

        ((CheckBox) ml.findViewById(R.id.chk_ML_SD)).setChecked(true);
        ((EditText) ml.findViewById(R.id.txtPointNum)).setText("1");
        // Only SD is checked, and it is saved as an attribute of point 1.
        ml.save_attribute(null);
        assertTrue(Files.readAllLines(surveyFile("c20").toPath()).get(1).contains("14.14"));
    }

    /** Traverses: prism shot (TH), set up on it with IH, back-sight at Hz backHz; the new CP is the last record. */
    private void traverse(RTP_shotscreen screen, double hz, double dist, double th, double ih, double backHz) {
        screen.rtp_traverse_start(null);
        AlertDialog start = dialog();
        ((EditText) start.findViewById(R.id.txtTraverseTH)).setText(String.valueOf(th));
        standIn.aim(hz, 90, dist);
        start.findViewById(R.id.btn_rtp_fire).performClick();
        // The finish dialog replaces the start dialog once the prism shot is in, so the wait ends
        // when a different dialog is shown.
        WlanRun.await("traverse finish", () -> dialog() != start);
        AlertDialog finish = dialog();
        ((EditText) finish.findViewById(R.id.txtTraverseIH)).setText(String.valueOf(ih));
        standIn.aim(backHz, 90, 0);
        fireAndAwaitOk(finish);
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void closedTraverseClosure() throws Exception {
        RTP_shotscreen screen = shotScreen("c18");
        traverse(screen, 60, 30, 1.5, 1.5, 200);    // CP2 at azimuth 75, 30 m; base now 55
        // With base 55, Hz 200 points along 255, straight back toward the origin, so 30.05 m
        // leaves CP3 0.05 m past it.
        traverse(screen, 200, 30.05, 1.5, 1.5, 0);  // back along 255, 5 cm too far: CP3
        screen.closure_closed();
        idle(); // the dialog shows: the tie point goes to the last CP
        AlertDialog pick = dialog(); // take-off CP 1 (first), tie the last CP (3)
        // The defaults are accepted as offered: take off from CP1 and tie to the last CP.
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog result = dialog();
        assertEquals("3", ((android.widget.TextView) result.findViewById(R.id.closure_result_tie)).getText().toString());
        assertEquals(0.05, num(result, R.id.closure_result_mistie), 0.005);
        // 0.05 sin 255 = -0.0483.
        assertEquals(-0.048, num(result, R.id.closure_result_dx), 0.005); // 0.05 sin 255
        assertEquals(60.05, num(result, R.id.closure_result_distance), 0.005);
        String ratio = ((android.widget.TextView) result.findViewById(R.id.closure_result_ratio)).getText().toString();
        // 60.05 / 0.05 = 1201, which may be shown with or without a grouping comma.
        assertTrue(ratio, ratio.startsWith("1:1,201") || ratio.startsWith("1:1201"));
    }

    /** Reshoot, point to point, point to line, area, delete, through the RTP shot screen's own code. */
    @Test
    public void reshootPointToPointPointToLineAreaAndDelete() throws Exception {
        RTP_shotscreen screen = shotScreen("calc");
        standIn.aim(60, 90, 20); // point 2, azimuth 75
        screen = shootAndClassify(screen);
        ((CheckBox) screen.findViewById(R.id.chkAuto)).setChecked(true);
        standIn.aim(150, 90, 20); // point 3, azimuth 165
        WlanRun.click(screen, R.id.btn_rtp_fire);
        WlanRun.await("point 3", () -> Globals.records.size() == 3);

        // The reshoot replaces point 3: 30 sin 165 = 7.7646 and 30 cos 165 = -28.9778.
        screen.reshoot_last_shot(null); // point 3 again, now 30 m
        standIn.aim(150, 90, 30);
        WlanRun.click(screen, R.id.btn_rtp_fire);
        // The record count does not change on a reshoot, so the wait watches the new Y instead.
        WlanRun.await("reshot", () -> Math.abs(last().Y - 171.0222) < 1e-3);
        assertEquals(3, Globals.records.size());
        assertEquals(3, last().PointNumber);
        assertXYZ(last(), 107.7646, 171.0222, 49.9);
        assertTrue(Files.readAllLines(surveyFile("calc").toPath()).get(3).contains("107.76"));

        screen.point_to_point1(null);
        AlertDialog p1 = dialog();
        ((EditText) p1.findViewById(R.id.txtPointNumber)).setText("2");
        p1.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog p2 = dialog();
        ((EditText) p2.findViewById(R.id.txtPointNumber)).setText("3");
        p2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Points 2 and 3 lie 90 degrees apart as seen from the origin, at 20 m and 30 m.
        assertEquals(36.056, num(dialog(), R.id.calc_result_sd), 0.005); // sqrt(20^2 + 30^2)
        // From 2 to 3, dx = -11.5539 and dy = -34.1542, so the azimuth is 180 + 18.69.
        assertEquals(198.690, num(dialog(), R.id.calc_result_angle), 0.005);

        screen.point_to_line1(null); // origin to the line 2-3: 20 x 30 / 36.056
        for (String n : new String[] {"1", "2", "3"}) {
            AlertDialog prompt = dialog();
            ((EditText) prompt.findViewById(R.id.txtPointNumber)).setText(n);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals(16.641, num(dialog(), R.id.calc_result_sd), 0.005);

        screen.area_of_all_points(); // origin, 2, 3: a right triangle 20 x 30
        // The reminder dialog comes first only when Globals.Reminders is on.
        if (Globals.Reminders) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the reminder
        idle();
        String area = ((android.widget.TextView) dialog().findViewById(R.id.lbl_area_result)).getText().toString();
        assertTrue(area, area.contains("300.00"));

        screen.delete_point(null);
        AlertDialog which = dialog();
        ((EditText) which.findViewById(R.id.txtPointNumber)).setText("3");
        which.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second dialog confirms the delete of point 3.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, Globals.records.size());
        assertEquals(1 + 2, Files.readAllLines(surveyFile("calc").toPath()).size());
    }

    private static double num(android.app.Dialog d, int id) {
        // Commas are removed so that grouped numbers such as 1,201 parse; empty text throws.
        return Double.parseDouble(((android.widget.TextView) d.findViewById(id)).getText().toString().replace(",", ""));
    }

    private static double num(android.app.Activity a, int id) {
        return Double.parseDouble(((android.widget.TextView) a.findViewById(id)).getText().toString().replace(",", ""));
    }

    /** The commands from the last one named word on. */
    private static List<String> after(List<String> cmds, String word) {
        // When word is absent, i is -1 and subList throws.
        int i = cmds.lastIndexOf(word);
        List<String> out = new java.util.ArrayList<>();
        for (String c : cmds.subList(i, cmds.size())) {
            // Only measurement commands are kept, so any other command sent in between is left
            // out.
            if (c.equals("mp") || c.equals("ma")) out.add(c);
        }
        return out;
    }
}
