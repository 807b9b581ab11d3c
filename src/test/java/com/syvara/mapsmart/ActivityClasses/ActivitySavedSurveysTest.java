/*
 * Robolectric tests that drive the Saved Surveys screen the way a user would, through helpers
 * statically imported from SetupHost and FileJobs, then check the shared Globals state (cFile,
 * records) and the intents each button starts. Every test first calls AppHost.start(), then builds
 * or opens the screen, selects a row with select(), and presses a button by its label with press()
 * or button(). A pressed button that starts nothing makes press() return null. The tests cover
 * previews and point recalculation, refusal of unreadable files, large files read on a worker
 * thread, reopening a resection survey, mailing with and without reports, and deleting a survey
 * with its report folder.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.open;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.type;
import static com.syvara.mapsmart.ActivityClasses.FileJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.LaserHost;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Open with preview, re-open a resection survey, e-mail, delete, from Saved Surveys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySavedSurveysTest {

    /** Each sample ActivityMain copies in: its preview is drawn, its points follow from their shots, it opens. */
    @Test
    public void eachSampleOpensWithItsPreview() throws Exception {
        AppHost.start();
        ActivitySavedSurveys saved = savedSurveys();
        // Indexed by s - 1, so sample1 must open BL_shotscreen and sample5 RTP_shotscreen; the
        // array order has to follow the sample numbering.
        Class<?>[] screens = {BL_shotscreen.class, RR_shotscreen.class, RAE_shotscreen.class, RAZ_shotscreen.class, RTP_shotscreen.class};
        for (int s = 1; s <= 5; s++) {
            String name = "sample" + s + ".ms4d";
            // Selecting a row loads the survey into Globals.cFile and Globals.records, which the
            // assertions below read.
            select(saved, name);
            assertEquals(name, Globals.cFile.Name);
            // The preview is read back as a bitmap, so this cast only holds while the fileImage
            // view is given a BitmapDrawable.
            Bitmap preview = ((BitmapDrawable) ((ImageView) saved.findViewById(R.id.fileImage)).getDrawable()).getBitmap();
            // darkPixels counts every pixel that is not opaque white; more than 100 of them means
            // the points were plotted, not just a blank image.
            assertTrue(name + " preview shows its points", darkPixels(preview) > 100);

            // The coordinates are copied before Recalculate() rewrites them, so the loop below can
            // compare each stored X, Y, Z with the values recomputed from its shots, to within
            // 1e-6.
            double[][] stored = new double[Globals.records.size()][];
            for (int i = 0; i < stored.length; i++) {
                Record r = Globals.records.get(i);
                stored[i] = new double[] {r.X, r.Y, r.Z};
            }
            Globals.records.Recalculate();
            for (int i = 0; i < stored.length; i++) {
                Record r = Globals.records.get(i);
                assertArrayEquals(name + " point " + r.PointNumber, stored[i], new double[] {r.X, r.Y, r.Z}, 1e-6);
            }

            // press() returns the Intent that the Open button started, without launching it yet.
            Intent next = press(saved, R.string.g3_open);
            assertEquals(name, screens[s - 1].getName(), next.getComponent().getClassName());
            // open() launches that screen, so each sample must also get through its screen's
            // start-up.
            open(next);
        }
    }

    /** A file the app cannot read is refused on preview and does not open or mail, also one of over 125 points, read on a worker thread. */
    @Test
    public void unreadableSurveyIsRefused() throws Exception {
        AppHost.start();
        // A single line that is not in survey format, so the preview read must reject it.
        Files.write(data("broken.ms4d").toPath(), "not a survey\r\n".getBytes());
        // This file has a real sample header with its point counter raised to 200, followed by
        // blank lines and no points. The count sends the read to the worker thread, and it fails
        // there.
        Files.write(data("brokenbig.ms4d").toPath(), (bigHeader("sample1.ms4d") + "\r\n\r\n").getBytes());
        ActivitySavedSurveys saved = savedSurveys();
        // Clearing the toasts means the latest toast can only come from this selection.
        ShadowToast.reset();
        select(saved, "broken.ms4d");
        assertEquals(saved.getString(R.string.ERR_INVALIDSURVEYFILE), ShadowToast.getTextOfLatestToast());
        // A refused file leaves nothing selected, so Open and E-mail start no activity.
        assertNull(press(saved, R.string.g3_open));
        assertNull(press(saved, R.string.g3_email));

        ShadowToast.reset();
        select(saved, "brokenbig.ms4d");
        // The worker read has ended when its toast has appeared and the progress bar is hidden
        // again, so the checks below only run after that.
        LaserHost.until(() -> ShadowToast.getTextOfLatestToast() != null && saved.findViewById(R.id.pb).getVisibility() == View.INVISIBLE);
        assertEquals(saved.getString(R.string.ERR_INVALIDSURVEYFILE), ShadowToast.getTextOfLatestToast());
        assertNull(press(saved, R.string.g3_open));
    }

    /** Two surveys of over 125 points tapped at once: the tap during the first read is ignored, mail waits for it, then mail and open act on the first. */
    @Test
    public void tapDuringALargeSurveyReadIsIgnored() throws Exception {
        AppHost.start();
        String[] names = {"big1.ms4d", "big2.ms4d"};
        for (int i = 0; i < 2; i++) {
            // The split is limited to 2, so lines[1] holds every line after the header. Only the
            // header is replaced, and each big file keeps its sample's points.
            String[] lines = read(data("sample" + (i + 1) + ".ms4d")).split("\r\n", 2);
            Files.write(data(names[i]).toPath(), (bigHeader("sample" + (i + 1) + ".ms4d") + "\r\n" + lines[1]).getBytes());
        }
        ActivitySavedSurveys saved = savedSurveys();
        ListView list = saved.findViewById(R.id.MapSmartFiles);
        ImageView image = saved.findViewById(R.id.fileImage);
        // sample2 is selected first, so its preview drawable serves as the "before" image that the
        // wait at the next step watches change.
        select(saved, "sample2.ms4d");
        Object previous = image.getDrawable();
        // Rows 0 and 1 are clicked back to back. The second click lands while the first big file
        // is still being read, so it must be dropped.
        for (int i = 0; i < 2; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Mail is refused while the read is still running.
        assertNull(press(saved, R.string.g3_email)); // not sample2's reports, nor a half-read survey
        // The read is done once a new preview drawable is set and the progress bar is hidden.
        LaserHost.until(() -> image.getDrawable() != previous && saved.findViewById(R.id.pb).getVisibility() == View.INVISIBLE);
        assertEquals("big1.ms4d", Globals.cFile.Name);
        assertEquals(saved.getString(R.string.TXT_EMAILING) + " big1.ms4d", chosen(press(saved, R.string.g3_email)).getStringExtra(Intent.EXTRA_SUBJECT));
        // big1 carries sample1's points under the raised header, so it opens the same shot screen
        // as sample1.
        assertEquals(BL_shotscreen.class.getName(), press(saved, R.string.g3_open).getComponent().getClassName());
    }

    /** The header of a sample with its point counter set to 200. */
    private static String bigHeader(String sample) throws Exception {
        // The group captures the first ten fields together with their "|" separators, and the
        // eleventh field's digits become 200. For example "a|b|c|d|e|f|g|h|i|j|37|..." becomes
        // "a|b|c|d|e|f|g|h|i|j|200|...". "$1200" is read as group 1 followed by the text "200",
        // because the pattern has only one group.
        return read(data(sample)).split("\r\n")[0].replaceFirst("^((?:[^|]*\\|){10})\\d+\\|", "$1200|");
    }

    /**
     * Left CP (0,100,0) and right CP (100,0,0), feet. From (10,10) both are 90.5539 away, the right one
     * 102.68 deg clockwise of the left; re-opened, from (40,40) both are 72.111 away and 157.38 deg apart.
     */
    @Test
    public void reopenedResectionSurveyGetsANewOriginFromNewControlPointShots() throws Exception {
        AppHost.start();
        // A new survey named "res" on a TruPulse 200X w/ TA with the resection type set; pressing
        // Next gives the intent for the first resection screen.
        Intent next = press(newFileForm("res", "TruPulse 200X w/ TA", R.id.spinner_bluetooth_angle_survey_type, 0, false, false, true), R.string.BTN_NEXT);
        // From (10,10), the left CP lies at bearing atan2(-10, 90) = -6.34 deg and the right CP at
        // atan2(90, -10) = 96.34 deg. The angle typed for the right shot is therefore 96.34 -
        // (-6.34) = 102.68.
        resection(next, "0", "100", "90.5539", "100", "0", "90.5539", "102.68");
        assertEquals(3, Globals.records.size());

        ActivitySavedSurveys saved = savedSurveys();
        select(saved, "res.ms4d");
        // Opening a resection survey asks first, so performClick() is used here and not press();
        // the activity starts only after the answer.
        button(saved, R.string.g3_open).performClick();
        AlertDialog ask = dialog();
        assertEquals(saved.getString(R.string.QRY_SHOOTCPSTOADDNEWRECORDS), ((TextView) ask.findViewById(R.id.txtConfirmPrompt)).getText().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        next = shadowOf(saved).getNextStartedActivity();
        assertEquals(RAE_resection_cp1.class.getName(), next.getComponent().getClassName());
        // The survey already holds points 1 to 3, so the new set-up will become point 4.
        assertEquals(4, Globals.cFile.CP1);

        // Null coordinates skip typing the CPs, which the reopened survey already knows. From
        // (40,40): to (0,100) is hypot(-40, 60) = 72.111 at -33.69 deg, and to (100,0) is
        // hypot(60, -40) = 72.111 at 123.69 deg, which are 157.38 deg apart.
        resection(next, null, null, "72.1110", null, null, "72.1110", "157.38");
        // The saved file should hold the header, the three original records and the new origin
        // line.
        String[] lines = read(data("res.ms4d")).split("\r\n");
        assertEquals(5, lines.length);
        // 353.659 is the bearing from (10,10) to the left CP, -6.341 + 360, since the encoder read
        // 0 there.
        assertTrue(lines[1], lines[1].startsWith("0001|1|0|353.659")); // the first origin stays
        assertTrue(lines[1], lines[1].contains("|9.9999"));
        // Field 3 of the new origin is its bearing to the left CP from (40,40): -33.69 + 360 =
        // 326.31. Fields 6 and 7 are its X and Y.
        String[] origin = lines[4].split("\\|");
        assertEquals("0004", origin[0]);
        assertEquals("4", origin[1]);
        assertEquals(326.31, Double.parseDouble(origin[3]), 0.01);
        assertEquals("true", origin[5]);
        assertEquals(40.0, Double.parseDouble(origin[6]), 0.01);
        assertEquals(40.0, Double.parseDouble(origin[7]), 0.01);
        assertEquals(4, Globals.cFile.CP1); // new shots are taken from the new origin
    }

    /** Types the two control points and their shots on the RAE resection screens and solves. */
    private static void resection(Intent cp1Intent, String x1, String y1, String sd1, String x2, String y2, String sd2, String az2) throws Exception {
        // The left CP shot is typed with INC 0 and AZ 0, so the right shot's AZ is the angle
        // turned between the two CPs. TH is 5.5 on both screens.
        RAE_resection_cp1 cp1 = open(cp1Intent);
        if (x1 != null) { type(cp1, R.id.txt_left_X, x1); type(cp1, R.id.txt_left_Y, y1); type(cp1, R.id.txt_left_Z, "0"); }
        type(cp1, R.id.txt_left_SD, sd1); type(cp1, R.id.txt_left_INC, "0"); type(cp1, R.id.txt_left_AZ, "0"); type(cp1, R.id.txt_left_TH, "5.5");
        // start() moves on to the second CP screen, and follow() picks up that started activity.
        cp1.start(null);
        RAE_resection_cp2 cp2 = follow(RAE_resection_cp2.class);
        if (x2 != null) { type(cp2, R.id.txt_right_X, x2); type(cp2, R.id.txt_right_Y, y2); type(cp2, R.id.txt_right_Z, "0"); }
        type(cp2, R.id.txt_right_SD, sd2); type(cp2, R.id.txt_right_INC, "0"); type(cp2, R.id.txt_right_AZ, az2); type(cp2, R.id.txt_right_TH, "5.5");
        cp2.start(null);
        // idle() lets the posted solve run before the next screen is checked.
        idle();
        assertEquals(RAE_shotscreen.class.getName(), shadowOf(cp2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailSurveyWithAndWithoutItsReports() throws Exception {
        AppHost.start();
        // The report address is saved through the settings screen, so the mail intents below must
        // be addressed to it.
        DialogMapSmartSettings settings = open(new Intent(Globals.context, DialogMapSmartSettings.class));
        type(settings, R.id.txtSettingsReportEmail, "field@survey.example");
        settings.save_settings(null);

        ActivitySavedSurveys saved = savedSurveys();
        select(saved, "sample2.ms4d");
        // With no report folder there is no question, so the press sends the survey alone as
        // ACTION_SEND.
        Intent mail = chosen(press(saved, R.string.g3_email));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"field@survey.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(saved.getString(R.string.TXT_EMAILING) + " sample2.ms4d", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // What is attached is a copy in the e-mail backup folder, not the survey itself, and its
        // content must match byte for byte.
        File copy = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Globals.MapSmartEmailBackupDirString, "sample2.ms4d"), copy);
        assertEquals(read(data("sample2.ms4d")), read(copy));

        // The report folder is named after the survey without its extension. Once it exists,
        // E-mail asks whether to include the reports.
        File reports = new File(Globals.MapSmartDirString, "sample2");
        reports.mkdirs();
        Files.write(new File(reports, "sample2.csv").toPath(), "1,0,0,0\r\n".getBytes());
        button(saved, R.string.g3_email).performClick();
        AlertDialog ask = dialog();
        assertEquals(saved.getString(R.string.QRY_INCLUDEREPORTFILES), ((TextView) ask.findViewById(R.id.txtConfirmPrompt)).getText().toString());
        // Yes gives ACTION_SEND_MULTIPLE, with the survey itself first and then each report file.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        mail = chosen(shadowOf(saved).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"field@survey.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals(data("sample2.ms4d").getPath(), files.get(0).getPath());
        assertEquals(new File(reports, "sample2.csv").getPath(), files.get(1).getPath());

        button(saved, R.string.g3_email).performClick();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL); // No: the survey alone
        assertEquals(Intent.ACTION_SEND, chosen(shadowOf(saved).getNextStartedActivity()).getAction());
    }

    /**
     * Unwraps a chooser intent and returns the mail intent it carries, failing if the action is
     * not ACTION_CHOOSER.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void deleteSurveyAndItsReportFolder() throws Exception {
        AppHost.start();
        // sample2 gets a report folder holding one CSV, so deleting it must lead to a second
        // question about that folder.
        File reports = new File(Globals.MapSmartDirString, "sample2");
        reports.mkdirs();
        Files.write(new File(reports, "sample2.csv").toPath(), "1,0,0,0\r\n".getBytes());
        ActivitySavedSurveys saved = savedSurveys();
        ListView list = saved.findViewById(R.id.MapSmartFiles);

        select(saved, "sample2.ms4d");
        button(saved, R.string.BTN_DELETE).performClick();
        AlertDialog ask = dialog();
        assertEquals(saved.getString(R.string.QRY_DELETESURVEY) + " sample2.ms4d" + saved.getString(R.string.QRY_QUESTIONMARK),
                ((TextView) ask.findViewById(R.id.txtConfirmPrompt)).getText().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(data("sample2.ms4d").exists());
        // There are five samples, so one deleted leaves 4 rows; the list is refreshed before the
        // second question is answered.
        assertEquals(4, list.getAdapter().getCount());
        AlertDialog askReports = dialog();
        // A different dialog object proves that a second question was shown.
        assertNotEquals(ask, askReports);
        click(askReports, AlertDialog.BUTTON_POSITIVE);
        assertFalse(reports.exists());

        // no report folder: no second question
        select(saved, "sample1.ms4d");
        button(saved, R.string.BTN_DELETE).performClick();
        ask = dialog();
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(data("sample1.ms4d").exists());
        // dialog() still returns the first question, so no second one appeared for a survey
        // without a report folder.
        assertEquals(ask, dialog());
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Counts pixels that are not opaque white. Columns and rows 0 and 1 are skipped, and so are
     * the last three, which for a 100-pixel-wide image scans x = 2 to 96.
     */
    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int x = 2; x < b.getWidth() - 3; x++) {
            for (int y = 2; y < b.getHeight() - 3; y++) {
                if (b.getPixel(x, y) != 0xFFFFFFFF) n++;
            }
        }
        return n;
    }
}
