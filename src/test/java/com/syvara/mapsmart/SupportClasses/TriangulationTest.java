package com.syvara.mapsmart.SupportClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.RecordCollection;
import com.syvara.mapsmart.Objects.SurveyFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The TINs the volume is worked from: which records they take, the triangles they make and the
 * heights they give. Base square 10..20 x 10..20 at Z 0, pile apex at (15, 15, 3).
 */
@RunWith(RobolectricTestRunner.class)
public class TriangulationTest {

    /** A volume survey whose records are the origin and the given points (x, y, z, note). */
    public static void survey(Object[]... points) {
        AppHost.start();
        Globals.cFile = new SurveyFile();
        Globals.cFile.strBaseNote = "Base";
        Globals.cFile.strSurfaceNote = "Pile";
        Globals.cFile.strProjectedBaseNote = "Projected Base";
        Globals.records = new RecordCollection();
        Object[][] all = new Object[points.length + 1][];
        all[0] = new Object[]{0.0, 0.0, 0.0, "Origin"};
        System.arraycopy(points, 0, all, 1, points.length);
        for (int i = 0; i < all.length; i++) {
            Record r = new Record();
            r.PointNumber = i + 1;
            r.X = (Double) all[i][0];
            r.Y = (Double) all[i][1];
            r.Z = (Double) all[i][2];
            r.Note = (String) all[i][3];
            Globals.records.add(r);
        }
    }

    public static Object[] p(double x, double y, double z, String note) {
        return new Object[]{x, y, z, note};
    }

    public static final Object[] B1 = p(10, 10, 0, "Base"), B2 = p(20, 10, 0, "Base"), B3 = p(20, 20, 0, "Base"),
            B4 = p(10, 20, 0, "Base"), APEX = p(15, 15, 3, "Pile");

    @Test
    public void pyramid() {
        survey(B1, B2, B3, B4, APEX);
        Triangulation base = new Triangulation(false);
        assertTrue(base.Triangulate());
        assertEquals(4, base.nPoints);                 // the origin and the pile are not base
        assertEquals(2, base.Triangles.size());
        assertEquals(0, base.Elevation(12.0, 17.0), 1e-9);
        assertTrue(base.Elevation(25.0, 15.0).isNaN());  // outside

        Triangulation surface = new Triangulation(true);
        assertTrue(surface.Triangulate());
        assertEquals(5, surface.nPoints);              // base and pile
        assertEquals(4, surface.Triangles.size());
        assertEquals(8, surface.nEdges);
        assertEquals(2.4, surface.Elevation(15.0, 14.0), 1e-9);   // 3 x (1 - 1/5)
        assertEquals(1.5, surface.Elevation(12.5, 15.5), 1e-9);   // half way up the west face
    }

    /** A volume sample that falls on an edge of the mesh has a height, not NaN. */
    @Test
    public void pointOnAnEdge() {
        survey(B1, B2, B3, B4, APEX);
        Triangulation surface = new Triangulation(true);
        assertTrue(surface.Triangulate());
        assertEquals(1.2, surface.Elevation(12.0, 12.0), 1e-9);   // on the ridge from B1 to the apex: 3 x 2/5
        assertEquals(0, surface.Elevation(15.0, 10.0), 1e-9);     // on the south side
    }

    @Test
    public void pointsTakenAndDropped() {
        // a second base shot within 1 cm is one point; a check point on a corner is not taken at all
        survey(B1, B2, B3, B4, p(10.005, 10.005, 0.1, "Base"), APEX, p(10, 10, 0, "Checkpoint"));
        Triangulation base = new Triangulation(false);
        assertEquals(4, base.nPoints);
        Triangulation surface = new Triangulation(true);
        assertEquals(5, surface.nPoints);
        assertEquals(3, surface.Points[5].Z, 1e-9);    // the apex is kept
        surface.Triangulate();
        assertEquals(2.4, surface.Elevation(15.0, 14.0), 1e-9);
    }
}
