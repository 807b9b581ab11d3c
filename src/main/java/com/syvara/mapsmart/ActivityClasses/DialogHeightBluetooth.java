/*
 * Runs a three-shot height measurement with a Bluetooth laser and saves the result as a height
 * attribute on a survey point. onResume resets the step index iShotIdx to 0 and registers this
 * screen with LaserData. Each fire_laser press triggers the laser, and each recieve_laser_data
 * call stores a slope distance and incline in the next Shot; refresh_shot_screen then redraws the
 * prompt, picture and buttons for the new step. After the third shot, Height is computed from the
 * first shot's horizontal distance and the base and top inclines. save_attribute writes Height to
 * the chosen point's record, and done_click returns to the screen picked by
 * getSupportParentActivityIntent.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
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

public class DialogHeightBluetooth extends AppCompatActivity {
    /**
     * Three reading slots indexed by step, matching promptIDs: 0 the object, 1 the base, 2 the
     * top; created once in onCreate and overwritten as new readings arrive.
     */
    private ArrayList<Shot> Shots;
    /**
     * Number of shots taken so far, from 0 to 3; at 3 Height is ready and Save is shown.
     */
    private int iShotIdx;
    private TextView lblPrompt;
    private TextView lblResult;
    private VEditText txtPointNum;
    private VEditText txtNote;
    /**
     * Last computed height, rounded to two decimals; reset to 0.0 in onResume.
     */
    private Double Height;
    /**
     * promptIDs and pictureIDs each have three entries indexed by step, so refresh_shot_screen
     * clamps step 3 down to 2.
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
        setContentView(R.layout.dialog_height_bluetooth);
        Utilities.set_icon_images(findViewById(R.id.height_bluetooth));

        promptIDs = new int[3];
        promptIDs[0] = R.string.INS_SHOOTTOOBJECT;
        promptIDs[1] = R.string.INS_SHOOTTOBASE;
        promptIDs[2] = R.string.INS_SHOOTTOTOP;

        pictureIDs = new int[3];
        pictureIDs[0] = R.drawable.height_shot1;
        pictureIDs[1] = R.drawable.height_shot2;
        pictureIDs[2] = R.drawable.height_shot3;

        Shots = new ArrayList<Shot>();
        // Exactly three Shot slots must exist before any reading arrives, since recieve_laser_data
        // writes to them by index 0 to 2.
        Collections.addAll(Shots, new Shot(), new Shot(), new Shot());

        txtPointNum = (VEditText) findViewById(R.id.txtPointNum);
        // Expects Globals.cFile to be set; the point field starts at the file's highest point
        // number.
        txtPointNum.setText(Integer.toString(Globals.cFile.MaxPointNumber()));
        txtNote = (VEditText) findViewById(R.id.txt_Height_note);
        btnSave = (Button) findViewById(R.id.btnSave);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        ivPointImage = (ImageView) findViewById(R.id.ivPointImage);
        lblPrompt = (TextView) findViewById(R.id.lblPrompt);
        lblResult = (TextView) findViewById(R.id.lblResult);
        ivFireButton = (ImageView) findViewById(R.id.btn_fire);

        //
        // If the bluetooth adapter is installed, activate it.
        //
        if(LaserData.confirmBT(this)) {
            // The connection is opened only when it is not already open; if opening throws, a
            // toast is shown and the screen stays usable without a laser.
            try {
                if (!LaserData.isConnected()) {
                    LaserData.openBT();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow; onOptionsItemSelected routes its press to done_click.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Touching either layout hides the keyboard opened for the point or note fields.
        onTapOutsideBehaviour(findViewById(R.id.prompt_layout));
        onTapOutsideBehaviour(findViewById(R.id.laser_button_layout));
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Each resume restarts at the first shot and drops a partly taken set.
        iShotIdx = 0;
        Height = 0.0;

        // Registers this screen and the app context with LaserData and marks the current shot
        // procedure as a Bluetooth height.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = getApplicationContext();
        Globals.ShotProc = Globals.ShotProcNum.cBTheight;
        LaserData.appCompatActivity = this;
        refresh_shot_screen();
    }

    /**********************************************************************************************/
    /* Miscellaneous*/
    /**********************************************************************************************/

    protected void onTapOutsideBehaviour(View view) {

        if (!(view instanceof VEditText) || !(view instanceof Button) || !(view instanceof Spinner)) {
            // The listener returns false, so the touch is not consumed and still reaches the
            // view's own handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(DialogHeightBluetooth.this);
                    return false;
                }
            });
        }
    }



    /**
     * Does nothing when no view has focus; otherwise it hides the soft keyboard using the focused
     * view's window token.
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

    //region Shot
    private void refresh_shot_screen() {
        // Each case sets the result text and the Cancel and Save visibility for the step. After
        // shot one it shows shot 0's distance, after shot two it shows shot 1's incline, and after
        // shot three it shows Height; Save becomes visible only at that last step.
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

        // Step 3 has no prompt of its own, so min(2, 3) keeps the top-shot prompt and picture on
        // screen.
        lblPrompt.setText(Globals.context.getString(promptIDs[Math.min(2, iShotIdx)]));
        ivPointImage.setImageResource(pictureIDs[Math.min(2, iShotIdx)]);
        ivPointImage.invalidate();
    }

    /**
     * Hides Cancel and Save and clears the result; cancel calls this before it resets the step
     * index.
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
    /* Receive  */
    /**********************************************************************************************/
    public void recieve_laser_connection_update(){
        // Makes onPrepareOptionsMenu run again, so the laser status icon follows the new
        // connection state.
        invalidateOptionsMenu();
    }


    /**********************************************************************************************/
    /* Firing the Laser  */
    /**********************************************************************************************/
    public void fire_laser( View v) {

        // The button shows the "target" icon while shooting, and the delayed runnable below
        // switches it back.
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();

        //
        // Fire the laser
        //
        LaserData.fireLaser();


        //
        // Call back to remove the "shooting" icon from the laser status.
        //
        Handler handler = new Handler();

        // The Handler is created on the UI thread, so this runs on the main looper and may safely
        // update ivFireButton.
        Runnable runnable = new Runnable()
        {

            @Override
            public void run()
            {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        };
        // The icon is restored after a fixed 1.2 s, whether or not a reading has arrived.
        handler.postDelayed(runnable, 1200);  // 1200 is the time in miliseconds


    }

    /**********************************************************************************************/
    /* Receiving the Shot */
    /**********************************************************************************************/

    public void recieve_laser_data() {
        //
        // Incorporate the data
        //
        if (iShotIdx < 3) {
            // Once three readings are stored, a further reading is not kept and iShotIdx stays at
            // 3.
            Shots.get(iShotIdx).SD = LaserData.getSD();
            Shots.get(iShotIdx).INC = LaserData.getINC();
            iShotIdx++;
        }

        //
        // Display the results
        //
        if (iShotIdx < 2) {
            // With fewer than two shots no height can be computed, so only Cancel is brought up.
            Utilities.set_icon_resource(ivCancel, "cancel");
            ivCancel.setVisibility(View.VISIBLE);
            ivCancel.invalidate();
        }  else {
            Double Dxt, Dx, Dy;

            // Dx is the first shot's horizontal distance; both later shots reuse it as the
            // horizontal run to the base and to the top.
            Dx = Shots.get(0).HD();

            // Each vertical offset is Dx times the tangent of that shot's incline, after
            // Trig.Radians converts the incline.
            Dxt = Dx * Math.tan(Trig.Radians(Shots.get(1).INC));
            Dy = Dx * Math.tan(Trig.Radians(Shots.get(2).INC));

            // Example: Dx = 20, a base incline of -5 degrees gives Dxt = 20 × -0.0875 = -1.75, and
            // a top incline of 30 degrees gives Dy = 20 × 0.5774 = 11.55, so Height = 11.55 + 1.75
            // = 13.30 after rounding to two places.
            Height = Utilities.round(Dy - Dxt, 2);

            lblResult.setText(getString(R.string.TXT_HEIGHT) + " = " + Utilities.FormatNum(Height));
            lblPrompt.invalidate();
        }


        // Runs after the reading is stored, so the screen matches the new step index.
        refresh_shot_screen();
    }

    //endregion

    //region ShotButtons

    public void cancel(View v){
        // Cancel drops the whole set, not just the last shot: the index goes back to 0 and the
        // next reading overwrites slot 0.
        save_buttons_off();


        iShotIdx = 0;
        refresh_shot_screen();
    }

    //endregion

    //region Save
    public void save_attribute(View v){
        // The point number is checked in order: the field must pass its own validation, must not
        // exceed the file's anticipated point number, and must name a point that is still in the
        // records. Any failure returns without saving.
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

        // Stores Height as a double attribute, named by the height string and carrying the note
        // text, on the chosen point's record.
        Attribute cAtr = new Attribute();
        cAtr.Name = getString(R.string.TXT_HEIGHT);
        cAtr.AttributeType = Attribute.AttributeTypeCode.atDouble;
        cAtr.setDoubleValue(Height);
        cAtr.Note = txtNote.getText().toString();
        Globals.records.getRecordByPointNumber(txtPointNum.getValueAsInt()).Attributes.add(cAtr);

        // Writes the survey file to keep the new attribute before leaving the screen.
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
        int id = menu.getItem(0).getItemId();

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem status_menu = menu.findItem(R.id.action_laser_status);
        if (status_menu != null) {
            // The status icon name is read from LaserData each time the menu is prepared.
            Utilities.set_menuitem_resource(status_menu, LaserData.getLaserStatusIconName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        //
        // The home button returns to the parent activity.
        //
        if (item.getItemId() == android.R.id.home) {
            // Up goes through done_click and returns true, so the modal flag is cleared and the
            // parent screen is started from there.
            done_click(null);
            return true;
        }

        // Every other item goes to the shared helper first and then to the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }


    @Override
    public Intent getSupportParentActivityIntent(){
        // Falls back to the main screen when no survey file is open or when the survey method has
        // no case below; otherwise it picks the shot screen for that method.
        Intent parent= new Intent(this, ActivityMain.class);
        if(Globals.cFile == null) return parent;
        switch (Globals.cFile.SurveyMethod) {

            case stBaseline:
                parent = new Intent(this, BL_shotscreen.class);
                break;

            case stRangeRange:
                parent = new Intent(this, RR_shotscreen.class);
                break;

            case stRadialAE:
                parent = new Intent(this, RAE_shotscreen.class);
                break;
            case stRadialAZ:
                parent = new Intent(this, RAZ_shotscreen.class);
                break;

        }
        return parent;
    }
    //endregion

    public void done_click(View v){
        // Clears the modal-dialog flag before navigating back.
        Globals.ModalDialogActive = false;
        Intent parent= getSupportParentActivityIntent();
        // CLEAR_TOP brings back an existing instance of the parent and finishes the activities
        // above it, instead of stacking a new copy.
        parent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(parent);
    }
}
