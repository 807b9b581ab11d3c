/*
 * Represents one surveyed point: its number, control-point links, one or two instrument shots,
 * planar X/Y/Z, optional latitude/longitude/altitude, feature, category, attributes and note.
 * CalcXYZ reads Globals.cFile.SurveyMethod and dispatches to one of five calculators. Each
 * calculator reads its control-point records from Globals.records, so those records must already
 * hold their coordinates before a dependent point is computed. getStringForm and setStringForm
 * round-trip the stored fields through one "|"-separated line, setMS3DStringForm reads a shorter
 * layout, and the Report methods format text output. X3D/Y3D/Z3D are a working copy that Init3D
 * fills and the Rotate and Translate methods then change in place.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.regex.Pattern;

public class Record {

    /**
     * In CalcRadialAZ, Fore adds the shot offset to the control point and any other value
     * subtracts it. In CalcBaseline and CalcRangeRange, Right versus any other value picks the
     * side of the baseline. ReportRawLine writes Fore/Back as FB and Left/Right as LR.
     */
    public enum OrientationType {
        Left, Right, Fore, Back
    }

    public int CP1;
    public int CpNum;
    /**
     * One field serves two views: getCP2/setCP2 treat it as the second control-point number,
     * truncated by intValue (3.0 gives 3), and getRefAZ/setRefAZ treat it as a reference azimuth.
     * Setting either view overwrites the other.
     */
    private Double mCP2refAZ;
    public Boolean Deleted;
    public Boolean ReadOnly;
    public Feature feature;
    public OrientationType Orientation;
    public int PointNumber;
    public Shot Shot1;
    public Shot Shot2;
    public Boolean Traversing;
    public String Category;
    public String SubCategory;
    public AttributeCollection Attributes;
    public String Note;
    public Double AntennaHeight;
    public Double Latitude;
    public Double Longitude;
    /**
     * Kept raw here and in the string form; getAltitude returns it minus AntennaHeight, so 105.0
     * with an antenna height of 1.8 reads back as 103.2.
     */
    private Double Altitude;
    public Double RMS;
    public Double X, Y, Z;
    public Double X2D, Y2D, Z2D;
    public Double X3D, Y3D, Z3D;

    /**
     * Field separator for both string forms. It is wrapped in Pattern.quote before split because a
     * bare "|" is regex alternation and would split between every character.
     */
    private static final String SEPCHAR = "|";

    private Double deltaZ;
    private Double deltaZleftCP;
    private Double deltaZrightCP;
    private Double newOriginElevationLeft;
    private Double newOriginElevationRight;

    /**
     * Every reference field gets a non-null default because getStringForm and the report methods
     * call toString, length and getStringForm on them without checks.
     */
    public Record() {
        CP1 = 0;
        CpNum = 0;
        mCP2refAZ = 0.0;
        Deleted = false;
        ReadOnly = false;
        feature = new Feature();
        Orientation = OrientationType.Fore;
        PointNumber = 0;
        Shot1 = new Shot();
        Shot2 = new Shot();
        Traversing = false;
        Category = "";
        SubCategory = "";
        Attributes = new AttributeCollection();
        Note = "";
        AntennaHeight = 0.0;
        Latitude = 0.0;
        Longitude = 0.0;
        Altitude = 0.0;
        RMS = 0.0;
        X = 0.0;
        Y = 0.0;
        Z = 0.0;
        X2D = 0.0;
        Y2D = 0.0;
        Z2D = 0.0;
        X3D = 0.0;
        Y3D = 0.0;
        Z3D = 0.0;
    };

    /**
     * Attributes is created before setStringForm runs because that method fills it in place, or
     * skips it when the field is "~". The X2D and X3D groups are not part of the string form, so
     * they are zeroed afterwards.
     */
    public Record(String stringform) {
        Attributes = new AttributeCollection();
        Deleted = false;
        setStringForm(stringform);
        X2D = 0.0;
        Y2D = 0.0;
        Z2D = 0.0;
        X3D = 0.0;
        Y3D = 0.0;
        Z3D = 0.0;
    }

    public Double getAltitude() { return Altitude - AntennaHeight; }
    public void setAltitude(Double altitude) { Altitude = altitude; }

    public int getCP2() { return mCP2refAZ.intValue(); }
    public void setCP2(int value) { mCP2refAZ = (double) value; }
    public Double getRefAZ() { return mCP2refAZ; }
    public void setRefAZ(Double value) { mCP2refAZ = value; }

    /**
     * Maps the orientation to its localized caption through the given context's string resources;
     * each of the four constants has its own case, so the empty default is only a fallback.
     */
    public String OrientationString(Context context) {

        switch (Orientation) {
            case Fore:
                return context.getString(R.string.CAP_FORE);
            case Back:
                return context.getString(R.string.CAP_BACK);
            case Left:
                return context.getString(R.string.CAP_LEFT);
            case Right:
                return context.getString(R.string.CAP_RIGHT);
            default:
                return "";
        }
    }

    public String PointNumberString() {
        return Integer.toString(PointNumber);
    }

    /**
     * Joins the optional label and note according to the global plot flags. Point 12 with note
     * "oak" gives "12 oak" with both on, "oak" with only notes, "12" with only labels and "" with
     * neither; the space appears only when both parts do.
     */
    public String PointNumberNoteString() {
        return (Globals.PlotLabels ? Integer.toString(PointNumber) : "") +
               (Globals.PlotNotes ? (Globals.PlotLabels ? " " : "") + Note :"");
    }

    /**
     * Writes 22 fields in the fixed order that setStringForm reads back by index, so a field added
     * here must be added at the same position there.
     */
    public String getStringForm() {

        // Left-pads the point number to four digits: 7 becomes "0007", which Integer.parseInt
        // later reads back as 7.
        String strPointNumber = "000" + Integer.toString(PointNumber);
        strPointNumber = strPointNumber.substring(strPointNumber.length() - 4);
        // Empty Category, SubCategory and Note are written as "~" so no field is empty.
        // String.split drops trailing empty strings, so an empty last field would otherwise leave
        // the parsed array one element short.
        return strPointNumber + SEPCHAR +
                Integer.toString(CpNum) + SEPCHAR +
                Integer.toString(CP1) + SEPCHAR +
                Utilities.toUSAg(mCP2refAZ) + SEPCHAR +
                Orientation.toString() + SEPCHAR +
                ReadOnly.toString() + SEPCHAR +
                Utilities.toUSAg(X) + SEPCHAR +
                Utilities.toUSAg(Y) + SEPCHAR +
                Utilities.toUSAg(Z) + SEPCHAR +
                Traversing.toString() + SEPCHAR +
                Utilities.toUSAg(Latitude) + SEPCHAR +
                Utilities.toUSAg(Longitude) + SEPCHAR +
                Utilities.toUSAg(Altitude) + SEPCHAR +
                Utilities.toUSAg(AntennaHeight) + SEPCHAR +
                Utilities.toUSAg(RMS) + SEPCHAR +
                feature.getStringForm() + SEPCHAR +
                Shot1.getStringForm() + SEPCHAR +
                Shot2.getStringForm() + SEPCHAR +
                (Category.length() == 0 ? "~" : Category) + SEPCHAR +
                (SubCategory.length() == 0 ? "~" : SubCategory) + SEPCHAR +
                Attributes.getStringForm() + SEPCHAR +
                (Note.length() == 0 ? "~" : Note);


    }

    /**
     * Same 22-field layout as getStringForm, but ReadOnly is written as true and both shots and
     * the attributes are replaced by "~". A record read back from this form is skipped by CalcXYZ
     * and keeps the coordinates written here.
     */
    public String getTemplateStringForm() {

        String strPointNumber = "000" + Integer.toString(PointNumber);
        strPointNumber = strPointNumber.substring(strPointNumber.length() - 4);
        return strPointNumber + SEPCHAR +
                Integer.toString(CpNum) + SEPCHAR +
                Integer.toString(CP1) + SEPCHAR +
                Utilities.toUSAg(mCP2refAZ) + SEPCHAR +
                Orientation.toString() + SEPCHAR +
                "true" + SEPCHAR +
                Utilities.toUSAg(X) + SEPCHAR +
                Utilities.toUSAg(Y) + SEPCHAR +
                Utilities.toUSAg(Z) + SEPCHAR +
                Traversing.toString() + SEPCHAR +
                Utilities.toUSAg(Latitude) + SEPCHAR +
                Utilities.toUSAg(Longitude) + SEPCHAR +
                Utilities.toUSAg(Altitude) + SEPCHAR +
                Utilities.toUSAg(AntennaHeight) + SEPCHAR +
                Utilities.toUSAg(RMS) + SEPCHAR +
                feature.getStringForm() + SEPCHAR +
                "~" + SEPCHAR +
                "~" + SEPCHAR +
                (Category.length() == 0 ? "~" : Category) + SEPCHAR +
                (SubCategory.length() == 0 ? "~" : SubCategory) + SEPCHAR +
                "~" + SEPCHAR +
                (Note.length() == 0 ? "~" : Note);
    }

    /**
     * Parses the getStringForm layout by index; Category, SubCategory and Note turn "~" back into
     * an empty string.
     */
    public void setStringForm(String theString) {

        try {

            String[] vArray = theString.split(Pattern.quote(SEPCHAR));
            // A parse failure or a short array stops at that index. Fields already assigned keep
            // their new values, later ones keep their old ones, and control jumps to the catch
            // below.
            PointNumber = Integer.parseInt(vArray[0]);
            CpNum = Integer.parseInt(vArray[1]);
            CP1 = Integer.parseInt(vArray[2]);
            mCP2refAZ = Double.parseDouble(vArray[3]);
            // valueOf needs the exact constant name, which is what Orientation.toString writes;
            // parseBoolean on the next line treats anything but "true" in any case as false.
            Orientation = OrientationType.valueOf(vArray[4]);
            ReadOnly = Boolean.parseBoolean(vArray[5]);
            X = Utilities.fromUSA(vArray[6]);
            Y = Utilities.fromUSA(vArray[7]);
            Z = Utilities.fromUSA(vArray[8]);
            Traversing = Boolean.parseBoolean(vArray[9]);
            Latitude = Utilities.fromUSA(vArray[10]);
            Longitude = Utilities.fromUSA(vArray[11]);
            Altitude = Utilities.fromUSA(vArray[12]);
            AntennaHeight = Utilities.fromUSA(vArray[13]);
            RMS = Utilities.fromUSA(vArray[14]);
            feature = new Feature(vArray[15]);
            Shot1 = new Shot();
            Shot1.setStringForm(vArray[16]);
            Shot2 = new Shot();
            Shot2.setStringForm(vArray[17]);
            Category = vArray[18].equals("~") ? "" : vArray[18];
            SubCategory = vArray[19].equals("~") ? "" : vArray[19];
            // When the field is "~" the existing collection is left as it is, which for the string
            // constructor means the fresh empty one.
            if (!vArray[20].equals("~")) Attributes.setStringForm(vArray[20]);
            Note = vArray[21].equals("~") ? "" : vArray[21];

        } catch(Exception e) {
            e.getMessage().toString();
        }

    }

    /**
     * Read-only records, such as those loaded from the template form, keep their stored
     * coordinates. Survey methods without a case here leave the record unchanged, and the
     * range-range return code is discarded on this path.
     */
    public void CalcXYZ() {

        if (ReadOnly) return;

        switch (Globals.cFile.SurveyMethod) {

            case stBaseline:
                CalcBaseline();
                break;
            case stRadialAE:
            case stVolumeAE:
                CalcRadialAE();
                break;
            case stRadialAZ:
            case stVolumeAZ:
                CalcRadialAZ();
                break;
            case stRadialTP:
            case stVolumeTP:
                CalcRadialTP();
                break;
            case stRangeRange:
                CalcRangeRange();
                break;
        }

    }

    /**
     * Reads a shorter layout with no ReadOnly, GPS, category or attribute fields and with
     * Traversing directly after Orientation. Fields not in this layout keep their current values.
     */
    public void setMS3DStringForm(String inputString) {

        try {

            String[] vArray = inputString.split(Pattern.quote(SEPCHAR));
            int argPos = 0;
            PointNumber = Integer.parseInt(vArray[argPos++]);
            CpNum = Integer.parseInt(vArray[argPos++]);
            CP1 = Integer.parseInt(vArray[argPos++]);
            mCP2refAZ = Double.parseDouble(vArray[argPos++]);
            Orientation = OrientationType.valueOf(vArray[argPos++]);
            Traversing = Boolean.parseBoolean(vArray[argPos++]);
            X = Utilities.fromUSA(vArray[argPos++]);
            Y = Utilities.fromUSA(vArray[argPos++]);
            Z = Utilities.fromUSA(vArray[argPos++]);
            feature = new Feature();
            feature.setStringForm(vArray[argPos++]);
            Shot1 = new Shot();
            Shot1.setStringForm(vArray[argPos++]);
            // Only baseline and range-range lines carry a second shot, which moves the note one
            // position along.
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline ||
                Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
                Shot2 = new Shot();
                Shot2.setStringForm(vArray[argPos++]);
                // Twelve fields precede the note here: three numbers, the reference, orientation,
                // traversing, X, Y, Z, feature and two shots. A note is therefore present only
                // when the array has 13 entries; otherwise Note keeps its current value.
                if (vArray.length == 13) {
                    Note = vArray[argPos];
                }
            }
            else {
                // Without a second shot, eleven fields precede the note, so it sits at index 11 of
                // a 12-entry array.
                if (vArray.length == 12) {
                    Note = vArray[argPos];
                }
            }

        } catch(Exception e) {
            e.getMessage().toString();
        }

    }

    /**
     * Places the point from two horizontal distances treated as perpendicular legs. X and Y are
     * taken relative to the record with point number 1, and elevation relative to the first record
     * in the list. Any exception is caught and ignored, leaving fields set so far in place.
     */
    private void CalcBaseline() {
        try {
            if (ReadOnly) return;
            Record recordCP2 = Globals.records.get(0);
            // HD1 = 3 and HD2 = 4 give a distance of 5 from the origin point.
            Double baseline = Math.sqrt(Math.pow(Shot1.HD(), 2.0) + Math.pow(Shot2.HD(), 2.0));
            // Right uses +HD2 and every other orientation uses -HD2, mirroring the point across
            // the Shot1 direction. With 3 and 4, the angle is 53.13 degrees for Right and -53.13
            // otherwise.
            Double testAng = Orientation == OrientationType.Right ? Trig.Degrees(Math.atan2(Shot2.HD(), Shot1.HD())) :
                    Trig.Degrees(Math.atan2(-Shot2.HD(), Shot1.HD()));
            // Negative angles are moved into 0..360 (-53.13 becomes 306.87). Then 90 minus the
            // file's reference azimuth is added before converting to radians for cos and sin.
            Double angle = Trig.Radians((testAng < 0.0 ? testAng + Trig.Get360() : testAng) + (Trig.Get90() - Globals.cFile.RefAzimuth));
            X = baseline * Math.cos(angle) + Globals.records.getRecordByPointNumber(1).X;
            Y = baseline * Math.sin(angle) + Globals.records.getRecordByPointNumber(1).Y;
            // Vertical components come from slope distance and inclination. Their difference, less
            // the second target height's offset from the file's reference height, is the elevation
            // change added to the origin's Z.
            Double indiceV = Shot1.SD * Math.sin(Trig.Radians(Shot1.INC));
            Double indiceV2 = Shot2.SD * Math.sin(Trig.Radians(Shot2.INC));
            deltaZleftCP = (indiceV2 - indiceV) - (Shot2.TargetHt - Globals.cFile.RefHeight);
            Z = recordCP2.Z + deltaZleftCP;
            if (Globals.cFile.GPS) {
                // Lengths are divided by 3.28084 when the file is not metric and used unchanged
                // otherwise before they go to GPSdestination.
                Double HDInFeet = Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084);
                Double VertDistanceInFeet = deltaZleftCP / (Globals.cFile.Meters ? 1 : 3.28084);
                Shot shot1 = new Shot();
                shot1.X = recordCP2.X;
                shot1.Y = recordCP2.Y;
                shot1.Z = recordCP2.Z;
                Shot shot2 = new Shot();
                shot2.X = X;
                shot2.Y = Y;
                shot2.Z = Z;
                // Temporary shots hold the origin and the new point so CalcSD can relate them. The
                // resulting shot2.AZ is the bearing handed to GPSdestination, together with the
                // baseline length.
                shot2.CalcSD(shot1);
                Double baselineInFt = baseline / (Globals.cFile.Meters ? 1 : 3.28084);
                Double altInFt = recordCP2.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084);
                LatLon DestinationCoord = new LatLon(recordCP2.Latitude, recordCP2.Longitude, altInFt).GPSdestination(shot2.AZ, baselineInFt, VertDistanceInFeet);
                Latitude = DestinationCoord.Latitude;
                Longitude = DestinationCoord.Longitude;
                Altitude = DestinationCoord.getAltitude();
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * Radial calculation from control point CP1: Shot1 is resolved with that control point's
     * reference azimuth, and its offset is added to the control point's coordinates. A CP1 of 0 or
     * a read-only record leaves the record unchanged.
     */
    private void CalcRadialAE() {
        if (CP1 == 0 || ReadOnly) return;
        // With resection on, points 1 and 2 are not computed here and keep their current
        // coordinates.
        if (Globals.cFile.Resection && (PointNumber < 3)) return;
        Record CPRecord = Globals.records.CPRecord(CP1);
        try {
            Shot1.CalcXYZ(new Shot(), CPRecord.getRefAZ());
            X = CPRecord.X + Shot1.X;
            Y = CPRecord.Y + Shot1.Y;
            // The elevation change is the shot's vertical component plus instrument height minus
            // target height: 2.0 + 1.5 - 1.2 gives 2.3 above the control point.
            deltaZleftCP = Shot1.Z + Shot1.InstHt - Shot1.TargetHt;
            Z = CPRecord.Z + deltaZleftCP;
            if (Globals.cFile.GPS) {
                Double HDInFeet = Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084);
                Double VertDistanceInFeet = deltaZleftCP / (Globals.cFile.Meters ? 1 : 3.28084);
                Double altInFt = CPRecord.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084);
                // The GPS bearing is the shot azimuth plus the same control-point reference
                // azimuth that was passed to Shot1.CalcXYZ.
                LatLon DestinationCoord = new LatLon(CPRecord.Latitude, CPRecord.Longitude, altInFt).GPSdestination(Shot1.AZ + CPRecord.getRefAZ(), HDInFeet, VertDistanceInFeet);
                Latitude = DestinationCoord.Latitude;
                Longitude = DestinationCoord.Longitude;
                Altitude = DestinationCoord.getAltitude();
            }

        } catch(Exception e) {

        }
    }

    /**
     * Shot1 is resolved without a reference azimuth. A Fore shot adds the offset and elevation
     * change to the control point; any other orientation subtracts both.
     */
    private void CalcRadialAZ() {
        if (CP1 == 0 || ReadOnly) return;
        Record CPRecord = Globals.records.CPRecord(CP1);
        try {
            Shot1.CalcXYZ(new Shot());
            if (Orientation == OrientationType.Fore) {
                X = CPRecord.X + Shot1.X;
                Y = CPRecord.Y + Shot1.Y;
                deltaZleftCP = Shot1.Z + Shot1.InstHt - Shot1.TargetHt;
                Z = CPRecord.Z + deltaZleftCP;
            }
            else {
                X = CPRecord.X - Shot1.X;
                Y = CPRecord.Y - Shot1.Y;
                deltaZleftCP = Shot1.Z + Shot1.InstHt - Shot1.TargetHt;
                Z = CPRecord.Z - deltaZleftCP;
            }
            if (Globals.cFile.GPS) {
                Double HDInFeet = Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084);
                Double VertDistanceInFeet = deltaZleftCP / (Globals.cFile.Meters ? 1 : 3.28084);
                Double altInFt = CPRecord.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084);
                // As for X/Y/Z above, a back shot's offset is reversed: azimuth + 180 and -deltaZ.
                Boolean fore = Orientation == OrientationType.Fore;
                LatLon DestinationCoord = new LatLon(CPRecord.Latitude, CPRecord.Longitude, altInFt).GPSdestination(Shot1.AZ + (fore ? 0 : 180), HDInFeet, fore ? VertDistanceInFeet : -VertDistanceInFeet);
                Latitude = DestinationCoord.Latitude;
                Longitude = DestinationCoord.Longitude;
                Altitude = DestinationCoord.getAltitude();
            }

        } catch(Exception e) {

        }
    }

    /**
     * Works like the azimuth-elevation case, but the reference azimuth comes from this record's
     * own shared CP2/azimuth field instead of from the control-point record.
     */
    private void CalcRadialTP() {
        if (CP1 == 0 || ReadOnly) return;
        Record CPRecord = Globals.records.CPRecord(CP1);
        try {
            Shot1.CalcXYZ(new Shot(), mCP2refAZ);
            X = CPRecord.X + Shot1.X;
            Y = CPRecord.Y + Shot1.Y;
            deltaZleftCP = Shot1.Z + Shot1.InstHt - Shot1.TargetHt;
            Z = CPRecord.Z + deltaZleftCP;
            if (Globals.cFile.GPS) {
                Double HDInFeet = Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084);
                Double VertDistanceInFeet = deltaZleftCP / (Globals.cFile.Meters ? 1 : 3.28084);
                Double altInFt = CPRecord.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084);
                LatLon DestinationCoord = new LatLon(CPRecord.Latitude, CPRecord.Longitude, altInFt).GPSdestination(Shot1.AZ + mCP2refAZ, HDInFeet, VertDistanceInFeet);
                Latitude = DestinationCoord.Latitude;
                Longitude = DestinationCoord.Longitude;
                Altitude = DestinationCoord.getAltitude();
            }

        } catch(Exception e) {

        }
    }

    /**
     * Result of CalcRangeRange. Invalid covers missing control points, a failed intersection, an
     * exception and, in non-GPS files, disagreeing resection elevations. InvalidZ is that last
     * case in GPS files.
     */
    public enum RangeRangeCalcReturnCode {
        Invalid, InvalidZ, Valid
    }

    /**
     * Adds the first record's reference azimuth to Shot1.AZ and subtracts 360 while the sum is
     * above 360. For example, 300 + 90 = 390 becomes 30 before being formatted to two decimals,
     * and exactly 360 is kept.
     */
    public String RadialTPAZstring() {
        Double NewAZ = Globals.records.get(0).getRefAZ() + Shot1.AZ;
        while (NewAZ > 360) NewAZ -= 360;
        return Utilities.FormatNum(NewAZ, 2);
    }

    /**
     * Intersects two circles: one centred on CP1 with radius Shot1.HD() and one centred on CP2
     * with radius Shot2.HD(). Returns before touching any field when either control-point number
     * is 0.
     */
    public RangeRangeCalcReturnCode CalcRangeRange() {
        RangeRangeCalcReturnCode returnCode = RangeRangeCalcReturnCode.Valid;
        if (CP1 == 0 || getCP2() == 0) return RangeRangeCalcReturnCode.Invalid;
        Record CPRecord1 = Globals.records.CPRecord(CP1);
        Record CPRecord2 = Globals.records.CPRecord(getCP2());
        try {
            Shot1.CalcXYZ(new Shot());
            Shot2.CalcXYZ(new Shot());
            // dX and dY point from CP2 to CP1. Divided by the baseline, they give the unit vector
            // along it, and swapped with a sign change they give the perpendicular.
            Double dX = CPRecord1.X - CPRecord2.X;
            Double dY = CPRecord1.Y - CPRecord2.Y;
            Double baseline = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
            // x is the distance from CP2 along the baseline to the foot of the perpendicular, and
            // y is the perpendicular offset. With CP2 at (0,0), CP1 at (10,0), HD1 = 8 and HD2 =
            // 6, x = (100 + 36 - 64) / 20 = 3.6 and y = sqrt(36 - 12.96) = 4.8.
            Double x = (Math.pow(baseline, 2) + Math.pow(Shot2.HD(), 2) - Math.pow(Shot1.HD(), 2)) / (2 * baseline);
            Double y = Math.sqrt(
                    Math.pow(Shot2.HD(), 2) -
                            Math.pow(x, 2));
            // Right and the other orientations land on opposite sides of the baseline. The example
            // above gives (3.6, -4.8) for Right and (3.6, 4.8) otherwise, both 8 from CP1 and 6
            // from CP2.
            if (Orientation == OrientationType.Right) {
                X = CPRecord2.X + x / baseline * dX + y / baseline * dY;
                Y = CPRecord2.Y + x / baseline * dY - y / baseline * dX;
            }
            else {
                X = CPRecord2.X + x / baseline * dX - y / baseline * dY;
                Y = CPRecord2.Y + x / baseline * dY + y / baseline * dX;
            }
            // When the circles do not meet, HD2 squared is less than x squared, the square root is
            // NaN, and the result is Invalid before Z is touched.
            if (Double.isNaN(X) || Double.isNaN(Y)) return RangeRangeCalcReturnCode.Invalid;
            // The elevation change uses the shot's vertical distance VD() and is subtracted from
            // the control point's elevation, whereas the radial methods add their offsets.
            deltaZleftCP = Shot1.VD() + Shot1.InstHt - Shot1.TargetHt;
            if (Globals.cFile.Resection) {
                deltaZrightCP = Shot2.VD()+ Shot2.InstHt - Shot2.TargetHt;
                // With resection, each control point gives its own elevation for this point.
                newOriginElevationLeft = CPRecord1.Z - deltaZleftCP;
                newOriginElevationRight = CPRecord2.Z - deltaZrightCP;
                // If the two estimates differ by more than 0.304 when LaserData.Meters is set, or
                // by more than 1 otherwise, CP1's value is kept and the result is marked.
                // Otherwise they are averaged, so 100.2 and 100.0 give 100.1.
                if (Math.abs(newOriginElevationLeft - newOriginElevationRight) > (LaserData.Meters ? 0.304 : 1)) {
                    returnCode = Globals.cFile.GPS ? RangeRangeCalcReturnCode.InvalidZ : RangeRangeCalcReturnCode.Invalid;
                    Z = newOriginElevationLeft;
                }
                else {
                    Z = (newOriginElevationLeft + newOriginElevationRight) / 2;
                }
            }
            else {
                Z = CPRecord1.Z - deltaZleftCP;

            }
            // The GPS position is projected from CP1 along the bearing from CP1 to the computed
            // point, using Shot1's horizontal distance. It is computed even when the elevation
            // check has marked the result.
            if (Globals.cFile.GPS) {
                Double HDInFeet = Shot1.HD() / (Globals.cFile.Meters ? 1 : 3.28084);
                Double VertDistanceInFeet = deltaZleftCP / (Globals.cFile.Meters ? 1 : 3.28084);
                Shot shot1 = new Shot();
                shot1.X = CPRecord1.X;
                shot1.Y = CPRecord1.Y;
                shot1.Z = CPRecord1.Z;
                Shot shot2 = new Shot();
                shot2.X = X;
                shot2.Y = Y;
                shot2.Z = Z;
                shot2.CalcSD(shot1);
                Double altInFt = CPRecord1.getAltitude() / (Globals.cFile.Meters ? 1 : 3.28084);
                // Z = CP1.Z - deltaZleftCP, so the altitude changes by -deltaZleftCP as well.
                LatLon DestinationCoord = new LatLon(CPRecord1.Latitude, CPRecord1.Longitude, altInFt).GPSdestination(shot2.AZ, HDInFeet, -VertDistanceInFeet);
                Latitude = DestinationCoord.Latitude;
                Longitude = DestinationCoord.Longitude;
                Altitude = DestinationCoord.getAltitude();
            }
        }
        catch(Exception e) {
            e.getMessage();
            // Any exception marks the result Invalid, and fields assigned before it keep their new
            // values.
            returnCode = RangeRangeCalcReturnCode.Invalid;
        }
        return returnCode;
    }

    /**
     * Builds a comma-separated point line. GPS files add latitude and longitude as DMS strings and
     * the stored Altitude rather than getAltitude. The note is appended as it is.
     */
    public String ReportASCIIline(Context context) {
        if (Globals.cFile.GPS) {
            return Integer.toString(PointNumber) + "," +
                    Utilities.toUSAn(X) + "," +
                    Utilities.toUSAn(Y) + "," +
                    Utilities.toUSAn(Z) + "," +
                    Utilities.toDMSstring(Latitude) + "," +
                    Utilities.toDMSstring(Longitude) + "," +
                    Utilities.toUSAn(Altitude) + "," +
                    Note;
        }
        else {
            return Integer.toString(PointNumber) + "," +
                    Utilities.toUSAn(X) + "," +
                    Utilities.toUSAn(Y) + "," +
                    Utilities.toUSAn(Z) + "," +
                    Note;
        }
    }

    /**
     * Writes either planar X/Y/Z at two decimals or, in GPS files, latitude, longitude and
     * altitude, never both. The feature mode, feature name, category, subcategory and note follow.
     */
    public String ReportCSVline() {
        StringBuilder rec = new StringBuilder(Integer.toString(PointNumber) + ",");
        if (!Globals.cFile.GPS) {
            rec.append(Utilities.FormatNum(X, 2) + "," +
                    Utilities.FormatNum(Y, 2) + "," +
                    Utilities.FormatNum(Z, 2) + ",");
        }
        if (Globals.cFile.GPS) {
            rec.append(
                    Utilities.toDMSstring(Latitude) + "," +
                    Utilities.toDMSstring(Longitude) + "," +
                    Utilities.toUSAn(Altitude) + ",");
        }
        // Commas are stripped from category and subcategory so each stays a single CSV column.
        rec.append(
                feature.getModeString() + "," +
                feature.Name + "," +
                Category.replace(",", "") + "," +
                SubCategory.replace(",", "") + "," +
                Note);

        return rec.toString();
    }

    /**
     * Builds a key=value summary of the point and its raw measurements; the latitude, longitude
     * and altitude labels are localized through Globals.context.
     */
    public String ReportRawLine(String comment) {
        StringBuilder rec = new StringBuilder(
                "PT=" + PointNumberString() +
                ", X=" + Utilities.FormatNum(X, 2) +
                ", Y=" + Utilities.FormatNum(Y, 2) +
                ", Z=" + Utilities.FormatNum(Z, 2));
        if (Globals.cFile.GPS) {
            rec.append(", " + Globals.context.getString(R.string.TXT_LATITUDE) + "=" + Utilities.toDMSstring(Latitude) +
                    ", " + Globals.context.getString(R.string.TXT_LONGITUDE) + "=" + Utilities.toDMSstring(Longitude) +
                    ", " + Globals.context.getString(R.string.TXT_ALTITUDE) + "=" + Utilities.toUSAn(Altitude));
        }
        if (CpNum > 0) rec.append(", CP=" + Integer.toString(CpNum));
        rec.append(", IH=" + Utilities.FormatNum(Shot1.InstHt, 2));
        // Baseline surveys label the first target height OTH, and every other method uses TH.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
            rec.append(", OTH=" + Utilities.FormatNum(Shot1.TargetHt, 2));
        }
        else {
            rec.append(", TH=" + Utilities.FormatNum(Shot1.TargetHt, 2));
        }

        rec.append(", CPA=" + Integer.toString(CP1));

        switch (Orientation) {
            case Back:
                rec.append(", FB=Back");
                break;
            case Fore:
                rec.append(", FB=Fore");
                break;
            case Left:
                rec.append(", LR=Left");
                break;
            case Right:
                rec.append(", LR=Right");
                break;
        }
        rec.append(", HD1=" + Utilities.FormatNum(Shot1.HD(), 2));
        rec.append(", SD1=" + Utilities.FormatNum(Shot1.SD, 2));
        rec.append(", INC1=" + Utilities.FormatNum(Shot1.INC, 2));
        rec.append(", AZ1=" + Utilities.FormatNum(Shot1.AZ, 2));

        // Only the two-shot methods report the second control point and the second shot.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange ||Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
            rec.append(", CPB=" + Integer.toString(getCP2()));
            rec.append(", HD2=" + Utilities.FormatNum(Shot2.HD(), 2));
            rec.append(", SD2=" + Utilities.FormatNum(Shot2.SD, 2));
            rec.append(", INC2=" + Utilities.FormatNum(Shot2.INC, 2));
            rec.append(", AZ2=" + Utilities.FormatNum(Shot2.AZ, 2));
        }
        // Only Line, Curve and Area features get a named entry; other feature types add nothing
        // here.
        switch (feature.Type) {
            case Line:
                rec.append(", LINE=\"" + feature.Name + "\"");
                break;
            case Curve:
                rec.append(", CURVE=\"" + feature.Name + "\"");
                break;
            case Area:
                rec.append(", POLY=\"" + feature.Name + "\"");
                break;
        }
        rec.append(
                ", CATEGORY=\"" + Category + "\"" +
                ", SUBCATEGORY=\"" + SubCategory + "\"" +
                ", DESC=\"" + Note + "\""
        );

        return rec.toString();
    }

    /**
     * Resets the 3D copy to the current planar coordinates. Call it before a series of rotations
     * and translations, which otherwise build on the previous ones.
     */
    public void Init3D() {
        X3D = X;
        Y3D = Y;
        Z3D = Z;
    }

    /**
     * Rotates the 3D copy about the X axis by theta degrees, in place; Y and Z change and X stays.
     */
    public void RotateX(Double theta) {
        Double angle = Trig.Radians(theta);
        Double cosAngle = Math.cos(angle);
        Double sinAngle = Math.sin(angle);
        // The new Y is held in a temporary because the Z line still needs the old Y3D.
        Double yTemp = Y3D * cosAngle + Z3D * sinAngle;
        Z3D = Y3D * -sinAngle + Z3D * cosAngle;
        Y3D = yTemp;
    }

    /**
     * Rotates about the Y axis, changing X and Z with the same temporary pattern.
     */
    public void RotateY(Double theta) {
        Double angle = Trig.Radians(theta);
        Double cosAngle = Math.cos(angle);
        Double sinAngle = Math.sin(angle);
        Double xTemp = X3D * cosAngle + Z3D * sinAngle;
        Z3D = X3D * -sinAngle + Z3D * cosAngle;
        X3D = xTemp;
    }

    /**
     * Rotates about the Z axis: RotateZ(90) on (1, 0) gives X3D = 0 and Y3D = -1. Rotations do not
     * commute, so the call order changes the result.
     */
    public void RotateZ(Double theta) {
        Double angle = Trig.Radians(theta);
        Double cosAngle = Math.cos(angle);
        Double sinAngle = Math.sin(angle);
        Double xTemp = X3D * cosAngle + Y3D * sinAngle;
        Y3D = X3D * -sinAngle + Y3D * cosAngle;
        X3D = xTemp;
    }

    /**
     * Shifts the 3D copy by the vector from PointA to PointB: A = (1,1,0) and B = (4,5,0) add
     * (3,4,0).
     */
    public void Translate(Point3D PointA, Point3D PointB) {
        X3D += (PointB.X - PointA.X);
        Y3D += (PointB.Y - PointA.Y);
        Z3D += (PointB.Z - PointA.Z);
    }

}
