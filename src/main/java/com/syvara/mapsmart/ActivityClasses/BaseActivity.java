/*
 * Base screen for subclasses that share state and two helpers. Subclass calculators fill and read
 * its protected widgets, point numbers and Shot objects. The Start fix handler forwards to the
 * global GPS object, and a touch listener hides the soft keyboard.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.VEditText;

/**
 * The activity that the origin, shot and volume screens extend: it holds the scratch fields
 * that their calculators and fire buttons use, and the Start fix button of the GPS screens.
 */
public class BaseActivity extends AppCompatActivity {

    protected ImageView ivFireButton;
    protected VEditText txtInstHT;
    protected VEditText txtTargetHT;

    // Closure: take-off and tie points
    protected int iTakeOffPt;
    protected int iTiePt;

    // Point to point / point to line calculators
    protected int calcPoint1;
    protected int calcPoint2;
    protected int calcPoint3;
    protected Shot cOriginShot;
    protected Shot cResultShot;

    protected int doomedPointNumber;
    protected int traverseToPointNumber;

    // Start fix / Pause button of the GPS screens
    public void toggleGPSupdating(View view)
    {
        // The button controls whatever object Globals.gps holds at the time, so replacing that
        // object in the GPS settings changes what it toggles.
        Globals.gps.toggleGPSupdating();
    }

    // Hides the keyboard when the user touches the given view
    protected void onTapOutsideBehaviour(View view)
    {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touched view's own window token is used, so the hide call does not depend on
                // any field having focus.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the view's own handling still
                // runs after the keyboard is hidden.
                return false;
            }
        });
    }
}
