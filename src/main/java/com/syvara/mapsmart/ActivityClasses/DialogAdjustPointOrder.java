/*
 * Shows the points of one named area, curve or line as a list next to a drawn map of that feature,
 * and lets the user reorder them before saving. onCreate looks up the feature's point group in the
 * global hash for its type and builds "Point N" strings for each record still tied to that
 * feature. Each move or reset changes pointStrings and then calls refresh_point_list, which
 * rebinds the adapter, re-parses the numbers into iFeaturePoints and redraws the map. Submit
 * writes the new order as each record's FPIndex, refreshes the hashes, saves the survey file and
 * returns to the shot screen chosen by survey method.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.MapScale;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;

public class DialogAdjustPointOrder extends AppCompatActivity {

    /**
     * Shows the bitmap drawn by mapScale; it is redrawn on every list refresh and on every row
     * tap.
     */
    private ImageView fileImage;

    private ArrayAdapter<String> pointsAdapter;
    /**
     * Current order of "Point N" strings. iFeaturePoints is rebuilt from it, so the two stay in
     * step after each refresh_point_list.
     */
    private ArrayList pointStrings;
    /**
     * Order as first loaded, kept so reset can restore it; it always has the same length as
     * pointStrings because moves only swap entries.
     */
    private ArrayList pointStringsOriginal;
    /**
     * Index of the selected row, or -1 when nothing is selected; both move buttons do nothing at
     * -1.
     */
    private int pointPosition = -1;
    private String featureName;
    private String featureType;
    private int[] iFeaturePoints;

    private MapScale mapScale;
    /**
     * Starting bitmap size in pixels, used for MapScale until the image view's first layout
     * supplies real dimensions.
     */
    private int bmpHeight = 800;
    private int bmpWidth = 800;

    private ListView lstFeaturePoints;
    private CheckBox chkZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_adjust_point_order);

        Utilities.set_icon_images(findViewById(R.id.adjust_point_order));

        // Heights in dp differ for each known device size; any other resize_size keeps the height
        // from the layout file.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_feature_order);
        ViewGroup.LayoutParams rp = layout.getLayoutParams();
        switch (Utilities.resize_size) {
            case Zeno20:
                rp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                break;
            case SamsungS7:
                rp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getResources().getDisplayMetrics());
                break;
            case Cedar:
                // Cedar screens below 320 dpi get 140 dp, denser ones 110 dp.
                if (Globals.pixelDensity < 320) {
                    rp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
                } else {
                    rp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
                }
                break;
        }
        layout.setLayoutParams(rp);
        chkZoom = (CheckBox) findViewById(R.id.chk_zoom_to_feature);

        featureName = getIntent().getStringExtra("FeatureName");
        featureType = getIntent().getStringExtra("FeatureType");
        PointGroup pointGroup = new PointGroup();
        // The feature type is compared with localized strings here and in btn_submit_click.
        // If no type matches, the empty PointGroup gives an empty list.
        if (featureType.equals(Globals.context.getString(R.string.TXT_AREA))) {
            pointGroup = Globals.hshAreas.Hash.get(featureName);
        }
        if (featureType.equals(Globals.context.getString(R.string.TXT_CURVE))) {
            pointGroup = Globals.hshCurves.Hash.get(featureName);
        }
        if (featureType.equals(Globals.context.getString(R.string.TXT_LINE))) {
            pointGroup = Globals.hshLines.Hash.get(featureName);
        }

        TextView tv = (TextView) findViewById(R.id.lbl_feature_name);
        tv.setText(featureName);

        lstFeaturePoints= (ListView) findViewById(R.id.list_feature_points);
        pointPosition = -1;
        lstFeaturePoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Redraws with the tapped index so the map can mark that point; the zoom box
                // decides whether the drawing zooms to the feature.
                pointPosition = position;
                fileImage.setImageBitmap(mapScale.DrawFeatureMapOnBMP(
                        Globals.cFile.CP1, Globals.cFile.CP2, featureName,
                        featureType, iFeaturePoints, pointPosition, chkZoom.isChecked()));
            }
        });

        fileImage = (ImageView) findViewById(R.id.fileImage);
        fileImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Takes the larger of the view's height and width, less 4 pixels, and gives it to
                // MapScale as both width and height, so the bitmap is square.
                bmpHeight = Math.max(bottom - top - 4, right - left -4);
                bmpWidth = bottom - top;
                mapScale.setBitmapWidth(bmpHeight);
                mapScale.setBitmapHeight(bmpHeight);
            }
        });

        // load list with points in the feature
        pointStrings = new ArrayList<String>();
        pointStringsOriginal = new ArrayList<String>();
        String spnStr = getString(R.string.TXT_POINT) + " ";
        // Records whose feature is null or belongs to another name are skipped, so the list can be
        // shorter than the point group.
        for (int p = 0; p < pointGroup.size(); p += 1) {
            Record point = Globals.records.getRecordByPointNumber(pointGroup.get(p));
            if (point.feature != null) {
                if (point.feature.Name.equals(featureName)) {
                    pointStrings.add(spnStr + point.PointNumberString());
                    pointStringsOriginal.add(spnStr + point.PointNumberString());
                }
            }
        }
        pointPosition = -1;

        // mapScale has to exist before refresh_point_list, which draws the first bitmap with it.
        mapScale = new MapScale(bmpHeight, bmpHeight);
        refresh_point_list();

        // get maximum width of the list so it can be displayed properly
        FrameLayout frame = new FrameLayout(DialogAdjustPointOrder.this);
        View view = null;
        int maxWidth = 0;
        // Measures each row with an unspecified size spec, reusing the previous row view, to find
        // the widest text.
        for (int i = 0; i < pointStrings.size(); i++) {
            view = pointsAdapter.getView(i, view, frame);
            view.measure(0, 0);
            int width = view.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        ViewGroup.LayoutParams lp=lstFeaturePoints.getLayoutParams();
        // Adds 20 pixels of margin to the widest row before it becomes the list's width.
        maxWidth = maxWidth + 20;
        lp.width = maxWidth;

        // Toggling zoom only needs a redraw, which refresh_point_list provides along with a
        // rebuilt list.
        chkZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refresh_point_list();
            }
        });
    }

    /**
     * Rebinds a new adapter over pointStrings, rebuilds iFeaturePoints in list order and redraws
     * the map using the current pointPosition.
     */
    private void refresh_point_list() {
        pointsAdapter = new ArrayAdapter<String>(DialogAdjustPointOrder.this, R.layout.spinner_point_order_item, pointStrings);
        lstFeaturePoints.setAdapter(pointsAdapter);
        lstFeaturePoints.invalidate();

        // convert point strings to integer point numbers
        iFeaturePoints = new int[pointStrings.size()];
        for (int i = 0; i < pointStrings.size(); i += 1) {
            String pointString = (String)pointStrings.get(i);
            // Takes the text after the first space as the point number, so "Point 12" gives 12.
            iFeaturePoints[i] = Integer.parseInt(pointString.substring(pointString.indexOf(" ") + 1));
        }

        fileImage.setImageBitmap(mapScale.DrawFeatureMapOnBMP(
                Globals.cFile.CP1, Globals.cFile.CP2, featureName,
                featureType, iFeaturePoints, pointPosition, chkZoom.isChecked()));
    }

    public void btn_move_down_click(View theButton) {
        // The last row cannot move down; with no selection, pointPosition is -1 and the next check
        // skips the move.
        if (pointPosition == lstFeaturePoints.getCount() - 1) {
            return;
        }
        if (pointPosition != -1) {
            // take the selected item out of the list and moved it a position
            // lower in the list
            String item = (String) pointStrings.remove(pointPosition);

            // where to place what was in the next higher position in the list
            final int newPosition = pointPosition + 1;

            // For example, with [A, B, C] and A selected, removing A gives [B, C] and inserting it
            // at 1 gives [B, A, C].
            pointStrings.add(newPosition, item);
            refresh_point_list();
            // Posted so the selection is applied after the list has taken the new adapter;
            // pointPosition follows the item to its new row.
            lstFeaturePoints.post(new Runnable() {
                @Override
                public void run() {
                    lstFeaturePoints.requestFocusFromTouch();
                    lstFeaturePoints.setSelection(newPosition);
                    lstFeaturePoints.requestFocus();
                    pointPosition = newPosition;
                }
            });
        }
    }

    public void btn_move_up_click(View theButton) {
        // Covers both no selection (-1) and the first row (0), which cannot move higher.
        if (pointPosition < 1) {
            return;
        }

        // take the selected item out of the list and put it a position
        // higher in the list.
        String item = (String) pointStrings.remove(pointPosition);

        // where to place what was in the next position up in the list.
        final int newPosition = pointPosition - 1;

        // For example, with [A, B, C] and C selected, removing C gives [A, B] and inserting it at
        // 1 gives [A, C, B].
        pointStrings.add(newPosition, item);
        refresh_point_list();
        lstFeaturePoints.post(new Runnable() {
            @Override
            public void run() {
                lstFeaturePoints.requestFocusFromTouch();
                lstFeaturePoints.setSelection(newPosition);
                lstFeaturePoints.requestFocus();
                pointPosition = newPosition;
            }
        });
    }

    public void btn_reset_click(View theButton) {
        for (int i = 0; i < pointStrings.size(); i +=1) {
            // Copies the loaded order back entry by entry; the selection index is left unchanged.
            pointStrings.set(i, (String)pointStringsOriginal.get(i));
        }
        refresh_point_list();
    }

    public void btn_cancel_click(View theButton) {
        // Returns to the feature edit screen without saving; the reordered strings are discarded
        // with this activity.
        Intent intent = new Intent(this, Dialog_Edit_Feature.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void btn_submit_click(View theButton) {
        try {
            PointGroup pointGroup = null;

            // These localized names have to match the featureType extra. If none match, pointGroup
            // stays null and nothing is saved.
            if (featureType.equals(Globals.context.getString(R.string.TXT_AREA))) {
                pointGroup = Globals.hshAreas.Hash.get(featureName);
            }
            if (featureType.equals(Globals.context.getString(R.string.TXT_LINE))) {
                pointGroup = Globals.hshLines.Hash.get(featureName);
            }
            if (featureType.equals(Globals.context.getString(R.string.TXT_CURVE))) {
                pointGroup = Globals.hshCurves.Hash.get(featureName);
            }
            if (pointGroup == null) {
                Toast.makeText(getApplicationContext(), "Hash ID Update Failure", Toast.LENGTH_LONG).show();
                return;
            }

            // FPIndex 0 means "unassigned" to PGhash.AddName, so positions are numbered from 1.
            int spotScale = 1;
            // Writes each point's position in the new order as its FPIndex, starting at 1.
            // pointGroup itself is not reordered here; HashRefresh is called afterwards.
            for (int sp = 0; sp < pointStrings.size(); sp +=1) {
                // iFeaturePoints is in the displayed order because refresh_point_list rebuilt it
                // after the last move, so sp gives each point its new position.
                Record point = Globals.records.getRecordByPointNumber(iFeaturePoints[sp]);
                point.feature.FPIndex = spotScale;
                spotScale = spotScale + 1;
            }

            // Runs only after every FPIndex has been set, so the hashes are rebuilt from the
            // complete new order before the file is written.
            HashSupport.HashRefresh();

            SurveyFile.WriteFile();
        } catch (Exception ex) {
            Utilities.logError(ex, "Save Reorder");
            Toast.makeText(getApplicationContext(), "Hash Update Failure", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = getSupportParentActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // go back to the correct point in position dialog or the main form
        Intent superIntent = new Intent(this, ActivityMain.class);
        // Survey methods not listed here fall back to the main activity.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                superIntent = new Intent(this, BL_shotscreen.class);
                break;
            case stRangeRange:
                superIntent = new Intent(this, RR_shotscreen.class);
                break;
            case stRadialAE:
                superIntent = new Intent(this, RAE_shotscreen.class);
                break;
            case stRadialAZ:
                superIntent = new Intent(this, RAZ_shotscreen.class);
                break;
            case stRadialTP:
                superIntent = new Intent(this, RTP_shotscreen.class);
                break;
        }
        return superIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            Intent parent = getSupportParentActivityIntent();
            startActivity(parent);
            return true;
        }

        // Other menu items go to the shared action bar helper first and then to the default
        // handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);


    }
}
