/*
 * Runs the range-triangulation shot screen, where each new point needs two readings, first to CP1
 * and then to CP2. The point is placed from the two distances and the chosen side of the CP1-CP2
 * line. onResume starts or resumes a record, and recieve_laser_data fills Shot1, then Shot2, then
 * stores the new record or finishes a reshoot. rr_refresh_shot_screen redraws labels and buttons
 * after each step. State is shared through Globals (current record, record list, open file, last
 * record) and LaserData (SecondShot, Reshoot, heights). The remaining methods are dialog chains
 * for area and distance results, deletion, flipping, feature mode and zoom.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;

/**
 * onResume stores this activity in LaserData.appCompatActivity. The public recieve_laser_data and
 * recieve_laser_connection_update methods take in readings and connection changes, and manual
 * entry also goes through recieve_laser_data.
 */
public class RR_shotscreen extends BaseActivity {

    ImageView btnReshoot;
    ImageView ivFireButton;
    Button btnCancelReshoot;
    /**
     * Caption texts for the height label, loaded from resources in onCreate.
     * rr_refresh_shot_screen shows the CP2 caption on the second shot and the CP1 caption
     * otherwise.
     */
    String sCP1TH = "";
    String sCP2TH = "";
    private  TextView lblTargetHT;
    private VEditText txtTargetHT;
    /**
     * Point numbers chosen in the calculation prompts. Each prompt's OK handler runs after the
     * previous dialog is gone, so the numbers are kept here and later steps compare against
     * earlier ones.
     */
    int    calcPoint1;
    int    calcPoint2;
    int    calcPoint3;
    /**
     * cOriginShot holds the from-point and cResultShot the to-point. After
     * cResultShot.CalcSD(cOriginShot), show_distance_result reads SD, AZ, INC, HD() and VD() from
     * cResultShot.
     */
    Shot cOriginShot;
    Shot cResultShot;
    /**
     * Set by the delete prompt and read by finish_point_delete after that prompt is dismissed.
     */
    int    doomedPointNumber;
    /**
     * Filled by area_of_feature_step1 and shown by the spinner in step two, possibly after a
     * reminder in between.
     */
    private String[] featurenames;
    /**
     * Records gathered by the latest area command. area_message's OK handler computes from this
     * field later, so it must still hold the list the reminder was shown for.
     */
    private ArrayList<AreaRecord> areaRecords;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rr_shotscreen);
        Utilities.set_icon_images(findViewById(R.id.rr_shotscreen));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {ab.setDisplayHomeAsUpEnabled(true);}
        // The map view is published in Globals.zmap; the zoom buttons and redraws reach it through
        // that field.
        Globals.zmap = (ZoomMapView)findViewById(R.id.rr_map_img);
        // No dialog is open at start, so laser readings are accepted.
        Globals.ModalDialogActive = false;
        Globals.ShotProc = Globals.ShotProcNum.cRR;
        sCP1TH = getResources().getString(R.string.CAP_CP1TH);
        sCP2TH = getResources().getString(R.string.CAP_CP2TH);
        // Calling this with the file's own mode highlights the matching button. Because the mode
        // does not change, the Auto checkbox is left alone.
        assert_selected_feature(Globals.cFile.ClassificationMode);
        // The title is the file name, two spaces, then the survey method text.
        String stitle = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        final TextView cap_title = (TextView) findViewById(R.id.rr_cap_surveytitle);
        cap_title.setText(stitle);
        // The heights are copied from the file on every create, replacing whatever LaserData held
        // from another screen.
        LaserData.InstHT    = Globals.cFile.InstHT;
        LaserData.RefHeight = Globals.cFile.RefHeight;
        LaserData.TargetHT  = Globals.cFile.TargetHT;
        // A fresh create never continues a reshoot, so onResume will start a new record.
        LaserData.Reshoot = false;
        btnCancelReshoot    = (Button)findViewById(R.id.btn_rr_cancel_reshoot);
        btnReshoot          = (ImageView) findViewById(R.id.btn_rr_reshoot);
        ivFireButton        = (ImageView) findViewById(R.id.btn_rr_fire);
        lblTargetHT         = (TextView) findViewById(R.id.lblTargetHT);
        txtTargetHT         = (VEditText) findViewById(R.id.txtTargetHT);
        // The height box starts with the CP1 target height because the first shot of each record
        // goes to CP1.
        txtTargetHT.setValueAsDouble(Globals.cFile.RefHeight);
        LaserData.TargetHT  = Globals.cFile.TargetHT;
        // When Bluetooth is confirmed, the link is opened only if it is not already connected. Any
        // exception shows a toast and the screen stays open, so points can still be entered by
        // hand through the manual HD prompt.
        if (LaserData.confirmBT(this)) {
            try {
                if (!LaserData.isConnected()) {
                    LaserData.openBT();
                }
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // Focus is taken off the height box each time the screen returns, before the record is set
        // up.
        txtTargetHT.clearFocus();
        // A dialog that set ModalDialogActive and then left this screen counts as closed on
        // return, so readings are accepted again.
        Globals.ModalDialogActive = false;
        // Registered on every resume, not only in onCreate.
        LaserData.appCompatActivity = this;
        // Coming back from another screen during a reshoot keeps the record being reshot.
        // Otherwise a fresh record is started each time the screen resumes.
        if (LaserData.Reshoot) {
            rr_refresh_shot_screen();
        }
        else {
            rr_start_new_record();
        }
        // Marks the shot screen as the return destination, which edit dialogs such as
        // Dialog_Edit_Pt_Series_Volume read when choosing where to go back to.
        Globals.EditReturnDestination = Globals.EditReturn.cShotScreen;
    }
    @Override public void onPause() {
        super.onPause();
        // With GPS enabled in the file, the GPS readout is detached from the labels while this
        // screen is not in front.
        if (Globals.cFile.GPS) {
            Globals.gps.disconnectGPSfromLabels();
        }
    }
    /**
     * Starts the first shot of a new, unnumbered Record that takes its side from the file, then
     * redraws. Globals.record is replaced by a new object, so the record just stored in the list
     * is untouched by later readings.
     */
    private void rr_start_new_record() {
        Globals.ModalDialogActive = false;
        // Clearing Reshoot and SecondShot here ends both a finished reshoot and an abandoned one.
        LaserData.Reshoot = false;
        Globals.record = new Record();
        LaserData.SecondShot = false;
        // The side comes from the file, which side_select updates, so a chosen side carries over
        // to each new point.
        Globals.record.Orientation = Globals.cFile.Orientation;
        rr_refresh_shot_screen();
    }
    /**
     * Redraws everything that depends on SecondShot, Reshoot and the current record: the point
     * label, the height caption and value, the cancel button, the reshoot/r1 icon, the side icon,
     * the map and the options menu.
     */
    private void rr_refresh_shot_screen() {
        TextView pointLabel = (TextView) findViewById(R.id.rr_point_label);
        lblTargetHT.setText(LaserData.SecondShot ? sCP2TH : sCP1TH);
        if (LaserData.Reshoot) {
            // The cancel button appears only in reshoot mode, so cancel_reshoot can be reached
            // only then.
            findViewById(R.id.btn_rr_cancel_reshoot).setVisibility(View.VISIBLE);
            final VEditText targetHt = (VEditText)findViewById(R.id.txtTargetHT);
            // During a reshoot the box shows the stored record's own height for the shot being
            // redone, not the file default.
            targetHt.setValueAsDouble(LaserData.SecondShot ? Globals.record.Shot2.TargetHt : Globals.record.Shot1.TargetHt);
            String S1 = getString(R.string.TXT_RESHOOTSPACE);
            String S2 = Integer.toString(Globals.record.PointNumber);
            String S3 = LaserData.SecondShot ? getString(R.string.rr_TXT_SHOOTTOCP2) : getString(R.string.rr_TXT_SHOOTTOCP1);
            // Example: reshooting point 12 on the second shot shows the reshoot text, 12, two
            // spaces and the shoot-to-CP2 text.
            pointLabel.setText(S1 + S2 + "  " + S3);
            // This also sets the file's classification mode to the record's feature type, because
            // assert_selected_feature goes through feature_select.
            assert_selected_feature(Globals.record.feature.Type);
        }
        else {
            findViewById(R.id.btn_rr_cancel_reshoot).setVisibility(View.GONE);
            String S1 = getString(R.string.TXT_POINT);
            String S2 = getString(R.string.TXT_SPACE);
            String S3 = Integer.toString(Globals.cFile.AnticipatedPointNumber());
            String S4 = LaserData.SecondShot ? getString(R.string.rr_TXT_SHOOTTOCP2) : getString(R.string.rr_TXT_SHOOTTOCP1);
            pointLabel.setText(S1 + S2 + S3 + "  "+ S4);
            // For a new point the first shot shows the file's RefHeight (CP1) and the second shows
            // LaserData.TargetHT (CP2).
            txtTargetHT.setValueAsDouble(LaserData.SecondShot ? LaserData.TargetHT : Globals.cFile.RefHeight);
            assert_selected_feature(Globals.cFile.ClassificationMode);
        }
        ImageView imgResButton = (ImageView) findViewById(R.id.btn_rr_reshoot);
        // The icon matches what reshoot_last_shot will do: r1 while on the CP2 shot, reshoot
        // otherwise.
        Utilities.set_icon_resource(imgResButton, LaserData.SecondShot ? "r1" : "reshoot");
        imgResButton.invalidate();
        ImageView imgLRButton = (ImageView) findViewById(R.id.btn_rr_leftright);
        // The side icon follows the current record: leftright for Left, rightleft otherwise.
        String orientResuorceName =  Globals.record.Orientation == Record.OrientationType.Left ? "leftright" : "rightleft";
        Utilities.set_icon_resource(imgLRButton, orientResuorceName);
        imgLRButton.invalidate();
        findViewById(R.id.rr_map_img).invalidate();
        // HashRefresh and invalidateOptionsMenu run on every redraw, so the feature hash and the
        // laser status icon follow each state change.
        HashSupport.HashRefresh();
        invalidateOptionsMenu();
    }
    /**
     * Only redraws the menu; onPrepareOptionsMenu then sets the laser status icon.
     */
    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }
    public void fire_laser(View view) {
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        LaserData.fireLaser();
        // The target icon is shown while firing and restored after 1200 ms, whatever the outcome
        // of the shot.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
    }
    /**
     * Handles one reading, either from the device or from process_manual_hd. The first reading
     * fills Shot1 and switches to the CP2 shot. The second reading finishes a reshoot; for a new
     * point it sets up, validates, numbers and stores the record. It then classifies the record or
     * opens the classify dialog, saves the file and starts the next record.
     */
    public void recieve_laser_data() {
            // Readings are dropped while any modal prompt is open, so a stray shot cannot
            // overwrite the record being edited.
            if (Globals.ModalDialogActive) {
                return;
            }
        // The Auto checkbox is read on every reading, so ticking it between the two shots affects
        // the classification of the point being stored.
        Globals.bAutoShot = ((CheckBox) findViewById(R.id.chkAuto)).isChecked();
        // s is the shot this reading fills: Shot1 (CP1) first, Shot2 (CP2) second.
        Shot s;
        if (LaserData.SecondShot) {
            s = Globals.record.Shot2;
        }
        else {
            s = Globals.record.Shot1;
        }
        // Looked up again by id; this is the same view as the txtTargetHT field.
        VEditText txtTargetHT = (VEditText)findViewById(R.id.txtTargetHT);
        // If the height field is invalid the reading is discarded, and the screen stays on the
        // same shot.
        if (!txtTargetHT.isValid()) {
            return;
        }
        // The height box holds the CP1 target height on the first shot and the CP2 target height
        // on the second. Each is written back to its own store before both are copied into the
        // record's shots. Both shots are taken from the same instrument height.
        if (LaserData.SecondShot) {
            LaserData.TargetHT  = txtTargetHT.getValueAsDouble();
        }
        else Globals.cFile.RefHeight  =  txtTargetHT.getValueAsDouble();
        Globals.record.Shot1.InstHt    = LaserData.InstHT;
        Globals.record.Shot1.TargetHt  = Globals.cFile.RefHeight;
        Globals.record.Shot2.InstHt    = LaserData.InstHT;
        Globals.record.Shot2.TargetHt  = LaserData.TargetHT;
        // Range triangulation uses only the horizontal distances to CP1 and CP2, so AZ is forced
        // to 0. Position comes from the two distances together with the side of the CP1-CP2 line.
        s.AZ  = 0.0;
        // INC and SD come from LaserData's latest values, whether measured or typed in by hand.
        s.INC = LaserData.getINC();
        s.SD  = LaserData.getSD();
        // A range triangulation point needs two shots. The first reading only fills Shot1 (CP1)
        // and flips the screen to the CP2 shot. The record is neither numbered nor stored until
        // the second reading arrives.
        if (!LaserData.SecondShot) {
            LaserData.SecondShot = true;
            rr_refresh_shot_screen();
            return;
        }

        // A reshoot replaces the readings of a record that is already in the list. Only a
        // recalculation and save are needed here; the point number, feature and classification are
        // left as they were.
        if (LaserData.Reshoot) {
            // The new readings must still give an intersection of the two distance circles;
            // otherwise nothing is saved and the screen stays on the CP2 shot.
            Record.RangeRangeCalcReturnCode rc = Globals.record.CalcRangeRange();
            // Invalid stops the reshoot save. InvalidZ only warns, and the reshoot is still
            // recalculated and saved.
            if (rc == Record.RangeRangeCalcReturnCode.Invalid) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
                return;
            } else if (rc == Record.RangeRangeCalcReturnCode.InvalidZ) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
            }
            // If Recalculate or WriteFile throws, its message is shown. Reshoot is already false
            // by then, and no new record is started.
            try{
                    LaserData.Reshoot = false;
                    Globals.records.Recalculate();
                    SurveyFile.WriteFile();
                    rr_start_new_record();
                }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // New points are side shots with CpNum 0, which is what area_of_side_shots selects on.
        final int cControlPoint = 0;
        Boolean classifyDialog = false;
        // The record takes the file's classification mode, control points and side when the second
        // reading arrives, so a change made between the two shots applies to this point.
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;
        Globals.record.CP1    = Globals.cFile.CP1;
        Globals.record.setCP2(Globals.cFile.CP2);
        Globals.record.CpNum  = cControlPoint;
        Globals.record.Orientation = Globals.cFile.Orientation;
        // When the two distance circles around CP1 and CP2 do not meet, the point is not stored
        // and the screen stays on the CP2 shot, so it can be shot again (or r1 goes back to CP1).
        // This is checked before a point number is allocated, so a rejected point uses none.
        Record.RangeRangeCalcReturnCode rc = Globals.record.CalcRangeRange();
        // As with a reshoot, InvalidZ only warns; the point is still numbered and stored.
        if (rc == Record.RangeRangeCalcReturnCode.Invalid) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
            return;
        } else if (rc == Record.RangeRangeCalcReturnCode.InvalidZ) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYWARNINGZ), Toast.LENGTH_LONG).show();
        }
        // The point number is allocated only once the second shot is complete. The screen label
        // shows AnticipatedPointNumber until then, so cancelling part way consumes no number.
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        // The record is added to the list before the classify dialog may open. If the dialog is
        // shown, this method returns before WriteFile, and saving is left to the dialog's path.
        Globals.records.add(Globals.record);
        // Three classification paths follow: annotation surveys (StoreNotes), plain point mode
        // with no prompt, and smart-feature mode for line, curve and area.
        if (Globals.cFile.StoreNotes) {
            if (Globals.cLastRecord == null) {
                // the user specified an annotation survey, but no annotations have been made then the last record is null
                // i.e. first shot
                classifyDialog = true;
            }
            else {
                // In annotation surveys, auto mode copies the previous feature description and
                // resets FPIndex to 0. Otherwise every shot asks for classification.
                if (Globals.bAutoShot) {
                    Globals.record.feature.setStringForm(Globals.cLastRecord.feature.getStringForm());
                    Globals.record.feature.FPIndex = 0;
                    if (Globals.RecallLastNote) {
                        // The note and categories are copied only when RecallLastNote is set;
                        // otherwise they keep the new record's values.
                        Globals.record.Note        = Globals.LastNote;
                        Globals.record.Category    = Globals.cLastRecord.Category;
                        Globals.record.SubCategory = Globals.cLastRecord.SubCategory;
                    }
                } else classifyDialog = true;
            }
        }
        else {
            // Point mode never opens the classify dialog and copies no name.
            if (Globals.record.feature.Type == Feature.Mode.Point) {
                // NO ACTION CALL
            }
            else {
                // "SmartFeature" mode
                if (Globals.cLastRecord == null) classifyDialog = true;
                else {
                    // In smart-feature mode a shot continues the previous feature's name silently
                    // only if the previous record has the same mode. Switching mode forces the
                    // classify dialog.
                    if (Globals.cLastRecord.feature.Type == Globals.cFile.ClassificationMode) {
                        // no annotation
                        Globals.record.feature.Name = Globals.cLastRecord.feature.Name;
                    }
                    else classifyDialog = true;
                }
            }
        }
        // ModalDialogActive is set first so that laser readings arriving while the dialog is open
        // are ignored at the top of this method.
        if (classifyDialog) {
            if (Globals.RecallLastNote) {
                Globals.record.Note = Globals.LastNote;
            }
            Globals.ModalDialogActive = true;
            Intent cintent = new Intent(this, DialogClassify.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing DialogClassify in the task instead
            // of stacking a second copy.
            cintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(cintent);
            // Returning here skips WriteFile and rr_start_new_record. SecondShot stays true until
            // this screen resumes; onResume then starts a new record, because Reshoot is false.
            return;
        }
        else {
            // cLastRecord becomes a copy of this record by way of its string form. Later shots
            // compare against it, and it is not changed if the record itself is edited.
            if (Globals.cLastRecord == null) {
                // only executable when no annotation survey
                Globals.cLastRecord = new Record();
            }
            Globals.cLastRecord.setStringForm(Globals.record.getStringForm());
            // Only line, curve and area records are entered into the feature hash; point features
            // are never added.
            if (Globals.record.feature.Type != Feature.Mode.Point) {
                HashSupport.HashAdd (Globals.record);
            }
        }
        // The save runs after the record is in the list and, for non-point features, in the hash.
        SurveyFile.WriteFile();
        // Starting a new record also resets SecondShot, returning the screen to the CP1 shot.
        rr_start_new_record();
    }
    /**
     * Lets the user type a horizontal distance and inclination in place of a laser reading; OK
     * turns them into a reading and sends it down the normal path. ModalDialogActive stays set
     * while the dialog is open, so device readings are dropped. Cancel or process_manual_hd clears
     * it.
     */
    public void enter_manual_hd (View view) {
        Globals.ModalDialogActive = true;
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_hd_inc_prompt, null);
        Utilities.set_icon_images(promptView);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        final VEditText editTextHD = (VEditText) promptView.findViewById(R.id.txtHD);
        // Any focus change on the distance box, gained or lost, calls toggleSoftInput with
        // SHOW_FORCED.
        editTextHD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        final VEditText editTextINC = (VEditText) promptView.findViewById(R.id.txtINC);
        alertDialogBuilder.setView(promptView);
        // The dialog is not cancelable, so only its two buttons close it. A back press would
        // otherwise leave ModalDialogActive set and block all readings.
        alertDialogBuilder.setCancelable(false)
            .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // Cancel hides the keyboard and reopens the screen to readings, without
                    // sending anything.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    Globals.ModalDialogActive = false;
                }})
            .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
        final AlertDialog alert = alertDialogBuilder.create();
        // The buttons are styled on show, since they do not exist earlier.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        // The distance starts empty and the inclination at 0, which is a level shot.
        editTextHD.setText("");
        editTextINC.setText("0");
        // The positive handler is replaced after show() so that an invalid entry keeps the dialog
        // open; a builder listener would dismiss it automatically.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The non-short-circuit & evaluates isValid on both fields, which matters if
                // isValid also marks the field in the view.
                Boolean valid = (editTextHD.isValid() & editTextINC.isValid());
                if (valid) {
                    // Example: HD 25 with INC 0 reaches recieve_laser_data as SD 25, since cos 0
                    // is 1.
                    process_manual_hd(editTextHD.getValueAsDouble(), editTextINC.getValueAsDouble());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    // The dialog closes only after the reading has been processed and the keyboard
                    // hidden.
                    alert.dismiss();
                }
            }
        });
    }
    /**
     * Loads the entered values into LaserData as if the device had measured them, then runs the
     * normal reading path with the dialog flag already cleared.
     */
    private void process_manual_hd(Double hd, Double inc) {
        try {
            LaserData.setHD(hd);
            LaserData.setINC(inc);
            // The slope distance is derived from the entered horizontal distance: SD = HD /
            // cos(INC). Example: HD 10 with INC 60° gives SD 20. Near ±90° the cosine tends to 0
            // and SD grows without bound.
            LaserData.setSD(hd / Math.cos(Trig.Radians(inc)));
            Globals.ModalDialogActive = false;
            // ModalDialogActive must be cleared before the call, or recieve_laser_data would
            // ignore this manual reading.
            recieve_laser_data();
        }
        catch (Exception e) {
        }
    }
    /**
     * Toggles the side of the CP1-CP2 line for the current record and stores it on the file too,
     * so the following new records start on the same side. Example: Left becomes Right on both,
     * and the button shows the rightleft icon.
     */
    public void side_select(View view) {
        if (Globals.record.Orientation ==  Record.OrientationType.Left) {
            Globals.record.Orientation = Record.OrientationType.Right;
            Globals.cFile.Orientation = Record.OrientationType.Right;
            Utilities.set_icon_resource(findViewById(R.id.btn_rr_leftright), "rightleft");
        }
        else {
            Globals.record.Orientation  = Record.OrientationType.Left;
            Globals.cFile.Orientation = Record.OrientationType.Left;
            Utilities.set_icon_resource(findViewById(R.id.btn_rr_leftright), "leftright");
        }
    }
    /**
     * Highlights the button for a mode by passing that button to feature_select as if it were
     * tapped. That also sets the file's ClassificationMode and, for a different mode, clears Auto.
     */
    public void assert_selected_feature(Feature.Mode mode) {
        switch (mode) {
            case Line:
                feature_select(findViewById(R.id.btn_rr_line));
                break;
            case Curve:
                feature_select(findViewById(R.id.btn_rr_curve));
                break;
            case Area:
                feature_select(findViewById(R.id.btn_rr_area));
                break;
            case Point:
                feature_select(findViewById(R.id.btn_rr_point));
                break;
        }
        return;
    }
    public void feature_select (View view) {
        // Copied into final locals initialised from constants, so they are compile-time constants
        // and can serve as case labels.
        final int refAreaID   = R.id.btn_rr_area;
        final int refCurveID  = R.id.btn_rr_curve;
        final int refLineID   = R.id.btn_rr_line;
        final int refPointID  = R.id.btn_rr_point;
        // Every button is first reset to its unselected icon, so exactly one ends up highlighted.
        Utilities.set_icon_resource(findViewById(refAreaID ), "area_r");
        Utilities.set_icon_resource(findViewById(refCurveID), "curve_r");
        Utilities.set_icon_resource(findViewById(refLineID ), "line_r");
        Utilities.set_icon_resource(findViewById(refPointID), "point_r");
        // The chosen mode goes to the file's ClassificationMode, which recieve_laser_data copies
        // into the next stored record.
        int selectedID = view.getId();
        // Choosing a different mode clears auto shot. This prevents the next shot from silently
        // reusing a description from another feature type. Choosing the same mode again leaves
        // auto as it was.
        switch (selectedID) {
            case refLineID:
                if (Globals.cFile.ClassificationMode != Feature.Mode.Line) {
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Line;
                Utilities.set_icon_resource(view, "line_b");
                break;
            case refCurveID:
                if (Globals.cFile.ClassificationMode != Feature.Mode.Curve) {
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Curve;
                Utilities.set_icon_resource(view, "curve_b");
                break;
            case refAreaID:
                if (Globals.cFile.ClassificationMode != Feature.Mode.Area) {
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Area;
                Utilities.set_icon_resource(view, "area_b");
                break;
            case refPointID:
                if (Globals.cFile.ClassificationMode != Feature.Mode.Point) {
                    Globals.bAutoShot = false;
                    ((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Feature.Mode.Point;
                Utilities.set_icon_resource(view, "point_b");
                break;
        }
    }
    /**
     * On the CP2 shot this steps back to the CP1 shot. On the CP1 shot it ends the reshoot and
     * starts a new record without recalculating or saving.
     */
    public void cancel_reshoot(View view) {
        if (LaserData.SecondShot) {
            LaserData.SecondShot = false;
            rr_refresh_shot_screen();
        }
        else {
            LaserData.Reshoot = false;
            rr_start_new_record();
        }
    }
    /**
     * Refused during a reshoot. Builds a themed popup whose items open the missing-line or height
     * screens, start the point-to-point or point-to-line prompts, or open a second popup with the
     * three area commands.
     */
    public void show_calc_menu (View v) {
        if (LaserData.Reshoot) return;
        final View btnCalc = v;
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        final PopupMenu popup = new PopupMenu(wrapper,v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_calc_bl_rr, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // A second themed context for the area submenu, which is anchored to the same calc
                // button.
                Context wrapperX = new ContextThemeWrapper(RR_shotscreen.this, R.style.popupMenuStyle);
                switch (item.getItemId()) {
                    case R.id.mnu_calc_missing_line:
                        Intent intentBL = new Intent(getApplicationContext(), DialogMissingLineBluetooth.class);
                        intentBL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentBL);
                        break;
                    case R.id.mnu_calc_height:
                        Intent intentHeight = new Intent(getApplicationContext(), DialogHeightBluetooth.class);
                        intentHeight.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentHeight);
                        break;
                    case R.id.mnu_calc_point_to_point:
                        point_to_point1 (btnCalc);
                        break;
                    case R.id.mnu_calc_point_to_line:
                        point_to_line1(btnCalc);
                        break;
                    case R.id.mnu_calc_area:
                        PopupMenu popupMenu = new PopupMenu(wrapperX, btnCalc);
                        // The submenu resource comes from Utilities.AreaMenuCaptionID; only the
                        // three item ids below are acted on.
                        popupMenu.getMenuInflater().inflate(Utilities.AreaMenuCaptionID(), popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem nitem) {
                                switch (nitem.getItemId()) {
                                    case R.id.mnu_area_of_all_points:
                                        area_of_all_points();
                                        break;
                                    case R.id.mnu_area_of_noncp_points:
                                        area_of_side_shots();
                                        break;
                                    case R.id.mnu_area_of_feature:
                                        area_of_feature_step1();
                                        break;
                                }
                                return true;
                            }
                        });
                        // The submenu opens over the calc button once the first popup's area item
                        // is chosen.
                        popupMenu.show();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }
    /**
     * Wraps every record, control points included, as an AreaRecord in list order, and computes
     * their area with Trig.AreaOfRecords after an optional reminder.
     */
    public void area_of_all_points() {
        // The list is rebuilt on each call, replacing whatever an earlier area command left.
        areaRecords = new ArrayList<>();
        for (int i=0;i<Globals.records.size();i++) {
            areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }
        // An area needs at least three points. The count is checked before the reminder, so the
        // reminder never leads to an empty calculation.
        if (areaRecords.size() < 3) {
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }
        // When reminders are on, the result is deferred to the OK handler in area_message. That
        // handler uses the areaRecords built here, so the field must not be rebuilt between the
        // two.
        if (Globals.Reminders) {
            area_message(R.string.REM_AREAALL);
            return;
        }
        area_result(getString(R.string.MNU_AREAOFALLPOINTS),Trig.AreaOfRecords(areaRecords));
    }
    /**
     * Same flow as area_of_all_points, but over side shots only. Example: four records of which
     * two have CpNum 0 give two area records, so the three-shot error is shown.
     */
    public void area_of_side_shots() {
        areaRecords = new ArrayList<>();
        for (int i=0;i<Globals.records.size();i++) {
            // Records with CpNum 0 are side shots; control points are left out of this area.
            if (Globals.records.get(i).CpNum == 0) {
                areaRecords.add(new AreaRecord(Globals.records.get(i)));
            }
        }
        if (areaRecords.size() < 3) {
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }
        if (Globals.Reminders) {
            area_message(R.string.REM_AREASIDE);
            return;
        }
        area_result(getString(R.string.MNU_AREAOFNONCPPOINTS),Trig.AreaOfRecords(areaRecords));
    }
    /**
     * Needs at least one feature name before prompting. With reminders on, step two runs from
     * area_message's OK handler instead of directly.
     */
    public void area_of_feature_step1() {
        featurenames = Utilities.getFeatureNames(getApplicationContext());
        if (featurenames.length == 0) {
            area_message(R.string.ERR_NOFEATURES);
            return;
        }
        if (Globals.Reminders) {
            area_message(R.string.REM_AREAFEATURE);
            return;
        }
        area_of_feature_step2();
    }
    /**
     * Shows a spinner of feature names. Next gathers the records whose caption and name match the
     * selection and computes their area; Cancel closes with nothing computed.
     */
    public void area_of_feature_step2() {
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_area_feature, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final Spinner lstFeature = (Spinner) promptView.findViewById(R.id.namelist_spinner);
        // The spinner lists the names in the order getFeatureNames returned them.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RR_shotscreen.this, R.layout.spinner_item,featurenames);
        lstFeature.setAdapter(adapter);
        // The dialog is not cancelable, so Cancel or Next is the only way out.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String featureName = lstFeature.getSelectedItem().toString();
                alert.dismiss();
                // Records are gathered here, after any reminder, since step one only collected
                // names.
                areaRecords = new ArrayList<>();
                for (int i=0;i<Globals.records.size();i++) {
                    Record r = Globals.records.get(i);
                    // The selection is matched against each record's feature caption and name, as
                    // Utilities.getFeatureNames lists them. Records with an empty name are skipped.
                    String caption = r.feature == null ? "" : r.feature.Type == Feature.Mode.Area ? getString(R.string.CAP_AREA)
                            : r.feature.Type == Feature.Mode.Curve ? getString(R.string.CAP_CURVE)
                            : r.feature.Type == Feature.Mode.Line ? getString(R.string.CAP_LINE) : "";
                    // Example: a line named Fence matches the entry made of the CAP_LINE text, a
                    // space and Fence.
                    if (r.feature != null && r.feature.Name.length()>0 && featureName.equals(caption + " " + r.feature.Name)) {
                        areaRecords.add(new AreaRecord(Globals.records.get(i)));
                    }
                }
                // A selected feature with fewer than three matching records shows the error
                // instead of an area.
                if (areaRecords.size() < 3) {
                    area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
                    return;
                }
                area_result(getString(R.string.REM_AREAFEATURE),Trig.AreaOfRecords(areaRecords));
            }
        });
    }
    /**
     * Shows a one-button message. Its OK handler continues only for reminder ids, either computing
     * the pending area from areaRecords or opening the feature prompt. Error ids fall to default
     * and just close.
     */
    public void area_message(final int stringID) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(stringID);
        // The builder keeps its default cancelability, so back dismisses the message and the
        // pending area is not shown.
        adb.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(stringID) {
                    case R.string.REM_AREAALL :
                        area_result(getString(R.string.MNU_AREAOFALLPOINTS),Trig.AreaOfRecords(areaRecords));
                        break;
                    case R.string.REM_AREASIDE :
                        area_result(getString(R.string.MNU_AREAOFNONCPPOINTS),Trig.AreaOfRecords(areaRecords));
                        break;
                    case R.string.REM_AREAFEATURE :
                        area_of_feature_step2();
                        break;
                    case R.string.MNU_AREAOFFEATURE :
                        area_result(getString(R.string.MNU_AREAOFFEATURE),Trig.AreaOfRecords(areaRecords));
                        break;
                    default:
                        break;
                }
            }
        });
        adb.create().show();
    }
    /**
     * Formats the area in the file's unit and shows it. Save appends a Result and writes the file;
     * Close only dismisses.
     */
    public void area_result(final String caption, final Double area) {
        // Example: 500 m² in a metric file stays one line, the area text, " = ", the formatted
        // number and the m² text; hectares or acres are added only above the thresholds below.
        String str1 = getString(R.string.TXT_AREA) + " = " + Utilities.FormatNum(area) + " ";
        String str2;
        String str3;
        // The unit follows the file's Meters flag: square metres with hectares, otherwise square
        // feet with acres.
        if (Globals.cFile.Meters) {
            str2 = str1 + getString(R.string.TXT_M2);
            // str2 is a one-line form for the saved result, and str3 puts the hectare or acre part
            // on a second line for display.
            str3 = str2;
            // Above 10000 m² the hectare value is added as well. For example, 25000 m² shows 2.5
            // hectares.
            if (area > 10000.0) {
                str3 += "\n" + Utilities.FormatNum(area / 10000.0) + " " + getString(R.string.TXT_HECTARES);
                str2 += " " + Utilities.FormatNum(area / 10000.0) + " " + getString(R.string.TXT_HECTARES);
            }
        }
        else {
            str2 = str1 + getString(R.string.TXT_FT2);
            str3 = str2;
            // In feet the threshold is the square feet in one acre. Above that, acres are added;
            // for example, 87120.35 ft² shows about 2 acres.
            if (area > 43560.1742405) {
                str3 += "\n" + Utilities.FormatNum(area / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
                str2 += " " + Utilities.FormatNum(area / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
            }
        }
        // The Result saved on Save has the command name as Caption and the single-line text as
        // Value.
        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = str2;
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_area_result, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        ((TextView)promptView.findViewById(R.id.lbl_area_result_caption)).setText(caption);
        ((TextView)promptView.findViewById(R.id.lbl_area_result)).setText(str3);
        // The dialog is not cancelable; Save or Close must be pressed.
        alertDialogBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }})
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        // Both listeners are set after show(), so they replace the builder's empty ones; Save
        // closes the dialog only after the write.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each Save appends, so saving two results keeps both in Globals.results.
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }
    /**
     * Starts a chain of three prompts for the distance from a point to a line through two other
     * points. Each step validates its number, stores it in a calcPoint field, closes itself and
     * opens the next. Cancel at any step ends the chain.
     */
    public void point_to_line1(View view) {
        if (LaserData.Reshoot) return;
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        // The shared prompt layout is reused; its caption and label are set after show() to
        // describe this step.
        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_POINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint1 = txtPointNumber.getValueAsInt();
                // A value of 0 leaves the dialog open without a message. It is treated as no
                // entry.
                if (calcPoint1 == 0) return;
                // A number with no stored record shows the invalid-number toast and keeps the
                // dialog open.
                if(!Globals.records.isValidPointNumber(calcPoint1)) {
                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                // Dismissing before opening the next step keeps only one prompt on screen at a
                // time.
                alert.dismiss();
                point_to_line2();
            }
        });
    }
    /**
     * Asks for the first line point. Unlike step one, this prompt has no focus listener, so
     * focusing the box does not toggle the keyboard.
     */
    public void point_to_line2() {
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_FIRSTLINEPOINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint2 = txtPointNumber.getValueAsInt();
                if (calcPoint2 == 0) return;
                // Each later step rejects a point number already chosen, so the point and the two
                // line points are all distinct.
                if(!Globals.records.isValidPointNumber(calcPoint2) || calcPoint1 == calcPoint2) {
                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                point_to_line3();
            }
        });
    }
    /**
     * Asks for the second line point, then projects P1 onto segment P2-P3. That foot becomes
     * cResultShot, and the shot from P1 to it gives the reported distance.
     */
    public void point_to_line3() {
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOLINE));
        lblPointNumber.setText(getString(R.string.CAP_SECONDLINEPOINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint3 = txtPointNumber.getValueAsInt();
                if (calcPoint3 == 0) return;
                if(!Globals.records.isValidPointNumber(calcPoint3) || calcPoint1 == calcPoint3 || calcPoint2 == calcPoint3) {
                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                // The three records are looked up only after all three numbers pass validation.
                Record P1 = Globals.records.getRecordByPointNumber(calcPoint1);
                Record P2 = Globals.records.getRecordByPointNumber(calcPoint2);
                Record P3 = Globals.records.getRecordByPointNumber(calcPoint3);
                cOriginShot = new Shot();
                cResultShot = new Shot();
                cOriginShot.X = P1.X;
                cOriginShot.Y = P1.Y;
                cOriginShot.Z = P1.Z;
                // LineLength2 is the straight 3D length from P2 to P3, and squared again below it
                // becomes the denominator of u. In the example given below it is 10, so the
                // denominator is 100.
                Double LineLength2 = Math.sqrt(Math.pow((P2.X-P3.X),2)+Math.pow((P2.Y-P3.Y),2)+Math.pow((P2.Z-P3.Z),2));
                // If P2 and P3 share coordinates, LineLength2 is 0 and u becomes NaN. Both
                // comparisons against NaN are false, so the geometry check does not reject this
                // case.
                Double u = ((P1.X - P2.X)*(P3.X - P2.X)+(P1.Y - P2.Y)*(P3.Y - P2.Y)+(P1.Z - P2.Z)*(P3.Z - P2.Z))/Math.pow(LineLength2,2);
                if ((u < 0) | (u>1)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
                    return;
                }
                // u is the projection parameter of P1 onto the segment P2→P3: 0 at P2, 1 at P3.
                // Values outside 0..1 mean the foot of the perpendicular falls beyond an end
                // point, so the calculation is refused. Example: P2=(0,0,0), P3=(10,0,0),
                // P1=(4,3,0) gives u=40/100=0.4 and a foot at (4,0,0).
                alert.dismiss();
                // Foot = P2 + u·(P3−P2). In the example given, that is (4,0,0), which lies 3 from
                // P1 at (4,3,0).
                cResultShot.X = P2.X + u * (P3.X - P2.X);
                cResultShot.Y = P2.Y + u * (P3.Y - P2.Y);
                cResultShot.Z = P2.Z + u * (P3.Z - P2.Z);
                // CalcSD gives the values of the shot from P1 to the foot, which
                // show_distance_result then reads.
                cResultShot.CalcSD(cOriginShot);
                // The description lists the point first, then the two line points in the order
                // entered.
                String sResult = getString(R.string.TXT_FROMPOINT) + " ";
                sResult += Integer.toString(calcPoint1) + " ";
                sResult += getString(R.string.TXT_TOLINEDEFINEDBYPOINTS)+ " ";
                sResult += Integer.toString(calcPoint2) + " ";
                sResult += getString(R.string.TXT_AND) + " ";
                sResult += Integer.toString(calcPoint3);
                show_distance_result(getString(R.string.MNU_POINTTOLINE),sResult);
            }
        });
    }
    /**
     * Starts a chain of two prompts for the distance between stored points. Once its number is
     * accepted, the point's coordinates become cOriginShot before the second prompt opens.
     */
    public void point_to_point1(View view) {
        if (LaserData.Reshoot) return;
        LayoutInflater inflater   = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOPOINT));
        lblPointNumber.setText(getString(R.string.CAP_FIRSTPOINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint1 = txtPointNumber.getValueAsInt();
                if (calcPoint1 == 0) return;
                if(!Globals.records.isValidPointNumber(calcPoint1)) {
                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the coordinates are copied; the origin shot carries no readings.
                Record P1 = Globals.records.getRecordByPointNumber(calcPoint1);
                cOriginShot = new Shot();
                cOriginShot.X = P1.X;
                cOriginShot.Y = P1.Y;
                cOriginShot.Z = P1.Z;
                alert.dismiss();
                point_to_point2();
            }
        });
    }
    /**
     * Second prompt. The number must exist and differ from the first, and that point's coordinates
     * become cResultShot before the result is shown.
     */
    public void point_to_point2() {
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.TXT_POINTTOPOINT));
        lblPointNumber.setText(getString(R.string.CAP_SECONDPOINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calcPoint2 = txtPointNumber.getValueAsInt();
                if (calcPoint2 == 0) return;
                if(!Globals.records.isValidPointNumber(calcPoint2) || calcPoint1 == calcPoint2) {
                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                Record P2 = Globals.records.getRecordByPointNumber(calcPoint2);
                cResultShot = new Shot();
                cResultShot.X = P2.X;
                cResultShot.Y = P2.Y;
                cResultShot.Z = P2.Z;
                cResultShot.CalcSD(cOriginShot);
                alert.dismiss();
                // The keyboard is hidden here because this is the last prompt of the chain.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                // The first point was stored as cOriginShot in step one, so CalcSD here gives the
                // values from point 1 to point 2.
                String sResult = getString(R.string.TXT_FROMPOINT) + " ";
                sResult += Integer.toString(calcPoint1);
                sResult += getString(R.string.TXT_TOPOINT) + " ";
                sResult += Integer.toString(calcPoint2);
                show_distance_result(getString(R.string.MNU_POINTTOPOINT),sResult);
            }
        });
    }
    /**
     * Shows SD, angle, INC, HD and VD read from cResultShot after its CalcSD against the origin.
     * Save appends a Result with the description and those values and writes the file; OK only
     * closes.
     */
    private void show_distance_result(final String caption, String result ) {
        final Result cResult = new Result();
        cResult.Caption = caption;
        // The saved value joins its fields with "~". Result text is split on that character
        // elsewhere, so the captions must not contain it.
        cResult.Value = result     + "~" +
                        getString(R.string.TXT_SDEQUALS)       + " " + Utilities.FormatNum(cResultShot.SD)      + "~" +
                        getString(R.string.TXT_ANGLEEQUALS)    + " " + Utilities.FormatNum(cResultShot.AZ)      + "~" +
                        getString(R.string.TXT_INCEQUALS)      + " " + Utilities.FormatNum(cResultShot.INC)     + "~" +
                        getString(R.string.TXT_HDEQUALS)       + " " + Utilities.FormatNum(cResultShot.HD())    + "~" +
                        getString(R.string.TXT_VDEQUALS)       + " " + Utilities.FormatNum(cResultShot.VD());
        LayoutInflater inflater = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_calc_result, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        alertDialogBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }})
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        // The value labels belong to promptView, so they can be filled before the dialog is shown.
        final AlertDialog alert = alertDialogBuilder.create();
        ((TextView)promptView.findViewById(R.id.calc_result_sd)).setText(Utilities.FormatNum(cResultShot.SD));
        ((TextView)promptView.findViewById(R.id.calc_result_angle)).setText(Utilities.FormatNum(cResultShot.AZ));
        ((TextView)promptView.findViewById(R.id.calc_result_inc)).setText(Utilities.FormatNum(cResultShot.INC));
        ((TextView)promptView.findViewById(R.id.calc_result_hd)).setText(Utilities.FormatNum(cResultShot.HD()));
        ((TextView)promptView.findViewById(R.id.calc_result_vd)).setText(Utilities.FormatNum(cResultShot.VD()));
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save stores the description and the values together as one Result, then writes
                // the file.
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }
    /**
     * While a reshoot is running the button is ignored, except that r1 still steps back during the
     * reshoot's CP2 shot.
     */
    public void reshoot_last_shot(View view) {
        // During the second shot this button becomes "r1": it steps back to redo the CP1 shot
        // rather than reopening the last stored record.
        if (LaserData.SecondShot) {
            // Stepping back keeps the record, and the next reading overwrites Shot1.
            LaserData.SecondShot = false;
            rr_refresh_shot_screen();
            return;
        }
        else {
            if (LaserData.Reshoot) return;
            // Reshoot always targets the last record in the list. With no records stored there is
            // nothing to reshoot.
            if (Globals.records.size() == 0) return;
            // PDIDX is a list index, not a point number. Example: with five records it is 4, and
            // that record is reshot unless it is ReadOnly.
            int PDIDX = Globals.records.size()-1;
            Record tempRec = Globals.records.get(PDIDX);
            // CP1 and CP2 (records 0 and 1) are fixed control points, not shot from here.
            if (tempRec.ReadOnly || PDIDX < 2) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
                return;
            }
            else {
                // Globals.record now points at the stored record itself, so the reshoot overwrites
                // its shots in place.
                Globals.PDRecIdx = Globals.records.size() - 1;
                Globals.record = Globals.records.get(Globals.PDRecIdx);
                // SecondShot is false in this branch, so the reshoot starts with the CP1 shot.
                LaserData.Reshoot = true;
                rr_refresh_shot_screen();
            }
        }
    }
    /**
     * Opens the feature editor only outside a reshoot and only when the hash holds at least one
     * feature.
     */
    public void edit_feature(View view) {
        if (LaserData.Reshoot)                         return;
        if (HashSupport.getFeatureCount() == 0)               {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOFEATURES), Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(new Intent(this, Dialog_Edit_Feature.class), 0);
    }
    /**
     * Outside a reshoot, opens the generic point-series dialog once at least two records exist.
     */
    public void edit_pt_series(View view) {
        if (LaserData.Reshoot)                                        return;
        if (Globals.records.size() < 2) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_ONLYONEPOINTRECORDED), Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(new Intent(this, Dialog_Edit_Pt_Series.class), 0);
    }
    /**
     * Switches the stored side of a point, recomputes its XYZ, saves and redraws. Refused during a
     * reshoot, with no records, or when the last record is ReadOnly.
     */
    public void flip_last_point(View view) {
        if (LaserData.Reshoot)            return;
        if (Globals.records.size() == 0)  return;
        Record tempRec = Globals.records.get(Globals.records.size()-1);
        // ReadOnly is checked on the last record in the list, while the flip acts on the record
        // numbered in cLastRecord.
        if (tempRec.ReadOnly)  {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        if (Globals.cLastRecord == null) {
            Globals.cLastRecord = new Record();
            Record lastR = Globals.records.LastRecord();
            Globals.cLastRecord.setStringForm(lastR.getStringForm());
        }
        // The point that is flipped is the one numbered in cLastRecord, not necessarily the last
        // one in the list. cLastRecord is seeded from the last record only when it is null.
        Record shiftedRec = Globals.records.getRecordByPointNumber(Globals.cLastRecord.PointNumber);
        if (shiftedRec.Orientation == Record.OrientationType.Left) {
            shiftedRec.Orientation = Record.OrientationType.Right;
        }
        else shiftedRec.Orientation = Record.OrientationType.Left;
        // Changing the side moves the point, so XYZ must be recalculated before saving.
        shiftedRec.CalcXYZ();
        SurveyFile.WriteFile();
        // The redraw invalidates the map, which then shows the point on its new side.
        rr_refresh_shot_screen();
    }
    /**
     * Opens the camera dialog, except during a reshoot.
     */
    public void take_picture(View view) {
        if (LaserData.Reshoot) {
            return;
        }
        startActivity(new Intent(this, DialogCamera.class));
    }
    /**
     * Prompts for a point to delete, pre-filled with the last record's number; an accepted number
     * moves on to finish_point_delete. Refused during a reshoot.
     */
    public void delete_point(View view) {
        if (LaserData.Reshoot) {
            return;
        }
        LayoutInflater inflater  = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView lblShootNewCPcaption = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
        // The cursor goes to the end of the pre-filled number, so typing appends to it.
        txtPointNumber.setSelection(txtPointNumber.getText().length());
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.CAP_DELETEPOINT));
        lblPointNumber.setText(getString(R.string.CAP_POINT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doomedPointNumber = txtPointNumber.getValueAsInt();
                // CP1 and CP2 (records 0 and 1) are refused, so they can never be deleted from here.
                if (!Globals.records.isValidPointNumber(doomedPointNumber) | Globals.records.getPDRecIDX(doomedPointNumber) < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                finish_point_delete();
            }
        });
    }
    /**
     * Rejects ReadOnly points, sets Globals.record and Globals.PDRecIdx to the chosen point, and
     * asks for confirmation. OK deletes the point, refreshes the hash and starts a new record.
     */
    private void finish_point_delete () {
        Record tempRec = Globals.records.getRecordByPointNumber(doomedPointNumber);
        // The ReadOnly check comes only after the number prompt has closed, so a protected point
        // ends the flow with a toast.
        if (tempRec.ReadOnly)  {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        Globals.record  = Globals.records.getRecordByPointNumber(doomedPointNumber);
        // PDRecIdx is the list index of the chosen point, as getPDRecIDX reports it.
        Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);
        String confirmprompt;
        // The control-point warning is used when the record has a nonzero CpNum and PDRecIdx
        // differs from size(). PDRecIdx comes from getPDRecIDX.
        if (Globals.record.CpNum != 0 && Globals.PDRecIdx != Globals.records.size()) {
            confirmprompt = getString(R.string.QRY_DELETECONTROLPOINT);
        } else confirmprompt = getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
        LayoutInflater inflater  = LayoutInflater.from(RR_shotscreen.this);
        View promptView = inflater.inflate(R.layout.dialog_confirm_yes_no, null);
        AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(RR_shotscreen.this);
        alertDialogBuilder.setView(promptView);
        final TextView txtConfirmPrompt = (TextView) promptView.findViewById(R.id.txtConfirmPrompt);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }})
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            }
        });
        alert.show();
        txtConfirmPrompt.setText(confirmprompt);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation closes and the keyboard is hidden before the deletion runs.
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                // Called without arguments, after Globals.record and Globals.PDRecIdx were set for
                // the chosen point.
                SurveyFile.rr_delete_point_by_pdrecidx ();
                HashSupport.HashRefresh();
                // A new record is started because Globals.record still points at the deleted
                // point.
                rr_start_new_record();
            }
        });
    }
    /**
     * Zoom acts on the map view that onCreate stored in Globals.zmap.
     */
    public void zoom_in(View view) {
        Globals.zmap.zoomIn();
    }
    public void zoom_out(View view) {
        Globals.zmap.zoomOut();
    }
    public void zoom_all(View view) {
        // Resetting the scale to 1 shows the whole map.
        Globals.zmap.scaleFactor = 1.0f;
        Globals.zmap.invalidate();
    }
    /**
     * Inflates the shared shot-screen menu and applies the app's icons to its items.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }
    /**
     * Runs after each invalidateOptionsMenu; the laser status item, when present, gets the icon
     * named by LaserData.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem btnLaserStatus = menu.findItem(R.id.action_laser_status);
        // A menu without the laser status item is left unchanged.
        if (btnLaserStatus != null) {
            String iconname = LaserData.getLaserStatusIconName();
            Utilities.set_menuitem_resource(btnLaserStatus, iconname);
        }
        return true;
    }
    /**
     * Every item, home included, goes to the shared helper and then to the default handling; this
     * screen has no separate up navigation.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
