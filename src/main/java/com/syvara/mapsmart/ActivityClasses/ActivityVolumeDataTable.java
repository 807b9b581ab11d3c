/*
 * Builds a table of the records in Globals.records, one row per record with point number, X, Y, Z
 * and note, under a separate header table, and lets the user pick a Z value as the level for a
 * volume-above calculation. onCreate fills both tables, sets VolumeDataTableActive and resets
 * Globals.PDRecIdx to 0. Tapping a Z cell highlights its row, stores that row's point number in
 * Globals.PDRecIdx and its Z in dblZabove, then redraws the map view. set_volume_above copies
 * dblZabove into the current file, and both it and close_data_table clear the active flag and
 * return to ActivityVolumeSetup.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.ZoomMapView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class ActivityVolumeDataTable extends AppCompatActivity {

    /**
     * Application context, used to construct every row and cell view.
     */
    private Context context;
    private ZoomMapView zoomMapView;
    private int screenWidth;
    private TextView recyclableTextView;
    /**
     * Record being rendered by the row loop in onCreate.
     */
    private Record cRec;
    /**
     * Z of the last tapped Z cell, parsed back from its displayed text; null until a cell is
     * tapped.
     */
    private Double dblZabove;
    /**
     * Z cell tapped last, kept so that its row can be turned back to white when another cell is
     * tapped.
     */
    private TextView lastClickedTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_datatable);
        Utilities.set_icon_images(findViewById(R.id.volume_datatable));

        context = getApplicationContext();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        zoomMapView = (ZoomMapView) findViewById(R.id.volume_datatable_img);

        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableRow tableRow;
        TableLayout tableLayout;
        // Cells take (percent * screenWidth) / 100 pixels, so on a 1080-pixel screen the 26% note
        // column is 280 px (280.8 truncated) and the 20% columns are 216 px.
        int[] columnWidthsInPercent = {10, 20, 20, 20, 26};  // for tablerows

        tableRow = new TableRow(context);           // Row of the headings for the table
        tableLayout = (TableLayout) findViewById(R.id.volume_datatable_header);
        tableRow.setLayoutParams(lp);
        tableRow.setGravity(Gravity.CENTER);
        tableRow.setBackgroundColor(Color.LTGRAY);
        tableRow.addView(make_table_header_cell(getString(R.string.TXT_PTNUM), columnWidthsInPercent[0], Gravity.CENTER));
        tableRow.addView(make_table_header_cell(getString(R.string.TXT_X), columnWidthsInPercent[1], Gravity.CENTER));
        tableRow.addView(make_table_header_cell(getString(R.string.TXT_Y), columnWidthsInPercent[2], Gravity.CENTER));
        tableRow.addView(make_table_header_cell(getString(R.string.TXT_Z), columnWidthsInPercent[3], Gravity.CENTER));
        tableRow.addView(make_table_header_cell(getString(R.string.TXT_NOTE), columnWidthsInPercent[4], Gravity.CENTER));
        tableLayout.addView(tableRow);

        tableLayout = (TableLayout) findViewById(R.id.volume_datatable_table);
        for (int i = 0; i < Globals.records.size(); i++) {            // Rows of the data for the table
            cRec = Globals.records.get(i);
            tableRow = new TableRow(context);
            tableRow.setLayoutParams(lp);
            tableRow.setGravity(Gravity.CENTER);
            tableRow.setBackgroundColor(Color.WHITE);
            // The two trailing spaces pad the right-aligned number, and the click handler trims
            // them off before parsing.
            tableRow.addView(make_table_data_cell(cRec.PointNumberString() + "  ", columnWidthsInPercent[0], Gravity.RIGHT, false));
            tableRow.addView(make_table_data_cell(Utilities.FormatNum(cRec.X, 2), columnWidthsInPercent[1], Gravity.RIGHT, false));
            tableRow.addView(make_table_data_cell(Utilities.FormatNum(cRec.Y, 2), columnWidthsInPercent[2], Gravity.RIGHT, false));
            // Only the Z cell gets a click listener, so a row is picked by tapping its Z value.
            tableRow.addView(make_table_data_cell(Utilities.FormatNum(cRec.Z, 2), columnWidthsInPercent[3], Gravity.RIGHT, true));
            tableRow.addView(make_table_data_cell(" " + cRec.Note, columnWidthsInPercent[4], Gravity.LEFT, false));

            tableLayout.addView(tableRow);
        }

        Globals.VolumeDataTableActive = true;
        // 0 means no row has been chosen yet, and set_volume_above ignores the button until a Z
        // cell changes it.
        Globals.PDRecIdx = 0;
    }  // end of onCreate

    /**
     * Each call creates a new 20-sp cell; recyclableTextView only holds the latest one built and
     * is not reused.
     */
    private TextView make_table_header_cell(String cap, int wid, int g) {
        recyclableTextView = new TextView(context);
        recyclableTextView.setGravity(g);
        recyclableTextView.setPadding(3, 0, 6, 0);
        recyclableTextView.setText(cap);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(20);
        recyclableTextView.setWidth((wid * screenWidth) / 100);
        return recyclableTextView;
    }

    /**
     * Same as the header cell but with 12-sp text, plus an optional row-selection listener.
     */
    private TextView make_table_data_cell(String cap, int wid, int g, Boolean setClickListener) {
        recyclableTextView = new TextView(context);
        recyclableTextView.setGravity(g);
        recyclableTextView.setPadding(3, 0, 6, 0);
        recyclableTextView.setText(cap);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(12);
        recyclableTextView.setWidth((wid * screenWidth) / 100);
        if (setClickListener.booleanValue()) {
            recyclableTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The previous row goes back to white before the new row is highlighted, so
                    // only one row is grey at a time.
                    if (lastClickedTextView != null) (((TableRow) lastClickedTextView.getParent())).setBackgroundColor(Color.WHITE);
                    lastClickedTextView = (TextView) v;
                    TableRow tr = (TableRow) v.getParent();
                    tr.setBackgroundColor(Color.LTGRAY);
                    // The point number is taken from the row's first cell, so text "12  " trims to
                    // 12.
                    Globals.PDRecIdx = Integer.parseInt(((TextView) tr.getChildAt(0)).getText().toString().trim());
                    dblZabove = Double.parseDouble(lastClickedTextView.getText().toString());
                    zoomMapView.invalidate();
                }
            });
        }
        return recyclableTextView;
    }

    public void set_volume_above(View v) {
        // Does nothing until a Z cell has been tapped, because onCreate set PDRecIdx to 0.
        if (Globals.PDRecIdx == 0) return;
        Globals.cFile.dblVolumeAbove = dblZabove;
        Globals.cFile.bVolumeAbove = true;
        close_data_table(v);
    }

    public void close_data_table(View v) {
        // Clears the flag that onCreate set before going back to the setup screen.
        Globals.VolumeDataTableActive = false;
        Intent intent = new Intent(this, ActivityVolumeSetup.class);
        // With CLEAR_TOP, activities above an existing ActivityVolumeSetup in the task are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
