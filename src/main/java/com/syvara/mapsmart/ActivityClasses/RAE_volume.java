/*
 * Runs the volume-survey shot screen for range, azimuth and elevation readings. Each accepted
 * laser reading becomes a numbered point, tagged base, projected base, pile or checkpoint, which
 * is added to Globals.records and written out through SurveyFile. The mode buttons set volumeMode,
 * and that mode decides the prompt, the note stored with the point and what happens after a shot.
 * Traverse mode instead runs two dialogs that record a new control point and move the occupied
 * station to it. Shared state lives in Globals (current file, record list, record being built) and
 * LaserData (heights, reshoot and traverse flags). onResume registers this activity with
 * LaserData, then either resumes a reshoot or starts a fresh record before any reading is handled.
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
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Shot screen activity for volume surveys. Globals.cFile must already be loaded, because onCreate
 * reads the survey name, method and heights directly from it.
 */
public class RAE_volume extends BaseActivity {

    //GUI elements
    private ImageView ivFireButtonTraverse;
    /**
     * Height fields inside the traverse dialogs. txtTraverseTH is the target height used for the
     * traverse shot. txtTraverseIH is the instrument height entered once the new station is
     * occupied.
     */
    private VEditText txtTraverseTH, txtTraverseIH;
    private TextView txt_point_number;
    /**
     * Traverse start dialog. recieve_laser_data dismisses it as soon as the traverse shot is
     * captured.
     */
    private AlertDialog alertTraverseStart;
    private TextView lblTruPointAZ;
    /**
     * Traverse finish dialog. While it is showing, further readings in traverse mode are ignored,
     * so a second shot cannot overwrite the one waiting for confirmation.
     */
    private AlertDialog alertTraverseFinish;

    /**
     * Current shooting mode. It drives the prompt built in updatePointPrompt, the Note saved with
     * each point and the branch taken in recieve_laser_data.
     */
    private volume_mode volumeMode;

    @Override
    protected void onCreate(Bundle cBundle) {

        super.onCreate(cBundle);

        // Create the activity using the activity_rae_volume layout file
        setContentView(R.layout.activity_rae_volume);

        //configure action bar and set icons
        Utilities.set_icon_images(findViewById(R.id.rae_volume));

        // getSupportActionBar returns null when the theme has no action bar, hence the check
        // before enabling the up arrow.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Instantiate any objects in the layout file
        txt_point_number   = (TextView)     this.findViewById(R.id.rae_point_label);
        ivFireButton       = (ImageView)    this.findViewById(R.id.btn_rae_fire);
        // Stored globally so that zoom_in, zoom_out and zoom_all act on this screen's map view.
        Globals.zmap = (ZoomMapView) this.findViewById(R.id.rae_map_img);

        // Clears any modal flag left set; while it is true, recieve_laser_data drops every
        // reading.
        Globals.ModalDialogActive = false;
        ivFireButton = (ImageView) this.findViewById(R.id.btn_rae_fire);
        Globals.LastNote = "";

        // txt_point_number must already be found above, because assert_selected_feature ends in
        // updatePointPrompt, which writes to that label. Calling it first would hit a null field.
        volumeMode = volume_mode.base;
        // Besides setting base mode again, this lights the base icon and builds the first prompt.
        assert_selected_feature(volume_mode.base);

        //Load current survey title
        String st = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(this);
        TextView cap_surveytitle = (TextView) this.findViewById(R.id.rae_cap_surveytitle);
        cap_surveytitle.setText(st);

        // Assign some custom objects in the layout file
        txtInstHT   = (VEditText) findViewById(R.id.txtInstHT);
        txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);

        //Load Instrument Height and Target Height from Current Survey into Laser Data Global Variables
        LaserData.TraverseTH     = Globals.cFile.TraverseTH;
        LaserData.InstHT         = Globals.cFile.InstHT;
        LaserData.TargetHT       = Globals.cFile.TargetHT;

        txtInstHT.setValueAsDouble(LaserData.InstHT);
        txtTargetHT.setValueAsDouble(LaserData.TargetHT);

        // A fresh screen has no pending reshoot, so onResume will start a new record.
        LaserData.Reshoot = false;

        // Keeps the soft keyboard closed on entry even though the height fields are editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Confirm that BlueTooth is enabled
        if(LaserData.confirmBT(this)) {

            try {
                if (!LaserData.isConnected())
                    LaserData.openBT();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume(){

        // Runs on every return to the screen, including after the camera, save-as or volume setup
        // screens.
        super.onResume();

        // Reset on each resume so that readings are not silently dropped because of a flag left by
        // a closed dialog.
        Globals.ModalDialogActive = false;

        //close keyboard
        findViewById(R.id.txtInstHT).clearFocus();

        // connect GPS
        if(Globals.cFile.GPS){
            Globals.gps.startGPS(this);
        }

        // Global selector for which shot-processing rules are active; it is set on every resume
        // because it is shared.
        Globals.ShotProc = Globals.ShotProcNum.cRAEvolume;

        // Registers this instance as LaserData's current activity. This is redone on each resume
        // so it refers to the visible screen.
        LaserData.appCompatActivity = this;

        // A pending reshoot keeps Globals.record as the stored record being redone. Otherwise any
        // half-built record is discarded and a new one begins.
        if(LaserData.Reshoot)
            rae_refresh_shot_screen();
        else
            rae_start_new_record();
    }

    /**
     * Only detaches the GPS readouts from this screen's labels; the Bluetooth link opened in
     * onCreate is left as it is.
     */
    public void onPause(){

        super.onPause();

        if(Globals.cFile.GPS){
            Globals.gps.disconnectGPSfromLabels();
        }
    }

    /**
     * Replaces Globals.record with an empty record ready for the next reading, then refreshes the
     * screen. It runs after every saved shot, cancelled reshoot, deletion and traverse step, so it
     * is where per-shot state is reset.
     */
    private void rae_start_new_record(){

        Globals.ModalDialogActive = false;
        LaserData.Reshoot = false;

        //start record
        Globals.record = new Record();
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Feature.Mode.Point;
        // CP1 names the control point the shot is taken from. Copying it here ties the new point
        // to the station currently occupied, which changes after a traverse.
        Globals.record.CP1 = Globals.cFile.CP1;

        rae_refresh_shot_screen();
    }

    /**
     * Brings the screen in line with the reshoot flag. In a reshoot, the cancel button shows and
     * the target height field holds the height stored with the shot being redone. Otherwise both
     * fields show the current LaserData heights.
     */
    private void rae_refresh_shot_screen(){

        // refresh interface elements on screen
        if(LaserData.Reshoot){

            this.findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
            ((VEditText) this.findViewById(R.id.txtTargetHT)).setValueAsDouble(Globals.record.Shot1.TargetHt);
        }
        else{

            this.findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
            ((VEditText) this.findViewById(R.id.txtInstHT)).setValueAsDouble(LaserData.InstHT);
            ((VEditText) this.findViewById(R.id.txtTargetHT)).setValueAsDouble(LaserData.TargetHT);

        }

        // Rebuilds the prompt, rescales the plot so that new points fit, and invalidates the
        // options menu so that onPrepareOptionsMenu refreshes the laser status icon.
        updatePointPrompt();

        ((ZoomMapView) this.findViewById(R.id.rae_map_img)).scaleThePlot();
        this.findViewById(R.id.rae_map_img).invalidate(); // force a redraw of the map

        // redraw the action bar
        this.invalidateOptionsMenu();
    }

    /**
     * Builds the label above the map from two parts: which point comes next, and what to shoot.
     * Outside a reshoot, with AnticipatedPointNumber() returning 12 in pile mode, it reads the
     * TXT_POINT text, a space, "12", two spaces, then the TXT_SHOOTTOPILE text. During a reshoot,
     * the stored record's own number is shown instead.
     */
    private void updatePointPrompt(){

        String st;

        if (LaserData.Reshoot)
            st = getString(R.string.TXT_RESHOOTSPACE) + Globals.record.PointNumberString() + "  ";
        else
            st = getString(R.string.TXT_POINT) + getString(R.string.TXT_SPACE) +
                    Integer.toString(Globals.cFile.AnticipatedPointNumber()) + "  ";

        // All five volume_mode values have a case, so a shot instruction is always appended.
        switch (volumeMode){
            case base: st += getString(R.string.TXT_SHOOTTOBASE); break;
            case pile: st += getString(R.string.TXT_SHOOTTOPILE); break;
            case projected_base: st += getString(R.string.TXT_SHOOTTOPROJECTEDBASE);break;
            case traverse: st += getString(R.string.TXT_SHOOTTONEWCP); break;
            case checkpoint: st += getString(R.string.TXT_CHECKPOINT); break;
        }

        txt_point_number.setText(st);
        txt_point_number.invalidate(); // force a redraw of the label
    }

    /**
     * Only redraws the options menu, so that onPrepareOptionsMenu shows the laser status icon for
     * the new connection state.
     */
    public void recieve_laser_connection_update(){
        invalidateOptionsMenu();
    }

    /**
     * Fires the laser and shows the target icon on the main fire button, and on the traverse
     * dialog's button if it is open. Each icon returns to the fire icon 1200 ms later, through
     * runnables posted to a Handler on the calling thread.
     */
    public void fire_laser(View theParent){

        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();
        if(ivFireButtonTraverse != null){
            Utilities.set_icon_resource(ivFireButtonTraverse, "target");
            ivFireButtonTraverse.invalidate();
        }

        LaserData.fireLaser();

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        Utilities.set_icon_resource(ivFireButton, "fire");
                        ivFireButton.invalidate();
                    }
                },
                1200);

        // The traverse reset is only scheduled when that button exists. The runnable checks again,
        // because Cancel or OK in a traverse dialog nulls the field within the delay.
        if(ivFireButtonTraverse != null) {
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // the traverse dialog may have been closed in the meantime
                            if (ivFireButtonTraverse == null) return;
                            Utilities.set_icon_resource(ivFireButtonTraverse, "fire");
                            ivFireButtonTraverse.invalidate();
                        }
                    },
                    1200);
        }
    }

    /**
     * Turns the latest LaserData reading into a saved point. A reading is dropped while a modal
     * dialog is flagged or while a height field is invalid, so a bad entry never reaches a record.
     * Traverse mode only captures the shot and hands over to rae_traverse_finish. A reshoot
     * overwrites the stored record and recalculates. Otherwise a new point is numbered, tagged
     * with the mode's note, added and written to the file.
     */
    public void recieve_laser_data(){

        // don't react to laser if user is in modal menu
        if(Globals.ModalDialogActive) return;

        if(!txtInstHT.isValid()) return;
        if(!txtTargetHT.isValid()) return;

        if(volumeMode == volume_mode.traverse){
            // A reading that arrives while the finish dialog is showing is ignored, which keeps
            // the shot the user is confirming.
            if(alertTraverseFinish != null && alertTraverseFinish.isShowing()) return;
            if(!txtTraverseTH.isValid()) return;
            // The traverse target height is also written back to the file, so the start dialog
            // offers it the next time.
            LaserData.TraverseTH = txtTraverseTH.getValueAsDouble();
            Globals.cFile.TraverseTH = txtTraverseTH.getValueAsDouble();

            // Captures the raw traverse shot only. The point number, control point and XYZ are
            // filled in by rae_traverse_finish after the new instrument height is confirmed.
            Globals.record.Shot1.AZ  = LaserData.getAZ();
            Globals.record.Shot1.INC = LaserData.getINC();
            Globals.record.Shot1.SD  = LaserData.getSD();

            LaserData.InstHT = txtInstHT.getValueAsDouble();
            Globals.record.Shot1.InstHt = LaserData.InstHT;

            // The traverse shot uses the traverse target height, not the main target height field,
            // which keeps its own value.
            Globals.record.Shot1.TargetHt = LaserData.TraverseTH;

            // Replaces the start dialog with the finish dialog. That dialog is pre-filled with the
            // instrument height just stored in LaserData.InstHT.
            alertTraverseStart.dismiss();
            rae_traverse_finish();

            return;
        }

        //Copy the data to the correct location in the record
        LaserData.InstHT = txtInstHT.getValueAsDouble();
        Globals.record.Shot1.InstHt = LaserData.InstHT;

        LaserData.TargetHT = txtTargetHT.getValueAsDouble();
        Globals.record.Shot1.TargetHt = LaserData.TargetHT;

        Globals.record.Shot1.AZ  = LaserData.getAZ();
        Globals.record.Shot1.INC = LaserData.getINC();
        Globals.record.Shot1.SD  = LaserData.getSD();

        // In a reshoot, Globals.record is the last stored record picked by reshoot_last_shot. Its
        // heights and shot values are replaced, while its point number, note and control point are
        // kept.
        if(LaserData.Reshoot) {

            try {

                // Cleared before recalculating, so reshoot mode ends even if Recalculate or
                // WriteFile throws. The exception message is then shown as a toast.
                LaserData.Reshoot = false;
                // The whole list is recalculated, not just CalcXYZ on this record, and only then
                // written to the file.
                Globals.records.Recalculate();
                SurveyFile.WriteFile();

                // A reshot checkpoint is compared again against the stored comparison point. The
                // result dialog's Close button then starts the next record.
                if(volumeMode == volume_mode.checkpoint){

                    Record compare = Globals.records.getRecordByPointNumber(iComparePointNumber);
                    Double dX = compare.X- Globals.record.X;
                    Double dY = compare.Y- Globals.record.Y;
                    Double dZ = compare.Z- Globals.record.Z;
                    Double distance = Math.sqrt(Math.pow(dX,2) + Math.pow(dY,2) + Math.pow(dZ,2));
                    show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber,dX,dY,dZ,distance);
                }
                else
                    rae_start_new_record();
            }

            catch(Exception e){
                Toast.makeText(getApplicationContext(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // SAVE NEW POINT
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.CP1 = Globals.cFile.CP1;

        // CpNum 0 marks an ordinary point. In this screen, only the traverse finish step gives a
        // record a control point number.
        Globals.record.CpNum = 0; //this is not a control point
        // The number is allocated only now that the shot is kept, so a dropped reading uses up no
        // number. The prompt showed AnticipatedPointNumber() beforehand.
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Orientation = Record.OrientationType.Fore;
        // Coordinates are computed once Shot1 and CP1 are both set on the record.
        Globals.record.CalcXYZ();

        // The note records which surface the point belongs to. reshoot_last_shot reads it back to
        // restore the mode, so these strings and those checks must stay in step. Traverse has no
        // case because that mode returned earlier.
        switch(volumeMode){
            case base: Globals.record.Note = getString(R.string.TXT_BASE); break;
            case projected_base: Globals.record.Note = getString(R.string.TXT_PROJECTEDBASE); break;
            case pile: Globals.record.Note = getString(R.string.TXT_PILE); break;
            case checkpoint: Globals.record.Note = getString(R.string.TXT_CHECKPOINT); break;
        }

        // Added to the list before WriteFile, so the written file includes the new point.
        Globals.records.add(Globals.record);
        SurveyFile.WriteFile();

        // Checkpoint mode shows the comparison first and leaves the next record to that dialog's
        // Close button. Every other mode starts a new record at once.
        switch(volumeMode){
            case checkpoint:{

                // dX, dY and dZ are the comparison point minus the new point. For a comparison
                // point of (100.00, 200.00, 10.00) and a shot at (100.03, 199.96, 10.00), this
                // gives -0.03, 0.04 and 0, and a 3D distance of sqrt(0.0009 + 0.0016) = 0.05.
                Record compare = Globals.records.getRecordByPointNumber(iComparePointNumber);
                Double dX = compare.X- Globals.record.X;
                Double dY = compare.Y- Globals.record.Y;
                Double dZ = compare.Z- Globals.record.Z;
                Double distance = Math.sqrt(Math.pow(dX,2) + Math.pow(dY,2) + Math.pow(dZ,2));
                show_checkpoint_result(iComparePointNumber, Globals.record.PointNumber, dX,dY,dZ,distance);
                break;
            } default: rae_start_new_record();
        }
    }

    /**
     * Changes the mode in code by routing through feature_select with the matching button, so the
     * icons and prompt stay consistent with volumeMode. Choosing traverse or checkpoint this way
     * opens that mode's dialog, just as a tap would.
     */
    private void assert_selected_feature(volume_mode selectedMode){

        switch(selectedMode){
            case base: feature_select(findViewById(R.id.btn_rae_base)); break;
            case pile: feature_select(findViewById(R.id.btn_rae_pile)); break;
            case projected_base: feature_select(findViewById(R.id.btn_rae_projectedbase)); break;
            case traverse: feature_select(findViewById(R.id.btn_rae_traverse)); break;
            case checkpoint: feature_select(findViewById(R.id.btn_rae_pointcheck)); break;
        }
    }

    /**
     * Click handler for the five mode buttons. All icons are reset to their plain form, then the
     * chosen one switches to its "_b" variant and volumeMode is updated. Traverse sets its mode as
     * soon as its dialog is shown. Checkpoint changes mode only once a valid comparison point is
     * entered, and Cancel in either dialog returns to base.
     */
    public void feature_select(View view) {

        // reset to gray the feature select images, then toggle on the one the user has selected
        Utilities.set_icon_resource(findViewById(R.id.btn_rae_base),"volumetoe");
        Utilities.set_icon_resource(findViewById(R.id.btn_rae_projectedbase),"volumeprojectedbase");
        Utilities.set_icon_resource(findViewById(R.id.btn_rae_pile),"volumepile");
        Utilities.set_icon_resource(findViewById(R.id.btn_rae_traverse),"walking");
        Utilities.set_icon_resource(findViewById(R.id.btn_rae_pointcheck),"pointcheckpoint");

        switch(view.getId()) {
            case R.id.btn_rae_base:

                Utilities.set_icon_resource(findViewById(R.id.btn_rae_base),"volumetoe_b");
                volumeMode = volume_mode.base;
                break;

            case R.id.btn_rae_projectedbase:

                Utilities.set_icon_resource(findViewById(R.id.btn_rae_projectedbase),"volumeprojectedbase_b");
                volumeMode = volume_mode.projected_base;
                break;

            case R.id.btn_rae_pile:

                Utilities.set_icon_resource(findViewById(R.id.btn_rae_pile),"volumepile_b");
                volumeMode = volume_mode.pile;
                break;

            case R.id.btn_rae_traverse:

                // The traverse icon is lit before the dialog opens. Cancel in the dialog
                // re-selects base, which resets the icons.
                Utilities.set_icon_resource(findViewById(R.id.btn_rae_traverse),"walking_b");

                // TRAVERSE
                // Create a dialog that retrieves the Target height
                LayoutInflater TraverseTHfactory = LayoutInflater.from(this);
                View traverseTH_layout = TraverseTHfactory.inflate(R.layout.dialog_traverse_volume_start, null);

                // The pointer buttons in the dialog layout are hidden on this screen.
                traverseTH_layout.findViewById(R.id.btn_pointer_on).setVisibility(View.GONE);
                traverseTH_layout.findViewById(R.id.btn_pointer_off).setVisibility(View.GONE);

                Utilities.set_icon_images(traverseTH_layout);

                final AlertDialog.Builder Traverse_dialog = new AlertDialog.Builder(this);
                txtTraverseTH = (VEditText) traverseTH_layout.findViewById(R.id.txtTraverseTH);
                // Keeps a handle on the dialog's own fire button so that fire_laser can animate it
                // as well.
                ivFireButtonTraverse = (ImageView) traverseTH_layout.findViewById(R.id.btn_rtp_fire);

                Traverse_dialog.setView(traverseTH_layout);

                // The dialog is not cancelable, so it closes only through Cancel or a traverse
                // reading. Cancel clears LaserData.Traverse, drops the fire button reference and
                // returns to base mode.
                Traverse_dialog.setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LaserData.Traverse = false;
                                ivFireButtonTraverse = null;
                                assert_selected_feature(volume_mode.base);
                                // Close the keyboard
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });

                alertTraverseStart = Traverse_dialog.create();
                // Dialog buttons exist only once the dialog is shown, so they are styled in the
                // show listener. The same pattern is used for every dialog here.
                alertTraverseStart.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });

                alertTraverseStart.show();

                // load the prior traverse target height
                txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);
                // From here on, the next accepted reading is treated as the traverse shot.
                volumeMode = volume_mode.traverse;
                break;

            case R.id.btn_rae_pointcheck:

                LayoutInflater factory = LayoutInflater.from(this);
                View point_prompt_layout = factory.inflate(R.layout.dialog_point_number_prompt, null);
                AlertDialog.Builder point_dialog = new AlertDialog.Builder(this);
                point_dialog.setView(point_prompt_layout);

                final TextView caption_label = (TextView) point_prompt_layout.findViewById(R.id.lblShootNewCPcaption);
                final TextView pointnumber_label = (TextView) point_prompt_layout.findViewById(R.id.lblPointNumber);
                final VEditText txtPointNumber  = (VEditText) point_prompt_layout.findViewById(R.id.txtPointNumber);

                // Defaults to the last stored point number, with the cursor at the end of the
                // text.
                txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
                txtPointNumber.setSelection(txtPointNumber.getText().length());

                // force the keyboard to display when the view receives focus
                txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View theView, boolean hasFocus) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                // Cancel returns to base mode and hides the keyboard. Next is an empty placeholder
                // that is replaced after show().
                point_dialog.setCancelable(false)
                        .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                assert_selected_feature(volume_mode.base);
                                // Close the keyboard
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        })
                        .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Button is over-ridden below to prevent the dialog from closing on-click
                            }
                        });


                final AlertDialog alertPointCheck = point_dialog.create();
                alertPointCheck.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                        alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });

                alertPointCheck.show();

                caption_label.setText(getString(R.string.CAP_CHOOSECOMPARISONPOINT));
                pointnumber_label.setText(getString(R.string.CAP_POINT));

                // overide the default onclick method so we can control whether it closes
                alertPointCheck.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An unparsable entry is ignored without a message. A parsable
                                // number that isValidPointNumber rejects gets an error toast.
                                if(!txtPointNumber.isValid()) return;

                                // Kept in iComparePointNumber for use when the checkpoint shot
                                // arrives in recieve_laser_data.
                                iComparePointNumber = txtPointNumber.getValueAsInt();
                                if(Globals.records.isValidPointNumber(iComparePointNumber)) {
                                    alertPointCheck.dismiss();
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    volumeMode = volume_mode.checkpoint;

                                    // Icons are set by hand here rather than through
                                    // feature_select, which would open this dialog again.
                                    Utilities.set_icon_resource(findViewById(R.id.btn_rae_base), "volumetoe");
                                    Utilities.set_icon_resource(findViewById(R.id.btn_rae_projectedbase), "volumeprojectedbase");
                                    Utilities.set_icon_resource(findViewById(R.id.btn_rae_pile), "volumepile");
                                    Utilities.set_icon_resource(findViewById(R.id.btn_rae_traverse), "walking");
                                    Utilities.set_icon_resource(findViewById(R.id.btn_rae_pointcheck), "pointcheckpoint_b");

                                    updatePointPrompt();
                                    rae_refresh_shot_screen();

                                } else
                                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                                            Toast.LENGTH_LONG).show();
                            }
                        });
        }

        // Runs after every button, including traverse and checkpoint before their dialogs finish,
        // so the prompt shows whatever mode is set at this moment.
        updatePointPrompt();
    }

    /**
     * Abandons a reshoot without touching the stored record. A fresh record replaces
     * Globals.record, and volumeMode stays as it was.
     */
    public void cancel_reshoot(View view){
        LaserData.Reshoot = false;
        rae_start_new_record();
    }

    /**
     * Second traverse step. It asks for the instrument height at the new station, then turns the
     * captured shot into a new control point and moves the occupied station to it. Cancel discards
     * the shot and returns to base mode with a fresh record.
     */
    private void rae_traverse_finish(){

        // Create a dialog box and populate it with the instrument height
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        View traverseIH_layout = factory.inflate(R.layout.dialog_rae_traverse_finish, null);
        dialog.setView(traverseIH_layout);

        lblTruPointAZ = (TextView) traverseIH_layout.findViewById(R.id.lblPointZeroed);
        txtTraverseIH = (VEditText) traverseIH_layout.findViewById(R.id.txtTraverseIH);

        txtTraverseIH.setValueAsDouble(LaserData.InstHT);

        dialog.setCancelable(false)
                // If cancelled, make sure the traverse mode setting is set to off,
                // then start a new record in base mode
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LaserData.Traverse = false;
                        ivFireButtonTraverse = null;
                        volumeMode = volume_mode.base;
                        rae_start_new_record();
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Button is over-ridden below to prevent the dialog from closing on-click
                    }
                });

        alertTraverseFinish = dialog.create();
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

        alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An invalid height leaves the dialog open with no message.
                        if (txtTraverseIH.isValid()) {
                            // The new instrument height applies to later shots from the new
                            // station. rae_start_new_record below shows it in the main height
                            // field.
                            LaserData.InstHT = txtTraverseIH.getValueAsDouble();

                            Globals.record.feature.Type = Feature.Mode.Point;

                            // add the control point, allocating its number if it has none yet
                            if (Globals.record.CpNum == 0)
                                Globals.record.CpNum = Globals.cFile.AllocateCP();
                            // CP1 is still the old station at this point, so the new point is
                            // located from it.
                            Globals.record.CP1 = Globals.cFile.CP1;

                            Globals.record.Note = getString(R.string.TXT_TRAVERSE);
                            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
                            Globals.record.Orientation = Record.OrientationType.Fore;

                            // The new station's reference azimuth is the back-bearing to the old
                            // one: the shot azimuth plus the old station's reference azimuth plus
                            // Trig.Get180(), wrapped by Trig.Get360(). If those are 180 and 360, a
                            // shot at 300 from a station with reference 100 gives (300 + 100 +
                            // 180) % 360 = 220.
                            Double refAZ = (Globals.record.Shot1.AZ + Globals.records.CPRecord(Globals.record.CP1).getRefAZ() + Trig.Get180()) % Trig.Get360();

                            // The reference azimuth is set before CalcXYZ, so the coordinates are
                            // computed on the finished record.
                            Globals.record.setRefAZ(refAZ);
                            Globals.record.CalcXYZ();

                            Globals.records.add(Globals.record);
                            // From here on, new shots are referenced to the new control point.
                            Globals.cFile.CP1 = Globals.record.CpNum;

                            // Leaving traverse: the flag and the dialog button reference are
                            // cleared, then base mode is restored before the file is written and
                            // the next record started.
                            LaserData.Traverse = false;
                            ivFireButtonTraverse = null;

                            alertTraverseFinish.dismiss();
                            assert_selected_feature(volume_mode.base);

                            SurveyFile.WriteFile();

                            rae_start_new_record();
                        }
                    }
                });
    }

    /**
     * Pops up the calculation menu: volume setup, closed traverse closure and open traverse
     * closure. It does nothing while a reshoot is pending. The listener reports every click as
     * handled.
     */
    public void show_calc_menu(View view){

        if(LaserData.Reshoot)
            return;

        // The context is wrapped in popupMenuStyle so that the popup takes that style.
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu pollay_calc_menu = new PopupMenu(wrapper, view);
        MenuInflater inflater = pollay_calc_menu.getMenuInflater();
        inflater.inflate(R.menu.menu_calc_volume_shotscreens, pollay_calc_menu.getMenu());

        pollay_calc_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_calc_volume: start_volume(); break;
                    case R.id.mnu_closure_closed_traverse: closure_closed(); break;
                    case R.id.mnu_closure_open_traverse: closure_open(); break;
                }
                return true;
            }
        });
        pollay_calc_menu.show();
    }

    /**
     * Shows the offsets between the comparison point and the check point. Close is replaced after
     * show(). Besides dismissing, it returns to base mode and starts a new record, which ends
     * checkpoint mode.
     */
    private void show_checkpoint_result(int comparePoint, int checkPoint, double dX, double dY, double dZ, double dDist){

        LayoutInflater factory = LayoutInflater.from(this);
        View result_layout = factory.inflate(R.layout.dialog_checkpoint_result, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setView(result_layout);

        dialog.setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Button is over-ridden below
            }
        });

        //Fill in list elements
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_comparison_pt)).setText(Integer.toString(comparePoint));
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_check_pt)).setText(Integer.toString(checkPoint));
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_dx)).setText(Utilities.FormatNum(dX));
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_dy)).setText(Utilities.FormatNum(dY));
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_dz)).setText(Utilities.FormatNum(dZ));
        ((TextView)result_layout.findViewById(R.id.checkpoint_result_distance)).setText(Utilities.FormatNum(dDist));

        final AlertDialog alert = dialog.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                assert_selected_feature(volume_mode.base);
                rae_start_new_record();
            }
        });
    }

    /**
     * Closure check between two control points whose coordinates are both in the survey. The
     * misclosure is the tie point minus the take-off point, and the traverse length comes from
     * TravLength between them. The figures are passed to show_closure_result.
     */
    public void closure_closed() {

        LayoutInflater factory = LayoutInflater.from(this);
        View volume_start_layout = factory.inflate(R.layout.dialog_closure_closed, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setView(volume_start_layout);

        final Spinner lstTakeOffPt = (Spinner) volume_start_layout.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt     = (Spinner) volume_start_layout.findViewById(R.id.spinnerTiePt);

        //Populate the points lists
        String CpList[] = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_point_number_item,
                CpList));

        lstTiePt.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_point_number_item,
                CpList));

        TextView Caption  = (TextView) volume_start_layout.findViewById(R.id.lblPointNumberCaption);
        // The caption adds MaxPointNumber() from the file under the closed-traverse title.
        Caption.setText(getString(R.string.MNU_CLOSEDTRAVERSE) + "\r\n" +
                Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));


        dialog.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No action is taken
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed to prevent a close on click
                    }
                });

        final AlertDialog alert = dialog.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                // With more than one control point, the tie point defaults to the last in the list
                // and the take-off point to the first. With a single entry, both are equal and
                // Next is rejected.
                if (CpList.length > 1)
                    lstTiePt.setSelection(CpList.length - 1);
            }
        });

        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Record takeOff, tiePt;
                double dX, dY, dZ, t_length, t_dist, t_ratio;

                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt     = Integer.parseInt(lstTiePt.getSelectedItem().toString());

                // If the same point is chosen twice, a toast is shown and the dialog stays open.
                if (iTakeOffPt == iTiePt) {

                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                } else {

                    alert.dismiss();
                    takeOff = Globals.records.getRecordByPointNumber(iTakeOffPt);
                    tiePt = Globals.records.getRecordByPointNumber(iTiePt);

                    dX = tiePt.X - takeOff.X;
                    dY = tiePt.Y - takeOff.Y;
                    dZ = tiePt.Z - takeOff.Z;
                    t_length = Globals.records.TravLength(iTakeOffPt, iTiePt);
                    t_dist = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                    // t_dist is the 3D misclosure and t_length the traverse length, so dist_ratio
                    // is the misclosure as a percentage of the length. For a length of 500 and a
                    // misclosure of 0.25: 500 / 0.25 = 2000, 100 / 2000 = 0.05, and rounding to
                    // three decimals keeps 0.05. With a zero misclosure, the double division gives
                    // infinity and dist_ratio becomes 0.0.
                    double dist_ratio = 100.0 / (t_length / t_dist);
                    t_ratio = Math.round(dist_ratio * 1000) / 1000.0;

                    // Argument order matters: the traverse length goes into the distance parameter
                    // and the misclosure into mistie.
                    show_closure_result(getString(R.string.MNU_CLOSEDTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, t_length, t_dist, t_ratio);
                }
            }
        });
    }

    /**
     * Open traverse check: the tie point's computed coordinates are compared with known
     * coordinates typed into X, Y and Z, which start at 0. The take-off point is used only for the
     * traverse length, and the ratio is computed as in closure_closed.
     */
    public void closure_open() {

        LayoutInflater factory = LayoutInflater.from(this);
        View volume_start_layout = factory.inflate(R.layout.dialog_closure_open, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setView(volume_start_layout);

        final Spinner lstTakeOffPt = (Spinner) volume_start_layout.findViewById(R.id.spinnerTakeOffPt);
        final Spinner lstTiePt     = (Spinner) volume_start_layout.findViewById(R.id.spinnerTiePt);

        final VEditText txtX = (VEditText) volume_start_layout.findViewById(R.id.txtX);
        txtX.setValueAsDouble(0.0);

        final VEditText txtY = (VEditText) volume_start_layout.findViewById(R.id.txtY);
        txtY.setValueAsDouble(0.0);

        final VEditText txtZ = (VEditText) volume_start_layout.findViewById(R.id.txtZ);
        txtZ.setValueAsDouble(0.0);

        //Populate the points lists
        String CpList[] = Globals.records.getControlPointList(true);
        lstTakeOffPt.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_point_number_item,
                CpList));

        lstTiePt.setAdapter(new ArrayAdapter<>(this,
                R.layout.spinner_point_number_item,
                CpList));

        TextView Caption  = (TextView) volume_start_layout.findViewById(R.id.lblPointNumberCaption);
        Caption.setText(getString(R.string.MNU_OPENTRAVERSE) + "\r\n" +
                Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));

        dialog.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No action is taken
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed to prevent a close on click
                    }
                });

        final AlertDialog alert = dialog.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                if (CpList.length > 1)
                    lstTiePt.setSelection(CpList.length - 1);
            }
        });

        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Record tiePt;
                double dX, dY, dZ, t_length, t_dist, t_ratio;

                iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
                iTiePt     = Integer.parseInt(lstTiePt.getSelectedItem().toString());

                if(iTakeOffPt == iTiePt){

                    Toast.makeText(getApplicationContext(),getString(R.string.ERR_INVALIDPOINTNUMBER),
                            Toast.LENGTH_LONG).show();
                }
                else{
                    // Any invalid coordinate field leaves the dialog open without a message.
                    if (txtX.isValid() && txtY.isValid() && txtZ.isValid()) {
                        alert.dismiss();
                        tiePt = Globals.records.getRecordByPointNumber(iTiePt);

                        // Computed minus entered, for example a tie X of 1000.12 against a known
                        // 1000.00 gives a dX of 0.12.
                        dX = tiePt.X - txtX.getValueAsDouble();
                        dY = tiePt.Y - txtY.getValueAsDouble();
                        dZ = tiePt.Z - txtZ.getValueAsDouble();
                        t_length = Globals.records.TravLength(iTakeOffPt, iTiePt);
                        t_dist = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2) + Math.pow(dZ, 2));
                        double dist_ratio = 100.0 / (t_length / t_dist);
                        t_ratio = Math.round(dist_ratio * 1000) / 1000.0;

                        show_closure_result(getString(R.string.MNU_OPENTRAVERSE), iTakeOffPt, iTiePt, dX, dY, dZ, t_length, t_dist, t_ratio);
                    }
                }
            }
        });
    }

    /**
     * Opens the volume setup screen only when at least three records exist. With fewer, nothing
     * happens and no message is shown. FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * ActivityVolumeSetup in the task forward and closes the activities above it.
     */
    public void start_volume(){
        Intent i;

        //If there are fewer than 3 points, don't run this function
        if (Globals.records.size() < 3)
            return;

        i = new Intent(this, ActivityVolumeSetup.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Shows a closure result and also builds the same figures as one text, with "~" between lines,
     * stored in a Result. Save appends it to Globals.results and writes the file before closing.
     * Close dismisses without saving.
     */
    private void show_closure_result(String caption, int takeOffPt, int tiePt, double dX, double dY, double dZ,
                                     double distance, double mistie, double ratio){

        LayoutInflater factory = LayoutInflater.from(this);
        View result_layout = factory.inflate(R.layout.dialog_closure_result, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setView(result_layout);

        //Fill in list elements
        ((TextView)result_layout.findViewById(R.id.closure_result_takeoff)).setText(Integer.toString(takeOffPt));
        ((TextView)result_layout.findViewById(R.id.closure_result_tie)).setText(Integer.toString(tiePt));
        ((TextView)result_layout.findViewById(R.id.closure_result_dx)).setText(Utilities.FormatNum(dX));
        ((TextView)result_layout.findViewById(R.id.closure_result_dy)).setText(Utilities.FormatNum(dY));
        ((TextView)result_layout.findViewById(R.id.closure_result_dz)).setText(Utilities.FormatNum(dZ));
        ((TextView)result_layout.findViewById(R.id.closure_result_mistie)).setText(Utilities.FormatNum(mistie));
        ((TextView)result_layout.findViewById(R.id.closure_result_distance)).setText(Utilities.FormatNum(distance));

        TextView closure_ratio = ((TextView)result_layout.findViewById(R.id.closure_result_ratio));
        // ratio2 is the distance divided by the mistie, shown as 1:N next to the three-decimal
        // percentage. A distance of 500 and a mistie of 0.25 give 1:2000 and 0.05 before FormatNum
        // formats them.
        double ratio2 = (distance / mistie);
        closure_ratio.setText("1:" + Utilities.FormatNum(ratio2) + " (" + Utilities.FormatNum(ratio,3) +  ")");

        String message;
        message   = getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(takeOffPt) + "~" +
                getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(tiePt) + "~";

        message += "dX = " + Utilities.FormatNum(dX) + "~" +
                "dY = " + Utilities.FormatNum(dY) + "~" +
                "dZ = " + Utilities.FormatNum(dZ) + "~" +
                getString(R.string.TXT_MISTIE) + " = " + Utilities.FormatNum(mistie) + "~" +
                getString(R.string.TXT_DISTANCE) + " = " + Utilities.FormatNum(distance) + "~" +
                getString(R.string.TXT_CLOSURERATIO) + " = 1:" +
                Utilities.FormatNum(ratio2) + " (" + Utilities.FormatNum(ratio,3) + ")";

        // The Result is built before the dialog so the Save handler can add it as it is.
        Result result = new Result();
        result.Caption = caption;
        result.Value = message;

        dialog.setCancelable(false)
                .setNeutralButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed to prevent a close on click
                    }
                })
                .setPositiveButton(R.string.BTN_CLOSE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed
                    }
                });

        final AlertDialog alert = dialog.create();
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

        // Save adds the result and writes the file, then closes. The listeners are attached after
        // show() because getButton needs the shown dialog.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globals.results.add(result);
                SurveyFile.WriteFile();
                alert.dismiss();
            }
        });

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Opens the save-as screen with request code 0. Like the other tools, it is blocked while a
     * reshoot is pending.
     */
    public void save_report(View v){
        if(LaserData.Reshoot)
            return;

        Intent i = new Intent(this, ActivitySaveAs.class);
        startActivityForResult(i, 0);
    }

    /**
     * Opens the camera screen unless a reshoot is pending.
     */
    public void take_picture(View v){
        if(LaserData.Reshoot)
            return;

        startActivity(new Intent(this, DialogCamera.class));
    }

    /**
     * Asks for a point number to delete, defaulting to the last stored point. Next rejects numbers
     * that isValidPointNumber refuses and any number below 2. Both tests always run because "|"
     * does not short-circuit. A valid number goes on to finish_point_delete for confirmation.
     */
    public void delete_point(View v){
        if(LaserData.Reshoot)
            return;

        LayoutInflater factory = LayoutInflater.from(this);
        View delete_point_layout = factory.inflate(R.layout.dialog_point_number_prompt, null);
        AlertDialog.Builder point_dialog = new AlertDialog.Builder(this);
        point_dialog.setView(delete_point_layout);

        final TextView caption_label = (TextView) delete_point_layout.findViewById(R.id.lblShootNewCPcaption);
        final TextView pointnumber_label = (TextView) delete_point_layout.findViewById(R.id.lblPointNumber);
        final VEditText txtPointNumber  = (VEditText) delete_point_layout.findViewById(R.id.txtPointNumber);

        txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
        txtPointNumber.setSelection(txtPointNumber.getText().length());

        // force the keyboard to display when the view receives focus
        txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View theView, boolean hasFocus) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        point_dialog.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the keyboard
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .setPositiveButton(R.string.BTN_NEXT, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed to prevent a close on click
                    }
                });


        final AlertDialog alert = point_dialog.create();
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

        caption_label.setText(getString(R.string.CAP_DELETEPOINT));
        pointnumber_label.setText(getString(R.string.CAP_POINT));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is kept in doomedPointNumber, which finish_point_delete
                        // reads.
                        doomedPointNumber = txtPointNumber.getValueAsInt();
                        if(!Globals.records.isValidPointNumber(doomedPointNumber) | doomedPointNumber < 2){
                            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            alert.dismiss();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                                    toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                            finish_point_delete();
                        }
                    }
                });
    }

    /**
     * Confirms and carries out a deletion. It loads the chosen record into Globals.record and its
     * index into Globals.PDRecIdx, which SurveyFile.rae_delete_point_by_pdrecidx then uses. Those
     * globals must not change between here and the OK tap.
     */
    private void finish_point_delete(){
        String message;

        Globals.record = Globals.records.getRecordByPointNumber(doomedPointNumber);
        Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);

        // A control point whose PDRecIdx differs from the record count gets the control-point
        // warning. Any other point gets the plain "delete point N?" prompt.
        if (Globals.record.CpNum != 0 && Globals.PDRecIdx != Globals.records.size())
            // Delete Control Point
            message = getString(R.string.QRY_DELETECONTROLPOINT);
        else
            message = getString(R.string.QRY_DELETEPOINT) + " "
                    + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);

        LayoutInflater factory = LayoutInflater.from(this);
        View confirm_delete_point_layout = factory.inflate(R.layout.dialog_confirm_yes_no, null);
        Utilities.set_icon_images(confirm_delete_point_layout);

        AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(this);
        confirm_dialog.setView(confirm_delete_point_layout);
        TextView prompt = (TextView) confirm_delete_point_layout.findViewById(R.id.txtConfirmPrompt);

        confirm_dialog.setCancelable(false)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the keyboard
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        // No action is taken
                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Blank - this is set after the dialog is displayed to prevent a close on click
                    }
                });

        final AlertDialog alert = confirm_dialog.create();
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

        prompt.setText(message);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                // Deletes by the stored index, calls HashSupport.HashRefresh(), then starts a new
                // record, since Globals.record still holds the deleted point.
                SurveyFile.rae_delete_point_by_pdrecidx();
                HashSupport.HashRefresh();
                rae_start_new_record();
            }
        });
    }

    /**
     * Puts the last stored record back under the laser. Globals.record and Globals.PDRecIdx point
     * at it and LaserData.Reshoot is set, so the next reading overwrites its shot instead of
     * adding a point.
     */
    public void reshoot_last_shot(View v) {
        if (LaserData.Reshoot)
            return;

        //Don't allow reshoot of protected points
        if ( (Globals.cFile.Resection && Globals.records.size() < 4) || Globals.records.LastRecord().ReadOnly) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Globals.PDRecIdx = Globals.records.size() - 1;
        Globals.record = Globals.records.get(Globals.PDRecIdx);

        // The mode is restored by comparing the record's note with the same strings
        // recieve_laser_data stores. A checkpoint note reopens the comparison point dialog. A note
        // that matches none, such as a traverse point, leaves the mode as it is.
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_BASE)))
            assert_selected_feature(volume_mode.base);

        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PROJECTEDBASE)))
            assert_selected_feature(volume_mode.projected_base);

        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PILE)))
            assert_selected_feature(volume_mode.pile);

        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_CHECKPOINT)))
            assert_selected_feature(volume_mode.checkpoint);

        // Set after the mode is restored. feature_select built the prompt with Reshoot still
        // false, so rae_refresh_shot_screen below rebuilds it in reshoot form and shows the cancel
        // button.
        LaserData.Reshoot = true;

        rae_refresh_shot_screen();
    }

    public void zoom_in(View v){
        Globals.zmap.zoomIn();
    }

    public void zoom_out(View v){
        Globals.zmap.zoomOut();
    }

    public void zoom_all(View v){
        // reset the scale factor to 1 and force a redraw
        Globals.zmap.scaleFactor =  1;
        Globals.zmap.invalidate();
    }

    /**
     * Inflates the shot screen action bar menu, then Utilities.set_menu_icons applies icons to the
     * inflated items.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    /**
     * Runs after each invalidateOptionsMenu call and sets the laser status icon to the name
     * LaserData reports. It is skipped if the menu has no such item.
     */
    public boolean onPrepareOptionsMenu(Menu menu){

        MenuItem laser_status = menu.findItem(R.id.action_laser_status);

        if(laser_status != null){
            Utilities.set_menuitem_resource(laser_status, LaserData.getLaserStatusIconName());
        }

        return true;
    }

    /**
     * The shared helper handles every item first, and the return value comes from the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        ActionBarOptionsHelper.handleOnItemSelected(this,
                getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * The five shooting modes. Each has a button in feature_select and a prompt in
     * updatePointPrompt, and every mode except traverse has a note in recieve_laser_data.
     */
    private enum volume_mode{
        base,
        projected_base,
        pile,
        traverse,
        checkpoint
    }

    /**
     * Comparison point chosen in the checkpoint dialog. It is read when a checkpoint shot or a
     * checkpoint reshoot is saved.
     */
    private int iComparePointNumber;

}
