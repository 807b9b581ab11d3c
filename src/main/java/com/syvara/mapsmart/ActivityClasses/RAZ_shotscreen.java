/*
 * Records survey shots measured as azimuth, inclination and slope distance from the file's
 * occupied control point. It also offers traversing, reshooting, point edits and survey
 * calculations. onResume prepares an empty Globals.record. Each reading then reaches
 * recieve_laser_data, which picks the manual-distance dialog, a traverse leg, a reshoot or a new
 * shot from Globals.ShotProc and the LaserData.Reshoot and LaserData.Traverse flags. A new shot
 * gets a point number and coordinates, joins Globals.records, and goes either to DialogClassify or
 * straight to SurveyFile.WriteFile. State lives in Globals and LaserData statics, and most flows
 * end with raz_start_new_record so the next reading starts a fresh record.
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
import com.syvara.mapsmart.Globals.EditReturn;
import com.syvara.mapsmart.Globals.ShotProcNum;
import com.syvara.mapsmart.Objects.AreaRecord;
import com.syvara.mapsmart.Objects.Feature.Mode;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Record.OrientationType;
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

import java.text.NumberFormat;
import java.util.ArrayList;

import static com.syvara.mapsmart.Globals.LTIred;

/**
 * The screen keeps two kinds of state. Dialog views are held in the fields below, and survey state
 * is held in Globals and LaserData statics that other screens also read and change. Most actions
 * return at once while LaserData.Reshoot or LaserData.Traverse is set, so the multi-step modes
 * cannot overlap with traversing, deleting, editing or the calculators.
 */
public class RAZ_shotscreen extends BaseActivity {

    /**
     * Finish dialog of a traverse leg. While it is showing, recieve_laser_data returns before
     * touching the record, so a second reading cannot replace the leg already captured.
     */
    private AlertDialog alertTraverseFinish;
    /**
     * Start dialog of a traverse leg. It has only a Cancel button and is dismissed from
     * recieve_laser_data once a reading arrives with a valid traverse target height.
     */
    private AlertDialog alertTraverseStart;
    /**
     * OK button of the manual horizontal-distance dialog, captured in that dialog's onShow.
     * recieve_laser_data shows it again after a reading fills the azimuth field.
     */
    private Button btnManualHDFinish;
    /**
     * Azimuth field of the manual-distance dialog. Once set it stays non-null after the dialog
     * closes, and recieve_laser_data checks it before writing a laser azimuth into it.
     */
    private VEditText editTextANG;
    private VEditText editTextHD;
    /**
     * Feature captions fetched in area_of_feature_step1 and shown by area_of_feature_step2. They
     * are kept as a field because step 2 may run later, from the reminder dialog's OK button.
     */
    private String[] featurenames;
    /**
     * Fire button inside the manual-distance dialog. It is hidden as soon as the dialog is
     * inflated.
     */
    private ImageView ivFireButtonHD;
    /**
     * Fire button inside the traverse start dialog. It is set back to null whenever a traverse is
     * cancelled or finished, which the delayed icon reset in fire_laser checks before using it.
     */
    private ImageView ivFireButtonTraverse;
    /**
     * Records picked for the latest area calculation. It is a field because area_message's OK
     * handler computes the area from it after a reminder has been shown.
     */
    private ArrayList<AreaRecord> areaRecords;
    /**
     * Instrument-height field of the traverse finish dialog. It is read only when that dialog's OK
     * button is pressed.
     */
    private VEditText txtTraverseIH;
    /**
     * Note field of the traverse start dialog. Its text is copied into the record when the
     * traverse reading arrives.
     */
    private VEditText txtTraverseNote;
    /**
     * Target-height field of the traverse start dialog. Its validity decides whether a traverse
     * reading is accepted at all.
     */
    private VEditText txtTraverseTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls below must run in this order: the layout has to be set before findViewById can
        // return any of the views used.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raz_shotscreen);
        Utilities.set_icon_images(this.findViewById(R.id.raz_shotscreen));
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Globals.zmap is the map view that zoom_in, zoom_out and zoom_all act on.
        Globals.zmap = (ZoomMapView) findViewById(R.id.raz_map_img);

        // ModalDialogActive makes recieve_laser_data drop readings. Starting with it cleared lets
        // the first shot through.
        Globals.ModalDialogActive = false;
        this.ivFireButton = (ImageView) findViewById(R.id.btn_raz_fire);
        // Starting with an empty LastNote means a note recalled by show_note_screen_if_needed is
        // empty until LastNote is set again.
        Globals.LastNote = "";

        // Syncs the four feature buttons with the file's classification mode. The mode already
        // matches, so feature_select leaves the auto-shot checkbox as it is.
        assert_selected_feature(Globals.cFile.ClassificationMode);

        String s = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        ((TextView) findViewById(R.id.raz_cap_surveytitle)).setText(s);

        // These fields show the LaserData heights current at this point. raz_refresh_shot_screen
        // sets them again from LaserData after the file values are loaded below, because onResume
        // reaches it through raz_start_new_record.
        this.txtInstHT = (VEditText) findViewById(R.id.txtInstHT);
        this.txtInstHT.setValueAsDouble(LaserData.InstHT);
        this.txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
        this.txtTargetHT.setValueAsDouble(LaserData.TargetHT);

        // Loads the file's instrument and target heights into LaserData, where shots and later
        // screens read them.
        LaserData.InstHT = Globals.cFile.InstHT;
        LaserData.TargetHT = Globals.cFile.TargetHT;
        // Both modes start off, so onResume starts a new record instead of redrawing a reshoot or
        // waiting for a traverse reading.
        LaserData.Reshoot = false;
        LaserData.Traverse = false;

        // Keeps the soft keyboard hidden on entry. The dialogs below force it open again through
        // their focus listeners.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The link is opened only when confirmBT returns true and the laser is not already
        // connected. A failure is reported in a long toast and the screen stays open.
        if (LaserData.confirmBT(this))
            try {
                if (!LaserData.isConnected())
                    LaserData.openBT();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE),
                        Toast.LENGTH_LONG).show();
            }

    }

    @Override
    protected void onResume() {
        // This runs after onCreate and every time the screen comes back, including from
        // DialogClassify. It therefore re-establishes the shared state other screens may have
        // changed before any reading is handled.
        super.onResume();
        // Clearing this flag ends the block that show_note_screen_if_needed set when it launched
        // DialogClassify, so readings are accepted again.
        Globals.ModalDialogActive = false;

        // GPS is started only for files with GPS enabled. onPause disconnects it under the same
        // condition.
        if (Globals.cFile.GPS) Globals.gps.startGPS(this);

        // Clearing focus keeps the instrument-height field from bringing up the keyboard that
        // onCreate hid.
        this.findViewById(R.id.txtInstHT).clearFocus();

        // Stores this activity in LaserData and sets ShotProc back to cRAZ, so readings take the
        // normal branches of recieve_laser_data.
        LaserData.appCompatActivity = this;
        Globals.ShotProc = ShotProcNum.cRAZ;

        // A reshoot in progress survives a trip to another screen: the record fetched by
        // reshoot_last_shot is kept and only the labels are redrawn. Otherwise a fresh record is
        // started.
        if (LaserData.Reshoot)
            raz_refresh_shot_screen();
        else
            raz_start_new_record();

        // Tells the edit screens which destination to use when they return.
        Globals.EditReturnDestination = EditReturn.cShotScreen;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Globals.cFile.GPS) Globals.gps.disconnectGPSfromLabels();
    }

    /**
     * Replaces Globals.record with an empty record. It takes its orientation, feature type and
     * occupied control point (CP1) from the file. Every path that finishes, cancels or deletes
     * calls this, so the next reading fills a new record rather than one already stored or under
     * reshoot.
     */
    private void raz_start_new_record() {
        Globals.ModalDialogActive = false;
        // Reshoot is cleared here as well as by callers, so the refresh below always draws the
        // normal point prompt.
        LaserData.Reshoot = false;
        Globals.record = new Record();
        Globals.record.Orientation = Globals.cFile.Orientation;
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;
        Globals.record.CP1 = Globals.cFile.CP1;

        raz_refresh_shot_screen();
    }

    /**
     * Redraws the prompt, target height, orientation icon and map for the current mode. Example:
     * with no reshoot or traverse and AnticipatedPointNumber 25, the label becomes TXT_POINT,
     * TXT_SPACE, "25", two spaces and TXT_SHOOTTOFEATURE. A reshoot shows the record's own
     * PointNumber instead.
     */
    private void raz_refresh_shot_screen() {
        String s;
        TextView tv = (TextView) findViewById(R.id.raz_point_label);

        // In a reshoot the cancel button appears and the target height comes from the stored shot,
        // so an accepted reshot keeps that height unless the user edits it.
        if (LaserData.Reshoot) {
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
            s = getString(R.string.TXT_RESHOOTSPACE)
                    + getString(R.string.TXT_SPACE)
                    + Integer.toString(Globals.record.PointNumber)
                    + "  "
                    + getString(R.string.TXT_SHOOTTOFEATURE);
            // Shows the reshot record's feature type. feature_select also sets the file's
            // classification mode to that type, and clears auto-shot if the type differs.
            assert_selected_feature(Globals.record.feature.Type);
            this.txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);
        } else {
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
            s = getString(R.string.TXT_POINT) + getString(R.string.TXT_SPACE) + Integer.toString(Globals.cFile.AnticipatedPointNumber()) + "  ";
            // During a traverse the target-height field shows the traverse target height, and the
            // instrument height is left untouched.
            if (LaserData.Traverse) {
                findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
                s += getString(R.string.TXT_SHOOTTONEWCP);
                this.txtTargetHT.setValueAsDouble(LaserData.TraverseTH);
            } else {
                s += getString(R.string.TXT_SHOOTTOFEATURE);
                // Both heights come from LaserData, which recieve_laser_data updates from these
                // fields after each accepted reading, so the values carry over from shot to shot.
                this.txtInstHT.setValueAsDouble(LaserData.InstHT);
                this.txtTargetHT.setValueAsDouble(LaserData.TargetHT);
            }
            // Restores the file's classification mode on the buttons, which also undoes a type
            // shown during an earlier reshoot.
            assert_selected_feature(Globals.cFile.ClassificationMode);
        }
        // The icon follows the current record's orientation, which raz_start_new_record copied
        // from the file.
        ImageView ivOrientation = (ImageView) findViewById(R.id.btn_orientation);
        if (Globals.record.Orientation == OrientationType.Fore)
            Utilities.set_icon_resource(ivOrientation, "foreshot");
        else
            Utilities.set_icon_resource(ivOrientation, "backshot");

        tv.setText(s);

        ((ZoomMapView) this.findViewById(R.id.raz_map_img)).scaleThePlot();
        this.findViewById(R.id.raz_map_img).invalidate();

        // Makes Android call onPrepareOptionsMenu, which redraws the laser status icon.
        invalidateOptionsMenu();
    }

    /**
     * Called when the laser connection changes. It only schedules the options menu to be prepared
     * again, so the status icon catches up.
     */
    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }

    /**
     * Shows the "target" icon on the main fire button, and on the traverse dialog's button if one
     * is open, then asks LaserData to fire. Nothing here reads the measurement; recieve_laser_data
     * copies LaserData values into the record.
     */
    public void fire_laser(View view) {
        Utilities.set_icon_resource(this.ivFireButton, "target");
        this.ivFireButton.invalidate();
        if (this.ivFireButtonTraverse != null) {
            Utilities.set_icon_resource(this.ivFireButtonTraverse, "target");
            this.ivFireButtonTraverse.invalidate();
        }
        LaserData.fireLaser();

        // After 1200 ms the main icon goes back to "fire". The Handler is created on the UI
        // thread, so the Runnable also runs there and may touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(RAZ_shotscreen.this.ivFireButton, "fire");
                RAZ_shotscreen.this.ivFireButton.invalidate();
            }
        }, 1200);
        // The traverse icon reset is scheduled only if a traverse dialog was open at the moment of
        // firing.
        if (this.ivFireButtonTraverse != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may have closed in the meantime.
                    if (RAZ_shotscreen.this.ivFireButtonTraverse == null) return;
                    Utilities.set_icon_resource(RAZ_shotscreen.this.ivFireButtonTraverse, "fire");
                    RAZ_shotscreen.this.ivFireButtonTraverse.invalidate();
                }
            }, 1200);
    }

    /**
     * Toggles between foresight and backsight on both the record and the file. The file value is
     * what raz_start_new_record and recieve_laser_data copy into later records, so the choice
     * persists for following shots.
     */
    public void orientation_select(View view) {
        if (Globals.record.Orientation == OrientationType.Fore) {
            Globals.record.Orientation = OrientationType.Back;
            Globals.cFile.Orientation = OrientationType.Back;
            Utilities.set_icon_resource(findViewById(R.id.btn_orientation), "backshot");
        } else {
            Globals.record.Orientation = OrientationType.Fore;
            Globals.cFile.Orientation = OrientationType.Fore;
            Utilities.set_icon_resource(findViewById(R.id.btn_orientation), "foreshot");
        }
    }

    /**
     * Opens a dialog for typing a horizontal distance and an azimuth. ShotProc cRAZHD makes
     * recieve_laser_data put a laser azimuth into this dialog instead of storing a shot. Cancel
     * and a valid OK both set ShotProc back to cRAZ.
     */
    public void enter_manual_hd(View view) {

        Globals.ShotProc = ShotProcNum.cRAZHD;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_hd_ang_prompt, null);

        Utilities.set_icon_images(promptView);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        this.editTextHD = (VEditText) promptView.findViewById(R.id.txtHD);
        this.editTextANG = (VEditText) promptView.findViewById(R.id.txtANG);

        // The window keeps the keyboard hidden, so focusing the distance field forces it open.
        this.editTextHD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        this.ivFireButtonHD = (ImageView) promptView.findViewById(R.id.btn_rtp_fire);
        // The dialog's own fire button is hidden. A laser reading can still arrive and fill the
        // azimuth field through recieve_laser_data.
        this.ivFireButtonHD.setVisibility(View.INVISIBLE);

        alertDialogBuilder.setView(promptView);

        // The dialog cannot be cancelled by back or outside taps. The empty OK listener is
        // replaced after show, so the dialog closes only on valid input or Cancel.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel hides the keyboard and returns to normal shot handling without
                        // storing anything.
                        InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        Globals.ModalDialogActive = false;
                        Globals.ShotProc = ShotProcNum.cRAZ;
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                ((TextView) alert.findViewById(R.id.lblANGprompt)).setText(R.string.CAP_AZ);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                // The OK button exists only once the dialog is shown, which is why it is captured
                // here for recieve_laser_data.
                RAZ_shotscreen.this.btnManualHDFinish = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                RAZ_shotscreen.this.btnManualHDFinish.setTextColor(LTIred);
                RAZ_shotscreen.this.btnManualHDFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        // Defaults after show: an empty distance, which must be typed, and an azimuth of 0.
        this.editTextHD.setText("");
        this.editTextANG.setText("0");

        // This replaces the button's listener, so an invalid field keeps the dialog open. Example:
        // distance 12.5 and azimuth 90 call process_manual_hd(12.5, 90.0), hide the keyboard and
        // close the dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Boolean validData = editTextHD.isValid();
                // The &= operator still evaluates the second isValid after a failed first one, so
                // both fields run their checks on each press.
                validData &= editTextANG.isValid();

                if (validData) {
                    process_manual_hd(editTextHD.getValueAsDouble(), editTextANG.getValueAsDouble());
                    InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    Globals.ShotProc = ShotProcNum.cRAZ;
                    alert.dismiss();
                }
            }
        });
    }

    /**
     * Feeds typed values into LaserData as if they were a laser reading: the distance becomes the
     * slope distance and inclination is 0, so slope and horizontal distance agree. Example: (12.5,
     * 90.0) gives SD 12.5, AZ 90, INC 0. ShotProc must be back at cRAZ first; otherwise
     * recieve_laser_data would take the cRAZHD branch and only fill the azimuth field.
     */
    private void process_manual_hd(Double dHD, Double dANG) {
        try {
            LaserData.setSD(dHD);
            LaserData.setAZ(dANG);
            LaserData.setINC(0.0);
            Globals.ShotProc = ShotProcNum.cRAZ;
            this.recieve_laser_data();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Handles each reading, as branches checked in order: modal block, manual-distance dialog,
     * traverse leg, invalid heights, reshoot, new shot. Each branch returns, so one reading
     * changes at most one record.
     */
    public void recieve_laser_data() {
        // Set while DialogClassify is open. Readings arriving before onResume clears it are
        // dropped, so the record being classified is not overwritten.
        if (Globals.ModalDialogActive) return;

        // Manual-distance mode: the reading's azimuth is shown in the dialog, formatted with the
        // default locale's NumberFormat, the OK button is shown, and both record and file switch
        // to foresight. Nothing is stored until the dialog's OK.
        if (Globals.ShotProc == ShotProcNum.cRAZHD) {
            if (this.editTextANG != null) {
                NumberFormat nf = NumberFormat.getInstance();
                this.editTextANG.setText(nf.format(LaserData.getAZ()));
                this.editTextANG.invalidate();
                this.btnManualHDFinish.setVisibility(View.VISIBLE);
                this.btnManualHDFinish.invalidate();
                Globals.record.Orientation = OrientationType.Fore;
                Globals.cFile.Orientation = OrientationType.Fore;
                Utilities.set_icon_resource(findViewById(R.id.btn_orientation), "foreshot");
                findViewById(R.id.btn_orientation).invalidate();

            }
            return;
        }

        // Every shot taken from this screen is tied to the file's current occupied control point.
        // CpNum 0 marks it as a side shot until a traverse step allocates a number. A reshoot
        // keeps the stored record's links, so a reshot traverse point stays a control point.
        if (!LaserData.Reshoot) {
            Globals.record.CP1 = Globals.cFile.CP1;
            Globals.record.CpNum = 0;
        }

        // Traverse mode: the reading becomes the shot to the new control point. It is completed in
        // raz_traverse_finish, which asks for the instrument height.
        if (LaserData.Traverse) {
            // Readings are ignored while the finish dialog is up, so the captured leg stays fixed.
            if (this.alertTraverseFinish != null && this.alertTraverseFinish.isShowing()) return;
            // With an invalid traverse target height the reading is dropped and the start dialog
            // stays open for another try.
            if (this.txtTraverseTH.isValid()) {
                Globals.record.Orientation = OrientationType.Fore;
                // The target height is kept in LaserData and in the file, so the next traverse
                // start dialog is prefilled with it.
                LaserData.TraverseTH = this.txtTraverseTH.getValueAsDouble();
                Globals.cFile.TraverseTH = this.txtTraverseTH.getValueAsDouble();
                Globals.record.Note = this.txtTraverseNote.getText().toString();
                Globals.record.Shot1.AZ = LaserData.getAZ();
                Globals.record.Shot1.INC = LaserData.getINC();
                Globals.record.Shot1.SD = LaserData.getSD();
                LaserData.InstHT = this.txtInstHT.getValueAsDouble();
                Globals.cFile.InstHT = LaserData.InstHT;
                Globals.record.Shot1.InstHt = LaserData.InstHT;
                Globals.record.Shot1.TargetHt = LaserData.TraverseTH;
                // The start dialog closes before the finish dialog opens. recieve_laser_data is
                // the only place it is dismissed after a reading.
                this.alertTraverseStart.dismiss();
                this.raz_traverse_finish();
            }
            return;
        }

        // Invalid instrument or target height drops the reading with nothing stored or written.
        if (!this.txtInstHT.isValid()) return;

        if (!this.txtTargetHT.isValid()) return;

        // The auto-shot checkbox is read on every reading. show_note_screen_if_needed uses the
        // flag to skip classification.
        Globals.bAutoShot = ((CheckBox) this.findViewById(R.id.chkAuto)).isChecked();
        LaserData.TargetHT = this.txtTargetHT.getValueAsDouble();
        Globals.record.Shot1.TargetHt = LaserData.TargetHT;
        LaserData.InstHT = this.txtInstHT.getValueAsDouble();
        Globals.cFile.InstHT = LaserData.InstHT;
        Globals.record.Shot1.InstHt = LaserData.InstHT;
        Globals.record.Shot1.AZ = LaserData.getAZ();
        Globals.record.Shot1.INC = LaserData.getINC();
        Globals.record.Shot1.SD = LaserData.getSD();

        // Reshoot: the new readings were written above into the record that reshoot_last_shot took
        // from Globals.records. Recalculate then updates coordinates before the file is written.
        // Reshoot is cleared before the calls that can throw; on an exception the message is
        // toasted and raz_start_new_record is skipped.
        if (LaserData.Reshoot) {
            try {
                LaserData.Reshoot = false;
                Globals.records.Recalculate();
                SurveyFile.WriteFile();
                raz_start_new_record();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // New shot: orientation and feature type come from the file, a point number is allocated,
        // coordinates are computed, and the record joins Globals.records before any classification
        // dialog opens.
        Globals.record.Orientation = Globals.cFile.Orientation;
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.CalcXYZ();
        Globals.records.add(Globals.record);

        this.show_note_screen_if_needed();
    }

    /**
     * Decides whether the new shot needs DialogClassify. With StoreNotes on, a dialog opens unless
     * auto-shot is on and a last record exists. With StoreNotes off, only non-point features may
     * open one, when there is no last record or its type differs. Example: StoreNotes off, mode
     * Line, last record Line copies the last feature name with no dialog; last record Area opens
     * the dialog.
     */
    private void show_note_screen_if_needed() {
        Boolean showDialog = false;

        // Resets the type to the file's mode, so the comparisons below use the current mode.
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;

        if (Globals.cFile.StoreNotes) {
            if (Globals.cLastRecord == null)
                showDialog = true;
            else if (Globals.bAutoShot) {
                // An auto shot copies the whole feature of the last record through its string form
                // and resets FPIndex to 0. With RecallLastNote set, it also takes the last note,
                // category and subcategory.
                Globals.record.feature.setStringForm(Globals.cLastRecord.feature.getStringForm());
                Globals.record.feature.FPIndex = 0;
                if (Globals.RecallLastNote) {
                    Globals.record.Note = Globals.LastNote;
                    Globals.record.Category = Globals.cLastRecord.Category;
                    Globals.record.SubCategory = Globals.cLastRecord.SubCategory;
                }
            } else
                showDialog = true;
        } else if (Globals.record.feature.Type != Mode.Point) {
            if (Globals.cLastRecord == null)
                showDialog = true;
            else if (Globals.cLastRecord.feature.Type != Globals.cFile.ClassificationMode)
                showDialog = true;
            else
                Globals.record.feature.Name = Globals.cLastRecord.feature.Name;
        }

        // The record is already in Globals.records, so DialogClassify works on a stored shot.
        // ModalDialogActive drops readings until onResume clears it on return. The file is not
        // written here.
        if (showDialog) {
            if (Globals.RecallLastNote) Globals.record.Note = Globals.LastNote;
            Intent intent = new Intent(this, DialogClassify.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Globals.ModalDialogActive = true;
        } else {
            // Without a dialog, cLastRecord gets a string-form copy of this shot, which the next
            // call compares against. Non-point features are added to the hash, the file is written
            // and a fresh record begins.
            if (Globals.cLastRecord == null)
                Globals.cLastRecord = new Record();
            Globals.cLastRecord.setStringForm(Globals.record.getStringForm());
            if (Globals.record.feature.Type != Mode.Point)
                HashSupport.HashAdd(Globals.record);
            SurveyFile.WriteFile();
            raz_start_new_record();
        }
    }

    /**
     * Maps a feature mode to its button and runs feature_select as if that button were tapped. The
     * Point case falls into an empty default, so nothing else happens after it.
     */
    private void assert_selected_feature(Mode nFeatureType) {
        switch (nFeatureType) {
            case Area:
                this.feature_select(findViewById(R.id.btn_raz_area));
                break;
            case Curve:
                this.feature_select(findViewById(R.id.btn_raz_curve));
                break;
            case Line:
                this.feature_select(findViewById(R.id.btn_raz_line));
                break;
            case Point:
                this.feature_select(findViewById(R.id.btn_raz_point));
            default:
        }
    }

    /**
     * Greys all four feature icons ("_r"), then highlights the chosen one ("_b") and sets it as
     * the file's classification mode. An id matching no case leaves all four grey and the mode
     * unchanged.
     */
    public void feature_select(View view) {
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_area), "area_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_curve), "curve_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_line), "line_r");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_point), "point_r");

        switch (view.getId()) {
            case R.id.btn_raz_area:
                if (Globals.cFile.ClassificationMode != Mode.Area) {
                    // Switching to a different mode turns auto-shot off in both the flag and the
                    // checkbox. Without this, the next auto shot would copy its feature from
                    // cLastRecord, recorded under the old mode.
                    Globals.bAutoShot = false;
                    ((CheckBox) this.findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Mode.Area;
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_area), "area_b");
                break;
            case R.id.btn_raz_curve:
                if (Globals.cFile.ClassificationMode != Mode.Curve) {
                    Globals.bAutoShot = false;
                    ((CheckBox) this.findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Mode.Curve;
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_curve), "curve_b");
                break;
            case R.id.btn_raz_line:
                if (Globals.cFile.ClassificationMode != Mode.Line) {
                    Globals.bAutoShot = false;
                    ((CheckBox) this.findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Mode.Line;
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_line), "line_b");
                break;
            case R.id.btn_raz_point:
                if (Globals.cFile.ClassificationMode != Mode.Point) {
                    Globals.bAutoShot = false;
                    ((CheckBox) this.findViewById(R.id.chkAuto)).setChecked(false);
                }
                Globals.cFile.ClassificationMode = Mode.Point;
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_point), "point_b");
                break;
        }
    }

    /**
     * Leaves reshoot mode without any reading. raz_start_new_record replaces Globals.record, and
     * its refresh sets the height fields back from LaserData after reshoot_last_shot loaded the
     * record's heights.
     */
    public void cancel_reshoot(View view) {
        LaserData.Reshoot = false;
        raz_start_new_record();
    }

    /**
     * Leaves traverse mode and starts a fresh record. The traverse dialogs are not touched here.
     */
    public void cancel_traverse(View view) {
        LaserData.Traverse = false;
        raz_start_new_record();
    }

    /**
     * Opens the calculator menu, which is unavailable during a reshoot or traverse. Closure and
     * area open a second popup anchored on the same button. Every handler returns true to consume
     * the click.
     */
    public void show_calc_menu(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        final ImageView btnCalc = (ImageView) view;
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        final PopupMenu popup = new PopupMenu(wrapper, view);
        popup.getMenuInflater().inflate(R.menu.menu_calc_rae_raz, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Nested popups use the same themed context as the first menu.
                final ContextThemeWrapper wrapper = new ContextThemeWrapper(RAZ_shotscreen.this, R.style.popupMenuStyle);
                switch (item.getItemId()) {
                    case R.id.mnu_calc_point_to_point:
                        RAZ_shotscreen.this.point_to_point1(btnCalc);
                        break;
                    case R.id.mnu_calc_point_to_line:
                        RAZ_shotscreen.this.point_to_line1(btnCalc);
                        break;
                    case R.id.mnu_calc_closure:
                        final PopupMenu popup = new PopupMenu(wrapper, btnCalc);
                        popup.getMenuInflater().inflate(R.menu.menu_calc_closure, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.mnu_closure_closed_traverse:
                                        RAZ_shotscreen.this.closure_closed();
                                        break;
                                    case R.id.mnu_closure_open_traverse:
                                        RAZ_shotscreen.this.closure_open();
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                        break;
                    case R.id.mnu_calc_height:
                        // These screens are started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK on Android.
                        Intent intent = new Intent(getApplicationContext(), DialogHeightBluetooth.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case R.id.mnu_calc_missing_line:
                        Intent intent2 = new Intent(getApplicationContext(), DialogMissingLineBluetooth.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                        break;
                    case R.id.mnu_calc_area:
                        final PopupMenu popup2 = new PopupMenu(wrapper, btnCalc);
                        // Utilities.AreaMenuCaptionID picks the area menu resource. All four items
                        // of that menu have handlers below.
                        popup2.getMenuInflater().inflate(Utilities.AreaMenuCaptionID(), popup2.getMenu());
                        popup2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.mnu_area_of_all_points:
                                        RAZ_shotscreen.this.area_of_all_points();
                                        break;
                                    case R.id.mnu_area_of_side_shots:
                                        RAZ_shotscreen.this.area_of_side_shots();
                                        break;
                                    case R.id.mnu_area_of_traverse:
                                        RAZ_shotscreen.this.area_of_traverse();
                                        break;
                                    case R.id.mnu_area_of_feature:
                                        RAZ_shotscreen.this.area_of_feature_step1();
                                        break;
                                }
                                return true;
                            }
                        });
                        popup2.show();
                        break;
                    case R.id.mnu_calc_volume:
                        RAZ_shotscreen.this.start_volume();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Wraps every record as an AreaRecord. Fewer than 3 shows an error. With Reminders on, a
     * reminder is shown first and its OK computes the area from areaRecords; otherwise the result
     * dialog opens at once.
     */
    public void area_of_all_points() {
        this.areaRecords = new ArrayList<>();
        for (int x = 0; x < Globals.records.size(); x++) {
            this.areaRecords.add(new AreaRecord(Globals.records.get(x)));
        }

        if (this.areaRecords.size() < 3) {
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        if (Globals.Reminders) {
            area_message(R.string.REM_AREAALL);
            return;
        }

        area_result(getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(this.areaRecords));
    }

    /**
     * Side shots are records with CpNum 0, which recieve_laser_data sets for each new shot that is
     * not a traverse leg.
     */
    public void area_of_side_shots() {
        this.areaRecords = new ArrayList<>();
        for (int i = 0; i < Globals.records.size(); i++) {
            if (Globals.records.get(i).CpNum == 0)
                this.areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }

        if (this.areaRecords.size() < 3) {
            this.area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        if (Globals.Reminders) {
            area_message(R.string.REM_AREASIDE);
            return;
        }

        area_result(getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(this.areaRecords));
    }

    /**
     * Traverse points are records with a positive CpNum, the number given by AllocateCP in a
     * traverse or when occupying a point.
     */
    public void area_of_traverse() {
        this.areaRecords = new ArrayList<>();
        for (int i = 0; i < Globals.records.size(); i++) {
            if (Globals.records.get(i).CpNum > 0)
                this.areaRecords.add(new AreaRecord(Globals.records.get(i)));
        }

        if (this.areaRecords.size() < 3) {
            area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
            return;
        }

        if (Globals.Reminders) {
            area_message(R.string.REM_AREATRAV);
            return;
        }

        area_result(getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(this.areaRecords));
    }

    /**
     * Fetches the feature names first, so step 2 never runs with an empty list. With Reminders on,
     * step 2 waits for the reminder's OK.
     */
    public void area_of_feature_step1() {
        this.featurenames = Utilities.getFeatureNames(getApplicationContext());
        if (this.featurenames.length == 0) {
            this.area_message(R.string.ERR_NOFEATURES);
            return;
        }
        if (Globals.Reminders) {
            this.area_message(R.string.REM_AREAFEATURE);
            return;
        }
        this.area_of_feature_step2();
    }

    /**
     * Lets the user pick a feature and computes the area of the records whose caption and name
     * match it. featurenames was checked non-empty in step 1, so the spinner has a selected item.
     */
    public void area_of_feature_step2() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_area_feature, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final Spinner lstFeature = (Spinner) promptView.findViewById(R.id.namelist_spinner);
        lstFeature.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, this.featurenames));

        // The OK listener set after show does the work. The empty builder listener exists only so
        // the button is created.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The selection is read before dismissal, and areaRecords is rebuilt for this
                // feature alone.
                String featureName = lstFeature.getSelectedItem().toString();

                alert.dismiss();

                RAZ_shotscreen.this.areaRecords = new ArrayList<>();
                for (int i = 0; i < Globals.records.size(); i++) {
                    Record record = Globals.records.get(i);
                    // Records without a feature name are skipped. A record matches when the
                    // spinner text is its feature's caption and name, as
                    // Utilities.getFeatureNames lists them.
                    if (record.feature != null && record.feature.Name.length() > 0) {
                        String caption = record.feature.Type == Mode.Area ? getString(R.string.CAP_AREA)
                                : record.feature.Type == Mode.Curve ? getString(R.string.CAP_CURVE)
                                : record.feature.Type == Mode.Line ? getString(R.string.CAP_LINE) : "";
                        if (featureName.equals(caption + " " + record.feature.Name))
                            RAZ_shotscreen.this.areaRecords.add(new AreaRecord(Globals.records.get(i)));
                    }
                }

                // A feature with fewer than 3 matching records shows an error instead of a result.
                if (RAZ_shotscreen.this.areaRecords.size() < 3) {
                    RAZ_shotscreen.this.area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
                    return;
                }

                RAZ_shotscreen.this.area_result(RAZ_shotscreen.this.getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(RAZ_shotscreen.this.areaRecords));
            }
        });
    }

    /**
     * Shows a message whose OK action depends on the string id. Reminder ids continue to the
     * matching area result, or to feature step 2. Error ids match no case, so OK just closes.
     */
    public void area_message(final int stringID) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(stringID);

        alertDialogBuilder.setPositiveButton(R.string.BTN_OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (stringID) {
                            case R.string.REM_AREAALL:
                                RAZ_shotscreen.this.area_result(RAZ_shotscreen.this.getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(RAZ_shotscreen.this.areaRecords));
                                break;
                            case R.string.REM_AREASIDE:
                                RAZ_shotscreen.this.area_result(RAZ_shotscreen.this.getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(RAZ_shotscreen.this.areaRecords));
                                break;
                            case R.string.REM_AREATRAV:
                                RAZ_shotscreen.this.area_result(RAZ_shotscreen.this.getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(RAZ_shotscreen.this.areaRecords));
                                break;
                            case R.string.REM_AREAFEATURE:
                                RAZ_shotscreen.this.area_of_feature_step2();
                                break;
                            case R.string.MNU_AREAOFFEATURE:
                                RAZ_shotscreen.this.area_result(RAZ_shotscreen.this.getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(RAZ_shotscreen.this.areaRecords));
                                break;
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Formats an area in square metres or square feet, adding hectares or acres for large values.
     * Example in metres: 25000 becomes "Area = 25000 m2" plus 2.5 hectares, on a second line in
     * the dialog and on the same line in the saved result. Exactly 10000 gets no hectare part,
     * because the test is strict.
     */
    public void area_result(String caption, Double area) {
        String areaString = getString(R.string.TXT_AREA) + " = " + Utilities.FormatNum(area) + " ";
        String s2;

        if (Globals.cFile.Meters) {
            areaString += getString(R.string.TXT_M2);
            s2 = areaString;
            if (area > 10000) {
                s2 += "\n" + Utilities.FormatNum(area / 10000.0) + " " + getString(R.string.TXT_HECTARES);
                areaString += " " + Utilities.FormatNum(area / 10000.0) + " " + getString(R.string.TXT_HECTARES);
            }
        } else {
            areaString += getString(R.string.TXT_FT2);
            s2 = areaString;
            // Feet use 43560.1742405 as the square-feet-per-acre divisor. Example: 87120.348481
            // square feet shows 2 acres; smaller areas show square feet only.
            if (area > 43560.1742405) {
                s2 += "\n" + Utilities.FormatNum(area / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
                areaString += " " + Utilities.FormatNum(area / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
            }
        }

        // The saved result holds the single-line text. The dialog shows the two-line form s2.
        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = areaString;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_area_result, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        ((TextView) promptView.findViewById(R.id.lbl_area_result_caption)).setText(caption);
        ((TextView) promptView.findViewById(R.id.lbl_area_result)).setText(s2);

        // The Save and Close listeners are replaced after show, so Save can write before the
        // dialog closes.
        alertDialogBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        // Save appends the result to Globals.results and writes the file. Close discards it.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Compares the computed coordinates of two control points with the length traversed between
     * them. Both spinners list the same numbers from getControlPointList(true); the tie point
     * defaults to the last entry.
     */
    public void closure_closed() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_closure_closed, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final Spinner lstTakeOffPt = (Spinner) promptView.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) promptView.findViewById(R.id.spinnerTiePt);

        final String[] CpNumList = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList));
        lstTiePt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList));

        ((TextView) promptView.findViewById(R.id.lblPointNumberCaption))
                .setText((getString(R.string.MNU_CLOSEDTRAVERSE) + "\r\n"
                        + Integer.toString(Globals.cFile.MaxPointNumber()) + " "
                        + getString(R.string.TXT_POINTS)));

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                // With one entry the tie point stays on the first item, so take-off and tie match
                // and the check below rejects them.
                if (CpNumList.length > 1)
                    lstTiePt.setSelection(CpNumList.length - 1);
            }
        });

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                double dX;
                double dY;
                double dZ;
                double dDistance;
                double dChord;
                double dMisclosure;

                // The spinner texts are parsed as point numbers, so each entry must be an integer
                // string.
                RAZ_shotscreen.this.iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                RAZ_shotscreen.this.iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());

                // Equal points show an error and keep the dialog open for another choice.
                if (RAZ_shotscreen.this.iTakeOffPt == RAZ_shotscreen.this.iTiePt)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    alert.dismiss();

                    Record cR1 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.iTakeOffPt);
                    Record cR2 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.iTiePt);

                    // Example: take-off at (0, 0, 0), tie at (0.3, 0.4, 0) and TravLength 1000
                    // give chord 0.5. The ratio is 1000/0.5 = 2000, and the misclosure is 100/2000
                    // = 0.05, rounded to three decimals.
                    dX = cR2.X - cR1.X;
                    dY = cR2.Y - cR1.Y;
                    dZ = cR2.Z - cR1.Z;
                    dDistance = Globals.records.TravLength(RAZ_shotscreen.this.iTakeOffPt, RAZ_shotscreen.this.iTiePt);
                    dChord = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                    // This equals 100 × chord / distance, a percentage. With a chord of 0 the
                    // ratio is infinite in double arithmetic and the misclosure becomes 0.
                    dMisclosure = Math.round((100 / (dDistance / dChord)) * 1000.0) / 1000.0;
                    show_closure_result(getString(R.string.MNU_CLOSEDTRAVERSE),
                            RAZ_shotscreen.this.iTakeOffPt, RAZ_shotscreen.this.iTiePt, dX, dY, dZ, dDistance, dChord, dMisclosure);
                }
            }
        });
    }

    /**
     * Same as closure_closed, except the tie point's computed coordinates are compared with X, Y
     * and Z typed by the user, which default to 0.
     */
    public void closure_open() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_closure_open, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final Spinner lstTakeOffPt = (Spinner) promptView.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) promptView.findViewById(R.id.spinnerTiePt);

        final VEditText txtX = (VEditText) promptView.findViewById(R.id.txtX);
        txtX.setValueAsDouble((double) 0);
        final VEditText txtY = (VEditText) promptView.findViewById(R.id.txtY);
        txtY.setValueAsDouble((double) 0);
        final VEditText txtZ = (VEditText) promptView.findViewById(R.id.txtZ);
        txtZ.setValueAsDouble((double) 0);

        final String[] CpNumList = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList));
        lstTiePt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item, CpNumList));

        ((TextView) promptView.findViewById(R.id.lblPointNumberCaption))
                .setText((getString(R.string.MNU_OPENTRAVERSE) + "\r\n"
                        + Integer.toString(Globals.cFile.MaxPointNumber()) + " "
                        + getString(R.string.TXT_POINTS)));

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                if (CpNumList.length > 1)
                    lstTiePt.setSelection(CpNumList.length - 1);
            }
        });

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                double dX;
                double dY;
                double dZ;
                double dDistance;
                double dChord;
                double dMisclosure;

                RAZ_shotscreen.this.iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                RAZ_shotscreen.this.iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());

                if (RAZ_shotscreen.this.iTakeOffPt == RAZ_shotscreen.this.iTiePt)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    // Any invalid coordinate field keeps the dialog open without a message from
                    // this code.
                    if (txtX.isValid() && txtY.isValid() && txtZ.isValid()) {
                        alert.dismiss();
                        // Only the tie point's coordinates are used here. The take-off point
                        // matters only for the traversed length.
                        Record cR1 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.iTiePt);
                        // Example: tie at (1000.10, 2000.05, 50), typed (1000, 2000, 50) and
                        // distance 800 give chord about 0.1118, ratio about 7155, and misclosure
                        // 0.014 after rounding.
                        dX = cR1.X - txtX.getValueAsDouble();
                        dY = cR1.Y - txtY.getValueAsDouble();
                        dZ = cR1.Z - txtZ.getValueAsDouble();
                        dDistance = Globals.records.TravLength(RAZ_shotscreen.this.iTakeOffPt, RAZ_shotscreen.this.iTiePt);
                        dChord = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                        dMisclosure = Math.round((100 / (dDistance / dChord)) * 1000.0) / 1000.0;
                        RAZ_shotscreen.this.show_closure_result(RAZ_shotscreen.this.getString(R.string.MNU_OPENTRAVERSE), RAZ_shotscreen.this.iTakeOffPt, RAZ_shotscreen.this.iTiePt, dX, dY, dZ, dDistance, dChord, dMisclosure);
                    }
                }
            }
        });
    }

    /**
     * Opens volume setup only when at least 3 records exist; otherwise the tap does nothing.
     */
    public void start_volume() {
        if (Globals.records.size() < 3) return;

        Intent intent = new Intent(this, ActivityVolumeSetup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Step one of three for the distance from a point to a line. The three point numbers are kept
     * in calcPoint1, calcPoint2 and calcPoint3, so later steps can check them against each other.
     */
    public void point_to_line1(View view) {

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.TXT_POINTTOLINE));
        pointLabel.setText(getString(R.string.CAP_POINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RAZ_shotscreen.this.calcPoint1 = editText.getValueAsInt();

                // A value of 0 keeps the dialog open with no message. An unknown point number
                // shows a toast and also keeps it open.
                if (RAZ_shotscreen.this.calcPoint1 == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.calcPoint1))
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    alert.dismiss();
                    RAZ_shotscreen.this.point_to_line2();
                }
            }
        });
    }

    /**
     * Step two asks for the first line point, which must be a valid point number different from
     * calcPoint1.
     */
    public void point_to_line2() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.TXT_POINTTOLINE));
        pointLabel.setText(getString(R.string.CAP_FIRSTLINEPOINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RAZ_shotscreen.this.calcPoint2 = editText.getValueAsInt();

                if (RAZ_shotscreen.this.calcPoint2 == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.calcPoint2))
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else if (RAZ_shotscreen.this.calcPoint1 == RAZ_shotscreen.this.calcPoint2)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    alert.dismiss();
                    RAZ_shotscreen.this.point_to_line3();
                }
            }
        });
    }

    /**
     * Step three asks for the second line point, which must differ from both earlier points. Then
     * it projects point 1 onto the segment between points 2 and 3.
     */
    public void point_to_line3() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.TXT_POINTTOLINE));
        pointLabel.setText(getString(R.string.CAP_SECONDLINEPOINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Record cR1;
                Record cR2;
                Record cR3;
                Double num;
                Double den;
                Double U;
                String stringform;

                RAZ_shotscreen.this.calcPoint3 = editText.getValueAsInt();

                if (RAZ_shotscreen.this.calcPoint3 == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.calcPoint3))
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else if (RAZ_shotscreen.this.calcPoint1 == RAZ_shotscreen.this.calcPoint3)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else if (RAZ_shotscreen.this.calcPoint2 == RAZ_shotscreen.this.calcPoint3)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    cR1 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.calcPoint1);
                    cR2 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.calcPoint2);
                    cR3 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.calcPoint3);
                    RAZ_shotscreen.this.cOriginShot = new Shot();
                    RAZ_shotscreen.this.cResultShot = new Shot();
                    RAZ_shotscreen.this.cOriginShot.X = cR1.X;
                    RAZ_shotscreen.this.cOriginShot.Y = cR1.Y;
                    RAZ_shotscreen.this.cOriginShot.Z = cR1.Z;
                    // Project point 1 onto the line through points 2 and 3; U must fall within the segment
                    den = Math.sqrt(Math.pow(cR3.X - cR2.X, 2) +
                            Math.pow(cR3.Y - cR2.Y, 2) +
                            Math.pow(cR3.Z - cR2.Z, 2));
                    // num is the dot product of (P1 − P2) and (P3 − P2). Dividing it by den
                    // squared gives U, the position of the foot of the perpendicular along P2→P3.
                    num =
                            (cR1.X - cR2.X) * (cR3.X - cR2.X) +
                                    (cR1.Y - cR2.Y) * (cR3.Y - cR2.Y) +
                                    (cR1.Z - cR2.Z) * (cR3.Z - cR2.Z);
                    // Example: P2 (0,0,0), P3 (10,0,0), P1 (4,3,0) give num 40, den 10 and U 0.4.
                    // The foot is at (4,0,0), at a distance of 3. With P1 at (12,3,0), U is 1.2.
                    U = num / Math.pow(den, 2);
                    // A foot outside the segment shows a geometry error and leaves the dialog open
                    // for another second line point.
                    if (U < 0 || U > 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYERROR),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    alert.dismiss();
                    RAZ_shotscreen.this.cResultShot.X = cR2.X + U * (cR3.X - cR2.X);
                    RAZ_shotscreen.this.cResultShot.Y = cR2.Y + U * (cR3.Y - cR2.Y);
                    RAZ_shotscreen.this.cResultShot.Z = cR2.Z + U * (cR3.Z - cR2.Z);
                    // The result shot holds the foot's coordinates. CalcSD is given the origin
                    // shot at point 1, and show_distance_result then reads SD, AZ and INC from the
                    // result shot along with HD() and VD().
                    RAZ_shotscreen.this.cResultShot.CalcSD(RAZ_shotscreen.this.cOriginShot);
                    stringform = getString(R.string.TXT_FROMPOINT) + " " + Integer.toString(RAZ_shotscreen.this.calcPoint1) + " "
                            + getString(R.string.TXT_TOLINEDEFINEDBYPOINTS) + " " + Integer.toString(RAZ_shotscreen.this.calcPoint2) + " "
                            + getString(R.string.TXT_AND) + " " + Integer.toString(RAZ_shotscreen.this.calcPoint3);
                    RAZ_shotscreen.this.show_distance_result(RAZ_shotscreen.this.getString(R.string.MNU_POINTTOLINE), stringform);
                }
            }
        });
    }

    /**
     * Step one of a point-to-point distance. It stores the first point's coordinates in
     * cOriginShot, which step two measures from.
     */
    public void point_to_point1(View view) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.TXT_POINTTOPOINT));
        pointLabel.setText(getString(R.string.CAP_FIRSTPOINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RAZ_shotscreen.this.calcPoint1 = editText.getValueAsInt();

                // A value of 0 keeps the dialog open silently. An unknown number shows a toast.
                if (RAZ_shotscreen.this.calcPoint1 == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.calcPoint1)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();

                } else {
                    Record cR1 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.calcPoint1);
                    RAZ_shotscreen.this.cOriginShot = new Shot();
                    RAZ_shotscreen.this.cOriginShot.X = cR1.X;
                    RAZ_shotscreen.this.cOriginShot.Y = cR1.Y;
                    RAZ_shotscreen.this.cOriginShot.Z = cR1.Z;

                    alert.dismiss();
                    RAZ_shotscreen.this.point_to_point2();
                }
            }
        });
    }

    /**
     * Step two takes the second point, which must differ from calcPoint1, places it in cResultShot
     * and shows the distance from the origin.
     */
    public void point_to_point2() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.TXT_POINTTOPOINT));
        pointLabel.setText(getString(R.string.CAP_SECONDPOINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String s;

                RAZ_shotscreen.this.calcPoint2 = editText.getValueAsInt();

                if (RAZ_shotscreen.this.calcPoint2 == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.calcPoint2))
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else if (RAZ_shotscreen.this.calcPoint1 == RAZ_shotscreen.this.calcPoint2)
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                else {
                    Record cR1 = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.calcPoint2);
                    RAZ_shotscreen.this.cResultShot = new Shot();
                    RAZ_shotscreen.this.cResultShot.X = cR1.X;
                    RAZ_shotscreen.this.cResultShot.Y = cR1.Y;
                    RAZ_shotscreen.this.cResultShot.Z = cR1.Z;
                    // CalcSD is given the origin shot, so the result shot's distance and angles
                    // describe the line from point 1 to point 2.
                    RAZ_shotscreen.this.cResultShot.CalcSD(RAZ_shotscreen.this.cOriginShot);
                    alert.dismiss();
                    s = getString(R.string.TXT_FROMPOINT) + " "
                            + Integer.toString(RAZ_shotscreen.this.calcPoint1)
                            + getString(R.string.TXT_TOPOINT) + " "
                            + Integer.toString(RAZ_shotscreen.this.calcPoint2);
                    RAZ_shotscreen.this.show_distance_result(RAZ_shotscreen.this.getString(R.string.MNU_POINTTOPOINT), s);
                }
            }
        });
    }

    /**
     * Shows the values of cResultShot, which either calculator must set just before calling this.
     * The saved text joins the description and the five values with "~" separators, one per value.
     */
    private void show_distance_result(String caption, String descrip) {
        String ne = descrip
                + "~" + getString(R.string.TXT_SDEQUALS) + " " + Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.SD)
                + "~" + getString(R.string.TXT_ANGLEEQUALS) + " " + Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.AZ)
                + "~" + getString(R.string.TXT_INCEQUALS) + " " + Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.INC)
                + "~" + getString(R.string.TXT_HDEQUALS) + " " + Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.HD())
                + "~" + getString(R.string.TXT_VDEQUALS) + " " + Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.VD());

        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = ne;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_calc_result, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        // The dialog is created before its text views are filled. The views belong to promptView,
        // which is already attached as the dialog's view.
        final AlertDialog alert = alertDialogBuilder.create();

        ((TextView) promptView.findViewById(R.id.calc_result_sd)).setText(
                Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.SD));
        ((TextView) promptView.findViewById(R.id.calc_result_angle)).setText(
                Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.AZ));
        ((TextView) promptView.findViewById(R.id.calc_result_inc)).setText(
                Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.INC));
        ((TextView) promptView.findViewById(R.id.calc_result_hd)).setText(
                Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.HD()));
        ((TextView) promptView.findViewById(R.id.calc_result_vd)).setText(
                Utilities.FormatNum(RAZ_shotscreen.this.cResultShot.VD()));

        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        // Save appends the result to Globals.results and writes the file. Close only dismisses.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Displays a closure computed by closure_closed or closure_open and offers to save it as a
     * "~"-separated Result. The ratio is shown as "1:" followed by distance / chord, then the
     * misclosure to three places in brackets.
     */
    private void show_closure_result(String caption, int takeOffPt, int tiePt, double dX, double dY,
                                     double dZ, double dDistance, double dChord, double dMisclosure) {

        String ne;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_closure_result, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        ((TextView) promptView.findViewById(R.id.closure_result_takeoff)).setText(Integer.toString(takeOffPt));
        ((TextView) promptView.findViewById(R.id.closure_result_tie)).setText(Integer.toString(tiePt));

        ((TextView) promptView.findViewById(R.id.closure_result_dx)).setText(Utilities.FormatNum(dX));
        ((TextView) promptView.findViewById(R.id.closure_result_dy)).setText(Utilities.FormatNum(dY));
        ((TextView) promptView.findViewById(R.id.closure_result_dz)).setText(Utilities.FormatNum(dZ));
        ((TextView) promptView.findViewById(R.id.closure_result_mistie)).setText(Utilities.FormatNum(dChord));
        ((TextView) promptView.findViewById(R.id.closure_result_distance)).setText(Utilities.FormatNum(dDistance));
        ((TextView) promptView.findViewById(R.id.closure_result_ratio)).setText(
                "1:" + Utilities.FormatNum(dDistance / dChord)
                        + " " + "("
                        + Utilities.FormatNum(dMisclosure, 3)
                        + ")");

        // The saved text repeats the displayed values in the same order, so a saved result holds
        // every line of the dialog.
        ne = getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(takeOffPt)
                + "~" + getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(tiePt)
                + "~" + "dX = " + Utilities.FormatNum(dX) + "~" + "dY = " + Utilities.FormatNum(dY)
                + "~" + "dZ = " + Utilities.FormatNum(dZ)
                + "~" + getString(R.string.TXT_MISTIE) + " = " + Utilities.FormatNum(dChord)
                + "~" + getString(R.string.TXT_DISTANCE) + " = " + Utilities.FormatNum(dDistance)
                + "~" + getString(R.string.TXT_CLOSURERATIO) + " = 1:" + Utilities.FormatNum(dDistance / dChord) + " " + "("
                + Utilities.FormatNum(dMisclosure, 3) + ")";

        final Result cResult = new Result();
        cResult.Caption = caption;
        cResult.Value = ne;

        alertDialogBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        // Save appends and writes the file before closing. Close discards the result.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Starts a traverse leg to a new control point. The dialog takes the target height and a note,
     * and it advances only when a reading arrives, through recieve_laser_data, which then calls
     * raz_traverse_finish.
     */
    public void raz_traverse_start(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_traverse_start, null);

        Utilities.set_icon_images(promptView);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        this.txtTraverseTH = (VEditText) promptView.findViewById(R.id.txtTraverseTH);
        this.txtTraverseNote = (VEditText) promptView.findViewById(R.id.txtTraverseNote);
        this.ivFireButtonTraverse = (ImageView) promptView.findViewById(R.id.btn_rtp_fire);

        alertDialogBuilder.setView(promptView);

        // The dialog has only Cancel, which ends traverse mode, drops the dialog's fire button
        // reference, starts a fresh record and hides the keyboard.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        RAZ_shotscreen.this.ivFireButtonTraverse = null;
                        RAZ_shotscreen.this.raz_start_new_record();
                        InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                });

        this.alertTraverseStart = alertDialogBuilder.create();
        this.alertTraverseStart.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                RAZ_shotscreen.this.alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                RAZ_shotscreen.this.alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        this.alertTraverseStart.show();

        // The pointer buttons in the shared layout are hidden for this screen.
        this.alertTraverseStart.findViewById(R.id.btn_pointer_on).setVisibility(View.GONE);
        this.alertTraverseStart.findViewById(R.id.btn_pointer_off).setVisibility(View.GONE);

        // The target height is prefilled with the file's last traverse target height.
        this.txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);
        // Traverse mode is set only after the dialog is built and shown, so the next reading finds
        // txtTraverseTH and alertTraverseStart ready.
        LaserData.Traverse = true;
    }

    /**
     * Asks for the instrument height, then stores the traverse reading as a new control point and
     * moves occupation to it. Cancel drops the reading and leaves the occupied point unchanged.
     */
    private void raz_traverse_finish() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_raz_traverse_finish, null);

        Utilities.set_icon_images(promptView);

        alertDialogBuilder.setView(promptView);

        this.txtTraverseIH = (VEditText) promptView.findViewById(R.id.txtTraverseIH);
        // Prefilled with the current instrument height.
        this.txtTraverseIH.setValueAsDouble(LaserData.InstHT);

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        RAZ_shotscreen.this.ivFireButtonTraverse = null;
                        RAZ_shotscreen.this.raz_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        this.alertTraverseFinish = alertDialogBuilder.create();
        this.alertTraverseFinish.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                RAZ_shotscreen.this.alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                RAZ_shotscreen.this.alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                RAZ_shotscreen.this.alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                RAZ_shotscreen.this.alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        this.alertTraverseFinish.show();

        // The OK listener is replaced after show, so an invalid height keeps the dialog open.
        this.alertTraverseFinish.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (RAZ_shotscreen.this.txtTraverseIH.isValid()) {
                    LaserData.InstHT = RAZ_shotscreen.this.txtTraverseIH.getValueAsDouble();
                    Globals.cFile.InstHT = LaserData.InstHT;
                    Globals.record.feature.Type = Mode.Point;
                    // recieve_laser_data reset CpNum to 0 for this non-reshoot record, so a new
                    // control point number is allocated here.
                    if (Globals.record.CpNum == 0)
                        Globals.record.CpNum = Globals.cFile.AllocateCP();
                    Globals.record.CP1 = Globals.cFile.CP1;
                    Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                    Globals.record.Orientation = OrientationType.Fore;
                    Globals.record.CalcXYZ();
                    Globals.records.add(Globals.record);
                    // The new point becomes the occupied control point. Later shots and
                    // raz_start_new_record link to it.
                    Globals.cFile.CP1 = Globals.record.CpNum;
                    LaserData.Traverse = false;
                    RAZ_shotscreen.this.ivFireButtonTraverse = null;
                    RAZ_shotscreen.this.alertTraverseFinish.dismiss();
                    // The file is written after traverse mode ends and the dialog closes, and then
                    // a fresh record begins at the new point.
                    SurveyFile.WriteFile();
                    RAZ_shotscreen.this.raz_start_new_record();
                }
            }
        });
    }

    /**
     * Occupies an existing point as the new control point. The number is prefilled with the last
     * record's point number and selected at the end for editing.
     */
    public void raz_new_cp1(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);

        editText.setText(Globals.records.LastRecord().PointNumberString());
        editText.setSelection(editText.getText().length());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();

        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.CAP_TRAVERSETOPOINT));
        pointLabel.setText(getString(R.string.CAP_POINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RAZ_shotscreen.this.traverseToPointNumber = editText.getValueAsInt();

                // A value of 0 keeps the dialog open silently. An unknown number shows a toast and
                // returns.
                if (RAZ_shotscreen.this.traverseToPointNumber == 0) return;

                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.traverseToPointNumber)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }

                // root comes from the point record of the occupied control point. Only points for
                // which ENrelated(root, n) returns true can be occupied; others show the
                // previous-resection error.
                int root = Globals.records.ENroot(Globals.records.CPRecord(Globals.cFile.CP1).PointNumber);

                if (!Globals.records.ENrelated(root, RAZ_shotscreen.this.traverseToPointNumber)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_CANNOTOCCUPYPOINTFROMPREVIOUSRESECTION), Toast.LENGTH_LONG).show();
                    return;
                }

                alert.dismiss();

                // Globals.record briefly points at the chosen stored record, so the CpNum
                // allocation below applies to it.
                Globals.record = Globals.records.getRecordByPointNumber(RAZ_shotscreen.this.traverseToPointNumber);

                // A point that is not yet a control point gets a new number. One that already has
                // a number keeps it.
                if (Globals.record.CpNum == 0)
                    Globals.record.CpNum = Globals.cFile.AllocateCP();

                // Recalculate runs after the allocation, and the file's occupied point is switched
                // to the chosen control point before a fresh record starts.
                Globals.records.Recalculate();

                Globals.cFile.CP1 = Globals.record.CpNum;

                RAZ_shotscreen.this.raz_start_new_record();
            }
        });
    }

    /**
     * Swaps foresight and backsight on the last shot recorded through this screen, then recomputes
     * its coordinates and writes the file. Not available during a reshoot.
     */
    public void flip_last_point(View view) {
        Record cR1;

        if (LaserData.Reshoot) return;

        // With no last shot from this session, cLastRecord is built from the string form of the
        // last stored record.
        if (Globals.cLastRecord == null) {
            Globals.cLastRecord = new Record();
            Globals.cLastRecord.setStringForm(Globals.records.LastRecord().getStringForm());
        }

        // The stored record is found by point number, so the change reaches Globals.records and
        // not the cLastRecord copy.
        cR1 = Globals.records.getRecordByPointNumber(Globals.cLastRecord.PointNumber);

        // Read-only points are refused with the protected-point toast.
        if (cR1.ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (cR1.Orientation == OrientationType.Back)
            cR1.Orientation = OrientationType.Fore;
        else
            cR1.Orientation = OrientationType.Back;
        cR1.CalcXYZ();
        SurveyFile.WriteFile();
        raz_refresh_shot_screen();
    }

    /**
     * Opens the camera screen, passing "callingClass" so it can tell which screen started it. Not
     * available during a reshoot or traverse.
     */
    public void take_picture(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;
        Intent intent = new Intent(this, DialogCamera.class);
        intent.putExtra("callingClass", "RAZ_shotscreen");
        startActivity(intent);
    }

    /**
     * Asks for a point number to delete, prefilled with the last record's number.
     * finish_point_delete then asks for confirmation.
     */
    public void delete_point(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView captionLabel = (TextView) promptView.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointLabel = (TextView) promptView.findViewById(R.id.lblPointNumber);
        final VEditText editText = (VEditText) promptView.findViewById(R.id.txtPointNumber);

        editText.setText(Globals.records.LastRecord().PointNumberString());
        editText.setSelection(editText.getText().length());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();

        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        captionLabel.setText(getString(R.string.CAP_DELETEPOINT));
        pointLabel.setText(getString(R.string.CAP_POINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RAZ_shotscreen.this.doomedPointNumber = editText.getValueAsInt();
                // Unknown numbers and numbers below 2 are rejected, so point 1 cannot be deleted
                // from here.
                if (!Globals.records.isValidPointNumber(RAZ_shotscreen.this.doomedPointNumber)
                        | RAZ_shotscreen.this.doomedPointNumber < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();

                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                finish_point_delete();
            }
        });
    }

    /**
     * Confirms and deletes the point numbered doomedPointNumber. Read-only points are refused
     * first.
     */
    private void finish_point_delete() {
        String s;

        if (Globals.records.getRecordByPointNumber(this.doomedPointNumber).ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Globals.record = Globals.records.getRecordByPointNumber(this.doomedPointNumber);
        // PDRecIdx is shared state: SurveyFile.rae_delete_point_by_pdrecidx takes no argument and
        // deletes using this value.
        Globals.PDRecIdx = Globals.records.getPDRecIDX(this.doomedPointNumber);
        // A control point whose getPDRecIDX result differs from records.size() gets the
        // control-point warning. Others get "delete point N?".
        if ((Globals.record.CpNum != 0) && (Globals.PDRecIdx != Globals.records.size()))
            s = getString(R.string.QRY_DELETECONTROLPOINT);
        else
            s = getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final TextView promptLabel = (TextView) promptView.findViewById(R.id.txtConfirmPrompt);

        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        promptLabel.setText(s);

        // Deleting, rebuilding the feature hash and starting a fresh record happen only after OK.
        // Cancel only hides the keyboard.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) RAZ_shotscreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                SurveyFile.rae_delete_point_by_pdrecidx();
                HashSupport.HashRefresh();
                raz_start_new_record();
            }
        });
    }

    /**
     * Puts the last stored shot up for reshooting: the next accepted reading replaces its Shot1
     * values, and recieve_laser_data recalculates and writes the file.
     */
    public void reshoot_last_shot(View view) {

        if (LaserData.Reshoot || LaserData.Traverse) return;

        // Refused when the last record is read-only, or in a resection file with fewer than 4
        // records.
        if ((Globals.cFile.Resection && (Globals.records.size() < 4)) || Globals.records.LastRecord().ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The last index is stored in PDRecIdx and the record itself becomes Globals.record, which
        // recieve_laser_data fills on the next reading.
        Globals.PDRecIdx = Globals.records.size() - 1;
        Globals.record = Globals.records.get(Globals.PDRecIdx);

        // The height fields show the stored shot's heights, which recieve_laser_data reads back
        // when the reshot arrives.
        this.txtInstHT.setValueAsDouble(Globals.record.Shot1.InstHt);
        this.txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);

        LaserData.Reshoot = true;

        raz_refresh_shot_screen();

    }

    /**
     * Opens the feature editor for a result, but only when the hash holds at least one feature and
     * no reshoot or traverse is running.
     */
    public void edit_feature(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        if (HashSupport.getFeatureCount() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOFEATURES),
                    Toast.LENGTH_LONG).show();
            return;
        }

        startActivityForResult(new Intent(this, Dialog_Edit_Feature.class), 0);
    }

    /**
     * Opens the point-series editor when at least two records exist. Not available during a
     * reshoot or traverse.
     */
    public void edit_pt_series(View view) {
        if (LaserData.Reshoot || LaserData.Traverse) return;

        if (Globals.records.size() < 2) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_ONLYONEPOINTRECORDED),
                    Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(new Intent(this, Dialog_Edit_Pt_Series.class), 0);
    }

    /**
     * Zooming goes through Globals.zmap, the map view set in onCreate.
     */
    public void zoom_in(View view) {
        Globals.zmap.zoomIn();
    }

    public void zoom_out(View view) {
        Globals.zmap.zoomOut();
    }

    /**
     * A scale factor of 1.0 returns the map to its full view, and invalidate redraws it.
     */
    public void zoom_all(View view) {
        Globals.zmap.scaleFactor = 1.0f;
        Globals.zmap.invalidate();
    }

    /**
     * Inflates the shared shot-screen menu and applies its icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    /**
     * Runs after each invalidateOptionsMenu call. The laser status icon is set from LaserData, and
     * only if this menu contains the status item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mnuLaserStatus = menu.findItem(R.id.action_laser_status);
        if (mnuLaserStatus != null)
            Utilities.set_menuitem_resource(mnuLaserStatus, LaserData.getLaserStatusIconName());
        return true;
    }

    /**
     * ActionBarOptionsHelper handles the item, and the result of super is still returned, so the
     * default handling also runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
