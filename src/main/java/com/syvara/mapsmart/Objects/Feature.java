/*
 * Describes a feature by geometry mode, name and index number, shows the mode as localized text,
 * and stores all three as one line led by a one-letter mode code. The Feature(String) constructor
 * fills every field by parsing that line.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

import java.util.regex.Pattern;

public class Feature {

    /**
     * The literal is the three characters \F\. It is quoted before splitting because a backslash
     * is special in regular expressions.
     */
    private final String SEPCHAR = "\\F\\";
    public enum Mode {
        Undefined, Point, Line, Curve, Area
    }

    public int FPIndex;
    public String Name;
    public Mode Type;

    public Feature() {
        FPIndex = 0;
        Name = "";
        Type = Mode.Undefined;
    }

    public Feature(String StringForm) {
        setStringForm(StringForm);
    }

    public String getModeString() {
        String Strg = "";
        // Undefined has no case here, so it yields an empty string.
        switch (Type) {
            case Point:
                Strg = Globals.context.getString(R.string.TXT_POINT);
                break;
            case Line:
                Strg = Globals.context.getString(R.string.TXT_LINE);
                break;
            case Curve:
                Strg = Globals.context.getString(R.string.TXT_CURVE);
                break;
            case Area:
                Strg = Globals.context.getString(R.string.TXT_AREA);
                break;
        }
        return Strg;
    }

    public String getStringForm() {
        String TypeCode = "";
        switch (Type) {
            case Undefined:
                TypeCode = "U";
                break;
            case Point:
                TypeCode = "P";
                break;
            case Line:
                TypeCode = "L";
                break;
            case Curve:
                TypeCode = "C";
                break;
            case Area:
                TypeCode = "A";
                break;
        }
        // A Point named Well with index 3 gives P\F\Well\F\3\F\; split drops the empty piece after
        // the trailing separator.
        return TypeCode + SEPCHAR + Name + SEPCHAR + FPIndex + SEPCHAR;
    }

    public void setStringForm(String StringForm) {
        String[] E = StringForm.split(Pattern.quote(SEPCHAR));
        switch (E[0]) {
            case "P":
                Type = Mode.Point;
                break;
            case "L":
                Type = Mode.Line;
                break;
            case "C":
                Type = Mode.Curve;
                break;
            case "A":
                Type = Mode.Area;
                break;
            // Any unrecognised code, U included, reads back as Undefined.
            default:
                Type = Mode.Undefined;
        }
        Name = (E[1] != null) ? E[1] : "";
        // The third piece must be an integer, or parseInt throws NumberFormatException.
        FPIndex = Integer.parseInt(E[2]);
    }

}
