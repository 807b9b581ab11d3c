package com.syvara.mapsmart.Objects;

import java.util.ArrayList;

// This class holds the list of SurveyTypeDescriptions
public class SurveyTypeDescriptionCollection extends ArrayList<SurveyTypeDescription>
{
    /**
     * Index into this list of the entry to preselect; starts at 0, which points at nothing when
     * the list is empty.
     */
    public int iDefaultIndex;

    public SurveyTypeDescriptionCollection()
    {
        iDefaultIndex = 0;
    }
}
