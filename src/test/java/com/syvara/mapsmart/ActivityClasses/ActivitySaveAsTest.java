/*
 * Robolectric tests with native graphics that walk from Saved Surveys through the shot screen to
 * Save As, write each report format, and read the written files back. openSaveAs copies site9.ms4d
 * from the test resources into the data folder and opens the named survey. It then draws the shot
 * screen so its map gets a size, optionally stores a report e-mail in Settings, and returns the
 * resumed Save As screen. save types a name, selects the spinner position that pick found for a
 * format, presses a save button, and polls the progress bar until the background writer ends; it
 * then returns any Intent the screen started. Expected values are either literal rows or come from
 * points(), which splits site9's own records so the column formats can be checked for every point.
 */
package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.dialog;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.open;
import static com.syvara.mapsmart.ActivityClasses.FileJobs.button;
import static com.syvara.mapsmart.ActivityClasses.FileJobs.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.ReportTypeListEntry;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Save-as reports and saved reports: a survey is opened from Saved Surveys, Save As is chosen
 * from the shot screen's menu, and each file written under MapSmart/&lt;survey&gt;/ is read back
 * against the survey's points. site9.ms4d (beside this class) is a radial-with-azimuth GPS survey
 * in metres with a line, a curve, an area, a traverse to a second control point, attributes
 * (two "Height"s), categories and saved results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySaveAsTest {

    /**
     * OWN is both the resource copied in by openSaveAs and the survey name that many tests open.
     * Its reports go to the folder "site9", which is the name without the extension.
     */
    private static final String OWN = "site9.ms4d";

    // ---------------------------------------------------------------- save-as reports, one job a format

    @Test
    public void pdfHoldsThePointsOfTheSurvey() throws Exception {
        // openSaveAs copies in only OWN, so sample3.ms4d must already be listed in Saved Surveys
        // after AppHost.start.
        ActivitySaveAs a = openSaveAs("sample3.ms4d", null);
        save(a, "sample3", pick(a, Globals.ReportType.pdf), false);
        // Each finished writer shows a toast made of the file name followed by " created".
        assertCreated("sample3.pdf");

        // pdfText also asserts the page count, here two pages for six points.
        String text = pdfText(report("sample3", "sample3.pdf"), 2);
        assertTrue(text, text.contains("MapSmart Survey Report"));
        // The second condition guards against a version label whose word "Version" appears twice.
        assertTrue(text, text.contains("Version 1.0") && !text.contains("Version Version"));
        assertTrue(text, text.contains("sample3 6 Radial with Angle Feet 30.00"));
        // Each row lists point number, X, Y, Z, type and note. The newline appended below ensures
        // that the row ends there, not merely that it starts there.
        for (String row : new String[]{"1 0.00 0.00 0.00 Point Origin", "2 19.99 60.00 1.00 Line Fence",
                "3 55.00 70.00 1.80 Line Fence", "4 89.99 45.01 2.41 Line Fence",
                "5 110.00 5.00 2.00 Line Fence", "6 60.00 20.00 0.50 Point Hydrant"}) {
            assertTrue(row, text.contains(row + "\n"));
        }
    }

    /** GPX: a track of the control points and every point as a waypoint when ticked; else no CPs or checkpoints. */
    @Test
    public void gpxWithAndWithoutControlPoints() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        CheckBox cps = a.findViewById(R.id.chk_gpx_controlpoints);
        // The same screen is reused for two saves, and the checkbox is read at the moment of each
        // save.
        cps.setChecked(true);
        save(a, "withcps", pick(a, Globals.ReportType.gpx), false);
        cps.setChecked(false);
        save(a, "nocps", pick(a, Globals.ReportType.gpx), false);

        String with = read(report("site9", "withcps.gpx"));
        String track = with.substring(with.indexOf("<trk>"), with.indexOf("</trk>"));
        // names returns point numbers. The track holds only the control points, 1 and 10.
        assertEquals(Arrays.asList("1", "10"), names(track, "<trkpt"));
        // The CRLF and the indentation are part of the comparison, so any change in formatting
        // fails this check.
        assertTrue(track, track.contains("<trkpt lat=\"44.99973005\" lon=\"-121.99974634\">\r\n        <ele>99.0000</ele>"));
        // With the box ticked, all twelve points, including the control points, become waypoints.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), names(with, "<wpt"));
        // the origin's elevation is its ground altitude: 101.5 at the antenna less 1.5
        assertTrue(with, with.contains("<wpt lat=\"45.00000000\" lon=\"-122.00000000\">\r\n    <ele>100.0000</ele>"));

        String without = read(report("site9", "nocps.gpx"));
        assertFalse(without.contains("<trk>"));
        // Unticked, points 1 and 10 (the control points) and 12 (shown as "Checkpoint" in the PDF
        // check below) are left out, and there is no track element.
        assertEquals(Arrays.asList("2", "3", "4", "5", "6", "7", "8", "9", "11"), names(without, "<wpt"));
        assertTrue(without, without.contains("<wpt lat=\"44.99968506\" lon=\"-121.99968293\">\r\n    <ele>98.5000</ele>\r\n"
                + "    <name>Point 11 </name>\r\n    <desc> Note: Hydrant Category: Utility SubCategory: Water Material: Iron    CP1: 2 </desc>"));
        // Parsing both files as XML fails with an exception if either one is not well-formed.
        for (String gpx : new String[]{with, without}) {
            javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void asciiListsEachPointWithItsGpsPosition() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "site9", pick(a, Globals.ReportType.ascii), false);
        // The first lines are the report header: index 2 is the method, indexes 3 to 5 hold units,
        // project note and column titles, and the points start at index 6.
        List<String> lines = lines(report("site9", "site9.asc"));
        assertEquals("Method,Radial with Azimuth Detail", lines.get(2));
        assertEquals(Arrays.asList("Units,M", "Project note,Site nine", "Point,X,Y,Z,Lat,Lon,Alt,Desc"), lines.subList(3, 6));
        List<String> expected = new ArrayList<>();
        // Fields of p: 0 is the point number, 6 to 8 are X, Y, Z, 10 to 12 are latitude, longitude
        // and altitude, and 21 is the note.
        for (String[] p : points()) {
            expected.add(p[0] + "," + f2(p[6]) + "," + f2(p[7]) + "," + f2(p[8]) + "," + deg(p[10]) + "," + deg(p[11]) + ","
                    + f2(p[12]) + "," + note(p));
        }
        assertEquals(expected, lines.subList(6, lines.size()));
        assertEquals("5,-14.14,-14.14,0.20,44.9998727,-122.0001794,100.20,", lines.get(10));
    }

    /** Text: a height attribute is printed in its own column after the name, and the saved results follow. */
    @Test
    public void textReportHasHeightsAndResults() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "site9", pick(a, Globals.ReportType.text), false);
        List<String> lines = lines(report("site9", "site9.txt"));
        assertEquals("Point     Latitude       Longitude    Altitude   Type        Name         Note", lines.get(5));
        // Point 2's height attribute, 2.50, sits in its own column between the empty name field
        // and the note "Gate".
        assertEquals("2       45.00027      -122              100.50   Line        Fence            2.50 Gate", lines.get(7));
        assertEquals("11      44.9996851    -121.9996829       98.50   Point                             Hydrant", lines.get(16));
        // The area figure converts with 10000 sq m per ha, so 200 sq m prints as 0.0200 ha.
        assertEquals(Arrays.asList("", "Area of Pad: 200.00 sq m, 0.0200 ha", "Distance 2 to 3: 50.00 m"),
                lines.subList(lines.size() - 3, lines.size()));
    }

    @Test
    public void csvHasTheColumnsAndResults() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "site9", pick(a, Globals.ReportType.spreadsheet), false);
        List<String> lines = lines(report("site9", "site9.csv"));
        assertEquals("Point,Latitude,Longitude,Altitude,Type,Name,Category,Subcategory,Note", lines.get(5));
        for (String[] p : points()) {
            String row = lines.get(5 + Integer.parseInt(p[0]));
            // The -1 limit keeps trailing empty fields, so a row whose note is empty still counts
            // nine fields.
            assertEquals(9, row.split(",", -1).length);
            assertTrue(row, row.startsWith(p[0] + "," + deg(p[10]) + "," + deg(p[11]) + "," + f2(p[12]) + ","));
        }
        assertEquals("7,45.00009,-121.9998732,101.00,Area,Pad,Concrete,Slab,", lines.get(12));
        // Unlike the text report, this area line has no comma between its two figures, so the
        // whole result stays in one field.
        assertEquals(Arrays.asList("", "Area of Pad: 200.00 sq m  0.0200 ha", "Distance 2 to 3: 50.00 m"),
                lines.subList(lines.size() - 3, lines.size()));
    }

    /** DXF: each entity on the layer the writer names; extents are the map's box; text height from the spinner. */
    @Test
    public void dxfPutsEntitiesOnTheirLayersWithExtentsFromTheMap() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        ((Spinner) a.findViewById(R.id.spinner_dxf_textsize)).setSelection(0);
        save(a, "site9", pick(a, Globals.ReportType.cad), false);
        String dxf = read(report("site9", "site9.dxf"));
        // A DXF file is a sequence of group-code and value line pairs, which pairs() splits apart.
        List<String[]> pairs = pairs(dxf);

        Map<String, Integer> count = new HashMap<>();
        String entity = null;
        // Group code 0 starts an entity and code 8 gives its layer, so each key reads
        // entity/layer, for example POINT/Points.
        for (String[] p : pairs) {
            if (p[0].equals("0")) entity = p[1];
            if (p[0].equals("8")) count.merge(entity + "/" + p[1], 1, Integer::sum);
        }
        // Each of the twelve points gets a point, a number text and an elevation text. Notes
        // appear only on points that have one, and the two Height attributes give two Heights
        // texts.
        assertEquals(12, (int) count.get("POINT/Points"));
        assertEquals(12, (int) count.get("TEXT/PointNumbers"));
        assertEquals(12, (int) count.get("TEXT/Elev"));
        assertEquals(5, (int) count.get("TEXT/Notes"));
        assertEquals(2, (int) count.get("TEXT/Heights"));
        assertEquals(1, (int) count.get("TEXT/AreaNames"));
        assertEquals(1, (int) count.get("TEXT/CurveNames"));
        assertEquals(1, (int) count.get("TEXT/LineNames"));
        // segments only, no coordinate-less group header or stray SEQEND: the area closes, the curve and line don't
        assertEquals(3, (int) count.get("LINE/Areas"));
        assertEquals(2, (int) count.get("LINE/Curves"));
        assertEquals(1, (int) count.get("LINE/Lines"));
        assertFalse(dxf.contains("SEQEND"));
        // One area edge is compared in full: 10/20/30 are its start (30, 25, 1.2), 11/21/31 its
        // end (10, 10, 1), and 62 sets the colour.
        assertTrue(dxf.contains("0\r\nLINE\r\n8\r\nAreas\r\n62\r\n3\r\n10\r\n30.00000000\r\n20\r\n25.00000000\r\n30\r\n1.20000000\r\n"
                + "11\r\n10.00000000\r\n21\r\n10.00000000\r\n31\r\n1.00000000\r\n"));
        assertTrue(dxf.contains("0\r\nTEXT\r\n8\r\nHeights\r\n40\r\n0.25\r\n"));
        // Height values are printed with two decimals followed by a space.
        assertTrue(dxf.contains("1\r\n2.50 \r\n") && dxf.contains("1\r\n0.15 \r\n"));
        assertTrue(dxf.contains("9\r\n$INSUNITS\r\n70\r\n6\r\n"));

        // header takes the first pair with the given code after the named header variable.
        double minX = header(pairs, "$EXTMIN", "10"), minY = header(pairs, "$EXTMIN", "20");
        double maxX = header(pairs, "$EXTMAX", "10"), maxY = header(pairs, "$EXTMAX", "20");
        assertEquals(Globals.zmap.ScaleLeft, minX, 1e-6);
        // Minimum Y is ScaleTop plus ScaleHeight while maximum Y is ScaleTop. For the difference
        // below to be positive, ScaleHeight must be negative, here -71.5.
        assertEquals(Globals.zmap.ScaleTop + Globals.zmap.ScaleHeight, minY, 1e-6);
        assertEquals(Globals.zmap.ScaleLeft + Globals.zmap.ScaleWidth, maxX, 1e-6);
        assertEquals(Globals.zmap.ScaleTop, maxY, 1e-6);
        // the survey spans x -20..40, y -35..30: the box is 1.1 times that
        assertEquals(66, maxX - minX, 1e-6);
        // The 60-wide and 65-high span times 1.1 gives 66 and 71.5.
        assertEquals(71.5, maxY - minY, 1e-6);
    }

    @Test
    public void rawGivesTheShotsOfEachPoint() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "site9", pick(a, Globals.ReportType.raw), false);
        // The header line plus one line per point gives thirteen lines, and point n is at index n.
        List<String> lines = lines(report("site9", "site9.raw"));
        assertEquals("LI1FILE=\"site9.ms4d\", PROCEDURE=\"RADIALAZ\", UNITS=\"M\", AZIMUTH=0.00, STOREZ=\"YES\", FDESC=\"Site nine\"", lines.get(0));
        assertEquals(13, lines.size());
        // Point 10, a control point, carries CP=2, while point 11 has no CP field and carries
        // CPA=2 instead.
        assertEquals("PT=10, X=20.00, Y=-30.00, Z=-1.00, Latitude=44.99973, Longitude=-121.9997463, Altitude=99.00, CP=2, IH=1.50, "
                + "TH=1.50, CPA=1, FB=Fore, HD1=36.06, SD1=36.07, INC1=-1.59, AZ1=146.31, CATEGORY=\"\", SUBCATEGORY=\"\", DESC=\"CP2\"", lines.get(10));
        assertEquals("PT=11, X=25.00, Y=-35.00, Z=-1.50, Latitude=44.9996851, Longitude=-121.9996829, Altitude=98.50, IH=1.50, "
                + "TH=1.50, CPA=2, FB=Fore, HD1=7.07, SD1=7.09, INC1=-4.04, AZ1=135.00, CATEGORY=\"Utility\", SUBCATEGORY=\"Water\", DESC=\"Hydrant\"", lines.get(11));
        // Curve and area membership are named on the points they cover: point 4 is on curve Path
        // and point 7 is on area Pad.
        assertTrue(lines.get(4).contains(", AZ1=180.00, CURVE=\"Path\","));
        assertTrue(lines.get(7).contains(", POLY=\"Pad\", CATEGORY=\"Concrete\", SUBCATEGORY=\"Slab\","));
    }

    /** Both pictures are PNGs of their size with the map drawn on them. */
    @Test
    public void pngMapsAre600And1200Pixels() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", null);
        save(a, "sample3", pick(a, Globals.ReportType.smallBitmap), false);
        assertCreated("sample3_600x600.png");
        save(a, "sample3", pick(a, Globals.ReportType.largeBitmap), false);
        assertCreated("sample3_1200x1200.png");
        for (int size : new int[]{600, 1200}) {
            // ImageIO reads the PNG straight from disk, independently of Android's decoder.
            java.awt.image.BufferedImage map = javax.imageio.ImageIO.read(report("sample3", "sample3_" + size + "x" + size + ".png"));
            assertEquals(size, map.getWidth());
            assertEquals(size, map.getHeight());
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            // Every third pixel is sampled in both directions. More than one colour shows that
            // something was drawn on the background.
            for (int y = 0; y < size; y += 3) for (int x = 0; x < size; x += 3) colours.add(map.getRGB(x, y));
            assertTrue("blank map", colours.size() > 1);
        }
    }

    /** All formats: every format under the typed name (GPX for a GPS survey), DXF text 1; e-mail sends the folder. */
    @Test
    public void allFormatsWritesEachFormatAndMailsTheFolder() throws Exception {
        // An address is set so that Save and e-mail has a recipient for the mail.
        ActivitySaveAs a = openSaveAs(OWN, "owner@site.example");
        // This earlier CSV stays in the folder and must be listed and sent alongside the new
        // files.
        save(a, "site9", pick(a, Globals.ReportType.spreadsheet), false); // an older report in the folder
        Intent chooser = save(a, "all9", pick(a, Globals.ReportType.allFormats), true);

        // The sorted folder holds nine all9 files plus the earlier site9.csv. All formats writes
        // no attribute report and no template.
        List<String> files = new ArrayList<>(Arrays.asList(new File(Globals.MapSmartDirString + "site9").list()));
        Collections.sort(files);
        assertEquals(Arrays.asList("all9.asc", "all9.csv", "all9.dxf", "all9.gpx", "all9.pdf", "all9.raw", "all9.txt",
                "all9_1200x1200.png", "all9_600x600.png", "site9.csv"), files);
        // All formats writes DXF text at height 1, whatever the spinner holds.
        assertTrue(read(report("site9", "all9.dxf")).contains("0\r\nTEXT\r\n8\r\nPointNumbers\r\n40\r\n1\r\n"));
        assertTrue(read(report("site9", "all9.asc")).contains("\r\n11,25.00,-35.00,-1.50,44.9996851,-121.9996829,98.50,Hydrant\r\n"));
        // The PDF row for point 12 shows latitude and longitude, because this is a GPS survey.
        assertTrue(pdfText(report("site9", "all9.pdf"), 2).contains("12 45.0000001 -121.9999998 100.00 Point Checkpoint 1\n"));

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("owner@site.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<String> sent = new ArrayList<>();
        // Only file names are compared, so the mail must attach exactly the files in the folder,
        // including the older CSV.
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) sent.add(new File(u.getPath()).getName());
        Collections.sort(sent);
        assertEquals(files, sent);
    }

    /** Attribute reports are offered only when a point has attributes; each point's attributes follow its line. */
    @Test
    public void attributeReportsListEachPointsAttributes() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "attr9", pick(a, Globals.ReportType.attributes_csv), false);
        save(a, "attr9", pick(a, Globals.ReportType.attributes_txt), false);

        // The attribute CSV has the same header as the plain CSV. Each point row has as many
        // fields as the header.
        List<String> csv = lines(report("site9", "attr9.csv"));
        assertEquals("Point,Latitude,Longitude,Altitude,Type,Name,Category,Subcategory,Note", csv.get(5));
        assertEquals(csv.get(5).split(",").length, csv.get(6).split(",", -1).length);
        // Point 7's row is followed by one row per attribute with an empty point column, then
        // name, value and remark, and then point 8's row follows.
        assertEquals(Arrays.asList("7,45.00009,-121.9998732,101.00,Area,Pad,Concrete,Slab,", ",Material,Concrete,", ",Height,0.15,kerb",
                "8,45.00009,-121.9996195,101.10,Area,Pad,Concrete,Slab,"), csv.subList(13, 17));

        List<String> txt = lines(report("site9", "attr9.txt"));
        // In the text form each attribute is indented under its point as "name: value remark".
        assertEquals(Arrays.asList("2       45.00027      -122              100.50   Line        Fence        Gate", "       Height: 2.5 post"),
                txt.subList(6, 8));
        assertEquals(Arrays.asList("11      44.9996851    -121.9996829       98.50   Point                    Utility Water Hydrant",
                "       Material: Iron "), txt.subList(18, 20));
    }

    @Test
    public void formatsOfferedFollowTheSurvey() throws Exception {
        // The spinner order matters because pick uses positions. These nine formats come first for
        // any survey.
        List<Globals.ReportType> always = Arrays.asList(Globals.ReportType.pdf, Globals.ReportType.ascii, Globals.ReportType.text,
                Globals.ReportType.spreadsheet, Globals.ReportType.cad, Globals.ReportType.raw, Globals.ReportType.smallBitmap,
                Globals.ReportType.largeBitmap, Globals.ReportType.allFormats);
        List<Globals.ReportType> sample = new ArrayList<>(always);
        // sample3 adds only Template, at the end.
        sample.add(Globals.ReportType.Template);
        assertEquals(sample, offered(openSaveAs("sample3.ms4d", null)));

        List<Globals.ReportType> own = new ArrayList<>(always);
        // site9 also gets GPX right after PDF, and its attribute reports just before Template.
        own.add(1, Globals.ReportType.gpx);
        own.addAll(Arrays.asList(Globals.ReportType.attributes_csv, Globals.ReportType.attributes_txt, Globals.ReportType.Template));
        assertEquals(own, offered(openSaveAs(OWN, null)));
    }

    /** The template goes to MapSmart/Data, its points read-only without shots, and New File lists and opens it. */
    @Test
    public void templateIsWrittenToDataAndNewFileUsesIt() throws Exception {
        ActivitySaveAs a = openSaveAs(OWN, null);
        save(a, "yard9", pick(a, Globals.ReportType.Template), false);
        // The toast confirms the write, but the template goes to MapSmartDataDir, not to the
        // survey's report folder.
        assertCreated("yard9.ms4dt");
        assertFalse(report("site9", "yard9.ms4dt").exists());
        List<String> tpl = lines(new File(Globals.MapSmartDataDir, "yard9.ms4dt"));
        // A header line plus one line per point gives thirteen lines.
        assertEquals(13, tpl.size());
        // Point 11's whole line is compared, so its coordinates, position and category fields must
        // come through from the survey unchanged.
        assertEquals("0011|0|2|0.00000000|Fore|true|25.00000000|-35.00000000|-1.50000000|false|44.99968506|-121.99968293|98.50000000|"
                + "0.00000000|0.00000000|P\\F\\\\F\\0\\F\\|~|~|Utility|Water|~|Hydrant", tpl.get(11));

        // New File is built directly here, and the template is chosen through the dialog as a user
        // would do it.
        ActivityNewFile form = Robolectric.buildActivity(ActivityNewFile.class).setup().get();
        idle();
        ((EditText) form.findViewById(R.id.txtNewFileName)).setText("fromyard");
        button(form, R.string.g1_btn_from_template).performClick();
        AlertDialog d = dialog();
        Spinner templates = d.findViewById(R.id.spinnerTemplates);
        int pos = -1;
        // pos stays -1 if the template is not listed.
        for (int i = 0; i < templates.getCount(); i++) if (templates.getItemAtPosition(i).equals("yard9.ms4dt")) pos = i;
        templates.setSelection(pos);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A started screen shows the template was accepted.
        assertNotNull(shadowOf(form).getNextStartedActivity());
        assertEquals("fromyard", Globals.cFile.Name);
        assertEquals(12, Globals.records.size());
        // The point is looked up by number, so the order of the records does not affect this
        // check.
        Record hydrant = Globals.records.getRecordByPointNumber(11);
        assertTrue(hydrant.ReadOnly);
        assertEquals(25.0, hydrant.X, 0);
        assertEquals(0.0, hydrant.Shot1.SD, 0);
    }

    /** An existing name asks first: Cancel leaves the file, OK writes it again. */
    @Test
    public void existingNameAsksBeforeOverwriting() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", null);
        int ascii = pick(a, Globals.ReportType.ascii);
        save(a, "sample3", ascii, false);
        File asc = report("sample3", "sample3.asc");
        // The report's content is replaced so that a rewrite can be told apart from a kept file.
        Files.write(asc.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // The same name is typed again while ascii is still selected, so Save finds the existing
        // file.
        type(a, "sample3");
        a.findViewById(R.id.btnSave).performClick();
        AlertDialog ask = dialog();
        assertEquals("Overwrite file sample3.asc ?", ((TextView) ask.findViewById(R.id.txtConfirmPrompt)).getText().toString());
        // Cancel closes the prompt without starting the writer, so the file keeps "old".
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("old", read(asc));

        // The second Save shows the prompt again, and OK starts the writer, which save() would
        // otherwise wait for.
        a.findViewById(R.id.btnSave).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitForWriter(a);
        // The rewritten report contains point 6's row again in place of "old".
        assertTrue(read(asc).contains("\r\n6,60.00,20.00,0.50,Hydrant\r\n"));
    }

    @Test
    public void saveAndEmailSendsTheFile() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", "owner@site.example");
        Intent chooser = save(a, "sample3", pick(a, Globals.ReportType.raw), true);
        assertEmailOf(chooser, report("sample3", "sample3.raw"), "owner@site.example");
    }

    // ---------------------------------------------------------------- the saved reports

    @Test
    public void savedReportIsEmailed() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", "owner@site.example");
        save(a, "sample3", pick(a, Globals.ReportType.text), false);
        save(a, "sample3", pick(a, Globals.ReportType.ascii), false);
        // Two reports are written so that the list has more than one row and selecting by name
        // matters.
        select(a, "sample3.txt");
        // The e-mail and delete buttons in the saved-reports layout are found by their tags.
        a.findViewById(R.id.saved_reports_layout).findViewWithTag("email").performClick();
        idle();
        assertEmailOf(shadowOf(a).getNextStartedActivity(), report("sample3", "sample3.txt"), "owner@site.example");
    }

    @Test
    public void savedReportIsDeletedOnlyAfterConfirming() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", null);
        save(a, "sample3", pick(a, Globals.ReportType.text), false);
        save(a, "sample3", pick(a, Globals.ReportType.ascii), false);
        // The delete view is found once and pressed twice below.
        View delete = a.findViewById(R.id.saved_reports_layout).findViewWithTag("delete");

        select(a, "sample3.txt");
        delete.performClick();
        AlertDialog ask = dialog();
        assertEquals("Delete file sample3.txt?", ((TextView) ask.findViewById(R.id.txtConfirmPrompt)).getText().toString());
        // Cancel leaves the file in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(report("sample3", "sample3.txt").exists());

        delete.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(report("sample3", "sample3.txt").exists());
        assertTrue(report("sample3", "sample3.asc").exists());
        // After deleting, the list is read again and holds only the remaining report.
        assertEquals(Collections.singletonList("sample3.asc"), listed(a));
    }

    /** LEGACY graphics: NATIVE BitmapFactory.decodeFile needs java.io opened to Robolectric, which the build does not do. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void longPressOnAPngPreviewsIt() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", null);
        save(a, "sample3", pick(a, Globals.ReportType.smallBitmap), false);
        save(a, "sample3", pick(a, Globals.ReportType.ascii), false);
        ListView list = a.findViewById(R.id.MSreportfiles);
        int png = listed(a).indexOf("sample3_600x600.png");
        // The long-press listener is called directly with a null view, using the row's position as
        // both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, png, png);
        AlertDialog shown = dialog();
        assertTrue(shown.isShowing());
        assertEquals("sample3_600x600.png", ((TextView) shown.findViewById(R.id.lblPictureFileName)).getText().toString());
        // The preview's bitmap is decoded from the saved file, so its size matches the 600-pixel
        // report.
        Bitmap picture = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.ivPicture)).getDrawable()).getBitmap();
        assertEquals(600, picture.getWidth());
        assertEquals(600, picture.getHeight());
    }

    /** A saved PDF opens in a viewer only for the hard-coded owner address (devices-storage.md §9). */
    @Test
    public void pdfOpensInAViewerOnlyForTheOwnerAddress() throws Exception {
        ActivitySaveAs a = openSaveAs("sample3.ms4d", "someone@site.example");
        // A viewer is registered in both cases, so only the report address differs between them.
        installViewer();
        // For this address save returns no Intent, and the screen stays open.
        assertNull(save(a, "sample3", pick(a, Globals.ReportType.pdf), false));
        assertFalse(a.isFinishing());

        a = openSaveAs("sample3.ms4d", "owner@mail.example");
        installViewer();
        // For the owner address the screen starts ACTION_VIEW on the written PDF and finishes
        // itself.
        Intent view = save(a, "view3", pick(a, Globals.ReportType.pdf), false);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(report("sample3", "view3.pdf").getPath(), view.getData().getPath());
        assertTrue(a.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * From the start: Saved Surveys, tap the survey, Open, then (if given) the report e-mail in
     * Settings, then Save As from the shot screen's menu.
     */
    private static ActivitySaveAs openSaveAs(String survey, String reportEmail) throws Exception {
        // AppHost.start runs first for every test, before any survey is copied in or opened.
        AppHost.start();
        // The copy replaces any earlier one, so every test starts from the same site9.ms4d.
        try (InputStream in = ActivitySaveAsTest.class.getResourceAsStream(OWN)) {
            Files.copy(in, new File(Globals.MapSmartDataDir, OWN).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ActivitySavedSurveys saved = Robolectric.buildActivity(ActivitySavedSurveys.class).setup().get();
        ListView files = saved.findViewById(R.id.MapSmartFiles);
        // Every row whose survey name matches is clicked. If none matches, nothing is selected
        // before Open is pressed.
        for (int i = 0; i < files.getCount(); i++) {
            if (((SurveyFileListEntry) files.getItemAtPosition(i)).SurveyName.equals(survey)) files.performItemClick(null, i, i);
        }
        idle();
        button(saved, R.string.g3_open).performClick();
        // open starts the shot screen from the Intent that Saved Surveys queued.
        Activity shots = open(shadowOf(saved).getNextStartedActivity());
        // The phone draws the shot screen, which sizes its map (Globals.zmap) to the view.
        View root = shots.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));

        if (reportEmail != null) {
            // The Settings dialog is opened from the shot screen's menu, and the address is stored
            // through save_settings.
            shadowOf(shots).clickMenuItem(R.id.action_mapsmart_settings);
            DialogMapSmartSettings settings = follow(DialogMapSmartSettings.class);
            ((EditText) settings.findViewById(R.id.txtSettingsReportEmail)).setText(reportEmail);
            settings.save_settings(null);
            assertEquals(reportEmail, Globals.ReportEmail);
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // back to the shot screen
        }
        // The Save As Intent is taken from the application, and the activity is built from it
        // below.
        shadowOf(shots).clickMenuItem(R.id.action_save_as);
        Intent saveAs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySaveAs.class.getName(), saveAs.getComponent().getClassName());
        // The lifecycle is driven step by step, so focus can be set after resume and before the
        // window becomes visible.
        ActivityController<ActivitySaveAs> c = Robolectric.buildActivity(ActivitySaveAs.class, saveAs).create().start().postCreate(null).resume();
        // A phone (target SDK 22) focuses the first focusable view, the file name, on the first
        // layout; Robolectric's ShadowActivity answers getCurrentFocus() from its own field.
        shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.txtReportFileName));
        // Once the screen is visible and top-resumed, idle runs the work it posted, such as
        // filling the format spinner.
        c.visible().topActivityResumed(true);
        idle();
        // The report name defaults to the survey name without the .ms4d extension.
        assertEquals(survey.replace(".ms4d", ""), ((EditText) c.get().findViewById(R.id.txtReportFileName)).getText().toString());
        return c.get();
    }

    /**
     * Returns the format's spinner position and fails if the survey does not offer it. Positions
     * vary by survey, because GPX shifts the later entries.
     */
    private static int pick(ActivitySaveAs a, Globals.ReportType type) {
        List<Globals.ReportType> offered = offered(a);
        assertTrue(type + " not offered", offered.contains(type));
        return offered.indexOf(type);
    }

    private static List<Globals.ReportType> offered(ActivitySaveAs a) {
        Spinner formats = a.findViewById(R.id.reportformat_spinner);
        List<Globals.ReportType> rv = new ArrayList<>();
        for (int i = 0; i < formats.getCount(); i++) rv.add(((ReportTypeListEntry) formats.getItemAtPosition(i)).ReportType);
        return rv;
    }

    private static void type(ActivitySaveAs a, String name) {
        ((EditText) a.findViewById(R.id.txtReportFileName)).setText(name);
    }

    /**
     * Types the name, picks the format and presses Save (or Save and e-mail), then waits for the
     * writer. Returns the Intent the screen started, if any.
     */
    private static Intent save(ActivitySaveAs a, String name, int format, boolean email) throws Exception {
        // The name and format are set first, and idle lets the spinner's selection listener run
        // before a button is pressed.
        type(a, name);
        ((Spinner) a.findViewById(R.id.reportformat_spinner)).setSelection(format);
        idle();
        a.findViewById(email ? R.id.btnSaveAndEmail : R.id.btnSave).performClick();
        // A visible progress bar shows that the button actually started the writer. Without it,
        // waitForWriter would return at once.
        assertEquals("no writer started", View.VISIBLE, a.findViewById(R.id.pb).getVisibility());
        waitForWriter(a);
        // A stack.trace file in the data folder is taken as the writer's error log, so its
        // presence fails the save.
        assertFalse("the writer logged an error", new File(Globals.MapSmartDataDir, "stack.trace").exists());
        // The started Intent is removed from the queue, so a later call sees only what happens
        // after it.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The report is written on a background task; its end hides the progress bar. */
    private static void waitForWriter(ActivitySaveAs a) throws InterruptedException {
        View progress = a.findViewById(R.id.pb);
        // Polling is capped at sixty seconds. The idle call on each pass lets the writer's posted
        // completion hide the bar.
        long end = System.currentTimeMillis() + 60000;
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertFalse("report not written in time", progress.getVisibility() == View.VISIBLE);
    }

    private static void assertCreated(String name) {
        assertEquals(name + " created", ShadowToast.getTextOfLatestToast());
    }

    private static void assertEmailOf(Intent chooser, File file, String to) {
        // Save and e-mail wraps an ACTION_SEND in a chooser. The inner Intent carries one
        // recipient, one stream and a subject naming the file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(to, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(file.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Emailing " + file.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static List<String> listed(ActivitySaveAs a) {
        ListView list = a.findViewById(R.id.MSreportfiles);
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rv.add((String) list.getItemAtPosition(i));
        return rv;
    }

    private static void select(ActivitySaveAs a, String name) {
        ListView list = a.findViewById(R.id.MSreportfiles);
        // indexOf gives -1 when the name is not listed, and that index is then clicked as given.
        int i = listed(a).indexOf(name);
        list.performItemClick(null, i, i);
    }

    /** A PDF viewer is installed. */
    private static void installViewer() {
        // The resolver is registered for ACTION_VIEW, so the screen's check for a PDF viewer finds
        // an activity.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), viewer);
    }

    private static File report(String survey, String name) {
        // MapSmartDirString is joined to the survey name directly, so it must end with a
        // separator.
        return new File(Globals.MapSmartDirString + survey, name);
    }

    private static List<String> lines(File f) throws Exception {
        // All reports use CRLF line ends, and split drops any trailing empty lines.
        return Arrays.asList(read(f).split("\r\n"));
    }

    /** The records of site9.ms4d, split into their fields. */
    private static List<String[]> points() throws Exception {
        List<String[]> rv = new ArrayList<>();
        try (InputStream in = ActivitySaveAsTest.class.getResourceAsStream(OWN)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r\n")) {
                // Only lines that start with four digits and a pipe are point records, which
                // leaves out the header line.
                if (line.matches("\\d{4}\\|.*")) {
                    // The -1 limit keeps empty trailing fields, so field indexes stay fixed.
                    String[] f = line.split("\\|", -1);
                    // The leading zeros are removed, so "0011" becomes "11" to match the reports.
                    f[0] = Integer.toString(Integer.parseInt(f[0]));
                    rv.add(f);
                }
            }
        }
        // site9 has twelve points; a different count means the resource has changed.
        assertEquals(12, rv.size());
        return rv;
    }

    private static String note(String[] p) {
        // "~" marks an empty field in the survey file, and reports print it as nothing.
        return p[21].equals("~") ? "" : p[21];
    }

    private static String f2(String v) {
        // Locale.US makes the decimal separator a dot whatever the default locale is.
        return String.format(Locale.US, "%.2f", Double.parseDouble(v));
    }

    /** Decimal degrees as the reports print them: up to 7 decimals, no trailing zeros. */
    private static String deg(String v) {
        // For example, -121.99974634 rounds to -121.9997463, and 45.00000000 is stripped down to
        // 45.
        return new BigDecimal(v).setScale(7, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
    }

    /** The point numbers named by each element (wpt or trkpt) of a GPX text, in order. */
    private static List<String> names(String gpx, String element) {
        List<String> rv = new ArrayList<>();
        // Splitting on the element name plus a space skips the text before the first element.
        String[] parts = gpx.split(element + " ");
        for (int i = 1; i < parts.length; i++) {
            // The text after "<name>Point " (12 characters) up to a space or '<' is taken, so
            // "<name>Point 11 </name>" yields "11".
            rv.add(parts[i].substring(parts[i].indexOf("<name>Point ") + 12).split("[ <]")[0]);
        }
        return rv;
    }

    private static List<String[]> pairs(String dxf) {
        String[] l = dxf.split("\r\n");
        List<String[]> rv = new ArrayList<>();
        // Codes are trimmed because DXF group codes may be padded with spaces, and an odd last
        // line is dropped.
        for (int i = 0; i + 1 < l.length; i += 2) rv.add(new String[]{l[i].trim(), l[i + 1]});
        return rv;
    }

    private static double header(List<String[]> pairs, String variable, String code) {
        for (int i = 0; i < pairs.size(); i++) {
            // This finds the variable's code-9 pair and then returns the first later value with
            // the given code. If the variable is absent, an AssertionError names it.
            if (pairs.get(i)[0].equals("9") && pairs.get(i)[1].equals(variable)) {
                for (int j = i + 1; j < pairs.size(); j++) if (pairs.get(j)[0].equals(code)) return Double.parseDouble(pairs.get(j)[1]);
            }
        }
        throw new AssertionError(variable);
    }

    private static String pdfText(File pdf, int pages) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            // The page count is asserted before extraction, so a report that spills onto an extra
            // page fails here.
            assertEquals(pages, doc.getNumberOfPages());
            return new PDFTextStripper().getText(doc);
        }
    }
}
