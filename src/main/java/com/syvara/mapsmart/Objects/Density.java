/*
 * Holds a named density value with its output units and stores them as one |-separated line, in
 * the field order listed below.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.regex.Pattern;

public class Density {

    public String Name;
    public Double Density;
    public String OutputUnits;
    private String SEPCHAR="|";

    public Density() {
        Name = "";
        Density = 0.0;
        OutputUnits = "";
    }


    //  0. Name
    //  1. Density
    //  2. OutputUnits

    public String getStringForm() {
        return Name + SEPCHAR + Utilities.toUSAn(Density) + SEPCHAR + OutputUnits;
    }

    /**
     * The density field is parsed with Utilities.fromUSA, while getStringForm writes it with
     * Utilities.toUSAn.
     */
    public void setStringForm(String Strg) {
        String[] E = Strg.split(Pattern.quote(SEPCHAR));
        Name = E[0];
        Density = Utilities.fromUSA(E[1]);
        OutputUnits = E[2];
    }

}
