/*
 * Lets the user edit survey heights, note and plot options and the report email, then saves them
 * and navigates back. onCreate binds the controls and adds keyboard listeners: focus changes on
 * the height fields toggle the soft keyboard, and touches on labels or the layout hide it.
 * onResume loads the controls from LaserData and Globals and marks a modal dialog as active.
 * save_settings validates the fields and writes them back to LaserData, Globals and, when a survey
 * file is open, that file. It then clears the modal flag and starts the intent from
 * getSupportParentActivityIntent.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogMapSmartSettings extends AppCompatActivity
{
    /**
     * The labels are kept only so that touching them hides the keyboard; the edit fields and check
     * boxes are read in onResume and written back in save_settings.
     */
    private TextView lblInstrumentHt, lblReferenceHt, lblTargetHt, lblProjectNote;
    private VEditText txtInstrumentHt, txtReferenceHt, txtTargetHt, txtReportEmail, txtProjectNote;
    private CheckBox chkPlotLabels, chkReminders, chkPlotNotes, chkStoreNotes, chkRecallLastNote, chkBeep;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_mapsmart_settings);
		Utilities.set_icon_images(findViewById(R.id.settingsLayout));
		// The Up arrow enabled here is routed through getSupportParentActivityIntent below; the
		// null check covers themes that provide no action bar.
		ActionBar ab=getSupportActionBar(); if(ab!=null) {ab.setDisplayHomeAsUpEnabled(true);	}

        //Link Visual Controls
        lblInstrumentHt = (TextView)findViewById(R.id.lblSettingsInstHt); lblReferenceHt=(TextView)findViewById(R.id.lblSettingsReferenceHt); lblTargetHt=(TextView)findViewById(R.id.lblSettingsTargetHt);lblProjectNote=(TextView)findViewById(R.id.lblSettingsProjectNote);
        txtInstrumentHt=(VEditText)findViewById(R.id.txtSettingsInstHt);txtReferenceHt=(VEditText)findViewById(R.id.txtSettingsReferenceHt); txtTargetHt=(VEditText)findViewById(R.id.txtSettingsTargetHt); txtProjectNote=(VEditText)findViewById(R.id.txtSettingsProjectNote); txtReportEmail=(VEditText)findViewById(R.id.txtSettingsReportEmail);
        chkPlotLabels=(CheckBox)findViewById(R.id.chkSettingsPlotLabels); chkPlotNotes=(CheckBox)findViewById(R.id.chkSettingsPlotNotes);
        chkReminders=(CheckBox)findViewById(R.id.chkSettingsReminders); chkStoreNotes=(CheckBox)findViewById(R.id.chkSettingsStoreNotes); chkRecallLastNote=(CheckBox)findViewById(R.id.chkSettingsRecallLastNote);chkBeep=(CheckBox)findViewById(R.id.chkSettingsBeep);

        //Set Default Click behaviour
        txtInstrumentHt.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); }});
        onTapOutsideBehaviour(txtInstrumentHt);
        txtReferenceHt.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }});
        onTapOutsideBehaviour(txtReferenceHt);
        txtTargetHt.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);}});
        // Touching any label or the outer layout hides the keyboard, so tapping outside a field
        // dismisses it; onTapOutsideBehaviour attaches nothing to VEditText views.
        onTapOutsideBehaviour(lblInstrumentHt);onTapOutsideBehaviour(lblReferenceHt);onTapOutsideBehaviour(lblTargetHt);
        onTapOutsideBehaviour(lblProjectNote); onTapOutsideBehaviour(txtReportEmail);
        LinearLayout ll=(LinearLayout) findViewById(R.id.settingsLayout); onTapOutsideBehaviour(ll);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Values are reloaded on every resume, so the stored globals replace any unsaved edits
        // when the screen comes back to the foreground.
        txtInstrumentHt.setValueAsDouble(LaserData.InstHT);
        // Places the cursor after the existing instrument height text.
        txtInstrumentHt.setSelection(txtInstrumentHt.getText().length());
        txtReferenceHt.setValueAsDouble(LaserData.RefHeight);
        txtTargetHt.setValueAsDouble(LaserData.TargetHT);
        chkStoreNotes.setChecked(Globals.StoreNotes); chkRecallLastNote.setChecked(Globals.RecallLastNote); chkPlotLabels.setChecked(Globals.PlotLabels); chkPlotNotes.setChecked(Globals.PlotNotes);chkReminders.setChecked(Globals.Reminders) ;chkBeep.setChecked(Globals.Beep);
        // The project note belongs to the open survey file; with no file, its label and field are
        // hidden and save_settings writes no file fields.
        if (Globals.cFile!=null) {
            txtProjectNote.setText(Globals.cFile.Note);
        }
        else
        {
            findViewById(R.id.lblSettingsProjectNote).setVisibility(View.GONE);
            txtProjectNote.setVisibility(View.GONE);
        }
        txtReportEmail.setText(Globals.ReportEmail);

        // save_settings sets this flag back to false before it navigates away.
        Globals.ModalDialogActive=true;
    }

    protected void onTapOutsideBehaviour(View Vx)
    {//set EditText loss-of focus behaviour
        // VEditText and Button views are skipped, so taps on fields and buttons keep the keyboard
        // open.
        if (!(Vx instanceof VEditText) && !(Vx instanceof Button))
        {
            Vx.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(DialogMapSmartSettings.this);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                }
            });
        }
    }

    protected static void hideSoftKeyboard(Activity activity) {
        // If nothing has focus, getCurrentFocus returns null and the resulting
        // NullPointerException is swallowed, so no keyboard call is made.
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception ex){}
    }
    
    @Override
    public Intent getSupportParentActivityIntent()
    {   //return from calling class
        Intent intent1=new Intent(this, ActivityMain.class); //default
        // A non-empty callingClass is taken as a fully qualified class name and resolved by
        // reflection; it is cleared on success and on failure so the next call falls back, and if
        // the lookup fails the ActivityMain default is returned.
        if (Globals.callingClass!="")
        {
            try
            {
                intent1=new Intent(this, Class.forName(Globals.callingClass));
                Globals.callingClass="";
            }
            catch (Exception E) {Globals.callingClass="";}
            return intent1;
        }
        else
        {
            // With no calling class, an open file lets Utilities choose the return screen;
            // otherwise ActivityMain is used.
            if (Globals.cFile!=null)
            {
                intent1= Utilities.getReturnIntent(this);
            }
        }
        return intent1;
    }

    public void save_settings(View V)
    {
        try
        {
            // The first invalid field aborts the save before anything is written, and the screen
            // stays open.
            if (!txtInstrumentHt.isValid()) {return;}
            if (!txtReferenceHt.isValid()) {return;}
            if (!txtTargetHt.isValid()) {return;}
            if (!txtReportEmail.isValid()) {return;}
            // Instrument height is stored only in LaserData; the survey file below receives only
            // the reference and target heights.
            LaserData.InstHT=txtInstrumentHt.getValueAsDouble(); LaserData.RefHeight=txtReferenceHt.getValueAsDouble();
            LaserData.TargetHT=txtTargetHt.getValueAsDouble();
            Globals.ReportEmail=txtReportEmail.getText().toString();
            Globals.StoreNotes=chkStoreNotes.isChecked(); Globals.RecallLastNote=chkRecallLastNote.isChecked(); Globals.PlotLabels=chkPlotLabels.isChecked(); Globals.PlotNotes=chkPlotNotes.isChecked(); Globals.Reminders=chkReminders.isChecked(); Globals.Beep=chkBeep.isChecked();
            if (Globals.cFile!=null)
            {
                Globals.cFile.RefHeight=txtReferenceHt.getValueAsDouble();
                Globals.cFile.TargetHT=txtTargetHt.getValueAsDouble();
                Globals.cFile.Note=txtProjectNote.getText().toString();
                // DMS is copied from Globals as it stands, since this screen does not edit it.
                Globals.cFile.StoreNotes=Globals.StoreNotes; Globals.cFile.Reminders=Globals.Reminders; Globals.cFile.PlotLabels=Globals.PlotLabels; Globals.cFile.DMS=Globals.DMS;
                // The file is written before the app settings; if either throws, the error is
                // logged and shown as a toast, and navigation still goes ahead.
                SurveyFile.WriteFile();
            }
            Globals.SaveAppSettings();
        }
        catch (Exception E) {Utilities.logError(E, "Save Settings"); Toast.makeText(getApplicationContext(), "Save Settings Error", Toast.LENGTH_LONG).show();}
        hideSoftKeyboard(DialogMapSmartSettings.this);
        Globals.ModalDialogActive=false;

        //Go home
        Intent intent;
        intent = getSupportParentActivityIntent();
        // CLEAR_TOP brings an existing instance of the target to the front and finishes the
        // activities above it, this screen among them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
}
