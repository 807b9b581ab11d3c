/*
 * Presents every help page in one swipeable ViewPager, one page per layout in PAGES and in that
 * order. Each layout becomes a Help_Page_Fragment, except the volume-with-angle layout, which gets
 * its own fragment class. The adapter takes page titles from help_page_name_array, position for
 * position. Up navigation always leads to ActivityHelpContents.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.FragmentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The help pages in one pager, opened at the int extra "page_idx". The page order is the one
 * ActivityHelpContents uses for that extra.
 */
public class Help extends AppCompatActivity {

    /**
     * A layout's position here is its page index; for example, page_idx 5 opens the Bluetooth
     * page. Reordering this list changes what each index opens, and the title array must be
     * reordered to match.
     */
    private static final int[] PAGES = {
            R.layout.help_fragment_radial_with_angle,
            R.layout.help_fragment_radial_with_azimuth,
            R.layout.help_fragment_range_triangulation,
            R.layout.help_fragment_baseline_offset,
            R.layout.help_fragment_volume_with_angle,
            R.layout.help_fragment_bluetooth,
            R.layout.help_fragment_wlan,
            R.layout.help_fragment_correct_heights,
            R.layout.help_fragment_correct_notes,
            R.layout.help_fragment_point_orientation,
            R.layout.help_fragment_move_cp_rae,
            R.layout.help_fragment_move_cp_raz,
            R.layout.help_fragment_move_cp_wlan,
            R.layout.help_fragment_convert_feet_inches,
            R.layout.help_fragment_email_support,
            R.layout.help_fragment_about };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ActionBar ab = getSupportActionBar(); if (ab != null) { ab.setDisplayHomeAsUpEnabled(true); }

        List<Fragment> fragments = new ArrayList<>();
        for (int layout : PAGES) {
            fragments.add(layout == R.layout.help_fragment_volume_with_angle
                    ? new Help_Volume_With_Angle_Fragment() : Help_Page_Fragment.newInstance(layout));
        }
        ViewPager pager = (ViewPager) findViewById(R.id.help_pager);
        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, getResources().getStringArray(R.array.help_page_name_array)));
        // Without the extra the pager opens on page 0, the radial-with-angle page.
        pager.setCurrentItem(getIntent().getIntExtra("page_idx", 0));
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return new Intent(this, ActivityHelpContents.class);
    }
}
