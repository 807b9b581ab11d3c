package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

import java.util.ArrayList;

/**
 * Adapter for the survey file list; each row is inflated from survey_file_list_item and filled
 * from one SurveyFileListEntry.
 */
public class SurveyFileListAdapter extends ArrayAdapter<SurveyFileListEntry>
{
    public SurveyFileListAdapter(Context context, ArrayList<SurveyFileListEntry> myList )
    {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context,0,myList);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        SurveyFileListEntry aSurvey = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_file_list_item, parent, false);
        }
        // Lookup view for data population
        TextView lblSurveyName = (TextView) convertView.findViewById(R.id.lblSurveyName);
        TextView lblSurveyType = (TextView) convertView.findViewById(R.id.lblSurveyType);
        TextView lblGPS = (TextView) convertView.findViewById(R.id.lblGPS);
        TextView lblLasereName = (TextView) convertView.findViewById(R.id.lblLaserName);
        TextView lblNumberOfPoints = (TextView) convertView.findViewById(R.id.lblNumberOfPoints);

        // Populate the data into the template view using the data object
        lblSurveyName.setText(aSurvey.SurveyName);
        lblSurveyType.setText(aSurvey.SurveyMethod);
        lblGPS.setText(aSurvey.Detail);
        lblLasereName.setText(aSurvey.LaserModel);


        // The points label is built as count, space, localized word, so 12 points shows as "12 "
        // plus TXT_POINTS; it reads the string from Globals.context rather than the adapter
        // context.
        lblNumberOfPoints.setText(Integer.toString(aSurvey.Points)+ " " +  Globals.context.getString(R.string.TXT_POINTS));

        // Return the completed view to render on screen
        return convertView;
    }
}
