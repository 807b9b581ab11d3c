/*
 * Runs the point-shooting screen of a survey. Each laser measurement arrives in
 * recieve_laser_data, which picks its handler from Globals.ModalDialogActive, Globals.ShotProc,
 * LaserData.Traverse and LaserData.Reshoot: a manual horizontal-distance entry, an orientation
 * recovery, a traverse to a new control point, a reshoot of the last record, or a new point
 * record. Most completed paths end in rtp_start_new_record, which makes a fresh Globals.record and
 * calls rtp_refresh_shot_screen, and that call puts ShotProc back to cRTP. The calc menu opens
 * dialogs that compute areas, traverse closures and point-to-point or point-to-line distances from
 * Globals.records, and each can save a Result before SurveyFile.WriteFile. Because so much state
 * lives in static Globals and LaserData fields, the flags set before a measurement arrives decide
 * which branch stores it.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.AreaRecord;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.Objects.ZoomMapView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Besides the main screen, the activity keeps references to views of whichever dialog is open
 * (manual HD, traverse start, traverse finish, recovery, traverse-to-point) in the fields below.
 * recieve_laser_data writes into those views when a reading arrives, so each dialog builder
 * reassigns them before it shows its dialog.
 */
public class RTP_shotscreen extends BaseActivity {
    // CLASS-LEVEL VARIABLE DECLARATIONS
    public ImageView ivFireButtonHD;
    /**
     * Fire button of the open traverse, recovery or traverse-to-point dialog. It is set back to
     * null when those dialogs finish or cancel, and fire_laser checks for null both before
     * changing its icon and again in the delayed reset.
     */
    private ImageView ivFireButtonTraverse;
    private ImageView ivTPpic;
    /**
     * Target height typed in the traverse start dialog. The cRTP traverse case of
     * recieve_laser_data reads it, and an invalid value makes that case ignore the reading and
     * leave the dialog open.
     */
    private VEditText txtTraverseTH;
    /**
     * Instrument height field of the traverse finish, recovery or traverse-to-point dialog. The OK
     * handlers of the first two copy it into LaserData.InstHT and Globals.cFile.InstHT.
     */
    private VEditText txtTraverseIH;
    /**
     * Note typed in the traverse start dialog; it is copied into Globals.record.Note when the
     * traverse shot arrives.
     */
    private VEditText txtTraverseNote;
    /**
     * Kept as a field so recieve_laser_data can dismiss the traverse start dialog once the polar
     * shot to the new point has been stored.
     */
    private AlertDialog alertTraverseStart;
    /**
     * Shared by rtp_traverse_finish and rtp_recover_angle. Only one of these dialogs is open at a
     * time, and each OK handler dismisses the instance it just assigned here.
     */
    private AlertDialog alertTraverseFinish;
    /**
     * Label in the finish or recovery dialog that recieve_laser_data changes to the zeroed-angle
     * text when the angle shot arrives.
     */
    private TextView lblTruPointAZ;
    /**
     * The positive button of the finish, recovery or traverse-to-point dialog. Each onShow hides
     * it, and recieve_laser_data makes it visible only after an angle reading has been received,
     * so the user cannot finish before that shot.
     */
    private Button btnTruPointTravFinish;
    /**
     * Filled by area_of_feature_step1 and used as the spinner contents in area_of_feature_step2,
     * so step 2 depends on step 1 having run first.
     */
    private String[] featurenames;
    /**
     * Horizontal distance field of the manual HD dialog, read by that dialog's OK handler.
     */
    private VEditText editTextHD;
    /**
     * Angle field of the manual HD dialog. It starts at 0, and the cRTPHD branch of
     * recieve_laser_data overwrites it with each measured azimuth.
     */
    private VEditText editTextANG;
    /**
     * OK button of the manual HD dialog, captured in onShow so recieve_laser_data can refresh it
     * when an angle arrives.
     */
    private Button btnManualHDFinish;
    /**
     * Area input built by each area command. It is a field because the OK callback in area_message
     * computes the area later from the list the command left here.
     */
    private ArrayList<AreaRecord> areaRecords;
    
    /**
     * Sets up the screen once per activity instance. It stores the map view in Globals.zmap,
     * clears the reshoot and traverse flags so shooting starts in the plain mode, and creates the
     * shared WLAN connection only if no earlier screen has made one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_shotscreen);
        Utilities.set_icon_images(findViewById(R.id.rtp_shotscreen));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keep a reference to the map view in a Global variable
        Globals.zmap = (ZoomMapView) findViewById(R.id.rtp_map_img);

        // A modal flag left set by another screen would make recieve_laser_data ignore every
        // reading, so it is cleared on entry.
        Globals.ModalDialogActive = false;
        ivFireButton = (ImageView) findViewById(R.id.btn_rtp_fire);

        // Setup the feature button
        assert_selected_feature(Globals.cFile.ClassificationMode);

        // Add the survey name to the screen
        String surveyTitle = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        ((TextView)findViewById(R.id.rtp_cap_surveytitle)).setText(surveyTitle);

        // Set up the references to picture and instht/targetht
        ivTPpic = (ImageView) findViewById(R.id.ivTPpic);
        // The height fields first show the LaserData values left from before. The next lines then
        // load the file's heights into LaserData, and onResume's refresh writes those loaded
        // values into the fields.
        txtInstHT = (VEditText) findViewById(R.id.txtInstHT);
        txtInstHT.setValueAsDouble(LaserData.InstHT);
        txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
        txtTargetHT.setValueAsDouble(LaserData.TargetHT);

        // Restore the global target/instrument heights
        LaserData.InstHT = Globals.cFile.InstHT;
        LaserData.TargetHT = Globals.cFile.TargetHT;
        // Starting with both flags false means onResume calls rtp_start_new_record rather than
        // resuming a reshoot.
        LaserData.Reshoot = false;
        LaserData.Traverse = false;

        // Set up handlers
        findViewById(R.id.btn_rtp_traverse).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                rtp_recover_angle();
                return false;
        }});

        // This prevents the keyboard from popping up when activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set up the WLAN
        if (Globals.truPointWLAN == null) {
            // The connection object lives in Globals so other screens share it. The Handler is
            // created here on the UI thread, and onResume repeats this check in case the object
            // was cleared while the activity was away.
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new Handler();
        }
    } // End onCreate
    /**
     * Runs on every return to the screen, including after DialogClassify, DialogCamera and the
     * edit dialogs. It registers this activity and the application context with LaserData and
     * resets the shot mode and modal flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // GPS runs only for surveys whose file enables it; onPause disconnects it from the labels
        // again.
        if (Globals.cFile.GPS) {Globals.gps.startGPS(this);}
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new Handler();
        }
        LaserData.appCompatActivity = this;

        LaserData.mCtx = getApplicationContext();
        // Back in plain shooting mode, so a fire press requests a polar measurement.
        Globals.ShotProc = Globals.ShotProcNum.cRTP;
        Globals.ModalDialogActive = false;

        findViewById(R.id.txtInstHT).clearFocus();
        // A reshoot started before leaving the screen survives the round trip; in every other case
        // a blank record is started, which after DialogClassify moves shooting on to the next
        // point.
        if(LaserData.Reshoot){
            rtp_refresh_shot_screen();
        }else{
            rtp_start_new_record();
        }

        // Tells the edit dialogs to return to this shot screen.
        Globals.EditReturnDestination = Globals.EditReturn.cShotScreen;
    }
    @Override
    public void onPause() {
        super.onPause();
        if (Globals.cFile.GPS) {Globals.gps.disconnectGPSfromLabels();}
    }
    /**
     * Replaces Globals.record with a blank foresight record of the current classification mode on
     * the current CP1. The record is not added to Globals.records here; that happens only when a
     * shot is stored or a traverse finishes.
     */
    private void rtp_start_new_record(){
        // Clean up anything left hanging around from the last record & starts a new record with the current global settings
        Globals.ModalDialogActive = false;
        LaserData.Reshoot = false;
        Globals.record = new Record();
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;
        Globals.record.CP1 = Globals.cFile.CP1;
        rtp_refresh_shot_screen();
    }
    /**
     * Redraws the prompt, heights, feature buttons and map for the current mode. In reshoot mode
     * the label names the record being reshot, for example point 12 shows the reshoot caption with
     * 12. Otherwise it shows the number the file expects to allocate next.
     */
    private void rtp_refresh_shot_screen(){
        // Refreshes the GUI elements
        Globals.ShotProc = Globals.ShotProcNum.cRTP;
        TextView pointLabel = (TextView) findViewById(R.id.rtp_point_label);
        String s;
        if(LaserData.Reshoot){
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
            s = getString(R.string.TXT_RESHOOTSPACE) +
                getString(R.string.TXT_SPACE) +
                Integer.toString(Globals.record.PointNumber)+
                "  " + getString(R.string.TXT_SHOOTTOFEATURE);   // 'Shoot to selected feature'

            // Set the feature type and targetht from the record
            assert_selected_feature(Globals.record.feature.Type);
            // The reshoot keeps the record's own target height rather than the global one.
            txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);
        }else{
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
            s = getString(R.string.TXT_POINT) +
                getString(R.string.TXT_SPACE) +
                Integer.toString(Globals.cFile.AnticipatedPointNumber())+
                "  ";
            s = s + getString(R.string.TXT_SHOOTTOFEATURE);   // 'Shoot to selected feature'

            // Use intrument heights from Globals
            txtInstHT.setValueAsDouble(LaserData.InstHT);
            txtTargetHT.setValueAsDouble(LaserData.TargetHT);
            assert_selected_feature(Globals.cFile.ClassificationMode);
        }
        pointLabel.setText(s);

        // Show the status of the map
        ((ZoomMapView) findViewById(R.id.rtp_map_img)).scaleThePlot();
        findViewById(R.id.rtp_map_img).invalidate();

        // These calls make sure the laser connection status is updated properly
        invalidateOptionsMenu();
    }
    /**
     * Callback for laser connection changes; it only refreshes the status icon through the options
     * menu.
     */
    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }
    /**
     * Same as the no-argument form; the data string is not used.
     */
    public void recieve_laser_connection_update(String laser_data) {
        invalidateOptionsMenu();
    }
    // laser_pointer_off & laser_pointer_on assigned to XML onClick property of buttons
    public void laser_pointer_off(View v){
        // With no laser connected the call does nothing.
        if(Globals.truPointWLAN.isConnected()) {
            Globals.truPointWLAN.LaserPointerOff();
        }
    }
    public void laser_pointer_on(View v){
        if(Globals.truPointWLAN.isConnected()) {
            Globals.truPointWLAN.LaserPointerOn();
        }
    }
    // This is the handler for all fire buttons on all dialogs
    public void fire_laser(View v){
        // Serves the fire button of the main screen and of the traverse and recovery dialogs.
        // Nothing happens without a connection.
        if(Globals.truPointWLAN.isConnected()) {
            // Show the target icon on the fire buttons for 1.2 secs
            Utilities.set_icon_resource(ivFireButton, "target");
            ivFireButton.invalidate();
            if(ivFireButtonTraverse != null){
                Utilities.set_icon_resource(ivFireButtonTraverse, "target");
                ivFireButtonTraverse.invalidate();
            }

            // Only the plain mode asks for a full polar measurement; the traverse finish, recovery
            // and manual HD modes ask for an angle only.
            if (Globals.ShotProc == Globals.ShotProcNum.cRTP) {
                Globals.truPointWLAN.StartPolarMeasurement();
            } else {
                Globals.truPointWLAN.StartAngleMeasurement();
            }

            // The Handler is created on the UI thread, so the icon reset after 1200 ms runs there
            // too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.set_icon_resource(ivFireButton, "fire");
                    ivFireButton.invalidate();
                }
            }, 1200);

            if(ivFireButtonTraverse != null){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have closed in the meantime.
                        if (ivFireButtonTraverse == null) return;
                        Utilities.set_icon_resource(ivFireButtonTraverse, "fire");
                        ivFireButtonTraverse.invalidate();
                    }
                }, 1200);
            }
        }
    }
    /**
     * Angle-only fire button of the manual HD dialog. It uses ivFireButtonHD, which
     * enter_manual_hd assigns, and does nothing while the main target height field is invalid.
     */
    public void measure_angle(View v) {
        if(Globals.truPointWLAN.isConnected()) {
            if (!txtTargetHT.isValid()) {return;}
            Utilities.set_icon_resource(ivFireButtonHD, "target");
            ivFireButtonHD.invalidate();
            Globals.truPointWLAN.StartAngleMeasurement();
            // The HD button shows the target icon for 2000 ms, then returns to its hd icon.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.set_icon_resource(ivFireButtonHD, "hd");
                    ivFireButtonHD.invalidate();
                }
            }, 2000);
        }
    }
    // Manual Horizontal Distance & Angle

    public void enter_manual_hd(View v){
        // Opens a dialog for typing a horizontal distance and angle, or for filling the angle from
        // the laser. Nothing happens without a connection.
        if(Globals.truPointWLAN.isConnected()) {
            // In this mode fire_laser requests angle measurements and recieve_laser_data copies
            // each azimuth into the angle field instead of storing a shot.
            Globals.ShotProc = Globals.ShotProcNum.cRTPHD;
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_hd_ang_prompt, null);

            Utilities.set_icon_images(view);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            editTextHD = (VEditText) view.findViewById(R.id.txtHD);
            editTextANG = (VEditText) view.findViewById(R.id.txtANG);

            // toggleSoftInput flips the keyboard state, so it fires on both gaining and losing
            // focus of the HD field.
            editTextHD.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View view, boolean hasFocus){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                }
            });

            // The dialog layout reuses the main fire button's id, so this lookup finds the
            // dialog's own button.
            ivFireButtonHD = (ImageView) view.findViewById(R.id.btn_rtp_fire);

            builder.setView(view);
            builder
                    .setCancelable(false)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel hides the keyboard and restores plain mode so the next
                            // reading is stored normally again.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            Globals.ModalDialogActive = false;
                            Globals.ShotProc = Globals.ShotProcNum.cRTP;
                        }
                    })
                    .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This is over-ridden below
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Text color and size can only be set once onShow has created the buttons.
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                    btnManualHDFinish = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnManualHDFinish.setTextColor(Globals.LTIred);
                    btnManualHDFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });

            // AlertDialog creates its buttons during show, so getButton returns null until this
            // call.
            alert.show();

            // Starts with an empty distance and a zero angle for each entry.
            editTextHD.setText("");
            editTextANG.setText("0");
                       Button theButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the button's click listener stops the automatic dismiss, so the dialog
            // stays open until both fields are valid.
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean bothFieldsValid = editTextHD.isValid() && editTextANG.isValid();
                    if(bothFieldsValid) {
                        // process_manual_hd stores the shot before the dialog closes, so
                        // Globals.record gets the typed values.
                        process_manual_hd(editTextHD.getValueAsDouble(), editTextANG.getValueAsDouble());
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        Globals.ShotProc = Globals.ShotProcNum.cRTP;
                        alert.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Loads the typed values into LaserData as if the laser had measured them, with the distance
     * used as slope distance and inclination 0. For example HD 25 and angle 90 become SD 25, AZ
     * 90, INC 0, so the horizontal distance equals the slope distance.
     */
    private void process_manual_hd(Double hd, Double ang){
        try{
            LaserData.setSD(hd);
            LaserData.setAZ(ang);
            LaserData.setINC(0.0);
            // Must be cRTP before recieve_laser_data runs, or that method would take the cRTPHD
            // branch and only refresh the angle field.
            Globals.ShotProc = Globals.ShotProcNum.cRTP;
            recieve_laser_data();
        }catch (Exception e){
            // Any exception from these steps is caught here and not shown to the user.
            String m = e.getMessage();
        }
    }
    /**
     * Central handler for a completed laser reading. The checks run in a fixed order: an open
     * modal dialog discards the reading, then manual HD, recovery and traverse modes are handled,
     * and only then is a plain shot stored.
     */
    public void recieve_laser_data() {
        // Set while DialogClassify is up, so a reading that arrives before onResume clears the
        // flag is dropped.
        if(Globals.ModalDialogActive) {
            // A dialog is up, handle dispay elsewhere
            return;
        }else if(Globals.ShotProc == Globals.ShotProcNum.cRTPHD){
            // Manual Horizontal Distance
            if(editTextANG != null){
                // Formats the azimuth with the device locale's number format.
                NumberFormat formatter = NumberFormat.getInstance();
                editTextANG.setText(formatter.format(LaserData.getAZ()));
                editTextANG.invalidate();
                // The OK button is made visible after an angle has been received.
                btnManualHDFinish.setVisibility(View.VISIBLE);
                btnManualHDFinish.invalidate();
            }
            return;
        }else if(Globals.ShotProc == Globals.ShotProcNum.cRTrecover) {
            // The spot angle has been zeroed out.
            if (lblTruPointAZ != null){
                // The recovery dialog only needs to know that an angle has arrived; its OK handler
                // reads LaserData.getAZ itself.
                lblTruPointAZ.setText(R.string.TXT_ANGLEZEROED);
                lblTruPointAZ.invalidate();
                btnTruPointTravFinish.setVisibility(View.VISIBLE);
                btnTruPointTravFinish.invalidate();
            }
            return;
        }else if(LaserData.Traverse) {
            // Get the target height out of the dialog and set a global variable & the min for the feature
            // Also stash the note text to be saved on record and calculate xyz.

            switch (Globals.ShotProc) {
                // Reached while the traverse start dialog is open, because rtp_traverse_start
                // leaves ShotProc at cRTP; the reading is the polar shot to the new occupy point.
                case cRTP:
                    // Here when we receive laser data following a traverse start. This section creates the record
                    if (txtTraverseTH.isValid()) {
                        // The traverse target height is kept in LaserData and in the survey file
                        // for the next traverse dialog.
                        LaserData.TraverseTH = txtTraverseTH.getValueAsDouble();
                        Globals.cFile.TraverseTH = LaserData.TraverseTH;
                        Globals.record.Note = txtTraverseNote.getText().toString();
                        Globals.record.Shot1.AZ = LaserData.getAZ();
                        Globals.record.Shot1.INC = LaserData.getINC();
                        Globals.record.Shot1.SD = LaserData.getSD();
                        // The instrument height comes from the main screen field here; the finish
                        // dialog can change it before the record is completed.
                        LaserData.InstHT = txtInstHT.getValueAsDouble();
                        Globals.record.Shot1.InstHt = LaserData.InstHT;
                        Globals.record.Shot1.TargetHt = LaserData.TraverseTH;

                        // The shot is stored in Globals.record but not yet added to
                        // Globals.records; rtp_traverse_finish adds it when its OK is pressed.
                        alertTraverseStart.dismiss();
                        rtp_traverse_finish();
                    }
                    break;
                // Reached from the traverse finish or traverse-to-point dialog after the angle
                // shot toward the backsight; it only reveals the OK button, which then reads the
                // angle.
                case cRTtraverse:
                    // Here when we receive the angle shot following a traverse
                    if(lblTruPointAZ != null) {
                        lblTruPointAZ.setText(R.string.TXT_ANGLEZEROED);
                        lblTruPointAZ.invalidate();
                        btnTruPointTravFinish.setVisibility(View.VISIBLE);
                        btnTruPointTravFinish.invalidate();
                    }
                    break;
            }
            return;
        }else{
            // Just the plain old
            Globals.bAutoShot = ((CheckBox) findViewById(R.id.chkAuto)).isChecked();
            // An invalid height silently discards the reading and leaves the record untouched.
            if(!txtInstHT.isValid()) {return;}
            if(!txtTargetHT.isValid()) {return;}
            // Both heights become the new global defaults as well as the shot's values.
            LaserData.InstHT = txtInstHT.getValueAsDouble();
            Globals.record.Shot1.InstHt = LaserData.InstHT;
            LaserData.TargetHT = txtTargetHT.getValueAsDouble();
            Globals.record.Shot1.TargetHt = LaserData.TargetHT;
            Globals.record.Shot1.AZ = LaserData.getAZ();
            Globals.record.Shot1.INC = LaserData.getINC();
            Globals.record.Shot1.SD = LaserData.getSD();
            // In reshoot mode Globals.record refers to the last record already in Globals.records,
            // so the shot values above replace its measurement in place.
            if(LaserData.Reshoot){
                try{
                    LaserData.Reshoot = false;
                    // Recomputes the stored records after the overwritten shot, saves the file and
                    // returns to plain shooting; any failure is shown as a toast.
                    Globals.records.Recalculate();
                    SurveyFile.WriteFile();
                    rtp_start_new_record();
                }catch(Exception e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }else {
                // A new point takes the current mode and CP1, is a side shot (CpNum 0), and gets
                // its point number allocated only now that a valid reading exists.
                Globals.record.feature.Type = Globals.cFile.ClassificationMode;
                Globals.record.CP1 = Globals.cFile.CP1;
                Globals.record.CpNum = 0;
                Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                Globals.record.Orientation = Record.OrientationType.Fore;

                // Stores the current reference base angle on the record; CalcXYZ below computes
                // the coordinates after it.
                Globals.record.setRefAZ(Globals.cFile.RefTpBaseAngle);
                Globals.records.add(Globals.record);
                Globals.record.Shot1.TargetHt = LaserData.TargetHT;

                // Calculate the xyz for the record before it's written out to file
                Globals.record.CalcXYZ();

                // If the laser picture is present, then it gets stored to a file and loaded as a thumbnail
                if((LaserData.PointImage) != null){
                    // Set the filename of the picture
                    Utilities.ensureReportDirectory();
                    // The picture goes to the next image file in the report directory at JPEG
                    // quality 100.
                    File f = Utilities.getNextPointImageFile();

                    try {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        LaserData.PointImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        ivTPpic.setImageBitmap(LaserData.PointImage);
                        ivTPpic.setVisibility(View.VISIBLE);
                        // Clearing the picture ties it to this one record; if writing fails the
                        // toast shows the error and the picture stays set.
                        LaserData.PointImage = null;
                    }catch(Exception e){
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else{
                    // Without a picture the thumbnail slot is hidden but keeps its layout space.
                    ivTPpic.setVisibility(View.INVISIBLE);
                }
                ivTPpic.invalidate();
            }

            // Turn the laser pointer off and prepare for the next shot
            Globals.truPointWLAN.LaserPointerOff();

            // Show the classify dialog as needed (or grab from the last record)
            show_note_screen_if_needed();
        }
    }
    /**
     * Decides whether the new record needs DialogClassify or can be finished at once. With
     * StoreNotes on, only an auto-shot with a previous record skips the dialog. With StoreNotes
     * off, points never need it, and other types need it only at the start or when the type
     * differs from the last record's.
     */
    private void show_note_screen_if_needed(){
        // Stays false when no rule below asks for the dialog, and in that case the record is
        // finished directly.
        Boolean showNoteScreen = false;
        if(Globals.cFile.StoreNotes){
            if(Globals.cLastRecord == null){
                // No last record, must have just started a survey, go to the classify screen
                showNoteScreen = true;
            }else if(Globals.bAutoShot) {
                // Just grab the last shot's feature and point and add to the current point & feature
                Globals.record.feature.setStringForm(Globals.cLastRecord.feature.getStringForm());
                // The feature string is copied from the last record, and the index is reset to 0
                // afterwards.
                Globals.record.feature.FPIndex = 0;

                // Recall the last note and categories
                if(Globals.RecallLastNote){
                    // The recalled note comes from Globals.LastNote, but the categories come from
                    // the last record.
                    Globals.record.Note = Globals.LastNote;
                    Globals.record.Category = Globals.cLastRecord.Category;
                    Globals.record.SubCategory = Globals.cLastRecord.SubCategory;
                }
            }else{
                showNoteScreen = true;
            }
        }else{
            // With StoreNotes off, a point record never triggers the dialog and keeps whatever
            // feature name it has.
            if(Globals.record.feature.Type == Feature.Mode.Point){}
            else{
            // The comparison uses the current classification mode, so switching the feature button
            // forces a new classification.
            if(Globals.cLastRecord == null){
                // No last record, must have just started a survey, go to the classify screen
                showNoteScreen = true;
            }else if(Globals.cLastRecord.feature.Type != Globals.cFile.ClassificationMode){
                    // We're shooting a different feature type, need to classify
                    showNoteScreen = true;
                }else{
                    // Same feature type, carry over the feature name
                    Globals.record.feature.Name = Globals.cLastRecord.feature.Name;
                }
            }
        }

        // When the dialog is shown, this method does not save the file or start a new record;
        // onResume starts the next record when the user returns.
        if(showNoteScreen){
            if(Globals.RecallLastNote){Globals.record.Note = Globals.LastNote;}

            Intent myIntent = new Intent(RTP_shotscreen.this, DialogClassify.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            RTP_shotscreen.this.startActivity(myIntent);

            // Makes recieve_laser_data ignore readings until onResume clears the flag.
            Globals.ModalDialogActive = true;
        }else{
            // this should only trigger the very first time after the project has just been started
            if(Globals.cLastRecord == null) {Globals.cLastRecord = new Record();}
            // cLastRecord takes the finished record's string form; auto-shot carry-over and the
            // type comparison above read it for the next record.
            Globals.cLastRecord.setStringForm(Globals.record.getStringForm());
            // Only line, curve and area records go into the feature hash.
            if(Globals.record.feature.Type != Feature.Mode.Point) {HashSupport.HashAdd(Globals.record);}
            SurveyFile.WriteFile();
            rtp_start_new_record();
        }
    }
    /**
     * Highlights the button for mode m through feature_select, which also sets
     * Globals.cFile.ClassificationMode to m. A null mode would throw in the switch.
     */
    private void assert_selected_feature(Feature.Mode m){
        switch (m){
            case Line: feature_select(findViewById(R.id.btn_rtp_line));
                break;
            case Area: feature_select(findViewById(R.id.btn_rtp_area));
                break;
            case Curve: feature_select(findViewById(R.id.btn_rtp_curve));
                break;
            case Point: feature_select(findViewById(R.id.btn_rtp_point));
                break;
        }
    }
    /**
     * Click handler of the four feature buttons and target of assert_selected_feature. It resets
     * every icon to its unselected form, then marks the chosen one and stores its mode. A view
     * with another id leaves all four unselected and the mode unchanged.
     */
    public void feature_select(View v){
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_area), "area_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_curve), "curve_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_line), "line_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_point), "point_r");

        switch(v.getId()){
            case R.id.btn_rtp_area:
                // Turn off auto-shoot if switching modes
                if (Globals.cFile.ClassificationMode != Feature.Mode.Area){
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Area;
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_area), "area_b");
                break;
            case R.id.btn_rtp_curve:
                // Turn off auto-shoot if switching modes
                if (Globals.cFile.ClassificationMode != Feature.Mode.Curve){
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }

                Globals.cFile.ClassificationMode = Feature.Mode.Curve;
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_curve), "curve_b");
                break;
            case R.id.btn_rtp_line:
                // Turn off auto-shoot if switching modes
                if (Globals.cFile.ClassificationMode != Feature.Mode.Line){
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }

                Globals.cFile.ClassificationMode = Feature.Mode.Line;
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_line), "line_b");
                break;
            // Last case of the switch, so no break is needed.
            case R.id.btn_rtp_point:
                // Turn off auto-shoot if switching modes
                if (Globals.cFile.ClassificationMode != Feature.Mode.Point){
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Point;
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_point), "point_b");
        }
    }
    /**
     * Leaves reshoot mode without storing anything; the record being reshot keeps its old shot.
     */
    public void cancel_reshoot(View v){
        LaserData.Reshoot = false;
        rtp_start_new_record();
    }
    /**
     * Clears the traverse flag and discards any partly built traverse record by starting a new
     * one.
     */
    public void cancel_traverse(View v){
        LaserData.Traverse = false;
        rtp_start_new_record();
    }
    /**
     * Opens the calc popup and its submenus; it is blocked during a reshoot so Globals.record
     * still points to the record being reshot.
     */
    public void show_calc_menu(View view){
        if(LaserData.Reshoot) return;

        // This is necessary to apply the custom style to the popup menu
        final ImageView btnCalc = (ImageView) view;
        // Wrapping the context applies the popup style, and the item listener builds its own
        // wrapper for the same reason.
        Context Wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu mnu = new PopupMenu(Wrapper, view);

        // Submenus are built inside the item listener and anchored to the same calc button.
        mnu.getMenuInflater().inflate(R.menu.menu_calc_rae_raz, mnu.getMenu());
        mnu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mnuItem) {
                // This is necessary to apply the custom style to the popup menu
                Context Wrapper = new ContextThemeWrapper(RTP_shotscreen.this, R.style.popupMenuStyle);
                switch (mnuItem.getItemId()) {
                    case R.id.mnu_calc_closure:
                        PopupMenu mnuClosure = new PopupMenu(Wrapper, btnCalc);
                        mnuClosure.getMenuInflater().inflate(R.menu.menu_calc_closure, mnuClosure.getMenu());
                        mnuClosure.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.mnu_closure_closed_traverse:
                                        closure_closed();
                                        break;
                                    case R.id.mnu_closure_open_traverse:
                                        closure_open();
                                        break;
                                }
                                return true;
                            }
                        });
                        mnuClosure.show();
                        break;
                    case R.id.mnu_calc_volume:
                        start_volume();
                        break;
                    case R.id.mnu_calc_area:
                        PopupMenu mnuArea = new PopupMenu(Wrapper, btnCalc);
                        // Utilities chooses which area menu resource to show.
                        mnuArea.getMenuInflater().inflate(Utilities.AreaMenuCaptionID(), mnuArea.getMenu());
                        mnuArea.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.mnu_area_of_all_points:
                                        area_of_all_points();
                                        break;
                                    case R.id.mnu_area_of_side_shots:
                                        area_of_side_shots();
                                        break;
                                    case R.id.mnu_area_of_traverse:
                                        area_of_traverse();
                                        break;
                                    case R.id.mnu_area_of_feature:
                                        area_of_feature_step1();
                                        break;
                                }
                                return true;
                            }
                        });
                        mnuArea.show();
                        break;
                    case R.id.mnu_calc_point_to_point:
                        point_to_point1(btnCalc);
                        break;
                    case R.id.mnu_calc_point_to_line:
                        point_to_line1(btnCalc);
                        break;
                    case R.id.mnu_calc_height:
                        // The height and missing-line tools run as separate activities.
                        Intent myIntent = new Intent(getApplicationContext(), DialogHeightRTP.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RTP_shotscreen.this.startActivity(myIntent);
                        break;
                    case R.id.mnu_calc_missing_line:
                        Intent myIntent2 = new Intent(getApplicationContext(), DialogMissingLineRTP.class);
                        myIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RTP_shotscreen.this.startActivity(myIntent2);
                        break;
                }
                return true;
            }
        });
        mnu.show();
    }
    // Area calc methods
    public void area_of_all_points(){
        // Uses every stored record; fewer than three is reported instead of computed.
        areaRecords = new ArrayList<>();
        for (int i =0; i < Globals.records.size(); i ++){
            areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }
        if(areaRecords.size() < 3){
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        // With reminders on, the reminder dialog's OK computes the area from the list built above,
        // so the result appears only after the reminder.
        if(Globals.Reminders){
            area_message(R.string.REM_AREAALL);
            return;
        }

        // Trig.AreaOfRecords computes the area from the AreaRecords in the order of
        // Globals.records.
        area_result(getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(areaRecords));
    }
    /**
     * Same flow as area_of_all_points, but only side shots (CpNum 0) are used.
     */
    public void area_of_side_shots(){
        areaRecords = new ArrayList<>();
        for (int i =0; i < Globals.records.size(); i ++){
            // A record counts as a side shot when CpNum is 0, the value given to every plain point
            // in recieve_laser_data.
            if(Globals.records.get(i).CpNum == 0) areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }
        if(areaRecords.size() < 3){
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        if(Globals.Reminders){
            area_message(R.string.REM_AREASIDE);
            return;
        }

        area_result(getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(areaRecords));
    }
    /**
     * Same flow again, using only control point records (CpNum above 0), that is the traverse
     * stations.
     */
    public void area_of_traverse(){
        areaRecords = new ArrayList<>();
        for (int i =0; i < Globals.records.size(); i ++){
            if(Globals.records.get(i).CpNum > 0) areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }
        if(areaRecords.size() < 3){
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        if(Globals.Reminders){
            area_message(R.string.REM_AREATRAV);
            return;
        }

        area_result(getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(areaRecords));
    }
    /**
     * Checks that the survey has named features, then either shows the reminder, whose OK leads to
     * step 2, or goes straight to step 2.
     */
    public void area_of_feature_step1(){
        // Step 1 is to get the name of the feature from the user
        featurenames = Utilities.getFeatureNames(getApplicationContext());
        if(featurenames.length == 0) {
            area_message((R.string.ERR_NOFEATURES));
            return;
        }

        if(Globals.Reminders){
            area_message(R.string.REM_AREAFEATURE);
            return;
        }

        area_of_feature_step2();
    }
    /**
     * Shows a spinner of the feature names from step 1, and on Next collects the records of the
     * chosen feature and computes their area.
     */
    public void area_of_feature_step2(){
        // Step 2 is to prompt the user for the selected feature
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_area_feature, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final Spinner lstFeature = (Spinner) view.findViewById(R.id.namelist_spinner);
        // The spinner lists exactly the strings in featurenames, so the match below must rebuild
        // the same text.
        ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.spinner_item, featurenames);
        lstFeature.setAdapter(adapter);

        builder
            .setCancelable(false)
            .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
            .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            // This is over-ridden below
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        // Overrides Next after show so the dialog's buttons exist.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A record is matched when the selected name is its feature's caption and name, as
                // Utilities.getFeatureNames lists them. Records with an empty name are skipped.
                String selectedfeaturename = lstFeature.getSelectedItem().toString();
                // The dialog closes before the check, so an error message appears with no way back
                // into the selection.
                alert.dismiss();
                areaRecords = new ArrayList<>();
                for (int i = 0; i < Globals.records.size(); i++) {
                    Record r = Globals.records.get(i);
                    if (r.feature != null) {
                        if (r.feature.Name.length() > 0){
                            // Point features get an empty caption, so the built string starts with
                            // a space; only line, curve and area records can match a name listed
                            // with a caption.
                            String caption = r.feature.Type == Feature.Mode.Area ? getString(R.string.CAP_AREA)
                                    : r.feature.Type == Feature.Mode.Curve ? getString(R.string.CAP_CURVE)
                                    : r.feature.Type == Feature.Mode.Line ? getString(R.string.CAP_LINE) : "";
                            // For example, if the line caption were Line and a record's name
                            // Fence, the record is used only when the spinner text is exactly Line
                            // Fence.
                            if (selectedfeaturename.equals(caption + " " + r.feature.Name)) {
                                areaRecords.add(new AreaRecord(Globals.records.get(i)));
                            }
                        }
                    }
                }
                // Three records are needed for a polygon area, the same limit as the other area
                // commands.
                if (areaRecords.size() < 3) {
                    area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
                    return;
                }

                area_result(getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(areaRecords));
            }
        });
    }
    /**
     * Shows a one-button message. On OK, the reminder ids run the calculation they guard, the
     * area-of-feature reminder opens step 2, and plain error ids such as the three-shot error only
     * close the dialog.
     */
    public void area_message(final int stringID){
        // Messages like "at least 3 recs for area calc" & reminders before the calc
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(stringID);
        builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The string resource id itself selects the follow-up, so each reminder needs its
                // own id.
                switch (stringID){
                    case R.string.REM_AREAALL:
                        area_result(getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(areaRecords));
                        break;
                    case R.string.REM_AREASIDE:
                        area_result(getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(areaRecords));
                        break;
                    case R.string.REM_AREATRAV:
                        area_result(getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(areaRecords));
                        break;
                    case R.string.REM_AREAFEATURE:
                        area_of_feature_step2();
                        break;
                    case R.string.MNU_AREAOFFEATURE:
                        area_result(getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(areaRecords));
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        }
    /**
     * Formats an area in square metres or square feet depending on the survey units and shows it
     * with Save and Close. Save appends a Result to Globals.results and writes the file.
     */
    public void area_result(String caption, Double area){

        // val is the single-line text that Save stores; popupString is the version shown in the
        // dialog.
        String val = getString(R.string.TXT_AREA) + " = " + Utilities.FormatNum(area) + " ";
        String popupString;

        // In metric surveys an area over 10000 m² also shows hectares; for example 25000 gives
        // 2.5, formatted by FormatNum.
        if (Globals.cFile.Meters){
            popupString = val + getString(R.string.TXT_M2);
            val = popupString;
            // The dialog puts the hectares on a new line, while the saved value keeps them on the
            // same line after a space.
            if(area > 10000){
                popupString += "\n" + Utilities.FormatNum(area/10000) + " " + getString(R.string.TXT_HECTARES);
                val += " " + Utilities.FormatNum(area/10000) + " " + getString(R.string.TXT_HECTARES);
            }
        }else{
            popupString = val + getString(R.string.TXT_FT2);
            val = popupString;
            // Imperial surveys add acres above this constant, using the same constant as divisor;
            // for example 87120.348481 ft², twice the constant, shows 2 acres.
            if(area > 43560.1742405){
                popupString += "\n" + Utilities.FormatNum(area/43560.1742405) + " " + getString(R.string.TXT_ACRES);
                val += " " + Utilities.FormatNum(area/43560.1742405) + " " + getString(R.string.TXT_ACRES);
            }
        }
        // The Result is built before the dialog opens but is added to Globals.results only if Save
        // is pressed.
        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = val;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_area_result, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final TextView lblCaption = (TextView) view.findViewById(R.id.lbl_area_result_caption);
        lblCaption.setText(caption);

        final TextView t1 = (TextView) view.findViewById(R.id.lbl_area_result);
        t1.setText(popupString);

        builder
                .setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                });

        final AlertDialog alert = builder.create();
        // For the neutral button, that is not part of the original setup of the alert dialog
        // so it's handled inside of onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

            // Buttons exist only after show; both listeners below replace the default ones, so the
            // dialog closes only through their dismiss calls.
            alert.show();

            // For the neutral button: setOnClickListener over-ride
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving writes the whole survey file, results included.
                        Globals.results.add(cResult);
                        SurveyFile.WriteFile();
                        alert.dismiss();
                    }
                });

                // For positive button: setOnClickListener over-ride
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
        }
    // Closure calculations from here to below
    public void closure_closed(){
        // Closed traverse closure: the takeoff and tie points should share coordinates. Their 3D
        // difference is the mistie, and it is compared with the traverse length between them.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_closure_closed, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final Spinner lstTakeOffPt = (Spinner) view.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) view.findViewById(R.id.spinnerTiePt);
        // The same control point list fills both spinners; each entry is parsed as an integer
        // point number later.
        final String[] CpNumList = Globals.records.getControlPointList(true);
        ArrayAdapter<String> adapterTakeOffPt = new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList);
        ArrayAdapter<String> adapterTiePt = new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList);
        lstTakeOffPt.setAdapter(adapterTakeOffPt);
        lstTiePt.setAdapter(adapterTiePt);

        TextView lblPointNumberCaption = (TextView) view.findViewById(R.id.lblPointNumberCaption);
        String pointNumberCaptionString;
        pointNumberCaptionString = getString(R.string.MNU_CLOSEDTRAVERSE) +
                "\r\n" +
                Integer.toString(Globals.cFile.MaxPointNumber()) +
                " " + getString(R.string.TXT_POINTS);
        lblPointNumberCaption.setText(pointNumberCaptionString);

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // The tie point defaults to the last control point in the list, the takeoff point
                // to the first.
                if (CpNumList.length > 1) {
                    lstTiePt.setSelection(CpNumList.length - 1);
                }
            }
        });
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The point numbers are stored in the activity's iTakeOffPt and iTiePt fields.
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
                // Choosing the same point twice shows a toast and leaves the dialog open for
                // another choice.
                if (iTakeOffPt == iTiePt) {
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();

                Record takeOffPtRec = Globals.records.getRecordByPointNumber(iTakeOffPt);
                Record tiePtRec = Globals.records.getRecordByPointNumber(iTiePt);
                // The differences are tie minus takeoff; for example dX 0.12, dY -0.16 and dZ 0
                // give a mistie of 0.2.
                double dX = tiePtRec.X - takeOffPtRec.X;
                double dY = tiePtRec.Y - takeOffPtRec.Y;
                double dZ = tiePtRec.Z - takeOffPtRec.Z;
                // TravLength supplies the traverse distance between the two points.
                double distance = Globals.records.TravLength(iTakeOffPt, iTiePt);
                double mistie = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                // distance/mistie is the ratio shown after 1:. The rounded value is the mistie as
                // a percentage of the distance to three decimals. For example distance 500 and
                // mistie 0.25 give 2000, then 100/2000 = 0.05, which rounds to 0.05.
                double closureRatio = distance/mistie;
                closureRatio = Math.round(100 / closureRatio * 1000) / 1000.0;
                show_closure_result(getString(R.string.MNU_CLOSEDTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, distance, mistie, closureRatio);
            }
        });
    }
    /**
     * Open traverse closure: the user types known coordinates for the tie point, and the mistie is
     * the 3D difference between the computed tie point and those coordinates. The takeoff point is
     * only used for the traverse length.
     */
    public void closure_open(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_closure_open, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final Spinner lstTakeOffPt = (Spinner) view.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) view.findViewById(R.id.spinnerTiePt);
        final VEditText txtX = (VEditText) view.findViewById(R.id.txtX);
        // The known coordinates start at 0 in each field.
        txtX.setValueAsDouble(0.0);
        final VEditText txtY = (VEditText) view.findViewById(R.id.txtY);
        txtY.setValueAsDouble(0.0);
        final VEditText txtZ = (VEditText) view.findViewById(R.id.txtZ);
        txtZ.setValueAsDouble(0.0);
        final String[] CpNumList = Globals.records.getControlPointList(true);
        ArrayAdapter<String> adapterTakeOffPt = new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList);
        ArrayAdapter<String> adapterTiePt = new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList);
        lstTakeOffPt.setAdapter(adapterTakeOffPt);
        lstTiePt.setAdapter(adapterTiePt);

        TextView lblPointNumberCaption = (TextView) view.findViewById(R.id.lblPointNumberCaption);
        String pointNumberCaptionString;
        pointNumberCaptionString = getString(R.string.MNU_OPENTRAVERSE) + "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS);
        lblPointNumberCaption.setText(pointNumberCaptionString);

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // As in closure_closed, the tie point defaults to the last control point.
                if (CpNumList.length > 1) {lstTiePt.setSelection(CpNumList.length - 1);}
            }
        });
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
                if (iTakeOffPt == iTiePt) {
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }

                // Invalid coordinates leave the dialog open without any message.
                if (txtX.isValid() && txtY.isValid() && txtZ.isValid()) {
                    alert.dismiss();

                    Record tiePtRec = Globals.records.getRecordByPointNumber(iTiePt);
                    // Differences are computed minus known, so the signs show where the computed
                    // point lies relative to the typed one.
                    double dX = tiePtRec.X - txtX.getValueAsDouble();
                    double dY = tiePtRec.Y - txtY.getValueAsDouble();
                    double dZ = tiePtRec.Z - txtZ.getValueAsDouble();
                    // The closure ratio and the percentage use the same arithmetic as
                    // closure_closed.
                    double distance = Globals.records.TravLength(iTakeOffPt, iTiePt);
                    double mistie = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                    double closureRatio = distance/mistie;
                    closureRatio = Math.round(100 / closureRatio * 1000) / 1000.0;
                    show_closure_result(getString(R.string.MNU_OPENTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, distance, mistie, closureRatio);

                }

            }
        });
    }
    /**
     * Opens the volume setup screen only when at least three records exist; otherwise it returns
     * with no message.
     */
    public void start_volume() {
        // Fewer than three records cannot enclose a volume, so nothing is opened.
        if (Globals.records.size() < 3) return;
        Intent intent = new Intent(this, ActivityVolumeSetup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }
    /**
     * First of three prompts for point-to-line distance. It asks for the point to measure from and
     * stores it in calcPoint1.
     */
    public void point_to_line1(View view){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final TextView lblShootNewCPcaption = (TextView) v.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) v.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) v.findViewById(R.id.txtPointNumber);
        // Shows or hides the keyboard whenever the number field's focus changes.
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
      builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();

        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_POINT));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value of 0 leaves the dialog open with no message.
                calcPoint1 = txtPointNumber.getValueAsInt();
                if(calcPoint1 == 0) {return;}

                // The point must exist in the stored records before the next prompt opens.
                if(!Globals.records.isValidPointNumber(calcPoint1)){
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                // The prompts chain through the shared calcPoint fields, so each later step relies
                // on the earlier ones.
                point_to_line2();
            }
        });
    }
    /**
     * Second prompt: the first point of the line. It must exist and differ from the measured
     * point.
     */
    public void point_to_line2(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final TextView lblShootNewCPcaption = (TextView) v.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) v.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) v.findViewById(R.id.txtPointNumber);
        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();

        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_FIRSTLINEPOINT));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open until a valid, different point number is entered.
                calcPoint2 = txtPointNumber.getValueAsInt();
                if(calcPoint2 == 0) {return;}
                if(Globals.records.isValidPointNumber(calcPoint2) && calcPoint1 != calcPoint2){
                    alert.dismiss();
                    point_to_line3();
                }else{
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Third prompt: the second point of the line. It projects point 1 onto the segment from point
     * 2 to point 3, then shows the distance from point 1 to the foot of that projection.
     */
    public void point_to_line3(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final TextView lblShootNewCPcaption = (TextView) v.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) v.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) v.findViewById(R.id.txtPointNumber);
        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();

        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_SECONDLINEPOINT));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The third point must exist and differ from both earlier points.
                calcPoint3 = txtPointNumber.getValueAsInt();
            if(calcPoint3 == 0) {return;}
            if(Globals.records.isValidPointNumber(calcPoint3) && calcPoint1 != calcPoint3 && calcPoint2 != calcPoint3){
                Record r1,r2,r3;
                r1 = Globals.records.getRecordByPointNumber(calcPoint1);
                r2 = Globals.records.getRecordByPointNumber(calcPoint2);
                r3 = Globals.records.getRecordByPointNumber(calcPoint3);

                // Both shots are created fresh for each calculation; the origin holds point 1's
                // coordinates.
                cOriginShot = new Shot();
                cResultShot = new Shot();

                cOriginShot.X = r1.X;
                cOriginShot.Y = r1.Y;
                cOriginShot.Z = r1.Z;

                // Project point r1 onto the line through r2 and r3
                Double d32 = Math.sqrt(Math.pow((r3.X - r2.X),2) + Math.pow((r3.Y - r2.Y),2) + Math.pow((r3.Z - r2.Z),2));
                // v1 is the dot product of (r1 - r2) and (r3 - r2), and the division by the
                // squared length of r2 to r3 turns it into the fraction along the segment. For
                // example r2 = (0,0,0), r3 = (10,0,0) and r1 = (4,3,0) give 40/100 = 0.4.
                Double v1 = ((r1.X - r2.X) * (r3.X - r2.X)) + ((r1.Y - r2.Y)*(r3.Y-r2.Y)) + ((r1.Z - r2.Z)*(r3.Z-r2.Z));
                v1 = v1 / Math.pow(d32,2);

                int i;
                // i becomes 1 when v1 is below 0 or above 1, that is when the foot lies beyond r2
                // or r3; for example r1 = (12,3,0) gives v1 = 1.2.
                i = v1<0.0 ? 1 : 0;
                i |= v1 > 1 ? 1 : 0;

                // A foot outside the segment shows the geometry error and keeps the dialog open.
                if (i == 1){
                    String err = getString(R.string.ERR_GEOMETRYERROR);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                // The foot is r2 plus v1 times the segment; for 0.4 in the example it is (4,0,0).
                cResultShot.X = r2.X + v1 * (r3.X - r2.X);
                cResultShot.Y = r2.Y + v1 * (r3.Y - r2.Y);
                cResultShot.Z = r2.Z + v1 * (r3.Z - r2.Z);

                // CalcSD fills cResultShot's SD, azimuth and inclination relative to the origin;
                // in the example SD is 3.
                cResultShot.CalcSD(cOriginShot);

                String s = getString(R.string.TXT_FROMPOINT) +
                    " " + Integer.toString(calcPoint1) + " " +
                    getString(R.string.TXT_TOLINEDEFINEDBYPOINTS) +
                    " " + Integer.toString(calcPoint2) +
                    " " + getString(R.string.TXT_AND) +
                    " " + Integer.toString(calcPoint3);
                // show_distance_result reads cResultShot, so the shot must be complete before this
                // call.
                show_distance_result(getString(R.string.MNU_POINTTOLINE), s);

            }else{
                String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
            }
        }
    });
}
    /**
     * First prompt for point-to-point distance. It stores the point number in calcPoint1 and its
     * coordinates in cOriginShot, which point_to_point2 measures from.
     */
    public void point_to_point1(View view) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final TextView lblShootNewCPcaption = (TextView) v.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) v.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) v.findViewById(R.id.txtPointNumber);
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            }
        });
        alert.show();

        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOPOINT));
        lblPointNumber.setText(getString(R.string.CAP_FIRSTPOINT));
        alert.getButton(AlertDialog.BUTTON_POSITIVE);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value of 0 leaves the dialog open with no message; an unknown point shows a
                // toast and also keeps it open.
                calcPoint1 = txtPointNumber.getValueAsInt();
                if(calcPoint1 == 0) {return;}
                if(!Globals.records.isValidPointNumber(calcPoint1)){
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }else{
                    Record r1;
                    r1 = Globals.records.getRecordByPointNumber(calcPoint1);
                    // A new origin shot is made each time so no values remain from an earlier
                    // calculation.
                    cOriginShot = new Shot();
                    cOriginShot.X = r1.X;
                    cOriginShot.Y = r1.Y;
                    cOriginShot.Z = r1.Z;
                    alert.dismiss();
                    point_to_point2();
                }

            }
        });
    }
    /**
     * Second prompt. It puts the second point's coordinates in cResultShot and computes the shot
     * from the origin saved by point_to_point1.
     */
    public void point_to_point2(){
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.dialog_point_number_prompt, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);

            final TextView lblShootNewCPcaption = (TextView) v.findViewById(R.id.lblShootNewCPcaption);
            final TextView lblPointNumber = (TextView) v.findViewById(R.id.lblPointNumber);
            final VEditText txtPointNumber = (VEditText) v.findViewById(R.id.txtPointNumber);

            builder
                    .setCancelable(false)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        // This is over-ridden below
                        }
                    })
            ;
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });
            alert.show();

        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOPOINT));
        lblPointNumber.setText(getString(R.string.CAP_SECONDPOINT));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint2 = txtPointNumber.getValueAsInt();
                if(calcPoint2 == 0){return;}
                // The second point must exist and differ from the first.
                if(Globals.records.isValidPointNumber(calcPoint2) && calcPoint1 != calcPoint2){
                Record r2;
                r2 = Globals.records.getRecordByPointNumber(calcPoint2);
                cResultShot = new Shot();
                cResultShot.X = r2.X;
                cResultShot.Y = r2.Y;
                cResultShot.Z = r2.Z;
                // CalcSD supplies the slope distance, azimuth and inclination that the result
                // dialog shows.
                cResultShot.CalcSD(cOriginShot);
                alert.dismiss();

                String s = getString(R.string.TXT_FROMPOINT) +
                        " " + Integer.toString(calcPoint1) +
                        getString(R.string.TXT_TOPOINT) +
                        " " + Integer.toString(calcPoint2);
                show_distance_result(getString(R.string.MNU_POINTTOPOINT), s);
            }else{
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Shows the shot held in cResultShot and offers to save it. The caller must have filled
     * cResultShot and run CalcSD first.
     */
    private void show_distance_result(String s1, String val){
        // Result saved when the save button is pressed
        final Result cResult = new Result();
        cResult.Caption = s1;
        // The saved value joins the description and each quantity with ~ separators, the same form
        // the closure result uses.
        cResult.Value = val +
                "~" + getString(R.string.TXT_SDEQUALS) + " " + Utilities.FormatNum(cResultShot.SD) +
                "~" + getString(R.string.TXT_ANGLEEQUALS) + " " + Utilities.FormatNum(cResultShot.AZ) +
                "~" + getString(R.string.TXT_INCEQUALS) + " " + Utilities.FormatNum(cResultShot.INC) +
                "~" + getString(R.string.TXT_HDEQUALS) + " " + Utilities.FormatNum(cResultShot.HD())+
                "~" + getString(R.string.TXT_VDEQUALS) + " " + Utilities.FormatNum(cResultShot.VD());

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_calc_result, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        builder
                .setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ; //ends alert dialog

        final AlertDialog alert = builder.create();

        // The dialog shows the same five numbers as the saved value, formatted by FormatNum.
        final TextView txtSlopeDistance = (TextView) view.findViewById(R.id.calc_result_sd);
        txtSlopeDistance.setText(Utilities.FormatNum(cResultShot.SD));
        final TextView txtAngle = (TextView) view.findViewById(R.id.calc_result_angle);
        txtAngle.setText(Utilities.FormatNum(cResultShot.AZ));
        final TextView txtInc = (TextView) view.findViewById(R.id.calc_result_inc);
        txtInc.setText(Utilities.FormatNum(cResultShot.INC));
        final TextView txtHD = (TextView) view.findViewById(R.id.calc_result_hd);
        txtHD.setText(Utilities.FormatNum(cResultShot.HD()));
        final TextView txtVD = (TextView) view.findViewById(R.id.calc_result_vd);
        txtVD.setText(Utilities.FormatNum(cResultShot.VD()));

        // For the neutral button, that is not part of the original setup of the alert dialog
        // so it's handled inside of onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();

        // For the neutral button: setOnClickListener over-ride
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving appends to Globals.results and writes the whole survey file.
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        // For positive button: setOnClickListener over-ride
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });


}
    /**
     * Shows a closure result and offers to save it. closureRatio arrives as the rounded
     * percentage, while the 1:N form is recomputed here from distance and mistie.
     */
    private void show_closure_result(String caption, int takeOffPt, int tiePt, double dX, double dY, double dZ, double distance, double mistie, double closureRatio){
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_closure_result, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final TextView txtTakeOffPt = (TextView) view.findViewById(R.id.closure_result_takeoff);
        txtTakeOffPt.setText(Integer.toString(takeOffPt));
        final TextView txtTiePt = (TextView) view.findViewById(R.id.closure_result_tie);
        txtTiePt.setText(Integer.toString(tiePt));

        final TextView txtDX = (TextView) view.findViewById(R.id.closure_result_dx);
        txtDX.setText(Utilities.FormatNum(dX));
        final TextView txtDY = (TextView) view.findViewById(R.id.closure_result_dy);
        txtDY.setText(Utilities.FormatNum(dY));
        final TextView txtDZ = (TextView) view.findViewById(R.id.closure_result_dz);
        txtDZ.setText(Utilities.FormatNum(dZ));

        final TextView txtMistie = (TextView) view.findViewById(R.id.closure_result_mistie);
        txtMistie.setText(Utilities.FormatNum(mistie));
        final TextView txtDistance = (TextView) view.findViewById(R.id.closure_result_distance);
        txtDistance.setText(Utilities.FormatNum(distance));
        final TextView txtClosure = (TextView) view.findViewById(R.id.closure_result_ratio);

        double dClosureRatio;
        // For example distance 500 and mistie 0.25 give 2000, shown as 1:2000 followed by the
        // percentage 0.05 to three decimals.
        dClosureRatio = distance / mistie;
        String closureRatioText = "";
        closureRatioText = "1:"+Utilities.FormatNum(dClosureRatio)+" ("+Utilities.FormatNum(closureRatio,3)+")";
        txtClosure.setText(closureRatioText);

        String val;
        // The saved text holds the same values as the dialog, joined with ~ separators.
        val = getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(takeOffPt) +
                "~" + getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(tiePt) +
                "~dX = " + Utilities.FormatNum(dX) +
                "~dY = " + Utilities.FormatNum(dY)+
                "~dZ = " + Utilities.FormatNum(dZ) +
                "~" + getString(R.string.TXT_MISTIE) + " = " + Utilities.FormatNum(mistie) +
                "~" + getString(R.string.TXT_DISTANCE) + " = " + Utilities.FormatNum(distance)+
                "~" + getString(R.string.TXT_CLOSURERATIO) + " = 1:" + Utilities.FormatNum(dClosureRatio) + " (" + Utilities.FormatNum(closureRatio,3)+")";
        // The Result is stored only if Save is pressed.
        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = val;

        builder
                .setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ; //ends alert dialog

        final AlertDialog alert = builder.create();

        // For the neutral button, that is not part of the original setup of the alert dialog
        // so it's handled inside of onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
            alert.show();

        // For the neutral button: setOnClickListener over-ride
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Globals.results.add(cResult);
            SurveyFile.WriteFile();
            alert.dismiss();
        }
    });

        // For positive button: setOnClickListener over-ride
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alert.dismiss();
        }
    });
}
    /**
     * Starts a traverse to a new occupy point. It is blocked during a reshoot or an active
     * traverse. The dialog has only Cancel, because the polar shot that recieve_laser_data
     * receives in cRTP mode completes this step and opens rtp_traverse_finish.
     */
    public void rtp_traverse_start(View v){
        // This is the start of a traverse
        if(LaserData.Reshoot || LaserData.Traverse) return;

        // The dialog inflates its own fire button, so the fields below point at this dialog's
        // views.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_traverse_start, null);

        Utilities.set_icon_images(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        txtTraverseTH = (VEditText) view.findViewById(R.id.txtTraverseTH);
        txtTraverseNote = (VEditText) view.findViewById(R.id.txtTraverseNote);
        ivFireButtonTraverse = (ImageView) view.findViewById(R.id.btn_rtp_fire);
        builder.setView(view);
        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    // Cancelling clears the traverse flag and the dialog's fire button, discards
                    // the record and hides the keyboard.
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        ivFireButtonTraverse = null;
                        rtp_start_new_record();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                });

        alertTraverseStart = builder.create();
        alertTraverseStart.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alertTraverseStart.show();
        // The target height is filled after show, taken from the survey file's last traverse
        // height.
        txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);

        // With cRTP and Traverse both set, the next reading takes the traverse cRTP case rather
        // than the plain branch.
        Globals.ShotProc = Globals.ShotProcNum.cRTP;
        LaserData.Traverse = true;
    }
    /**
     * Second traverse step, opened from recieve_laser_data after the shot to the new point. It
     * lets the user change the instrument height and take an angle shot back to the old station.
     * OK turns the record into a control point, sets the new reference angle, adds the record and
     * saves.
     */
    private void rtp_traverse_finish(){
        // This gives the user a chance to adjust instht & shoot to refesh azimuth if necessary and then calculates
        // xyz based on the recorded data for the traverse prism shot.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_rtp_traverse_finish, null);
        Utilities.set_icon_images(view);

        builder.setView(view);

        // These views replace the start dialog's ones, so fire_laser and recieve_laser_data now
        // act on this dialog.
        ivFireButtonTraverse = (ImageView) view.findViewById(R.id.btn_rtp_fire);
        lblTruPointAZ = (TextView) view.findViewById(R.id.lblPointZeroed);

        txtTraverseIH = (VEditText) view.findViewById(R.id.txtTraverseIH);
        // The instrument height field starts at the height used for the traverse shot.
        txtTraverseIH.setValueAsDouble(LaserData.InstHT);

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    // Cancel drops the traverse record, which was never added to Globals.records.
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        ivFireButtonTraverse = null;
                        rtp_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This gets over-ridden below
                    }
                })
        ;

        alertTraverseFinish = builder.create();
        alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // OK stays hidden until the cRTtraverse case of recieve_laser_data reports an
                // angle reading.
                btnTruPointTravFinish = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
                btnTruPointTravFinish.setVisibility(View.INVISIBLE);
                btnTruPointTravFinish.setTextColor(Globals.LTIred);
                btnTruPointTravFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);


            }
        });
        alertTraverseFinish.show();
        // Overrides OK after show; an invalid instrument height keeps the dialog open.
        alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(txtTraverseIH.isValid()) {
                    // The new height becomes both the global and the file default.
                    LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                    Globals.cFile.InstHT = LaserData.InstHT;

                    // A traverse station is stored as a point feature with its own control point
                    // number, allocated only if it has none yet.
                    Globals.record.feature.Type = Feature.Mode.Point;
                    if (Globals.record.CpNum == 0) {
                        Globals.record.CpNum = Globals.cFile.AllocateCP();
                    }

                    Globals.record.CP1 = Globals.cFile.CP1;
                    // The point number is allocated only on OK, so a cancelled traverse uses no
                    // number.
                    Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                    Globals.record.Orientation = Record.OrientationType.Fore;
                    Globals.record.setRefAZ(Globals.cFile.RefTpBaseAngle);

                    // CalcXYZ must run before calculateNewRefAngle, which reads this record's X, Y
                    // and Z.
                    Globals.record.CalcXYZ();

                    // The azimuth used is the last reading, the angle shot taken in this dialog.
                    calculateNewRefAngle();

                    // calculateNewRefAngle has already made this record's control point the
                    // current CP1 before the record is added.
                    Globals.records.add(Globals.record);

                    LaserData.Traverse = false;
                    ivFireButtonTraverse = null;
                    alertTraverseFinish.dismiss();
                    Globals.ShotProc = Globals.ShotProcNum.cRTP;
                    SurveyFile.WriteFile();
                    // Ends in plain mode with a fresh record and the new reference angle.
                    rtp_start_new_record();
                }
            }
        });

        // Set after show, so fire_laser now takes angle measurements and the next reading reaches
        // the cRTtraverse case.
        Globals.ShotProc = Globals.ShotProcNum.cRTtraverse;
    }
    /**
     * Re-derives the reference base angle at the current occupy point from an angle shot: to the
     * reference azimuth at the origin, or back to the previous control point elsewhere. Opened by
     * a long press on the traverse button.
     */
    private void rtp_recover_angle(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_rtp_recover_angle, null);

        Utilities.set_icon_images(view);

        builder.setView(view);
        ivFireButtonTraverse = (ImageView) view.findViewById(R.id.btn_rtp_fire);
        lblTruPointAZ = (TextView) view.findViewById(R.id.lblPointZeroed);

        txtTraverseIH = (VEditText) view.findViewById(R.id.txtTraverseIH);
        txtTraverseIH.setValueAsDouble(LaserData.InstHT);
        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        ivFireButtonTraverse = null;
                        rtp_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This gets over-ridden below

                    }
                })
        ;

        alertTraverseFinish = builder.create();
        alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                btnTruPointTravFinish = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
                btnTruPointTravFinish.setVisibility(View.INVISIBLE);
                btnTruPointTravFinish.setTextColor(Globals.LTIred);
                btnTruPointTravFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alertTraverseFinish.show();
        alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(txtTraverseIH.isValid()){
                    LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                    Globals.cFile.InstHT = LaserData.InstHT;

                    // r is the record of the control point currently occupied.
                    Record r = Globals.records.CPRecord(Globals.cFile.CP1);
                    Shot recallShot = new Shot();
                    Double newRa = 0.0;
                    // If the CP1 is the origin start reference, use RefAzimuth
                    if(r.CpNum == 1){
                        // At the origin station the new angle is the reference azimuth minus the
                        // measured angle; for example 90 and 30 give 60.
                        newRa = Globals.cFile.RefAzimuth - LaserData.getAZ();
                    }else{
                        // Elsewhere the back reference is the control point that r was shot from,
                        // found through r.CP1.
                        Record cp1Record = Globals.records.CPRecord(r.CP1);
                        // Extract the shot data from the point records
                        Shot a1 = new Shot();
                            a1.X = cp1Record.X;
                            a1.Y = cp1Record.Y;
                            a1.Z = cp1Record.Z;
                        Shot a2 = new Shot();
                            a2.X = r.X;
                            a2.Y = r.Y;
                            a2.Z = r.Z;

                        // Compute back-azimuth from the old occupy point to the current CP1
                        recallShot.X = a2.X;
                        recallShot.Y = a2.Y;
                        recallShot.Z = a2.Z;

                        // recallShot sits at the occupied point and CalcSD computes its azimuth
                        // relative to the previous station's coordinates.
                        recallShot.CalcSD(a1);
                        newRa = recallShot.AZ - LaserData.getAZ() + Trig.Get180();
                    }
                    // Set the new reference angle
                    Globals.cFile.RefTpBaseAngle = newRa;

                    // The angle is stored both in the file and on the occupied point's record.
                    r.setRefAZ(newRa);

                    LaserData.Traverse = false;
                    ivFireButtonTraverse = null;
                    alertTraverseFinish.dismiss();

                    Globals.ShotProc = Globals.ShotProcNum.cRTP;
                    SurveyFile.WriteFile();
                    // The recovery dialog ends in plain mode with a fresh record and the file
                    // saved.
                    rtp_start_new_record();

                }
            }
        });

        // cRTrecover makes fire_laser request angles and recieve_laser_data only reveal the OK
        // button.
        Globals.ShotProc = Globals.ShotProcNum.cRTrecover;
        }
    /**
     * Moves the instrument onto an existing point and re-orients it: asks for the point number,
     * checks it against the current CP1's chain, then opens the finish layout for an angle shot
     * back. Blocked during a reshoot or an active traverse.
     */
    public void rtp_new_cp1(View view){
        if(LaserData.Reshoot || LaserData.Traverse) return;
        // Set before the prompt opens; cancelling the prompt restores cRTP.
        Globals.ShotProc = Globals.ShotProcNum.cRTtraverse;
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        Utilities.set_icon_images(dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog);

        final TextView lblShootNewCPcaption = (TextView) dialog.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) dialog.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) dialog.findViewById(R.id.txtPointNumber);
        // The prompt starts with the last record's point number, cursor at the end.
        txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
        txtPointNumber.setSelection(txtPointNumber.getText().length());
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Globals.ShotProc = Globals.ShotProcNum.cRTP;
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.CAP_TRAVERSETOPOINT));
        lblPointNumber.setText(getString(R.string.CAP_POINT));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value of 0 leaves the prompt open with no message.
                traverseToPointNumber = txtPointNumber.getValueAsInt();
                if (traverseToPointNumber == 0) {return;}
                // An unknown point shows a toast. The point must also pass ENrelated against the
                // ENroot of the current CP1's point, or the resection error toast is shown.
                if (!Globals.records.isValidPointNumber(traverseToPointNumber)) {
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }

                // Pick out the origin control point
                int iOrigin = Globals.records.CPRecord(Globals.cFile.CP1).PointNumber;

                // Retrieve the root point from this origin
                int iRoot = Globals.records.ENroot(iOrigin);

                // Retrieve this PointNumber as a child of that root
                if (!Globals.records.ENrelated(iRoot, traverseToPointNumber)) {
                    String err = getString(R.string.ERR_CANNOTOCCUPYPOINTFROMPREVIOUSRESECTION);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The prompt closes only after both checks pass.
                    alert.dismiss();
                }

                // Ok, it's a good point - carry on
                Globals.record = Globals.records.getRecordByPointNumber(traverseToPointNumber);
                // This gives the user a chance to adjust instht & shoot to refesh orientation if req'd
                AlertDialog.Builder builder = new AlertDialog.Builder(RTP_shotscreen.this);
                LayoutInflater inflater = LayoutInflater.from(RTP_shotscreen.this);
                View traverseView = inflater.inflate(R.layout.dialog_rtp_traverse_finish, null);
                Utilities.set_icon_images(traverseView);
                builder.setView(traverseView);

                TextView lblShootNewCPcaption = (TextView) traverseView.findViewById(R.id.lblShootNewCPcaption);

                txtTraverseIH = (VEditText) traverseView.findViewById(R.id.txtTraverseIH);
                txtTraverseIH.setValueAsDouble(LaserData.InstHT);
                lblTruPointAZ = (TextView) traverseView.findViewById(R.id.lblPointZeroed);

                // Point 1 asks for a shot to the original reference; any other point asks for a
                // shot to the point of its own CP1 record.
                String s = getString((Globals.record.PointNumber != 1) ? R.string.CAP_LEVELTRIPODSHOOTTOPOINT : R.string.CAP_LEVELTRIPODSHOOTTOORIGINALREFERENCE);
                if(Globals.record.PointNumber != 1) s += " " + Integer.toString(Globals.records.CPRecordPointNumber(Globals.record.CP1));
                lblShootNewCPcaption.setText(s);

                builder
                        .setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                            // Cancel leaves the chosen record unchanged apart from nothing, and
                            // returns to plain shooting.
                            public void onClick(DialogInterface dialog, int id) {
                                Globals.ShotProc = Globals.ShotProcNum.cRTP;
                                LaserData.Traverse = false;
                                rtp_start_new_record();
                            }
                        })
                        .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            // This OK uses the builder's listener, so the dialog closes on its
                            // own. The point becomes a control point if it was not one, and then
                            // calculateNewRefAngle makes it the current CP1.
                            if(Globals.record.CpNum == 0)Globals.record.CpNum = Globals.cFile.AllocateCP();
                                calculateNewRefAngle();
                                LaserData.Traverse = false;
                                rtp_start_new_record();
                            }
                        })
                ;

                         final AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                        // OK stays hidden until the cRTtraverse case reports the angle shot.
                        btnTruPointTravFinish = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        btnTruPointTravFinish.setVisibility(View.INVISIBLE);
                        btnTruPointTravFinish.setTextColor(Globals.LTIred);
                        btnTruPointTravFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });
                ivFireButtonTraverse = (ImageView) traverseView.findViewById(R.id.btn_rtp_fire);
                alert.show();
                // Traverse and cRTtraverse together route the next reading to the angle case of
                // recieve_laser_data.
                LaserData.Traverse = true;
            }
        });
        }
    /**
     * Sets Globals.cFile.RefTpBaseAngle and makes Globals.record's control point the current CP1.
     * It relies on Globals.record having CpNum and, above the origin, coordinates and a CP1 that
     * CPRecord can find.
     */
    private void calculateNewRefAngle(){
        // This code encapsulates the algorithm used to set a new refangle when traversing
        Double newRa = 0.0;
        // If the CP1 was the origin start reference, use RefAzimuth
        if(Globals.record.CpNum == 1){
            // At the origin control point the angle is the reference azimuth minus the measured
            // angle; for example 90 and 30 give 60.
            newRa = Globals.cFile.RefAzimuth - LaserData.getAZ();
        }else{
            // The previous station is the control point the current record was shot from.
            Record cp1Record = Globals.records.CPRecord(Globals.record.CP1);
            // Extract the shot data from the point records
            Shot a1 = new Shot();
                a1.X = cp1Record.X;
                a1.Y = cp1Record.Y;
                a1.Z = cp1Record.Z;
            Shot a2 = new Shot();
                a2.X = Globals.record.X;
                a2.Y = Globals.record.Y;
                a2.Z = Globals.record.Z;

            // Calculate the back azimuth from our current point to the previous occupied point
            Shot t = new Shot();

            t.X = a2.X;
            t.Y = a2.Y;
            t.Z = a2.Z;

            // CalcSD sets t.AZ from the previous station's coordinates to the current record's
            // position.
            t.CalcSD(a1);

            // Subtract the measured horizontal angle and 180 degrees, wrapped to 360
            newRa = t.AZ - LaserData.getAZ() - Trig.Get180();
            // Java's % keeps the sign of its left operand, so the result lies strictly between
            // -360 and 360; for example -235 stays -235 and 400 becomes 40.
            newRa = newRa % 360;
        }
        // Set the new reference angle
        Globals.cFile.RefTpBaseAngle = newRa;

        // Later shots are taken from this record's control point.
        Globals.cFile.CP1 = Globals.record.CpNum;
    }
    /**
     * Opens the camera dialog; blocked during a reshoot.
     */
    public void take_picture(View v){
        if(LaserData.Reshoot) return;

        // This is opening the picture dialog screen
        Intent myIntent = new Intent(RTP_shotscreen.this, DialogCamera.class);
        RTP_shotscreen.this.startActivity(myIntent);
    }
    /**
     * Asks for a point number to delete; blocked during a reshoot or an active traverse. It checks
     * the number, then finish_point_delete asks for confirmation.
     */
    public void delete_point(View v){
        if(LaserData.Reshoot || LaserData.Traverse) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final TextView lblShootNewCPcaption = (TextView) view.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) view.findViewById(R.id.lblPointNumber);

        final VEditText txtPointNumber = (VEditText) view.findViewById(R.id.txtPointNumber);
        // The prompt starts with the last record's point number, cursor at the end.
        txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
        txtPointNumber.setSelection(txtPointNumber.getText().length());
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // This is over-ridden below
                    }
                })
        ;

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.CAP_DELETEPOINT));
        lblPointNumber.setText(getString(R.string.CAP_POINT));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in doomedPointNumber for finish_point_delete. Unknown numbers and numbers
                // below 2 are rejected, so point 1 can never be deleted; the | evaluates both
                // tests.
                doomedPointNumber = txtPointNumber.getValueAsInt();
                if (!Globals.records.isValidPointNumber(doomedPointNumber) | doomedPointNumber < 2) {
                    String err = getString(R.string.ERR_INVALIDPOINTNUMBER);
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish_point_delete();
            }
        });
    }
    /**
     * Confirms and deletes doomedPointNumber. Read-only records are refused with a toast, and
     * Cancel starts a fresh record.
     */
    private void finish_point_delete(){
        if (Globals.records.getRecordByPointNumber(doomedPointNumber).ReadOnly) {
            String err = getString(R.string.ERR_POINTISPROTECTED);
            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
            return;
        }

        // Globals.record and Globals.PDRecIdx point at the doomed record; the deletion routine
        // uses PDRecIdx.
        Globals.record = Globals.records.getRecordByPointNumber(doomedPointNumber);
        Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);
        // The ternary binds first, so a control point whose index differs from the record count
        // gets the control-point warning without a number. Any other record gets the delete
        // question with its point number and question mark.
        final String s = (Globals.record.CpNum != 0 && Globals.PDRecIdx != Globals.records.size()) ? getString(R.string.QRY_DELETECONTROLPOINT) : getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_confirm_yes_no, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final TextView txtConfirm = (TextView) view.findViewById(R.id.txtConfirmPrompt);
        builder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        rtp_start_new_record();

                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    //this is over-ridden below
                    }
                });
        final AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });
            alert.show();
                txtConfirm.setText(s);
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            alert.dismiss();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            // After the deletion the feature hash is rebuilt and a fresh record started, so no
            // reference to the deleted record remains in Globals.record.
            SurveyFile.rae_delete_point_by_pdrecidx();
            HashSupport.HashRefresh();
            rtp_start_new_record();

        }});
    }
    /**
     * Puts the last stored record into reshoot mode so the next reading replaces its shot. It is
     * refused while a reshoot is active, for resection surveys with fewer than four records, or
     * when the last record is read-only.
     */
    public void reshoot_last_shot(View v){
        if(LaserData.Reshoot) return;
        // && binds tighter than ||, so the record-count limit applies only to resection surveys,
        // while the read-only test applies to every survey.
        if(Globals.cFile.Resection && Globals.records.size() < 4 || Globals.records.LastRecord().ReadOnly){
            String err = getString(R.string.ERR_POINTISPROTECTED);
            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
            return;
        }
        // Update the record so it's the last point
        Globals.PDRecIdx = Globals.records.size()-1;
        // Globals.record becomes the last record in the list, so recieve_laser_data writes
        // straight into it.
        Globals.record = Globals.records.get(Globals.PDRecIdx);
        LaserData.Reshoot = true;
        // The refresh shows the cancel button and loads the record's feature type and target
        // height.
        rtp_refresh_shot_screen();
    }
    /**
     * Opens the feature editor for a result; blocked during reshoot or traverse, and only when the
     * hash holds at least one feature.
     */
    public void edit_feature(View v){
        if(LaserData.Reshoot || LaserData.Traverse) return;

        if(HashSupport.getFeatureCount() == 0){
            String tmp = getString(R.string.ERR_NOFEATURES);
            Toast.makeText(getApplicationContext(), tmp, Toast.LENGTH_LONG).show();
            return;
        }

        Intent myIntent = new Intent(this, Dialog_Edit_Feature.class);
        startActivityForResult(myIntent, 0);
    }

    /**
     * Opens the point series editor for a result; blocked during reshoot or traverse, and only
     * with at least two records.
     */
    public void edit_pt_series(View v){
        if(LaserData.Reshoot || LaserData.Traverse) return;

        if(Globals.records.size() < 2){
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_ONLYONEPOINTRECORDED), Toast.LENGTH_LONG).show();
            return;
        }

        Intent myIntent = new Intent(this, Dialog_Edit_Pt_Series.class);
        startActivityForResult(myIntent, 0);
    }
    
    public void zoom_in(View v){Globals.zmap.zoomIn(); }

    public void zoom_out(View v){Globals.zmap.zoomOut(); }

    /**
     * Resets the map zoom to 1 and redraws it.
     */
    public void zoom_all(View v){
        Globals.zmap.scaleFactor = 1.f;
        Globals.zmap.invalidate();
    }

    /**
     * The status icon is set later in onPrepareOptionsMenu, which runs again after each
     * invalidateOptionsMenu call.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        Utilities.set_menu_icons(menu);
        return true;
     }

    /**
     * Picks the laser status icon from the WLAN object, or the no-laser icon when none exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miLaserStatus;
        miLaserStatus = menu.findItem(R.id.action_laser_status);
        if(miLaserStatus != null) {
            if(Globals.truPointWLAN != null) {
                Utilities.set_menuitem_resource(miLaserStatus, Globals.truPointWLAN.getLaserStatusIconId());
            }else{
                Utilities.set_menuitem_resource(miLaserStatus, "nolaser");
            }
        }

        return true;
    }

    /**
     * The shared helper handles the action bar item before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
