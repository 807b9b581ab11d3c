package com.syvara.mapsmart.ActivityClasses;

import static org.junit.Assert.assertEquals;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.SupportClasses.Triangulation;
import com.syvara.mapsmart.SupportClasses.TriangulationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the volume jobs rest on: the 50 x 50 grid volume, its units, density and weight, and
 * the traverse length a closure is measured over.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeRulesTest {

    static ActivityVolumeSetup setup;

    /** The set-up's volume step on the survey's TINs, with the given units, density and volume above. */
    static void volume(boolean meters, double density, Double above) {
        Globals.cFile.Meters = meters;
        Globals.cFile.DensityFactor = density;
        Globals.cFile.bVolumeAbove = above != null;
        Globals.cFile.dblVolumeAbove = above == null ? 0 : above;
        Globals.cFile.Tbase = new Triangulation(false);
        Globals.cFile.Tbase.Triangulate();
        Globals.cFile.Tsurface = new Triangulation(true);
        Globals.cFile.Tsurface.Triangulate();
        setup.do_volume_calc();
    }

    static void assertVolume(double volume, String units, double weight, String weightUnits) {
        assertEquals(volume, Globals.cFile.Volume, 1e-9);
        assertEquals(units, Globals.cFile.strVolumeUnits);
        assertEquals(weight, Globals.cFile.Weight, 1e-9);
        assertEquals(weightUnits, Globals.cFile.strWeightUnits);
    }

    @Test
    public void gridVolumeUnitsDensityAndWeight() {
        // the square and apex a few millimetres off, as shots are, so no grid sample falls on an edge
        TriangulationTest.survey(TriangulationTest.B1, TriangulationTest.B2, TriangulationTest.p(20.004, 19.997, 0, "Base"),
                TriangulationTest.B4, TriangulationTest.p(15.003, 14.998, 3, "Pile"));
        setup = Robolectric.buildActivity(ActivityVolumeSetup.class).setup().get();

        volume(true, 0, null);
        double v = Globals.cFile.Volume;
        assertEquals(100, v, 0.1);                     // 10 x 10 x 3 / 3 by hand
        assertVolume(v, " m3", 0, " kg");
        volume(true, 5, null);
        assertVolume(v, " m3", v * 5, " kg");          // about 500 kg
        volume(true, 1600, null);
        assertVolume(v, " m3", v * 1600 / 1000, " tons");   // tonnes from 1000 kg
        volume(false, 10, null);                       // the same figures in feet: ft3 / 27 = yd3
        assertVolume(v / 27, " yd3", v * 10, " lb");
        volume(false, 100, null);
        assertVolume(v / 27, " yd3", v * 100 / 2000, " tons");  // short tons from 2000 lb
        // above 1.5 only the top of the pile counts: 5 x 5 x 1.5 / 3 = 12.5 by hand
        volume(true, 0, 1.5);
        assertEquals(12.5, Globals.cFile.Volume, 0.3);
        volume(true, 0, 3.0);
        assertEquals(0, Globals.cFile.Volume, 1e-9);
    }

    static void cp(int pointNumber, int cpNum, int from, double x, double y) {
        Record r = Globals.records.get(pointNumber - 1);
        r.CpNum = cpNum;
        r.CP1 = from;
        r.X = x;
        r.Y = y;
    }

    @Test
    public void traverseLengthRunsFromTheTakeOffPoint() {
        TriangulationTest.survey(TriangulationTest.p(0, 30, 0, "Traverse"), TriangulationTest.p(40, 30, 0, "Traverse"),
                TriangulationTest.p(40, 0, 0, "Traverse"));
        cp(1, 1, 0, 0, 0);
        cp(2, 2, 1, 0, 30);
        cp(3, 3, 2, 40, 30);
        cp(4, 4, 3, 40, 0);
        assertEquals(100, Globals.records.TravLength(1, 4), 1e-9);   // 30 + 40 + 30
        assertEquals(70, Globals.records.TravLength(2, 4), 1e-9);    // from point 2: 40 + 30
        assertEquals(30, Globals.records.TravLength(3, 4), 1e-9);
    }
}
