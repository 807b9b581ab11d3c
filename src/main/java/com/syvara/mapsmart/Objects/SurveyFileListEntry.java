package com.syvara.mapsmart.Objects;

// The information that goes into the list of Survey Files
public class SurveyFileListEntry
{
    public String SurveyName;       // The name of the file
    public String SurveyMethod;     // The survey method of the file
    public String Detail;           // The description of the file
    public String LaserModel;       // The name and model of the laser used for this file
    public int Points;              // The number of points in this file

    /**
     * All strings start empty and Points at zero, so a fresh entry can be bound by the adapter
     * without null text.
     */
    public SurveyFileListEntry()
    {
        Detail = "";
        LaserModel = "";
        Points = 0;
        SurveyMethod = "";
        SurveyName = "";
    }
}
