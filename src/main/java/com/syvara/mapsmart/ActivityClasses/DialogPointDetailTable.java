/*
 * Shows every record in Globals.records as a read-only grid of point number, X, Y, Z and note.
 * onCreateView inflates the layout and reads the screen width in pixels. onResume then calls
 * RefreshTable, which clears and refills a one-row header table and a data table with one row per
 * record. Both cell helpers size each column as a percentage of that width, so RefreshTable
 * depends on onCreateView having run first.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogPointDetailTable extends Fragment {
    FragmentActivity listener;
    private Context context;
    private View view;

    /**
     * Every cell width is derived from this value, so it is zero until onCreateView has run.
     */
    private int screenWidth;

    /**
     * Holds the most recently built cell; each helper call replaces it with a new TextView, so no
     * view is shared between cells.
     */
    private TextView recyclableTextView;
    /**
     * Record being written into the current row; after the loop it refers to the last record, or
     * keeps its previous value when the list is empty.
     */
    private Record cRec;


    public Intent getSupportParentActivityIntent() {
        return Utilities.getReturnIntent(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity.getApplicationContext();
        listener = (FragmentActivity) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        view = inflater.inflate(R.layout.dialog_pd_table, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshTable();

    }

    /**
     * Both tables are emptied before they are filled, so running this on every resume never
     * duplicates rows; an empty record list leaves only the header.
     */
    public void RefreshTable() {
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // The five percentages add up to 96, leaving 4% of the screen width unassigned.
        int[] colWidth = new int[]{10, 20, 20, 20, 26};//column widths as percentages of the screen width

        TableRow row;

        row = new TableRow(context);
        TableLayout table = (TableLayout) view.findViewById(R.id.table_header);
        table.removeAllViews();

        row.setLayoutParams(rowParams);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.LTGRAY);
        row.addView(makeTableHeaderCell(getString(R.string.TXT_PTNUM), colWidth[0], Gravity.CENTER));
        row.addView(makeTableHeaderCell(getString(R.string.TXT_X), colWidth[1], Gravity.CENTER));
        row.addView(makeTableHeaderCell(getString(R.string.TXT_Y), colWidth[2], Gravity.CENTER));
        row.addView(makeTableHeaderCell(getString(R.string.TXT_Z), colWidth[3], Gravity.CENTER));
        row.addView(makeTableHeaderCell(getString(R.string.TXT_NOTE), colWidth[4], Gravity.CENTER));
        table.addView(row);

        int xyzCurrent = 0;

        table = (TableLayout) view.findViewById(R.id.pd_xyz_table);
        table.removeAllViews();
        // One row per record, in list order; X, Y and Z pass through Utilities.FormatNum with 2 as
        // its second argument.
        for (xyzCurrent = 0; xyzCurrent < Globals.records.size(); xyzCurrent++) {
            cRec = Globals.records.get(xyzCurrent);
            row = new TableRow(context);
            row.setLayoutParams(rowParams);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(Color.WHITE);
            // The right-aligned point number gets two trailing spaces to keep its text off the X
            // column's edge; the left-aligned note gets one leading space for the same reason.
            row.addView(makeTableDataCell(cRec.PointNumberString() + "  ", colWidth[0], Gravity.RIGHT));
            row.addView(makeTableDataCell(Utilities.FormatNum(cRec.X, 2), colWidth[1], Gravity.RIGHT));
            row.addView(makeTableDataCell(Utilities.FormatNum(cRec.Y, 2), colWidth[2], Gravity.RIGHT));
            row.addView(makeTableDataCell(Utilities.FormatNum(cRec.Z, 2), colWidth[3], Gravity.RIGHT));
            row.addView(makeTableDataCell(" " + cRec.Note, colWidth[4], Gravity.LEFT));
            table.addView(row);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //*****************************************************************************
//*****************************************************************************
//Table Row Builder
//*****************************************************************************
//*****************************************************************************
    private TextView makeTableHeaderCell(String value, int percentWidth, int align) {
        // Header cells use text size 20; the data helper below is identical apart from size 12.
        recyclableTextView = new TextView(context);
        recyclableTextView.setGravity(align);
        recyclableTextView.setPadding(3, 0, 6, 0);
        recyclableTextView.setText(value);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(20);
        // Multiplying before dividing keeps integer precision: on a 1080-pixel screen, 26 gives 26
        // * 1080 / 100 = 280 pixels, while 26 / 100 * 1080 would be 0.
        recyclableTextView.setWidth(percentWidth * screenWidth / 100);
        return recyclableTextView;
    }

    private TextView makeTableDataCell(String value, int percentWidth, int align) {
        recyclableTextView = new TextView(context);
        recyclableTextView.setGravity(align);
        recyclableTextView.setPadding(3, 0, 6, 0);
        recyclableTextView.setText(value);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(12);
        recyclableTextView.setWidth(percentWidth * screenWidth / 100);
        return recyclableTextView;
    }
//*****************************************************************************
//*****************************************************************************
//End Table Row Builder
//*****************************************************************************
//*****************************************************************************

}
