/*
 * Builds a Delaunay triangulation of the records in Globals.records whose note matches the base,
 * surface or projected base note, and answers elevation and contour queries on it. The constructor
 * filters the records, drops points that nearly repeat another in XY, fills the 1-based Points
 * array and sizes Edges. Triangulate must run next, because Elevation, FindTriangle and the
 * contour methods read the Triangles list it fills. Triangulate starts from the edge between the
 * two closest points and closes each open side of every edge. For each side it picks a third point
 * to the left, switching to any later point inside the current circumcircle, and adds the two new
 * edges. Circle, Vector and the facet fields are shared scratch state for that loop.
 */
package com.syvara.mapsmart.SupportClasses;

import android.text.TextUtils;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;

import java.util.ArrayList;
import java.util.List;

public class Triangulation {
    /**
     * Marks an edge side with no face yet, and is the not-found result of FindEdge and AddEdge.
     */
    private int UNDEFINED = -1;
    /**
     * Face number given to the outer side of a convex hull edge; triangle faces start at 1, so the
     * two never coincide.
     */
    private int UNIVERSE = 0;
    /**
     * Bounds over every record that passes the note filter, including near-duplicates dropped
     * later. Z uses each record's own Z, before a projected base point takes a nearby base Z.
     */
    public Double DataXmin;
    public Double DataXmax;
    public Double DataYmin;
    public Double DataYmax;
    public Double DataZmin;
    public Double DataZmax;
    /**
     * Number of kept points after duplicate removal; they sit in Points[1..nPoints].
     */
    public int nPoints;
    /**
     * Slots from 1 are used. Slot 0 holds the first record whatever its note, and the
     * triangulation loops start at 1. Trailing slots stay null when duplicates were dropped.
     */
    public TINpoint[] Points;
    /**
     * Count of edges in use, Edges[1..nEdges]; it grows while Triangulate walks the array.
     */
    public int nEdges;
    /**
     * Every slot is created up front, so AddEdge only overwrites fields.
     */
    public TINedge[] Edges;
    /**
     * Filled in discovery order; FindTriangle returns, and the contour methods take, indices into
     * this order.
     */
    public List<TINtriangle> Triangles;
    /**
     * Next face number to hand out. In this class face numbers are only compared with UNDEFINED,
     * so any other value just marks a side as done.
     */
    private int nFaces;
    /**
     * Reused by CompleteFacet for every facet instead of allocating new objects.
     */
    private TINcircle Circle;
    private TINvector Vector;
    /**
     * Used as locals by CompleteFacet; they carry nothing between calls.
     */
    private int edgeCursor;
    private int facetStart;
    private int facetEnd;
    private int candidateVertex;

    /**
     * A triangulation vertex. Z may differ from the record's Z for a projected base point, and
     * both distances ignore Z.
     */
    public class TINpoint {
        public Double X;
        public Double Y;
        public Double Z;
        public Record record;

        public TINpoint() {
            this.X = 0.0;
            this.Y = 0.0;
            this.Z = 0.0;
        }

        public TINpoint(Record record) {
            this.record = record;
            this.X = record.X;
            this.Y = record.Y;
            this.Z = record.Z;
        }

        public double Distance(TINpoint point) {
            double x = (point.X - this.X);
            double y = (point.Y - this.Y);
            return Math.sqrt(x * x + y * y);
        }

        /**
         * Avoids the square root when only comparing distances, as FindClosestPoints and
         * TINcircle.Inside do.
         */
        public double DistanceSq(TINpoint point) {
            double x = (point.X - this.X);
            double y = (point.Y - this.Y);
            return ((x * x) + (y * y));
        }
    }

    /**
     * Endpoints s and t are Points indices, and AddEdge stores them with s < t. l and r are the
     * faces left and right of the walk from s to t, and -1 means not yet set.
     */
    public class TINedge {
        public int s;
        public int t;
        public int l;
        public int r;

        //region constructors
        public TINedge() {
            this.s = 0;
            this.t = 0;
            this.l = -1;
            this.r = -1;
        }

        public TINedge(int point1, int point2) {
            this.s = point1;
            this.t = point2;
            this.l = -1;
            this.r = -1;
        }
        //endregion
    }

    public class TINcircle {
        public TINpoint c;
        public double r;

        public TINcircle() {
            this.c = new TINpoint();
            this.r = 0.0;
        }

        /**
         * Rounds the squared distance to five decimals and compares strictly, so a point on the
         * circle counts as outside. For r = 2, a squared distance of 4.0000049 rounds to 4.0, and
         * 4.0 < 4.0 is false.
         */
        public Boolean Inside(TINpoint point) {
            return (Math.round(this.c.DistanceSq(point) * 100000.0) / 100000.0 < (this.r * this.r * 100000.0 / 100000.0));
        }

        /**
         * a is twice the signed area of the three points, and the center comes from their squared
         * norms. For (0,0), (2,0), (0,2): a = 4, center (1,1), r = sqrt 2. With collinear points a
         * is 0, so the center keeps its previous value and r is measured from it.
         */
        public void Circumscribe(TINpoint p1, TINpoint p2, TINpoint p3) {
            TINvector V = new TINvector();
            double a = V.crossProduct(p1, p2, p3);
            if (a != 0.0) {
                double aa = p1.X * p1.X + p1.Y * p1.Y;
                double bb = p2.X * p2.X + p2.Y * p2.Y;
                double cc = p3.X * p3.X + p3.Y * p3.Y;
                this.c.X = (aa * (p2.Y - p3.Y) + bb * (p3.Y - p1.Y) + cc * (p1.Y - p2.Y)) / (2 * a);
                this.c.Y = (aa * (p3.X - p2.X) + bb * (p1.X - p3.X) + cc * (p2.X - p1.X)) / (2 * a);
            }
            this.r = this.c.Distance(p1);
        }
    }

    public class TINvector {
        public double u;
        public double v;

        public TINvector() {
            u = 0;
            v = 0;
        }

        public TINvector(TINpoint p1, TINpoint p2) {
            u = p2.X - p1.X;
            v = p2.Y - p1.Y;
        }

        public double dotProduct(TINvector v2) {
            return (this.u * v2.u + this.v * v2.v);
        }

        public double dotProduct(TINpoint p0, TINpoint p1, TINpoint p2) {
            double dx1 = p1.X - p0.X;
            double dy1 = p1.Y - p0.Y;
            double dx2 = p2.X - p0.X;
            double dy2 = p2.Y - p0.Y;
            return (dx1 * dx2 + dy1 * dy2);
        }

        public Double crossProduct(TINvector v2) {
            return (u * v2.v) - (v * v2.u);
        }

        /**
         * Positive when p2 lies left of the ray from p0 to p1, negative to the right, zero when
         * collinear. For example p0 (0,0), p1 (1,0), p2 (0,1) gives 1.
         */
        public Double crossProduct(TINpoint p0, TINpoint p1, TINpoint p2) {
            double dx1 = p1.X - p0.X;
            double dy1 = p1.Y - p0.Y;
            double dx2 = p2.X - p0.X;
            double dy2 = p2.Y - p0.Y;
            return (dx1 * dy2) - (dy1 * dx2);
        }
    }

    /**
     * Vertices are stored as sorted Points indices, so winding order is lost. A to D describe the
     * plane Ax + By + Cz + D = 0 through the vertices, and the X/Y bounds allow quick rejection in
     * PointInTriangle.
     */
    public class TINtriangle {
        public double A;
        public double B;
        public double C;
        public double D;
        public int s;
        public int t;
        public int u;
        public double Xmax;
        public double Xmin;
        public double Ymax;
        public double Ymin;

        public TINtriangle() {
            A = 0;
            B = 0;
            C = 0;
            D = 0;
            s = 0;
            t = 0;
            u = 0;
        }

        /**
         * Three compare-and-swap steps sort the indices ascending: (9, 5, 2) becomes (5, 9, 2),
         * then (2, 9, 5), then (2, 5, 9).
         */
        public TINtriangle(int p1, int p2, int p3) {
            int temp;

            if (p2 <= p1) {
                temp = p1;
                p1 = p2;
                p2 = temp;
            }
            if (p3 <= p1) {
                temp = p1;
                p1 = p3;
                p3 = temp;
            }
            if (p3 <= p2) {
                temp = p2;
                p2 = p3;
                p3 = temp;
            }
            this.s = p1; // the lowest vertex index
            this.t = p2; // the middle vertex index
            this.u = p3; // the highest vertex index
        }

        /**
         * Solves the plane equation for z. If all four coefficients are equal, as when they were
         * never computed, it gives 0. C is twice the signed XY area, so it is zero for collinear
         * vertices.
         */
        public double Elevation(double x, double y) {
            if (A == B && B == C && C == D)
              return 0;

            // check this formula before using!!
            return -((A * x + B * y + D) / C);
        }

        /**
         * Returns early on a 0 index and leaves the coefficients at 0. Vertices (0,0,0), (1,0,0),
         * (0,1,1) give A = 0, B = -1, C = 1, D = 0, which is z = y, so Elevation(0, 1) returns 1.
         */
        private void CalculatePlaneCoefficients()   {
            if (s == 0 || t == 0 || u == 0)
                return;

            TINpoint p1 = Points[s];
            TINpoint p2 = Points[t];
            TINpoint p3 = Points[u];

            A = p1.Y * (p2.Z - p3.Z) + p2.Y * (p3.Z - p1.Z) + p3.Y * (p1.Z - p2.Z);
            B = p1.Z * (p2.X - p3.X) + p2.Z * (p3.X - p1.X) + p3.Z * (p1.X - p2.X);
            C = p1.X * (p2.Y - p3.Y) + p2.X * (p3.Y - p1.Y) + p3.X * (p1.Y - p2.Y);
            D = -(p1.X * (p2.Y * p3.Z - p3.Y * p2.Z) + p2.X * (p3.Y * p1.Z - p1.Y * p3.Z) + p3.X * (p1.Y * p2.Z - p2.Y * p1.Z));

            Xmax = Math.max(p1.X, Math.max(p2.X, p3.X));
            Xmin = Math.min(p1.X, Math.min(p2.X, p3.X));
            Ymax = Math.max(p1.Y, Math.max(p2.Y, p3.Y));
            Ymin = Math.min(p1.Y, Math.min(p2.Y, p3.Y));
        }
    }

    /**
     * Surface records are included only when includeSurface is true. Any throwable is logged and
     * rethrown. The first record of Globals.records is read for slot 0, so the list must not be
     * empty.
     */
    public Triangulation(Boolean includeSurface) {
        try {
            nPoints = 0;

            // get min and max values for the data, so the bounding box can be sized
            DataXmin = Double.POSITIVE_INFINITY;
            DataXmax = Double.NEGATIVE_INFINITY;
            DataYmin = Double.POSITIVE_INFINITY;
            DataYmax = Double.NEGATIVE_INFINITY;
            DataZmin = Double.POSITIVE_INFINITY;
            DataZmax = Double.NEGATIVE_INFINITY;

            new TINcircle();

            // get the number of points the user wants to triangulate
            // count the surface records
            for (Record record : Globals.records) {
                if (    record.Note.equals(Globals.cFile.strBaseNote) ||
                        (record.Note.equals(Globals.cFile.strSurfaceNote) && includeSurface) ||
                        (!TextUtils.isEmpty(record.Note) && record.Note.equals(Globals.cFile.strProjectedBaseNote))) {
                    nPoints++;
                    DataXmin = Math.min(record.X, DataXmin);
                    DataXmax = Math.max(record.X, DataXmax);
                    DataYmin = Math.min(record.Y, DataYmin);
                    DataYmax = Math.max(record.Y, DataYmax);
                    DataZmin = Math.min(record.Z, DataZmin);
                    DataZmax = Math.max(record.Z, DataZmax);
                }
            }
            // One extra slot so that points can be numbered from 1.
            Points = new TINpoint[nPoints + 1];
            Points[0] = new TINpoint(Globals.records.get(0));

            Boolean Continue = false;
            int i = 0;
            for (Record record : Globals.records) {
                // The same filter as the count above.
                boolean taken = record.Note.equals(Globals.cFile.strBaseNote) ||
                        (record.Note.equals(Globals.cFile.strSurfaceNote) && includeSurface) ||
                        (!TextUtils.isEmpty(record.Note) && record.Note.equals(Globals.cFile.strProjectedBaseNote));
                // A taken record within 0.01 in both X and Y of a point already kept counts as a
                // duplicate. It is skipped and removed from nPoints, so the last array slots may
                // stay null.
                if (i > 0 && taken) {
                    // Continue is reset only here. A record that is not taken may still see it
                    // true from the previous duplicate, but it is skipped either way.
                    Continue = false;
                    for (int j=1; j<= i; j++) {
                        if (Math.abs(Points[j].X - record.X) < .01 &&
                                Math.abs(Points[j].Y - record.Y) < .01) {
                            Continue = true;
                            nPoints--;
                        }
                    }
                }
                if (Continue) continue;
                if (taken) {
                    i++;
                    Points[i]=new TINpoint(record);

                    // This runs only without surface records. The search covers every base record
                    // other than one with the same PointNumber, including duplicates dropped
                    // above, and the strict < keeps the first record on ties.
                    if (!TextUtils.isEmpty(record.Note) && !includeSurface && record.Note.equals(Globals.cFile.strProjectedBaseNote)) {
                        //find closest BASE shot to PROJECTED BASE shot and give PROJ BASE the Z value of the closest BASE shot
                        double dist = Double.MAX_VALUE;
                        for (Record record1 : Globals.records) {
                            if (record1.PointNumber != record.PointNumber &&
                                    !TextUtils.isEmpty(record1.Note) &&
                                    record1.Note.equals(Globals.cFile.strBaseNote)) {
                                double dx = Math.pow(record1.X - record.X, 2.0);
                                double dy = Math.pow(record1.Y - record.Y, 2.0);
                                double dExists = Math.sqrt(dx + dy);
                                if (dExists < dist) {
                                    Points[i].Z = record1.Z;
                                    dist = dExists;
                                }
                            }
                        }
                    }
                }
            }

            // the formula for the maximum number of edges in a Delaunay triangulation
            // for a set of points not all on the same convex hull is:
            // 3n-6, where n is the number of points used in the triangulation (none below 2 points)
            nEdges = Math.max(3 * nPoints - 6, 0);
            // Slot 0 is unused, since edges are numbered from 1.
            Edges = new TINedge[nEdges + 1];
            Triangles = new ArrayList<>();
            for (i = 0; i <= nEdges; i++) {
                Edges[i] = new TINedge();
            }
            // nEdges served only for sizing; from here it counts the edges AddEdge stores.
            nEdges = 0;
            nFaces = 1;
            Circle = new TINcircle();
            Vector = new TINvector();
        } catch (Throwable e) {
            Utilities.logError(e,"TIN constructor");
            throw e;
        }
    }

    /**
     * Call once after construction. The loop bound nEdges grows as CompleteFacet adds edges, so
     * new edges are visited too, and the walk ends when no edge has an open side. Any exception is
     * logged and false is returned.
     */
    public Boolean Triangulate() {
        try {
            PairST Pt = FindClosestPoints();
            int i = AddEdge(Pt.s, Pt.t, UNDEFINED, UNDEFINED);

            for (i = 1; i <= nEdges; i++) {
                if (Edges[i].l == UNDEFINED) CompleteFacet(i);
                // The first call always sets l, to a face or UNIVERSE, so this call works on the r
                // side by walking from t to s.
                if (Edges[i].r == UNDEFINED) CompleteFacet(i);
            }
            return true;
        } catch (Exception e) {
            Utilities.logError(e,"Triangulate");
            return false;
        }
    }

    /**
     * Indices of -2 mean no pair was found, which happens when there are fewer than two points.
     */
    private class PairST {
        public int s;
        public int t;

        public PairST() {
            s = -2;
            t = -2;
        }
    }

    /**
     * Compares all pairs i < j in 1..nPoints by squared distance, so the cost is quadratic. The
     * strict < keeps the first pair found on ties.
     */
    private PairST FindClosestPoints() {
        // Finds the two closest points in the Points array
        PairST Pt = new PairST();
        double d;
        double dMin = Double.MAX_VALUE;

        for (int i = 1; i < nPoints; i++) {
            for (int j = i + 1; j <= nPoints; j++) {
                d = Points[i].DistanceSq(Points[j]);
                if (d < dMin) {
                    dMin = d;
                    Pt.s = i;
                    Pt.t = j;
                }
            }
        }

        return Pt;
    }

    /**
     * The open side is always put to the left of the walk from facetStart to facetEnd. A chosen u
     * forms a triangle whose two other edges are added, or get their matching side filled. With no
     * point on that side, the side is marked UNIVERSE.
     */
    private void CompleteFacet(int edge) {
        int u = 0;
        double y;

        // Left side open: walk from s to t, so the left of the walk is the edge's l side.
        if (Edges[edge].l == UNDEFINED) {
            facetStart= Edges[edge].s;
            facetEnd = Edges[edge].t;
        } else if (Edges[edge].r == UNDEFINED) {
            facetStart = Edges[edge].t;
            facetEnd = Edges[edge].s;
        } else
            // Both sides already filled
            return;

        // Find an initial third point
        for (candidateVertex = 1; candidateVertex <= nPoints; candidateVertex++) {
            if (candidateVertex != facetStart && candidateVertex != facetEnd) {
                y = Vector.crossProduct(Points[facetStart], Points[facetEnd], Points[candidateVertex]);
                if (y > 0) {
                    break;
                }
            }
      }
      // past nPoints when no candidate lies to the left of the edge
      u = candidateVertex;

      // Check other candidate points for circumcircle condition
      if (u <= nPoints) {
          Circle.Circumscribe( Points[facetStart], Points[facetEnd], Points[u]);
          for (candidateVertex = u; candidateVertex <= nPoints; candidateVertex++) {
              if (candidateVertex != facetStart && candidateVertex != facetEnd) {
                  y = Vector.crossProduct(Points[facetStart], Points[facetEnd], Points[candidateVertex]);
                  if (y > 0) {
                    if (Circle.Inside(Points[candidateVertex])) {
                        u = candidateVertex;
                        Circle.Circumscribe(Points[facetStart], Points[facetEnd], Points[candidateVertex]);
                    }
                  }
            }
        }
      }

      // The triangle facetStart, facetEnd, u is counterclockwise, so it lies left of the walks
      // from u to facetStart and from facetEnd to u, the two edges handled below.
      if (u <= nPoints) {
          TINtriangle triangle  = new TINtriangle(facetStart, facetEnd, u);
          if (Triangles.contains(triangle)==false) {
              // The plane and bounds must be set before Elevation or PointInTriangle read the
              // triangle.
              triangle.CalculatePlaneCoefficients();
              Triangles.add(triangle);
          }
          UpdateLeftFace(edge, facetStart, facetEnd, nFaces);
          nFaces++;
          // Introduce new edge if required
          edgeCursor = FindEdge(u, facetStart);
          if (edgeCursor == UNDEFINED)
              edgeCursor = AddEdge(u, facetStart, nFaces, UNDEFINED);
          else UpdateLeftFace(edgeCursor, u, facetStart, nFaces);

          edgeCursor = FindEdge(facetEnd, u);
          if (edgeCursor == UNDEFINED)
              edgeCursor = AddEdge(facetEnd, u, nFaces, UNDEFINED);
          else UpdateLeftFace(edgeCursor, facetEnd, u, nFaces);
      } else  {
          // Facet is on the convex hull
          UpdateLeftFace(edge, facetStart, facetEnd, UNIVERSE);
      }
    }

    /**
     * Fills the side left of the walk from v to w. That is l when the stored direction is v to w,
     * and r when it is reversed. A side that is already set stays untouched, and a pair that does
     * not match the edge changes nothing.
     */
    private void UpdateLeftFace(int edge, int v, int w, int face) {
        // Update the left face field of an existing edge in the mesh
        if ((Edges[edge].s == v && Edges[edge].t == w) ||
                (Edges[edge].s == w && Edges[edge].t == v)) {
            if (Edges[edge].s == v && Edges[edge].l == UNDEFINED) {
                Edges[edge].l = face;
            } else if (Edges[edge].t == v && Edges[edge].r == UNDEFINED) {
                Edges[edge].r = face;
            }
        }
    }

    /**
     * Stores the edge with s < t and swaps the faces when it flips, so l and r still match the
     * walk from v to w. For example AddEdge(7, 3, 5, -1) stores s = 3, t = 7, l = -1, r = 5.
     */
    private int AddEdge(int v, int w, int leftFace, int rightFace) {
        // Add a new edge to the mesh if necessary
        if (FindEdge(v, w) == UNDEFINED) {
            nEdges++;
            if (v < w) {
                Edges[nEdges].s = v;
                Edges[nEdges].t = w;
                Edges[nEdges].l = leftFace;
                Edges[nEdges].r = rightFace;
            } else {
                Edges[nEdges].s = w;
                Edges[nEdges].t = v;
                Edges[nEdges].l = rightFace;
                Edges[nEdges].r = leftFace;
            }
            return nEdges;
        } else return UNDEFINED;

    }

    /**
     * A linear scan that matches either direction, so each lookup costs time proportional to the
     * number of edges.
     */
    private int FindEdge(int v, int w) {
        // Find an existing mesh edge, if any
        for (int i = 1; i <= nEdges; i++) {
            if ((Edges[i].s == v && Edges[i].t == w) ||
                    (Edges[i].s == w && Edges[i].t == v))
                return i;
        }
        return UNDEFINED;
    }

    /**
     * The bounding-box test cheaply rejects most triangles before the three orientation tests. A
     * point on the box border still goes on to the exact test.
     */
    private Boolean PointInTriangle( int triangleIndex, Double x, Double y) {
        boolean retVal = false;
        TINtriangle triangle=Triangles.get(triangleIndex);

        if (x < triangle.Xmin || x > triangle.Xmax || y < triangle.Ymin || y > triangle.Ymax) return retVal;

        TINpoint A = Points[triangle.s];
        TINpoint B = Points[triangle.t];
        TINpoint C = Points[triangle.u];

        int ABC = Orientation(A, B, x, y);
        int BCC = Orientation(B, C, x, y);
        int CAC = Orientation(C, A, x, y);

        // Inside means no two edge orientations have opposite signs. A point exactly on an edge
        // gives a 0 there, and it still counts as inside.
        retVal = (ABC >= 0 && BCC >= 0 && CAC >= 0) || (ABC <= 0 && BCC <= 0 && CAC <= 0);
        return retVal;
    }

    /**
     * Sign of the cross product of P1→P2 with P1→(x, y): 1 when the point is to the left, -1 to
     * the right, 0 on the line.
     */
    private int Orientation(TINpoint P1,TINpoint P2,double x,double y) {
        return (int) Math.signum(((P2.X-P1.X)*(y-P1.Y) - (x-P1.X)*(P2.Y-P1.Y)));
    }

    /**
     * Returns the first triangle in list order that holds the point, so a point on a shared edge
     * goes to the earlier triangle.
     */
    private int FindTriangle(Double x, Double y)   {
        for (int i=0; i<Triangles.size(); i++)   {
            if (PointInTriangle(i,x,y))
                return i;
        }
        return -1;
    }

    /**
     * Triangulate must have run first. A point outside every triangle, such as one beyond the
     * convex hull, gives NaN.
     */
    public Double Elevation(Double x, Double y) {
        int triangleIndex = FindTriangle(x, y);
        if (triangleIndex == -1)
            return Double.NaN;

        TINtriangle triangle = Triangles.get(triangleIndex);
        return triangle.Elevation(x, y);
    }

    /**
     * The two segment ends mean something only when hasContourLine is true.
     */
    public class GetContourCoordinateResult {
        public Boolean hasContourLine;
        public double X1;
        public double Y1;
        public double X2;
        public double Y2;

        public GetContourCoordinateResult() {
            this.hasContourLine=false;
            this.X1=0.0;
            this.Y1=0.0;
            this.X2=0.0;
            this.Y2=0.0;
        }
    }

    /**
     * Edges are tried AB, then AC, then BC, and the first two crossings form the segment. A
     * triangle lying wholly above or wholly below the level returns no line.
     */
    public GetContourCoordinateResult GetContourCoordinates(int triangleIndex, Double iElevation) {
        TINtriangle Triangle=Triangles.get(triangleIndex);
        TINpoint A = Points[Triangle.s];
        TINpoint B = Points[Triangle.t];
        TINpoint C = Points[Triangle.u];
        GetContourCoordinateResult retVal = new GetContourCoordinateResult();
        FindXYResult point;

        if (A.Z < iElevation && B.Z < iElevation && C.Z < iElevation)
            return retVal;

        if (A.Z > iElevation && B.Z > iElevation && C.Z > iElevation)
            return retVal;

        point = FindXY(A, B, iElevation);
        if (point.hasContourLine) {
            retVal.X1 = point.X;
            retVal.Y1 = point.Y;
            point = FindXY(A, C, iElevation);
            if (point.hasContourLine) {
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = true;
            } else {
                // AB crosses but AC does not, so the level must leave through BC, and
                // hasContourLine follows that result.
                point = FindXY(B, C, iElevation);
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = point.hasContourLine;
            }
        } else {
            point = FindXY(A, C, iElevation);
            if (point.hasContourLine) {
                retVal.X1 = point.X;
                retVal.Y1 = point.Y;
                point = FindXY(B, C, iElevation);
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = point.hasContourLine;
            }
        }
        return retVal;
    }

    /**
     * Uses the same edge order and level tests on the points' Z as GetContourCoordinates.
     * Positions come from FindXY3D, so the segment is in the records' X3D/Y3D coordinates.
     */
    public GetContourCoordinateResult GetContour3DCoordinates(int triangleIndex, Double elevation) {
        TINtriangle Triangle=Triangles.get(triangleIndex);
        TINpoint A = Points[Triangle.s];
        TINpoint B = Points[Triangle.t];
        TINpoint C = Points[Triangle.u];
        GetContourCoordinateResult retVal = new GetContourCoordinateResult();
        FindXYResult point;

        if (A.Z < elevation && B.Z < elevation && C.Z < elevation)
            return retVal;

        if (A.Z > elevation && B.Z > elevation && C.Z > elevation)
            return retVal;

        point = FindXY3D(A, B, elevation);
        if (point.hasContourLine) {
            retVal.X1 = point.X;
            retVal.Y1 = point.Y;
            point = FindXY3D(A, C, elevation);
            if (point.hasContourLine) {
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = true;
            } else {
                point = FindXY3D(B, C, elevation);
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = point.hasContourLine;
            }
        } else {
            point = FindXY3D(A, C, elevation);
            if (point.hasContourLine) {
                retVal.X1 = point.X;
                retVal.Y1 = point.Y;
                point = FindXY3D(B, C, elevation);
                retVal.X2 = point.X;
                retVal.Y2 = point.Y;
                retVal.hasContourLine = point.hasContourLine;
            }
        }
        return retVal;
    }

    private class FindXYResult {
        public Boolean hasContourLine;
        public double X;
        public double Y;

        public FindXYResult() {
            this.hasContourLine=false;
            this.X=0.0;
            this.Y=0.0;
        }
    }

    /**
     * Interpolates linearly along P1→P2. There is no crossing when both ends lie strictly on one
     * side or the edge is flat, while an end exactly at the level counts. For P1 (0,0,10), P2
     * (10,0,20) and level 15: ZR = 0.5, giving (5, 0).
     */
    private FindXYResult FindXY(TINpoint P1, TINpoint P2, double iElevation) {
        FindXYResult retVal = new FindXYResult();
        if (iElevation < P1.Z && iElevation < P2.Z)
            return retVal;
        if (iElevation > P1.Z && iElevation > P2.Z)
            return retVal;
        if (P1.Z.equals(P2.Z))
            return retVal;

        double DX = P2.X - P1.X;
        double DY = P2.Y - P1.Y;
        double DZ = P2.Z - P1.Z;
        double ZR = (iElevation - P1.Z) / DZ;
        double AR = DX * ZR;
        double BR = DY * ZR;
        retVal.X = P1.X + AR;
        retVal.Y = P1.Y + BR;
        retVal.hasContourLine = true;
        return retVal;
    }

    /**
     * The crossing tests use the points' Z, while the fraction and the position use the records'
     * X3D, Y3D and Z3D.
     */
    private FindXYResult FindXY3D(TINpoint P1, TINpoint P2, double iElevation) {
        FindXYResult retVal = new FindXYResult();
        if (iElevation < P1.Z && iElevation < P2.Z)
            return retVal;
        if (iElevation > P1.Z && iElevation > P2.Z)
            return retVal;
        if (P1.Z.equals(P2.Z))
            return retVal;

        double DX = P2.record.X3D - P1.record.X3D;
        double DY = P2.record.Y3D - P1.record.Y3D;
        double DZ = P2.record.Z3D - P1.record.Z3D;
        double ZR = (iElevation - P1.record.Z3D) / DZ;
        double AR = DX * ZR;
        double BR = DY * ZR;
        retVal.X = P1.record.X3D + AR;
        retVal.Y = P1.record.Y3D + BR;
        retVal.hasContourLine = true;
        return retVal;
    }
}
