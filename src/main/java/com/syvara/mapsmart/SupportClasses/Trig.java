/*
 * Geometry helpers for survey points: angle conversion, projecting a shot from a distance and
 * angles onto X, Y and Z, and azimuth, polygon area and area centre for points looked up by number
 * in Globals.records. Angles are passed in degrees; atan2pi and Asin return radians.
 */
package com.syvara.mapsmart.SupportClasses;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.AreaRecord;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Shot;

import java.util.ArrayList;

public class Trig {


    /**
     * Arguments go to Math.atan2 as (x, y), so the angle runs clockwise from the +Y axis, and
     * negative results are shifted into [0, 2π). For example, (1, 0) gives π/2 and (-1, 0) gives
     * -π/2 + 2π = 3π/2.
     */
    public static Double atan2pi(Double x, Double y)
    {
        Double returnAngle = 0.0;

        // A zero vector has no direction, so 0 is returned.
        if (x == 0 & y == 0) return (0.0);


        returnAngle = Math.atan2(x, y);

        if (returnAngle < 0) returnAngle += (Math.PI * 2);

        return (returnAngle);

    }

    public static Double Degrees(Double Radian) {
        // Multiplies by 180/π.
        return Radian * 57.2957795131;
    }

    public static Double Radians(Double Angle) {
        Double Radian = 0.0;

        Radian = Angle * 0.017453292519;


        return Radian;
    }

    /**
     * D·cos(HD) is the horizontal part of the distance, and sin(AZ) takes its east component; Y
     * uses cos(AZ) for the north component.
     */
    public static Double X(Double D, Double AZ, Double HD, Double X) {
        return X + D * Math.sin(Trig.Radians(AZ)) * Math.cos(Trig.Radians(HD));
    }
    public static Double Y(Double D, Double AZ, Double HD, Double Y) {
        return Y + D * Math.cos(Trig.Radians(AZ)) * Math.cos(Trig.Radians(HD));
    }
    public static Double Z(Double D, Double VD, Double TH, Double IH, Double Z) {
        // Adds the vertical rise D·sin(VD), then subtracts TH and adds IH.
        return Z + D * Math.sin(Trig.Radians(VD)) - TH + IH;
    }


    public static  Double Get90(){
        return 90.0;
    }

    public static Double GetMinus90(){
        return -90.0;
    }

    public static Double Get180(){
        return 180.0;
    }

    public static Double GetMinus180(){
        return -180.0;
    }

    public static Double Get360(){
        return 360.0;
    }

    public static String UnitDistance(){
        if (LaserData.Meters)
            return "M";
        else
            return "F";
    }

    public static Double Asin(Double D){
        // Equals arcsin in radians for |D| < 1; D = ±1 gives ±π/2 through division by zero, and
        // |D| > 1 gives NaN.
        return  Math.atan(D / Math.sqrt(-D * D + 1));
    }

    public static Double CalcAZ(int FirstPoint, int SecondPoint){
        // Any exception during lookup or CalcSD returns 0.0.
        try {
            //get sb point
            Record rc = Globals.records.getRecordByPointNumber(FirstPoint);
            Shot PreVShot = new Shot();
            PreVShot.X = rc.X;
            PreVShot.Y = rc.Y;
            PreVShot.Z = rc.Z;

            //get sf space
            Record rc1 = Globals.records.getRecordByPointNumber(SecondPoint);
            Shot PreVShot1 = new Shot();
            PreVShot1.X = rc1.X;
            PreVShot1.Y = rc1.Y;
            PreVShot1.Z = rc1.Z;
            //get AZ
            PreVShot1.CalcSD(PreVShot);
            return PreVShot1.AZ;
        }
        catch (Exception ex){
             return 0.0;
        }

    }

    /**
     * Shoelace formula; the absolute value makes the result independent of winding order. For the
     * square (0,0),(1,0),(1,1),(0,1), the terms sum to 2, giving an area of 1.
     */
    public static Double AreaOfRecords(ArrayList<AreaRecord> records){
        try{
            Double Area = 0.0;

            if (records.size() <3) return 0.0;


            for (int i=0; i < records.size() - 1; i++) {
                Area = Area + (records.get(i).X * records.get(i+1).Y - records.get(i).Y * records.get(i+1).X);

            }

            // Closing edge from the last vertex back to the first.
            Area = Area + (records.get(records.size() - 1).X * records.get(0).Y
                    - records.get(records.size() - 1).Y * records.get(0).X);
            return Math.abs(Area) / 2;

        }
        catch (Exception ex){
            return(0.0);
        }

    }

    /**
     * Returns the centre of the X/Y bounding box, not the centroid. Only X and Y are set on the
     * result.
     */
    public static Record AreaCenter(PointGroup records){
        Double MaxX = -Double.MAX_VALUE;
        Double MinX = Double.MAX_VALUE;
        Double MaxY = -Double.MAX_VALUE;
        Double MinY = Double.MAX_VALUE;

        for (int i=0; i < records.size(); i++){
            Record rc = Globals.records.getRecordByPointNumber(records.get(i));

            MaxX = Math.max(MaxX, rc.X);
            MinX = Math.min(MinX, rc.X);
            MaxY = Math.max(MaxY, rc.Y);
            MinY = Math.min(MinY, rc.Y);


        }
        Record ret = new Record();
        ret.X = MinX + (MaxX - MinX) /2;
        ret.Y = MinY + (MaxY - MinY) /2;
        return  ret;
    }

}
