/*
 * Shows the help table of contents and sends each help button to its help page. On create it
 * applies the icon set, and on the SamsungS7 size code it also swaps each button's left icon for a
 * 128 variant. help_button_clicked maps the tapped button to a page index; on KitKat and later
 * every topic opens the shared Help activity at that index. Back and Up both go through
 * getSupportParentActivityIntent. That method returns to the screen named in Globals.callingClass,
 * or else to the shot screen for the open survey's method, or else to the main menu.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class ActivityHelpContents extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_contents);
        // This runs before the SamsungS7 block below, so for that size code the block's drawables
        // are the last ones applied to these buttons.
        Utilities.set_icon_images(this.findViewById(R.id.help_contents_scroll));

        // Only the SamsungS7 size code gets these overrides; ActivityMain picks it when the height
        // is over 1200 and the width is over 800 pixels. Passing 0 for the top, right and bottom
        // positions leaves only a left icon on each button.
        if (Utilities.resize_size== Utilities.resize_size_code.SamsungS7){
            Button b = (Button)this.findViewById(R.id.btn_help_contents_bluetooth_laser_connection);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_laser_connection_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_wlan_laser_connection);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_laser_connection_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_baseline);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.create_new_survey_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_radial);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.create_new_survey_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_radialaz);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.create_new_survey_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_rangetriangulation);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.create_new_survey_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_volume_ang);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.create_new_survey_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_correct_heights);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_correct_heights_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_correct_notes);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_correct_notes_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_point_orientation);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_fixed_point_128,0,0,0);

            b = (Button) this.findViewById(R.id.btn_help_contents_move_cp_200);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_move_cp_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_move_cp_360);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_move_cp_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_move_cp_wlan);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_move_cp_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_contents_convert_feet_to_inches);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.help_menu_convert_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_email_tech_support);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.email_128,0,0,0);

            b = (Button)this.findViewById(R.id.btn_help_about);
            b.setCompoundDrawablesWithIntrinsicBounds( R.drawable.fire_128,0,0,0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void help_button_clicked(View v) {
        // -1 means no topic matched; the Help intent made on the next line is replaced in every
        // matched case.
        int pg=-1;
        Intent i = new Intent(this, Help.class);
        // Each case pairs a button with its own help activity and a page index from 0 to 15. The
        // indexes do not follow the button order: baseline is 3, while radial with angle is 0.
        switch (v.getId()) {
            case R.id.btn_help_contents_baseline:
                i = new Intent(this, Help_Baseline_Offset_Activity.class);
                pg=3;
                break;
            case R.id.btn_help_contents_radial:
                i = new Intent(this, Help_Radial_With_Angle_Activity.class);
                pg=0;
                break;
            case R.id.btn_help_contents_radialaz:
                i = new Intent(this, Help_Radial_With_Azimuth_Activity.class);
                pg=1;
                break;
            case R.id.btn_help_contents_rangetriangulation:
                i = new Intent(this, Help_Range_Triangulation_Activity.class);
                pg=2;
                break;
            case R.id.btn_help_contents_volume_ang:
                i = new Intent(this, Help_Volume_With_Angle_Activity.class);
                pg=4;
                break;
            case R.id.btn_help_contents_bluetooth_laser_connection:
                i = new Intent(this, Help_Bluetooth_Activity.class);
                pg=5;
                break;
            case R.id.btn_help_contents_wlan_laser_connection:
                i = new Intent(this, Help_WLAN_Activity.class);
                pg=6;
                break;
            case R.id.btn_help_contents_correct_heights:
                i = new Intent(this, Help_Correct_Heights_Activity.class);
                pg=7;
                break;
            case R.id.btn_help_contents_correct_notes:
                i = new Intent(this, Help_Correct_Notes_Activity.class);
                pg=8;
                break;
            case R.id.btn_help_contents_point_orientation:
                i = new Intent(this, Help_Point_Orientation_Activity.class);
                pg=9;
                break;
            case R.id.btn_help_contents_move_cp_200:
                i = new Intent(this, Help_Move_CP_RAE_Activity.class);
                pg=10;
                break;
            case R.id.btn_help_contents_move_cp_360:
                i = new Intent(this, Help_Move_CP_RAZ_Activity.class);
                pg=11;
                break;
            case R.id.btn_help_contents_move_cp_wlan:
                i = new Intent(this, Help_Move_CP_WLAN_Activity.class);
                pg=12;
                break;
            case R.id.btn_help_contents_convert_feet_to_inches:
                i = new Intent(this, Help_Convert_Feet_Inches_Activity.class);
                pg=13;
                break;
            case R.id.btn_help_email_tech_support:
                i = new Intent(this, Help_Email_Support_Activity.class);
                pg=14;
                break;
            case R.id.btn_help_about:
                i = new Intent(this, Help_About_Activity.class);
                pg=15;
        }
        // A button id not listed in the switch leaves pg at -1 and only produces the toast below.
        if (pg != -1) {
            // On KitKat or later the topic-specific intent is dropped and Help opens with
            // page_idx. For example, Correct Notes opens Help at page 8. On older versions the
            // dedicated activity is started instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                i = new Intent(this, Help.class);
                i.putExtra("page_idx", pg);
            }
            // CLEAR_TOP reuses an existing instance of the target from the back stack instead of
            // stacking another copy on top of it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else {
            Toast.makeText(getApplicationContext(),"Not done yet!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The main menu intent is the default result when neither of the checks below picks a more
     * specific screen.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent i = new Intent(this, ActivityMain.class);

        // A nonempty callingClass takes priority over the survey method. It is cleared on both the
        // success and the failure path, so it only affects one return trip.
        if (Globals.callingClass != "") {
            try {
                // Class.forName needs a fully qualified class name. If the lookup throws, i is
                // still the ActivityMain intent, which is what gets returned.
                i = new Intent(this, Class.forName(Globals.callingClass));
                Globals.callingClass = "";
            }
            catch (Exception ex) {
                Globals.callingClass = "";
            }
            return i;
        }

        // With a survey open, the return target is that method's shot screen or volume screen. A
        // method not listed here keeps the main menu intent.
        if (Globals.cFile != null) {
            switch (Globals.cFile.SurveyMethod) {
                case stBaseline:
                    i = new Intent(this, BL_shotscreen.class);
                    break;
                case stRangeRange:
                    i = new Intent(this, RR_shotscreen.class);
                    break;
                case stRadialAE:
                    i = new Intent(this, RAE_shotscreen.class);
                    break;
                case stRadialAZ:
                    i = new Intent(this, RAZ_shotscreen.class);
                    break;
                case stRadialTP:
                    i = new Intent(this, RTP_shotscreen.class);
                    break;
                case stVolumeAE:
                    i = new Intent(this, RAE_volume.class);
                    break;
                case stVolumeAZ:
                    i = new Intent(this, RAZ_volume.class);
                    break;
                case stVolumeTP:
                    i = new Intent(this, RTP_volume.class);
                    break;
            }
        }
        return i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only Up is handled here. Returning false for other items lets the rest of the menu chain
        // process them.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so that both navigation paths use the same parent
                // lookup.
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // called when hardware back button or up button is pressed
        super.onBackPressed();
        // After the default back handling, the computed parent is started explicitly and this
        // screen finishes. This makes the return target follow callingClass or the survey method
        // rather than the back stack.
        Intent i = getSupportParentActivityIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
