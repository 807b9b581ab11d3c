package com.syvara.mapsmart.Objects;

import java.util.ArrayList;

public class LaserDescriptionCollection extends ArrayList<LaserDescription> {

    /**
     * Looks up by exact, case-sensitive English name. When nothing matches it returns the fixed
     * English text "Unknown Laser", not a localized string.
     */
    public String getLocalizedName(String vEnglishName) {
        if (this.size() > 0) {
            for (LaserDescription l : this) {
                if (l.EnglishName.equals(vEnglishName)) {
                    return l.LocalizedName;  // Laser with the requested English name found, return its localized name
                }
            }
        }
        return "Unknown Laser";
    }

}
