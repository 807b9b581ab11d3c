package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.regex.Pattern;

public class Shot {

    /**
     * A literal separator, quoted before it is used in split.
     */
    private final String SEPCHAR = "\\S\\";

    public Double AZ = 0.0;

    /**
     * Instrument height.  Direct reading.
     */
    public Double InstHt = 0.0;

    /**
     * Inclination in the current angle unit; 0 is horizontal, and INC = 90 minus the zenith angle.
     */
    public Double INC = 0.0;

    /**
     * Slope distance.
     */
    public Double SD = 0.0;

    /**
     * Target height.  Direct reading.
     */
    public Double TargetHt = 0.0;

    public Double X = 0.0;

    public Double Y = 0.0;

    public Double Z = 0.0;

    public Shot () { }

    /**
     *
     * @param OccuPt - Shot representing occupied point
     */
    public void CalcSD(Shot OccuPt)
    {
        Double hd;

        //slope distance is simply the cartesian distance between this shot and the occupied point

        Double deltaX = X - OccuPt.X;
        Double deltaY = Y - OccuPt.Y;
        Double deltaZ = Z - OccuPt.Z;

        // hd of 0, a point straight above or below, makes the azimuth divide by zero.
        hd = Math.sqrt(Math.pow(deltaX, 2.0) + Math.pow(deltaY, 2.0));

        SD = Math.sqrt(Math.pow(deltaX, 2)
                + Math.pow(deltaY, 2)
                + Math.pow(deltaZ, 2));
        // If SD is 0 (both points coincide), deltaZ/SD is NaN.
        INC = Trig.Get90() -
                Trig.Degrees(Math.acos(deltaZ/SD));

        // Azimuth is measured clockwise from +Y. For example, dX=1 and dY=-1 gives 135 degrees.
        if (deltaX >= 0) {
            if (deltaY > 0) {
                AZ = Trig.Degrees(Math.acos(Math.abs(deltaY) / hd));
            }
            else {
                AZ = Trig.Degrees(3.14159265359 - Math.acos(Math.abs(deltaY) / hd));
            }
        }
        else {
            if (deltaY >= 0) {
                AZ = Trig.Degrees(6.28318530718 - Math.acos(Math.abs(deltaY) / hd));
            }
            else {
                AZ = Trig.Degrees(Math.acos(Math.abs(deltaY) / hd) + 3.14159265359);
            }
        }
    }

    /**
     * Calculates X, Y, and Z coordinates
     * OccuPt must contain suitable values for X, Y, and Z
     * @param OccuPt - Shot representing occupied point
     */
    public void CalcXYZ(Shot OccuPt)
    {
        // AZ and INC are in the current unit and are converted by Trig.Radians before the trig
        // calls.
        X = OccuPt.X + SD * Math.sin(Trig.Radians(Trig.Get90() - INC)) *
                Math.cos(Trig.Radians(Trig.Get90() - AZ));

        Y = OccuPt.Y + SD * Math.sin(Trig.Radians(Trig.Get90() - INC)) *
                Math.sin(Trig.Radians(Trig.Get90() - AZ));

        Z = OccuPt.Z + SD * Math.cos(Trig.Radians(Trig.Get90() - INC));
    }

    /**
     * Calculates X, Y, and Z coordinates
     * OccuPt must contain suitable values for X, Y, and Z
     * @param OccuPt - Shot representing occupied point
     * @param MagneticDeclination - magnetic declination added to the azimuth
     */
    public void CalcXYZ(Shot OccuPt, Double MagneticDeclination)
    {
        X = OccuPt.X + SD * Math.sin(Trig.Radians(Trig.Get90() - INC)) *
                Math.cos(Trig.Radians(Trig.Get90() - (MagneticDeclination + AZ)));

        Y = OccuPt.Y + SD * Math.sin(Trig.Radians(Trig.Get90() - INC)) *
                Math.sin(Trig.Radians(Trig.Get90() - (MagneticDeclination + AZ)));

        Z = OccuPt.Z + SD * Math.cos(Trig.Radians(Trig.Get90() - INC));
    }

    /**
     *
     * @return Horizontal distance
     */
    public Double HD()
    {
        return SD * Math.cos(Trig.Radians(INC));
    }

    /**
     *
     * @return Vertical displacement.  Positive if above instrument; Negative if below instrment.
     */
    public Double VD()
    {
        return SD * Math.sin(Trig.Radians(INC));
    }

    public String getStringForm()
    {
        // A shot whose fields are all zero is written as "~" and read back as the defaults.
        if (AZ == 0.0
                && INC == 0.0
                && SD == 0.0
                && X == 0.0
                && Y == 0.0
                && Z == 0.0
                && InstHt == 0.0
                && TargetHt == 0.0) return "~";
        else return Utilities.toUSAg(AZ) + SEPCHAR
                + Utilities.toUSAg(INC) + SEPCHAR
                + Utilities.toUSAg(SD) + SEPCHAR
                + Utilities.toUSAg(X) + SEPCHAR
                + Utilities.toUSAg(Y) + SEPCHAR
                + Utilities.toUSAg(Z) + SEPCHAR
                + Utilities.toUSAn(InstHt) + SEPCHAR
                + Utilities.toUSAn(TargetHt);
    }

    public void setStringForm(String value)
    {
        // Any other input must have all 8 parts, or an index throws.
        if (value.equals("~")) return;
        String[] parts = value.split(Pattern.quote(SEPCHAR));
        AZ = Utilities.fromUSA(parts[0]);
        INC = Utilities.fromUSA(parts[1]);
        SD = Utilities.fromUSA(parts[2]);
        X = Utilities.fromUSA(parts[3]);
        Y = Utilities.fromUSA(parts[4]);
        Z = Utilities.fromUSA(parts[5]);
        InstHt = Utilities.fromUSA(parts[6]);
        TargetHt = Utilities.fromUSA(parts[7]);
    }
}
