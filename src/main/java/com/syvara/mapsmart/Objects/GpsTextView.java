/*
 * A TextView that keeps a numeric value and shows it as decimal text, or for validation types 1
 * and 2 as a DMS string when that mode is on. The layout constructors read the validation type
 * from a styled attribute, and setValueAsDouble stores the number and chooses the format.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GpsTextView extends TextView{

    private Double dblValue = 0.0;

    private NumberFormat formatter;
    DecimalFormat decimalFormat;
    private int mValidationType = 0;

    public GpsTextView(android.content.Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelectAllOnFocus(true);
        decimalFormat = new DecimalFormat("###.#######");
        // Index 0 of the GpsTextView styleable is read with 0 as default; recycle in finally
        // releases the TypedArray even if the read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GpsTextView, 0, 0);
        try {
            mValidationType = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    public GpsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectAllOnFocus(true);
        decimalFormat = new DecimalFormat("###.#######");
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GpsTextView, 0, 0);
        try {
            mValidationType = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * With no attributes the validation type stays 0, so values always show as plain decimals.
     */
    public GpsTextView(Context context) {
        super(context);
        setSelectAllOnFocus(true);
        decimalFormat = new DecimalFormat("###.#######");
        formatter = NumberFormat.getInstance();
    }

    public Double getValueAsDouble(){
        return dblValue;
    }

    public void setValueAsDouble(Double newValue){
        try{
            // The number is stored before formatting, so getValueAsDouble returns it even if
            // formatting fails.
            dblValue = newValue;
            switch(mValidationType){
                case 1:
                case 2:
                    // The loaded file's DMS flag decides first; Globals.DMS is consulted only when
                    // Globals.cFile is null.
                    if(Globals.cFile != null){
                        if (Globals.cFile.DMS){
                            setText(Utilities.toDMSstring(newValue));
                        }else {
                            setText(decimalFormat.format(newValue));
                        }
                    } else {
                        if (Globals.DMS) {
                            setText(Utilities.toDMSstring(newValue));
                        } else {
                            setText(decimalFormat.format(newValue));
                        }
                    }
                    break;
                default:
                    // The pattern keeps at most seven decimals and drops trailing zeros, so 2.0
                    // shows as 2 and 1.25 as 1.25.
                    setText(decimalFormat.format(newValue));
                    break;
            }
        }catch (Exception e) {

        }
    }

}
