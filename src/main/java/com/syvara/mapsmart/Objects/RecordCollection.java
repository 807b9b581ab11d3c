/*
 * Holds survey point records and answers lookups by point number and by control point number. It
 * also walks the links between records, totals leg lengths and projects every point for a 3D view.
 * Lookups by point number are binary searches, so the list must stay sorted by ascending
 * PointNumber; lookups by control number scan the whole list. A record's CP1 names another record
 * by its CpNum, and the walking methods turn that number into a point number with
 * CPRecordPointNumber before fetching the record. Removal keeps the point number allocator in
 * Globals.cFile in step.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;

import java.util.ArrayList;

public class RecordCollection extends ArrayList<Record> {

    /**
     * The caller must pick an index that keeps PointNumber ascending, or the binary searches below
     * stop finding records.
     */
    public void insert(int indx, Record rec)
    {
        this.add(indx, rec);
    }

    public void Remove(int indx)
    {
        // The record is read before it is removed, so that the highest point number can be handed
        // back to Globals.cFile when this record holds it.
        if ((this.get(indx)).PointNumber == Globals.cFile.MaxPointNumber())
            Globals.cFile.DeallocateLastPointNumber();

        this.remove(indx);
    }

    /**
     * Scans in list order for a matching CpNum; with no match it returns the last record scanned,
     * or a fresh Record when the list is empty.
     */
    public Record CPRecord(int cpnumber) {
        Record result = new Record();
        for (int i = 0; i < this.size(); i++) {
            result = this.get(i);
            if (result.CpNum == cpnumber) return result;
        }
        return result;
    }

    public int CPRecordIdx(int cpnumber) {
        int result = 0;
        // Both cp 0 and a missing control number return 0, the same value as a match at index 0.
        if (cpnumber == 0) return result;

        for (int i = 0; i < this.size(); i++) {
            if ((this.get(i)).CpNum == cpnumber){
                result = i;
                break;
            }
        }
        return result;
    }

    public int CPRecordPointNumber(int CPNumberToFind) {
        int result = 0;

        // A result of 0 means no record has this control number; the link walks below then look up
        // point 0.
        if (CPNumberToFind == 0) return 0;

        for (Record rec : this) {
            if (rec.CpNum == CPNumberToFind) {
                result = rec.PointNumber;
                break;
            }
        }
        return result;
    }

    public void deleteRecordByPointNumber(int pn)
    {
        // getPDRecIDX returns 0 when pn is absent, so a record is removed only when pn is
        // present.
        if (isValidPointNumber(pn)) Remove(getPDRecIDX(pn));

        if (pn == Globals.cFile.MaxPointNumber()) Globals.cFile.DeallocateLastPointNumber();
    }


    /**
     * Binary search on PointNumber, for example [1,2,5,9] with pn 5: left 0, right 3, middle 1 (2
     * < 5) so left 2, then middle 2 matches. A miss returns the first record, and an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    public Record getRecordByPointNumber(int pn) {

        Record result = new Record();

        int middle;

        int left = 0;
        int right = this.size() - 1;
        middle = (right / 2);

        //Binary search
        while (left <= right) {
            middle = ((left + right) / 2);
            result = this.get(middle);
            if (result.PointNumber == pn) return result;
            if (result.PointNumber < pn) //goto the right side
                left = middle + 1;
            else //goto the left side
                right = middle - 1;
        }
        return get(0);
    }

    public Record LastRecord () {
        // Throws IndexOutOfBoundsException when the list is empty.
        return this.get(this.size()-1);
    }

    /**
     * Returns 0 on a miss, which matches the index of the first record, so callers test
     * isValidPointNumber first, as deleteRecordByPointNumber does.
     */
    public int getPDRecIDX(int pn) {

        Record result;

        int middle,
                right,
                left;

        //Binary search
        left = 0;
        right = size() - 1;

        while (left <= right) {
            middle = ((left + right) / 2);
            result = this.get(middle);
            if (result.PointNumber == pn) { return middle;}
            if (result.PointNumber < pn) //goto the right side
                left = middle + 1;
            else //goto the left side
                right = middle - 1;
        }

        //Not found.  Return 0.
        return 0;
    }

    /**
     * On a match it stores the index in Globals.PDRecIdx and the record in Globals.record; on a
     * miss both globals keep their old values and false is returned.
     */
    public Boolean setPDRecIDX(int pn) {

        Record result;

        int middle,
                right,
                left;
        Boolean success = false;

        //Binary search
        left = 0;
        right = size() - 1;
        middle = ((left + right) / 2);

        while (left <= right) {
            middle = ((left + right) / 2);
            result = this.get(middle);
            if (result.PointNumber == pn) {
                Globals.PDRecIdx = middle;
                Globals.record = result;
                success = true;
                break;
            }
            if (result.PointNumber < pn) //goto the right side
                left = middle + 1;
            else //goto the left side
                right = middle - 1;
        }
        return success;
    }

    public Boolean isValidCPNumber(int cp) {
        Boolean success = false;

        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).CpNum == cp) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Same binary search as getPDRecIDX, but it reports presence instead of the index.
     */
    public Boolean isValidPointNumber(int pn) {
        Boolean success = false;
        int middle,
                right,
                left;

        //Binary search
        left = 0;
        right = size() - 1;
        middle = ((left + right) / 2);

        while (left <= right) {
            middle = ((left + right) / 2);
            Record result = this.get(middle);
            if (result.PointNumber == pn) {
                success = true;
                break;
            }
            if (result.PointNumber < pn) //goto the right side
                left = middle + 1;
            else //goto the left side
                right = middle - 1;
        }
        return success;
    }

    public Boolean hasAttributes()
    {
        Boolean result = false;
        for (Record rec : this
             ) {
            if (rec.Attributes.size() > 0)
            {
                result = true;
                break;
            }
            };
        return result;
    }

    /**
     * Records before index 3 when Resection is set, or before index 1 otherwise, keep their
     * coordinates; the rest are recomputed in list order.
     */
    public void Recalculate() {
        int strt = (Globals.cFile.Resection
                ? 3
                : 1);
        for (int i = strt; i < this.size(); i++) {
            this.get(i).CalcXYZ();
        }
    }

    /**
     * Climbs from the descendant through CP1 links; for example, if point 7 has CP1 2 and control
     * 2 is point 4 with CP1 0, root 4 gives true and any other root gives false.
     */
    public Boolean ENrelated(int rootPN, int presumedDescendentPN) {
        Boolean result = false;
        Record rec;
        Boolean done = false;

        rec = getRecordByPointNumber(presumedDescendentPN);

        if (rec.PointNumber == rootPN) return true;
        int nextCP = rec.CP1;

        while (!done) {
            if (nextCP == 0) return false;
            rec = getRecordByPointNumber(CPRecordPointNumber(nextCP));
            if (rec.PointNumber == rootPN) return true;
            nextCP = rec.CP1;
        }
    return result;
    }

    /**
     * Returns the point number of the first record on the chain whose CP1 is 0, starting with the
     * descendant itself.
     */
    public int ENroot(int DescendentPN) {
        Record rec;
        Boolean done = false;

        rec = getRecordByPointNumber(DescendentPN);

        if (rec.CP1 == 0) return rec.PointNumber;

        int nextCP = rec.CP1;

        while (!done) {
            if (nextCP == 0) return rec.PointNumber;
            rec = getRecordByPointNumber(CPRecordPointNumber(nextCP));
            if (rec.CP1 == 0) return rec.PointNumber;
            nextCP = rec.CP1;
        }
        return 1;
    }

    /**
     * The list runs from the descendant towards the root, both included; if the root is never
     * reached, it ends at the record whose CP1 is 0.
     */
    protected ArrayList<Record> ENrelatedList(int rootPN, int descendentPN) {
        ArrayList<Record> result = new ArrayList<Record>();
        Record rec;
        Boolean done = false;

        rec = getRecordByPointNumber(descendentPN);
        int nextCP = rec.CP1;
        result.add(rec);
        if (rec.PointNumber == rootPN) return result;
        while (!done) {
            if (nextCP == 0) {
                break;
            }
            rec = getRecordByPointNumber(CPRecordPointNumber(nextCP));
            result.add(rec);
            if (rec.PointNumber == rootPN) {
                done = true;
                break;
            }
            nextCP = rec.CP1;
        }
        return result;
    }

    public String[] getControlPointList(Boolean includeLastPointNumber) {
        ArrayList<String> result = new ArrayList<String>();

        Record rec = null;

        for (int i = 0; i < this.size(); i++) {
            rec = this.get(i);
            if (rec.CpNum > 0) result.add(Integer.toString(rec.PointNumber));
        }

        // After the loop rec is the last record, which is added only if it is not already listed
        // as a control point.
        if (includeLastPointNumber
                && rec != null
                && rec.CpNum == 0) result.add(Integer.toString(rec.PointNumber));

        return result.toArray(new String[0]);
    }

    /**
     * Adds up the 3D leg lengths back along the CP1 links, stopping at the loop start (or the
     * first point before it). For example, legs of 3 and 4 give 7.
     */
    public double TravLength (int startOfLoopPointNumber, int pointNumber) {
        double result = 0;
        double dx;
        double dy;
        double dz;
        Boolean done = false;

        int n = pointNumber;
        while (!done) {
            Record rec = getRecordByPointNumber(n);
            if (rec.CP1 > 0) {
                Record rec0 = CPRecord(rec.CP1);
                dx = rec.X - rec0.X;
                dy = rec.Y - rec0.Y;
                dz = rec.Z - rec0.Z;
                result = result + Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0) + Math.pow(dz, 2.0));
                // The walk goes on only while the earlier point is above the loop start, so with
                // start 10 and a chain 14→12→10 both legs are added and the walk stops at 10.
                if (rec0.PointNumber > startOfLoopPointNumber) {
                    n = rec0.PointNumber;
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
        }
        return result;
    }

    public void Rotate3D(Point3D pvp,
                        Double viewDepth,
                        Point3D orbitFocus,
                        Double angleX,
                        Double angleY,
                        Double angleZ)

    {
        //clear working fields
        for (int i = 0;i<size();i++) {
            get(i).Init3D();
        }

        // Every collection is moved so that the orbit focus sits at the origin, turned there and
        // moved back, so that all of them turn about the orbit focus.
        Record rec;
        Point3D recOf1 = new Point3D();

        // Depth of the viewing plane; for example orbitFocus.X 200, pvp.X 100, viewDepth 50 and
        // orbitFocus.Z 0 give -(100·50/100)+0 = -50.
        Double transZ = -((orbitFocus.X - pvp.X) * viewDepth / pvp.X) + orbitFocus.Z;

        Point3D viewingPlaneViewpoint = new Point3D(orbitFocus.X, orbitFocus.Y, transZ);

        //1 Translate accumulated polygons to align orbitpoint with viewpoint
        for (int i = 0;i < size(); i++) {
            rec = get(i);
            rec.Translate(orbitFocus, recOf1);

            // 2 Rotate around viewpoint
            rec.RotateX(angleX);

            rec.RotateY(angleY);

            rec.RotateZ(angleZ);

            // 2b Translate accumulated polygons back to original position
            rec.Translate(recOf1, orbitFocus);
        }

        //project to 2D
        for (int i = 0; i < size(); i++) {
            rec = get(i);
            // Points level with or behind the viewing plane use the fixed divisor -0.1, so a zero
            // depth difference never divides. Points in front divide by their own depth, for
            // example offset 10, depth -5, viewDepth 50 and pvp.X 100 give -(10/-5)·50+100 = 200.
            if ((rec.Z3D - viewingPlaneViewpoint.Z) >= 0) {
                rec.X2D = (rec.X3D - viewingPlaneViewpoint.X) / -0.1 * viewDepth + pvp.X;
                rec.Y2D = (rec.Y3D - viewingPlaneViewpoint.Y) / -0.1 * viewDepth + pvp.Y;
            } else {
                rec.X2D = -(rec.X3D - viewingPlaneViewpoint.X) / (rec.Z3D - viewingPlaneViewpoint.Z) * viewDepth + pvp.X;
                rec.Y2D = -(rec.Y3D - viewingPlaneViewpoint.Y) / (rec.Z3D - viewingPlaneViewpoint.Z) * viewDepth + pvp.Y;
            }

        }
    }
}
