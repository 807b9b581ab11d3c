/*
 * Runs the shot screen for a volume survey. The user picks what the next laser shot stands for:
 * base, projected base, pile, a new control point reached by traverse, or a check against a stored
 * point. The user fires the instrument through Globals.truPointWLAN, and recieve_laser_data turns
 * the angles and distance held in LaserData into a Record that is positioned, labelled, added to
 * Globals.records and saved with SurveyFile.WriteFile. The field volumeMode and the shared
 * Globals.ShotProc together decide how each reading is handled, so every dialog that changes one
 * restores both when it closes. Globals.record is the record being built; the reshoot, delete and
 * checkpoint flows point it at stored records, and rtp_start_new_record replaces it afterwards.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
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

/**
 * Laser readings reach recieve_laser_data outside the listeners of any open dialog. For that
 * reason the widgets of the traverse and recover dialogs are kept in activity fields, so that
 * method can update or close whichever dialog is open.
 */
public class RTP_volume extends BaseActivity {
    /**
     * Kept so recieve_laser_data can dismiss the traverse start dialog once the first traverse
     * reading has been stored in Shot1.
     */
    private AlertDialog alertTraverseStart;
    /**
     * Target height typed in the traverse start dialog. It is read only when a reading arrives in
     * traverse mode, and while it is invalid that reading is dropped and the dialog stays open.
     */
    private VEditText txtTraverseTH;
    /**
     * Decides what an accepted reading becomes. onResume resets it to base, and so do the end of a
     * traverse, the checkpoint Close button and the cancel paths.
     */
    private volume_mode volumeMode;
    /**
     * Label in the traverse finish or recover dialog. Once one of those dialogs has been built
     * this field stays non-null, and recieve_laser_data treats non-null as the sign that the label
     * and OK button exist.
     */
    private TextView lblTruPointAZ;
    /**
     * Shared by rtp_traverse_finish and rtp_recover_angle; it holds whichever of the two dialogs
     * was built last.
     */
    private AlertDialog alertTraverseFinish;
    /**
     * Positive button of the traverse finish or recover dialog. onShow hides it, and
     * recieve_laser_data shows it only after an angle reading arrives, so OK cannot be pressed
     * before a reading exists.
     */
    private Button btnTruPointTravFinish;
    /**
     * Instrument height field of the traverse finish or recover dialog, prefilled from
     * LaserData.InstHT when the dialog is built.
     */
    private VEditText txtTraverseIH;
    /**
     * Prompt line that updatePointPrompt rebuilds whenever the mode or the record changes.
     */
    private TextView txt_point_number;
    /**
     * Point chosen in the checkpoint dialog. It passes Globals.records.isValidPointNumber before
     * checkpoint mode is entered, and each checkpoint shot is compared against it.
     */
    private int iComparePointNumber;
    /**
     * Thumbnail of the last image that arrived with a shot; it is hidden when a shot arrives
     * without one.
     */
    private ImageView ivTPpic;
    /**
     * Fire button inside the open traverse or recover dialog, or null when none is open.
     * fire_laser and its delayed reset check it, so the dialog's icon follows the main fire
     * button.
     */
    private ImageView ivFireButtonTraverse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first, before the layout is set and views are looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtp_volume);
        Utilities.set_icon_images(findViewById(R.id.rtp_volume));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        txt_point_number = (TextView) findViewById(R.id.rtp_point_label);
        // The map view is published in Globals.zmap, which the zoom handlers and other code use to
        // redraw it.
        Globals.zmap = (ZoomMapView) findViewById(R.id.rtp_map_img);
        Globals.ModalDialogActive = false;
        ivFireButton = (ImageView) findViewById(R.id.btn_rtp_fire);
        Globals.LastNote = "";

        // Selecting base goes through feature_select, which also sets the button icons and builds
        // the prompt. That prompt reads Globals.cFile, so the survey file must already be loaded
        // when this screen starts.
        volumeMode = volume_mode.base;
        assert_selected_feature(volumeMode);

        String t = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        TextView lbl = (TextView) findViewById(R.id.rtp_cap_surveytitle);
        lbl.setText(t);

        ivTPpic = (ImageView) findViewById(R.id.ivTPpic);

        txtInstHT = (VEditText) findViewById(R.id.txtInstHT);
        txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
        // The instrument, target and traverse heights start from the values stored in the survey
        // file. LaserData then carries them from shot to shot.
        LaserData.InstHT = Globals.cFile.InstHT;
        LaserData.TargetHT = Globals.cFile.TargetHT;
        LaserData.TraverseTH = Globals.cFile.TraverseTH;

        txtInstHT.setValueAsDouble(LaserData.InstHT);
        txtTargetHT.setValueAsDouble(LaserData.TargetHT);
        LaserData.Reshoot = false;

        // The soft keyboard is kept hidden when the window opens, even though height fields are on
        // screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ImageView btnTraverse = (ImageView) findViewById(R.id.btn_rtp_traverse);
        // A long press on the traverse button opens the angle recovery dialog instead of starting
        // a traverse. Returning false leaves the event unconsumed.
        btnTraverse.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                rtp_recover_angle();
                return false;
            }
        });

        // The laser link is created only once, when none exists, and gets a Handler on this
        // thread. onResume repeats the same check.
        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new Handler();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after the volume, report and camera
        // activities started from here.
        super.onResume();

        // Returning to the screen always drops back to base mode. This discards a chosen
        // checkpoint and means a reshoot in progress is redrawn with base selected.
        volumeMode = volume_mode.base;

        // GPS runs only when the survey file enables it; onPause detaches its labels again.
        if (Globals.cFile.GPS) {
            Globals.gps.startGPS(this);
        }

        if (Globals.truPointWLAN == null) {
            Globals.truPointWLAN = new TruPointWLAN();
            Globals.truPointWLAN.WLAN_Initialize();
            Globals.truPointWLAN.connectionHandler = new Handler();
        }

        // LaserData is given this activity and the application context. ShotProc is set to
        // cRTPvolume so that fire_laser requests a full polar measurement and recieve_laser_data
        // treats the reading as a normal shot.
        LaserData.appCompatActivity = this;
        LaserData.mCtx = getApplicationContext();
        Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
        Globals.ModalDialogActive = false;
        View focusedView = findViewById(R.id.txtInstHT);
        focusedView.clearFocus();

        // A reshoot started before leaving keeps its record. Otherwise a fresh record replaces
        // Globals.record.
        if (LaserData.Reshoot)
            rtp_refresh_shot_screen();
        else
            rtp_start_new_record();

    }

    @Override
    public void onPause() {
        // Only the GPS label binding is changed here, and only when the survey uses GPS.
        super.onPause();
        if (Globals.cFile.GPS) {
            Globals.gps.disconnectGPSfromLabels();
        }

    }

    /**
     * Starts an empty foresight point record tied to the current control point, cFile.CP1, and
     * clears reshoot mode. The point number, CP number, note and coordinates are filled in only
     * when a reading arrives. Completion and cancel paths call this so that the next reading does
     * not write into a stored record.
     */
    private void rtp_start_new_record() {
        Globals.ModalDialogActive = false;
        LaserData.Reshoot = false;
        Globals.record = new Record();
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.CP1 = Globals.cFile.CP1;
        rtp_refresh_shot_screen();
    }

    /**
     * Redraws the prompt, height fields, map and menu for either a reshoot or a new point.
     * volumeMode must not be traverse when this runs, because assert_selected_feature(traverse)
     * opens the traverse start dialog again.
     */
    private void rtp_refresh_shot_screen() {
        // Restoring cRTPvolume here is what returns fire_laser to polar measurements after the
        // traverse and recover dialogs.
        Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
        if (LaserData.Reshoot) {
            // In a reshoot the instrument height field is left as typed. The target height shows
            // the stored shot's value so it can be corrected before firing.
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
            assert_selected_feature(volumeMode);
            updatePointPrompt();
            txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);
        } else {
            // For a new point both height fields are reset from LaserData, which holds the heights
            // used by the last accepted shot.
            findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
            txtInstHT.setValueAsDouble(LaserData.InstHT);
            txtTargetHT.setValueAsDouble(LaserData.TargetHT);
            assert_selected_feature(volumeMode);
            updatePointPrompt();
        }

        // The plot is rescaled so points added or moved since the last redraw fit the view. The
        // options menu is invalidated so the laser status icon is redrawn.
        ZoomMapView mV = (ZoomMapView) findViewById(R.id.rtp_map_img);
        mV.scaleThePlot();
        findViewById(R.id.rtp_map_img).invalidate();
        invalidateOptionsMenu();
    }

    /**
     * Builds the text as a point label, a number, two spaces and the instruction for the current
     * mode, for example the point label, a space, 12, two spaces, then the pile instruction. For a
     * new point the number is cFile.AnticipatedPointNumber(); the actual number is allocated only
     * when the reading arrives in recieve_laser_data.
     */
    private void updatePointPrompt() {
        String t;
        if (LaserData.Reshoot)
            t = getString(R.string.TXT_RESHOOTSPACE) + Globals.record.PointNumberString() + "  ";
        else
            t = getString(R.string.TXT_POINT) + getString(R.string.TXT_SPACE) + Integer.toString(Globals.cFile.AnticipatedPointNumber()) + "  ";
        // A mode with no case here, which none of the five is, would leave only the number part.
        switch (volumeMode) {
            case base:
                t = t + getString(R.string.TXT_SHOOTTOBASE);
                break;
            case pile:
                t = t + getString(R.string.TXT_SHOOTTOPILE);
                break;
            case projected_base:
                t = t + getString(R.string.TXT_SHOOTTOPROJECTEDBASE);
                break;
            case traverse:
                t = t + getString(R.string.TXT_SHOOTTONEWCP);
                break;
            case checkpoint:
                t = t + getString(R.string.TXT_CHECKPOINT);
                break;
        }
        txt_point_number.setText(t);
        txt_point_number.invalidate();
    }

    /**
     * A connection change only needs the menu redrawn; onPrepareOptionsMenu then picks the status
     * icon from Globals.truPointWLAN.
     */
    public void recieve_laser_connection_update() {
        invalidateOptionsMenu();
    }

    /**
     * Same as the version without arguments; the status string is not used.
     */
    public void recieve_laser_connection_update(String laserStatus) {
        invalidateOptionsMenu();
    }

    public void laser_pointer_off(View v) {
        // Does nothing while the laser link is not connected.
        if (!Globals.truPointWLAN.isConnected()) return;
        Globals.truPointWLAN.LaserPointerOff();
    }

    public void laser_pointer_on(View v) {
        // Does nothing while the laser link is not connected.
        if (!Globals.truPointWLAN.isConnected()) return;
        Globals.truPointWLAN.LaserPointerOn();
    }

    /**
     * Does nothing while the link is not connected. Otherwise the fire icons switch to the target
     * image, a measurement is requested, and each icon reverts after 1200 ms on a timer, whether
     * or not a reading has arrived by then.
     */
    public void fire_laser(View v) {
        if (!Globals.truPointWLAN.isConnected()) return;

        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        if (ivFireButtonTraverse != null) {
            Utilities.set_icon_resource(ivFireButtonTraverse, "target");
            ivFireButtonTraverse.invalidate();
        }

        // Normal shots need angles and distance. Any other ShotProc, such as cRTPvolumeTraverse or
        // cRTPvolumeRecover set by the traverse finish and recover dialogs, requests an angle
        // only.
        if (Globals.ShotProc == Globals.ShotProcNum.cRTPvolume) {
            Globals.truPointWLAN.StartPolarMeasurement();
        } else {
            Globals.truPointWLAN.StartAngleMeasurement();
        }

        // The Handler is created on the UI thread, so the delayed runnables may touch the views
        // directly.
        android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();
            }
        }, 1200);
        if (ivFireButtonTraverse != null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog can close within the 1200 ms and null the field, so it is checked
                    // again when the runnable runs.
                    if (ivFireButtonTraverse == null) return;
                    Utilities.set_icon_resource(ivFireButtonTraverse, "fire");
                    ivFireButtonTraverse.invalidate();
                }
            }, 1200);
        }
    }

    /**
     * Handles each reading held in LaserData. A reading is dropped while Globals.ModalDialogActive
     * is set or either height field is invalid, rather than stored with a bad height. Otherwise
     * the first matching case wins: recover dialog, traverse dialogs, reshoot of the last record,
     * or a new point.
     */
    public void recieve_laser_data() {
        if (Globals.ModalDialogActive) {
            return;
        }

        if (!txtInstHT.isValid()) return;
        if (!txtTargetHT.isValid()) return;

        // In recovery the reading only needs to exist. Showing the OK button lets its handler read
        // LaserData.getAZ() from this same reading.
        if (Globals.ShotProc == Globals.ShotProcNum.cRTPvolumeRecover) {
            if (lblTruPointAZ != null) {
                lblTruPointAZ.setText(R.string.TXT_ANGLEZEROED);
                lblTruPointAZ.invalidate();
                btnTruPointTravFinish.setVisibility(View.VISIBLE);
                btnTruPointTravFinish.invalidate();
            }
            return;
        }

        // In traverse mode nothing is added to Globals.records here; the finish dialog's OK
        // handler stores the record.
        if (volumeMode == volume_mode.traverse) {
            switch (Globals.ShotProc) {
                // First traverse reading: the full polar shot to the new control point goes into
                // Shot1 with the traverse target height, which is also saved to the file settings.
                // The start dialog is then replaced by the finish dialog, which switches ShotProc
                // to cRTPvolumeTraverse for the next reading.
                case cRTPvolume:
                    if (txtTraverseTH.isValid()) {
                        LaserData.TraverseTH = txtTraverseTH.getValueAsDouble();
                        Globals.cFile.TraverseTH = txtTraverseTH.getValueAsDouble();
                        Globals.record.Shot1.AZ = LaserData.getAZ();
                        Globals.record.Shot1.INC = LaserData.getINC();
                        Globals.record.Shot1.SD = LaserData.getSD();
                        LaserData.InstHT = txtInstHT.getValueAsDouble();
                        Globals.record.Shot1.InstHt = LaserData.InstHT;
                        Globals.record.Shot1.TargetHt = LaserData.TraverseTH;
                        alertTraverseStart.dismiss();
                        rtp_traverse_finish();
                    }
                    break;
                // Second traverse reading, angle only. It just unlocks the OK button, whose
                // handler reads the angle and computes the new reference angle.
                case cRTPvolumeTraverse:
                    if (lblTruPointAZ != null) {
                        lblTruPointAZ.setText(R.string.TXT_ANGLEZEROED);
                        lblTruPointAZ.invalidate();
                        btnTruPointTravFinish.setVisibility(View.VISIBLE);
                        btnTruPointTravFinish.invalidate();
                    }
                    break;
            }

            return;
        }

        // Heights from the fields are copied to LaserData, where they become the defaults for the
        // next shot, and to Shot1. Then the angles and slope distance are taken from LaserData.
        LaserData.InstHT = txtInstHT.getValueAsDouble();
        Globals.record.Shot1.InstHt = LaserData.InstHT;
        LaserData.TargetHT = txtTargetHT.getValueAsDouble();
        Globals.record.Shot1.TargetHt = LaserData.TargetHT;
        Globals.record.Shot1.AZ = LaserData.getAZ();
        Globals.record.Shot1.INC = LaserData.getINC();
        Globals.record.Shot1.SD = LaserData.getSD();

        // In a reshoot Globals.record is the stored last record, so filling its Shot1 and calling
        // Recalculate updates the stored data in place. Reshoot is cleared first, so an exception
        // below still leaves the screen out of reshoot mode.
        if (LaserData.Reshoot) {
            try {
                LaserData.Reshoot = false;
                Record r;
                Double dX, dY, dZ, d;

                Globals.records.Recalculate();
                SurveyFile.WriteFile();
                // Differences are comparison minus check. For example, a comparison point at (10,
                // 20, 5) and a new point at (10.03, 19.96, 5) give dX = -0.03, dY = 0.04, dZ = 0
                // and d = 0.05.
                if (volumeMode == volume_mode.checkpoint) {
                    r = Globals.records.getRecordByPointNumber(iComparePointNumber);
                    dX = r.X - Globals.record.X;
                    dY = r.Y - Globals.record.Y;
                    dZ = r.Z - Globals.record.Z;
                    d = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                    show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber, dX, dY, dZ, d);
                } else {
                    rtp_start_new_record();
                }
            } catch (Exception e) {
                // Any failure in recalculating, saving or comparing is shown as a toast. No new
                // record is started, so Globals.record still refers to the stored record.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // A new point hangs off the current control point, is not a control point itself
            // (CpNum 0) and gets its real point number now. setRefAZ runs before CalcXYZ so the
            // coordinates use the current reference angle.
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.CP1 = Globals.cFile.CP1;
            Globals.record.CpNum = 0;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.setRefAZ(Globals.cFile.RefTpBaseAngle);
            Globals.record.CalcXYZ();

            // The note records the mode. reshoot_last_shot matches these same strings to restore
            // the mode, so the two must stay in step. Traverse has no case, because traverse
            // readings return earlier.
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

            // The record is added before the image and file steps, so it stays in the list even if
            // saving the image fails.
            Globals.records.add(Globals.record);

            // Got a picture from TruPoint?
            if (LaserData.PointImage != null) {
                // The image is written as a JPEG at quality 100 into the next point image file and
                // shown as the thumbnail. LaserData.PointImage is cleared only after a successful
                // write.
                Utilities.ensureReportDirectory();
                File outputFile = Utilities.getNextPointImageFile();

                try {
                    outputFile.createNewFile();
                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(outputFile);
                    LaserData.PointImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    ivTPpic.setImageBitmap(LaserData.PointImage);
                    ivTPpic.setVisibility(View.VISIBLE);
                    LaserData.PointImage = null;

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // INVISIBLE hides the old thumbnail but keeps its space in the layout.
                ivTPpic.setVisibility(View.INVISIBLE);
            }

            ivTPpic.invalidate();

            // The pointer is switched off after each stored point, and the file is saved before
            // the next step. The checkpoint comparison or the new record therefore follows saved
            // data.
            Globals.truPointWLAN.LaserPointerOff();
            SurveyFile.WriteFile();

            Record r;
            Double dX, dY, dZ, d;
            // Base, projected base and pile go straight on to the next point. A checkpoint shows
            // the comparison, and its Close button starts the next record and returns to base.
            switch (volumeMode) {
                case base:
                case projected_base:
                case pile:
                    rtp_start_new_record();
                    break;
                case checkpoint:
                    r = Globals.records.getRecordByPointNumber(iComparePointNumber);
                    dX = r.X - Globals.record.X;
                    dY = r.Y - Globals.record.Y;
                    dZ = r.Z - Globals.record.Z;
                    d = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                    show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber, dX, dY, dZ, d);
                    break;
                default:
                    rtp_start_new_record();
                    break;
            }
        }
    }

    /**
     * Selects the button for a mode through feature_select, so the icons, volumeMode and prompt
     * change together. Checkpoint has no case, so passing it changes nothing and volumeMode keeps
     * its value. Passing traverse opens the traverse start dialog. The parameter hides the field
     * of the same name.
     */
    private void assert_selected_feature(volume_mode volumeMode) {
        switch (volumeMode) {
            case base:
                feature_select(findViewById(R.id.btn_rtp_base));
                break;
            case projected_base:
                feature_select(findViewById(R.id.btn_rtp_projectedbase));
                break;
            case pile:
                feature_select(findViewById(R.id.btn_rtp_pile));
                break;
            case traverse:
                feature_select(findViewById(R.id.btn_rtp_traverse));
                break;
        }
    }

    /**
     * Click handler for the five mode buttons, also called from code. All icons are reset to their
     * plain images before the chosen one is highlighted. Base, projected base and pile take effect
     * at once, while traverse and checkpoint open dialogs first. An id matching none of the cases
     * leaves every icon plain and the mode unchanged.
     */
    public void feature_select(View v) {

        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_base), "volumetoe");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_projectedbase), "volumeprojectedbase");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_pile), "volumepile");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_traverse), "walking");
        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_pointcheck), "pointcheckpoint");

        // Now select the chosen button

        switch (v.getId()) {
            case R.id.btn_rtp_base:
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_base), "volumetoe_b");
                volumeMode = volume_mode.base;
                break;
            case R.id.btn_rtp_projectedbase:
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_projectedbase), "volumeprojectedbase_b");
                volumeMode = volume_mode.projected_base;
                break;
            case R.id.btn_rtp_pile:
                Utilities.set_icon_resource(findViewById(R.id.btn_rtp_pile), "volumepile_b");
                volumeMode = volume_mode.pile;
                break;
            // The dialog carries its own fire button and the traverse target height field. The
            // mode becomes traverse as soon as the dialog is shown, so the next reading is handled
            // as the first traverse shot.
            case R.id.btn_rtp_traverse:
                View layout = LayoutInflater.from(this).inflate(R.layout.dialog_traverse_volume_start, null);
                Utilities.set_icon_images(layout);

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                txtTraverseTH = (VEditText) layout.findViewById(R.id.txtTraverseTH);
                ivFireButtonTraverse = (ImageView) layout.findViewById(R.id.btn_rtp_fire);

                mBuilder.setView(layout);
                mBuilder
                        .setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                            // Cancel drops the dialog's fire button, returns to base through
                            // assert_selected_feature and hides the keyboard. LaserData.Traverse
                            // is cleared here and in the recover dialog's cancel handler.
                            public void onClick(DialogInterface dialog, int id) {
                                ivFireButtonTraverse = null;
                                LaserData.Traverse = false;
                                assert_selected_feature(volume_mode.base);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });

                alertTraverseStart = mBuilder.create();
                alertTraverseStart.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The buttons exist only once the dialog is shown, so they are styled in
                        // onShow.
                        alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                    }
                });

                alertTraverseStart.show();
                // The field is filled after show(), from the traverse height saved in the survey
                // file.
                txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);

                volumeMode = volume_mode.traverse;
                break;
            // Checkpoint mode is entered only when Next accepts a point. Until then all icons are
            // plain and volumeMode keeps its previous value.
            case R.id.btn_rtp_pointcheck:
                layout = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);
                mBuilder = new AlertDialog.Builder(this);
                mBuilder.setView(layout);
                TextView lblShootNewCPcaption;
                TextView lblPointNumber;
                final VEditText txtPointNumber;

                lblShootNewCPcaption = (TextView) layout.findViewById(R.id.lblShootNewCPcaption);
                lblPointNumber = (TextView) layout.findViewById(R.id.lblPointNumber);
                txtPointNumber = (VEditText) layout.findViewById(R.id.txtPointNumber);

                // The entry defaults to point 1, with the cursor placed after it.
                txtPointNumber.setText("1");
                txtPointNumber.setSelection(txtPointNumber.getText().length()); // place cursor at end of text
                // The keyboard is toggled on any focus change, whether the field gains or loses
                // focus, because hasFocus is not checked.
                txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });
                // Cancel reselects base, which also restores the base icon that feature_select
                // cleared.
                mBuilder
                        .setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                assert_selected_feature(volume_mode.base);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        })
                        .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // function gets overridden below
                            }
                        });

                final AlertDialog alertPointCheck = mBuilder.create();
                alertPointCheck.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                    }
                });

                alertPointCheck.show();
                lblShootNewCPcaption.setText(getString(R.string.CAP_CHOOSECOMPARISONPOINT));
                lblPointNumber.setText(getString(R.string.CAP_POINT));

                // Replacing the positive button's listener after show() stops the default dismiss,
                // so invalid input keeps the dialog open. getButton returns null before show().
                Button b = alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An entry that fails the field's own check is ignored silently. A number
                        // not found in the records shows a toast, and in both cases the dialog
                        // stays open.
                        if (!txtPointNumber.isValid()) return;
                        iComparePointNumber = txtPointNumber.getValueAsInt();
                        if (!Globals.records.isValidPointNumber(iComparePointNumber)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                            return;
                        }
                        alertPointCheck.dismiss();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        volumeMode = volume_mode.checkpoint;
                        Utilities.set_icon_resource(findViewById(R.id.btn_rtp_pointcheck), "pointcheckpoint_b");
                        updatePointPrompt();
                    }
                });

                break;
        }
        // Runs for every button straight away, before any dialog has been answered. After traverse
        // the prompt already shows the new-control-point text.
        updatePointPrompt();
    }

    /**
     * Second stage of a traverse. Shot1 already holds the reading to the new control point, and
     * this dialog takes the new instrument height and one angle reading. ShotProc is set last so
     * that firing from this dialog requests only an angle, and OK then stores the record as a
     * control point and moves the survey onto it.
     */
    private void rtp_traverse_finish() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_rtp_traverse_finish, null);
        Utilities.set_icon_images(layout);
        mBuilder.setView(layout);
        ivFireButtonTraverse = (ImageView) layout.findViewById(R.id.btn_rtp_fire);
        lblTruPointAZ = (TextView) layout.findViewById(R.id.lblPointZeroed);
        txtTraverseIH = (VEditText) layout.findViewById(R.id.txtTraverseIH);
        txtTraverseIH.setValueAsDouble(LaserData.InstHT);

        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    // Cancel discards the traverse shot; nothing was added to the records.
                    // rtp_start_new_record also restores ShotProc to cRTPvolume through
                    // rtp_refresh_shot_screen.
                    public void onClick(DialogInterface dialog, int id) {
                        volumeMode = volume_mode.base;
                        ivFireButtonTraverse = null;
                        rtp_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // this one gets overridden below
                    }
                });

        alertTraverseFinish = mBuilder.create();
        alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                // The button is captured here because it exists only once the dialog is shown. It
                // stays hidden until recieve_laser_data reveals it.
                btnTruPointTravFinish = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
                btnTruPointTravFinish.setVisibility(View.INVISIBLE);
                btnTruPointTravFinish.setTextColor(Globals.LTIred);
                btnTruPointTravFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });

        alertTraverseFinish.show();

        Button b = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid height keeps the dialog open.
                if (!txtTraverseIH.isValid()) return;

                LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                Globals.record.feature.Type = Feature.Mode.Point;
                // A CP number is allocated only when the record has none. Records from
                // rtp_start_new_record start with the default value, and recieve_laser_data sets 0
                // only for normal points.
                if (Globals.record.CpNum == 0) {
                    Globals.record.CpNum = Globals.cFile.AllocateCP();
                }
                LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                // Order matters here. The record keeps the old control point as its parent, and
                // CalcXYZ uses the old reference angle. calculateNewRefAngle then needs these
                // coordinates and the latest angle, and finally switches cFile.CP1 to the new
                // control point.
                Globals.record.CP1 = Globals.cFile.CP1;
                Globals.record.Note = getString(R.string.TXT_TRAVERSE);
                Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                Globals.record.Orientation = Record.OrientationType.Fore;
                Globals.record.setRefAZ(Globals.cFile.RefTpBaseAngle);
                Globals.record.CalcXYZ();
                calculateNewRefAngle();
                Globals.records.add(Globals.record);
                alertTraverseFinish.dismiss();
                ivFireButtonTraverse = null;
                // ShotProc and mode are restored before saving and starting the next record, so
                // the next reading is a normal shot.
                Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
                volumeMode = volume_mode.base;
                SurveyFile.WriteFile();
                rtp_start_new_record();
            }
        });

        Globals.ShotProc = Globals.ShotProcNum.cRTPvolumeTraverse;
    }

    /**
     * Recomputes the reference angle at the current control point, cFile.CP1, from one angle
     * reading, without adding a record. It reuses the traverse finish fields and dialog handle.
     * ShotProc is set to cRTPvolumeRecover last, so firing requests only an angle and the reading
     * just reveals OK.
     */
    private void rtp_recover_angle() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_rtp_recover_angle, null);
        Utilities.set_icon_images(layout);
        mBuilder.setView(layout);
        ivFireButtonTraverse = (ImageView) layout.findViewById(R.id.btn_rtp_fire);
        lblTruPointAZ = (TextView) layout.findViewById(R.id.lblPointZeroed);
        txtTraverseIH = (VEditText) layout.findViewById(R.id.txtTraverseIH);
        txtTraverseIH.setValueAsDouble(LaserData.InstHT);

        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    // Cancel leaves the stored reference angle unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        ivFireButtonTraverse = null;
                        rtp_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // this one gets overridden below
                    }
                });

        alertTraverseFinish = mBuilder.create();
        alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                btnTruPointTravFinish = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
                btnTruPointTravFinish.setVisibility(View.INVISIBLE);
                btnTruPointTravFinish.setTextColor(Globals.LTIred);
                btnTruPointTravFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });
        alertTraverseFinish.show();
        Button b = alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtTraverseIH.isValid()) return;

                // The height is saved to the file settings as well as to LaserData.
                LaserData.InstHT = txtTraverseIH.getValueAsDouble();
                Globals.cFile.InstHT = LaserData.InstHT;

                Record r;
                Record cpRec;
                Double refAngle = 0.0d;
                // At control point 1 the reference is RefAzimuth minus the measured azimuth.
                // Otherwise s.AZ comes from CalcSD between this control point and its parent
                // (r.CP1); the measured azimuth is subtracted and Trig.Get180() added, with no
                // wrap into a range.
                r = Globals.records.CPRecord(Globals.cFile.CP1);
                if (r.CpNum == 1) {
                    refAngle = Globals.cFile.RefAzimuth - LaserData.getAZ();
                } else {
                    cpRec = Globals.records.CPRecord(r.CP1);
                    Shot f1 = new Shot();
                    f1.X = cpRec.X;
                    f1.Y = cpRec.Y;
                    f1.Z = cpRec.Z;
                    Shot f2 = new Shot();
                    f2.X = r.X;
                    f2.Y = r.Y;
                    f2.Z = r.Z;
                    Shot s = new Shot();
                    s.X = f2.X;
                    s.Y = f2.Y;
                    s.Z = f2.Z;
                    s.CalcSD(f1);
                    refAngle = s.AZ - LaserData.getAZ() + Trig.Get180();
                }
                // The new angle is stored both in the file settings, which later shots use, and on
                // the control point record.
                Globals.cFile.RefTpBaseAngle = refAngle;
                r.setRefAZ(refAngle);

                LaserData.Traverse = false;
                ivFireButtonTraverse = null;
                alertTraverseFinish.dismiss();
                Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
                SurveyFile.WriteFile();
                rtp_start_new_record();
            }
        });
        Globals.ShotProc = Globals.ShotProcNum.cRTPvolumeRecover;
    }

    /**
     * Called from the traverse OK handler after the new control point's XYZ is computed. At
     * control point 1 it uses RefAzimuth minus the measured azimuth. Otherwise it uses s.AZ from
     * CalcSD between the previous control point and the new one, minus the measured azimuth and
     * Trig.Get180(), taken % 360. Java's % keeps the sign of the left side, so -400 gives -40, not
     * 320. It finally makes the new point the current control point.
     */
    private void calculateNewRefAngle() {
        Double refAngle = 0.0d;
        Record r;
        if (Globals.record.CpNum == 1) {
            refAngle = Globals.cFile.RefAzimuth - LaserData.getAZ();
        } else {
            r = Globals.records.CPRecord(Globals.record.CP1);
            Shot f1 = new Shot();
            f1.X = r.X;
            f1.Y = r.Y;
            f1.Z = r.Z;
            Shot f2 = new Shot();
            f2.X = Globals.record.X;
            f2.Y = Globals.record.Y;
            f2.Z = Globals.record.Z;
            Shot s = new Shot();
            s.X = f2.X;
            s.Y = f2.Y;
            s.Z = f2.Z;
            s.CalcSD(f1);
            refAngle = ((s.AZ - LaserData.getAZ()) - Trig.Get180()) % 360.0d;
        }
        Globals.cFile.RefTpBaseAngle = refAngle;
        Globals.cFile.CP1 = Globals.record.CpNum;
    }

    /**
     * Leaves reshoot mode. If no reading has arrived, the stored record is untouched, because a
     * fresh record replaces Globals.record.
     */
    public void cancel_reshoot(View v) {
        LaserData.Reshoot = false;
        rtp_start_new_record();
    }

    public void show_calc_menu(View v) {
        // The calculation menu is refused during a reshoot.
        if (LaserData.Reshoot) return;

        // The theme wrapper gives the popup the popupMenuStyle look instead of the activity theme.
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_calc_volume_shotscreens, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_calc_volume:
                        start_volume();
                        break;
                    case R.id.mnu_closure_open_traverse:
                        closure_open();
                        break;
                    case R.id.mnu_closure_closed_traverse:
                        closure_closed();
                        break;
                    default:
                        // This should never be called
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Shows the differences already computed as comparison minus check, plus their 3D distance.
     * Close returns to base and starts the next record; the button is wired after show() like the
     * other dialogs.
     */
    private void show_checkpoint_result(int iComparePointNumber, int iCheckPointNumber, double dX, double dY, double dZ, double d) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_checkpoint_result, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);
        mBuilder.setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This one gets hooked up below.
            }
        });

        TextView lblPtCompare = (TextView) layout.findViewById(R.id.checkpoint_result_comparison_pt);
        TextView lblPtCheck = (TextView) layout.findViewById(R.id.checkpoint_result_check_pt);
        TextView lbldX = (TextView) layout.findViewById(R.id.checkpoint_result_dx);
        TextView lbldY = (TextView) layout.findViewById(R.id.checkpoint_result_dy);
        TextView lbldZ = (TextView) layout.findViewById(R.id.checkpoint_result_dz);
        TextView lblDistance = (TextView) layout.findViewById(R.id.checkpoint_result_distance);

        lblPtCompare.setText(Integer.toString(iComparePointNumber));
        lblPtCheck.setText(Integer.toString(iCheckPointNumber));
        lbldX.setText(Utilities.FormatNum(dX));
        lbldY.setText(Utilities.FormatNum(dY));
        lbldZ.setText(Utilities.FormatNum(dZ));
        lblDistance.setText(Utilities.FormatNum(d));

        final AlertDialog alert = mBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });

        alert.show();
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                assert_selected_feature(volume_mode.base);
                rtp_start_new_record();
            }
        });

    }

    /**
     * Closure between two stored points from the control point list. The gap is the straight-line
     * distance between them, and the percentage compares that gap with Globals.records.TravLength
     * over the same span.
     */
    public void closure_closed() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_closure_closed, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);

        TextView lblPointNumberCaption;
        Spinner lstTakeOffPt;
        Spinner lstTiePt;

        lstTakeOffPt = (Spinner) layout.findViewById(R.id.spinnerTakeOffPt);
        lstTiePt = (Spinner) layout.findViewById(R.id.spinnerTiePt);
        lblPointNumberCaption = (TextView) layout.findViewById(R.id.lblPointNumberCaption);

        // The same list feeds both spinners, so a pick is always one of the listed control point
        // numbers.
        final String[] CpNumList = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_point_number_item, CpNumList));
        lstTiePt.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_point_number_item, CpNumList));
        lblPointNumberCaption.setText(getString(R.string.MNU_CLOSEDTRAVERSE) + "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));

        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    // function gets overridden below
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = mBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                // The tie point defaults to the last entry when there is more than one, leaving
                // the take-off point on the first.
                if (CpNumList.length > 1) {
                    lstTiePt.setSelection(CpNumList.length - 1);
                }
            }
        });

        alert.show();
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Record recFirst;
                Record recLast;
                double dX, dY, dZ, traverseLength, misTie, straightLineDistance;

                // Spinner text is parsed with Integer.parseInt, so each list entry must be a plain
                // integer. The results go into the iTakeOffPt and iTiePt fields.
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());

                // Equal points are refused with a toast, and the dialog stays open.
                if (iTakeOffPt == iTiePt) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }

                alert.dismiss();

                recFirst = Globals.records.getRecordByPointNumber(iTakeOffPt);
                recLast = Globals.records.getRecordByPointNumber(iTiePt);
                dX = recLast.X - recFirst.X;
                dY = recLast.Y - recFirst.Y;
                dZ = recLast.Z - recFirst.Z;
                traverseLength = Globals.records.TravLength(iTakeOffPt, iTiePt);
                straightLineDistance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                // closure as a percentage, rounded to three decimals
                misTie = traverseLength / straightLineDistance;
                // Example: a traverse length of 500 and a gap of 0.25 give 2000, then 100 / 2000 =
                // 0.05, kept to three decimals by the ×1000 rounding. A zero gap makes the ratio
                // infinite and the percentage 0.
                misTie = 100 / misTie;
                misTie = Math.round(misTie * 1000);
                misTie = misTie / 1000;

                // The traverse length goes in as the distance argument and the gap as the mis
                // argument.
                show_closure_result(getString(R.string.MNU_CLOSEDTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, traverseLength, straightLineDistance, misTie);

            }
        });
    }

    /**
     * Closure of an open traverse. The tie point is compared with coordinates the user types,
     * which default to 0, 0, 0. The take-off point only sets where TravLength starts.
     */
    public void closure_open() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_closure_open, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);

        TextView lblPointNumberCaption;
        Spinner lstTakeOffPt;
        Spinner lstTiePt;
        VEditText txtX;
        VEditText txtY;
        VEditText txtZ;

        lstTakeOffPt = (Spinner) layout.findViewById(R.id.spinnerTakeOffPt);
        lstTiePt = (Spinner) layout.findViewById(R.id.spinnerTiePt);
        txtX = (VEditText) layout.findViewById(R.id.txtX);
        txtX.setValueAsDouble(0.0d);
        txtY = (VEditText) layout.findViewById(R.id.txtY);
        txtY.setValueAsDouble(0.0d);
        txtZ = (VEditText) layout.findViewById(R.id.txtZ);
        txtZ.setValueAsDouble(0.0d);
        lblPointNumberCaption = (TextView) layout.findViewById(R.id.lblPointNumberCaption);

        final String[] CpNumList = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_point_number_item, CpNumList));
        lstTiePt.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_point_number_item, CpNumList));
        lblPointNumberCaption.setText(getString(R.string.MNU_OPENTRAVERSE) + "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));

        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Do Nothing
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    // function gets overridden below
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = mBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                if (CpNumList.length > 1) {
                    lstTiePt.setSelection(CpNumList.length - 1);
                }
            }
        });

        alert.show();
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
                if (iTakeOffPt == iTiePt) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                // The coordinate fields are checked after the points; an invalid field keeps the
                // dialog open silently.
                if (!txtX.isValid()) return;
                if (!txtY.isValid()) return;
                if (!txtZ.isValid()) return;

                alert.dismiss();

                Record recLast;
                double dX, dY, dZ, traverseLength, misTie, straightLineDistance;

                recLast = Globals.records.getRecordByPointNumber(iTiePt);
                dX = recLast.X - txtX.getValueAsDouble();
                dY = recLast.Y - txtY.getValueAsDouble();
                dZ = recLast.Z - txtZ.getValueAsDouble();
                traverseLength = Globals.records.TravLength(iTakeOffPt, iTiePt);
                straightLineDistance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                // closure as a percentage, rounded to three decimals
                misTie = traverseLength / straightLineDistance;
                // Same percentage as in closure_closed: for example, 100 × gap ÷ length, so 100 ×
                // 0.25 ÷ 500 = 0.05.
                double i = 100;
                misTie = i / misTie;
                misTie = Math.round(misTie * 1000);
                misTie = misTie / 1000;

                show_closure_result(getString(R.string.MNU_OPENTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, traverseLength, straightLineDistance, misTie);
            }
        });
    }

    public void start_volume() {
        // With fewer than three records nothing happens and no message is shown.
        if (Globals.records.size() < 3) return;
        Intent activityVolumeSetup = new Intent(this, ActivityVolumeSetup.class);
        // CLEAR_TOP reuses an ActivityVolumeSetup already on the back stack instead of stacking
        // another.
        activityVolumeSetup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityVolumeSetup);
    }

    /**
     * Shows a closure, where distance is the traverse length, mis is the straight-line gap and
     * percent is the closure percentage already rounded. The ratio is distance ÷ mis, so 500 ÷
     * 0.25 reads 1:2000 followed by the percentage to three decimals. Save keeps the same figures
     * as a Result.
     */
    private void show_closure_result(String title, int takeOffPt, int tiePt, double dX, double dY, double dZ, double distance, double mis, double percent) {
        View layout;
        TextView lblX;
        TextView lblY;
        TextView lblZ;
        TextView lblDistance;
        TextView lblMistie;
        TextView lblRatio;
        TextView lblTie;
        TextView lblTakeoff;

        AlertDialog.Builder mBuilder;
        layout = LayoutInflater.from(this).inflate(R.layout.dialog_closure_result, null);

        mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);
        lblTakeoff = (TextView) layout.findViewById(R.id.closure_result_takeoff);
        lblTie = (TextView) layout.findViewById(R.id.closure_result_tie);
        lblX = (TextView) layout.findViewById(R.id.closure_result_dx);
        lblY = (TextView) layout.findViewById(R.id.closure_result_dy);
        lblZ = (TextView) layout.findViewById(R.id.closure_result_dz);
        lblMistie = (TextView) layout.findViewById(R.id.closure_result_mistie);
        lblDistance = (TextView) layout.findViewById(R.id.closure_result_distance);
        lblRatio = (TextView) layout.findViewById(R.id.closure_result_ratio);

        lblTakeoff.setText(Integer.toString(takeOffPt));
        lblTie.setText(Integer.toString(tiePt));
        lblX.setText(Utilities.FormatNum(dX));
        lblY.setText(Utilities.FormatNum(dY));
        lblZ.setText(Utilities.FormatNum(dZ));
        lblMistie.setText(Utilities.FormatNum(mis));
        lblDistance.setText(Utilities.FormatNum(distance));
        double ratio = distance / mis;
        lblRatio.setText("1:" + Utilities.FormatNum(ratio) + " (" + Utilities.FormatNum(percent, 3) + ")");

        String sResult;
        // The text repeats the dialog's figures joined with '~' into one string, which becomes the
        // Result value under the given title.
        sResult = getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(takeOffPt) + "~" + getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(tiePt) + "~";
        sResult = sResult + "dX = " + Utilities.FormatNum(dX) + "~";
        sResult = sResult + "dY = " + Utilities.FormatNum(dY) + "~";
        sResult = sResult + "dZ = " + Utilities.FormatNum(dZ) + "~";
        sResult = sResult + getString(R.string.TXT_MISTIE) + " = " + Utilities.FormatNum(mis) + "~";
        sResult = sResult + getString(R.string.TXT_DISTANCE) + " = " + Utilities.FormatNum(distance) + "~";
        sResult = sResult + getString(R.string.TXT_CLOSURERATIO) + " = 1:" + Utilities.FormatNum(ratio) + " (" + Utilities.FormatNum(percent, 3) + ")";
        final Result cResult = new Result();
        cResult.Caption = title;
        cResult.Value = sResult;

        // The dialog cannot be cancelled; Save and Close are the only ways out.
        mBuilder.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This one gets hooked up below.
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This one gets hooked up below.
                    }
                });
        final AlertDialog alert = mBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });

        alert.show();
        Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Save appends the result, writes the survey file and closes the dialog.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globals.results.add(cResult);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // Close only dismisses; nothing is stored.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    public void save_report(View v) {
        // Reports cannot be started during a reshoot.
        if (LaserData.Reshoot)
            return;

        Intent saveReport = new Intent(this, ActivitySaveAs.class);
        // The report screen is opened with request code 0.
        startActivityForResult(saveReport, 0);
    }

    public void take_picture(View v) {
        // The camera dialog cannot be opened during a reshoot.
        if (LaserData.Reshoot) return;
        Intent camerDlg = new Intent(this, DialogCamera.class);
        startActivity(camerDlg);
    }

    /**
     * Asks for a point to delete, prefilled with the last record's number. Point 1 and unknown
     * numbers are refused, and finish_point_delete confirms before deleting.
     */
    public void delete_point(View v) {
        if (LaserData.Reshoot) return;

        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);

        TextView lblShootNewCPcaption;
        TextView lblPointNumber;
        final VEditText txtPointNumber;
        lblShootNewCPcaption = (TextView) layout.findViewById(R.id.lblShootNewCPcaption);
        lblPointNumber = (TextView) layout.findViewById(R.id.lblPointNumber);
        txtPointNumber = (VEditText) layout.findViewById(R.id.txtPointNumber);

        txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
        txtPointNumber.setSelection(txtPointNumber.getText().length()); // place cursor at end of text
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // function gets overridden below
                    }
                });

        final AlertDialog alert = mBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });

        alert.show();
        lblShootNewCPcaption.setText(getString(R.string.CAP_DELETEPOINT));
        lblPointNumber.setText(getString(R.string.CAP_POINT));
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number goes into the doomedPointNumber field, which finish_point_delete
                // reads. Both sides of '|' are evaluated, and either failing keeps the dialog open
                // with a toast.
                doomedPointNumber = txtPointNumber.getValueAsInt();
                if (!Globals.records.isValidPointNumber(doomedPointNumber) | doomedPointNumber < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
                    return;
                }
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish_point_delete();
            }
        });
    }

    /**
     * Points Globals.record and Globals.PDRecIdx at the doomed point before asking; the delete
     * call later takes no arguments. The plain question is used when the point is not a control
     * point or PDRecIdx equals the record count; otherwise the control-point warning is shown.
     */
    private void finish_point_delete() {
        String sMessage;

        Globals.record = Globals.records.getRecordByPointNumber(doomedPointNumber);
        Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);

        // check for control point
        if (Globals.record.CpNum == 0 || Globals.PDRecIdx == Globals.records.size()) {
            sMessage = getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
        } else {
            sMessage = getString(R.string.QRY_DELETECONTROLPOINT);
        }

        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(layout);

        TextView lblConfirmPrompt;
        lblConfirmPrompt = (TextView) layout.findViewById(R.id.txtConfirmPrompt);
        mBuilder
                .setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        // Cancel must start a new record, because Globals.record now refers to the
                        // stored point and the next reading would otherwise write into it.
                        rtp_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // function gets overridden below
                    }
                });

        final AlertDialog alert = mBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            }
        });

        alert.show();
        lblConfirmPrompt.setText(sMessage);
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                // After the delete, HashRefresh runs, and then a new record replaces
                // Globals.record, which referred to the removed point.
                SurveyFile.rae_delete_point_by_pdrecidx();
                HashSupport.HashRefresh();
                rtp_start_new_record();
            }
        });
    }

    /**
     * Only the last record can be reshot, and not while another reshoot is active. A read-only
     * last record is refused, and in a resection survey so is a survey with fewer than four
     * records.
     */
    public void reshoot_last_shot(View v) {
        if (LaserData.Reshoot)
            return;

        if (Globals.cFile.Resection) {
            if (Globals.records.size() < 4 || Globals.records.LastRecord().ReadOnly) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
                return;
            }
        } else if (Globals.records.LastRecord().ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }

        // Globals.record becomes the stored last record itself, so the next reading updates it in
        // place through the reshoot branch of recieve_laser_data.
        Globals.PDRecIdx = Globals.records.size() - 1;
        Globals.record = Globals.records.get(Globals.PDRecIdx);
        // The mode is restored by matching the record's note, ignoring case. A note matching none
        // of them, such as a traverse point's, keeps the current mode. Checkpoint goes through
        // assert_selected_feature, which has no checkpoint case, so it changes nothing.
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_BASE))) {
            assert_selected_feature(volume_mode.base);
        }
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PROJECTEDBASE))) {
            assert_selected_feature(volume_mode.projected_base);
        }
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PILE))) {
            assert_selected_feature(volume_mode.pile);
        }
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_CHECKPOINT))) {
            assert_selected_feature(volume_mode.checkpoint);
        }

        // The refresh then shows the cancel button and the stored target height.
        LaserData.Reshoot = true;
        rtp_refresh_shot_screen();
    }

    public void zoom_in(View v) {
        // Zooms the shared map view by its own step.
        Globals.zmap.zoomIn();
    }

    public void zoom_out(View v) {
        // Zooms the shared map view out by its own step.
        Globals.zmap.zoomOut();
    }

    public void zoom_all(View v) {
        // Resets the scale factor to 1 and redraws.
        Globals.zmap.scaleFactor = 1.0f;
        Globals.zmap.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        // Menu icons are set through Utilities so they match the images on the screen's buttons.
        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The status icon comes from the link when it exists and falls back to the no-laser image
        // before the link is created.
        MenuItem mnuLaserConnect = menu.findItem(R.id.action_laser_status);
        if (mnuLaserConnect != null) {
            if (Globals.truPointWLAN != null) {
                Utilities.set_menuitem_resource(mnuLaserConnect, Globals.truPointWLAN.getLaserStatusIconId());
            } else {
                Utilities.set_menuitem_resource(mnuLaserConnect, "nolaser");
            }
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the item first, and then the default handling runs as well.
        ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Base, projected_base and pile are set directly by their buttons. Traverse is set once its
     * start dialog is shown, and checkpoint only after a valid comparison point is accepted.
     */
    private enum volume_mode {
        base, projected_base, pile, traverse, checkpoint
    }

}
