/*
 * Runs a three-shot height measurement through the device held in Globals.truPointWLAN and saves
 * the result as a height attribute on a survey point. onResume resets iShotIdx to 0. fire_laser
 * starts a polar measurement for the first shot and angle-only measurements for the base and top,
 * and recieve_laser_data stores each reading in the next Shot and advances the step. Once three
 * shots are in, Height comes from the first shot's horizontal distance and the two inclines,
 * rounded to three decimals. save_attribute adds Height to the chosen point's record, and
 * done_click returns to the parent screen.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Attribute;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;
import java.util.Collections;

public class DialogHeightRTP extends AppCompatActivity{

    /**
     * Reading slots by step: 0 the object, 1 the base, 2 the top; created once and overwritten in
     * place as readings arrive.
     */
    private ArrayList<Shot> Shots;
    /**
     * Shots taken so far, from 0 to 3; at 0 fire_laser asks for a polar measurement, and at 3 Save
     * is shown.
     */
    private int iShotIdx;
    private TextView lblPrompt;
    private TextView lblResult;
    private VEditText txtPointNum;
    private VEditText txtNote;
    /**
     * Last computed height, rounded to three decimals; reset to 0.0 on every resume.
     */
    private Double Height;
    /**
     * Both ID arrays have three entries, so the step index is clamped to 2 wherever they are read.
     */
    private int[] promptIDs;
    private int[] pictureIDs;
    private Button btnSave;
    private ImageView ivCancel;
    private ImageView ivPointImage;
    private ImageView ivFireButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_height_rtp);
        Utilities.set_icon_images(findViewById(R.id.height_rtp));

        promptIDs = new int[3];
        promptIDs[0] = R.string.INS_SHOOTTOOBJECT;
        promptIDs[1] = R.string.INS_SHOOTTOBASE;
        promptIDs[2] = R.string.INS_SHOOTTOTOP;

        pictureIDs = new int[3];
        pictureIDs[0] = R.drawable.height_shot1;
        pictureIDs[1] = R.drawable.height_shot2;
        pictureIDs[2] = R.drawable.height_shot3;

        Shots = new ArrayList<Shot>();
        // recieve_laser_data indexes slots 0 to 2 directly, so all three must exist before the
        // first reading.
        Collections.addAll(Shots, new Shot(), new Shot(), new Shot());

        txtPointNum = (VEditText) findViewById(R.id.txtPointNum);
        // Requires Globals.cFile to be set; the point field starts at the file's highest point
        // number.
        txtPointNum.setText(Integer.toString(Globals.cFile.MaxPointNumber()));
        txtNote = (VEditText) findViewById(R.id.txt_Height_note);
        btnSave = (Button) findViewById(R.id.btnSave);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        ivPointImage = (ImageView) findViewById(R.id.ivPointImage);
        lblPrompt = (TextView) findViewById(R.id.lblPrompt);
        lblResult = (TextView) findViewById(R.id.lblResult);
        ivFireButton = (ImageView) findViewById(R.id.btn_fire);

        // A touch on either layout hides any open soft keyboard.
        onTapOutsideBehaviour(findViewById(R.id.prompt_layout));
        onTapOutsideBehaviour(findViewById(R.id.laser_button_layout));


    }

    @Override
    protected void onResume(){
        super.onResume();
        // Returning to the screen always starts a fresh set at the first shot.
        iShotIdx = 0;
        Height = 0.0;

        // Gives LaserData this screen and the app context, and marks the current shot procedure as
        // an RTP height.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = getApplicationContext();
        Globals.ShotProc = Globals.ShotProcNum.cRTPheight;
        LaserData.appCompatActivity = this;
        refresh_shot_screen();
    }

    /**********************************************************************************************/
    /* Miscellaneous*/
    /**********************************************************************************************/

    protected void onTapOutsideBehaviour(View view) {

        if (!(view instanceof VEditText) || !(view instanceof Button) || !(view instanceof Spinner)) {
            // Returning false leaves the touch unconsumed, so the view still handles it normally.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(DialogHeightRTP.this);
                    return false;
                }
            });
        }
    }


    /**
     * Without a focused view there is nothing to hide; otherwise its window token is used to close
     * the keyboard.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                focus.getWindowToken(), 0);
    }


    /**********************************************************************************************/
    /* Shot Screen*/
    /**********************************************************************************************/
    private void refresh_shot_screen() {
        // The result label and the Cancel and Save buttons follow the step: shot 0's distance
        // after one shot, shot 1's incline after two, and Height after three. Save appears only at
        // step 3.
        switch (iShotIdx) {
            case 0: {
                lblResult.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
                btnSave.setVisibility(View.INVISIBLE);
            }
            break;

            case 1: {
                lblResult.setText(Globals.context.getString(R.string.CAP_DISTANCE) + " " + Utilities.FormatNum(Shots.get(0).SD));
                ivCancel.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.INVISIBLE);
            }
            break;

            case 2: {
                lblResult.setText(Globals.context.getString(R.string.CAP_SLOPE) + " " + Utilities.FormatNum(Shots.get(1).INC));
                ivCancel.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.INVISIBLE);
            }
            break;

            case 3: {
                lblResult.setText(Globals.context.getString(R.string.MNU_HEIGHT) + " " + Utilities.FormatNum(Height));
                ivCancel.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
            }
            break;
        }

        ivCancel.invalidate();
        btnSave.invalidate();
        lblResult.invalidate();

        // At step 3, min(2, 3) keeps the last prompt and picture showing.
        lblPrompt.setText(Globals.context.getString(promptIDs[Math.min(2, iShotIdx)]));
        ivPointImage.setImageResource(pictureIDs[Math.min(2, iShotIdx)]);
        ivPointImage.invalidate();
    }
    //region Shot

    /**********************************************************************************************/
    /* Laser Pointer*/
    /**********************************************************************************************/

    public void laser_pointer_off(View v) {
        // Each pointer control does nothing when no device object exists or it is not connected.
        if (Globals.truPointWLAN == null) return;
        if (!Globals.truPointWLAN.isConnected()) return;
        Globals.truPointWLAN.LaserPointerOff();
    }

    public void laser_pointer_on(View v) {
        if (Globals.truPointWLAN == null) return;
        if (!Globals.truPointWLAN.isConnected()) return;
        Globals.truPointWLAN.LaserPointerOn();
    }

    /**********************************************************************************************/
    /* Firing the Laser  */
    /**********************************************************************************************/
    public void fire_laser( View v) {

        // Without a connected device the press is ignored and the icon stays unchanged.
        if (Globals.truPointWLAN == null) return;
        if (!Globals.truPointWLAN.isConnected()) return;

        Utilities.set_icon_resource(ivFireButton, "target");

        ivFireButton.invalidate();
        //
        // Laser is pointed at the object
        //
        if (iShotIdx == 0) {
            // Only the first shot needs a distance as well as an angle; the base and top shots
            // take inclines only and reuse the first shot's distance.
            Globals.truPointWLAN.StartPolarMeasurement();
        } else {
            Globals.truPointWLAN.StartAngleMeasurement();
        }

        //
        // Call back to remove the "shooting" icon from the laser status.
        //
        Handler handler = new Handler();

        // This Handler was made on the UI thread, so the runnable runs there and can update the
        // button.
        Runnable runnable = new Runnable()
        {

            @Override
            public void run()
            {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        };
        // The icon goes back to "fire" after 2 s, whether or not the measurement has returned.
        handler.postDelayed(runnable, 2000);  // 2000 is the time in miliseconds

    }

    /**
     * Hides Cancel and Save and blanks the result, ahead of cancel's reset to step 0.
     */
    private void save_buttons_off() {
        Utilities.set_icon_resource(ivCancel, "cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.invalidate();

        btnSave.setVisibility(View.INVISIBLE);
        btnSave.invalidate();

        lblResult.setText("");
        lblResult.invalidate();
    }

    /**********************************************************************************************/
    /* Recieve */
    /**********************************************************************************************/

    public void recieve_laser_connection_update(String msg){
        // Rebuilds the menu so onPrepareOptionsMenu reads the device status icon again.
        invalidateOptionsMenu();
    }


    public void recieve_laser_data() {
        //
        // Incorporate the data
        //

        if (iShotIdx < 3) {
            // The slope distance is copied only when LaserData.bSD is set, which lets angle-only
            // shots leave the slot's earlier SD in place.
            if (LaserData.bSD) {
                Shots.get(iShotIdx).SD = LaserData.getSD();
            }
            Shots.get(iShotIdx).INC = LaserData.getINC();
            iShotIdx++;
        }

        //
        // Display the results
        //
        if (iShotIdx < 2) {
            // Before the second shot no height can be computed, so only Cancel is shown.
            Utilities.set_icon_resource(ivCancel, "cancel");
            ivCancel.setVisibility(View.VISIBLE);
            ivCancel.invalidate();
        }  else {
            Double Dxt, Dx, Dy;

            // The first shot's horizontal distance is the shared run for both the base and the top
            // offsets.
            Dx = Shots.get(0).HD();

            Dxt = Dx * Math.tan(Trig.Radians(Shots.get(1).INC));
            Dy = Dx * Math.tan(Trig.Radians(Shots.get(2).INC));

            // Example: Dx = 20, a base incline of -5 degrees gives Dxt = -1.750, and a top incline
            // of 30 degrees gives Dy = 11.547, so Height = 11.547 + 1.750 = 13.297 at three
            // decimals.
            Height = Utilities.round(Dy - Dxt, 3);

            lblResult.setText(getString(R.string.TXT_HEIGHT) + " = " + Utilities.FormatNum(Height));
            lblPrompt.invalidate();
        }


        refresh_shot_screen();
        // After each reading the device's laser pointer is switched off.
        Globals.truPointWLAN.LaserPointerOff();
    }

    //endregion

    //region ShotButtons

    public void cancel(View v){
        // Cancel throws away every shot in the set; the next reading fills slot 0 again.
        save_buttons_off();


        iShotIdx = 0;
        refresh_shot_screen();
    }

    //endregion

    //region Save
    public void save_attribute(View v){
        // Saving stops with no change if the field fails validation, exceeds the anticipated point
        // number, or names a deleted point, and each of the last two cases shows its own toast.
        if (!txtPointNum.isValid()) return;

        int iPN = txtPointNum.getValueAsInt();
        if (iPN > Globals.cFile.AnticipatedPointNumber()){
            Toast.makeText(this, R.string.ERR_INVALIDPOINTNUMBER,  Toast.LENGTH_LONG).show();
            return;
        }

        if (!Globals.records.isValidPointNumber(iPN)){
            Toast.makeText(this, R.string.ERR_POINTDELETED,  Toast.LENGTH_LONG).show();
            return;
        }

        // Builds a double attribute named by the height string, holding Height and the note text,
        // and appends it to the point's record.
        Attribute cAtr = new Attribute();
        cAtr.Name = getString(R.string.TXT_HEIGHT);
        cAtr.AttributeType = Attribute.AttributeTypeCode.atDouble;
        cAtr.setDoubleValue(Height);
        cAtr.Note = txtNote.getText().toString();
        Globals.records.getRecordByPointNumber(txtPointNum.getValueAsInt()).Attributes.add(cAtr);

        // The survey file is written before the screen closes, so the attribute is kept.
        SurveyFile.WriteFile();

        done_click(v);
    }

    //endregion

    //region ActionBarOptions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attribute_dialog, menu);
        Utilities.set_menu_icons(menu);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem status_menu = menu.findItem(R.id.action_laser_status);
        if (status_menu != null) {
            if (Globals.truPointWLAN != null) {
                // The icon comes from the device when one exists; with no device, "nolaser" is
                // shown.
                Utilities.set_menuitem_resource(status_menu, Globals.truPointWLAN.getLaserStatusIconId());
            } else {
                Utilities.set_menuitem_resource(status_menu, "nolaser");
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home is not handled here: returning false skips both done_click and the helper, so
            // this path does not clear ModalDialogActive.
            return false;
        }

        // Any other item goes to the shared helper, then to the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent getSupportParentActivityIntent(){
        // Only stRadialTP maps to RTP_shotscreen; every other method, or no open file, leads to
        // the main screen.
        Intent parent= new Intent(this, ActivityMain.class);
        if(Globals.cFile == null) return parent;
        switch (Globals.cFile.SurveyMethod) {

            case stRadialTP:
                parent = new Intent(this, RTP_shotscreen.class);
                break;
        }
        return parent;
    }
    //endregion


    public void done_click(View v){
        // The modal-dialog flag is cleared before the parent is started.
        Globals.ModalDialogActive = false;
        Intent parent= getSupportParentActivityIntent();
        // CLEAR_TOP reuses an existing parent instance and finishes the activities above it,
        // rather than stacking a new copy.
        parent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(parent);
    }
}
