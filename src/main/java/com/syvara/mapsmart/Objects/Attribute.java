/*
 * Stores one named value as text with a type tag and a note. Each typed getter throws if the tag
 * differs, and each setter writes the text and retags it. getStringForm and setStringForm convert
 * the attribute to and from one delimited line, which AttributeCollection joins into a longer
 * line.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.Date;
import java.util.regex.Pattern;

public class Attribute {

    public enum AttributeTypeCode {atBoolean, atDate, atDouble, atString}

    public String Name;
    public AttributeTypeCode AttributeType;
    private String mValue;
    public String Note;
    /**
     * The literal is the three characters \A\, which differs from the \AC\ separator
     * AttributeCollection puts between attributes.
     */
    private final String SEPCHAR = "\\A\\";

    public Attribute() {
    }

    public Attribute(String iName, AttributeTypeCode attributeTypeCode, String iValue, String iNote) {
        Name = iName;
        AttributeType = attributeTypeCode;
        mValue = iValue;
        Note = iNote;
    }

    public Boolean getBooleanValue() {
        Boolean iRet = false;
        if (AttributeType != AttributeTypeCode.atBoolean) {
            throw new IllegalArgumentException("Attribute is not Boolean");
        }
        try {
            iRet = Boolean.parseBoolean(mValue);
        } catch (Exception e) {
        }
        return iRet;
    }

    public void setBooleanValue(Boolean x) {
        mValue = Boolean.toString(x);
        AttributeType = AttributeTypeCode.atBoolean;
    }

    public Date getDateValue() {
        Date iRet;
        if (AttributeType != AttributeTypeCode.atDate) {
            throw new IllegalArgumentException("Attribute is not Date");
        }
        // Dates are kept as epoch milliseconds written as a decimal long, the form setDateValue
        // writes; any other text makes parseLong throw.
        iRet = new Date(Long.parseLong(mValue));
        return iRet;
    }

    public void setDateValue(Date x) {
        mValue = Long.toString(x.getTime());
        AttributeType = AttributeTypeCode.atDate;
    }

    public Double getDoubleValue() {
        Double Ret = Double.NaN;
        if (AttributeType != AttributeTypeCode.atDouble) {
            throw new IllegalArgumentException("Attribute is not Double");
        }
        try {
            // If Utilities.fromUSA throws, the caller gets the NaN default instead of an
            // exception.
            Ret = Utilities.fromUSA(mValue);
        } catch (Exception e) {
        }
        return Ret;
    }

    public void setDoubleValue(Double x) {
        mValue = Utilities.toUSAg(x);
        AttributeType = AttributeTypeCode.atDouble;
    }

    public String getStringValue() {
        if (AttributeType != AttributeTypeCode.atString) {
            throw new IllegalArgumentException("Attribute is not String");
        }
        return mValue;
    }

    public void setStringValue(String x) {
        mValue = x;
        AttributeType = AttributeTypeCode.atString;
    }

    public void setStringForm(String inputStr) {
        try {
            // The -1 limit keeps trailing empty fields, so an empty Note still gives four pieces.
            // Fewer than three pieces, or a type name that is not an enum constant, becomes
            // IllegalArgumentException.
            String[] E = inputStr.split(Pattern.quote(SEPCHAR), -1);
            Name = E[0];
            AttributeType = AttributeTypeCode.valueOf(E[1]);
            mValue = E[2];
            Note = (E.length > 3) ? E[3] : "";
        } catch (Exception D) {
            throw new IllegalArgumentException("Invalid Attribute StringForm");
        }
    }

    public String getStringForm() {
        // Name Depth, type atDouble, value 1.5 and note m give Depth\A\atDouble\A\1.5\A\m, which
        // setStringForm reads back.
        return Name + SEPCHAR + AttributeType.toString() + SEPCHAR + mValue + SEPCHAR + Note;
    }

    public String getGPXentry() {
        return " " + Name + ": " + mValue + " " + Note + "  ";
    }

    public String getAttributeReportCSVstring() {
        return "," + Name + "," + Utilities.StripTrailingZeros(mValue) + "," + Note;
    }

    public String getAttributeReportTXTstring(int ind) {
        return Utilities.padLeft("", ind) + Name + ": " + Utilities.StripTrailingZeros(mValue) + " " + Note;
    }

}
