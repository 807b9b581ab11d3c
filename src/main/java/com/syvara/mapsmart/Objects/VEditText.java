/*
 * Validates and converts the text of an EditText according to a validation type read from the
 * layout's VEditText attributes; numeric types get a numeric input type and a DecimalKeyListener.
 * The one NumberFormat, in the default locale, both formats values for display and parses them
 * back, so separators and grouping follow the device locale. isValid, getValueAsDouble and
 * getValueAsInt all call isValidDouble, which re-parses the current text and overwrites dblValue
 * as a side effect. Failures are reported through setError on the field itself.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.DecimalKeyListener;
import com.syvara.mapsmart.SupportClasses.Trig;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class VEditText extends EditText
{
    private Context mContext;
    /**
     * Stays 0, the filename check, when the one-argument constructor is used, since that
     * constructor never assigns it; the other two read it from the first entry of
     * R.styleable.VEditText and also use 0 when the attribute is absent.
     */
    private int mValidationType;
    private NumberFormat formatter;

    private DecimalKeyListener myDecimalKeyListener;

    /**
     * Holds the last parsed or set number; it starts as NaN, and each call to isValidDouble
     * replaces it, or sets it to 0 when parsing fails.
     */
    private Double dblValue = Double.NaN;

    // Characters that are not allowed in a file name
    private static String[]  ReservedChars = { "|","\\","&", " ", "?", "*", "<",
            "\"", ">", "/", ":", ",", ".", "=", "[" ,"]" };

    /*** Create a new ValueEditText box  ***/
    public VEditText(Context context)
    {

        super(context);
        setSelectAllOnFocus(true);
        mContext = context;
        // With one to three fraction digits in an English locale, 2 shows as "2.0" and 1.23456 as
        // "1.235", which is what the user sees and what is parsed back later.
        formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(3);
        formatter.setMinimumFractionDigits(1);
    }

    public VEditText(Context context, AttributeSet attrs)
    {
        super (context, attrs);
        setSelectAllOnFocus(true);
        mContext = context;

        formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(3);
        formatter.setMinimumFractionDigits(1);

        // The TypedArray is recycled in the finally block, so it is returned even if reading the
        // attribute throws.
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.VEditText, 0, 0);
        try
        {
            // Read the validation type
            mValidationType = a.getInteger (0, 0);

            // Only types 0, 1 and 12 keep the default text input; every other value, including
            // ones with no case in isValid, is treated as a decimal field.
            switch (mValidationType)
            {
                case 0: // Filename, do nothing
                    break;
                case 1: // No Data Validation necessary, do nothing
                    break;
                case 12:  // E-Mail address
                    break;
                default:  // Assume decimal value.
                    setInputType(InputType.TYPE_CLASS_NUMBER);
                    myDecimalKeyListener  = new DecimalKeyListener();
                    setKeyListener(myDecimalKeyListener);
                    break;
            }

        }
        finally
        {
            a.recycle();
        }
    }

    public VEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
        mContext = context;
        // Unlike the other constructors, no fraction digits are set here, so the NumberFormat
        // defaults apply and 2.0 is shown as "2" rather than "2.0".
        formatter = NumberFormat.getInstance();
        setSelectAllOnFocus(true);

        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.VEditText, 0, 0);
        try
        {
            // Read the validation type
            mValidationType = a.getInteger (0, 0);

            switch (mValidationType)
            {
                case 0: // Filename, do nothing
                    break;
                case 1: // No Data Validation necessary, do nothing
                    break;
                case 12:  // E-Mail address
                    break;
                default:  // Assume decimal value.
                    setInputType(InputType.TYPE_CLASS_NUMBER);
                    myDecimalKeyListener  = new DecimalKeyListener();
                    setKeyListener(myDecimalKeyListener);
                    break;
            }

        }
        finally
        {
            a.recycle();
        }
    }

    /*** Get the value as a double */
    public Double getValueAsDouble()
    {
        // The text is re-parsed instead of returning the stored value, so after
        // setValueAsDouble(1.23456) on a default-format field this returns 1.235, the rounded
        // displayed value; unparseable text gives NaN and shows an error.
        if (this.isValidDouble()==false) return Double.NaN;
        return dblValue;
    }

    /*** Set the value as a double */
    public void setValueAsDouble (Double theValue)
    {
        dblValue = theValue;

        // Types 14 to 16 show the full Double.toString digits, with the locale decimal separator,
        // instead of the rounded locale format.
        if (mValidationType >=14 && mValidationType <=16)
            {
                // For example, 1.5 appears as "1,5" in a locale whose decimal separator is a
                // comma, so the formatter can still parse it back.
                setText(Double.toString(theValue).replace('.',
                        DecimalFormatSymbols.getInstance().getDecimalSeparator()));
            }
       else
            {
                // Grouping separators may be added, for example 1234.5 becomes "1,234.5" in an
                // English locale, and parsing accepts them.
                setText(formatter.format(theValue)); // Add a decimal place to any entry.
            }
        setError(null);  // Clear any potential error messages
    }

    /*** Get the value as an int */
    public int getValueAsInt()
    {
        // Invalid text returns 0, which the caller cannot tell apart from a real 0; valid values
        // are truncated toward zero, so "2.9" gives 2 and "-2.9" gives -2.
        if (this.isValidDouble()==false) return 0;
        return dblValue.intValue();
    }


    /*** Is the current value Valid  ***/
    public Boolean isValid()
    {

        // Blank or whitespace-only text fails every type except 1 and 12, which are the only types
        // allowed to be empty.
        if (this.getText().toString().trim().length()==0 && mValidationType !=1 && mValidationType !=12)
                    {
                        this.setError(mContext.getString(R.string.ERR_VALUENEEDED));
                        return false;
                    }
        else
            {
                switch (mValidationType)
                {
                    case 0: // Filename

                        // The file name must not be empty
                        if (getText().toString().trim().length() == 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDFILENAME));
                            return false;
                        }

                        String fileName = getText().toString();
                        // If the file system cannot resolve the name to a canonical path, an
                        // IOException is thrown and caught below, which rejects the name.
                        File temp = new File(fileName);
                        try
                        {
                            String canonicalName = temp.getCanonicalPath();

                            // Because "." and "/" are reserved, "site1" passes while "site1.csv"
                            // or "a/b" fails, so the name must be a bare name with no extension or
                            // folder.
                            for (String item: ReservedChars)
                            { // File name should not contain any Reserved characters
                                if(fileName.contains(item))
                                {
                                    setError(mContext.getString(R.string.ERR_INVALIDFILENAME));
                                    return false;
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDFILENAME));
                            return false;
                        }
                        return true;

                    case 1: // No validation
                        return true;
                    case 2: // Any number
                        // isValidDouble has already set its own error when it fails, so numeric
                        // cases return false without setting another one.
                        if (!isValidDouble()) return false;
                        return true;

                    case 3: // Number less than zero (i.e. negative number)
                        if (!isValidDouble()) return false;

                        if (dblValue >= 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_MUSTBELESSTHANZERO));
                            return false;
                        }
                        return true;

                    case 4: // Number greater than zero (positive number)
                        if (!isValidDouble()) return false;
                        if (dblValue <= 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_MUSTBEGREATERTHANZERO));
                            return false;
                        }
                        return true;

                    case 5: // Number greater than or equal to zero (positive number)
                        if (!isValidDouble()) return false;
                        if (dblValue < 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_MUSTBEGREATERTHANOREQUALTOZERO));
                            return false;
                        }
                        return true;

                    case 6: // Azimuth (ranges from 0 to 360)
                        if (!isValidDouble()) return false;
                        // Both bounds are inclusive here: 0 and the value of Trig.Get360() pass.
                        // The inclination bounds below are exclusive.
                        if ((dblValue < 0)||(dblValue > Trig.Get360()))
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDAZIMUTH));
                            return false;
                        }
                        return true;

                    case 7: // Inclination (between -90 and 90)
                        if (!isValidDouble()) return false;
                        // A value exactly equal to Trig.GetMinus90() or Trig.Get90() is rejected.
                        if (( dblValue <= Trig.GetMinus90() )||(dblValue >= Trig.Get90()))
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDINCLINATION));
                            return false;
                        }
                        return true;

                    case 8: // Positive Decimal Value (i.e > 0)
                        if (!isValidDouble()) return false;
                        if (dblValue <= 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_MUSTBEGREATERTHANZERO));
                            return false;
                        }
                        return true;
                    case 9: // Driller Accuracy
                        if (!isValidDouble()) return false;
                        if (dblValue <= 0)
                        {
                            this.setError(mContext.getString(R.string.ERR_MUSTBEGREATERTHANZERO));
                            return false;
                        }
                        return true;
                    case 10: // Calibration Length
                        if (!isValidDouble()) return false;
                        return true;
                    case 11: // Number of points needed to create slope/aspect
                        if (!isValidDouble()) return false;
                         // The non-short-circuit | evaluates both tests; Math.round returns a long
                         // compared against the double, so 2.0 passes, 2.5 fails because it rounds
                         // to 3, and 0 fails the first test.
                         if (dblValue < 1 | dblValue!=Math.round(dblValue)) // We want a positive integer
                         {
                            this.setError(mContext.getString(R.string.ERR_MUSTBEPOSITIVEINTEGER));
                            return false;
                         }
                         return true;
                    case 12:  // E-Mail addresses, separated by ';'
                        String charValue = getText().toString().trim();
                        Boolean bIsValid = true;
                        if (charValue.length() == 0) return true;
                        for (String address :charValue.split(";"))
                            {
                                if (Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches()) continue;
                                this.setError(mContext.getString(R.string.ERR_INVALIDEMAILADDRESS));
                                bIsValid = false;
                            }
                        return bIsValid;
                    case 13: // Point number
                        if (!isValidDouble()) return false;

                        if (dblValue<1 | dblValue!=Math.round(dblValue)) // We want a positive integer
                                                         {
                                                            this.setError(mContext.getString(R.string.ERR_MUSTBEPOSITIVEINTEGER));
                                                            return false;
                                                         }

                        int myDatum = dblValue.intValue();
                        // The check depends on the shared Globals.cFile, so the same text can be
                        // valid or invalid depending on which file is open.
                        if (Globals.cFile == null) // Point numbers are not valid if there is no file
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDPOINTNUMBER));
                            return false;

                        }

                        // See if the point number is valid in the current file
                        if (Globals.cFile.isValidPointNumber ( myDatum)==false)
                                 {
                                    this.setError(mContext.getString(R.string.ERR_INVALIDPOINTNUMBER));
                                    return false;
                                 }
                        return true;

                    case 14: // Any number
                        // Validates the same way as type 2; it differs only in how
                        // setValueAsDouble shows the value.
                        return isValidDouble();

                    case 15: // Any inclination (can range from -90 to 90)
                        if (!isValidDouble()) return false;
                        if (( dblValue <= Trig.GetMinus90() )||(dblValue >= Trig.Get90()))
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDINCLINATION));
                            return false;
                        }
                        return true;

                    case 16: // Any azimuth (can range from -180 to 180)
                        if (!isValidDouble()) return false;
                        // Both bounds, from Trig.GetMinus180() and Trig.Get180(), are exclusive.
                        if (( dblValue <= Trig.GetMinus180() )||(dblValue >= Trig.Get180()))
                        {
                            this.setError(mContext.getString(R.string.ERR_INVALIDINCLINATION));
                            return false;
                        }
                        return true;


                    default:
                        // Types with no case here fail without setting an error, so the field
                        // shows no message.
                        return false;
                }
            }

    }


    //---ensures a valid double is in the text box---//
    private Boolean isValidDouble()
    {
        // Check if the number is numeric
        if (!isNumeric(this.getText().toString()))
        {
            setError(mContext.getString(R.string.ERR_INVALIDNUMBER));
            return false;
        }

        // And return the double
        try
        {
            // isNumeric has already confirmed that the whole text parses, so this updates
            // dblValue, which the isValid cases then read.
            dblValue = formatter.parse(this.getText().toString()).doubleValue();
        }
        catch (Exception e)
        {
            // No error is set on this path. Empty text reaches it, because isNumeric accepts an
            // empty string.
            dblValue = 0d;
            return  false;
        }

        return true;
    }

    private Boolean isNumeric(String value)
    {


        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form does not throw; it moves pos past the last character it consumed
        // and leaves it at 0 if nothing parses.
        formatter.parse(value, pos);

        // Only a full parse counts: "12abc" stops at index 2 of 5, and "12 " stops at 2 of 3, so
        // both fail. An empty string gives 0 == 0 and returns true.
        if (value.length()==pos.getIndex())
            return true;
        else return false;
    }
}
