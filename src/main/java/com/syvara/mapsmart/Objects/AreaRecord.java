/*
 * Holds a numbered X/Y point and orders points by X, with a null X first, then by point number.
 */
package com.syvara.mapsmart.Objects;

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
    public int compareTo(AreaRecord other) {
        // Equal X values, two nulls included, fall back to PointNumber, so X 5.0 #3 sorts before X
        // 5.0 #7.
        if (X == null ? other.X != null : !X.equals(other.X)) {
            return X == null ? -1 : other.X == null ? 1 : X.compareTo(other.X);
        } else {
            return PointNumber - other.PointNumber;
        }
    }

}
