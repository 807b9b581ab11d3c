/*
 * Draws survey records from the shared Globals state as a pannable, pinch-zoomable plot. Records,
 * area polygons, curves and polylines are drawn in survey coordinates. Touch events and the nested
 * ScaleListener update the pan offsets and scaleFactor, then request a redraw. onDraw clamps the
 * pan, applies scale and translation to the canvas, and refits the plot bounds through
 * scaleThePlot, which calls ScaleInit and then ScalePoint for each record. G_DrawPoint and
 * G_DrawLine then map survey X/Y to view pixels using the ScaleLeft, ScaleTop, mFactorX and
 * mFactorY values that the fit leaves behind.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

public class ZoomMapView extends View{

    // We can be in one of these 3 states
    private static int NONE = 0;
    private static int DRAG = 1;
    private static int ZOOM = 2;

    /**
     * Gesture state: set to DRAG, ZOOM or NONE by onTouchEvent and read only there, to decide
     * whether a move needs a redraw.
     */
    private int mode;
    /**
     * True once a pointer has moved any distance since ACTION_DOWN; cleared on ACTION_UP.
     */
    private boolean dragged = false;
    /**
     * Canvas zoom, kept between MIN_ZOOM and MAX_ZOOM by zoomIn, zoomOut and onScale; at 1 the
     * whole plot fills the view.
     */
    public float scaleFactor = 1.0f;
    private float startX = 0f;
    private float startY = 0f;
    /**
     * Pan offset in screen pixels; onDraw clamps it to the range (1 - scaleFactor) * size up to 0.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Pan offset saved at the last ACTION_UP, so that the next drag continues from it instead of
     * snapping back.
     */
    private float previousTranslateX = 0f;
    private float previousTranslateY = 0f;
    private static float MAX_ZOOM = 8.0f;
    private static float MIN_ZOOM = 1.0f;
    private ScaleGestureDetector detector;
    /**
     * Measured view size, reread at the start of every onDraw before the plot is fitted to it.
     */
    private float displayWidth;
    private float displayHeight;
    private Paint paint;
    /**
     * Plot extent in survey units; negative when there are several points, because survey Y grows
     * upward while pixel Y grows downward.
     */
    public double ScaleHeight;
    public double ScaleLeft;
    public double ScaleTop;
    public double ScaleWidth;
    /**
     * Survey units per pixel; mFactorY is negative for the same Y flip, and both have the same
     * magnitude after a fit with several points, so the plot keeps its aspect ratio.
     */
    private double mFactorX;
    private double mFactorY;
    /**
     * Bounds accumulated by ScalePoint since the last ScaleInit.
     */
    private int mShotCount;
    private double mShotXmax, mShotXmin;
    private double mShotYmax, mShotYmin;


    public ZoomMapView(Context context,  AttributeSet attrs){
        super(context, attrs);
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // The size is normally still zero before layout; onDraw refreshes both values before
        // scaling.
        displayWidth = this.getMeasuredWidth();
        displayHeight = this.getMeasuredHeight();

        paint=new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void zoomIn() {
        // Fixed steps of 0.5, clamped, so 7.8 becomes 8.0 rather than 8.3.
        scaleFactor = Math.min(MAX_ZOOM, scaleFactor + .5f);
        this.invalidate();
    }

    public void zoomOut() {
        scaleFactor = Math.max(MIN_ZOOM, scaleFactor - .5f);
        this.invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // Single finger down
                mode = DRAG;
                // Subtracting the saved pan means that during a move translateX =
                // previousTranslateX + (x - downX).
                startX = event.getX() - previousTranslateX;
                startY = event.getY() - previousTranslateY;
                break;
            case MotionEvent.ACTION_MOVE: // Single finger drag
                translateX = event.getX() - startX;
                translateY = event.getY() - startY;
                // startX + previousTranslateX equals the down position, so this is the distance
                // the finger has moved from where it touched.
                double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) + Math.pow(event.getY() - (startY + previousTranslateY), 2));
                if (distance > 0) {
                    dragged = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_UP: // Switch back to translate after zoom
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP: // Single finger up
                mode = NONE;
                dragged = false;
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
        }

        // The detector receives every event after the mode switch, so pinch gestures reach
        // ScaleListener.onScale.
        detector.onTouchEvent(event);

        // A drag at zoom 1 cannot pan, because onDraw clamps the offset to zero, so no redraw is
        // requested then.
        if ((mode == DRAG && scaleFactor != 1f && dragged) || mode == ZOOM) {
            this.invalidate();
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {

            super.onDraw(canvas);
            if (Globals.records == null) {
                return;
            }

            displayWidth = this.getMeasuredWidth();
            displayHeight = this.getMeasuredHeight();

            canvas.save();
            canvas.scale(scaleFactor, scaleFactor);

            // Clamps translateX into [(1 - scaleFactor) * width, 0]; e.g. at zoom 2 on a 1000 px
            // view, the range is -1000..0, which stops at the right edge of the zoomed plot.
            if (translateX*-1 < 0) {
                translateX = 0;
            } else if (translateX*-1 > (scaleFactor-1)* displayWidth) {
                translateX = (1-scaleFactor)* displayWidth;
            }

            if (translateY*-1 < 0) {
                translateY = 0;
            } else if (translateY*-1 > (scaleFactor-1)* displayHeight) {
                translateY = (1-scaleFactor)* displayHeight;
            }

            // The translation is applied after the scale, so it is divided by scaleFactor: -1000 /
            // 2 = -500 canvas units, which equals -1000 screen pixels.
            canvas.translate(translateX/scaleFactor, translateY/scaleFactor);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // The white fill and the black border are drawn before the empty check, so an empty
            // record list still shows a blank framed plot.
            canvas.drawRect(0, 0,(int) displayWidth-1, (int) displayHeight-1, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0,(int) displayWidth-1, (int) displayHeight-1, paint);

            if (Globals.records.size() == 0) {
                return;
            }

            ptStyle iPtStyle;
            // get scaling so I can use it to draw points

            scaleThePlot();
            for (Record record: Globals.records) {
                iPtStyle = ptStyle.Plain;
                // Control points get larger markers; the Cross test runs second, so a record
                // matching both tests is drawn as a Cross.
                if ((record.CpNum > 0 && record.CpNum == Globals.cFile.CP1) || (Globals.cFile.Resection && record.CpNum == 2)) {
                    iPtStyle = ptStyle.Block;
                }
                if ((record.CpNum > 0 && record.CpNum == Globals.cFile.CP2) || (Globals.cFile.Resection && record.CpNum == 3)) {
                    iPtStyle = ptStyle.Cross;
                }
                if (Globals.cFile.Resection && (record.CpNum == 2 || record.CpNum == 3)) {
                    paint.setColor(Color.BLUE);
                }
                // Red, for the record selected in a dialog or volume table, overrides blue; the
                // colour is reset to black after each point because G_DrawPoint draws with
                // whatever colour the paint holds.
                if ((Globals.ModalDialogActive && (Globals.records.getPDRecIDX(record.PointNumber) == Globals.PDRecIdx)) || (Globals.VolumeDataTableActive && record.PointNumber == Globals.PDRecIdx)) {
                    paint.setColor(Color.RED);
                }
                G_DrawPoint(canvas, record.X, record.Y, record.PointNumberNoteString(), iPtStyle);
                paint.setColor(Color.BLACK);
            }

            // Draw Areas from hshAreas dictionary (holding PointGroup objects)
            for (PointGroup group: Globals.hshAreas.Hash.values()) {
                if (group.size() > 1) {
                    group.SortByFPIndex();
                    Record fromRec = Globals.records.getRecordByPointNumber(group.get(0));
                    Double x1 = fromRec.X;
                    Double y1 = fromRec.Y;
                    for (int i = 1; i < group.size(); i++) {
                        Record toRec = Globals.records.getRecordByPointNumber(group.get(i));
                        G_DrawLine(canvas, Globals.context.getResources().getColor(R.color.area_green),
                                x1, y1, toRec.X, toRec.Y);
                        x1 = toRec.X;
                        y1 = toRec.Y;
                    }
                    // Closing segment from the last vertex back to the first, so each area is
                    // drawn as a closed polygon.
                    Record toRec = Globals.records.getRecordByPointNumber(group.get(0));
                    G_DrawLine(canvas, Globals.context.getResources().getColor(R.color.area_green),
                            x1, y1, toRec.X, toRec.Y);
                }
            }

            // Draw Curves from hshCurves dictionary (holding PointGroup objects)
            for (PointGroup group: Globals.hshCurves.Hash.values()) {
                if (group.size() > 1) {
                    group.SortByFPIndex();
                    Double x1 = group.points[0][0];
                    Double y1 = group.points[0][1];
                    // Samples ten times as many steps as the group has points; e.g. 4 points give
                    // step 0.025, and the loop bound 1 + step/3 makes sure t = 1 is still reached
                    // despite floating-point drift.
                    Double step = 1.0 / (10 * group.size());
                    for (Double t = 0.0; t < 1 + step/3; t = t + step) {
                        // Relies on FeatureSpline having run on this group inside scaleThePlot
                        // earlier in this frame.
                        Point3D toPt3D = group.getPoint(t);
                        G_DrawLine(canvas, Color.BLUE, x1, y1, toPt3D.X, toPt3D.Y);
                        x1 = toPt3D.X;
                        y1 = toPt3D.Y;
                    }
                }
            }

            // Draw lines from hshLines dictionary (holding PointGroup objects)
            for (PointGroup group: Globals.hshLines.Hash.values()) {
                if (group.size() > 1) {
                    // Unlike areas, lines are not sorted and not closed, so they are drawn as open
                    // polylines in stored order.
                    Record fromRec = Globals.records.getRecordByPointNumber(group.get(0));
                    Double x1 = fromRec.X;
                    Double y1 = fromRec.Y;
                    for (int i = 1; i < group.size(); i++) {
                        Record toRec = Globals.records.getRecordByPointNumber(group.get(i));
                        G_DrawLine(canvas, Color.BLACK, x1, y1, toRec.X, toRec.Y);
                        x1 = toRec.X;
                        y1 = toRec.Y;
                    }
                }
            }

            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
                // draw a line from the CP along the reference azimuth, 5 times the plot width long
                Shot computedShot = new Shot();
                computedShot.AZ = Globals.cFile.RefAzimuth;
                // Five plot widths long, so the line reaches past the view at any zoom.
                computedShot.SD = ScaleWidth * 5.0;
                Record BackRec = Globals.records.getRecordByPointNumber(0);
                computedShot.CalcXYZ(BackRec.Shot1);
                G_DrawLine(canvas, Color.GRAY,  BackRec.X, BackRec.Y, computedShot.X, computedShot.Y);
            }

            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
                Record back1Rec = Globals.records.CPRecord(Globals.cFile.CP1);
                Record back2Rec = Globals.records.CPRecord(Globals.cFile.CP2);
                G_DrawLine(canvas, Color.GRAY,  back1Rec.X, back1Rec.Y, back2Rec.X, back2Rec.Y);
            }
            canvas.restore();

    }

    public void scaleThePlot() {
        if (Globals.records == null) {
            return;
        }
        if (Globals.records.size() > 0) {

            ScaleInit();
            for (Record record: Globals.records) {
                ScalePoint(record.X, record.Y);
            }

            if (Globals.hshCurves != null && Globals.hshCurves.Hash.size() > 0) {
                for (PointGroup group: Globals.hshCurves.Hash.values()) {
                    if (group.size() > 1) {
                        // Runs on every fit, so curve data is rebuilt each time the plot is
                        // redrawn.
                        group.FeatureSpline();
                    }
                }
            }
        }
    }

    /* Reset the plot bounds; ScalePoint is then called for each point
    to compute the bounds and scaling factors.
    */
    public void ScaleInit() {
        // The infinities make the first ScalePoint call set both the min and the max to that
        // point.
        mShotCount = 0;
        mShotXmax = Double.NEGATIVE_INFINITY;
        mShotXmin = Double.POSITIVE_INFINITY;
        mShotYmax = Double.NEGATIVE_INFINITY;
        mShotYmin = Double.POSITIVE_INFINITY;
    }

    /**
     * Recomputes the fit after each point, so the values left by the last call describe all
     * points. Example: X 0..10, Y 0..20, view 200x200 gives mFactorX 0.055 and mFactorY -0.11. Y
     * needs the larger factor, so X takes 0.11 and ScaleLeft moves from -0.25 to -6.25. That
     * places X 0..10 at about 57..148 px, centred in the view.
     */
    public void ScalePoint(double iXi, double iYi) {

        mShotCount = mShotCount + 1;
        mShotXmax = Math.max(iXi, mShotXmax);
        mShotXmin = Math.min(iXi, mShotXmin);
        mShotYmax = Math.max(iYi, mShotYmax);
        mShotYmin = Math.min(iYi, mShotYmin);
        // factor to provide a 1.1 ratio of plot vs full
        double YS = mShotYmax - mShotYmin;
        double XS = mShotXmax - mShotXmin;
        // in case we have just one point
        if (YS == 0) {
            YS = 1.0;
        }
        if (XS == 0) {
            XS = 1.0;
        }
        double PCTEXTRA = 1.1;
        ScaleHeight = -YS * PCTEXTRA;
        ScaleWidth = XS * PCTEXTRA;
        if (mShotCount > 1) {
            ScaleLeft = mShotXmin - XS * 0.025;
            ScaleTop = mShotYmin + YS * 1.075;
            mFactorX = ScaleWidth / displayWidth;
            mFactorY = ScaleHeight / displayHeight;
            // The axis needing fewer units per pixel adopts the other's factor, and its origin is
            // shifted by half the unused span, which centres the plot on that axis.
            if (Math.abs(mFactorY) < Math.abs(mFactorX)) {
                mFactorY = -mFactorX;
                ScaleTop = ScaleTop + (mFactorX * displayHeight + ScaleHeight) / 2;
            } else {
                mFactorX = -mFactorY;
                ScaleLeft = ScaleLeft - (mFactorX * displayWidth - XS) / 2;
            }
        } else {
            // With a single point, a 2-unit window centred on it maps the point to the middle of
            // the view: (x - (x-1)) / (2/W) = W/2.
            ScaleLeft = mShotXmax - 1;
            ScaleWidth = 2;
            ScaleTop = mShotYmax + 1;
            ScaleHeight = 2;
            mFactorX = 2.0f / displayWidth;
            mFactorY = -2.0f / displayHeight;
        }
    }

    private void G_DrawPoint(Canvas canvas, double x, double y, String pointNumber, ptStyle pointStyle) {

        // Label offsets in canvas units; at high zoom they shrink because the canvas scale already
        // enlarges them.
        deltaTxtX = scaleFactor > 4.0f ? 1.5f*pointNumber.length()+1f : 4f;
        deltaTxtY = scaleFactor > 4.0f ? 5f : 10f;
        Xpx = (int) ((x - ScaleLeft) / mFactorX);
        // Dividing by the negative mFactorY flips Y, so larger survey Y is drawn higher.
        Ypx = (int) ((y - ScaleTop) / mFactorY);

        paint.setStyle(Paint.Style.FILL);
        if (Globals.pixelHeight > 1920) {
            deltaTxtX = (float)(deltaTxtX * 2.2);
            deltaTxtY = (float)(deltaTxtY * 2.2);
            paint.setTextSize(36.0f - scaleFactor*1.8f);
        }
        else if (Globals.pixelHeight > 1280) {
            deltaTxtX = (float)(deltaTxtX * 1.5);
            deltaTxtY = (float)(deltaTxtY * 1.5);
            paint.setTextSize(26.0f - scaleFactor*1.8f);
        }
        else {
            // Text size is set in canvas units and shrinks with zoom; e.g. at zoom 1 it is 18.2,
            // and at zoom 8 it is 5.6, which appears as 44.8 screen pixels.
            paint.setTextSize(20.0f - scaleFactor*1.8f);
        }
        // A PlainBig style matches no case, so only the label offsets and text size are set and
        // nothing is drawn.
        switch (pointStyle) {
            case Plain:
                deltaPx = scaleFactor > 4.0f ? 1.0f : 2.0f;
                if(Globals.pixelHeight > 1280) {deltaPx = 2 * deltaPx;}
                canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
                canvas.drawText(pointNumber, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
                break;
            case Block:
                deltaPx = scaleFactor > 4.0f ? 3.0f : 5.0f;
                if(Globals.pixelHeight > 1280) {deltaPx = 2 * deltaPx;}
                canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
                canvas.drawText(pointNumber, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
                break;
            case Cross:
                deltaPx = scaleFactor > 4.0f ? 3.0f : 6.0f;
                if(Globals.pixelHeight > 1280) {deltaPx = 2 * deltaPx;}
                // Two 2-unit-thick bars, one horizontal and one vertical, form the cross.
                canvas.drawRect(Xpx - deltaPx, Ypx - 1, Xpx + deltaPx, Ypx + 1, paint);
                canvas.drawRect(Xpx - 1, Ypx - deltaPx, Xpx + 1, Ypx + deltaPx, paint);
                canvas.drawText(pointNumber, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
                break;
        }
    }

    private void G_DrawLine(Canvas canvas, int color, double x1, double y1, double x2, double y2) {
        // Leaves the paint set to this colour for whatever draws next.
        paint.setColor(color);
        // Uses the same mapping as G_DrawPoint, but keeps float precision instead of truncating to
        // int.
        Xpx1 = (float)((x1 - ScaleLeft) / mFactorX);
        Ypx1 = (float)((y1 - ScaleTop) / mFactorY);
        Xpx2 = (float)((x2 - ScaleLeft) / mFactorX);
        Ypx2 = (float)((y2 - ScaleTop) / mFactorY);

        canvas.drawLine((float)((x1 - ScaleLeft) / mFactorX), Ypx1, Xpx2, Ypx2, paint);
    }

    // pixel offsets and positions used when drawing point markers, labels and lines
    private static float deltaPx;
    private static float deltaTxtX;
    private static float deltaTxtY;
    private static float Xpx1, Xpx2, Ypx1, Ypx2;
    private static float Xpx, Ypx;
    /**
     * Chosen per record in onDraw to select the marker shape in G_DrawPoint.
     */
    public enum ptStyle {  // no filled opt
        Plain, Block, Cross, PlainBig }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float previousScale = scaleFactor;
            // The detector reports the change since the last handled event, so the zoom is
            // multiplied by it and not assigned.
            scaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

            // Relative change actually applied after clamping; it is zero when already at a limit.
            float scalediff = (scaleFactor / previousScale) - 1;

            float focusx = detector.getFocusX();
            float focusy = detector.getFocusY();

            // Moves the drag anchor by the focus distance times the relative change; e.g. a zoom
            // from 2 to 2.2 with focus 500 and startX 100 gives startX 60, so the next move pans
            // 40 px further.
            startX = startX - (focusx - startX) * scalediff;
            startY = startY - ((focusy - startY) * scalediff);

            invalidate();
            // Returning true marks the event as handled, so the next getScaleFactor is measured
            // from this point.
            return true;
        }
    }
}
