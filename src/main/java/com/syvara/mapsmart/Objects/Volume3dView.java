/*
 * Draws a rotatable wireframe view of survey data on a white, black-bordered background. The plus
 * and minus methods step three rotation angles and call invalidate(). On each draw, onDraw rotates
 * four record collections about the first record of Globals.records, then scaleThePlot fits the
 * rotated X3D/Y3D extents of both triangulations into the view. onDraw then draws the points,
 * triangulation edges, grid lines, boundary edges, contour segments and volume-above segments. The
 * three public collections must be assigned before the first draw, and scaleThePlot must run
 * before any pixel conversion because the draw helpers read its Scale and mFactor fields.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Triangulation;

public class Volume3dView extends View {
    /**
     * Re-entry guard: a nested onDraw returns at once, and the flag is cleared on both exit paths.
     */
    private Boolean bDrawing = false;
    /**
     * Both values are replaced with the current measured size in onDraw before scaleThePlot uses
     * them.
     */
    private float displayWidth = ((float) getMeasuredWidth());
    private float displayHeight = ((float) getMeasuredHeight());
    private Paint paint = new Paint();

    /**
     * Each of these is read as consecutive (i, i+1) pairs forming line segments; a null collection
     * throws inside onDraw's try block and cuts the drawing short.
     */
    public RecordCollection volumeAboveRecords;
    public RecordCollection contourRecords;
    public RecordCollection gridRecords;

    /**
     * Angles are changed one unit per call and kept within -180 to 180, e.g. at 180 plusX leaves
     * the value unchanged.
     */
    private double angleX;
    private double angleY;
    private double angleZ;

    private Point3D drawOrigin;
    private Point3D pointAnchor;

    /**
     * Half the side of each drawn point square; set to 1 every draw, giving squares two pixels
     * across.
     */
    private static int deltaPx;

    public Volume3dView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        drawOrigin = new Point3D(0.0, 0.0, 0.0);
        pointAnchor = new Point3D(0.0, 0.0, 0.0);
    }

    /**
     * Zeroes all three angles; invalidate() schedules a redraw rather than drawing now.
     */
    public void angleInit() {
        angleX = 0;
        angleY = 0;
        angleZ = 0;
        invalidate();
    }

    public void minusX() {
        if (angleX > -180) angleX--;
        invalidate();
    }

    public void plusX() {
        if (angleX < 180) angleX++;
        invalidate();
    }

    public void minusY() {
        if (angleY > -180) angleY--;
        invalidate();
    }

    public void plusY() {
        if (angleY < 180) angleY++;
        invalidate();
    }

    public void minusZ() {
        if (angleZ > -180) angleZ--;
        invalidate();
    }

    public void plusZ() {
        if (angleZ < 180) angleZ++;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Triangulation TIN;
        double x_1, x_2, y_1, y_2;
        // Skips a draw that starts while another is still running.
        if (bDrawing) return;
        bDrawing = true;

        super.onDraw(canvas);
        // With no records, nothing is drawn at all, not even the background.
        if (Globals.records == null) {
            bDrawing = false;
            return;
        }

        displayWidth = getMeasuredWidth();
        displayHeight = getMeasuredHeight();
        canvas.save();
        try {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // Width and height minus one keep the outline drawn next inside the view bounds.
            canvas.drawRect(0, 0, (int) displayWidth - 1, (int) displayHeight - 1, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, (int) displayWidth - 1, (int) displayHeight - 1, paint);

            // Size of 3D Drawing Coordinate System:
            Double drawSize = displayWidth / 1.5;

            // Origin of 3D Drawing Coordinate System: (Centre of presentation Area:)
            drawOrigin.X = displayWidth / 2.0;
            drawOrigin.Y = displayHeight / 2.0;
            drawOrigin.Z = 100.0;

            // Anchor to which Points of Plot are rotated (To move plot Rotations Point:)
            pointAnchor.X = Globals.records.get(0).X;
            pointAnchor.Y = Globals.records.get(0).Y;
            pointAnchor.Z = Globals.records.get(0).Z;

            // Rotate 3D Data:
            Globals.records.Rotate3D(drawOrigin, drawSize, pointAnchor, angleX, angleY, angleZ);
            contourRecords.Rotate3D(drawOrigin, drawSize, pointAnchor, angleX, angleY, angleZ);
            gridRecords.Rotate3D(drawOrigin, drawSize, pointAnchor, angleX, angleY, angleZ);
            volumeAboveRecords.Rotate3D(drawOrigin, drawSize, pointAnchor, angleX, angleY, angleZ);

            // Reset Scaling:
            scaleThePlot(drawSize);
            deltaPx = 1;

            // 3-D Plot Presentation:
            // ======================
            // Points
            paint.setStyle(Paint.Style.FILL);
            // Triangulation arrays are read from index 1 to nPoints inclusive; index 0 is never
            // visited. Base points are red, surface points black.
            TIN = Globals.cFile.Tbase;
            for (int i = 1; i <= TIN.nPoints; i++) {
                Triangulation.TINpoint p = TIN.Points[i];
                Xpx = (int)((p.record.X3D - ScaleLeft)/mFactorX);
                Ypx = (int)((p.record.Y3D - ScaleTop)/mFactorY);
                G3D_DrawPoint(canvas, Color.RED, Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx);
            }
            // TIN stays set to Tsurface after this loop, so the edge and boundary loops below look
            // up surface points.
            TIN = Globals.cFile.Tsurface;
            for (int i = 1; i <= TIN.nPoints; i++) {
                Triangulation.TINpoint p = TIN.Points[i];
                Xpx = (int)((p.record.X3D - ScaleLeft)/mFactorX);
                Ypx = (int)((p.record.Y3D - ScaleTop)/mFactorY);
                G3D_DrawPoint(canvas, Color.BLACK, Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx);
            }

            // Triangulation lines
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            if (Globals.cFile.bDrawEdges == true) {
                for (int i = 1; i <= TIN.nEdges; i++) {
                    // s and t are the indices in Points of the edge's two end points.
                    Triangulation.TINedge b = TIN.Edges[i];
                    x_1 = TIN.Points[b.s].record.X3D;
                    x_2 = TIN.Points[b.t].record.X3D;
                    y_1 = TIN.Points[b.s].record.Y3D;
                    y_2 = TIN.Points[b.t].record.Y3D;
                    G3D_DrawLine(canvas, Color.BLACK, x_1, y_1, x_2, y_2);
                }
            }
            // Grid Lines:
            for (int i = 0; i < gridRecords.size() - 1; i += 2) {
                x_1 = gridRecords.get(i).X3D;
                y_1 = gridRecords.get(i).Y3D;
                x_2 = gridRecords.get(i + 1).X3D;
                y_2 = gridRecords.get(i + 1).Y3D;
                G3D_DrawLine(canvas, Color.GRAY, x_1, y_1, x_2, y_2);
            }

            // This flag also gates the boundary edges and the volume-above segments; volume-above
            // lines need both flags.
            if (Globals.cFile.bDrawContourLines) {
                // Boundary edges (edges without a triangle on one side):
                for (int i = 1; i <= Globals.cFile.Tsurface.nEdges; i++) {
                    Triangulation.TINedge edge = Globals.cFile.Tsurface.Edges[i];
                    if (edge.l == 0 || edge.r == 0) {
                        x_1 = TIN.Points[edge.s].record.X3D;
                        x_2 = TIN.Points[edge.t].record.X3D;
                        y_1 = TIN.Points[edge.s].record.Y3D;
                        y_2 = TIN.Points[edge.t].record.Y3D;
                        G3D_DrawLine(canvas, Color.GRAY, x_1, y_1, x_2, y_2);
                    }
                }
                // Contour Lines:
                for (int i = 0; i < contourRecords.size() - 1; i += 2) {
                    G3D_DrawLine(canvas, Globals.context.getResources().getColor(R.color.contour_green),
                            contourRecords.get(i).X3D, contourRecords.get(i).Y3D,
                            contourRecords.get(i + 1).X3D, (contourRecords.get(i + 1).Y3D));
                }
                if (Globals.cFile.bVolumeAbove) {
                    for (int i = 0; i < volumeAboveRecords.size() - 1; i += 2) {
                        G3D_DrawLine(canvas, Color.BLUE,
                                volumeAboveRecords.get(i).X3D, volumeAboveRecords.get(i).Y3D,
                                volumeAboveRecords.get(i + 1).X3D, volumeAboveRecords.get(i + 1).Y3D);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Balances the save() at the start; reached even after an exception, since the catch does
        // not rethrow.
        canvas.restore();
        bDrawing = false;
    }


    /**
     * The world-to-pixel mapping fitted by scaleThePlot. mFactorY is made negative, so larger Y
     * values land higher on screen.
     */
    private double ScaleHeight;
    private double ScaleWidth;
    private double ScaleLeft;
    private double ScaleTop;
    private double mFactorX;
    private double mFactorY;

    /**
     * Finds the rotated X/Y bounding box over both triangulations, then picks one scale per pixel
     * for both axes so the plot is not distorted.
     */
    private void scaleThePlot(Double drawSize) {
        double xMin, yMin, zMin, xMax, yMax, zMax;

        Triangulation TIN = Globals.cFile.Tbase;
        // Infinite starting values let the first point set both bounds; if neither TIN has points
        // the extents and scales stay infinite.
        xMin = Double.POSITIVE_INFINITY; yMin = Double.POSITIVE_INFINITY; zMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY; yMax = Double.NEGATIVE_INFINITY; zMax = Double.NEGATIVE_INFINITY;

        for (int i = 1; i <= TIN.nPoints; i++) {
            xMin = Math.min(xMin, TIN.Points[i].record.X3D);
            xMax = Math.max(xMax, TIN.Points[i].record.X3D);
            yMin = Math.min(yMin, TIN.Points[i].record.Y3D);
            yMax = Math.max(yMax, TIN.Points[i].record.Y3D);
            zMin = Math.min(zMin, TIN.Points[i].record.Z3D);
            zMax = Math.max(zMax, TIN.Points[i].record.Z3D);
        }
        TIN = Globals.cFile.Tsurface;
        for (int i = 1; i <= TIN.nPoints; i++) {
            xMin = Math.min(xMin, TIN.Points[i].record.X3D);
            xMax = Math.max(xMax, TIN.Points[i].record.X3D);
            yMin = Math.min(yMin, TIN.Points[i].record.Y3D);
            yMax = Math.max(yMax, TIN.Points[i].record.Y3D);
            zMin = Math.min(zMin, TIN.Points[i].record.Z3D);
            zMax = Math.max(zMax, TIN.Points[i].record.Z3D);
        }
        double dY = yMax - yMin;
        double dX = xMax - xMin;

        // Leave a margin around the data
        Double factor_x = 1.1;
        // The box is widened by 10%: ScaleLeft puts 2.5% of dX left of xMin, leaving 7.5% to the
        // right; ScaleTop puts 7.5% of dY above yMax, leaving 2.5% below.
        ScaleHeight = -(dY * factor_x); // Invert direction of Y-axis
        Double factor_y = 1.1;
        ScaleWidth = factor_y * dX;

        ScaleLeft = xMin - 0.025 * dX;
        ScaleTop = dY * 1.075 + yMin;

        // make sure same width and height for any user display device:
        mFactorX = ScaleWidth / displayWidth;
        mFactorY = ScaleHeight / displayHeight;

        // The axis needing more data units per pixel wins. Example: X3D 0..100, Y3D 0..50 on a
        // 400x400 view gives mFactorX 0.275 and mFactorY -0.1375. mFactorY becomes -0.275 and
        // ScaleTop goes from 53.75 to 81.25, so Y 0 and 50 map to about 295 and 114 px, centred
        // vertically.
        if (Math.abs(mFactorY) < Math.abs(mFactorX)) {
            // Scale along width and center in y-axis
            mFactorY = -mFactorX;
            ScaleTop = ScaleTop + (((displayHeight * mFactorX) - (dY * 1.1)) / 2.0);
        } else {
            // Scale along height and center in x-axis
            mFactorX = -mFactorY;
            // mFactorY is negative here, so mFactorX becomes positive, and ScaleLeft moves left to
            // centre the data horizontally.
            ScaleLeft = ScaleLeft - (((displayWidth * mFactorX) - dX) / 2.0);
        }
    }
        // Translate data values into pixel values from top left
        // pixel: X = (X - ScaleLeft) / mFactorX;
        // Y = (Y - ScaleTop) / mFactorY;
    private static int Xpx;
    private static int Ypx;

    /**
     * Fills a rectangle only because onDraw sets FILL style before the point loops.
     */
    private void G3D_DrawPoint(Canvas canvas, int color, int x1, int y1, int x2, int y2) {
        paint.setColor(color);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    private static float Xpx1;
    private static float Ypx1;
    private static float Xpx2;
    private static float Ypx2;

    /**
     * Takes world X3D/Y3D values and converts them with the fitted mapping, keeping fractional
     * pixels as floats, unlike the int truncation used for points.
     */
    private void G3D_DrawLine(Canvas canvas, int color, double x1, double y1, double x2, double y2) {
        paint.setColor(color);
        Xpx1 = (float) ((x1 - ScaleLeft) / mFactorX);
        Ypx1 = (float) ((y1 - ScaleTop) / mFactorY);
        Xpx2 = (float) ((x2 - ScaleLeft) / mFactorX);
        Ypx2 = (float) ((y2 - ScaleTop) / mFactorY);
        canvas.drawLine(Xpx1, Ypx1, Xpx2, Ypx2, paint);
    }
}
