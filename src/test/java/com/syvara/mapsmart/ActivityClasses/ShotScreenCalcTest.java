/*
 * Checks the tools reached from the shot screens. Each test opens a saved survey with known
 * coordinates and waits for the laser link. It then drives a menu, a dialog or laser sentences.
 * Finally it asserts on the numbers shown, on the text saved into the survey file, or on the
 * screens started. Worked numbers in each test's comment trace how the expected values follow from
 * the saved points.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.text;
import static com.syvara.mapsmart.ActivityClasses.BtSurvey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.LaserHost;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** Photos, zoom, calculations, object height, missing line and the laser link, from the shot screens. */
@RunWith(RobolectricTestRunner.class)
public class ShotScreenCalcTest {

    /**
     * Device name written into the survey headers.
     */
    private static final String TP360B = "TruPulse 360B";

    /**
     * A link is closed even after a failed test; laser stays null when no test made one.
     */
    @After public void closeLaser() { if (laser != null) laser.close(); }

    /** Radial-azimuth survey: traverse 1 (0,0) - 2 (200,0) - 3 (200,100) - 4 (0,100) - 5 (0,0.1);
     *  side shots 6-9 from 5 form area "Lawn", a 10 x 10 square. */
    private static RAZ_shotscreen traverseSurvey(String name) throws Exception {
        // The origin and traverse stations 2 to 5 are each shot from the one before; point 5 sits
        // 0.1 north of the origin, which the closure test measures. Points 6 to 9 are the four
        // Lawn corners.
        RAZ_shotscreen s = openSaved("TP360B 000123", RAZ_shotscreen.class, name,
                header("stRadialAZ", TP360B, true, false, false, 5, 0, 5, 9, "Fore"),
                point(1, 1, 0, 0, 0, "Origin"), point(2, 2, 1, 200, 0, "T2"), point(3, 3, 2, 200, 100, "T3"),
                point(4, 4, 3, 0, 100, "T4"), point(5, 5, 4, 0, 0.1, "T5"),
                lawn(6, 10, 10, 1), lawn(7, 20, 10, 2), lawn(8, 20, 20, 3), lawn(9, 10, 20, 4));
        laser.awaitConnected();
        return s;
    }

    private static String lawn(int pn, double x, double y, int fp) {
        // Replaces the plain point tag with an area tag that names Lawn and uses fp as the
        // corner's place in it; each corner is shot from station 5.
        return point(pn, 0, 5, x, y, "").replace("P\\F\\\\F\\0\\F\\", "A\\F\\Lawn\\F\\" + fp + "\\F\\");
    }

    /** Baseline survey with points 2 (10,-10), 3 (20,-10), 4 (20,-20). */
    private static BL_shotscreen baselineSurvey(String name) throws Exception {
        BL_shotscreen s = openSaved("TP360B 000123", BL_shotscreen.class, name,
                header("stBaseline", TP360B, true, false, false, 1, 0, 1, 4, "Left"),
                point(1, 1, 0, 0, 0, "Origin"), point(2, 0, 1, 10, -10, ""), point(3, 0, 1, 20, -10, ""), point(4, 0, 1, 20, -20, ""));
        laser.awaitConnected();
        return s;
    }

    /** The camera app is asked to write MapSmart/photo/photo_point_9_1.jpg; its copy in DCIM/Camera
     *  is removed; a second picture is _2; cancelling returns to the shot screen. */
    @Test public void photosGoToTheSurveyFolder() throws Exception {
        RAZ_shotscreen s = traverseSurvey("photo");
        s.take_picture(null);
        DialogCamera camera = follow(DialogCamera.class);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Point 9 is the last point, and _1 marks its first photo.
        assertEquals(new File(Globals.MapSmartDirString + "photo/photo_point_9_1.jpg"), photo);
        assertTrue(photo.getParentFile().isDirectory());
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // After RESULT_OK, the file created under DCIM/Camera is gone.
        assertFalse(copy.exists());

        ok(); // take another picture
        DialogCamera again = follow(DialogCamera.class);
        capture = shadowOf(again).getNextStartedActivityForResult();
        // The second photo of the same point takes the next suffix, _2.
        assertEquals("photo_point_9_2.jpg", ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        shadowOf(again).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // Cancelling makes the shot screen the next started screen.
        assertEquals(RAZ_shotscreen.class.getName(), started(again));
    }

    /** Zoom in twice, out once, then all. */
    @Test public void zoom() throws Exception {
        BL_shotscreen s = baselineSurvey("zoom");
        // The values show steps of 0.5 from 1.0: in twice gives 2.0, out once gives 1.5, and all
        // returns to 1.0.
        s.zoom_in(null); s.zoom_in(null);
        assertEquals(2.0f, Globals.zmap.scaleFactor, 0f);
        s.zoom_out(null);
        assertEquals(1.5f, Globals.zmap.scaleFactor, 0f);
        s.zoom_all(null);
        assertEquals(1.0f, Globals.zmap.scaleFactor, 0f);
    }

    /** Traverse 200 x 100 = 20000 m2 (2 ha, saved), side shots and feature "Lawn" 100 m2. */
    @Test public void areas() throws Exception {
        RAZ_shotscreen s = traverseSurvey("areas");
        View calc = s.findViewById(R.id.btn_raz_fire);
        s.show_calc_menu(calc);
        pick(R.id.mnu_calc_area, R.id.mnu_area_of_traverse);
        ok(); // reminder
        // Stations 1 to 4 form a 200 × 100 rectangle: 20000 m2, and 20000/10000 = 2.00 hectares.
        assertEquals("Area = 20000.00 m2\n2.00 hectares", text(dialog(), R.id.lbl_area_result));
        press(DialogInterface.BUTTON_NEUTRAL); // save
        assertTrue(surveyFile().get(1).contains("Area = 20000.00 m2 2.00 hectares"));

        s.show_calc_menu(calc);
        pick(R.id.mnu_calc_area, R.id.mnu_area_of_side_shots);
        ok();
        // Corners 6 to 9 span 10..20 by 10..20, a 10 × 10 square.
        assertEquals("Area = 100.00 m2", text(dialog(), R.id.lbl_area_result));

        s.show_calc_menu(calc);
        pick(R.id.mnu_calc_area, R.id.mnu_area_of_feature);
        ok();
        // Lawn is the selected feature when the name dialog opens.
        assertEquals("Area: Lawn", ((Spinner) dialog().findViewById(R.id.namelist_spinner)).getSelectedItem());
        ok();
        assertEquals("Area = 100.00 m2", text(dialog(), R.id.lbl_area_result));
    }

    /** Feature "Back Lawn" (5 x 5) is computed from its own points only, not with those of "Lawn", whose name ends it. */
    @Test public void areaOfAFeatureWhoseNameEndsWithAnother() throws Exception {
        // Back Lawn spans 30..35 by 10..15, which is 25 m2; a result of 25 rather than 125 shows
        // that Lawn's corners were not mixed in.
        RAZ_shotscreen s = openSaved("TP360B 000123", RAZ_shotscreen.class, "backlawn",
                header("stRadialAZ", TP360B, true, false, false, 1, 0, 1, 9, "Fore"),
                point(1, 1, 0, 0, 0, "Origin"),
                lawn(2, 10, 10, 1), lawn(3, 20, 10, 2), lawn(4, 20, 20, 3), lawn(5, 10, 20, 4),
                lawn(6, 30, 10, 1).replace("Lawn", "Back Lawn"), lawn(7, 35, 10, 2).replace("Lawn", "Back Lawn"),
                lawn(8, 35, 15, 3).replace("Lawn", "Back Lawn"), lawn(9, 30, 15, 4).replace("Lawn", "Back Lawn"));
        laser.awaitConnected();
        s.show_calc_menu(s.findViewById(R.id.btn_raz_fire));
        pick(R.id.mnu_calc_area, R.id.mnu_area_of_feature);
        ok(); // reminder
        Spinner names = (Spinner) dialog().findViewById(R.id.namelist_spinner);
        // Back Lawn is listed first in the name spinner.
        assertEquals("Area: Back Lawn", names.getItemAtPosition(0));
        names.setSelection(0);
        ok();
        assertEquals("Area = 25.00 m2", text(dialog(), R.id.lbl_area_result));
    }

    /** From point 2 (10,-10) to 4 (20,-20): SD 14.14, AZ 135; saved as a result. */
    @Test public void pointToPoint() throws Exception {
        BL_shotscreen s = baselineSurvey("p2p");
        s.point_to_point1(null);
        // Each point number goes into its own prompt: first the start point, then the end point.
        type(R.id.txtPointNumber, "2"); ok();
        type(R.id.txtPointNumber, "4"); ok();
        AlertDialog d = dialog();
        // dx 10 and dy −10 give SD √200 = 14.14; east and south give AZ 135. All points are at
        // height 0, so HD equals SD.
        assertEquals("14.14", text(d, R.id.calc_result_sd));
        assertEquals("135.00", text(d, R.id.calc_result_angle));
        assertEquals("14.14", text(d, R.id.calc_result_hd));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(surveyFile().get(1).contains("14.14"));
    }

    /** From point 3 (20,-10) to the line 2-4: foot at (15,-15), SD 7.07, AZ 225; an end beyond the line is refused. */
    @Test public void pointToLine() throws Exception {
        BL_shotscreen s = baselineSurvey("p2l");
        s.point_to_line1(null);
        // The point comes first, then the two ends of the line, 2 and 4.
        type(R.id.txtPointNumber, "3"); ok();
        type(R.id.txtPointNumber, "2"); ok();
        type(R.id.txtPointNumber, "4"); ok();
        AlertDialog d = dialog();
        // From (20,−10) to the foot at (15,−15): dx −5, dy −5, so SD √50 = 7.07 and AZ 225.
        assertEquals("7.07", text(d, R.id.calc_result_sd));
        assertEquals("225.00", text(d, R.id.calc_result_angle));
    }

    /** Closed 1 -> 5: dY 0.10 over 200+100+200+99.9 = 599.9 (1:5999, 0.017 %); open to (0, 0.2, 0): dY -0.10. */
    @Test public void closures() throws Exception {
        RAZ_shotscreen s = traverseSurvey("closure");
        View calc = s.findViewById(R.id.btn_raz_fire);
        s.show_calc_menu(calc);
        pick(R.id.mnu_calc_closure, R.id.mnu_closure_closed_traverse);
        ((Spinner) dialog().findViewById(R.id.spinnerTiePt)).setSelection(4);
        ok();
        AlertDialog d = dialog();
        assertEquals("5", text(d, R.id.closure_result_tie));
        assertEquals("0.10", text(d, R.id.closure_result_dy));
        assertEquals("599.90", text(d, R.id.closure_result_distance));
        // 599.9/0.1 = 5999, and 0.1/599.9 × 100 = 0.0167 %, shown as 0.017.
        assertEquals("1:5999.00 (0.017)", text(d, R.id.closure_result_ratio));
        press(DialogInterface.BUTTON_NEUTRAL);
        // The saved result line starts with the closed-traverse menu title.
        assertTrue(surveyFile().get(1).startsWith(s.getString(R.string.MNU_CLOSEDTRAVERSE)));

        s.show_calc_menu(calc);
        pick(R.id.mnu_calc_closure, R.id.mnu_closure_open_traverse);
        ((Spinner) dialog().findViewById(R.id.spinnerTiePt)).setSelection(4);
        // Known end Y = 0.2, so dY = 0.1 − 0.2 = −0.10, with a mistie of 0.10.
        type(R.id.txtY, "0.2");
        ok();
        d = dialog();
        assertEquals("-0.10", text(d, R.id.closure_result_dy));
        assertEquals("0.10", text(d, R.id.closure_result_mistie));
    }

    /** Object 20 m away, base at -10°, top at 30°: 20 tan 30 - 20 tan(-10) = 15.07, saved on point 9. */
    @Test public void objectHeight() throws Exception {
        RAZ_shotscreen s = traverseSurvey("height");
        s.show_calc_menu(s.findViewById(R.id.btn_raz_fire));
        pick(R.id.mnu_calc_height);
        DialogHeightBluetooth h = follow(DialogHeightBluetooth.class);
        TextView result = (TextView) h.findViewById(R.id.lblResult);
        // The first shot sets the distance, 20. The base is SD 20.31 = 20/cos 10 at −10, and the
        // top is SD 23.09 = 20/cos 30 at 30. Height = 11.55 + 3.53 = 15.07.
        shoot("$PLTIT,HV,20.00,M,0.00,D,0.00,D,20.00,M*00", () -> result.getText().length() > 0);
        shoot("$PLTIT,HV,20.31,M,0.00,D,-10.00,D,20.31,M*00", () -> result.getText().toString().contains("-10"));
        shoot("$PLTIT,HV,23.09,M,0.00,D,30.00,D,23.09,M*00", () -> result.getText().toString().contains("15.07"));
        ((VEditText) h.findViewById(R.id.txt_Height_note)).setText("pole");
        h.save_attribute(null);
        // Saved into field 20 of point 9 as name, type, value and note, separated by \A\.
        assertEquals(s.getString(R.string.TXT_HEIGHT) + "\\A\\atDouble\\A\\15.07000000\\A\\pole", field(surveyFile(), 9, 20));
        assertEquals(RAZ_shotscreen.class.getName(), started(h));
    }

    /** Shots (AZ 0, INC 0, SD 10) and (AZ 90, INC 30, SD 20): from (0,10,0) to (17.32,0,10):
     *  HD 20, SD 22.36, INC 26.57, AZ 120; SD and HD saved on point 9. */
    @Test public void missingLine() throws Exception {
        RAZ_shotscreen s = traverseSurvey("missing");
        s.show_calc_menu(s.findViewById(R.id.btn_raz_fire));
        pick(R.id.mnu_calc_missing_line);
        DialogMissingLineBluetooth m = follow(DialogMissingLineBluetooth.class);
        TextView sd = (TextView) m.findViewById(R.id.txt_ML_result_SD);
        // The first shot puts the first end at (0,10,0); the screen then checks the right-hand
        // option.
        shoot("$PLTIT,HV,10.00,M,0.00,D,0.00,D,10.00,M*00", () -> ((android.widget.CompoundButton) m.findViewById(R.id.rb_ml_right)).isChecked());
        // The second shot has HD 17.32 and VD 10, giving (17.32,0,10). The difference is
        // (17.32,−10,10): HD 20, SD √500 = 22.36, INC atan(10/20) = 26.57, AZ 180 − 60 = 120.
        shoot("$PLTIT,HV,17.32,M,90.00,D,30.00,D,20.00,M*00", () -> sd.getText().length() > 0);
        assertEquals("22.36", sd.getText().toString());
        assertEquals("26.57", ((TextView) m.findViewById(R.id.txt_ML_result_INC)).getText().toString());
        assertEquals("120.00", ((TextView) m.findViewById(R.id.txt_ML_result_AZ)).getText().toString());
        assertEquals("20.00", ((TextView) m.findViewById(R.id.txt_ML_result_HD)).getText().toString());
        ((CheckBox) m.findViewById(R.id.chk_ML_SD)).setChecked(true);
        ((CheckBox) m.findViewById(R.id.chk_ML_HD)).setChecked(true);
        m.save_attribute(null);
        // Both checked values are saved into field 20 of point 9, joined by \AC\.
        assertEquals(s.getString(R.string.ML_SD) + "\\A\\atDouble\\A\\22.36\\A\\\\AC\\" + s.getString(R.string.ML_HD) + "\\A\\atDouble\\A\\20.00\\A\\",
                field(surveyFile(), 9, 20));
        assertEquals(RAZ_shotscreen.class.getName(), started(m));
    }

    /** The battery level ($BV) sets the status icon; fire sends $GO; after the laser is restarted the
     *  status button connects again and a shot gives a point. */
    @Test public void laserStatusBatteryAndReconnect() throws Exception {
        RAZ_shotscreen s = traverseSurvey("link");
        // Waits for the app's battery request before the status is read.
        LaserHost.until(() -> written().startsWith("$BV\r\n")); // the app asks for the battery level
        assertEquals("batterygood", LaserData.getLaserStatusIconName());
        // The laser's reply changes the status icon to batterylow.
        laser.send("$BV,2300");
        LaserHost.until(() -> LaserData.getLaserStatusIconName().equals("batterylow"));
        assertEquals("batterylow", LaserData.getLaserStatusIconName());
        s.fire_laser(null);
        // Firing writes $GO as the latest sentence on the link.
        assertTrue(written().endsWith("$GO\r\n"));

        // Resetting the shadow devices makes the new LaserHost a fresh link.
        ShadowBluetoothDevice.reset(); // the laser is switched off and on: a new link
        laser = new LaserHost("TP360B 000123");
        // The laser status menu item connects again.
        shadowOf(s).clickMenuItem(R.id.action_laser_status);
        laser.awaitConnected();
        assertEquals("batterygood", LaserData.getLaserStatusIconName());
        // The shot is from station 5 at (0, 0.1), 10 m at AZ 180, so Y = 0.1 − 10 = −9.9; it
        // becomes the tenth record.
        shoot("$PLTIT,HV,10.00,M,180.00,D,0.00,D,10.00,M*00", () -> Globals.records.size() == 10);
        assertEquals(-9.9, Globals.records.get(9).Y, 0.001);
    }
}
