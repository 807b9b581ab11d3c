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
 * Adapter for a survey type spinner; both the closed view and the drop-down rows show
 * LocalizedName only.
 */
public class SurveyTypeListAdapter extends ArrayAdapter<SurveyTypeDescription>
{
    public SurveyTypeListAdapter(Context context, ArrayList<SurveyTypeDescription> myList )
    {
        // Resource id 0 is unused because both view methods inflate survey_type_list_item
        // themselves.
        super(context,0,myList);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        SurveyTypeDescription aSurveyTypeDescription = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_type_list_item, parent, false);
        }

        // Lookup view for data population
        TextView lblSurveyName = (TextView) convertView.findViewById(R.id.lblSurveyTypeName);

        // Populate the data into the template view using the data object
        lblSurveyName.setText(aSurveyTypeDescription.LocalizedName);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Overridden so drop-down rows use the same layout and localized text as the selected view
     * instead of the ArrayAdapter default.
     */
    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        SurveyTypeDescription aSurveyTypeDescription = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_type_list_item, parent, false);
        }

        // Lookup view for data population
        TextView lblSurveyName = (TextView) convertView.findViewById(R.id.lblSurveyTypeName);

        // Populate the data into the template view using the data object
        lblSurveyName.setText(aSurveyTypeDescription.LocalizedName);

        // Return the completed view to render on screen
        return convertView;
    }
}
