/*
 * Lets the user choose which record notes mark the base, the pile surface and the projected base,
 * plus an optional "volume above" level and a material density, then computes the pile's volume
 * and weight. onCreate builds one sorted list of distinct notes from Globals.records and
 * preselects each spinner, either from the choices saved in Globals.cFile or by matching localized
 * keywords. Each button first calls save_volume_choices, which writes the choices back to
 * Globals.cFile and blocks navigation when they are incomplete. calculate runs process_base, then
 * process_surface, then do_volume_calc on a worker thread. Results are left in Globals.cFile and
 * the result screen is opened.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Density;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.Triangulation;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings("ALL")
public class ActivityVolumeSetup extends AppCompatActivity {

    /**
     * All three note adapters wrap the same notes array, so the three spinners always offer
     * identical entries in identical order.
     */
    private ArrayAdapter<String> arrayAdapterBaseNote, arrayAdapterPileNote, arrayAdapterProjectedBaseNote;
    private ProgressBar progressBar;
    private Spinner spinner_base_notes, spinner_pile_notes, spinner_projected_base_notes,spinnerMaterialType;
    /**
     * Index 0 holds the localized "select note" prompt; indices 1 and up hold each distinct record
     * note, sorted without regard to case.
     */
    private String[] notes;
    /**
     * Set to true only by do_volume_calc after a complete calculation, and read by the runnable
     * that calculate posts when the worker finishes, to decide whether to show the error text.
     */
    Boolean bOKtoShowResult = false;
    private CheckBox chkVA;
    private TextView errorView, lblDensityUnits;
    private VEditText txtVA, txtDensity;
    private ArrayAdapter<String> arrayAdapterMaterials;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Builds the note list and the three note spinners, binds the entry fields, and installs
        // the keyboard-hiding touch handler on the root layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_setup);

        Utilities.set_icon_images(findViewById(R.id.volume_setup));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //sort the existing notes and insert the "Select Note" option
        Collection<String> arlNotes = new ArrayList<>();
        // A null placeholder reserves index 0 for the prompt. Because contains() also matches
        // null, records whose Note is null are skipped instead of being added a second time.
        arlNotes.add(null);
        for (Record rec : Globals.records)
        {
            // Duplicates are dropped, so each note appears once however many records carry it.
            if (!arlNotes.contains(rec.Note))
            {
                arlNotes.add(rec.Note);
            }

        }
        notes = arlNotes.toArray(new String[0]);

        // Sorting starts at index 1 so the placeholder stays first. For example, notes {null,
        // "toe", "Pile", "base"} become {null, "base", "Pile", "toe"}.
        if (arlNotes.size() > 1)
            Arrays.sort(notes, 1, notes.length, String.CASE_INSENSITIVE_ORDER);

        // The placeholder is replaced after sorting, so the prompt text never takes part in the
        // sort.
        notes[0] = getString(R.string.TXT_SELECTNOTE);

        //set up the base notes spinner
        arrayAdapterBaseNote = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, notes);
        arrayAdapterBaseNote.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner_base_notes = findViewById(R.id.spinnerBaseNote);
        spinner_base_notes.setAdapter(arrayAdapterBaseNote);

        int i;
        boolean baseNoteExists = false;
        // There is no break, so if several entries match, the last one wins. The flag records
        // whether the note saved in the file was found.
        for (i = 0; i < arrayAdapterBaseNote.getCount(); i++)
        {
            if (arrayAdapterBaseNote.getItem(i).equals(Globals.cFile.strBaseNote))
            {
                spinner_base_notes.setSelection(i);
                baseNoteExists = true;
            }
        }

        // Fallback used when the saved base note is absent: the spinner selects an entry equal,
        // ignoring case, to the localized "base" word or to "TOE".
        String search = getString(R.string.TXT_BASE).toUpperCase();
        if (!baseNoteExists) {
            for (i = 0; i < arrayAdapterBaseNote.getCount(); i++) {
                if (arrayAdapterBaseNote.getItem(i).toUpperCase().equals(search) ||
                    arrayAdapterBaseNote.getItem(i).toUpperCase().equals("TOE")) {
                    spinner_base_notes.setSelection(i);
                }
            }
        }

        //set up the pile notes spinner
        //Search using strings "PILE" and "SURFACE"
        search = getString(R.string.TXT_PILE).toUpperCase();
        // The pile spinner fallback accepts either the localized "pile" word or the localized
        // "surface" word.
        String search2 = getString(R.string.TXT_SURFACE).toUpperCase();
        arrayAdapterPileNote = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, notes);
        arrayAdapterPileNote.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner_pile_notes = findViewById(R.id.spinnerPileNote);
        spinner_pile_notes.setAdapter(arrayAdapterPileNote);

        boolean existingNote = false;
        for (i = 0; i < arrayAdapterPileNote.getCount(); i++)
        {
            if (arrayAdapterPileNote.getItem(i).equals(Globals.cFile.strSurfaceNote))
            {
                spinner_pile_notes.setSelection(i);
                existingNote = true;
            }
        }

        // Runs only when the saved surface note did not match any entry, so a saved choice always
        // takes precedence over the keyword match.
        if (!existingNote) //search for "PILE" and "SURFACE"
        {
            for (i = 0; i < arrayAdapterPileNote.getCount(); i++)
            {
                if (arrayAdapterPileNote.getItem(i).toUpperCase().equals(search)||arrayAdapterBaseNote.getItem(i).toUpperCase().equals(search2))
                {
                    spinner_pile_notes.setSelection(i);
                }
            }
        }

        //set up the projected base notes spinner
        search = getString(R.string.TXT_PROJECTEDBASE).toUpperCase();
        // The flag is reused from the pile search, so it has to be cleared before the projected
        // base search begins.
        existingNote = false;
        arrayAdapterProjectedBaseNote = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, notes);
        arrayAdapterProjectedBaseNote.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner_projected_base_notes = findViewById(R.id.spinnerProjectedBase);
        spinner_projected_base_notes.setAdapter(arrayAdapterProjectedBaseNote);

        for (i = 0; i < arrayAdapterProjectedBaseNote.getCount(); i++)
        {
            if (arrayAdapterProjectedBaseNote.getItem(i).equals(Globals.cFile.strProjectedBaseNote))
            {
                spinner_projected_base_notes.setSelection(i);
                existingNote = true;
            }
        }

        if (!existingNote)
        {
            //search for the projected base note
            for (i = 0; i < arrayAdapterProjectedBaseNote.getCount(); i++)
            {
                if (arrayAdapterProjectedBaseNote.getItem(i).toUpperCase().equals(search))
                {
                    spinner_projected_base_notes.setSelection(i);
                }
            }
        }

        txtVA = (VEditText) findViewById(R.id.txtVolumeAbove);
        chkVA = (CheckBox) findViewById(R.id.chkVA);

        txtDensity = (VEditText) findViewById(R.id.txtMaterialDensity);
        // The saved density is shown here, but onResume later clears this field. As a result, the
        // field shows empty after the activity becomes visible.
        txtDensity.setValueAsDouble(Globals.cFile.DensityFactor);

        lblDensityUnits = (TextView) findViewById(R.id.lblDensityUnits);

        progressBar = (ProgressBar) findViewById(R.id.pb);

        // Tints the indeterminate spinner graphic with the app's red colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.lti_red), PorterDuff.Mode.SRC_IN);

        errorView = (TextView) findViewById(R.id.calc_error);

        // Only the root layout gets the touch handler. Touches that child views consume do not
        // reach it.
        onTapOutsideBehaviour(findViewById(R.id.volumesetuplayout));


    } //end oncreate

    @Override
    protected void onResume()
    {
        // Restores the volume-above value and checkbox from the file, hides the progress bar left
        // over from an earlier calculation, and rebuilds the material spinner.
        super.onResume();
        Globals.VolumeDataTableActive = false;
        // The stored value is shown even when the checkbox is unchecked. save_volume_choices only
        // overwrites it when the box is checked.
        txtVA.setValueAsDouble(Globals.cFile.dblVolumeAbove);
        chkVA.setChecked(Globals.cFile.bVolumeAbove);
        progressBar.setVisibility(View.GONE);
        progressBar.invalidate();

        // The adapter is rebuilt on each resume, so edits made in the materials screen appear when
        // the user returns here.
        arrayAdapterMaterials = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, Utilities.getDensityNames(getApplicationContext()));
        spinnerMaterialType = (Spinner) findViewById(R.id.spinnerMaterialType);
        spinnerMaterialType.setAdapter(arrayAdapterMaterials);
        spinnerMaterialType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position p maps to Globals.densities entry p-1. For example, position 3
                // loads densities.get(2). Position 0 is treated as "no material", which clears the
                // units label and the material name.
                if (position>0) {
                    Density d = Globals.densities.get(position-1);
                    txtDensity.setValueAsDouble(d.Density);
                    lblDensityUnits.setText(d.OutputUnits);
                    Globals.cFile.strMaterialName = spinnerMaterialType.getSelectedItem().toString();
                } else {
                    lblDensityUnits.setText("");
                    Globals.cFile.strMaterialName = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Resets density, units and material name on each resume. The user must pick a material
        // again, or type a density, before calculating.
        txtDensity.setText("");
        lblDensityUnits.setText("");
        Globals.cFile.strMaterialName = "";

    }

    // Hides the keyboard when the user touches the given view
    protected void onTapOutsideBehaviour(View view)
    {
        if (!(view instanceof VEditText) || !(view instanceof Button) || !(view instanceof Spinner))
        {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Hides the keyboard on every touch. The touch still passes on to normal
                    // handling.
                    ActivityVolumeSetup.hideSoftKeyboard(ActivityVolumeSetup.this);
                    // return false - don't consume the event
                    return false;
                }
            });
        }
    }

    /**
     * Hides the soft keyboard for whichever view holds focus in the given activity.
     */
    protected static void hideSoftKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager;
        try
        {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus. The resulting exception is
            // swallowed, so the call then has no effect.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            // not much to do here - just ignore
        }
    }
  
    /**
     * Copies the spinner and field choices into Globals.cFile and returns false when a required
     * choice is missing or an entered number is invalid. Values written before a failing check
     * stay written.
     */
    private Boolean save_volume_choices()
    {
        // Position 0 is the prompt entry, so it is stored as an empty string rather than as the
        // prompt text.
        Globals.cFile.strBaseNote = (spinner_base_notes.getSelectedItemPosition() == 0) ? "" : spinner_base_notes.getSelectedItem().toString();
        Globals.cFile.strProjectedBaseNote = (spinner_projected_base_notes.getSelectedItemPosition() == 0) ? "" : spinner_projected_base_notes.getSelectedItem().toString();
        Globals.cFile.strSurfaceNote = (spinner_pile_notes.getSelectedItemPosition() == 0) ? "" : spinner_pile_notes.getSelectedItem().toString();

        // Base and surface notes are required. The projected base note may stay empty.
        if (Globals.cFile.strBaseNote.length() == 0 || Globals.cFile.strSurfaceNote.length() == 0)
            return false;

        // Clearing the flag first means that an unchecked box always turns volume-above mode off.
        // The previously stored level is kept for the next display.
        Globals.cFile.bVolumeAbove = false;
        if (chkVA.isChecked()) {
            if (txtVA.isValid()) {
                Globals.cFile.bVolumeAbove = true;
                Globals.cFile.dblVolumeAbove = txtVA.getValueAsDouble();
            } else {
                return false;
            }
        }

        // An empty density field stores 0.0, which later makes the computed weight zero. Non-empty
        // text that fails validation blocks the action.
        if (txtDensity.getText().toString().length() > 0) {
            if (txtDensity.isValid()) {
                Globals.cFile.DensityFactor = (double) txtDensity.getValueAsDouble();
            } else {
                return false;
            }
        } else {
            Globals.cFile.DensityFactor = 0.0;
        }
        return true;
    }

    /**
     * Opens the volume data table, but only after the current choices are saved and valid.
     */
    public void show_data_table(View v) {
        if (!save_volume_choices()) return;
        Intent intent = new Intent(this, ActivityVolumeDataTable.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the materials dialog activity after the same save-and-validate step as the other
     * buttons.
     */
    public void show_materials(View view) {
        if (!save_volume_choices()) return;
        Intent intent = new Intent(this, DialogMaterials.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Validates the choices, shows the progress bar, and runs the triangulation and volume steps
     * on a new thread. When that thread finishes, a runnable posted to the progress bar hides the
     * bar and shows the error text unless a result was produced.
     */
    public void calculate(View v)
    {
        if (!save_volume_choices()) return;

        // Cleared before the worker starts, so a result from an earlier run cannot stop the error
        // text from appearing.
        bOKtoShowResult = false;

        // save_volume_choices has already rejected position 0, so these are real note names. This
        // rewrite matches what it stored.
        Globals.cFile.strBaseNote = spinner_base_notes.getSelectedItem().toString();
        Globals.cFile.strSurfaceNote = spinner_pile_notes.getSelectedItem().toString();

        // Turns on edge and contour drawing in the file settings before the result is computed.
        Globals.cFile.bDrawEdges = true;
        Globals.cFile.bDrawContourLines = true;
	
        progressBar.setVisibility(View.VISIBLE);
        progressBar.invalidate();

        errorView.setVisibility(View.GONE);
        errorView.invalidate();

        // Don't run this on the UI thread due to heavy processing that otherwise makes the app unresponsive.
        new Thread
        (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Background task that could take furever
                        process_base();

                        // Once complete, use the post() method to enable access to the UI thread
                        progressBar.post(
                                new Runnable()
                                {
                                    // post() queues this on the UI thread. The worker reaches it
                                    // after process_base returns, including when process_base only
                                    // queued a dialog.
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        progressBar.invalidate();

                                        // While a dialog is still waiting for the user, the flag
                                        // is still false, so the error text shows here as well.
                                        if (!bOKtoShowResult)
                                        {
                                            errorView.setVisibility(View.VISIBLE);
                                            errorView.invalidate();
                                        }
                                    }
                                });
                    }
                }).start();  //fires off the thread
    }//end calculate()

    /**
     * Builds the base triangulation and branches on how many base points it holds. Zero points
     * asks whether to continue, one or two stops with a message, and three or more triangulates
     * and continues to process_surface.
     */
    public void process_base()
    {
        try
        {
            //step 3 is to set up the triangulation
            Globals.cFile.Tbase = new Triangulation(false);

            // The Triangulation(false) constructor fills nPoints with the base point count used by
            // this switch.
            switch (Globals.cFile.Tbase.nPoints)
            {
                case 0:
                {
                    // Dialogs must be built on the UI thread, so the dialog is queued there and
                    // the worker falls through to break at once.
                    runOnUiThread(new Runnable() { public void run() {
                    // Get the confirmation dialog to use alertdialog.xml layout
                    final LayoutInflater inflaterLayout = LayoutInflater.from(ActivityVolumeSetup.this);
                    final View dialogLayout = inflaterLayout.inflate(R.layout.dialog_confirm_yes_no, null);

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityVolumeSetup.this);
                    alertDialogBuilder.setView(dialogLayout);

                    TextView txtConfirmPrompt = (TextView) dialogLayout.findViewById(R.id.txtConfirmPrompt);
                    txtConfirmPrompt.setText(R.string.QRY_CONTINUEWITHNOBASESHOTS);

                    // The builder listeners do nothing. The real button handlers are attached
                    // after show(), once the buttons exist.
                    alertDialogBuilder.setCancelable(true)
                            .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id) {}
                            })

                            .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id) {}
                            });

                    final AlertDialog altDialog = alertDialogBuilder.create();

                    // Button colour and size are applied in onShow, because the dialog buttons are
                    // only available once it is shown.
                    altDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            altDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                            altDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                            altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                            altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        }
                    });

                    altDialog.show();

                    // Replacing the button's View listener stops the dialog closing on its own, so
                    // each handler dismisses it explicitly.
                    altDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            altDialog.dismiss();
                        }
                    });

                    altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            altDialog.dismiss();

                            // Continuing with no base shots triangulates and runs the surface and
                            // volume steps here on the UI thread. The worker thread has already
                            // finished by then.
                            if (Globals.cFile.Tbase.Triangulate()) process_surface();
                        }
                    });
                    }});

                    break;
                }

                // One or two base shots cannot form a triangle, so only an OK button is offered
                // and the calculation stops. The message is built on the UI thread.
                case 1:
                case 2:
                {
                    runOnUiThread(new Runnable() { public void run() {
                    // Get the confirmation dialog to use alertdialog.xml layout
                    final LayoutInflater inflaterLayout = LayoutInflater.from(ActivityVolumeSetup.this);
                    final View dialogLayout = inflaterLayout.inflate(R.layout.dialog_confirm_yes_no, null);

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityVolumeSetup.this);
                    alertDialogBuilder.setView(dialogLayout);

                    TextView txtConfirmPrompt = (TextView) dialogLayout.findViewById(R.id.txtConfirmPrompt);
                    txtConfirmPrompt.setText(R.string.ERR_MUSTHAVEATLEAST3BASESHOTS);

                    alertDialogBuilder.setCancelable(true)

                            .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id) {}
                            });

                    final AlertDialog altDialog = alertDialogBuilder.create();

                    altDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                            altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        }
                    });

                    altDialog.show();

                    // OK Button
                    altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            altDialog.dismiss();
                        }
                    });
                    }});

                    break;
                }

                default:
                {
                    // Three or more base points: when triangulation succeeds, the surface step
                    // runs on this same worker thread. When it fails, nothing more happens and the
                    // error text shows.
                    if (Globals.cFile.Tbase.Triangulate()) process_surface();

                    break;
                }
            }
        }
        catch (Exception ex)
        {
            //a problem encountered
            runOnUiThread(new Runnable() { public void run() {
            // Any exception stops the chain. Only the progress bar is hidden here, and the posted
            // runnable in calculate then shows the error text.
            progressBar.setVisibility(View.GONE);
            progressBar.invalidate();
            }});
        }
    }


    /**
     * Builds and triangulates the surface set, Triangulation(true), then runs the volume
     * calculation. When the surface has fewer than 3 points, a message is queued on the UI thread.
     */
    public void process_surface()
    {
        try
        {
            //step 3 is to set up the triangulation
            Globals.cFile.Tsurface = new Triangulation(true);

            // The message is only queued. Execution then carries on to Triangulate and
            // do_volume_calc regardless.
            if (Globals.cFile.Tsurface.Points.length < 3)
            {
                runOnUiThread(new Runnable() { public void run() {
                // Get the confirmation dialog to use alertdialog.xml layout
                final LayoutInflater inflaterLayout = LayoutInflater.from(ActivityVolumeSetup.this);
                final View dialogLayout = inflaterLayout.inflate(R.layout.dialog_confirm_yes_no, null);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityVolumeSetup.this);
                alertDialogBuilder.setView(dialogLayout);

                TextView txtConfirmPrompt = (TextView) dialogLayout.findViewById(R.id.txtConfirmPrompt);
                txtConfirmPrompt.setText(R.string.ERR_MUSTHAVEATLEAST3SURFACESHOTS);

                alertDialogBuilder.setCancelable(true)

                        .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {}
                        });

                final AlertDialog altDialog = alertDialogBuilder.create();

                altDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                        altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });

                altDialog.show();

                altDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        altDialog.dismiss();
                    }
                });
                }});
            }

            Globals.cFile.Tsurface.Triangulate();
            do_volume_calc();
        }
        catch (Exception ex)
        {
            //a problem encountered
            runOnUiThread(new Runnable() { public void run() {
            progressBar.setVisibility(View.GONE);
            progressBar.invalidate();
            }});
        }
    }

    /**
     * Estimates volume by sampling a 50 by 50 grid over the combined extent of the base and
     * surface, adding each sample's height difference, and multiplying by one cell's area. It then
     * derives weight and unit labels and opens the result screen on success.
     */
    public void do_volume_calc()
    {
        int i, j;
        double didx, didy, dz, z1, z2, x, y;
        boolean bContinue;

        try
        {
            //set up x range
            didx = (Math.max(Globals.cFile.Tbase.DataXmax, Globals.cFile.Tsurface.DataXmax) - Math.min(Globals.cFile.Tbase.DataXmin, Globals.cFile.Tsurface.DataXmin));
            // Grid step is the combined span divided by 50. For example, x from 0 to 100 gives
            // didx 2.
            didx /= 50;

            //set up y range
            didy = (Math.max(Globals.cFile.Tbase.DataYmax, Globals.cFile.Tsurface.DataYmax) - Math.min(Globals.cFile.Tbase.DataYmin, Globals.cFile.Tsurface.DataYmin));
            didy /= 50;

            //need to step along x calculating actual volume at each position
            x = Math.min(Globals.cFile.Tbase.DataXmin, Globals.cFile.Tsurface.DataXmin);
            dz = 0.0;

            // Samples start at the minimum corner and take 50 steps, so the points used are min +
            // k*step for k = 0 to 49. The maximum edge itself is never sampled.
            for (i = 1; i <= 50; i++)
            {
                y = Math.min(Globals.cFile.Tbase.DataYmin, Globals.cFile.Tsurface.DataYmin);
                for (j = 1; j <= 50; j++)
                {
                    z1 = Globals.cFile.Tbase.Elevation(x, y);
                    bContinue = true;  //assume valid results

                    // Elevation returns NaN outside a triangulation. A point missing from either
                    // surface contributes nothing.
                    if (Double.isNaN(z1)) bContinue = false;
                    z2 = bContinue ? Globals.cFile.Tsurface.Elevation(x, y) : Double.NaN;
                    if (Double.isNaN(z2)) bContinue = false;

                    if (bContinue)
                    {
                        // In normal mode the height is surface minus base. In volume-above mode it
                        // is surface minus the stored level, counted only where the surface
                        // reaches that level, and base elevation only has to exist.
                        if (!Globals.cFile.bVolumeAbove)
                        {
                            dz += (z2 - z1);
                        }
                        else
                        {
                            if (z2 >= Globals.cFile.dblVolumeAbove)
                            {
                                dz += (z2 - Globals.cFile.dblVolumeAbove);
                            }
                        }
                    }

                    y += didy;
                }

                x += didx;
            }

            // Sum of heights times cell area. For example, spans of 100 by 50 give cells of 2 by
            // 1, and 2500 samples each 3 high give 7500 * 2 = 15000 cubic units.
            Globals.cFile.Volume = dz*didx*didy;
            // Weight is taken from the volume before the imperial division by 27 below, so it is
            // computed per cubic foot of density.
            Globals.cFile.Weight = Globals.cFile.Volume * Globals.cFile.DensityFactor;

            if (Globals.cFile.Meters)
            {
                Globals.cFile.strVolumeUnits = " " + getString(R.string.TXT_M3);
                // Metric weights under 1000 are labelled kg. From 1000 up, they are divided by
                // 1000 and labelled tons, so 2500 kg shows as 2.5.
                if (Globals.cFile.Weight<1000) {
                    Globals.cFile.strWeightUnits = " " + getString(R.string.TXT_KG);
                } else {
                    Globals.cFile.strWeightUnits = " " + getString(R.string.TXT_TONS);
                    Globals.cFile.Weight /= 1000;
                }
            }
            else
            {
                Globals.cFile.strVolumeUnits = " " + getString(R.string.TXT_YD3);
                // 27 cubic feet make one cubic yard. For example, 270 becomes 10 yd³.
                Globals.cFile.Volume /= 27;
                // Imperial weights under 2000 are labelled pounds. From 2000 up, they are divided
                // by 2000 and labelled tons, so 2500 lb shows as 1.25.
                if (Globals.cFile.Weight<2000) {
                    Globals.cFile.strWeightUnits = " " + getString(R.string.TXT_POUNDS);
                } else {
                    Globals.cFile.strWeightUnits = " " + getString(R.string.TXT_TONS);
                    Globals.cFile.Weight /= 2000;
                }
            }

            // Set only after every value and label above has been written, so the result screen
            // and the posted runnable never see a partial result.
            bOKtoShowResult = true;
        }
        catch (Exception ex)
        {
            // A failure is only logged. The flag stays false, so no result screen opens.
            Utilities.logError(ex, "Calculate Volume");
        }

        if (!bOKtoShowResult) return;
        Intent intent = new Intent(this, ActivityVolumeResult.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }  //end of sub

    /**
     * Chooses the screen that Up returns to, based on the file's survey method. Methods not listed
     * return the main activity.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        Intent intent;

        // Clears the data table flag because leaving this screen by Up also leaves any data table
        // view.
        Globals.VolumeDataTableActive = false;

        // return the correct main activity for the project file
        intent = new Intent(this, ActivityMain.class);

        // change as required...
        switch (Globals.cFile.SurveyMethod)
        {
            case stBaseline:
                intent = new Intent(this, BL_shotscreen.class);
                break;
            case stRangeRange:
                intent = new Intent(this, RR_shotscreen.class);
                break;
            case stRadialTP:
                intent = new Intent(this, RTP_shotscreen.class);
                break;
            case stVolumeTP:
                intent = new Intent(this, RTP_volume.class);
                break;
            case stRadialAZ:
                intent = new Intent(this, RAZ_shotscreen.class);
                break;
            case stVolumeAZ:
                intent = new Intent(this, RAZ_volume.class);
                break;
            case stRadialAE:
                intent = new Intent(this, RAE_shotscreen.class);
                break;
            case stVolumeAE:
                intent = new Intent(this, RAE_volume.class);
                break;
        }
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The parent intent is started explicitly, so the target follows the survey method rather
        // than a fixed manifest parent.
        if (item.getItemId() == android.R.id.home)
        {
            this.startActivity(getSupportParentActivityIntent());
            return true;
        }
        else
        {
            // Other menu items go to the shared helper first and then to the default handling.
            ActionBarOptionsHelper.handleOnItemSelected(this.getApplicationContext(), this.getSupportFragmentManager(), item);
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returning true with no items inflated still lets the action bar show, but with no menu
     * entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is intentionally not inflated here
        return true;
    }
}
