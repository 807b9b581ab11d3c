/*
 * Rewrites the instrument height, the target height or both on every existing point in an
 * inclusive range of point numbers, after a yes/no confirmation. onCreate fills the height fields
 * from LaserData. btn_submit_click checks the range and the checked fields and builds the
 * confirmation. The confirmation's OK listener writes each chosen height into the records' Shot1,
 * recalculates all records, refreshes the feature hash and saves the survey file.
 * getSupportParentActivityIntent picks one destination for up, cancel and a finished submit, from
 * the survey method and from whether the dialog was opened while editing a point.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Changes the instrument and target heights of a range of points in a volume survey. Volume shots
 * are radial, so both heights live on Shot1; there is no origin height and no feature creation.
 */
public class Dialog_Edit_Pt_Series_Volume extends AppCompatActivity {

    /**
     * Instrument height entry, pre-filled from LaserData.InstHT; its value is read only when chkIH
     * is checked.
     */
    VEditText               txtIH;
    /**
     * The inclusive range is kept in fields because the confirmation's OK listener runs after
     * btn_submit_click has returned, and it reads the range from here.
     */
    private int             iStartIndex, iEndIndex;
    private VEditText       txtStartPt, txtEndPt, txtTH;
    /**
     * Each checkbox decides two things: whether its height field must be valid, and whether that
     * height is written to the records.
     */
    private CheckBox        chkIH, chkTH;
    /**
     * Set from the launching intent. When true, getSupportParentActivityIntent may send the user
     * back to the point detail screen instead of the survey screen.
     */
    private Boolean         bEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing EditingPoint extra reads as false.
        bEditing = getIntent().getBooleanExtra("EditingPoint", false);

        setContentView(R.layout.dialog_edit_pt_series_volume);		// load the layout

        Utilities.set_icon_images(findViewById(R.id.dialog_edit_pt_series_volume));	// load the images

        // text box controls
        txtStartPt = findViewById(R.id.edit_ps_start);
        txtEndPt   = findViewById(R.id.edit_ps_end);

        // initialize the instrument height
        chkIH = findViewById(R.id.chkIH);
        txtIH = findViewById(R.id.edit_ps_instht);
        // The fields start from the current laser heights, so a submit with unchanged values
        // writes those heights.
        txtIH.setValueAsDouble(LaserData.InstHT);

        // initialize the target height
        chkTH = findViewById(R.id.chkTH);
        txtTH = findViewById(R.id.edit_ps_targetht);
        txtTH.setValueAsDouble(LaserData.TargetHT);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

    } // end onCreate.

    @Override
    public Intent getSupportParentActivityIntent() {

        // ActivityMain is the fallback when the survey method matches none of the cases below.
        Intent intent = new Intent(this, ActivityMain.class);

        // Reads the open survey file, so Globals.cFile must be set whenever this dialog navigates
        // away.
        switch (Globals.cFile.SurveyMethod) {

            case stVolumeAE:
                intent = new Intent(this, RAE_volume.class);
                break;

            case stVolumeAZ:
                intent = new Intent(this, RAZ_volume.class);
                break;

            case stVolumeTP:
                intent = new Intent(this, RTP_volume.class);
                break;

        }

        // Opened from a point detail page, the dialog goes back there and shows the same record.
        if (bEditing) {
            // With any other return destination, or with bEditing false, the volume screen chosen
            // above is kept.
            switch (Globals.EditReturnDestination) {
                case cPointDetailDescription:
                case cPointDetailXYZ:
                case cPointDetailRaw:
                    intent = new Intent(this, DialogPointDetail.class);
                    // The record index travels as the PDRecIdx extra, taken from the shared
                    // Globals.PDRecIdx.
                    intent.putExtra("PDRecIdx", Globals.PDRecIdx);
                    break;
                default:
                    break;
            }
        }

        return intent;

    } // end getSupportParentActivityIntent.

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:

            // Up navigation goes to the survey method's volume screen (or the point detail it was
            // opened from) rather than the default parent, and adds no flags.
            startActivity(getSupportParentActivityIntent());
            return true;
        }

        // Items other than home are passed to the shared action bar handler first, then to the
        // default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected.


    public void btn_cancel_click(View v) {

        // Uses the same parent choice as up navigation, so cancel returns to the volume screen or
        // the point detail page without touching any record.
        Intent i = getSupportParentActivityIntent();
        // CLEAR_TOP returns to the existing screen if it is on the back stack, rather than
        // stacking a new copy on top of this dialog.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void btn_submit_click(View v)
    {

        if(!txtStartPt.isValid()) return;	// start point index must be properly formatted
        if(!txtEndPt.isValid()) return;		// end point index must be properly formatted

        // read in the checkbox values
        final Boolean bIH  = chkIH.isChecked();
        final Boolean bTH  = chkTH.isChecked();

        // Because & does not short-circuit, isValid runs on each height field even when its box is
        // unchecked. Only a checked box lets a failed check stop the submit.
        if (bIH & !txtIH.isValid()) return;				// instrument height must be in proper format

        if (bTH & !txtTH.isValid()) return;		// target height must be in proper format


        // Example: start 3 and end 7 select points 3, 4, 5, 6 and 7.
        iStartIndex = txtStartPt.getValueAsInt();
        iEndIndex   = txtEndPt.getValueAsInt();


        // An equal start and end is accepted here and updates a single point.
        if(iStartIndex > iEndIndex) {

            // An inverted range, such as 7 to 3, shows the invalid-number toast and opens no
            // confirmation.
            Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDNUMBER, Toast.LENGTH_LONG).show();

            return;

        } // end if(iStartIndex > iEndIndex)

        // confirm the change
        String confirmCaption = getString(R.string.QRY_CONFIRMCHANGETO) + " ";

        // Only checked heights are named; with both checked the caption reads the IH text, a
        // comma-space, then the TH text. With neither checked the caption names no height, and OK
        // writes none but still recalculates and saves.
        if (bIH) {
            confirmCaption +=  getString(R.string.TXT_IH);
            if (bTH) confirmCaption += getString(R.string.TXT_COMMASPACE);
        }

        if (bTH)
            confirmCaption += getString(R.string.dlg_th);

        // The caption ends with the inclusive point range, for example "for points 3 to 7?".
        confirmCaption += " " + getString(R.string.QRY_FORPOINTS) + " " + Integer.toString(iStartIndex) + " " +
                getString(R.string.TXT_TO) + " " + Integer.toString(iEndIndex) + getString(R.string.QRY_QUESTIONMARK);


        LayoutInflater inflater = LayoutInflater.from(Dialog_Edit_Pt_Series_Volume.this);
        // The prompt layout is inflated with no parent because the AlertDialog supplies its own
        // container.
        final View promptView = inflater.inflate(R.layout.dialog_confirm_yes_no, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Dialog_Edit_Pt_Series_Volume.this);
        builder.setView(promptView);

        TextView   confirmMessage = promptView.findViewById(R.id.txtConfirmPrompt);
        final AlertDialog alert;

        // Cancel, back or a tap outside only closes the confirmation; no record changes and the
        // activity stays open.
        builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }

        }).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

            // This empty handler only makes the OK button appear. The listener attached after
            // show() does the work.
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        alert = builder.create();

        // Styling waits for onShow because the dialog's buttons exist only once it is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog)  {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
            }
        }); // end alert.setOnShowListener(new DialogInterface.OnShowListener() {

        // show() must run before getButton below, which otherwise has no button to return.
        alert.show();

        confirmMessage.setText(confirmCaption);

        Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        // A listener set directly on the button replaces the builder's dismiss-on-click behaviour,
        // so this handler closes the dialog itself.
        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The confirmation is dismissed before the records are changed and the activity is
                // left.
                alert.dismiss();

                // Unchecked heights keep 0.0, but they are never written, because each assignment
                // below is guarded by its checkbox.
                Double dIH =0.0, dTH = 0.0;         // instrument and target heights

                // read in the heights
                if(bIH)             dIH  = txtIH.getValueAsDouble();
                if(bTH)             dTH  = txtTH.getValueAsDouble();

                // Equal bounds visit one point. The loop runs against the iEndIndex read at
                // submit.
                for(int i=iStartIndex;i<=iEndIndex;++i)	{

                    // Point numbers in the range that do not exist in the file are skipped, so a
                    // range can span gaps.
                    if(Globals.cFile.isValidPointNumber(i))	{

                        // Only the heights change here; the coordinates follow from the
                        // Recalculate after the loop.
                        Record r = Globals.records.getRecordByPointNumber(i);

                        // A record with point number 1 is never changed by this loop.
                        if(r.PointNumber > 1) {

                            // reassign the instrument and target heights for each point
                            if(bIH)
                                r.Shot1.InstHt = dIH;

                            if(bTH)
                                r.Shot1.TargetHt = dTH;

                        } // end if(r.PointNumber > 1)

                    }

                } // end for(i=iStartIndex;i<=iEndIndex;i++)

                // recalculate all data
                Globals.records.Recalculate();
                // HashRefresh runs after Recalculate so it sees the records with their updated
                // heights.
                HashSupport.HashRefresh();

                // A failed write is only reported. The in-memory changes stay and navigation still
                // happens.
                if(!SurveyFile.WriteFile())
                    Toast.makeText(getApplicationContext(), R.string.ERR_SDCARDWRITEERROR, Toast.LENGTH_LONG).show();

                // return to the parent screen
                Intent i = getSupportParentActivityIntent();
                // As with cancel, this goes back to the parent screen, clearing the activities
                // above it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            } // end onClick
        });

    } // end btn_submit_click

} // end class Dialog_Edit_Pt_Series_Volume
