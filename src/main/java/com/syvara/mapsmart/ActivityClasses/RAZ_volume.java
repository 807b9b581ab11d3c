/*
 * Drives the laser shot screen for volume surveys. Each shot that reaches recieve_laser_data
 * becomes a Record noted as base, projected base, pile or checkpoint; in traverse mode it becomes
 * a new control point instead, set up through two dialogs. The current Record, the record list,
 * the survey file and the laser settings all sit in shared static state (Globals, LaserData),
 * which this activity reads and rewrites and then saves with SurveyFile.WriteFile after each
 * change. volumeMode decides how the next shot is used and is set by the feature buttons, the
 * point-check and traverse dialogs, and reshoot_last_shot, which loads the last record back for
 * another shot. A popup menu leads to closed and open traverse closure checks and to volume setup,
 * and other handlers delete points, zoom the map and open further screens.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.Objects.ZoomMapView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class RAZ_volume extends BaseActivity {


    /**
     * Label above the map that shows the point prompt; updatePointPrompt rewrites it every time
     * the mode or reshoot state changes.
     */
    private TextView txt_point_number;
    /**
     * What the next laser shot is taken for. Base, projected_base, pile and checkpoint shots are
     * stored as ordinary points with a matching Note, traverse shots become a new control point,
     * and checkpoint shots are also compared against an existing point.
     */
    private enum volume_mode
    {
        base,
        projected_base,
        pile,
        traverse,
        checkpoint
    }
    /**
     * Current shot mode. onCreate starts it at base, and every dialog that is cancelled or
     * finished puts it back to base through assert_selected_feature.
     */
    private volume_mode volumeMode;

    /**
     * Height boxes inside the traverse dialogs: txtTraverseTH is read when the traverse shot
     * arrives, and txtTraverseIH is read on OK in the finish dialog. Both point at views of the
     * most recently inflated dialog.
     */
    private VEditText txtTraverseIH, txtTraverseTH;
    /**
     * Fire button inside the traverse start dialog, or null when no traverse is in progress;
     * fire_laser and its delayed icon reset check for null before using it.
     */
    private ImageView ivFireButtonTraverse;
    /**
     * Point number chosen in the point-check dialog; each checkpoint shot is compared against the
     * record with this number, including a checkpoint reshoot.
     */
    private int iComparePointNumber;


    /**
     * Builds the screen. It publishes the map view as Globals.zmap, copies the file's instrument,
     * target and traverse heights into LaserData and the height boxes, then tries to open
     * Bluetooth to the laser. A failure to open only shows a toast, so the screen still works for
     * browsing, deleting and closure checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raz_volume);
        Utilities.set_icon_images(findViewById(R.id.raz_volume));
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        txt_point_number = (TextView) findViewById(R.id.raz_point_label);
        // Shared map reference, used by the zoom handlers below.
        Globals.zmap = (ZoomMapView) findViewById(R.id.raz_map_img);
        Globals.ModalDialogActive = false;
        ivFireButton = (ImageView) findViewById(R.id.btn_raz_fire);

        Globals.LastNote = "";
        // The field is set first and then assert_selected_feature sets it again while also
        // highlighting the base button icon.
        volumeMode = volume_mode.base;
        assert_selected_feature(volume_mode.base);
        String captext = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        TextView tvCaption = (TextView)findViewById(R.id.raz_cap_surveytitle);
        tvCaption.setText(captext);

        txtInstHT = (VEditText)findViewById(R.id.txtInstHT);
        txtTargetHT = (VEditText)findViewById(R.id.txtTargetHT);
        // The file holds the persisted heights; LaserData holds the live copies that shots use, so
        // these three copies must run before the boxes are filled from LaserData.
        LaserData.TraverseTH = Globals.cFile.TraverseTH;
        LaserData.InstHT = Globals.cFile.InstHT;
        LaserData.TargetHT = Globals.cFile.TargetHT;
        txtInstHT.setValueAsDouble(LaserData.InstHT);
        txtTargetHT.setValueAsDouble(LaserData.TargetHT);
        LaserData.Reshoot = false;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Opens the link only when confirmBT allows it and no connection exists yet, so returning
        // to this screen does not reopen a working link.
        if (LaserData.confirmBT(this)) {
            try {
                if (!LaserData.isConnected()) {
                    LaserData.openBT();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on every return to the screen, not only the first. A reshoot that was in progress when
     * another screen opened stays active, and otherwise a fresh Record is started, which throws
     * away any Record left from before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Globals.ModalDialogActive = false;
        if (Globals.cFile.GPS)
            Globals.gps.startGPS(this);

        // clear focus from the instrument height box
        View current = findViewById(R.id.txtInstHT);
        current.clearFocus();

        // get a reference to the current visible activity
        LaserData.appCompatActivity = this;
        // Registers this activity and its shot-processing mode in shared state before the screen
        // is rebuilt below.
        Globals.ShotProc = Globals.ShotProcNum.cRAZvolume;
        // LaserData.Reshoot is set by reshoot_last_shot and cleared when the reshoot is saved or
        // cancelled.
        if (LaserData.Reshoot)
            raz_refresh_shot_screen();
        else
            raz_start_new_record();

    }

    /**
     * Mirrors onResume: GPS labels are disconnected only when the file uses GPS, which is the same
     * condition under which GPS was started.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Globals.cFile.GPS)
            Globals.gps.disconnectGPSfromLabels();

    }
    /**
     * Replaces Globals.record with an empty Record that carries the file's orientation,
     * classification mode and current control point (CP1), then redraws. Any unsaved data in the
     * old Record is dropped, so callers run this only after the old one is stored or abandoned.
     */
    private void raz_start_new_record() {
        Globals.ModalDialogActive = false;
        LaserData.Reshoot = false;
        Globals.record = new Record();
        Globals.record.Orientation = Globals.cFile.Orientation;
        // The classification mode here is only a start value; a new shot in recieve_laser_data
        // sets the feature type to Point again.
        Globals.record.feature.Type = Globals.cFile.ClassificationMode;
        Globals.record.CP1 = Globals.cFile.CP1;
        raz_refresh_shot_screen();
    }
    /**
     * Rebuilds the shot screen from the current state: height boxes, cancel-reshoot button, point
     * prompt, map scale and the options menu.
     */
    private void raz_refresh_shot_screen() {
        TextView txtPointNumber = (TextView) findViewById(R.id.raz_point_label);
        // While reshooting, the target box shows the height stored with the record being redone.
        // The instrument box keeps whatever it already holds.
        if (LaserData.Reshoot) {
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
            txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);
        } else {
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
            txtInstHT.setValueAsDouble(LaserData.InstHT);
            // In traverse mode the target box shows the separate traverse target height, so a
            // taller or shorter target at the new control point does not change the normal
            // TargetHT.
            txtTargetHT.setValueAsDouble((volumeMode == volume_mode.traverse ? LaserData.TraverseTH : LaserData.TargetHT));
        }
        // Must follow the height updates because it reads LaserData.Reshoot and volumeMode, which
        // callers change just before calling.
        updatePointPrompt();

        ((ZoomMapView)findViewById(R.id.raz_map_img)).scaleThePlot();
        findViewById(R.id.raz_map_img).invalidate();
        // Makes onPrepareOptionsMenu run again so the laser status icon is current.
        invalidateOptionsMenu();
    }
    /**
     * Builds the prompt from two parts: the point number, then the instruction for the current
     * mode. When reshooting, the number is the stored one from Globals.record. Otherwise it is the
     * number the file expects to hand out next, because a new point number is allocated only when
     * the shot is saved.
     */
    private void updatePointPrompt(){
        String s;
        if (LaserData.Reshoot)
            s = getString(R.string.TXT_RESHOOTSPACE) + Globals.record.PointNumberString() + "  ";
        else
            s = getString(R.string.TXT_POINT) + getString(R.string.TXT_SPACE) + Integer.toString(Globals.cFile.AnticipatedPointNumber()) + "  ";
        // No default branch, so a mode added to the enum without a case here shows just the point
        // number.
        switch (volumeMode) {
            case base: s = s + getString(R.string.TXT_SHOOTTOBASE);
                break;
            case pile: s = s + getString(R.string.TXT_SHOOTTOPILE);
                break;
            case projected_base: s = s + getString(R.string.TXT_SHOOTTOPROJECTEDBASE);
                break;
            case traverse: s = s + getString(R.string.TXT_SHOOTTONEWCP);
                break;
            case checkpoint: s=s+getString(R.string.TXT_CHECKPOINT);
            break;
        }
        txt_point_number.setText(s);
        txt_point_number.invalidate();
    }
    /**
     * Called when the laser link changes state; the menu refresh redraws the laser status icon
     * through onPrepareOptionsMenu.
     */
    public void recieve_laser_connection_update(){
        invalidateOptionsMenu();
    }
    /**
     * Shows the target icon on the main fire button, and on the traverse fire button when that
     * dialog is open, then triggers the laser. The fire icons come back after 1200 ms whether or
     * not a reading arrived.
     */
    public void fire_laser(View view) {
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        if (ivFireButtonTraverse != null) {
            Utilities.set_icon_resource(ivFireButtonTraverse, "target");
            ivFireButtonTraverse.invalidate();
        }
        LaserData.fireLaser();

        // Posted on a Handler made on the calling thread, so the icon reset runs on that same
        // thread later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
        // ivFireButtonTraverse is checked here and again inside the runnable, because the traverse
        // dialog can be cancelled during the 1200 ms delay and its cancel handler sets the field
        // to null.
        if (ivFireButtonTraverse != null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // the traverse dialog may have been closed in the meantime
                    if (ivFireButtonTraverse == null)
                        return;
                    Utilities.set_icon_resource(ivFireButtonTraverse, "fire");
                    ivFireButtonTraverse.invalidate();
                }
            }, 1200);
        }
    }


    /**
     * Receives a finished laser reading and turns it into stored data according to volumeMode. In
     * traverse mode it fills the pending traverse record and opens the finish dialog. A reshoot
     * overwrites the shot values of the loaded record, recalculates all records and saves. Any
     * other shot becomes a new numbered point, is added and saved. Checkpoint shots then show the
     * comparison, and other saved shots start a fresh Record.
     */
    public void recieve_laser_data() {
        // Readings that arrive while a modal dialog is marked active are dropped, not queued.
        if (Globals.ModalDialogActive)
            return;

        // Both height boxes must hold valid numbers even in traverse mode, so a bad target height
        // in the main box also blocks traverse shots.
        if (!txtInstHT.isValid())
            return;
        if (!txtTargetHT.isValid())
            return;
        // Traverse shots do not need a point number yet; that is allocated when OK is pressed in
        // the finish dialog.
        if (volumeMode == volume_mode.traverse) {
            // Once the finish dialog is up, further readings are ignored so the captured traverse
            // shot cannot be overwritten before it is confirmed.
            if (alertTraverseFinish != null && alertTraverseFinish.isShowing()) return;
            // update the traverse record with data from the laser
            if (!txtTraverseTH.isValid())
                    return;
            // The traverse target height is saved to the file as well as to LaserData, so the next
            // traverse starts with the same value in its dialog.
            LaserData.TraverseTH = txtTraverseTH.getValueAsDouble();
            Globals.cFile.TraverseTH = txtTraverseTH.getValueAsDouble();
            Globals.record.Shot1.AZ = LaserData.getAZ();
            Globals.record.Shot1.INC = LaserData.getINC();
            Globals.record.Shot1.SD = LaserData.getSD();
            LaserData.InstHT = txtInstHT.getValueAsDouble();
            Globals.record.Shot1.InstHt = LaserData.InstHT;
            // The traverse shot uses the traverse target height instead of the normal target
            // height from the main box.
            Globals.record.Shot1.TargetHt = LaserData.TraverseTH;

            // then dismiss the alert dialog and hand control off to the Traverse Finish method
            alertTraverseStart.dismiss();
            raz_traverse_finish();
        } else {
            LaserData.InstHT = txtInstHT.getValueAsDouble();
            Globals.record.Shot1.InstHt = LaserData.InstHT;
            LaserData.TargetHT = txtTargetHT.getValueAsDouble();
            Globals.record.Shot1.TargetHt = LaserData.TargetHT;
            Globals.record.Shot1.AZ = LaserData.getAZ();
            Globals.record.Shot1.INC = LaserData.getINC();
            Globals.record.Shot1.SD = LaserData.getSD();

            // Reshoot path: Globals.record is the record that reshoot_last_shot loaded from the
            // list. Its shot values were replaced above, so recalculating the list brings its
            // coordinates and any that depend on it up to date before the file is written.
            if (LaserData.Reshoot) {
                try {
                    LaserData.Reshoot = false;
                    // The flag is cleared before the recalculation and save, so if either throws,
                    // the toast below appears and the screen has already left reshoot mode.
                    Globals.records.Recalculate();
                    SurveyFile.WriteFile();
                    // A checkpoint reshoot repeats the comparison against iComparePointNumber as
                    // it was last set in the point-check dialog.
                    if (volumeMode == volume_mode.checkpoint) {
                        Record ref = Globals.records.getRecordByPointNumber(iComparePointNumber);
                        // Differences are reference minus new shot. Example: reference (100.00,
                        // 200.00, 50.00) and shot (100.03, 199.96, 50.00) give DX -0.03, DY 0.04,
                        // DZ 0.
                        Double DX = ref.X - Globals.record.X;
                        Double DY = ref.Y - Globals.record.Y;
                        Double DZ = ref.Z - Globals.record.Z;
                        // Despite its name, HD includes DZ, so it is the full 3D separation; with
                        // the example above it is sqrt(0.0009 + 0.0016) = 0.05.
                        Double HD = Math.sqrt(Math.pow(DX, 2) + Math.pow(DY, 2) + Math.pow(DZ, 2));
                        show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber, DX, DY, DZ, HD);
                    } else {
                        raz_start_new_record();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // we are adding a new record
                Globals.record.feature.Type = Feature.Mode.Point;
                Globals.record.CP1 = Globals.cFile.CP1;
                Globals.record.CpNum = 0;
                // Allocating here, at save time, is why the prompt shows only the anticipated
                // number beforehand.
                Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                Globals.record.Orientation = Record.OrientationType.Fore;
                Globals.record.CalcXYZ();
                // These Note texts are matched case-insensitively by reshoot_last_shot to bring
                // back the mode of the last record, so renaming one of these strings changes which
                // mode a reshoot picks. Traverse is left out because traverse shots never reach
                // this branch.
                switch (volumeMode) {
                    case base:
                        Globals.record.Note = getString(R.string.TXT_BASE);
                        break;
                    case projected_base:
                        Globals.record.Note = getString(R.string.TXT_PROJECTEDBASE);
                        break;
                    case pile:
                        Globals.record.Note = getString(R.string.TXT_PILE);
                        break;
                    case checkpoint:
                        Globals.record.Note = getString(R.string.TXT_CHECKPOINT);
                        break;
                }
                // The record is added and the file written before the checkpoint comparison, so
                // the checkpoint is stored even if the result dialog is simply closed.
                Globals.records.add(Globals.record);
                SurveyFile.WriteFile();
                // A checkpoint shot waits for the result dialog, which starts the next record when
                // closed; every other mode starts the next record at once.
                switch (volumeMode) {
                    case checkpoint:
                        Record ref = Globals.records.getRecordByPointNumber(iComparePointNumber);
                        Double DX = ref.X - Globals.record.X;
                        Double DY = ref.Y - Globals.record.Y;
                        Double DZ = ref.Z - Globals.record.Z;
                        Double HD = Math.sqrt(Math.pow(DX, 2) + Math.pow(DY, 2) + Math.pow(DZ, 2));
                        show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber, DX, DY, DZ, HD);
                        break;

                    default:
                        raz_start_new_record();
                }
            }
        }
    }
    /**
     * Picks the button view that matches the given mode and passes it to feature_select, so code
     * can change the mode together with its button highlight without a real click.
     */
    private void assert_selected_feature(volume_mode vMode) {
        switch (vMode) {
            case base:  feature_select(findViewById(R.id.btn_raz_base));
                break;
            case pile: feature_select(findViewById(R.id.btn_raz_pile));
                break;
            case projected_base:  feature_select(findViewById(R.id.btn_raz_projectedbase));
                break;
            case traverse: feature_select(findViewById(R.id.btn_raz_traverse));
                break;
            case checkpoint: feature_select(findViewById(R.id.btn_raz_pointcheck));
                break;
        }
    }
    /**
     * Resets all five mode icons to their plain form, then acts on the clicked button's id. Base,
     * projected base and pile are highlighted and set at once. Traverse and point check open
     * dialogs that decide the mode when they finish; the traverse icon is not highlighted, and the
     * point-check icon is highlighted only after a valid point number is entered.
     */
    public void feature_select(View view) {
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_base), "volumetoe");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_projectedbase), "volumeprojectedbase");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_pile), "volumepile");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_traverse), "walking");
        Utilities.set_icon_resource(findViewById(R.id.btn_raz_pointcheck), "pointcheckpoint");

        switch (view.getId()) {
            case R.id.btn_raz_base:
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_base), "volumetoe_b");
                volumeMode = volume_mode.base;
                break;
            case R.id.btn_raz_projectedbase:
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_projectedbase), "volumeprojectedbase_b");
                volumeMode = volume_mode.projected_base;
                break;
            case R.id.btn_raz_pile:
                Utilities.set_icon_resource(findViewById(R.id.btn_raz_pile), "volumepile_b");
                volumeMode = volume_mode.pile;
                break;
            // raz_traverse_start sets volumeMode to traverse itself after showing its dialog.
            case R.id.btn_raz_traverse:
                raz_traverse_start();
                break;
            // Point check asks for the reference point first. This dialog's own OK handler
            // switches to checkpoint mode, so updatePointPrompt at the end of this method still
            // shows the previous mode until then.
            case R.id.btn_raz_pointcheck:
                View pointNumberdialog = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(pointNumberdialog);
                // identify fields within the dialog
                final TextView lblCaption = (TextView) pointNumberdialog.findViewById(R.id.lblShootNewCPcaption);
                final TextView lblPointNumber = (TextView) pointNumberdialog.findViewById(R.id.lblPointNumber);
                final VEditText txtPtNumber = (VEditText) pointNumberdialog.findViewById(R.id.txtPointNumber);

                // The box starts with the last record's point number, with the cursor at its end
                // so it can be edited straight away.
                txtPtNumber.setText(Globals.records.LastRecord().PointNumberString());
                txtPtNumber.setSelection(txtPtNumber.getText().length());
                // Each focus change toggles the soft keyboard, because the activity window is set
                // to keep it hidden by default.
                txtPtNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                // The dialog is not cancelable, so leaving it needs one of the buttons; Cancel
                // goes back to base mode.
                builder.setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        assert_selected_feature(volume_mode.base);
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    }
                                }
                        )
                        .setPositiveButton(R.string.BTN_NEXT,
                                new DialogInterface.OnClickListener() {
                                    // Left empty because the real OK handler is put on the button
                                    // after show(), which keeps the dialog open when the input is
                                    // rejected.
                                    public void onClick(DialogInterface dialog, int whichButton) {    }
                                }
                        );
                final AlertDialog alertPointCheck = builder.create();
                // Button styling is done in onShow because AlertDialog creates its buttons only
                // when the dialog is shown.
                alertPointCheck.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });
                // getButton returns the buttons only after show(), so the captions and the OK
                // handler below come after this call.
                alertPointCheck.show();
                lblCaption.setText(getString(R.string.CAP_CHOOSECOMPARISONPOINT));
                lblPointNumber.setText(getString(R.string.CAP_POINT));

                // Replacing the button's click listener bypasses the dialog's automatic dismiss.
                // The dialog closes only once the number is valid and names an existing record.
                alertPointCheck.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!txtPtNumber.isValid())
                            return;
                        // The field is set before the existence check, so a rejected number still
                        // overwrites the previous comparison point until a valid one is entered.
                        iComparePointNumber = txtPtNumber.getValueAsInt();
                        if (!Globals.records.isValidPointNumber(iComparePointNumber)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                            return;
                        }
                        alertPointCheck.dismiss();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                        // Sets checkpoint mode and its icon here directly rather than through
                        // feature_select, which would open this dialog again.
                        volumeMode = volume_mode.checkpoint;
                        Utilities.set_icon_resource(findViewById(R.id.btn_raz_base), "volumetoe");
                        Utilities.set_icon_resource(findViewById(R.id.btn_raz_projectedbase), "volumeprojectedbase");
                        Utilities.set_icon_resource(findViewById(R.id.btn_raz_pile), "volumepile");
                        Utilities.set_icon_resource(findViewById(R.id.btn_raz_traverse), "walking");
                        Utilities.set_icon_resource(findViewById(R.id.btn_raz_pointcheck), "pointcheckpoint_b");

                        updatePointPrompt();
                    }
                });
                break;
        }
        // Runs right after any click, including the two dialog cases, so it shows the mode that
        // applies before those dialogs finish.
        updatePointPrompt();
    }
    /**
     * First step of a traverse. It shows a dialog with its own fire button and a traverse target
     * height box, then switches to traverse mode so that the next reading is handled as the
     * traverse shot in recieve_laser_data. The dialog offers only Cancel and stays open until the
     * shot arrives or the user cancels.
     */
    private void raz_traverse_start() {
        View traverseStartDialog = LayoutInflater.from(this).inflate(R.layout.dialog_traverse_volume_start, null);
        // The pointer buttons in this shared layout are hidden on this screen.
        traverseStartDialog.findViewById(R.id.btn_pointer_on).setVisibility(View.GONE);
        traverseStartDialog.findViewById(R.id.btn_pointer_off).setVisibility(View.GONE);
        Utilities.set_icon_images(traverseStartDialog);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Stored in fields because recieve_laser_data and fire_laser reach these views after this
        // method returns.
        txtTraverseTH  = (VEditText) traverseStartDialog.findViewById(R.id.txtTraverseTH);
        ivFireButtonTraverse = (ImageView) traverseStartDialog.findViewById(R.id.btn_rtp_fire);
        builder.setView(traverseStartDialog);
        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel clears the traverse flag and the dialog's fire button
                                // reference and puts the screen back to base mode; Globals.record
                                // is left as it is.
                                LaserData.Traverse = false;
                                ivFireButtonTraverse = null;
                                assert_selected_feature(volume_mode.base);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                );
        alertTraverseStart = builder.create();
        alertTraverseStart.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alertTraverseStart.show();
        // Filled from the file's saved traverse target height each time the dialog opens.
        txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);
        // Set only after the dialog is showing, so no reading is treated as a traverse shot before
        // its box exists.
        volumeMode = volume_mode.traverse;

        // the traverse shot itself is handled in recieve_laser_data()
    }
    /**
     * Kept as fields because recieve_laser_data checks whether the finish dialog is showing and
     * dismisses the start dialog.
     */
    private AlertDialog alertTraverseStart, alertTraverseFinish;
    /**
     * Second step of a traverse, reached from recieve_laser_data after the traverse shot fills
     * Globals.record. It asks for the instrument height at the new setup. On OK it saves the shot
     * as a new control point and makes that point the file's current CP1, so that later shots are
     * taken from it. Cancel discards the shot but keeps the traverse heights already copied in.
     */
    private void raz_traverse_finish() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View SignRAZTraverseFinish = LayoutInflater.from(this).inflate(R.layout.dialog_raz_traverse_finish, null);
        Utilities.set_icon_images(SignRAZTraverseFinish);
        builder.setView(SignRAZTraverseFinish);
        txtTraverseIH = (VEditText) SignRAZTraverseFinish.findViewById(R.id.txtTraverseIH);
        // Offers the current instrument height as the starting value for the new setup.
        txtTraverseIH.setValueAsDouble(LaserData.InstHT);
        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            // Cancel throws the traverse record away by starting a new one;
                            // LaserData.InstHT keeps its old value because the box is read only on
                            // OK.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LaserData.Traverse = false;
                                ivFireButtonTraverse = null;
                                assert_selected_feature(volume_mode.base);
                                raz_start_new_record();
                            }
                        }
                )
                .setPositiveButton(R.string.BTN_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        alertTraverseFinish = builder.create();
        alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alertTraverseFinish.show();
        // The OK handler is attached after show() so that an invalid height leaves the dialog
        // open.
        alertTraverseFinish.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtTraverseIH.isValid())
                    return;
                // The new instrument height goes into LaserData only, so it applies to later
                // shots; the traverse shot already holds the height captured when it was fired.
                LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                Globals.record.feature.Type = Feature.Mode.Point;
                // A control point number is allocated only if the record does not have one yet.
                if (Globals.record.CpNum==0)
                    Globals.record.CpNum = Globals.cFile.AllocateCP();
                // The record must take the old CP1, the point it was shot from, before cFile.CP1
                // is moved to the new control point below; reversing these steps would record the
                // point as shot from itself.
                Globals.record.CP1 = Globals.cFile.CP1;
                Globals.record.Note = getString(R.string.TXT_TRAVERSE);
                Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                Globals.record.Orientation = Record.OrientationType.Fore;
                Globals.record.CalcXYZ();
                Globals.records.add(Globals.record);
                // From here on, new records from raz_start_new_record use the new control point as
                // CP1.
                Globals.cFile.CP1 = Globals.record.CpNum;
                LaserData.Traverse = false;
                ivFireButtonTraverse = null;
                alertTraverseFinish.dismiss();
                // Base mode is restored before the save and before the new record, so the
                // refreshed prompt shows base.
                assert_selected_feature(volume_mode.base);
                // The file is written only after the record is added and CP1 moved, so the saved
                // file has the new point and the new current control point together.
                SurveyFile.WriteFile();
                raz_start_new_record();
            }
        });


    }
    /**
     * Leaves reshoot mode without saving. Starting a new Record drops the reference to the loaded
     * record; any shot values already written into it by a reading stay in it.
     */
    public void cancel_reshoot(View view) {
        LaserData.Reshoot = false;
        raz_start_new_record();
    }
    /**
     * Opens the calculation popup: volume setup and closed or open traverse closure. Ignored while
     * reshooting.
     */
    public void show_calc_menu(View view) {
        if (LaserData.Reshoot)
            return;
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_calc_volume_shotscreens, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_calc_volume:
                        start_volume();
                        break;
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
        popup.show();
    }

    /**
     * Closed traverse check between two existing control points. The take-off and tie points are
     * picked from the control point list, and the 3D difference between their computed coordinates
     * is compared with the traverse length between them. The tie spinner starts on the last entry.
     * The two points must differ; the result is shown in show_closure_result.
     */
    public void closure_closed() {
        View closureClosedDialog = LayoutInflater.from(this).inflate(R.layout.dialog_closure_closed, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(closureClosedDialog);
        final Spinner lstTakeOffPt = (Spinner) closureClosedDialog.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) closureClosedDialog.findViewById(R.id.spinnerTiePt);
        // Both spinners show the same control point list, with separate adapters so each keeps its
        // own selection.
        final String[] CpNumList = Globals.records.getControlPointList(true);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_point_number_item,CpNumList);
        lstTakeOffPt.setAdapter(adapter);
        lstTiePt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item,CpNumList));
        TextView lblAccuracyCaption = (TextView) closureClosedDialog.findViewById(R.id.lblPointNumberCaption);
        // The caption shows the traverse type and the file's highest point number.
        lblAccuracyCaption.setText(getString(R.string.MNU_CLOSEDTRAVERSE) +  "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));


        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {     }
                        }
                )
                .setPositiveButton(R.string.BTN_NEXT,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {     }
                        }
                );
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                // With one entry both spinners stay on it and OK reports an invalid point number
                // until the list grows.
                if (CpNumList.length>1)
                    lstTiePt.setSelection(CpNumList.length - 1);
            }
        });
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner items are point number strings, parsed back to int for the lookups
                // below.
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
                // Equal take-off and tie points are rejected with a toast and the dialog stays
                // open.
                if (iTakeOffPt == iTiePt) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                Record startPt = Globals.records.getRecordByPointNumber(iTakeOffPt);
                Record endPt = Globals.records.getRecordByPointNumber(iTiePt);
                // Differences are tie minus take-off; distance is their 3D separation, passed on
                // as the mistie.
                double dX = endPt.X - startPt.X;
                double dY = endPt.Y - startPt.Y;
                double dZ = endPt.Z - startPt.Z;
                // trvDist is the traverse length between the two points as computed by the record
                // list, and is used as the divisor of the closure ratio.
                double trvDist = Globals.records.TravLength(iTakeOffPt, iTiePt);
                double distance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                // This is 100 x distance / trvDist rounded to three decimals, the closure as a
                // percentage of the traverse length. Example: trvDist 500 and distance 0.25 give
                // 500 / 0.25 = 2000, 100 / 2000 = 0.05, x 1000 = 50, rounded 50, / 1000.0 = 0.05.
                // It is passed as the ClosurePercent argument, and distance goes in as Mistie.
                double mistie = Math.round(100/(trvDist / distance)*1000)/1000.0;
                show_closure_result(
                        getString(R.string.MNU_CLOSEDTRAVERSE),
                        iTakeOffPt,
                        iTiePt,
                        dX,
                        dY,
                        dZ,
                        trvDist,
                        distance,
                        mistie);
            }
        });


    }
    /**
     * Open traverse check. The tie point's computed coordinates are compared with known
     * coordinates typed in by the user, while the take-off point is used only for the traverse
     * length. The flow and the percentage are the same as in closure_closed, but the misclosure is
     * measured against the typed values rather than a second surveyed point.
     */
    public void closure_open() {
        View closureOpenDialog = LayoutInflater.from(this).inflate(R.layout.dialog_closure_open, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(closureOpenDialog);
        final Spinner lstTakeOffPt = (Spinner) closureOpenDialog.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt = (Spinner) closureOpenDialog.findViewById(R.id.spinnerTiePt);
        final VEditText txtX = (VEditText) closureOpenDialog.findViewById(R.id.txtX);
        // The known-coordinate boxes start at 0.0; OK checks all three before any calculation.
        txtX.setValueAsDouble(0.0);
        final VEditText txtY = (VEditText) closureOpenDialog.findViewById(R.id.txtY);
        txtY.setValueAsDouble(0.0);
        final VEditText txtZ = (VEditText) closureOpenDialog.findViewById(R.id.txtZ);
        txtZ.setValueAsDouble(0.0);
        final String[] CpNumList = Globals.records.getControlPointList(true);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_point_number_item,CpNumList);
        lstTakeOffPt.setAdapter(adapter);
        lstTiePt.setAdapter(new ArrayAdapter(this, R.layout.spinner_point_number_item,CpNumList));
        TextView lblAccuracyCaption = (TextView) closureOpenDialog.findViewById(R.id.lblPointNumberCaption);
        lblAccuracyCaption.setText(getString(R.string.MNU_OPENTRAVERSE) +  "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));


        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {     }
                        }
                )
                .setPositiveButton(R.string.BTN_NEXT,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {     }
                        }
                );
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                if (CpNumList.length>1)
                    lstTiePt.setSelection(CpNumList.length - 1);
            }
        });
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
                if (iTakeOffPt == iTiePt) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!txtX.isValid() || !txtY.isValid() || !txtZ.isValid())
                    return;
                alert.dismiss();
                // Although named startPt, this is the tie point's record, and its coordinates are
                // the ones compared.
                Record startPt = Globals.records.getRecordByPointNumber(iTiePt);
                // Differences are computed minus typed. Example: tie computed at (1000.10,
                // 2000.00, 10.00) against typed (1000.00, 2000.00, 10.00) gives dX 0.10, dY 0 and
                // dZ 0, so the distance is 0.10.
                double dX = startPt.X - txtX.getValueAsDouble();
                double dY = startPt.Y - txtY.getValueAsDouble();
                double dZ = startPt.Z - txtZ.getValueAsDouble();
                // The traverse length still runs from take-off to tie, as in the closed check.
                double trvDist = Globals.records.TravLength(iTakeOffPt, iTiePt);
                double distance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                // Same percentage as in closure_closed; with the 0.10 distance above and a 500
                // traverse, 100 / 5000 = 0.02.
                double mistie = Math.round(100/(trvDist / distance)*1000)/1000.0;
                show_closure_result(
                        getString(R.string.MNU_OPENTRAVERSE),
                        iTakeOffPt,
                        iTiePt,
                        dX,
                        dY,
                        dZ,
                        trvDist,
                        distance,
                        mistie);

            }
        });
    }
    /**
     * Opens volume setup only when at least three records exist; with fewer, the menu item does
     * nothing and shows no message.
     */
    public void start_volume() {
        if (Globals.records.size()<3)
            return;
        Intent intent = new Intent(this, ActivityVolumeSetup.class);
        // CLEAR_TOP reuses an existing volume setup activity in the back stack and removes
        // anything above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the reference point, the checkpoint and their differences, each number formatted by
     * Utilities.FormatNum. Close goes back to base mode and starts a new Record, which completes
     * the checkpoint flow begun in recieve_laser_data.
     */
    private void show_checkpoint_result(int iBasisPointNumber,
                                        int iTestPointNumber,
                                        double DX, double DY, double DZ, double Dist) {
        View checkPointDialog = LayoutInflater.from(this).inflate(R.layout.dialog_checkpoint_result, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(checkPointDialog);
        builder.setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {      }
        });

        TextView txtBasisPtNum = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_comparison_pt);
        txtBasisPtNum.setText(Integer.toString(iBasisPointNumber));
        TextView txtTestPtNum = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_check_pt);
        txtTestPtNum.setText(Integer.toString(iTestPointNumber));
        TextView txtDX = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_dx);
        txtDX.setText(Utilities.FormatNum(DX));
        TextView txtDY = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_dy);
        txtDY.setText(Utilities.FormatNum(DY));
        TextView txtDZ = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_dz);
        txtDZ.setText(Utilities.FormatNum(DZ));
        TextView txtHD = (TextView)checkPointDialog.findViewById(R.id.checkpoint_result_distance);
        txtHD.setText(Utilities.FormatNum(Dist));

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();

        // The replaced listener runs the reset work; the builder's empty listener would only
        // dismiss.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                assert_selected_feature(volume_mode.base);
                raz_start_new_record();
            }
        });
    }
    /**
     * Shows a closure result and can save it. The callers pass the 3D misclosure as Mistie and the
     * percentage as ClosurePercent. The ratio is worked out here as TravDist / Mistie. Example:
     * 500 / 0.25 gives 2000, shown as 1:2000 with 0.05 in brackets, as formatted by FormatNum.
     */
    private void show_closure_result(String closureMethod,
                                      int iTakeOffPt,
                                      int iTiePt,
                                      double DX,
                                      double DY,
                                      double DZ,
                                      double TravDist,
                                      double Mistie,
                                      double ClosurePercent){

        View closureResultDialog = LayoutInflater.from(this).inflate(R.layout.dialog_closure_result, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(closureResultDialog);

        TextView lblStartpoint = (TextView)closureResultDialog.findViewById(R.id.closure_result_takeoff);
        lblStartpoint.setText(Integer.toString(iTakeOffPt));
        TextView lblEndpoint = (TextView)closureResultDialog.findViewById(R.id.closure_result_tie);
        lblEndpoint.setText(Integer.toString(iTiePt));
        TextView txtDX = (TextView)closureResultDialog.findViewById(R.id.closure_result_dx);
        txtDX.setText(Utilities.FormatNum(DX));
        TextView txtDY = (TextView)closureResultDialog.findViewById(R.id.closure_result_dy);
        txtDY.setText(Utilities.FormatNum(DY));
        TextView txtDZ = (TextView)closureResultDialog.findViewById(R.id.closure_result_dz);
        txtDZ.setText(Utilities.FormatNum(DZ));
        TextView txtMistie = (TextView)closureResultDialog.findViewById(R.id.closure_result_mistie);
        txtMistie.setText(Utilities.FormatNum(Mistie));
        TextView txtTravDist = (TextView)closureResultDialog.findViewById(R.id.closure_result_distance);
        txtTravDist.setText(Utilities.FormatNum(TravDist));
        TextView txtRatio = (TextView)closureResultDialog.findViewById(R.id.closure_result_ratio);
        // A zero misclosure makes this a division by zero in double arithmetic, which gives
        // Infinity rather than an exception, and the result goes to FormatNum as is.
        double ratio = TravDist / Mistie;
        txtRatio.setText("1:" + Utilities.FormatNum(ratio) + " (" + Utilities.FormatNum(ClosurePercent, 3) + ")");

        // Builds the saved form of the result: the same values as the dialog in one string, with
        // the fields separated by "~".
        String resultLine = "";
        resultLine = resultLine + getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(iTakeOffPt) + "~";
        resultLine =  resultLine + getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(iTiePt) + "~";
        resultLine =  resultLine + "dX = " +  Utilities.FormatNum(DX) + "~";
        resultLine =  resultLine + "dY = " +  Utilities.FormatNum(DY) + "~";
        resultLine =  resultLine + "dZ = " +  Utilities.FormatNum(DZ) + "~";
        resultLine =  resultLine + getString(R.string.TXT_MISTIE) + " = " +  Utilities.FormatNum(Mistie) + "~";
        resultLine =  resultLine + getString(R.string.TXT_DISTANCE) + " = " +  Utilities.FormatNum(TravDist) + "~";
        resultLine =  resultLine + getString(R.string.TXT_CLOSURERATIO) + " = 1:" + Utilities.FormatNum(ratio) + " (" + Utilities.FormatNum(ClosurePercent, 3) + ")";
        // Created now but added to Globals.results only when Save is pressed.
        final Result cResult = new Result();
        cResult.Caption = closureMethod;
        cResult.Value = resultLine;

        builder.setCancelable(false)
            .setNeutralButton(R.string.BTN_SAVE,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {       }
            }
            )
            .setPositiveButton(R.string.BTN_CLOSE,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {       }
            }
            );
        final AlertDialog alert = builder.create();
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
            // Save adds the result, writes the file and closes the dialog, so a result is saved at
            // most once per dialog.
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Globals.results.add(cResult);
            SurveyFile.WriteFile();
            alert.dismiss();
            }
            });
            // Close only dismisses; the result is then not kept.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
            });
    }

    /**
     * Opens the save-as screen with request code 0; ignored while reshooting.
     */
    public void save_report(View view) {
        if (LaserData.Reshoot)
            return;

        Intent intent = new Intent(this, ActivitySaveAs.class);
        startActivityForResult(intent, 0);

    }

    /**
     * Opens the camera screen; ignored while reshooting, like the other side actions.
     */
    public void take_picture(View view) {
        if (LaserData.Reshoot)
            return;
        Intent intent = new Intent(this, DialogCamera.class);
        startActivity(intent);
    }
    /**
     * First step of deleting a point: asks for a point number, prefilled with the last record's
     * number. The dialog stays open on bad input, and finish_point_delete asks for confirmation
     * before anything is removed. Ignored while reshooting.
     */
    public void delete_point(View view) {
        if (LaserData.Reshoot)
            return;

        View deletePointDialog = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(deletePointDialog);
        // identify fields within the dialog
        final TextView lblCaption = (TextView) deletePointDialog.findViewById(R.id.lblShootNewCPcaption);
        final TextView lblPointNumber = (TextView) deletePointDialog.findViewById(R.id.lblPointNumber);
        final VEditText txtPtNumber = (VEditText) deletePointDialog.findViewById(R.id.txtPointNumber);

        // Same prefill and keyboard handling as the point-check prompt.
        txtPtNumber.setText(Globals.records.LastRecord().PointNumberString());
        txtPtNumber.setSelection(txtPtNumber.getText().length());
        txtPtNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                )
                .setPositiveButton(R.string.BTN_NEXT,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // this is taken care of in the onclick function
                            }
                        }
                );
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
        lblCaption.setText(getString(R.string.CAP_DELETEPOINT));
        lblPointNumber.setText(getString(R.string.CAP_POINT));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtPtNumber.isValid())
                    return;
                doomedPointNumber = txtPtNumber.getValueAsInt();
                // Rejects numbers with no matching record and any number below 2, so point 1 can
                // never be deleted here. Both conditions are evaluated because the operator is the
                // non-short-circuit |.
                if (!Globals.records.isValidPointNumber(doomedPointNumber) | (doomedPointNumber<2)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish_point_delete();
            }
        });


    }
    /**
     * Confirms and carries out the delete. It loads the doomed record into Globals.record and its
     * index into Globals.PDRecIdx, then the delete call uses these shared values, since it takes
     * no arguments. After deleting, the hash is refreshed and a fresh Record replaces the one that
     * was removed.
     */
    private void finish_point_delete(){

        Globals.record = Globals.records.getRecordByPointNumber(doomedPointNumber);
        Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);
        // The control-point warning is used when the record has a control point number and its
        // index differs from the record count; otherwise the plain question is built with the
        // point number. The concatenation belongs only to the second branch of the ternary, so the
        // warning text carries no point number.
        String captionQRY = (
                Globals.record.CpNum != 0 && Globals.PDRecIdx != Globals.records.size() ?
                        getString(R.string.QRY_DELETECONTROLPOINT) :
                        getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK));

        View confirmdialog = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(confirmdialog);
        final TextView txtConfirmPrompt  = (TextView) confirmdialog.findViewById(R.id.txtConfirmPrompt);

        builder.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                )
                .setPositiveButton(R.string.BTN_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {    }
                        }
                );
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
        txtConfirmPrompt.setText(captionQRY);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                // Must come after Globals.record and Globals.PDRecIdx are set above; nothing else
                // in this dialog changes them.
                SurveyFile.rae_delete_point_by_pdrecidx();
                // Runs after the delete so the refresh works on the reduced record list.
                HashSupport.HashRefresh();
                // Globals.record still points at the deleted record, so a new one is started
                // before any further shot.
                raz_start_new_record();
            }
        });
    }
    /**
     * Loads the last record for a new shot. The record is refused when the file uses resection and
     * has fewer than four records, or when the record is read-only. The mode is chosen from its
     * Note, and reshoot mode is turned on so the next reading overwrites this record's shot.
     */
    public void reshoot_last_shot(View view) {
        if (LaserData.Reshoot) {
            return;
        }
        // && binds tighter than ||, so this reads (Resection and fewer than 4 records) or last
        // record read-only. Example: a resection file with 3 records is refused even when the last
        // record is writable.
        if (Globals.cFile.Resection && Globals.records.size() < 4 || Globals.records.LastRecord().ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        // PDRecIdx marks the list position of the record being reshot, here the last one.
        Globals.PDRecIdx = Globals.records.size() - 1;
        Globals.record = Globals.records.get(Globals.PDRecIdx);
        // Each Note is checked separately against the texts written in recieve_laser_data. A
        // traverse Note matches none of them, so the mode stays as it was.
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_BASE)))
            assert_selected_feature(volume_mode.base);
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PROJECTEDBASE)))
            assert_selected_feature(volume_mode.projected_base);
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PILE)))
            assert_selected_feature(volume_mode.pile);
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_CHECKPOINT)))
            assert_selected_feature(volume_mode.checkpoint);
        // Set after the mode change, so the refresh shows the cancel button and the record's
        // stored target height.
        LaserData.Reshoot = true;
        raz_refresh_shot_screen();
    }

    public void zoom_in(View view) { Globals.zmap.zoomIn();    }
    public void zoom_out(View view) {
        Globals.zmap.zoomOut();
    }
    public void zoom_all(View view) {
        // Zoom all resets the map to a scale factor of 1 and redraws it; zoom in and out are left
        // to the map view.
        Globals.zmap.scaleFactor = 1.0f;
        Globals.zmap.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }
    /**
     * Sets the laser status menu icon from LaserData each time the menu is rebuilt, which
     * invalidateOptionsMenu triggers after refreshes and link changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mnu = menu.findItem(R.id.action_laser_status);
        if (mnu != null) {
            Utilities.set_menuitem_resource(mnu, LaserData.getLaserStatusIconName());
        }
        return true;
    }
    /**
     * The shared helper handles the item first, then the base class handles it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
