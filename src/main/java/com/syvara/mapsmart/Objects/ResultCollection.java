/*
 * Turns a list of Result entries into one string and back, joining each entry's Caption|Value text
 * with the literal separator \R\.
 */
package com.syvara.mapsmart.Objects;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ResultCollection  extends ArrayList<Result> {

    private String SEPCHAR = "\\R\\";

    public String getStringForm()
    {
        String result = "";
        if (this.size() > 0)
        {
            for (int i = 0;i < this.size(); i++)
            {
                result = result + this.get(i).getStringForm();
                // i is always below size() here, so every entry, the last one included, is
                // followed by the separator: two entries give "A|1\R\B|2\R\".
                if (i<this.size()) result = result + SEPCHAR;
            }
        }
        return result;
    }

    public void setStringForm(String value)
    {
        this.clear();
        // Null or empty text leaves the list empty.
        if (TextUtils.isEmpty(value)) return;
        String xvalue = value;

        if (xvalue.startsWith("Results:")) xvalue = xvalue.substring(8);

        // split drops trailing empty strings, so the separator after the last entry adds no empty
        // Result.
        String[] parts = xvalue.split(Pattern.quote(SEPCHAR));
        for (int i = 0; i < parts.length; i++)
        {
            Result result = new Result();
            result.setStringForm(parts[i]);
            this.add(result);
        }
    }
}
