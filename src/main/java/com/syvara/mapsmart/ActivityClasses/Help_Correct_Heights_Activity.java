/*
 * Presents the correct-heights help page on its own screen and replaces its icon images once the
 * layout has been set.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Help screen for Correct Heights, shown as a full activity that reuses the help fragment layout.
 */
public class Help_Correct_Heights_Activity extends AppCompatActivity {

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Installing the layout first lets the lookup below find the root view inside it.
        setContentView(R.layout.help_fragment_correct_heights);
        // The icons are set on the layout's root view, so that id has to be in help_fragment_correct_heights.
        View view = findViewById(R.id.helpfragment);
        Utilities.set_icon_images(view);
    }
}
