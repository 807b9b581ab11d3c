/*
 * Limits key input on numeric fields to a fixed character set and reports a signed decimal number
 * input type.
 */
package com.syvara.mapsmart.SupportClasses;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for the numeric VEditText types: digits, a minus sign and either decimal
 * separator, so that the locale's number format can parse what is typed.
 */
public class DecimalKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', ',' };

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        // These flags ask the soft keyboard for a number layout with sign and decimal keys.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
