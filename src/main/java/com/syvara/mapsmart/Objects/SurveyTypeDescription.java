package com.syvara.mapsmart.Objects;

// Pairs a survey method with its name in English and its name in the language the user selects
public class SurveyTypeDescription
{
    public SurveyFile.SurveyMethodType SurveyMethod;
    public String LocalizedName;         // This is the description in the local language
    public String EnglishName;        // This is the description in English

    /**
     * Defaults to stUndefined with "Unknown" names so an unset description still has something to
     * display.
     */
    public SurveyTypeDescription()
    {
        SurveyMethod = SurveyFile.SurveyMethodType.stUndefined;
        LocalizedName = "Unknown";
        EnglishName = "Unknown";
    }

    /**
     * Note the argument order: English name comes before the localized name.
     */
    public SurveyTypeDescription(SurveyFile.SurveyMethodType mySurveyType, String myEnglishName, String myLocalizedName)
    {
        SurveyMethod = mySurveyType;
        EnglishName = myEnglishName;
        LocalizedName = myLocalizedName;
    }
}
