/*
 * Holds one captioned value and turns it into a single Caption|Value string and back.
 */
package com.syvara.mapsmart.Objects;

import java.util.regex.Pattern;

public class Result {

    private String SEPCHAR = "|";

    public enum ResultTypeCode {
        AreaAllPoints,
        AreaSideShots,
        AreaTraverse,
        ClosureClosed,
        ClosureOpen,
        Volume
    }

    public Result ()
    {
    }

    public Result(ResultTypeCode rtc) {
        switch (rtc) {
            case Volume:
                break;

        }
    }

    public String Caption = "";

    public String Value = "";

    public String getStringForm()
    {
        String result = Caption + SEPCHAR + Value;

        return result;
    }

    public void setStringForm(String value)
    {
        // The -1 limit keeps trailing empty fields, so "Area|" gives an empty Value; text with no
        // "|" has no parts[1] and throws ArrayIndexOutOfBoundsException.
        String[] parts = value.split(Pattern.quote(SEPCHAR), -1);
        Caption = parts[0];
        Value = parts[1];
    }
}
