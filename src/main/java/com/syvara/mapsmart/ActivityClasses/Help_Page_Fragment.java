/*
 * Turns a layout id into a pager page. The id travels in the fragment's arguments from newInstance
 * to onCreateView.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * One page of the Help pager: shows the help layout given in its "layout" argument and swaps in
 * the app's icon images once it is inflated.
 */
public class Help_Page_Fragment extends Fragment {

    /**
     * Keeping the id in the arguments bundle lets the framework recreate the fragment with the
     * same page after a configuration change.
     */
    public static Help_Page_Fragment newInstance(int layout) {
        Help_Page_Fragment fragment = new Help_Page_Fragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        View view = inflater.inflate(getArguments().getInt("layout"), container, false);
        Utilities.set_icon_images(view);
        return view;
    }
}
