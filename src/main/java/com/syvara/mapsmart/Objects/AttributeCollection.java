/*
 * Holds an ordered list of attributes and stores the whole list as one line, with each attribute's
 * string form joined by the \AC\ separator.
 */
package com.syvara.mapsmart.Objects;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AttributeCollection extends ArrayList<Attribute> {

    private final String PLACEHOLDER = "~";
    private final String SEPCHAR = "\\AC\\";

    public void Insert(int index, Attribute Obj) {
        this.add(index, Obj);
    }

    public void Remove(int Index) {
        this.remove(Index);
    }

    public String getStringForm() {
        String Strg = "";
        if (this.size() > 0) {
            for (int i = 0; i < this.size(); i++) {
                Strg += this.get(i).getStringForm();
                if (i < (this.size() - 1)) {
                    Strg += SEPCHAR;
                }
            }
        } else {
            // An empty list is written as ~ so the saved text is never empty; setStringForm turns
            // ~ or empty text back into an empty list.
            Strg = PLACEHOLDER;
        }
        return Strg;
    }

    public void setStringForm(String Strg) {
        this.clear();
        if (TextUtils.isEmpty(Strg) || Strg.equals(PLACEHOLDER)) {
            return;
        }
        // If any piece is not a valid attribute line, Attribute.setStringForm throws and the list
        // keeps only the attributes added before it.
        String[] E = Strg.split(Pattern.quote(SEPCHAR));
        for (int i = 0; i < E.length; i++) {
            Attribute A = new Attribute();
            A.setStringForm(E[i]);
            this.add(A);
        }
    }

}
