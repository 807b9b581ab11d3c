/*
 * Keeps three global PGhash indexes, for area, curve and line features, that group records by
 * feature name. HashRefresh rebuilds all three from Globals.records and then sorts each group by
 * FP index, while HashAdd and getPointGroup choose the index from the record's feature type.
 */
package com.syvara.mapsmart.SupportClasses;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.PGhash;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;

public class HashSupport
{

    public static void HashInit()
    {
        Globals.hshAreas = new PGhash();
        Globals.hshCurves = new PGhash();
        Globals.hshLines = new PGhash();
    }

    /**
     * Sums the entry counts of the three indexes, which are keyed by feature name, so this is not
     * the number of records.
     */
    public static int getFeatureCount()
    {
        return Globals.hshAreas.Hash.size() + Globals.hshCurves.Hash.size() + Globals.hshLines.Hash.size();
    }

    public static void HashAdd(Record r)
    {
        // Records of any other feature type are not indexed.
        switch (r.feature.Type) {
            case Area:
                Globals.hshAreas.AddName(r.feature.Name, r);
                break;
            case Curve:
                Globals.hshCurves.AddName(r.feature.Name, r);
                break;
            case Line:
                Globals.hshLines.AddName(r.feature.Name, r);
                break;
        }
    }


    public static PointGroup getPointGroup(Record r)
    {
        switch (r.feature.Type) {
            case Area:
                return Globals.hshAreas.Hash.get(r.feature.Name);
            case Curve:
                return Globals.hshCurves.Hash.get(r.feature.Name);
            case Line:
                return Globals.hshLines.Hash.get(r.feature.Name);
        }
        // Other feature types get a new empty group; a known type whose name is absent gets
        // whatever the index lookup returns.
        return new PointGroup();
    }


    public static void HashRefresh() {
        // Re-initialize Hash
        HashInit();
        // Re-Populate Hash
        for (int i = 0; i < Globals.records.size(); i++) {
            Record r = Globals.records.get(i);
            HashAdd(r);
        }
        // Sort all the portions of the hash table
        SortHashOnFPIndicies(Globals.hshAreas);
        SortHashOnFPIndicies(Globals.hshCurves);
        SortHashOnFPIndicies(Globals.hshLines);
    }




    /**
     * Sorts each group in place; an empty index is skipped.
     */
    public static void SortHashOnFPIndicies(PGhash ghash) {
        if (ghash.Hash.size() > 0) {
            for (PointGroup vc : ghash.Hash.values()) {
                vc.SortByFPIndex();
            }
        }
    }



}
