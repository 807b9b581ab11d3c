/*
 * Lets the user apply new instrument, origin or control-point, and target heights to an inclusive
 * range of point numbers in the current survey file, and optionally mark that range as one line,
 * curve or area feature. The three create buttons check the range and open a name prompt;
 * accepting a valid name stores the name and type in newFeature and sets bCreatingFeature. Submit
 * checks the ticked height fields and the range, then shows a confirmation sentence built from the
 * ticked boxes. On OK it writes the heights, and any pending feature, into each record in the
 * range. It then recalculates, refreshes hashes, saves the file and returns to the shot screen
 * that matches the survey method.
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
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class Dialog_Edit_Pt_Series extends AppCompatActivity {

    /**
     * Instrument height entry, prefilled from LaserData.InstHT; it is read and checked only when
     * chkIH is ticked.
     */
    VEditText               txtIH;
    /**
     * Inclusive start and end point numbers, written by isPointRangeValid and btn_submit_click and
     * read by the name prompt caption and the confirmation handler.
     */
    private int             iStartIndex, iEndIndex;
    private VEditText       txtStartPt, txtEndPt, txtOTH, txtTH;
    /**
     * Each box decides whether its height field is checked and applied; an unticked height is
     * never written to any record.
     */
    private CheckBox        chkIH, chkOTH, chkTH;

    /**
     * Feature template: a create button sets its Type and the name prompt sets its Name, and both
     * are copied into every changed record while bCreatingFeature is true.
     */
    private Feature newFeature;
    private TextView        lblNewFeatureConfirmationCaption;
    /**
     * Becomes true only after the name prompt is accepted with a valid name, and nothing in this
     * class sets it back to false.
     */
    private Boolean bCreatingFeature;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit_pt_series);		// load the layout

        Utilities.set_icon_images(findViewById(R.id.dialog_edit_pt_series));	// load the images

        // text box controls
        txtStartPt = findViewById(R.id.edit_ps_start);
        txtEndPt   = findViewById(R.id.edit_ps_end);
        lblNewFeatureConfirmationCaption = findViewById(R.id.lblNewFeatureConfirmation);

        // initialize the instrument height
        chkIH = findViewById(R.id.chkIH);
        txtIH = findViewById(R.id.edit_ps_instht);
        txtIH.setValueAsDouble(LaserData.InstHT);

        // initialize origin or target height
        chkOTH = findViewById(R.id.chkOTH);
        txtOTH = findViewById(R.id.edit_origin_targetht);
        txtOTH.setValueAsDouble(LaserData.RefHeight);

        // initialize the target height
        chkTH = findViewById(R.id.chkTH);
        txtTH = findViewById(R.id.edit_ps_targetht);
        txtTH.setValueAsDouble(LaserData.TargetHT);

        // create new feature variable
        bCreatingFeature = false;
        // Holds the feature settings for this screen until submit copies them into records.
        newFeature = new Feature();

        // assign labels based on survey type
        switch (Globals.cFile.SurveyMethod)
        {

            case stBaseline:
                ((TextView) findViewById(R.id.edit_ps_origin_prompt)).setText(R.string.CAP_ORIGINHT);
                ((TextView) findViewById(R.id.edit_ps_th_prompt)).setText(R.string.CAP_FEATUREHT);
                break;
            case stRadialAE:
            case stRadialAZ:
            case stRadialTP:
                // Radial methods have one shot per record and no origin height, so the row is
                // hidden; btn_submit_click also ignores chkOTH for these methods.
                findViewById(R.id.dialog_edit_ps_origin_row).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.edit_ps_th_prompt)).setText(R.string.CAP_TARGETHT);
                break;
            case stRangeRange:
                ((TextView) findViewById(R.id.edit_ps_origin_prompt)).setText(R.string.CAP_CP1TH);
                ((TextView) findViewById(R.id.edit_ps_th_prompt)).setText(R.string.CAP_CP2TH);
                break;

        } // end switch (Globals.cFile.SurveyMethod).

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

    } // end onCreate.

    /**
     * Chooses the shot screen for the file's survey method, or ActivityMain for any method not
     * listed; up, cancel and a confirmed submit all navigate through this.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        Intent intent = new Intent(this, ActivityMain.class);

        switch (Globals.cFile.SurveyMethod) {

            case stBaseline:
                intent = new Intent(this, BL_shotscreen.class);
                break;

            case stRadialAE:
                intent = new Intent(this, RAE_shotscreen.class);
                break;

            case stRadialAZ:
                intent = new Intent(this, RAZ_shotscreen.class);
                break;

            case stRadialTP:
                intent = new Intent(this, RTP_shotscreen.class);
                break;

            case stRangeRange:
                intent = new Intent(this, RR_shotscreen.class);
                break;

        }

        return intent;

    } // end getSupportParentActivityIntent.

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
        case android.R.id.home:

            // Starts the parent explicitly and returns true, so the options helper and the
            // superclass never see the home item.
            startActivity(getSupportParentActivityIntent());
            return true;
        }

        // Every other menu item goes to the shared helper first, then to the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected.


    /**
     * Leaves every record unchanged. FLAG_ACTIVITY_CLEAR_TOP brings an existing shot screen in the
     * task to the front and closes the activities above it, including this one.
     */
    public void btn_cancel_click(View v) {

        Intent i = getSupportParentActivityIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void createLineFeature(View v)
    {

        // On a bad range newFeature keeps its old type and no prompt appears.
        if(!isPointRangeValid()) return;
        newFeature.Type = Feature.Mode.Line;
        promptFeatureName();

    }

    public void createCurveFeature(View v)
    {
        if(!isPointRangeValid()) return;
        newFeature.Type = Feature.Mode.Curve;
        promptFeatureName();
    }

    public void createAreaFeature(View v)
    {
        if(!isPointRangeValid()) return;
        newFeature.Type = Feature.Mode.Area;
        promptFeatureName();
    }

    /**
     * Needs both fields valid and start strictly below end, so at least two point numbers. Numbers
     * that are not valid point numbers are skipped. Every remaining record must still be a plain
     * Point. It also stores the parsed range in iStartIndex and iEndIndex as a side effect.
     */
    private Boolean isPointRangeValid()
    {
        if(!txtStartPt.isValid())   return false;
        if(!txtEndPt.isValid())     return false;

        iStartIndex = txtStartPt.getValueAsInt();
        iEndIndex = txtEndPt.getValueAsInt();

        // prevent backwards ranges
        if(iStartIndex >= iEndIndex) return false;

        // check if other point numbers have features
        Record r;
        // Example: for 3 to 7, if point 5's record already has type Line, a toast is shown and the
        // range is rejected.
        for(int i=iStartIndex;i<=iEndIndex;++i)
        {
            if(Globals.cFile.isValidPointNumber(i)) {
                r = Globals.records.getRecordByPointNumber(i);
                if (r.feature.Type != Feature.Mode.Point) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTUSEDINANOTHERFEATURE), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a caption from the type-specific prefix, the start number, the "to" text and the end
     * number (for example prefix 3 to 7), then opens a dialog asking for the feature name.
     */
    private void promptFeatureName()
    {
        String promptCaption = "";

        switch(newFeature.Type)
        {
            case Area:
                promptCaption = getString(R.string.CAP_CREATEAREAFEATURECAPTION) + " " + Integer.toString(iStartIndex) + " " + getString(R.string.TXT_TO) + " " + Integer.toString(iEndIndex);
                break;
            case Curve:
                promptCaption = getString(R.string.CAP_CREATECURVEFEATURECAPTION) + " " + Integer.toString(iStartIndex) + " " + getString(R.string.TXT_TO) + " " + Integer.toString(iEndIndex);
                break;
            case Line:
                promptCaption = getString(R.string.CAP_CREATELINEFEATURECAPTION) + " " + Integer.toString(iStartIndex) + " " + getString(R.string.TXT_TO) + " " + Integer.toString(iEndIndex);
                break;
        }

        LayoutInflater inflater = LayoutInflater.from(Dialog_Edit_Pt_Series.this);
        final View promptView = inflater.inflate(R.layout.dialog_name_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Dialog_Edit_Pt_Series.this);
        builder.setView(promptView);

        TextView   lblCaption          = promptView.findViewById(R.id.lblDialogCaption);
        TextView   lblName             = promptView.findViewById(R.id.lblName);
        final VEditText   txtNewFeatureName = promptView.findViewById(R.id.txtName);

        final AlertDialog alert;

        // The builder listeners are empty placeholders; the positive button gets its real handler
        // after show().
        builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            } // end onClick(DialogInterface dialog, int id)

        }).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });


        alert = builder.create();

        // Button styling can only be applied once the dialog is shown and its buttons exist.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
            }
        }); // end alert.setOnShowListener(new DialogInterface.OnShowListener() {

        alert.show();

        lblCaption.setText(promptCaption);
        lblName.setText(R.string.CAP_FEATURENAME);

        // Replacing the positive button's click listener after show() stops the dialog from
        // closing by itself, so an invalid name leaves it open.
        Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An invalid name leaves the dialog open and the pending feature state unchanged.
                if(!txtNewFeatureName.isValid()) return;

                newFeature.Name     = txtNewFeatureName.getText().toString();

                // From now on, submit re-runs the range check and copies this name and type into
                // the records; the label shows the user the pending name.
                bCreatingFeature = true;
                lblNewFeatureConfirmationCaption.setText(getString(R.string.TXT_NEWFEATURENAMEWILLBE) + " " + newFeature.Name);
                lblNewFeatureConfirmationCaption.setVisibility(View.VISIBLE);

                alert.dismiss();
            }
        });

    } // end promptFeatureName

    /**
     * Checks the inputs, confirms with the user, and then applies the ticked heights to every
     * valid point in the range. Nothing is written until OK is pressed in the confirmation dialog.
     */
    public void btn_submit_click(View v)
    {

        if(!txtStartPt.isValid()) return;	// start point index must be properly formatted
        if(!txtEndPt.isValid()) return;		// end point index must be properly formatted

        // read in the checkbox values
        Boolean bIH  = chkIH.isChecked();
        // bOTH can only be true for baseline (origin height) and range-range (CP1 height) files;
        // radial methods hide that row.
        Boolean bOTH = (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline || Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange)  & chkOTH.isChecked();
        Boolean bTH  = chkTH.isChecked();

        // Each height field must be well formed only when its box is ticked.
        if (bIH & !txtIH.isValid()) return;				// instrument height must be in proper format

        // origin or target height must be in proper format
        if (bOTH & !txtOTH.isValid()) return;

        if (bTH & !txtTH.isValid()) return;		// target height must be in proper format


        // Read again because the range fields may have changed since a create button was pressed.
        iStartIndex = txtStartPt.getValueAsInt();
        iEndIndex   = txtEndPt.getValueAsInt();

        // With a feature pending, the full check runs again, rejecting equal endpoints and points
        // already in a feature. Without one, only the reversed-range check below applies.
        if (bCreatingFeature && !isPointRangeValid()) return;

        // Example: 8 to 3 gives the invalid-number toast, while 4 to 4 passes when no feature is
        // pending.
        if(iStartIndex > iEndIndex) {

            Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDNUMBER, Toast.LENGTH_LONG).show();

            return;

        } // end if(iStartIndex > iEndIndex)

        // confirm the change
        String confirmCaption = getString(R.string.QRY_CONFIRMCHANGETO) + " ";

        // Example: on a baseline file with IH and target ticked, the text becomes the query, then
        // IH, a comma separator and the feature text, then the points 3 to 7 and a question mark.
        // The comma appears because bTH is true.
        if (bIH) {
            confirmCaption +=  getString(R.string.TXT_IH);
            if (bTH | bOTH) confirmCaption += getString(R.string.TXT_COMMASPACE);
        }

        if (bOTH) {

            confirmCaption += (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline ? getString(R.string.TXT_ORIGIN) : getString(R.string.TXT_CP1));

        }

        // The second height is named whenever it is checked, after a separator if the origin or control point text precedes it.
        if (bTH) {
            if (bOTH) confirmCaption += getString(R.string.TXT_COMMASPACE);
            // Radial files fall through to the target height caption, since bOTH is always false
            // for them.
            confirmCaption += (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline ? getString(R.string.TXT_FEATURE) : (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange ? getString(R.string.TXT_CP2) : getString(R.string.CAP_TARGETHT)));
        }

        confirmCaption += " " + getString(R.string.QRY_FORPOINTS) + " " + Integer.toString(iStartIndex) + " " +
                getString(R.string.TXT_TO) + " " + Integer.toString(iEndIndex) + getString(R.string.QRY_QUESTIONMARK);


        LayoutInflater inflater = LayoutInflater.from(Dialog_Edit_Pt_Series.this);
        final View promptView = inflater.inflate(R.layout.dialog_confirm_yes_no, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Dialog_Edit_Pt_Series.this);
        builder.setView(promptView);

        TextView   confirmMessage = promptView.findViewById(R.id.txtConfirmPrompt);
        final AlertDialog alert;

        builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }

        }).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });


        alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog)  {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
            }
        }); // end alert.setOnShowListener(new DialogInterface.OnShowListener() {

        alert.show();

        confirmMessage.setText(confirmCaption);

        // As with the name prompt, the OK button's listener is replaced after show() so its
        // handler runs in place of the placeholder.
        Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog closes first, whatever happens below.
                alert.dismiss();

                // Heights whose box is unticked stay at 0.0, but the switch below never writes
                // them.
                Double dIH =0.0, dOTH =0.0, dTH = 0.0;         // instrument, origin and target heights

                // read in the heights
                if(bIH)             dIH  = txtIH.getValueAsDouble();
                if(bOTH)            dOTH = txtOTH.getValueAsDouble();
                if(bTH)             dTH  = txtTH.getValueAsDouble();

                // Feature point indexes start at 1 and rise only for records actually changed.
                // Example: for 1 to 4 with all points valid, point 1 is skipped and points 2, 3
                // and 4 get FPIndex 1, 2 and 3.
                int featureIndex = 1;
                for(int i=iStartIndex;i<=iEndIndex;++i)	{

                    if(Globals.cFile.isValidPointNumber(i))	{

                        Record r = Globals.records.getRecordByPointNumber(i);

                        // A record whose point number is 1 is never changed, neither its heights
                        // nor its feature.
                        if(r.PointNumber > 1) {

                            // reassign the instrument heights (and origin and target heights) for each point
                            switch (Globals.cFile.SurveyMethod) {
                                // Baseline: the instrument height goes to both shots, the origin
                                // height to shot 1's target and the feature height to shot 2's
                                // target.
                                case stBaseline:
                                    if(bIH)
                                    {
                                        r.Shot1.InstHt = dIH;
                                        r.Shot2.InstHt = dIH;

                                    }

                                    if(bOTH)
                                        r.Shot1.TargetHt = dOTH;

                                    if(bTH)
                                        r.Shot2.TargetHt = dTH;

                                    break;

                                // Radial records have one shot, so only shot 1's instrument and
                                // target heights are set.
                                case stRadialAE:
                                case stRadialAZ:
                                case stRadialTP:

                                    if(bIH)
                                        r.Shot1.InstHt = dIH;

                                    if(bTH)
                                        r.Shot1.TargetHt = dTH;

                                    break;
                                // Range-range uses the same layout as baseline: CP1 height goes to
                                // shot 1's target and CP2 height to shot 2's target.
                                case stRangeRange:

                                    if(bIH)
                                    {
                                        r.Shot1.InstHt = dIH;
                                        r.Shot2.InstHt = dIH;
                                    }

                                    if(bOTH)
                                        r.Shot1.TargetHt = dOTH;

                                    if(bTH)
                                        r.Shot2.TargetHt = dTH;

                                    break;
                            } // end switch(Globals.cFile.SurveyMethod)

                            // create feature updates
                            if(bCreatingFeature)
                            {
                                // Each changed record takes the pending feature's name and type
                                // and its position within the feature.
                                r.feature.FPIndex   = featureIndex;
                                r.feature.Name      = newFeature.Name;
                                r.feature.Type      = newFeature.Type;

                                featureIndex++;
                            }

                        } // end if(r.PointNumber > 1)

                    }

                } // end for(i=iStartIndex;i<=iEndIndex;i++)

                // recalculate all data
                Globals.records.Recalculate();
                // Derived values are recalculated from the edited heights before the hashes are
                // refreshed and the file is saved.
                HashSupport.HashRefresh();

                // A failed write only shows a toast; the in-memory changes stay and navigation
                // still goes ahead.
                if(!SurveyFile.WriteFile())
                    Toast.makeText(getApplicationContext(), R.string.ERR_SDCARDWRITEERROR, Toast.LENGTH_LONG).show();

                // return to the parent shot screen
                Intent i = getSupportParentActivityIntent();
                // Clears this screen off the stack so the shot screen shows the recalculated data.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            } // end onClick
        });

    } // end btn_submit_click

} // end class Dialog_Edit_Pt_Series
