package com.syvara.mapsmart.SupportClasses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Point3D;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;

import java.util.ArrayList;

/**
 * Maps survey coordinates (east X, north Y) to bitmap pixels and draws point, line, area, curve
 * and surface plots onto one reused bitmap. Call ScaleInit, then ScalePoint for every point to
 * include, before any pixel conversion; the drawing methods do this themselves.
 */
public class MapScale {
    /* default point styles are "BLOCK, CROSS, PLAIN" */
    public double ScaleTop;
    public double ScaleLeft;
    public double ScaleHeight;
    public double ScaleWidth;

    private double mShotXmax;
    private double mShotXmin;
    private double mShotYmax;
    private double mShotYmin;
    private int mShotCount;
    private double mFactorX;
    private double mFactorY;
    private double mMapWidth;
    private double mMapHeight;
    private Canvas canvas;
    private Paint paint;
    public Bitmap bmp;
    private ArrayList<Cubic> xCubics;
    private ArrayList<Cubic> yCubics;
    private ArrayList<Cubic> zCubics;
    private int lastIndex;
    private Double[][] points;

    public MapScale(int mapWidth, int mapHeight) {
        mMapWidth = mapWidth;
        mMapHeight = mapHeight;
    }

    public int getBitmapHeight() {
        return (int)mMapHeight;
    }
    public void setBitmapHeight(int height){mMapHeight=height;}
    public int getBitmapWidth() {
        return (int)mMapWidth;
    }
    public void setBitmapWidth(int width){mMapWidth=width;}


    public enum ptStyle {Plain,Block, Cross, PlainBig}

    /**
     * Resets the bounds so the first ScalePoint sets both min and max from its own coordinates;
     * the infinities make any real value win the comparisons.
     */
    public void ScaleInit() {
        mShotCount = 0;
        mShotXmax = Double.NEGATIVE_INFINITY;
        mShotXmin = Double.POSITIVE_INFINITY;
        mShotYmax = Double.NEGATIVE_INFINITY;
        mShotYmin = Double.POSITIVE_INFINITY;
    }

    /**
     * Grows the bounding box by one point and recomputes the view after every call, so the scale
     * is valid after each point, not only after the last one.
     */
    public void ScalePoint(double px, double py) {
        mShotCount += 1;
        mShotXmax = Math.max(px, mShotXmax);
        mShotXmin = Math.min(px, mShotXmin);
        mShotYmax = Math.max(py, mShotYmax);
        mShotYmin = Math.min(py, mShotYmin);

        double sourceHeight = mShotYmax - mShotYmin;
        double sourceWidth = mShotXmax - mShotXmin;

        // A single point, or points all on one line, give a zero extent; using 1 keeps the factors
        // finite and avoids dividing by zero later.
        if (sourceHeight == 0) {
            sourceHeight = 1;
        }
        if (sourceWidth == 0) {
            sourceWidth = 1;
        }

        //the view is centered on X,Y. Y increases upward. The window will be drawn wider or taller as neccesary.

        ScaleHeight = -sourceHeight*1.1;
        ScaleWidth = sourceWidth*1.1;

        if (mShotCount > 1) {

            //set the panel height and width to cover all the points. Enlarge the window as neccessary
            ScaleLeft = mShotXmin-(sourceWidth*.025);
            ScaleTop = mShotYmin+(sourceHeight*1.075);

            //scalefactor = scaleheight and scalewidth in map units / image height and width in pixels
            mFactorX = ScaleWidth / mMapWidth;
            mFactorY = ScaleHeight / mMapHeight;

            //real world x and y must be scaled the same, the larger the factor the lower the resolution
            if (Math.abs(mFactorY) < Math.abs(mFactorX)) {
                //we need to increase the y positive and negative
                mFactorY = -mFactorX;
                ScaleTop+=(mMapHeight * mFactorX - sourceHeight*1.1)/2;
            } else {
                // Here Y is the coarser axis, so X takes the same magnitude with a positive sign.
                mFactorX = -mFactorY;
                ScaleLeft-=(mMapWidth * mFactorX - sourceWidth)/2;
            }
        } else {
            //this is the first point, set the panel height and width to default of 2x2
            ScaleLeft = mShotXmax-1;
            ScaleWidth = 2;
            ScaleTop = mShotYmax+1;
            ScaleHeight = 2;
            mFactorX = ScaleWidth / mMapWidth;
            // The sign is negated here because ScaleHeight was just set positive, and the Y factor
            // must stay negative.
            mFactorY = -ScaleHeight / mMapHeight;
        }
    }

    /**
     * Truncation toward zero means points just left of ScaleLeft still map to column 0 rather than
     * -1.
     */
    public int GetPixelX(double x){
        return (int)((x - ScaleLeft)/ mFactorX);
    }

    public int GetPixelY(double y){
        return (int)((y - ScaleTop)/ mFactorY);
    }

    /**
     * Draws point markers only, with no labels, which keeps redraws quick. CP records that match
     * BlockCP or CrossCP get the larger Block or Cross marks.
     */
    public Bitmap DrawFastMapOnBMP(int BlockCP, int CrossCP) {

        Record record;

        //see if the map needs a new bitmap
        if (bmp == null || bmp.getHeight() != mMapHeight || bmp.getWidth() != mMapWidth) {
            bmp = Bitmap.createBitmap(((int) mMapWidth), ((int) mMapHeight), Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas(bmp);
        paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 1, ((int) mMapHeight) - 1, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The border is inset one pixel more than the fill so its right and bottom edges land
        // inside the bitmap.
        canvas.drawRect(0, 0, ((int) mMapWidth) - 2, ((int) mMapHeight) - 2, paint);

        // With no records the scale would stay at infinities; the blank framed bitmap is returned
        // before any scaling.
        if (Globals.records.size() == 0) {
            return bmp;
        }

        //1. Fill Scale with all records
        ScaleInit();
        for (Record recordIterator : Globals.records) {
            ScalePoint(recordIterator.X, recordIterator.Y);
        }

        //2. Draw Points now to the map
        for (Record point : Globals.records) {//RECORDS
            ptStyle ptstyle = ptStyle.Plain;
            if (point.CpNum > 0 && point.CpNum == BlockCP) {
                ptstyle = ptStyle.Block;
            }
            // Cross is tested after Block, so if both CP numbers are the same the Cross mark wins.
            if (point.CpNum > 0 && point.CpNum == CrossCP) {
                ptstyle = ptStyle.Cross;
            }
            G_DrawPoint_F(point.X,point.Y,ptstyle);
        }

        // If in Baseline draw the reference azimuth line from point 0
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline)  {
            Shot baseShot = new Shot();
            baseShot.AZ = Globals.cFile.RefAzimuth;
            // Five view widths long, so the azimuth line reaches past the visible area whatever
            // the zoom.
            baseShot.SD = ScaleWidth*5;
            record = Globals.records.getRecordByPointNumber(0);

            //have to do this to get the north and east
            baseShot.CalcXYZ(record.Shot1);
            G_DrawLine(Color.GRAY,record.X,record.Y,baseShot.X, baseShot.Y);
        }

        // If in Range/Range draw a line between the CPs
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange)  {
            // Both CP records are used directly; this branch depends on CPRecord finding a record
            // for each CP number.
            Record recordBlock = Globals.records.CPRecord(BlockCP);
            Record recordCross = Globals.records.CPRecord(CrossCP);

            G_DrawLine(Color.GRAY, recordBlock.X, recordBlock.Y, recordCross.X,recordCross.Y);
        }

        return bmp;
    }

    /**
     * Draws every point, or only those of Feature when onlyThisFeature is set, then overlays the
     * selected feature's geometry. Points holds the feature's point numbers in drawing order.
     * SelectedPoint is an index into Points, and -1 draws unlabelled markers.
     */
    public Bitmap DrawFeatureMapOnBMP(int BlockCP, int CrossCP, String Feature, String vectorType, int[] Points, int SelectedPoint, Boolean onlyThisFeature) {

        double prevX;
        double prevY;

        Record record;

        //create the bitmap, canvas and paint
        if (bmp == null || bmp.getHeight() != mMapHeight || bmp.getWidth() != mMapWidth) {
            bmp = Bitmap.createBitmap(((int) mMapWidth), ((int) mMapHeight), Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas(bmp);
        paint = new Paint();

        //draw the background
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 1, ((int) mMapHeight) - 1, paint);

        //draw the map bounding box in Black
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 2, ((int) mMapHeight) - 2, paint);

        //set the scale with records from this feature
        ScaleInit();
        for (Record recordIterator : Globals.records) {
            if (onlyThisFeature && !recordIterator.feature.Name.equals(Feature)) {
                continue;
            }
            ScalePoint(recordIterator.X, recordIterator.Y);
        }

        //draw the plain points
        for (Record recordIterator : Globals.records) {
            if (onlyThisFeature && !recordIterator.feature.Name.equals(Feature)) {
                continue;
            }
            ptStyle ptstyle = ptStyle.Plain;
            if (recordIterator.CpNum > 0 && recordIterator.CpNum == BlockCP) {
                ptstyle = ptStyle.Block;
            }
            if (recordIterator.CpNum > 0 && recordIterator.CpNum == CrossCP) {
                ptstyle = ptStyle.Cross;
            }
            //draw points in black (selected point in red), add point numbers
            if (SelectedPoint >= 0) {
                // The colour is set before G_DrawPoint, which fills with the current paint colour;
                // the selected point stands out in red.
                paint.setColor(recordIterator.PointNumber  == Points[SelectedPoint]  ? Color.RED : Color.BLACK);
                G_DrawPoint(recordIterator.X,recordIterator.Y,recordIterator.PointNumberString(),ptstyle);
            } else {
                G_DrawPoint_F(recordIterator.X, recordIterator.Y, ptstyle);
            }
        }

        //set the pen color back to all Black
        paint.setColor(Color.BLACK);

        //draw the CP,Base Line or Base Data accuracy lines (unless we are drawing a feature map)
        if (!onlyThisFeature) {

            // If in Baseline draw the reference azimuth line from point 0
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
                Shot baseShot = new Shot();
                baseShot.AZ = Globals.cFile.RefAzimuth;
                baseShot.SD = ScaleWidth * 5;
                record = Globals.records.getRecordByPointNumber(0);
                //have to do this to get the north and east
                baseShot.CalcXYZ(record.Shot1);
                G_DrawLine(Color.GRAY, record.X, record.Y, baseShot.X, baseShot.Y);
            }
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
                Record recordBlock = Globals.records.CPRecord(BlockCP);
                Record recordCross = Globals.records.CPRecord(CrossCP);
                G_DrawLine(Color.GRAY, recordBlock.X, recordBlock.Y, recordCross.X, recordCross.Y);
            }
        }

        //draw the area,curve or line accuracy lines based on the current feature (always)
        if (vectorType.equals(Globals.context.getString(R.string.TXT_AREA))) {
            //Area Lines are drawn green
            record = Globals.records.getRecordByPointNumber(Points[0]);
            prevX = record.X;
            prevY = record.Y;
            for (int i = 1; i < Points.length; i++) {
                record = Globals.records.getRecordByPointNumber(Points[i]);
                G_DrawLine(Globals.context.getResources().getColor(R.color.area_green), prevX, prevY, record.X, record.Y);
                prevX = record.X;
                prevY = record.Y;
            }
            //close the area
            record = Globals.records.getRecordByPointNumber(Points[0]);
            G_DrawLine(Globals.context.getResources().getColor(R.color.area_green), prevX, prevY, record.X, record.Y);

        }

        if (vectorType.equals(Globals.context.getString(R.string.TXT_CURVE))) {
            PointGroup pointGroup = new PointGroup();
            for (int i = 0; i < Points.length; i++) {
                pointGroup.add(Points[i]);
            }
            // The spline fit is done by PointGroup's own FeatureSpline, not by the private one in
            // this class.
            pointGroup.FeatureSpline();

            prevX = pointGroup.points[0][0];
            prevY = pointGroup.points[0][1];
            Double BreakCount = 10.0;
            Double t = 0.0;
            // Ten line segments per point in the group. For example, 4 points give a step of 0.025
            // and about 41 samples.
            Double step = 1.0 / (BreakCount * pointGroup.size());
            // The step/3 allowance lets t reach 1.0 despite floating-point drift, so the last knot
            // is drawn. getPoint clamps any overshoot.
            while (t < 1.0 + (step / 3.0)) {
                Point3D ptLoc = pointGroup.getPoint(t);
                G_DrawLine(Color.BLUE, prevX, prevY, ptLoc.X, ptLoc.Y);
                prevX = ptLoc.X;
                prevY = ptLoc.Y;
                t += step;
            }
        }

        if (vectorType.equals(Globals.context.getString(R.string.TXT_LINE))) {
            //lines are drawn Black
            record = Globals.records.getRecordByPointNumber(Points[0]);
            prevX = record.X;
            prevY = record.Y;
            for (int i = 1; i < Points.length; i++) {
                record = Globals.records.getRecordByPointNumber(Points[i]);
                G_DrawLine(Color.BLACK, prevX, prevY, record.X, record.Y);
                prevX = record.X;
                prevY = record.Y;
            }
        }
        return bmp;
    }

    /**
     * Full map: labelled points plus all area, curve and line features and the survey-method guide
     * line. Unlike the other drawers there is no white fill, so earlier pixels of a reused bitmap
     * stay under the new drawing.
     */
    public Bitmap DrawMapOnBMP(int BlockCP, int CrossCP) {

        Record record;

        //create the image, canvas and paint
        if (bmp == null || bmp.getHeight() != mMapHeight || bmp.getWidth() != mMapWidth) {
            bmp = Bitmap.createBitmap(((int) mMapWidth), ((int) mMapHeight), Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas(bmp);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 1, ((int) mMapHeight) - 1, paint);//draw the map bounding box

        if (Globals.records.size() == 0) {
            return bmp;
        }

        //1 Set scale with all records
        ScaleInit();
        for (Record recordIterator : Globals.records) {
            ScalePoint(recordIterator.X, recordIterator.Y);
        }

        //2. Draw Points now to the map - Black
        for (Record recordIterator : Globals.records) {
            //default point style
            ptStyle ptstyle = ptStyle.Plain;
            if (recordIterator.CpNum > 0 && recordIterator.CpNum == BlockCP) {
                ptstyle = ptStyle.Block;
            }
            if (recordIterator.CpNum > 0 && recordIterator.CpNum == CrossCP) {
                ptstyle = ptStyle.Cross;
            }
            G_DrawPoint(recordIterator.X,recordIterator.Y,recordIterator.PointNumberNoteString(),ptstyle);
        }

        //3. Draw Area Features now to the map - Green
        for (PointGroup areaGroup : Globals.hshAreas.Hash.values()) {
            //must have 2 points to draw a line
            if (areaGroup.size() > 1) {
                record = Globals.records.getRecordByPointNumber(areaGroup.get(0));
                Double prevXr = record.X;
                Double prevYr = record.Y;
                for (int i = 1; i < areaGroup.size(); i++) {
                    record = Globals.records.getRecordByPointNumber(areaGroup.get(i));
                    G_DrawLine(Globals.context.getResources().getColor(R.color.area_green), prevXr, prevYr, record.X, record.Y);
                    prevXr = record.X;
                    prevYr = record.Y;
                }
                //close the ring
                record = Globals.records.getRecordByPointNumber(areaGroup.get(0));
                G_DrawLine(Globals.context.getResources().getColor(R.color.area_green), prevXr, prevYr, record.X, record.Y);
            }
        }

        //3.1 Draw Curve Features now to the map - blue
        for (PointGroup curveGroup : Globals.hshCurves.Hash.values()) {
            //must have 2 points to draw a line
            if (curveGroup.size() > 1) {
                // Fills this object's points, lastIndex and cubic lists, which getPoint below
                // reads. Each curve therefore overwrites the previous curve's spline.
                FeatureSpline(curveGroup);
                Double prevXr = points[0][0];
                Double prevYr = points[0][1];
                Double step;
                Double BreakCount = 10.0;
                step = 1.0 / (BreakCount * curveGroup.size());
                Double t = 0.0;
                while(t < 1.0 + (step / 3.0)) {
                    Point3D ptLoc = getPoint(t);
                    G_DrawLine(Color.BLUE,prevXr,prevYr,ptLoc.X, ptLoc.Y);
                    prevXr = ptLoc.X;
                    prevYr = ptLoc.Y;
                    t += step;
                }
            }
        }

        //4 Draw Line Features now to the map, draw line features Black
        for (PointGroup lineGroup : Globals.hshLines.Hash.values()) {
            //must have 2 points to draw a line
            if (lineGroup.size() > 1) {
                record = Globals.records.getRecordByPointNumber(lineGroup.get(0));
                Double prevXr = record.X;
                Double prevYr = record.Y;
                for (int i = 1; i < lineGroup.size(); i++) {
                    record = Globals.records.getRecordByPointNumber(lineGroup.get(i));
                    G_DrawLine(Color.BLACK, prevXr, prevYr, record.X, record.Y);
                    prevXr = record.X;
                    prevYr = record.Y;
                }
            }
        }

        // If in Baseline draw the reference azimuth line from point 0
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
            Shot baseShot = new Shot();
            baseShot.AZ = Globals.cFile.RefAzimuth;
            baseShot.SD = ScaleWidth * 5;
            record = Globals.records.getRecordByPointNumber(0);
            //have to do this to get the north and east
                 baseShot.CalcXYZ(record.Shot1);
                 G_DrawLine(Color.GRAY, record.X, record.Y,baseShot.X, baseShot.Y);
        }

        // If in Range/Range draw a line between the CPs
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
            Record cp1Point = Globals.records.CPRecord(BlockCP);
            record = Globals.records.CPRecord(CrossCP);
            G_DrawLine(Color.GRAY, cp1Point.X, cp1Point.Y, record.X, record.Y);
        }
        return bmp;
    }

    /**
     * Plots the volume surface: the scale covers only points with the surface, base or
     * projected-base note, then optional TIN edges, boundary edges and contours. This uses
     * Globals.cFile.Tsurface, which must already be triangulated.
     */
    public void DrawVolumeReportPlot(Boolean drawTriangles, Boolean drawContours) {

        Double windowMinZ;
        Double windowMaxZ;

        //create the image, canvas and paint
        if (bmp == null || bmp.getHeight() != mMapHeight || bmp.getWidth() != mMapWidth) {
            bmp = Bitmap.createBitmap(((int) mMapWidth), ((int) mMapHeight), Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas(bmp);

        paint = new Paint();
        // A light grey background sets the report plot apart from the white maps.
        paint.setColor(0xfffafafa);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 1, ((int) mMapHeight) - 1, paint);

        //draw the map bounding box in Black
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, ((int) mMapWidth) - 1, ((int) mMapHeight) - 1, paint);

        //1 Set scale with only surface, base and projected base points
        ScaleInit();
        for (Record recordIterator : Globals.records) {
            if ((Globals.cFile.strProjectedBaseNote.length() > 0 && recordIterator.Note.equals(Globals.cFile.strProjectedBaseNote)) ||
                    recordIterator.Note.equals(Globals.cFile.strBaseNote) ||
                    recordIterator.Note.equals(Globals.cFile.strSurfaceNote)) {
                ScalePoint(recordIterator.X, recordIterator.Y);
            }
        }

        //2. Draw Surface, Base and Projected base Points (squares) black, red and blue
        paint.setStyle(Paint.Style.FILL);
        for (Record point : Globals.records) {
            ptStyle ptstyle = ptStyle.Plain;
            int x = (int) ((point.X - ScaleLeft)/mFactorX);
            int y = (int) ((point.Y - ScaleTop)/mFactorY);
            if(point.Note.equals(Globals.cFile.strSurfaceNote)) {
                paint.setColor(Color.BLACK);
                canvas.drawRect(x-3,y-3,x+3,y+3,paint);
            }
            if(point.Note.equals(Globals.cFile.strBaseNote)) {
                paint.setColor(Color.RED);
                canvas.drawRect(x-3,y-3,x+3,y+3,paint);
            }
            // The length check keeps an empty projected-base note from marking every point with an
            // empty note in blue.
            if(Globals.cFile.strProjectedBaseNote.length() > 0) {
                if(point.Note.equals(Globals.cFile.strProjectedBaseNote)) {
                    paint.setColor(Color.BLUE);
                    canvas.drawRect(x-3,y-3,x+3,y+3,paint);
                }
            }
        }
        //3. Draw triangulation with all lines Black
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        Triangulation currentTriangulation = Globals.cFile.Tsurface;
        //draw TIN edge lines
        if(drawTriangles) {
            for (int i = 0; i <= currentTriangulation.nEdges; i++) {
                Triangulation.TINedge edge = currentTriangulation.Edges[i];
                Double startEastLoc = currentTriangulation.Points[edge.s].X;
                Double endEastLoc = currentTriangulation.Points[edge.t].X;
                Double startNorthLoc = currentTriangulation.Points[edge.s].Y;
                Double endNorthLoc = currentTriangulation.Points[edge.t].Y;
                G_DrawLine(Color.BLACK,startEastLoc, startNorthLoc, endEastLoc, endNorthLoc);
            }
        }

        //edges whose left or right face is 0 lie on the boundary and are drawn gray
        if(drawContours) {
            //4. Draw Edges grey
            for (int i = 0; i <= Globals.cFile.Tsurface.nEdges; i++) {
                Triangulation.TINedge edge = Globals.cFile.Tsurface.Edges[i];
                if (edge.l == 0 || edge.r == 0) {
                    Double startEastLoc = currentTriangulation.Points[edge.s].X;
                    Double endEastLoc = currentTriangulation.Points[edge.t].X;
                    Double startNorthLoc = currentTriangulation.Points[edge.s].Y;
                    Double endNorthLoc = currentTriangulation.Points[edge.t].Y;
                    G_DrawLine(Color.GRAY, startEastLoc, startNorthLoc, endEastLoc, endNorthLoc);
                }
            }

            //5 find min and max z
            windowMinZ = Double.POSITIVE_INFINITY;
            windowMaxZ = Double.NEGATIVE_INFINITY;
            for (Record recordIterator: Globals.records) {
                if (recordIterator.Note.equals(Globals.cFile.strBaseNote) || recordIterator.Note.equals(Globals.cFile.strSurfaceNote)) {
                    windowMinZ = Math.min(windowMinZ, recordIterator.Z);
                    windowMaxZ = Math.max(windowMaxZ, recordIterator.Z);
                }
            }

            //6 draw the standard contour lines Green
            //try drawing a contour of each Z elevation

            for (Double windowZ = windowMinZ; windowZ <= windowMaxZ; windowZ += (windowMaxZ - windowMinZ) / 5) {
                for (int i = 0; i < currentTriangulation.Triangles.size(); i++) {
                    Triangulation.GetContourCoordinateResult gccr = currentTriangulation.GetContourCoordinates(i, windowZ);
                    if (gccr.hasContourLine == true) {
                        G_DrawLine(Globals.context.getResources().getColor(R.color.contour_green),gccr.X1, gccr.Y1, gccr.X2, gccr.Y2);
                    }
                }
                //a flat surface has a zero step, draw its single contour only once
                if (windowMaxZ <= windowMinZ) {
                    break;
                }
            }

            //7 if volumeAbove, draw the cut-off contour lines Blue
            if (Globals.cFile.bVolumeAbove) {
                for (int t = 0; t < currentTriangulation.Triangles.size(); t++) {
                    Triangulation.GetContourCoordinateResult gccr = currentTriangulation.GetContourCoordinates(t, Globals.cFile.dblVolumeAbove);
                    if (gccr.hasContourLine == true) {
                        G_DrawLine(Color.BLUE,gccr.X1, gccr.Y1, gccr.X2, gccr.Y2);
                    }
                }
            }
        }
    }

    //private drawing functions start here
    //these have access to the canvas and paint variables declared above
    // and are not intended to be public

    private void G_DrawPoint(double mapEastLoc, double mapNorthLoc, String strPtID, ptStyle ptstyle) {

        // Same conversion as GetPixelX/GetPixelY.
        int canvasEastLoc = (int)((mapEastLoc - ScaleLeft) / mFactorX);
        int canvasNorthLoc = (int)((mapNorthLoc - ScaleTop) / mFactorY);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10);

        switch (ptstyle) {
            case Plain:
                canvas.drawRect(canvasEastLoc - 2, canvasNorthLoc - 2, canvasEastLoc + 2, canvasNorthLoc + 2, paint);
                // Labels sit 16 pixels above the mark and shift 4 pixels left, so they clear the
                // largest mark (6 pixels).
                canvas.drawText(strPtID, canvasEastLoc - 4, canvasNorthLoc - 16, paint);
                break;
            case Block:
                canvas.drawRect(canvasEastLoc - 5, canvasNorthLoc - 5, canvasEastLoc + 5, canvasNorthLoc + 5, paint);
                canvas.drawText(strPtID, canvasEastLoc - 4, canvasNorthLoc - 16, paint);
                break;
            case Cross:
                canvas.drawRect(canvasEastLoc - 6, canvasNorthLoc - 1, canvasEastLoc + 6, canvasNorthLoc + 1, paint);
                canvas.drawRect(canvasEastLoc - 1, canvasNorthLoc - 6, canvasEastLoc + 1, canvasNorthLoc + 6, paint);
                canvas.drawText(strPtID, canvasEastLoc - 4, canvasNorthLoc - 16, paint);
                break;
        }
    }

    private void G_DrawPoint_F(double mapEastLoc, double mapNorthLoc, ptStyle ptstyle) {

        int canvasEastLoc = (int)((mapEastLoc - ScaleLeft) / mFactorX);
        int canvasNorthLoc = (int)((mapNorthLoc - ScaleTop) / mFactorY);

        //larger point marks for low density or tall screens
        paint.setStyle(Paint.Style.FILL);
        // The non-short-circuit | evaluates both tests; either condition picks the larger marks.
        if((Globals.pixelDensity < 320) | (Globals.pixelHeight > 1280)) {
            switch (ptstyle) {
                case Plain:
                    canvas.drawRect(canvasEastLoc - 4, canvasNorthLoc - 4, canvasEastLoc + 4, canvasNorthLoc + 4, paint);
                    break;
                case Block:
                    canvas.drawRect(canvasEastLoc - 7, canvasNorthLoc - 7, canvasEastLoc + 7, canvasNorthLoc + 7, paint);
                    break;
                case Cross:
                    canvas.drawRect(canvasEastLoc - 8, canvasNorthLoc - 2, canvasEastLoc + 8, canvasNorthLoc + 2, paint);
                    canvas.drawRect(canvasEastLoc - 2, canvasNorthLoc - 8, canvasEastLoc + 2, canvasNorthLoc + 8, paint);
                    break;
            }
        } else {
            switch (ptstyle) {
                case Plain:
                    canvas.drawRect(canvasEastLoc - 2, canvasNorthLoc - 2, canvasEastLoc + 2, canvasNorthLoc + 2, paint);
                    break;
                case Block:
                    canvas.drawRect(canvasEastLoc - 5, canvasNorthLoc - 5, canvasEastLoc + 5, canvasNorthLoc + 5, paint);
                    break;
                case Cross:
                    canvas.drawRect(canvasEastLoc - 6, canvasNorthLoc - 1, canvasEastLoc + 6, canvasNorthLoc + 1, paint);
                    canvas.drawRect(canvasEastLoc - 1, canvasNorthLoc - 6, canvasEastLoc + 1, canvasNorthLoc + 6, paint);
                    break;
            }
        }
    }

    private void G_DrawLine(int linecolor, double mapX1, double mapY1, double mapX2, double mapY2) {

        paint.setColor(linecolor);

        // Float coordinates are kept here rather than truncated to int, so lines stay sub-pixel
        // accurate.
        float canvasEastLoc1 = (float)((mapX1 - ScaleLeft) / mFactorX);
        float canvasNorthLoc1 = (float)((mapY1 - ScaleTop) / mFactorY);
        float canvasEastLoc2 = (float)((mapX2 - ScaleLeft) / mFactorX);
        float canvasNorthLoc2 = (float)((mapY2 - ScaleTop) / mFactorY);

        canvas.drawLine(canvasEastLoc1, canvasNorthLoc1, canvasEastLoc2, canvasNorthLoc2, paint);
    }

    /* CUBIC SPLINES */
    /* General spline support */
    // class the simulates a single cubic polynomial
    private class Cubic {
        private Double constant;
        private Double linear;
        private Double quadratic;
        private Double cubic;

        public Cubic(Double ao, Double a1, Double a2, Double a3) {
            constant = ao;
            linear = a1;
            quadratic = a2;
            cubic = a3;

        }

        public Double eval(Double u) {
            // Horner form, three multiplies instead of computing powers.
            return (((((cubic) * u) + quadratic) * u) + linear) * u + constant;
        }
    }

    /**
     * Fits a natural cubic spline through the group's points in X, Y and Z separately, with one
     * cubic per segment between neighbouring points. It needs at least 2 points, because points[1]
     * and factors[lastIndex-1] are read.
     */
    private void FeatureSpline (PointGroup featurePoints) {
        Record ptLoc;
        //first, the spline points and cubics
        lastIndex = featurePoints.size()-1;
        xCubics = new ArrayList<>();
        yCubics = new ArrayList<>();
        zCubics = new ArrayList<>();
        points = new Double[lastIndex + 1][3];
        // then the temporary data
        Double[] factors = new Double[lastIndex + 1];
        Double[][] rhs = new Double[lastIndex + 1][3];
        Double[][] firsts = new Double[lastIndex + 1][3];
        for (int i = 0; i <= lastIndex; i++) {
            ptLoc = Globals.records.getRecordByPointNumber(featurePoints.get(i));
            points[i][0] = ptLoc.X;
            points[i][1] = ptLoc.Y;
            points[i][2] = ptLoc.Z;
        }
        // build right side; start with 1st point
        factors[0] = .5;
        for (int k = 1; k < lastIndex; k++) {
            factors[k] = 1 / (4 - factors[k -1]);
        }
        factors[lastIndex] = 1 / (2 - factors[lastIndex- 1]);
        for (int k = 0; k < 3; k++) {
            Double value1 = points[0][k];
            Double value2 = points[1][k];
            rhs[0][k] = factors[0] * (3 * (value2 - value1));
            for (int i = 1; i < lastIndex; i++) {
                Double value3 = points[i - 1][k];
                Double value4 = points[i + 1][k];
                rhs[i][k] = factors[i] * (3 * (value4 - value3) - rhs[i - 1][k]);
            }
            value1 = points[lastIndex - 1][k];
            value2 = points[lastIndex][k];
            rhs[lastIndex][k] = factors[lastIndex] * ((3 * (value2 - value1)) - rhs[lastIndex - 1][k]);
            // this is the first derivative of all the knots, one for each segment and dimension
            firsts[lastIndex][k] = rhs[lastIndex][k];
            // loop backwards 
            for (int i = lastIndex - 1; i >= 0; i--) {
                firsts[i][k] = rhs[i][k] - factors[i] * firsts[i + 1][k];
            }
        }
        //now when we have all the the derivatives at the points, we can compute the cubics
        //there in an xCubic, YCubic and ZCubic for each segment between points and we need to pass the value of the knots
        //(doubles) for each segment
        //compute the functions of each segment and dimension
        for (int i = 0; i < lastIndex; i++) {
            Double constant = points[i][0];
            Double linear = firsts[i][0];
            // Hermite form: matching both ends and both slopes fixes these coefficients, so each
            // segment evaluated at u=1 gives points[i+1].
            Double quadratic = 3 * (points[i + 1][0]- points[i][0]) - 2 * firsts[i][0] - firsts[i + 1][0];
            Double cubic = 2 * (points[i][0]- points[i + 1][0]) + firsts[i][0] + firsts[i + 1][0];
            Cubic currentXCubic = new Cubic(constant,linear,quadratic,cubic);
            xCubics.add(currentXCubic);
            constant = points[i][1];
            linear = firsts[i][1];
            quadratic = 3 * (points[i + 1][1] - points[i][1]) - 2 * firsts[i][1] - firsts[i + 1][1];
            cubic = 2 * (points[i][1] - points[i + 1][1]) + firsts[i][1] + firsts[i + 1][1];
            Cubic currentYCubic = new Cubic(constant,linear,quadratic,cubic);
            yCubics.add(currentYCubic);
            constant = points[i][2];
            linear = firsts[i][2];
            quadratic = 3 * (points[i + 1][2]- points[i][2]) - 2 * firsts[i][2] - firsts[i + 1][2];
            cubic = 2 * (points[i][2]- points[i + 1][2]) + firsts[i][2] + firsts[i + 1][2];
            Cubic currentZCubic = new Cubic(constant,linear,quadratic,cubic);
            zCubics.add(currentZCubic);
        }
    }

    /**
     * Maps t in [0,1] over the whole curve to a segment and a local u. For 4 points (3 segments),
     * t=0.5 gives 1.5, so segment 1 with u=0.5.
     */
    private Point3D getPoint(Double parameter) {
        // Clamping just below 1 keeps t=1 (and the step overshoot) on the last segment instead of
        // indexing one segment too far, with u close to 1.
        parameter = Math.min(0.99999999999, parameter);

        parameter *= lastIndex;
        int ipart = parameter.intValue();
        double fpart = parameter - ipart;
        Double x = xCubics.get(ipart).eval(fpart);
        Double y = yCubics.get(ipart).eval(fpart);
        Double z = zCubics.get(ipart).eval(fpart);
        return(new Point3D(x,y,z));
    }
}
