/*
 * Static helpers for a survey app. They format and parse numbers and dates in a locale-independent
 * way, and list report, picture, density, feature and GPS-point names from storage and from the
 * shared state in Globals. They also pick the next unused image file name, log errors to a
 * stack-trace file, check keys and the demo period, swap in device-specific icons, and choose
 * which activity to return to. Nearly every method reads Globals (the open survey cFile, records,
 * points, directories, context), so Globals must be set up before these helpers run, and the icon
 * methods also need the three resize_ fields set first. The listing methods return an empty array
 * when the folder is missing or cannot be listed.
 */
package com.syvara.mapsmart.SupportClasses;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvara.mapsmart.ActivityClasses.ActivityMain;
import com.syvara.mapsmart.ActivityClasses.BL_shotscreen;
import com.syvara.mapsmart.ActivityClasses.DialogHeightBluetooth;
import com.syvara.mapsmart.ActivityClasses.DialogHeightRTP;
import com.syvara.mapsmart.ActivityClasses.DialogMissingLineBluetooth;
import com.syvara.mapsmart.ActivityClasses.DialogMissingLineRTP;
import com.syvara.mapsmart.ActivityClasses.RAE_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAE_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAE_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAE_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAE_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RAE_volume;
import com.syvara.mapsmart.ActivityClasses.RAZ_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAZ_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAZ_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAZ_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAZ_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RAZ_volume;
import com.syvara.mapsmart.ActivityClasses.RR_gps_origin_step1;
import com.syvara.mapsmart.ActivityClasses.RR_origin_enter_cp2;
import com.syvara.mapsmart.ActivityClasses.RR_origin_shoot_cp2;
import com.syvara.mapsmart.ActivityClasses.RR_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_origin_step3;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RTP_origin;
import com.syvara.mapsmart.ActivityClasses.RTP_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RTP_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RTP_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RTP_volume;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Density;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * All members are static, so the only state lives in static fields here (gpsMenuPoints and the
 * resize_ fields) and in Globals.
 */
public class Utilities {

    // Take a double and convert to a formatted string with 2 decimals
    public static String FormatNum(Double value) {
        // Uses the default locale, so the separator may be a comma: 3.14159 gives "3.14" or
        // "3,14". Use toUSAn when a period is required.
        return String.format("%.2f", value);
    }

    // Take a double and convert to a formatted string with specified number of decimals
    public static String FormatNum(Double value, int decimals) {
        // The pattern is built at run time: decimals 3 gives "%.3f", which turns 1.23456 into
        // "1.235". A negative count makes an invalid pattern and throws.
        return String.format("%." + Integer.toString(decimals) + "f", value);
    }

    // Strip trailing zeros in a numerical string that has a decimal point
    public static String StripTrailingZeros(String number) {
        // Each pass drops one trailing zero, and drops the dot once the last fractional digit is
        // gone. So "12.500" becomes "12.50" then "12.5", and "3.00" becomes "3.0" then "3". After
        // the dot is gone contains(".") is false, so integer zeros such as the ones in "100" are
        // kept.
        while (number.endsWith("0") && number.contains(".")) {
            number = number.substring(0, number.length() - 1);
            if (number.endsWith(".")) number = number.substring(0, number.length() - 1);
        }
        return number;
    }

    // Take a string and return it right-padded with spaces to make it the specified length
    public static String padRight(String s, int n) {
        // Left-justifies s in a field of n characters, so ("ab", 5) gives "ab   ". Longer strings
        // are returned whole, not cut, and n must be at least 1 for the pattern to be valid.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of n characters, so ("ab", 5) gives "   ab". As with padRight,
     * nothing is truncated and n must be at least 1.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Right-aligns a number so its decimal point lands at index lastPosition, which lines up
     * columns of values.
     */
    public static String padLeftOfDecimal(String s, int lastPosition) {
        // First pads to a fixed width of 8 with ordinary spaces, so "12.5" becomes "    12.5" with
        // the dot at index 6.
        String output = String.format("%1$" + 8 + "s", s);
        int decimalPosition = output.indexOf(".");

        // Then prepends non-breaking spaces (U+00A0) one at a time until the dot reaches
        // lastPosition; with lastPosition 8 the example above gains two. If the dot already sits
        // at or past lastPosition nothing is added, and the string is never shortened.
        while (decimalPosition < lastPosition) {
            output = "\u00A0" + output;
            decimalPosition = output.indexOf(".");
        }

        return output;
    }

    // Get the list of survey feature object names (Areas, Curves and Lines)
    public static String[] getFeatureNames(Context context) {

        String[] rv;

        // Each entry is the localized caption, a space, then the hash name, so a caption "Area"
        // and the name "A1" give "Area A1".
        Collection<String> features = new ArrayList<>();
        for (String hashName : Globals.hshAreas.getHashNames()) {
            features.add(context.getString(R.string.CAP_AREA) + " " + hashName);
        }

        for (String hashName : Globals.hshCurves.getHashNames()) {
            features.add(context.getString(R.string.CAP_CURVE) + " " + hashName);
        }

        for (String hashName : Globals.hshLines.getHashNames()) {
            features.add(context.getString(R.string.CAP_LINE) + " " + hashName);
        }

        rv = features.toArray(new String[]{});
        // Sorts all entries together in case-sensitive String order, so the final order follows
        // the caption text and then the name, not the order in which the three hashes were read.
        java.util.Arrays.sort(rv);
        return rv;
    }

    // Choose the correct menu resource for AREA calc depending on the survey methodology
    public static int AreaMenuCaptionID() {
        // Baseline and range-range surveys share one area menu, and every other survey method
        // falls through to the RAE/RAZ menu. Globals.cFile must be non-null here.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                return R.menu.menu_calc_area_bl_rr;
            case stRangeRange:
                return R.menu.menu_calc_area_bl_rr;
        }
        return R.menu.menu_calc_area_rae_raz;
    }

    public static void ensureReportDirectory() {
        File dir = new File(Globals.cFile.getReportDirectoryFullPath());
        // mkdir creates only the final directory level, so the parent path must already exist for
        // the report directory to appear.
        if (!dir.exists()) dir.mkdir();
    }

    // get array of file names for all report files saved for the given survey
    public static String[] getReportFileNames(String surveyName) {
        String[] rv = {};

        // Without a usable SD card the empty array is returned at once.
        if (!Globals.ValidSDcard) return rv;

        // The survey's folder is MapSmartDirString plus the cleaned survey name, the same layout
        // that getPictureNames and the image-file methods use.
        File directory = new File(Globals.MapSmartDirString + SurveyFile.cleanFileName(surveyName));
        if (directory.exists()) {
            ArrayList<String> names = new ArrayList<>();
            File[] files = directory.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // case also yields the empty array.
            if (files == null) return rv;
            // Newest first, because a larger lastModified sorts earlier. Files with equal times
            // keep their relative order from listFiles, since object sorting in Arrays.sort is
            // stable.
            Arrays.sort(files, new Comparator() {
                // sort descending by file date
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });

            // Every entry is listed, including any subfolders, because no filter is applied here.
            for (File file: files) {
                names.add(file.getName());
            }

            rv = names.toArray(new String[] {});
        }

        return rv;
    }

    // get array of file names for all images saved for the given survey
    public static String[] getPictureNames(String surveyName) {

        String[] rv = {};

        // The extension check ignores case, so "IMG.JPG" and "map.png" pass, while ".jpeg" files
        // do not.
        FilenameFilter fileNameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if(name.toLowerCase().endsWith(".jpg")){
                    return true;
                } else if(name.toLowerCase().endsWith(".png")) {
                    return true;
                }else{
                    return false;
                }
            }
        };

        ArrayList<String> names = new ArrayList<>();
        File dirPics = new File(Globals.MapSmartDirString + SurveyFile.cleanFileName(surveyName));
        // No SD-card check is made here; a missing folder makes listFiles return null, and the
        // empty array is returned.
        File[] files = dirPics.listFiles(fileNameFilter);
        if (files != null) {
            for (File file: files) {
                names.add(file.getName());
            }

            // Sorted alphabetically regardless of case, unlike the date ordering of the report and
            // point-picture lists.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

            rv = names.toArray(new String[]{});
        }

        return rv;
    }

    // Get the next unused origin image file for the current survey
    public static File getNextOriginImageFile() {
        String cleanedName = Globals.cFile.getCleanFileName();
        // Files go in the survey's own folder and are named after it, so a cleaned name "Site"
        // gives "Site/Site_1.jpg" under MapSmartDirString.
        String filename = Globals.MapSmartDirString + cleanedName + File.separator
                + cleanedName;

        java.io.File fImgFile;
        // Probes _1, _2 and so on, and returns the first name not yet on disk; with _1 and _2
        // present it returns _3. The file is not created, so two calls made before anything is
        // saved return the same name.
        int iCtr = 1;
        fImgFile = new java.io.File(filename + "_" + Integer.toString(iCtr) + ".jpg");
        while (fImgFile.exists()) {
            iCtr++;
            fImgFile = new java.io.File(filename + "_" + Integer.toString(iCtr) + ".jpg");
        }
        return fImgFile;
    }

    public static File getNextPointImageFile() {

        // Uses the survey Name with Globals.FileSuffix4d removed, rather than getCleanFileName as
        // the origin-image method does.
        String fname = Globals.cFile.Name.replace(Globals.FileSuffix4d, "");

        // Names take the form <name>_point_<n>_<i>.jpg, where n is MaxPointNumber of the open
        // survey. This is the pattern getPointPictureNames searches for.
        String filename = Globals.MapSmartDirString + fname + File.separator
                + fname + "_" + "point_" + Integer.toString(Globals.cFile.MaxPointNumber());
        java.io.File fImgFile;
        // Same probing as for origin images: the first unused counter from 1 upward, and the file
        // is not created.
        int iCtr = 1;
        fImgFile = new java.io.File(filename + "_" + Integer.toString(iCtr) + ".jpg");
        while (fImgFile.exists()) {
            iCtr++;
            fImgFile = new java.io.File(filename + "_" + Integer.toString(iCtr) + ".jpg");
        }
        return fImgFile;
    }

    // Get array of picture file names saved for the given survey point
    public static String[] getPointPictureNames(String surveyName, int pointNumber) {

        String[] rv = {};

        // Without a usable SD card the empty array is returned at once.
        if (!Globals.ValidSDcard) return rv;

        File directory = new File(Globals.MapSmartDirString + SurveyFile.cleanFileName(surveyName));

        if (directory.exists()) {
            ArrayList<String> names = new ArrayList<>();
            File[] files = directory.listFiles();
            if (files == null) return rv;
            // Oldest first, the reverse of getReportFileNames, so a point's pictures appear in
            // modification-time order.
            Arrays.sort(files, new Comparator() {
                // sort ascending by file date
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return 1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            for (File file: files) {
                // The underscore after the number stops point 1 from matching point 12's files:
                // "_point_1_" does not occur in "S_point_12_1.jpg".
                if (file.getName().contains("_point_" + Integer.toString(pointNumber) + "_"))
                    names.add(file.getName());
            }

            rv = names.toArray(new String[] {});
        }


        return rv;
    }

    // Gets the list of densities available to a lab weight calc
    public static String[] getDensityNames(Context context) {
        String[] rv = {};

        Collection<String> density_names = new ArrayList<>();
        // Entry 0 is always the skip caption, so density i of Globals.densities appears at index
        // i+1, and callers must subtract one to map back.
        density_names.add(context.getString(R.string.TXT_SKIP));
        for (Density density: Globals.densities)
            density_names.add(density.Name);

        if (density_names.size() > 0) rv = density_names.toArray(new String[] {});
        return rv;
    }

    // Gets the list of densities available to a lab weight calc
    public static String[] getDensityNamesAndDensities() {
        String[] rv = {};

        Collection<String> density_names = new ArrayList<>();
        for (Density density: Globals.densities)
            density_names.add(density.Name + "\r\n" + density.Density.toString() + " " + density.OutputUnits);

        if (density_names.size() > 0) rv = density_names.toArray(new String[] {});
        return rv;
    }

    // Gets the imported GPS points
    public static String[] getGPSpointNames(Context context) {
        String[] rv = {};
        Collection<String> gps_names = new ArrayList<>();

        // Calls Globals.ReadGpsPoints before listing, so the names reflect gps_points as that call
        // leaves it.
        Globals.ReadGpsPoints();
        for (LatLon XYZ: Globals.gps_points)
            gps_names.add(XYZ.Name);

        if (gps_names.size() > 0) rv = gps_names.toArray(new String[] {});
        return rv;
    }

    // The points of the last GPS point menu, in menu order: item id n is entry n-1.
    public static ArrayList<LatLon> gpsMenuPoints;

    /**
     * Builds a popup of the open survey's named point features followed by all imported GPS
     * points. It rebuilds gpsMenuPoints in the same order, so a click handler maps item id n to
     * gpsMenuPoints.get(n - 1).
     */
    public static PopupMenu getGPSpointMenu(Context context, View v) {

        PopupMenu rv = new PopupMenu(context, v);
        // Ids start at 1 and rise by one per item across both groups. Two survey points and three
        // imported points give ids 1 to 5, with id 3 being the first imported point.
        int itemId = 1;
        gpsMenuPoints = new ArrayList<>();

        // Get all named point features in the current survey
        if (Globals.cFile != null) {
            for (Record rec : Globals.records) {
                // Only records whose feature is a Point with a non-empty name qualify; unnamed
                // points and other feature types are skipped.
                if (rec.feature != null && rec.feature.Type == Feature.Mode.Point && rec.feature.Name.length() > 0) {
                    LatLon p = new LatLon();
                    p.setAltitude(rec.getAltitude());
                    p.Latitude = rec.Latitude;
                    p.Longitude = rec.Longitude;
                    p.Name = rec.feature.Name;
                    gpsMenuPoints.add(p);
                    rv.getMenu().add(Menu.NONE, itemId, Menu.NONE, p.Name);
                    itemId++;
                }
            }
        }

        // Get all imported GPS points
        for (LatLon p : Globals.gps_points) {
            gpsMenuPoints.add(p);
            rv.getMenu().add(Menu.NONE, itemId, Menu.NONE, p.Name);
            itemId++;
        }


        return rv;
    }

    // Convert degrees to decimal, DMS string if necessary
    public static String toDMSstring(Double degrees) {
        // Rejects NaN and values outside -180..180 with IllegalArgumentException. A null argument
        // throws NullPointerException when it is unboxed.
        if(degrees < -180 || degrees > 180 || Double.isNaN(degrees)){
            throw new IllegalArgumentException("coordinate=" + degrees);
        }

        // Now make use of user preferences to decide how to output values
        Boolean useDMS;
        // The open survey's DMS setting takes precedence; the global preference applies only when
        // no survey is open.
        if (Globals.cFile != null) useDMS = Globals.cFile.DMS;
        else useDMS = Globals.DMS;

        if (!useDMS) { // user desired decimal degrees
            return Globals.decimalDMSFormat.format(degrees);
        } else {

            StringBuilder sb = new StringBuilder();
            if(degrees < 0){
                sb.append('-');
                degrees = -degrees;
            }

            // Works on the absolute value after writing the sign. For -12.5 it writes "-12", then
            // 0.5 × 60 = 30 minutes and 0 seconds, producing "-12:30:0".
            int d = (int)Math.floor(degrees);
            sb.append(d).append(':');

            double minutes = (degrees - d) * 60;
            int m = (int)Math.floor(minutes);
            sb.append(m).append(':');

            double seconds = (minutes - m) * 60;
            // Seconds keep up to four decimals with no trailing zeros, so 7.5 seconds prints
            // "7.5". DecimalFormat uses the default locale's decimal separator.
            DecimalFormat df = new DecimalFormat("###.####");
            sb.append(df.format(seconds));

            String rv = sb.toString();

            return rv;
        }
    }

    /**
     * Eight decimals, and any comma the default locale produces is replaced with a period, so 12.3
     * gives "12.30000000" everywhere.
     */
    public static String toUSAg(Double number) {
        return String.format("%.8f", number).replace(',', '.');
    }

    /**
     * Same as toUSAg with two decimals, so 2.5 gives "2.50".
     */
    public static String toUSAn(Double number) {
        return String.format("%.2f", number).replace(',', '.');
    }

    /**
     * parseDouble ignores locale and accepts only a period separator, matching toUSAg and toUSAn.
     * A null or malformed string yields NaN instead of an exception.
     */
    public static Double fromUSA(String num) {
        double rv;
        try {
            rv = Double.parseDouble(num);
        } catch (Exception ex) {
            rv = Double.NaN;        // tried to parse what we were told was a number, but failed
        }
        return rv;
    }
    /**
     * Any parse failure, including a null string, yields the current date and time instead of an
     * exception, so an unreadable stored date becomes now.
     */
    public static Date fromDateUSA(String dteString)
    {
        Date dte;
        try {
            dte = Globals.dateFormatUSA.parse(dteString);
        } catch (Exception ex) {
            dte = new Date();
        }
        return dte;
    }
    /**
     * Formats with the same Globals.dateFormatUSA that fromDateUSA parses with.
     */
    public static String toDateUSA(Date dte)
    {
        String rv;
        rv = Globals.dateFormatUSA.format(dte);
        return rv;
    }

    /**
     * Like fromUSA(String) but returns def on failure, so def may be null, and the result is then
     * null.
     */
    public static Double fromUSA(String num, Double def) {
        Double rv;
        try {
            rv = Double.parseDouble(num);
        } catch (Exception ex) {
            rv = def;               // tried to parse what we were told was a number, but failed
        }
        return rv;
    }

    /**
     * Rounds half up at the given number of decimals via BigDecimal, so (2.5678, 2) gives 2.57. A
     * negative precision throws IllegalArgumentException. NaN or infinite input throws
     * NumberFormatException from BigDecimal, and null throws when unboxed.
     */
    public static Double round(Double unrounded, int precision) {
        if (precision < 0)
            throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(unrounded);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Float variant: the float is widened to double for BigDecimal and narrowed back, so (1.256f,
     * 2) gives 1.26f within float precision.
     */
    public static float round(float unrounded, int precision) {
        if (precision < 0)
            throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(unrounded);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    /**
     * Copies the file into the email backup directory under the same name and returns a file Uri
     * for that copy; the original is left in place.
     */
    public static Uri EmailUri(File origFile) {
        Uri rv;
        File fTmpUri = new File(Globals.MapSmartEmailBackupDirString + origFile.getName());
        // A copy already there with the same name is deleted first, so the fresh copy replaces it.
        if (fTmpUri.exists()) fTmpUri.delete();
        if (origFile.exists()) {
            try {
                FileChannel in = new FileInputStream(origFile).getChannel();
                fTmpUri.createNewFile();
                FileChannel out = new FileOutputStream(fTmpUri).getChannel();
                // Copies the whole source in one transfer into the new, empty target starting at
                // position 0.
                out.transferFrom(in, 0, in.size());
                in.close();
                out.close();
                rv = Uri.fromFile(fTmpUri);
            } catch (Exception e) {
                // Any failure is logged and makes the result null, as does a missing original, so
                // callers must handle null.
                logError(e, "Utilities::EmailUri");
                rv = null;
            }
        }
        else {
            rv = null;
            logError("Utilities::EmailUri - original file not found");
        }
        return rv;
    }

    public static String getVersionString() {
        String Version = "";

        try {
            // The result is the localized version caption plus versionName from the package
            // manager; any failure gives the fixed English fallback.
            PackageInfo pInfo = Globals.context.getApplicationContext().getPackageManager().getPackageInfo(Globals.context.getApplicationContext().getPackageName(), 0);
            Version = Globals.context.getString(R.string.TXT_VERSION) + " " +  pInfo.versionName;

        } catch (Exception e) {
            Version = "Version: <Not Found>";
        }

        return Version;
    }

    /**
     * Checks a key against a username and an offset. Before any check it sets Globals.MachineID
     * from the username, so that global changes even when the key is rejected.
     */
    public static Boolean ValidateKey(String username, String userkey, long offset) {
        Boolean rv = true;

        // MachineID is the uppercase hex form of the array hash of the uppercased username's
        // characters, so letter case in the name does not matter.
        Globals.MachineID = String.format("%X", Arrays.hashCode(username.toUpperCase().toCharArray()));
        char[] keyChars = userkey.toCharArray();
        int checksum = 0;
        // XORs every key character except the last two. The key must end with this value in
        // uppercase hex, otherwise it is rejected straight away.
        for (int k=0; k < userkey.length() - 2;k++){
            checksum = checksum ^ keyChars[k];
        }

        String sCheckSum = String.format("%X", checksum);
        if (!userkey.endsWith(sCheckSum)){
            return false;
        }

        // The number is only the digits in machine ID
        char[] charDigits = Globals.MachineID.toCharArray();
        String sTempA = "";

        // Keeps only the characters '0' to '9', whose byte values lie strictly between 47 and 58.
        for (int k=0; k < charDigits.length; k++) {
            if (((byte) charDigits[k] > 47) & ((byte) charDigits[k] < 58)) sTempA = sTempA + charDigits[k];
        }

        // If MachineID has no decimal digits the string is empty, and parseLong throws
        // NumberFormatException, which is not caught here.
        long A = Long.parseLong(sTempA);
        // Scanning starts at index 3. While the character at k is a digit and k is before the last
        // index, the character after it is appended, so the characters at positions 4, 6, 8 and so
        // on form a hex number.
        int k = 3;
        String sValue = "0x";
        char[] keyNumOnly = userkey.toCharArray();

        //Just the numerics of the key
        while (((( byte) keyNumOnly[k] > 47) & ((byte)keyNumOnly[k] < 58)) & (k < keyNumOnly.length - 1)) {
            sValue = sValue + keyNumOnly[k + 1];
            k = k + 2;
        }

        long B =  Long.decode(sValue);
        // The hex value minus offset, halved with integer division, must equal A. For example,
        // "0x1F4" is 500, and with offset 0 this gives 250, which passes only when A is 250.
        long C = (Long.decode(sValue) - offset) / 2;

        if (C != A) {
            return false;
        }

        return true;
    }

    /**
     * Appends the text as-is to the stack-trace file in the data directory, with no timestamp or
     * line break added; write failures are swallowed.
     */
    public static void logError(String text) {
        try{
            File gpxfile = new File(Globals.MapSmartDataDirString + Globals.StackTraceFile);

            FileWriter gpxwriter = new FileWriter(gpxfile, true);
            BufferedWriter out = new BufferedWriter(gpxwriter);
            out.append(text);
            out.close();

        } catch (IOException e) {
            // not even sure what to do here.  This IS logging.... log this???
        }
    }

    public static void logError(Throwable e, String errorType) {
        StackTraceElement[] elements = e.getStackTrace();
        // The report starts with the current time and the version string, followed by the error
        // type and the open survey's name when present.
        String errorReport = new Date().toString() + " MapSmart " + Utilities.getVersionString() + "\r\n\n";

        if (errorType.length() > 0) errorReport += "Error: " + errorType;
        if (Globals.cFile != null) {
            if (Globals.cFile.Name.length() > 0) errorReport += " Survey file: " + Globals.cFile.Name + "\r\n\n";
        }

        errorReport += e.toString() + "\r\n\n";

        errorReport += "--------- Stack trace ---------\r\n\n";
        for (int i=0; i<elements.length; i++) {
            errorReport += "    " + elements[i].toString() + "\r\n\n";
        }

        errorReport += "-------------------------------\r\n\n";

        errorReport += "------------ Cause ------------\r\n\n";
        // Only the direct cause and its frames are added; deeper causes in the chain are not
        // walked.
        Throwable cause = e.getCause();
        if (cause != null) {
            errorReport += cause.toString() + "\r\n\n";
            elements = cause.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                errorReport += "    " + elements[i].toString() + "\r\n\n";
            }
        }
        errorReport += "-------------------------------\r\n\n";

        try {
            Boolean append = true;
            File file = new File(Globals.MapSmartDataDirString + Globals.StackTraceFile);
            // Once the existing file exceeds 64000 bytes it is overwritten instead of appended,
            // which keeps the log to about that size plus one report.
            if (file.exists() && file.length() > 64000) { append = false; }

            FileWriter writer = new FileWriter(file, append);
            BufferedWriter out = new BufferedWriter(writer);
            out.append(errorReport);
            out.close();

        } catch (IOException ioe) {
            // not even sure what to do here.  This IS logging.... log this???
        }
    }

    /**
     * The device layouts the icon helpers serve: SamsungS7 uses drawables with the suffix "_128",
     * Zeno20 uses "_48", and Cedar uses the name without a suffix.
     */
    public enum resize_size_code {SamsungS7, Cedar, Zeno20}
    /**
     * resize_resources, resize_size and resize_package_name must all be set before any icon helper
     * runs, since each lookup calls getIdentifier on resize_resources with resize_package_name.
     */
    public static Resources resize_resources = null;
    public static resize_size_code resize_size;
    public static String resize_package_name;

    /**
     * Looks up the drawable by name plus the device suffix, so "calculator" on Zeno20 becomes
     * "calculator_48". resize_size must be non-null, because switching on a null enum throws
     * NullPointerException.
     */
    public static void set_menuitem_resource(MenuItem item, String resource_name) {

        switch (resize_size) {
            case SamsungS7 :
                item.setIcon(resize_resources.getIdentifier(resource_name + "_128", "drawable", resize_package_name));
                break;
            case Cedar :
                item.setIcon(resize_resources.getIdentifier(resource_name, "drawable", resize_package_name));
                break;
            case Zeno20 :
                item.setIcon(resize_resources.getIdentifier(resource_name + "_48", "drawable", resize_package_name));
                break;
            default:
                break;
        }
    }

    /**
     * Only these five item ids get device-specific icons; other items keep the icon from the menu
     * resource.
     */
    public static void set_menu_icons(Menu menu){
        MenuItem item;
        for (int i = 0; i< menu.size(); i++) {
            item = menu.getItem(i);
            switch(item.getItemId()) {
                case R.id.action_laser_status:
                    set_menuitem_resource(item, "batterygood");
                    break;
                case R.id.action_save_as:
                    set_menuitem_resource(item, "clipboard");
                    break;
                case R.id.action_results:
                    set_menuitem_resource(item, "calculator");
                    break;
                case R.id.action_point_detail:
                    set_menuitem_resource(item, "pointdetail");
                    break;
                case R.id.pager_done:
                    set_menuitem_resource(item, "ic_action_back");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same lookup as set_menuitem_resource but for an ImageView. Any other view type throws
     * ClassCastException, and resize_size must be non-null.
     */
    public static void set_icon_resource(View view, String resource_name) {

        switch (resize_size) {
            case SamsungS7 :
                ((ImageView)view).setImageResource(resize_resources.getIdentifier(resource_name + "_128", "drawable", resize_package_name));
                break;
            case Cedar :
                ((ImageView)view).setImageResource(resize_resources.getIdentifier(resource_name, "drawable", resize_package_name));
                break;
            case Zeno20 :
                ((ImageView)view).setImageResource(resize_resources.getIdentifier(resource_name + "_48", "drawable", resize_package_name));
                break;
            default:
                break;
        }
    }

    /**
     * Finds all Views in the hierarchy and checks for any that are ImageViews
     *
     * If one is found, it will look at the tag to determine what resource to load
     *
     * If the tag matches, the correct resource image is loaded instead of the default resource
     * image.
     *
     * @param view Top view containing the hierarchy of all Views to check (pass entire screen or ViewPager item tree when utilized)
     */
    public static void set_icon_images(View view ) {

        // Only ViewGroups are walked, so if the top view is itself an ImageView nothing is
        // changed.
        if(view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childAt = ((ViewGroup) view).getChildAt(i);
                if (childAt != null) {
                    if (childAt instanceof ImageView) {
                        ImageView image = (ImageView)childAt;
                        // The tag must be a String naming the base drawable; a non-String tag
                        // throws ClassCastException, and an untagged image is left as it is.
                        String resource_name = (String)image.getTag();
                        int id = 0;
                        if (resize_size != null && resource_name != null) {
                            switch (resize_size) {
                                case SamsungS7:
                                    id = resize_resources.getIdentifier(resource_name + "_128", "drawable", resize_package_name);
                                    break;
                                case Cedar:
                                    id = resize_resources.getIdentifier(resource_name, "drawable", resize_package_name);
                                    break;
                                case Zeno20:
                                    id = resize_resources.getIdentifier(resource_name + "_48", "drawable", resize_package_name);
                                    break;
                                default:
                                    break;
                            }
                            // getIdentifier returns 0 when no drawable matches, so a missing
                            // resource is logged and the default image is kept.
                            if (id != 0) {
                                image.setImageResource(id);
                            } else {
                                // Something is wrong with our resize_size code or a tag value in try file
                                logError("Tag resource error for tag " + resource_name);
                            }
                        }
                    } else if(childAt instanceof ViewGroup) {
                        // it's just a container, dig deeper
                        set_icon_images(childAt);
                    }
                }
            }

            // Once all the tags have replaced the images, require the layout to be redone
            view.requestLayout();
        }
    }

    /**
     * Counts whole days since the first install time using integer division; 10.5 days gives 10,
     * which leaves 20 days. It returns 0 after 30 days, when the clock reads earlier than the
     * install time, and on any failure.
     */
    public static int demoDaysLeft() {
        int rv = 0;
        final int demo_length = 30;         // number of days for demo version
        try {
            PackageInfo info = Globals.context.getPackageManager().getPackageInfo(Globals.context.getPackageName(), PackageManager.GET_PERMISSIONS);
            long install_date = info.firstInstallTime;
            Date today = new Date();
            Date installed = new Date(install_date);
            long days_since_install = (today.getTime() - installed.getTime()) / (1000 * 60 * 60 * 24);
            if (days_since_install <= demo_length && days_since_install >= 0)
                rv = demo_length - (int)days_since_install;
        } catch (Exception e) {
            logError(e, "demoDaysLeft");
        }
        return rv;
    }

    /**
     * Maps Globals.ShotProc to the screen that a finished dialog or calculation returns to. The
     * Intent is only built, not started, and unmatched values fall back to ActivityMain.
     */
    public static Intent getReturnIntent(Context context) {

        // Default to main activity
        Intent rv = new Intent(context, ActivityMain.class);

        // Globals.ShotProc must be non-null, because switching on a null enum throws
        // NullPointerException.
        switch (Globals.ShotProc) {
            case cBL:
                rv = new Intent(context, BL_shotscreen.class);
                break;
            case cTPorigin:
                // The origin screen depends on whether the open survey uses GPS, so Globals.cFile
                // must be set for this case.
                rv = Globals.cFile.GPS ? new Intent(context, RTP_gps_origin_step3.class) : new Intent(context, RTP_origin.class);
                break;
            case cRTPresectionLeftCP:
                rv = new Intent(context, RTP_resection_cp1.class);
                break;
            case cRTPresectionRightCP:
                rv = new Intent(context, RTP_resection_cp2.class);
                break;
            case cRTPresectionLeftCPgps:
                rv = new Intent(context, RTP_gps_resection_cp1.class);
                break;
            case cRTPresectionRightCPgps:
                rv = new Intent(context, RTP_gps_resection_cp2.class);
                break;
            case cRAEresectionLeftCP:
                rv = new Intent(context, RAE_resection_cp1.class);
                break;
            case cRAEresectionRightCP:
                rv = new Intent(context, RAE_resection_cp2.class);
                break;
            case cRAZresectionLeftCP:
                rv = new Intent(context, RAZ_resection_cp1.class);
                break;
            case cRAZresectionRightCP:
                rv = new Intent(context, RAZ_resection_cp2.class);
                break;
            case cRAEresectionLeftCPgps:
                rv = new Intent(context, RAE_gps_resection_cp1.class);
                break;
            case cRAEresectionRightCPgps:
                rv = new Intent(context, RAE_gps_resection_cp2.class);
                break;
            case cRAZresectionLeftCPgps:
                rv = new Intent(context, RAZ_gps_resection_cp1.class);
                break;
            case cRAZresectionRightCPgps:
                rv = new Intent(context, RAZ_gps_resection_cp2.class);
                break;
            case cRTP:
            case cRTPHD:
                rv = new Intent(context, RTP_shotscreen.class);
                break;
            case cRAE:
            case cRAEHD:
                rv = new Intent(context, RAE_shotscreen.class);
                break;
            // The volume recover and traverse modes return to the volume screen, while cRTrecover
            // and cRTtraverse below return to the plain RTP shot screen.
            case cRTPvolume:
            case cRTPvolumeRecover:
            case cRTPvolumeTraverse:
                rv = new Intent(context, RTP_volume.class);
                break;
            case cRAEvolume:
                rv = new Intent(context, RAE_volume.class);
                break;
            case cRAZ:
            case cRAZHD:
                rv = new Intent(context, RAZ_shotscreen.class);
                break;
            case cRAZvolume:
                rv = new Intent(context, RAZ_volume.class);
                break;
            case cRTPheight:
                rv = new Intent(context, DialogHeightRTP.class);
                break;
            case cRTPmissingLine:
                rv = new Intent(context, DialogMissingLineRTP.class);
                break;
            case cRR:
                rv = new Intent(context, RR_shotscreen.class);
                break;
            case cRRgpsoriginCp2SDINC:
                rv = new Intent(context, RR_gps_origin_step1.class);
                break;
            case cRRoriginCp2X:
                rv = new Intent(context, RR_origin_enter_cp2.class);
                break;
            case cRRoriginCp2SDINC:
                rv = new Intent(context, RR_origin_shoot_cp2.class);
                break;
            case cBTmissingLine:
                rv = new Intent(context, DialogMissingLineBluetooth.class);
                break;
            case cBTheight:
                rv = new Intent(context, DialogHeightBluetooth.class);
                break;
            case cRTrecover:
            case cRTtraverse:
                rv = new Intent(context, RTP_shotscreen.class);
                break;
            default:
                break;
        }

        return rv;
    }
}
