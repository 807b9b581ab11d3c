/*
 * Holds a category name with its subcategory names and stores them as one |-separated line, with
 * the name first.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Category {

    public String name;
    public List<String> subcategories;
    /**
     * This static field is read once when the class is first used, so Globals.context must be set
     * by then; the localized none text fills empty slots.
     */
    private static String sNone = Globals.context.getString(R.string.OPT_NONE);
    private String SEPCHAR = "|";

    public Category() {
        name = sNone;
        subcategories = new ArrayList<String>();
        subcategories.add(sNone);
    }

    public void removeSubCategory(String subcat) {
        for (int i = 0; i < subcategories.size(); i++) {
            if (subcategories.get(i).equals(subcat)) {
                subcategories.remove(i);
                break;
            }
        }

    }

    public String getStringForm() {

        String StrgReturn;

        // An empty subcategory list is written with one none entry, so Trees with no subcategories
        // gives Trees| followed by the none text.
        if (subcategories.size() > 0) {
            StrgReturn = name;
        } else {
            StrgReturn = name + SEPCHAR + sNone;
        }

        for(String subcategory : subcategories){
            StrgReturn = StrgReturn + SEPCHAR + subcategory;
        }

        return StrgReturn;
    }

    public void setStringForm(String inputString) {

        // Pattern.quote is needed because a bare | means alternation in a regex; a line with only
        // a name gets a single none subcategory.
        String[] E = inputString.split(Pattern.quote(SEPCHAR));
        name = E[0];
        subcategories = new ArrayList<String>();
        if (E.length > 1) {
            for (int i = 1; i < E.length; i++) {
                subcategories.add(E[i]);
            }

        } else {
            subcategories.add(sNone);
        }

    }

}
