package com.syvara.mapsmart.Objects;

/**
 * Ordered by X, then by PointNumber when the X values are equal or both null.
 */
public class AreaRecord implements Comparable<AreaRecord> {

    public int PointNumber;
    public Double X;
    public Double Y;

    public AreaRecord(Double x, Double y) {
        PointNumber = 0;
        X = x;
        Y = y;
    }

    public AreaRecord(Record item) {
        PointNumber = item.PointNumber;
        X = item.X;
        Y = item.Y;
    }


    @Override
    public int compareTo(AreaRecord comparestu) {
        if (X == null ? comparestu.X != null : !X.equals(comparestu.X)) {
            return X == null ? -1 : comparestu.X == null ? 1 : X.compareTo(comparestu.X);
        } else {
            // The int difference is passed through a double and cast back, so the sign is kept
            // except when the subtraction overflows int.
            double r = PointNumber - comparestu.PointNumber;
            return (int) r;
        }
    }

}
