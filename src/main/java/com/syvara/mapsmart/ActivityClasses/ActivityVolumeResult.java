/*
 * Shows the result of a volume calculation held in Globals.cFile as a text summary, a flat map
 * view and a 3D view the user can rotate. onCreate writes the volume, the weight and the optional
 * volume-above level into the label and into a new Result appended to Globals.results, then saves
 * the survey file and wires six press-and-hold rotation buttons to the 3D view. onResume resets to
 * the flat view and binds the three checkboxes. It then rebuilds the contour, volume-above and
 * grid line records that the 3D view draws, using bounds taken from both the base and surface
 * triangulations. Each line is stored as two consecutive Records, its start then its end.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.RecordCollection;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.Volume3dView;
import com.syvara.mapsmart.Objects.VolumeMapView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Triangulation;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class ActivityVolumeResult extends AppCompatActivity {

    /**
     * Container of the 3D view; it is toggled against volumeMapView so that one of the two is
     * shown at a time.
     */
    private LinearLayout volume3dLayout;
    private TextView lblVolumeResult;
    private CheckBox chk3d;
    private CheckBox chkContour;
    private CheckBox chkTriangles;
    private TextView btnMinusX;
    private TextView btnPlusX;
    private TextView btnMinusY;
    private TextView btnPlusY;
    private TextView btnMinusZ;
    private TextView btnPlusZ;
    private Volume3dView volume3dView;
    private VolumeMapView volumeMapView;
    private double GridFactorX, GridFactorY;
    /**
     * The GridScale fields describe the base grid in survey coordinates and are set in
     * buildContourAndGridRecords.
     */
    private double GridScaleWidth, GridScaleHeight;
    private double GridScaleTop, GridScaleLeft;
    private double GridScaleHorizontalInterval, GridScaleVerticalInterval;
    /**
     * Tracks whether the 3D view is showing; onResume resets it to false together with chk3d.
     */
    private Boolean b3D;
    /**
     * Milliseconds between rotation steps while a rotate button is held, which comes to about
     * eight steps a second.
     */
    private int iRotateInterval = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_result);
        Utilities.set_icon_images(findViewById(R.id.volume_result));

        volume3dLayout = (LinearLayout) findViewById(R.id.volume_3d_view);
        volume3dView = (Volume3dView) findViewById(R.id.volume3dView);
        volumeMapView = (VolumeMapView) findViewById(R.id.volume_map_view);

        lblVolumeResult = (TextView) findViewById(R.id.lblVolumeResult);
        // The weight goes on a second label line only when a positive density factor is set,
        // followed by the material name if one is given.
        String str = getString(R.string.TXT_VOLUMEEQUALS) + " " + Utilities.FormatNum(Globals.cFile.Volume) + Globals.cFile.strVolumeUnits;
        if (Globals.cFile.DensityFactor > 0) {
            str += "\r\n" + getString(R.string.TXT_WEIGHTEQUALS) + " " + Utilities.FormatNum(Globals.cFile.Weight) + Globals.cFile.strWeightUnits;
            if (Globals.cFile.strMaterialName.length() > 0) {
                str += " (" + Globals.cFile.strMaterialName + ")";
            }
        }
        lblVolumeResult.setText(str);

        Result cResult = new Result();
        cResult.Caption = getString(R.string.MNU_VOLUME);

        // Value starts as "" (Result.Value), so with volume-above off the text begins with the
        // volume. "~" separates the lines of the stored result.
        if (Globals.cFile.bVolumeAbove) {
            // The unit word for the level follows the file's Meters flag.
            cResult.Value = getString(R.string.TXT_VOLUMEABOVE) + " " + Utilities.FormatNum(Globals.cFile.dblVolumeAbove) + " " + (Globals.cFile.Meters ? getString(R.string.OPT_METERS) : getString(R.string.OPT_FEET)) + "~";
        }
        // The weight becomes its own "~" line unless DensityFactor is 0.
        cResult.Value += getString(R.string.MNU_VOLUME) + " = " + Utilities.FormatNum(Globals.cFile.Volume) + Globals.cFile.strVolumeUnits
                + (Globals.cFile.DensityFactor == 0 ? "" : "~" + getString(R.string.TXT_WEIGHTEQUALS) + " " + Utilities.FormatNum(Globals.cFile.Weight) + Globals.cFile.strWeightUnits) ;
        // The material name is appended whenever one is present, even when no weight line was
        // added.
        if (Globals.cFile.strMaterialName.length() > 0) {
            cResult.Value += " (" + Globals.cFile.strMaterialName + ")";
        }

        // Each run of onCreate appends another Result, which SurveyFile.WriteFile then saves.
        Globals.results.add(cResult);
        SurveyFile.WriteFile();

        chk3d = (CheckBox) findViewById(R.id.chk3d);
        chkContour = (CheckBox) findViewById(R.id.chkContour);
        chkTriangles = (CheckBox) findViewById(R.id.chkTriangles);


        btnMinusX = (TextView) findViewById(R.id.btn_minus_x);
        // Press and hold: ACTION_DOWN starts rotating 10 ms later and returns true so that the
        // later ACTION_UP reaches this listener, and ACTION_UP removes the pending step and drops
        // the handler. The other five buttons repeat this pattern with a different rotation call.
        btnMinusX.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandlerMinusX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A Handler is created only if none exists, so a repeated DOWN reuses it.
                        if (mHandlerMinusX == null) mHandlerMinusX = new Handler();
                        mHandlerMinusX.postDelayed(mActionMinusX, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // An UP with no earlier DOWN has nothing to cancel.
                        if (mHandlerMinusX == null) return false;
                        // Removing the callback ends the chain, because each step reposts itself.
                        mHandlerMinusX.removeCallbacks(mActionMinusX);
                        mHandlerMinusX = null;
                        break;
                }
                return false;
            }

            // Rotates one step, then reposts itself every iRotateInterval ms until ACTION_UP
            // removes it; held for one second, steps run at 10, 135, 260 ... 885 ms, which makes 8
            // steps.
            Runnable mActionMinusX = new Runnable() {
                @Override
                public void run() {
                    volume3dView.minusX();
                    // mHandlerMinusX is not null here, because ACTION_UP removes this callback
                    // before it nulls the handler.
                    mHandlerMinusX.postDelayed(this, iRotateInterval);
                }
            };
        });


        // Same press-and-hold pattern, calling plusX on each step.
        btnPlusX = (TextView) findViewById(R.id.btn_plus_x);
        btnPlusX.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(mAction, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null) return false;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return false;
            }

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    volume3dView.plusX();
                    mHandler.postDelayed(this, iRotateInterval);
                }
            };
        });

        // Same pattern for minusY, and the next three buttons cover plusY, minusZ and plusZ.
        btnMinusY = (TextView) findViewById(R.id.btn_minus_y);
        btnMinusY.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(mAction, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null) return false;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return false;
            }

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    volume3dView.minusY();
                    mHandler.postDelayed(this, iRotateInterval);
                }
            };
        });

        btnPlusY = (TextView) findViewById(R.id.btn_plus_y);
        btnPlusY.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(mAction, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null) return false;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return false;
            }

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    volume3dView.plusY();
                    mHandler.postDelayed(this, iRotateInterval);
                }
            };
        });

        btnMinusZ = (TextView) findViewById(R.id.btn_minus_z);
        btnMinusZ.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(mAction, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null) return false;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return false;
            }

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    volume3dView.minusZ();
                    mHandler.postDelayed(this, iRotateInterval);
                }
            };
        });

        btnPlusZ = (TextView) findViewById(R.id.btn_plus_z);
        btnPlusZ.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(mAction, 10);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null) return false;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }
                return false;
            }

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    volume3dView.plusZ();
                    mHandler.postDelayed(this, iRotateInterval);
                }
            };
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is detached first so that setChecked(false) does not fire the toggle and
        // flip b3D.
        b3D = false;
        chk3d.setOnCheckedChangeListener(null);
        chk3d.setChecked(false);
        volume3dLayout.setVisibility(View.GONE);
        // The flat map is the default view on every resume.
        volumeMapView.setVisibility(View.VISIBLE);

        // Toggles b3D instead of reading isChecked, which keeps the two in step only because both
        // were just reset to false.
        chk3d.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                b3D = !b3D;
                if (b3D) {
                    volume3dLayout.setVisibility(View.VISIBLE);
                    volumeMapView.setVisibility(View.GONE);
                    // Every switch to 3D resets the view angles before drawing.
                    volume3dView.angleInit();
                    volume3dView.invalidate();
                    volume3dLayout.invalidate();
                } else {
                    volume3dLayout.setVisibility(View.GONE);
                    volumeMapView.setVisibility(View.VISIBLE);
                    volumeMapView.invalidate();
                }
            }
        });

        // The box is synced to the file flag, since the listener below flips the flag instead of
        // copying isChecked.
        chkContour.setChecked(Globals.cFile.bDrawContourLines);
        chkContour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Globals.cFile.bDrawContourLines = !Globals.cFile.bDrawContourLines;
                // Redraws whichever view is showing, judged by the state of chk3d.
                if (chk3d.isChecked()) {
                    volume3dView.invalidate();
                } else {
                    volumeMapView.invalidate();
                }
            }
        });

        chkTriangles.setChecked(Globals.cFile.bDrawEdges);
        chkTriangles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Globals.cFile.bDrawEdges = !Globals.cFile.bDrawEdges;
                if (chk3d.isChecked()) {
                    volume3dView.invalidate();
                } else {
                    volumeMapView.invalidate();
                }
            }
        });

        // Rebuilt on each resume from the current triangulations and volume-above level.
        buildContourAndGridRecords();

    }  // end of onResume


    /**
     * Resets the 3D view's rotation; it takes a View so that it can be bound as a click handler.
     */
    public void angleInit(View v) {
        volume3dView.angleInit();
    }

    public void showVolumePDFsetup(View v) {
        // With CLEAR_TOP, activities above an existing ActivityVolumeReport in the task are
        // closed.
        Intent intent = new Intent(this, ActivityVolumeReport.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Finds the X, Y and Z bounds over both triangulations, then fills three collections on
     * volume3dView: contour segments at up to six levels, the segments where the surface crosses
     * the volume-above level, and six by six lines of grid at minZ that frame the points.
     */
    private void buildContourAndGridRecords() {
        Record cRec;
        Triangulation.GetContourCoordinateResult cResult;
        // The bounds start at opposite infinities so that the first point sets each of them.
        Double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        Double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        Double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Triangulation T = Globals.cFile.Tbase;
        // The loop runs over Points[1..nPoints], so the placeholder Points[0] is left out of the
        // bounds. If neither triangulation has a point, the bounds stay infinite.
        for (int i = 1; i <= T.nPoints; i++) {
            minX = Math.min(minX, T.Points[i].record.X);
            maxX = Math.max(maxX, T.Points[i].record.X);
            minY = Math.min(minY, T.Points[i].record.Y);
            maxY = Math.max(maxY, T.Points[i].record.Y);
            minZ = Math.min(minZ, T.Points[i].record.Z);
            maxZ = Math.max(maxZ, T.Points[i].record.Z);
        }
        // T is left pointing at Tsurface, so every contour below is traced on the surface
        // triangulation only.
        T = Globals.cFile.Tsurface;
        for (int i = 1; i <= T.nPoints; i++) {
            minX = Math.min(minX, T.Points[i].record.X);
            maxX = Math.max(maxX, T.Points[i].record.X);
            minY = Math.min(minY, T.Points[i].record.Y);
            maxY = Math.max(maxY, T.Points[i].record.Y);
            minZ = Math.min(minZ, T.Points[i].record.Z);
            maxZ = Math.max(maxZ, T.Points[i].record.Z);
        }

        double rangeX = maxX - minX;
        double rangeY = maxY - minY;

        // The grid spans 105% of each range, and the height is negative so that the grid runs
        // downward from its top edge. For example, with X and Y both 0 to 100, left is -1.25,
        // width is 105 (right edge 103.75), top is 103.8 and height is -105 (bottom edge -1.2).
        GridScaleHeight = -(rangeY * 1.05);
        GridScaleWidth = rangeX * 1.05;
        GridScaleLeft = minX - rangeX * 0.0125;
        GridScaleTop = minY + rangeY * 1.038;

        // Five intervals give six lines each way; in the example above each interval is 21 wide
        // and -21 tall.
        GridScaleHorizontalInterval = GridScaleWidth / 5;
        GridScaleVerticalInterval = GridScaleHeight / 5;

        // The collection is replaced rather than cleared on every call, so no segments from an
        // earlier resume remain.
        volume3dView.contourRecords = new RecordCollection();
        // Steps through five equal elevation intervals from minZ to maxZ. If minZ equals maxZ only
        // that single level is traced. Floating-point accumulation may also skip the maxZ
        // level.
        for (Double zNow = minZ; zNow <= maxZ; zNow += (maxZ > minZ) ? (maxZ - minZ) / 5 : Double.POSITIVE_INFINITY) {
            for (int i = 0; i < T.Triangles.size(); i++) {
                // For example, minZ 10 and maxZ 20 step by 2 through levels 10, 12, 14, 16, 18 and
                // 20. Each triangle that the level crosses gives one segment, stored as two
                // Records at Z = zNow.
                cResult = T.GetContourCoordinates(i, zNow);
                if (cResult.hasContourLine) {
                    cRec = new Record();
                    cRec.X = cResult.X1;
                    cRec.Y = cResult.Y1;
                    cRec.Z = zNow;
                    volume3dView.contourRecords.add(cRec);
                    cRec = new Record();
                    cRec.X = cResult.X2;
                    cRec.Y = cResult.Y2;
                    cRec.Z = zNow;
                    volume3dView.contourRecords.add(cRec);
                }
            }
        }

        // Segments where the surface crosses dblVolumeAbove; they are built even when bVolumeAbove
        // is off, using whatever level the file holds.
        volume3dView.volumeAboveRecords = new RecordCollection();
        for (int i = 0; i < T.Triangles.size(); i++) {
            cResult = T.GetContourCoordinates(i, Globals.cFile.dblVolumeAbove);
            if (cResult.hasContourLine) {
                cRec = new Record();
                cRec.X = cResult.X1;
                cRec.Y = cResult.Y1;
                cRec.Z = Globals.cFile.dblVolumeAbove;
                volume3dView.volumeAboveRecords.add(cRec);
                cRec = new Record();
                cRec.X = cResult.X2;
                cRec.Y = cResult.Y2;
                cRec.Z = Globals.cFile.dblVolumeAbove;
                volume3dView.volumeAboveRecords.add(cRec);
            }
        }

        volume3dView.gridRecords = new RecordCollection();
        double n;
        // Six horizontal lines, starting at GridScaleTop and stepping by the negative vertical
        // interval, each stored as its left end then its right end.
        for (n = 0; n < 6; ++n) {
            cRec = new Record();
            cRec.X = GridScaleLeft;
            cRec.Y = GridScaleTop + GridScaleVerticalInterval * n;
            // Every grid line lies at the lowest Z found across both triangulations.
            cRec.Z = minZ;
            volume3dView.gridRecords.add(cRec);
            cRec = new Record();
            cRec.X = GridScaleLeft + GridScaleWidth;
            cRec.Y = GridScaleTop + GridScaleVerticalInterval * n;
            cRec.Z = minZ;
            volume3dView.gridRecords.add(cRec);
        }
        // Six vertical lines, each stored as its top end then its bottom end, which makes 24 grid
        // records in all.
        for (n = 0; n < 6; ++n) {
            cRec = new Record();
            cRec.X = GridScaleLeft + GridScaleHorizontalInterval * n;
            cRec.Y = GridScaleTop;
            cRec.Z = minZ;
            volume3dView.gridRecords.add(cRec);
            cRec = new Record();
            cRec.X = GridScaleLeft + GridScaleHorizontalInterval * n;
            cRec.Y = GridScaleTop + GridScaleHeight;
            cRec.Z = minZ;
            volume3dView.gridRecords.add(cRec);
        }

    }  // end of buildContourAndGridRecords


    /**
     * Returns to setup; with CLEAR_TOP, activities above an existing setup instance are closed.
     */
    public void close_volume_result(View v) {
        Intent intent = new Intent(this, ActivityVolumeSetup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
