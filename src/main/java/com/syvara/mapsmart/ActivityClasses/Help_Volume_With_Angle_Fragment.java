/*
 * Shows the help page for volume measured with an angle: the fragment inflates its layout without
 * attaching it to the container and lets Utilities set the icon images before returning the view.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class Help_Volume_With_Angle_Fragment extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment_volume_with_angle, container, false);
        Utilities.set_icon_images(view);
        return view;
    }
}
