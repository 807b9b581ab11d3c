package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvara.mapsmart.R;

import java.util.ArrayList;

/**
 * Shows each provider's Name in both the closed spinner view and its drop-down list.
 */
public class GPSproviderListAdapter extends ArrayAdapter<GPSprovider> {

    /**
     * A resource id of 0 is passed because both views are inflated here and not by the base class.
     */
    public GPSproviderListAdapter(Context context, ArrayList<GPSprovider> providers) {
        super(context, 0, providers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        GPSprovider provider = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gps_provider_list_item, parent, false);
        }
        // Lookup view for data population
        TextView tvName = (TextView) convertView.findViewById(R.id.lbl_provider_name);
        // Populate the data into the template view using the data object
        tvName.setText(provider.Name);
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Same layout as getView, so the drop-down rows look the same as the selected item.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        GPSprovider provider = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gps_provider_list_item, parent, false);
        }
        // Lookup view for data population
        TextView tvName = (TextView) convertView.findViewById(R.id.lbl_provider_name);
        // Populate the data into the template view using the data object
        tvName.setText(provider.Name);
        // Return the completed view to render on screen
        return convertView;
    }
}
