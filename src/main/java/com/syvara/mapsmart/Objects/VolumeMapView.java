/*
 * Draws a zoomable, pannable plan view of the records and surface triangulation held in Globals:
 * record points coloured by their note, triangle edges, edges with l or r equal to 0, contour
 * lines and a volume-level contour. Map coordinates become pixels through ScaleLeft/ScaleTop and
 * the per-pixel factors mFactorX/mFactorY, which scaleThePlot recomputes on every onDraw from the
 * combined base and surface extents, fitting the area with equal X and Y scale and Y pointing up.
 * Touch handling and the pinch listener only update scaleFactor and the pan offsets and call
 * invalidate; onDraw clamps the offsets and applies them to the canvas before drawing. The drawing
 * helpers share one Paint and static scratch coordinates, so each call leaves its colour and style
 * on the paint for the next.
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
import com.syvara.mapsmart.SupportClasses.Triangulation;

public class VolumeMapView extends View {
	
	// Map units per screen pixel
	private double mFactorX, mFactorY;
	/**
	 * Map extent, grown point by point by ScalePoint and overwritten from both triangulations'
	 * data limits by scaleThePlot on each draw.
	 */
	private double mShotXmin, mShotXmax, mShotYmin, mShotYmax;
	/**
	 * Counts ScalePoint calls; with one point there is no extent to fit, so ScalePoint uses a
	 * fixed window instead.
	 */
	private int mShotCount;

	private Paint paint;
	/**
	 * Set once a move lands away from the touch-down point and cleared on lift; a drag only
	 * triggers redraws while this is set.
	 */
	private boolean dragged = false;
	private float displayWidth, displayHeight;

	public enum ptStyle {
		Plain, Block, Cross, PlainBig
	}

	// Scale Method
	public void ScalePlot() {
	}


	/**
	 * A second finger switches to ZOOM, lifting it returns to DRAG, and lifting the last finger
	 * ends in NONE.
	 */
	private static int NONE = 0;
	private static int DRAG = 1;
	private static int ZOOM = 2;
	private int mode;

	/**
	 * At the minimum of 1 the clamp in onDraw forces both offsets to 0, so panning only has effect
	 * once zoomed.
	 */
	private static float MIN_ZOOM = 1.0f, MAX_ZOOM = 8.0f;
	public float scaleFactor = 1.f;
	/**
	 * Touch-down position minus the previous offset, so translate = position - start continues
	 * from where the last drag ended.
	 */
	private float startX = 0f;
	private float startY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	private float previousTranslateX = 0f;
	private float previousTranslateY = 0f;

	/**
	 * Static scratch values, shared by every instance and overwritten by each draw helper.
	 */
	private static float Xpx, Ypx, deltaPx, Xpx1, Ypx1, Xpx2 , Ypx2, deltaTxtX, deltaTxtY;

	private ScaleGestureDetector detector;
	/**
	 * ScaleLeft and ScaleTop are the map coordinates shown at the view's top-left corner;
	 * ScaleHeight is negative because map Y grows upward while screen Y grows downward.
	 */
	public double ScaleHeight;
	public double ScaleWidth;
	public double ScaleLeft;
	public double ScaleTop;
	
	public VolumeMapView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		detector = new ScaleGestureDetector(getContext(), new ScaleListener());

		displayWidth = getMeasuredWidth();
		displayHeight = getMeasuredHeight();

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);

	}

	public void zoomIn() {
		// Half steps clamped to MAX_ZOOM, so 7.8 becomes 8, not 8.3.
		scaleFactor = Math.min( MAX_ZOOM, scaleFactor + 0.5f);
		invalidate();
	}

	public void zoomOut() {
		scaleFactor = Math.max( MIN_ZOOM, scaleFactor - 0.5f);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits so secondary-finger events match the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				// Example: previous offset -300 and touch at x = 500 give startX 800; moving to
				// 450 then gives translateX -350, continuing the earlier pan.
				startX = event.getX() - previousTranslateX;
				startY = event.getY() - previousTranslateY;
				break;
			case MotionEvent.ACTION_MOVE:
				translateX = event.getX() - startX;
				translateY = event.getY() - startY;

				// startX + previousTranslateX is the touch-down position unless onScale has moved
				// startX.
				double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) +
						Math.pow(event.getY() - (startY + previousTranslateY), 2));

				if (distance > 0) dragged = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_UP:
				mode = NONE;
				dragged = false;
				// Keeps the offset as clamped by the last onDraw, so the next drag starts from the
				// visible position.
				previousTranslateX = translateX;
				previousTranslateY = translateY;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = DRAG;
				break;
		}
		detector.onTouchEvent(event);

		// Redraw while dragging a zoomed view or while pinching
		if ((mode == DRAG && scaleFactor != 1f && dragged ) || mode == ZOOM) {
			invalidate();
		}

		// Returning true keeps the view receiving the rest of the gesture.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float lastFactor = scaleFactor;

			// Multiplies by the pinch's span ratio, then clamps to [MIN_ZOOM, MAX_ZOOM].
			scaleFactor = scaleFactor * detector.getScaleFactor();

			scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();

			// Relative growth: zooming from 2 to 3 gives 0.5, so with focusX 600 and startX 200,
			// startX moves by (600 - 200) * 0.5 to 0, shifting the offset computed on the next
			// move.
			float scaleChange = scaleFactor / lastFactor;
			scaleChange -= 1f;

			startX -= (focusX - startX) * scaleChange;
			startY -= (focusY - startY) * scaleChange;

			invalidate();
			return true;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn, not even the background, until records exist.
		if (Globals.records == null) return;

		displayWidth = getMeasuredWidth();
		displayHeight = getMeasuredHeight();

		// Paired with restore at the end so scale and translate don't carry into later drawing.
		canvas.save();

		canvas.scale(scaleFactor, scaleFactor);

		/* Limit translation */
		if (-1 * translateX < 0) {
			// Offsets stay between (1 - scaleFactor) times the view size and 0; at zoom 2 in a
			// 1000-pixel-wide view, translateX stays within -1000 to 0.
			translateX = 0f;
		} else if (-1 * translateX > (scaleFactor - 1) * displayWidth) {
			translateX = (1 - scaleFactor) * displayWidth;
		}
		if (-1 * translateY < 0) {
			translateY = 0f;
		} else if (-1 * translateY > (scaleFactor - 1) * displayHeight) {
			translateY = (1 - scaleFactor) * displayHeight;
		}


		// The translation is applied after the scale and so multiplied by it; dividing first
		// shifts the view by exactly translateX pixels.
		canvas.translate(translateX / scaleFactor, translateY / scaleFactor);

		
		try {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);

			// White fill covers the view, then the border is stroked over it.
			canvas.drawRect(0, 0, (int) displayWidth-1, (int) displayHeight-1, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);


			
			canvas.drawRect(0, 0, (int) displayWidth-1, (int) displayHeight-1, paint);

			// Recomputes the mapping every frame from the current extents and view size, before
			// any coordinate is converted.
			scaleThePlot();	
			paint.setStyle(Paint.Style.FILL);
			ptStyle style;
            
			for (Record record : Globals.records ) {
				
				style = ptStyle.Plain;

				// With ScaleLeft 0 and mFactorX 0.11, X = 55 lands at pixel 500; dividing by the
				// negative mFactorY puts larger map Y higher.
				Xpx = (int) ((record.X - ScaleLeft) / mFactorX);
				Ypx = (int) ((record.Y - ScaleTop) / mFactorY);
				// Half-size in canvas units: at zoom 4 the half-size 2 covers 8 pixels, at zoom 5
				// the half-size 1 covers 5; doubled on screens taller than 1280 pixels.
				deltaPx = scaleFactor > 4 ? 1 : 2;
				if (Globals.pixelHeight > 1280) deltaPx = deltaPx * 2;

				// The three note tests are independent, so a record matching several ends in the
				// colour of the last match.
				if (record.Note.equals(Globals.cFile.strSurfaceNote))
				{
					paint.setColor(Color.BLACK);
					canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
				}
				if (record.Note.equals(Globals.cFile.strBaseNote))
                {
					paint.setColor(Color.RED);
					canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
				}
				// Only tested when a projected base note is set.
				if (Globals.cFile.strProjectedBaseNote.length() > 0 && record.Note.equals(Globals.cFile.strProjectedBaseNote)) {
					paint.setColor(Color.BLUE);
					canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
				}
			}

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);

			int i;
			Triangulation T = Globals.cFile.Tsurface;

			if (Globals.cFile.bDrawEdges) {
				for (i = 0; i <= T.nEdges; i++) {
					// Edge.s and Edge.t index T.Points and give the line's two ends.
					Triangulation.TINedge Edge = T.Edges[i];
					Double sX = T.Points[Edge.s].X;
					Double eX = T.Points[Edge.t].X;
					Double sY = T.Points[Edge.s].Y;
					Double eY = T.Points[Edge.t].Y;
					G_DrawLine(canvas, Color.BLACK, sX, sY, eX, eY);
				}
			}

			if (Globals.cFile.bDrawContourLines) {

				for (i = 0; i <= Globals.cFile.Tsurface.nEdges; i++) {

					// On the contour perimeter ?
					Triangulation.TINedge Edge = Globals.cFile.Tsurface.Edges[i];
					// Only edges with l or r equal to 0 are drawn here, in gray.
					if (Edge.l == 0 || Edge.r == 0) {
						Double sX = T.Points[Edge.s].X;
						Double eX = T.Points[Edge.t].X;
						Double sY = T.Points[Edge.s].Y;
						Double eY = T.Points[Edge.t].Y;
						G_DrawLine(canvas, Color.GRAY, sX, sY, eX, eY);
					}       // end of if (contour perimeter edge)
				}

				// And then the contour lines (use the Z-values of the base and surface points)
				Double MaxFace, MinFace; // ZValues
				// Start at opposite infinities so the first base or surface Z sets both; with no
				// matching record they stay crossed and the level loop runs zero times.
				MinFace = Double.POSITIVE_INFINITY;
				MaxFace = Double.NEGATIVE_INFINITY;


				for (Record record : Globals.records) {
					if (record.Note.equals(Globals.cFile.strBaseNote) || record.Note.equals(Globals.cFile.strSurfaceNote)) {
						MinFace = Math.min(MinFace, record.Z);
						MaxFace = Math.max(MaxFace, record.Z);
					}
				}

				// Draw contour lines in five equal steps from the lowest to the highest level
				Double contourLineLevel;
				// Z from 10 to 20 gives a step of 2 and levels 10, 12, 14, 16, 18 and 20, each
				// tested against every triangle.
				for (contourLineLevel = MinFace; contourLineLevel <= MaxFace; contourLineLevel += (MaxFace - MinFace)/5) {
					for (i = 0; i < T.Triangles.size(); i++) {
						Triangulation.GetContourCoordinateResult gccr = T.GetContourCoordinates(i, contourLineLevel);
						// Only results with hasContourLine set are drawn, from (X1, Y1) to (X2,
						// Y2).
						if (gccr.hasContourLine) {
							G_DrawLine(canvas, Globals.context.getResources().getColor(R.color.contour_green), gccr.X1, gccr.Y1, gccr.X2, gccr.Y2);
						}
					}
					// A flat surface gives a zero step, so only one level is drawn
					if (MaxFace.doubleValue() == MinFace.doubleValue()) break;
				}

				// Draw volume level contour
				if (Globals.cFile.bVolumeAbove) {
					for (i = 0; i < T.Triangles.size(); i++) {
						Triangulation.GetContourCoordinateResult gccr = T.GetContourCoordinates(i, Globals.cFile.dblVolumeAbove);
						if (gccr.hasContourLine) {
							G_DrawLine(canvas, Color.BLUE, gccr.X1, gccr.Y1, gccr.X2, gccr.Y2);
						}
					}
				}
			} // end of contour lines


		} catch (Exception e) {
			// An exception ends drawing of the rest of the frame; restore below still runs.
			String s;
			s = e.getMessage();
		}

		canvas.restore();
	}

		// ScaleThePlot
	   
	private void scaleThePlot() {
	        double DeltaY, DeltaX, ScalePx;

			// Union of both triangulations' extents, so base and surface share one mapping.
			mShotXmin = Math.min(Globals.cFile.Tbase.DataXmin, Globals.cFile.Tsurface.DataXmin);
			mShotXmax = Math.max(Globals.cFile.Tbase.DataXmax, Globals.cFile.Tsurface.DataXmax);
			mShotYmin = Math.min(Globals.cFile.Tbase.DataYmin, Globals.cFile.Tsurface.DataYmin);
			mShotYmax = Math.max(Globals.cFile.Tbase.DataYmax, Globals.cFile.Tsurface.DataYmax);

	        // Keep the plan view aspect ratio the same


	        DeltaY = mShotYmax - mShotYmin;
	        DeltaX = mShotXmax - mShotXmin;
	        
	        // Calc height (HEIGHT is a neg value)
	        ScaleHeight = -DeltaY * 1.1d;
	        ScaleWidth = DeltaX * 1.1d;
	        // Left edge sits 2.5% of the X range below Xmin and top 7.5% of the Y range above
	        // Ymax; with 1.1 times the range, right and bottom margins are 7.5% and 2.5%.
	        ScaleLeft = mShotXmin - 0.025d * DeltaX;
	        ScaleTop = mShotYmin + DeltaY * 1.075d;

	        mFactorX =  ScaleWidth / displayWidth;
	        mFactorY = ScaleHeight / displayHeight;

	        // The axis needing more map units per pixel wins so everything fits: a 100 by 50
	        // extent in a 1000 by 1000 view gives 0.11 and -0.055, so mFactorY becomes -0.11.
	        if (Math.abs(mFactorY) < Math.abs(mFactorX)) {
	        	// Height is smaller ratio (wider?)
	            mFactorY  =  -(mFactorX);
	            
	            // Calc - add offset
	            ScalePx = displayHeight * mFactorX;
	            // Adds half the unused height to the top: in that example (110 - 55) / 2 = 27.5,
	            // centring the plot vertically.
	            ScaleTop +=  (ScalePx + ScaleHeight) / 2;
	        } else {
	        	// Width is smaller ratio
	            mFactorX = -(mFactorY);
	            
	            // Calc - offset
	            ScalePx = displayWidth * mFactorX;
	            // Shifts left by half the difference between the visible width and the raw X
	            // range.
	            ScaleLeft -= (ScalePx - DeltaX) / 2;
	        }

	    } //ScaleThePlot


	/**
	 * Grows the extent by one point and rebuilds the mapping with the same margins and equal-scale
	 * rule as scaleThePlot.
	 */
	public void ScalePoint(double X, double Y) {

	// Called to establish limits for PlanView autoscaling
	// X,Y are current point.  Will scale based on any previous points.
	// Set up CAD/GDI Scaling factors
	// Register x,y coordinates (to set up scaling factors for plot later)

		mShotCount ++;

		mShotXmax = Math.max(X, mShotXmax);
		mShotXmin = Math.min(X, mShotXmin);
		mShotYmax = Math.max(Y, mShotYmax);
		mShotYmin = Math.min(Y, mShotYmin);

		double DeltaY = mShotYmax - mShotYmin;

		double DeltaX = mShotXmax - mShotXmin;
		
		// Avoid a zero range on a flat axis
		if (DeltaY == 0) 
			DeltaY = 1;

		if (DeltaX == 0) 
			DeltaX = 1;

		// Calc height (HEIGHT is a neg value)
		ScaleHeight = -DeltaY * 1.1d;
		ScaleWidth = DeltaX * 1.1d;

		if (mShotCount > 1) {
			ScaleLeft = mShotXmin - 0.025d * DeltaX;
			ScaleTop = mShotYmin + DeltaY * 1.075d;
	
			mFactorX = ScaleWidth / displayWidth;
			mFactorY = ScaleHeight / displayHeight;
	
			if (Math.abs(mFactorY) < Math.abs(mFactorX)) {
				// Height is smaller ratio (wider?)
				mFactorY = -(mFactorX);
				
				// Calc - add offset
				double ScalePx = displayHeight * mFactorX;
				ScaleTop +=  (ScalePx + ScaleHeight) / 2;
	
			} else {
				// Width is smaller ratio
				mFactorX = -(mFactorY);
				
				// Calc - offset
				double ScalePx = displayWidth * mFactorX;
				ScaleLeft -= (ScalePx - DeltaX) / 2;
			}
		} else {
			// Fixed 2 by 2 map-unit window starting one unit left of and one unit above the stored
			// maxima.
			ScaleLeft = mShotXmax - 1.0d;
			ScaleWidth = 2.0d;
			ScaleTop = mShotYmax + 1.0d;
			ScaleHeight = 2.0d;
			mFactorX = 2.0f / displayWidth;
			mFactorY = -2.0f / displayHeight;
		}
	} // end ScalePoint


	/**
	 * Square marker drawn with whatever colour and style the paint already has.
	 */
	private void GTIN_DrawPoint(Canvas canvas, double X, double Y) {
		// Draw a point onto the plan view in point style
		// Xpx and Ypx will be the final device coordinates, but will use these values to work out origin squares

		Xpx = (int) ((X - ScaleLeft) / mFactorX);
		Ypx = (int) ((Y - ScaleTop) / mFactorY);

		deltaPx = scaleFactor > 4 ? 1 : 2;
		if (Globals.pixelHeight > 1280) deltaPx = deltaPx * 2;

		// Draw a small square around the point
		canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);

	}

	
	/**
	 * Draws a marker of the given style with Tag offset above-left; PlainBig has no case, so it
	 * draws nothing.
	 */
	private void G_DrawPoint(Canvas canvas, double X, double Y, String Tag, ptStyle style) {

		// Draw a point onto the plan view in required style and label
		// Xpx and Ypx will be the final device coordinates, but will use these values to work out origin squares

		deltaTxtX = scaleFactor > 4 ? 1 + 1.5f * Tag.length() : 4;
		deltaTxtY = scaleFactor > 4 ? 5 : 10;

		Xpx = (int) ((X - ScaleLeft) / mFactorX);
		Ypx = (int) ((Y - ScaleTop) / mFactorY);
		paint.setStyle(Paint.Style.FILL);

		// Text size falls as zoom rises to offset part of the canvas scale: at zoom 2 on a small
		// screen 20 - 3.6 = 16.4, drawn 32.8 pixels tall.
		if (Globals.pixelHeight > 1920) {
			deltaTxtX *= 2.2;
			deltaTxtY *= 2.2;
			paint.setTextSize(36 - scaleFactor * 1.8f);
		} else if (Globals.pixelHeight > 1280) {
			deltaTxtX *= 1.5;
			deltaTxtY *= 1.5;
			paint.setTextSize(26 - scaleFactor *1.8f);
		} else {
			paint.setTextSize(20 - scaleFactor * 1.8f);
		}

		switch (style) {
		case Plain:
			// Draw single square block pixel
			deltaPx = scaleFactor > 4 ? 1 : 2;
			if (Globals.pixelHeight > 1280) deltaPx = deltaPx * 2;
			canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
			canvas.drawText(Tag, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
			break;
		case Cross:
			// Draw big cross
			deltaPx = scaleFactor > 4 ? 3 : 6;
			if (Globals.pixelHeight > 1280) deltaPx = deltaPx * 2;
			// Arms are 2 units thick and reach deltaPx each side of the point.
			canvas.drawRect(Xpx - deltaPx, Ypx - 1, Xpx + deltaPx, Ypx + 1, paint);
			canvas.drawRect(Xpx - 1, Ypx - deltaPx, Xpx + 1, Ypx + deltaPx, paint);
			canvas.drawText(Tag, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
			break;
			
		case Block:
			// Draw big square block pixel
			deltaPx = scaleFactor > 4 ? 3 : 5;
			if (Globals.pixelHeight > 1280) deltaPx = deltaPx * 2;
			canvas.drawRect(Xpx - deltaPx, Ypx - deltaPx, Xpx + deltaPx, Ypx + deltaPx, paint);
			canvas.drawText(Tag, Xpx - deltaTxtX, Ypx - deltaTxtY, paint);
			break;
		}
	}
	
	/**
	 * Uses the same map-to-pixel transform as the points; the colour stays on the shared paint
	 * afterwards.
	 */
	private void G_DrawLine(Canvas canvas, int color, double sX, double sY, double eX, double eY)
	{
		paint.setColor(color);
		Xpx1 = (float) ((sX - ScaleLeft) / mFactorX);
		Ypx1 = (float) ((sY - ScaleTop) / mFactorY);
		Xpx2 = (float) ((eX - ScaleLeft) / mFactorX);
		Ypx2 = (float) ((eY - ScaleTop) / mFactorY);

		canvas.drawLine((float) ((sX - ScaleLeft) / mFactorX), Ypx1, Xpx2, Ypx2, paint);

	}
		
}
