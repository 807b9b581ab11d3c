/*
 * Shows ReportTypeListEntry items in an adapter view, one report_type_item row per entry with its
 * name and type, built the same way for the normal view and for drop-down rows.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvara.mapsmart.R;

import java.util.ArrayList;

public class ReportTypeListAdapter extends ArrayAdapter<ReportTypeListEntry> {

	public ReportTypeListAdapter(Context context, ArrayList<ReportTypeListEntry> entries) {
		// Passes 0 as the layout because both overridden view methods inflate report_type_item
		// themselves.
		super(context, 0, entries);
	}

	@Override
	public View getView(int pos, View cView, ViewGroup parent) {
		
		ReportTypeListEntry reportEntry = getItem(pos);
		// A recycled row is reused when given; a new row is inflated only when cView is null.
		if (cView == null) {
			cView = LayoutInflater.from(getContext()).inflate(R.layout.report_type_item, parent, false);
		}
		
		TextView lblReportTypeName = (TextView) cView.findViewById(R.id.lblReportTypeName);
		TextView lblReportType = (TextView) cView.findViewById(R.id.lblReportType);
		
		lblReportTypeName.setText(reportEntry.ReportTypeName);
		lblReportType.setText(reportEntry.ReportType.toString());
		
		return cView;
	}
	
	@Override
	public View getDropDownView(int pos, View cView, ViewGroup parent) {
		
		// Builds the drop-down row exactly as getView builds the closed view.
		ReportTypeListEntry reportEntry = getItem(pos);
		if (cView == null) {
			cView = LayoutInflater.from(getContext()).inflate(R.layout.report_type_item, parent, false);
		}
		
		TextView lblReportTypeName = (TextView) cView.findViewById(R.id.lblReportTypeName);
		TextView lblReportType = (TextView) cView.findViewById(R.id.lblReportType);
		
		lblReportTypeName.setText(reportEntry.ReportTypeName);
		lblReportType.setText(reportEntry.ReportType.toString());
		
		return cView;
		
	}
}
