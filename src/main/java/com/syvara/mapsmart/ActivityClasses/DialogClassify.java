/*
 * Screen for classifying the surveyed point held in Globals.record: the user picks a feature type
 * (point, line, curve or area), a name, a category and subcategory, a note and the instrument,
 * origin and target heights. onCreate finds the views and relabels or hides the height rows to
 * suit the file's survey method. onResume saves a copy of the record in cRecordSave, fills the
 * spinners, reads picklist.txt and ends with assert_selected_feature, which calls feature_select
 * to match the stored type. Submit checks the fields with ShouldWeCancel and writes them back with
 * SaveData. It then registers new line, curve and area names through HashSupport and writes the
 * survey file, or goes to DialogConnect when the name already exists. Cancel puts the saved copy
 * back, and the note picklist is edited in memory and in picklist.txt together.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.Classification;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DialogClassify extends AppCompatActivity {
    /**
     * Names shown by the name-list spinner. feature_select swaps them for the names of the chosen
     * feature kind, and the spinner listener indexes this array by position, so it must always
     * match the adapter currently set.
     */
    private String[] itemnames;
    private VEditText txtFeatureName;
    private Spinner spinner_namelist, spinner_picklist;
    private VEditText txtNote;
    /**
     * Copy of Globals.record built from its string form on every onResume; btn_cancel_click
     * restores the record from it.
     */
    private Record cRecordSave;
    private LinearLayout layoutFeatureType;
    /**
     * Comes from the "EditingPoint" intent extra. It decides where the default name and note come
     * from, where the range-range origin height is read from, and which screen submit and back
     * return to.
     */
    private Boolean bEditing = false;
    private ArrayAdapter<String> deviceAdapter_namelist;
    private ArrayAdapter<String> deviceAdapter_picklist;
    /**
     * A spinner calls onItemSelected once when it gets a new adapter. These counters let that
     * first call pass without overwriting the text field: the name counter is reset in
     * feature_select and the picklist counter in onResume.
     */
    private int iSpinnerNameListUsageCount = 0;
    private int iSpinnerPickListUsageCount = 0;
    /**
     * Heights loaded in onResume, replaced by ShouldWeCancel with each valid field's value and
     * written into the record by SaveData.
     */
    private double IH = 0.0;
    private double OH = 0.0;
    private double TH = 0.0;
    private TableRow rowOriginHT;
    private TableRow rowTargetHT;
    private TextView lblOriginHT;
    private TextView lblTargetHT;
    private VEditText txtInstHT;
    private VEditText txtOriginHT;
    private VEditText txtTargetHT;
    /**
     * Non-blank lines of picklist.txt. It backs the picklist spinner and is indexed by that
     * spinner's listener.
     */
    private String[] picklist = null;
    private Spinner spinnerCategories,spinnerSubCategories;
    /**
     * Text of the "none" option, matched when the record has no subcategory.
     */
    private String sNone;
    private ArrayAdapter <String> adapterCategories;
    private ArrayAdapter<String> adapterSubCategories;
    /**
     * Category index the subcategory list was last built for. A value of -1 (no selection) makes
     * PopulateSubCategoryList do nothing.
     */
    private  int iCategoryPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bEditing = getIntent().getBooleanExtra("EditingPoint", false);
        this.setContentView(R.layout.dialog_classify);
        Utilities.set_icon_images(this.findViewById(R.id.classify_linear_layout));

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        layoutFeatureType = (LinearLayout)findViewById(R.id.layout_feature_type);

        //get spinners
        spinnerCategories = (Spinner)findViewById(R.id.spinner_category);
        spinnerSubCategories = (Spinner)findViewById(R.id.spinner_subcategory);

        // Lookup texts
        txtInstHT = (VEditText) findViewById(R.id.txtIH);
        rowOriginHT = (TableRow) findViewById(R.id.rowOriginHT);
        lblOriginHT = (TextView) findViewById(R.id.lblOriginHT);
        txtOriginHT = (VEditText) findViewById(R.id.txtOriginHT);
        // Each focus change, gained or lost, toggles the soft keyboard with SHOW_FORCED.
        txtOriginHT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        rowTargetHT = (TableRow) findViewById(R.id.rowTargetHT);
        lblTargetHT = (TextView) findViewById(R.id.lblTargetHT);
        txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
        txtTargetHT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        layoutFeatureType.setVisibility(LinearLayout.VISIBLE);
        // Baseline keeps both height rows with origin and feature labels. Range-range keeps only
        // the first row, labelled as the first control point's target height. Radial methods hide
        // the origin row, and volume methods hide the whole feature-type layout, height rows
        // included.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                lblOriginHT.setText(this.getResources().getString(R.string.CAP_ORIGINHT));
                lblTargetHT.setText(this.getResources().getString(R.string.CAP_FEATUREHT));
                break;
            case stRangeRange:
                lblOriginHT.setText(this.getResources().getString(R.string.TXT_CP1) + " " + this.getResources().getString(R.string.CAP_TARGETHT));
                rowTargetHT.setVisibility(TableRow.GONE);
                break;
            case stRadialAE:
            case stRadialAZ:
            case stRadialTP:
                rowOriginHT.setVisibility(TableRow.GONE);
                lblTargetHT.setText(this.getResources().getString(R.string.CAP_TARGETHT));
                break;
            case stVolumeAE:
            case stVolumeAZ:
            case stVolumeTP:
                layoutFeatureType.setVisibility(LinearLayout.GONE);
                break;
        }

        //get the "None" selector from the resource file so I can default to it
        sNone = this.getString(R.string.OPT_NONE);

        txtFeatureName = (VEditText) findViewById(R.id.txt_feature_name);
        txtFeatureName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        spinner_namelist =(Spinner)findViewById(R.id.namelist_spinner) ;
        spinner_picklist = (Spinner)findViewById(R.id.picklist_spinner) ;
        txtNote = (VEditText) findViewById(R.id.txt_note);

        // Touching any of these containers or fields hides the keyboard. The listener returns
        // false, so the touch still reaches the view and a field can still take focus.
        onTapOutsideBehaviour(this.findViewById(R.id.classify_linear_layout));
        onTapOutsideBehaviour(this.findViewById(R.id.layout_feature_type));
        onTapOutsideBehaviour(this.findViewById(R.id.name_table));
        onTapOutsideBehaviour(this.findViewById(R.id.picklist_table));

        onTapOutsideBehaviour(txtNote);
        onTapOutsideBehaviour(txtFeatureName);
        onTapOutsideBehaviour(txtInstHT);
        onTapOutsideBehaviour(txtOriginHT);
        onTapOutsideBehaviour(txtTargetHT);

    }



    /**
     * Installs a touch listener that hides the keyboard, replacing any touch listener the view
     * already had.
     */
    protected void onTapOutsideBehaviour(View vHideKeyboard) {
        vHideKeyboard.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                hideSoftKeyboard(DialogClassify.this);
                return false;
            }
        });
    }

    /**
     * Any exception is ignored. For example, when no view has focus, getCurrentFocus returns null
     * and the resulting exception is swallowed.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        try {InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);}
        catch (Exception e) {}
    }



    @Override
    public void onResume() {
        super.onResume();
        //reset the counter for the spinner picklist
        iSpinnerPickListUsageCount = 0;
        // The copy is built from the string form, and cancel writes it back with setStringForm.
        String sAsString = Globals.record.getStringForm();
        cRecordSave = new Record(sAsString);

        //populate the category spinner
        String[] categorynames = Classification.category_names(true);
        this.adapterCategories = new ArrayAdapter<String>(this,R.layout.spinner_category_item,R.id.text1,categorynames);
        spinnerCategories.setAdapter(this.adapterCategories);

        //populate the subcategory spinner
        String[] subcategorynames =  Classification.subcategory_names(sNone,true);
        this.adapterSubCategories = new ArrayAdapter<String>(this,R.layout.spinner_category_item,R.id.text1,subcategorynames);
        this.adapterSubCategories.setDropDownViewResource(R.layout.spinner_category_item);
        spinnerSubCategories.setAdapter(this.adapterSubCategories);

        //populate the note and feature name fields
        if (LaserData.Reshoot) {
            txtNote.setText(Globals.record.Note);
            this.txtFeatureName.setText(Globals.record.feature.Name);
        } else {
            //keep the last entered feature name for new points
            if (Globals.cLastRecord!=null && !bEditing) {
                txtFeatureName.setText(Globals.cLastRecord.feature.Name);
            }
            else{
                this.txtFeatureName.setText(Globals.record.feature.Name);
            }
            this.txtNote.setText(Globals.RecallLastNote ? Globals.LastNote : bEditing ? Globals.record.Note : "");
        }

        //restore category dropdown
        categorynames = Classification.category_names(true);
        // Selects the first category equal to the record's Category; the "none" entry also matches
        // when the record's SubCategory is empty. If nothing matches, the spinner keeps the first
        // entry, which setAdapter selected.
        for (int i=0;i<categorynames.length;i++) {
            if (categorynames[i].equals(Globals.record.Category) || (categorynames[i].equals(sNone) && Globals.record.SubCategory.length()==0))
            {
                spinnerCategories.setSelection(i);
                //get out of the loop no point in chasing down the  other categoryies
                break;
            }

        }

        //restore the subcategory dropdown
        iCategoryPosition = spinnerCategories.getSelectedItemPosition();
        PopulateSubCategoryList();
        // Positions are looked up in the list for the record's Category, while
        // PopulateSubCategoryList built the spinner from the selected category. They line up
        // whenever the category was restored to the record's Category.
        subcategorynames =  Classification.subcategory_names(Globals.record.Category,true);
        for (int s =0;s<subcategorynames.length;s++)
        {
            if (subcategorynames[s].equals(Globals.record.SubCategory) || (subcategorynames[s].equals(sNone) && Globals.record.SubCategory.length()==0))
            {
                spinnerSubCategories.setSelection(s);
                //don't need to hunt any more
                break;
            }
        }

        //add changed events for Category dropdown
        this.spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change of category rebuilds the subcategory list. The new adapter
                // starts at its first entry.
                if (position != iCategoryPosition) {
                    iCategoryPosition = position;
                    PopulateSubCategoryList();
                    spinnerSubCategories.invalidate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Instrument height comes from Shot1 and origin height from the file's RefHeight. Baseline
        // and range-range take the target height from Shot2; radial and volume methods take it
        // from Shot1. When editing a range-range point, the origin is read from Shot1.TargetHt,
        // where SaveData stores it.
        IH = Globals.record.Shot1.InstHt;
        OH = Globals.cFile.RefHeight;
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                TH = Globals.record.Shot2.TargetHt;
                break;
            case stRangeRange:
                if (bEditing) OH = Globals.record.Shot1.TargetHt;
                TH = Globals.record.Shot2.TargetHt;
                break;
            default:
                TH = Globals.record.Shot1.TargetHt;
                break;
        }

        txtInstHT.setValueAsDouble(IH);
        txtOriginHT.setValueAsDouble(OH);
        txtTargetHT.setValueAsDouble(TH);


        // The name list starts empty. assert_selected_feature at the end of onResume fills it for
        // lines, curves and areas.
        itemnames = new String[]{};
        deviceAdapter_namelist = new ArrayAdapter<String>(this, R.layout.spinner_item, itemnames);
        deviceAdapter_namelist.setDropDownViewResource(R.layout.spinner_item);
        spinner_namelist.setAdapter(deviceAdapter_namelist);

        spinner_namelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Post-increment: the adapter's start-up call sees 0 and is ignored. Later picks
                // copy the name into the field after HashRefresh.
                if (iSpinnerNameListUsageCount++ > 0) {
                    HashSupport.HashRefresh();
                    txtFeatureName.setText(itemnames[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When the finger lifts from the spinner, its current selection is copied into the name
        // field, so re-choosing the entry already shown still fills the field. With an empty list
        // getSelectedItem gives null, and the caught exception leaves selected_name null.
        spinner_namelist.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    String selected_name = null;try { selected_name = spinner_namelist.getSelectedItem().toString();} catch (Exception e) {}
                    if (selected_name != null)
                    {
                        txtFeatureName.setText(selected_name);}
                }
                return false;
            }
        });

        // A missing or unreadable file gives an empty picklist, and blank lines are dropped. For
        // example, the lines "Kerb", "" and "Tree" give a two-entry list.
        try {
            picklist = new String[]{};
            List<String> lines = new ArrayList<String>();
            File f = new File(Globals.MapSmartDataDirString + "picklist.txt");

            BufferedReader br = null;
            br = new BufferedReader(new FileReader(f));
            String sLine = "";

            while ((sLine = br.readLine()) != null) {
                if (sLine.trim().length() > 0)
                    lines.add(sLine);
            }
            br.close();

            picklist = new String[lines.size()];
            picklist = lines.toArray(picklist);
        } catch (Exception e) {
            picklist = new String[]{};
        }

        deviceAdapter_picklist = new ArrayAdapter<String>(this, R.layout.spinner_item, picklist);
        deviceAdapter_picklist.setDropDownViewResource(R.layout.spinner_item);
        spinner_picklist.setAdapter(deviceAdapter_picklist);
        spinner_picklist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same start-up skip as the name list, using the counter reset at the top of
                // onResume.
                if (iSpinnerPickListUsageCount++ > 0)
                    txtNote.setText(picklist[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_picklist.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    String selected_pick = null;
                    try { selected_pick = spinner_picklist.getSelectedItem().toString();} catch (Exception e) {}
                    if (selected_pick != null)
                    {
                        txtNote.setText(selected_pick);}
                }
                return false;
            }
        });



        // Runs last because feature_select replaces the name-list adapter and resets its counter,
        // so the adapter and listener set up above must already exist.
        this.assert_selected_feature();
    }

    /**
     * Rebuilds the subcategory spinner from the category at iCategoryPosition; the new adapter
     * selects its first entry.
     */
    private  void PopulateSubCategoryList ()
    {
        //checkthe spinner is initialized
        if (iCategoryPosition == -1) return;
        //reload the subcategory spinner
        String sCategory = (String)spinnerCategories.getItemAtPosition(iCategoryPosition);
        String[] subcategorynames = Classification.subcategory_names(sCategory,true);
        adapterSubCategories = new ArrayAdapter<String>(this,R.layout.spinner_category_item,R.id.text1,subcategorynames);
        adapterSubCategories.setDropDownViewResource(R.layout.spinner_category_item);
        spinnerSubCategories.setAdapter(adapterSubCategories);
    }

    /**
     * Acts as if the button for the record's stored feature type was tapped. Choosing Point this
     * way also clears the record's name and FPIndex in feature_select. Other types change nothing.
     */
    public void assert_selected_feature() {
        switch (Globals.record.feature.Type) {
            case Point:
                this.feature_select(this.findViewById(R.id.btn_point));
                break;
            case Line:
                this.feature_select(this.findViewById(R.id.btn_line));
                break;
            case Curve:
                this.feature_select(this.findViewById(R.id.btn_curve));
                break;
            case Area:
                this.feature_select(this.findViewById(R.id.btn_area));
                break;
        }
    }








    /**
     * Takes one of the four feature buttons. It sets the record's type, swaps the button icons to
     * their "_b" form for the chosen one, shows the rows that type needs, and loads the matching
     * name list.
     */
    public void feature_select(View val) {
        // Starts at the file's classification mode, so a view with any other id leaves selection
        // equal to it and bAutoShot untouched.
        Feature.Mode selection = Globals.cFile.ClassificationMode;
        // The new name adapter set below fires a start-up selection, which this reset makes the
        // listener ignore.
        iSpinnerNameListUsageCount = 0;
        Utilities.set_icon_resource(this.findViewById(R.id.btn_area), "area_r");
        Utilities.set_icon_resource(this.findViewById(R.id.btn_curve), "curve_r");
        Utilities.set_icon_resource(this.findViewById(R.id.btn_line), "line_r");
        Utilities.set_icon_resource(this.findViewById(R.id.btn_point), "point_r");

        // All optional rows are hidden first, and each case below shows only what its type uses.
        this.findViewById(R.id.classify_row_name).setVisibility(View.GONE);
        this.findViewById(R.id.classify_row_namelist).setVisibility(View.GONE);
        this.findViewById(R.id.classify_row_picklist).setVisibility(View.GONE);
        this.findViewById(R.id.classify_row_picklist_buttons).setVisibility(View.GONE);

        switch (val.getId()) {
            // A point has no name: the name and FPIndex are cleared, only the picklist rows are
            // shown and the keyboard is hidden.
            case R.id.btn_point:
                Globals.record.feature.Type = Feature.Mode.Point;
                selection = Feature.Mode.Point;
                Globals.record.feature.Name = "";
                Globals.record.feature.FPIndex = 0;
                Utilities.set_icon_resource(this.findViewById(R.id.btn_point), "point_b");
                this.findViewById(R.id.classify_row_picklist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist_buttons).setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                break;
            // Lines, curves and areas show the name rows and list the names already in their own
            // hash, then focus the name field.
            case R.id.btn_line:
                Globals.record.feature.Type = Feature.Mode.Line;
                selection = Feature.Mode.Line;
                Utilities.set_icon_resource(this.findViewById(R.id.btn_line), "line_b");
                this.findViewById(R.id.classify_row_name).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_namelist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist_buttons).setVisibility(View.VISIBLE);
                itemnames = Globals.hshLines.getHashNames();
                deviceAdapter_namelist = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, itemnames);
                deviceAdapter_namelist.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner_namelist.setAdapter(deviceAdapter_namelist);
                txtFeatureName.requestFocus();
                break;
            case R.id.btn_curve:
                Globals.record.feature.Type = Feature.Mode.Curve;
                selection = Feature.Mode.Curve;
                Utilities.set_icon_resource(this.findViewById(R.id.btn_curve), "curve_b");
                this.findViewById(R.id.classify_row_name).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_namelist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist_buttons).setVisibility(View.VISIBLE);
                itemnames = Globals.hshCurves.getHashNames();
                deviceAdapter_namelist = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, itemnames);
                deviceAdapter_namelist.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner_namelist.setAdapter(deviceAdapter_namelist);
                txtFeatureName.requestFocus();
                break;
            case R.id.btn_area:
                Globals.record.feature.Type = Feature.Mode.Area;
                selection = Feature.Mode.Area;
                Utilities.set_icon_resource(this.findViewById(R.id.btn_area), "area_b");
                this.findViewById(R.id.classify_row_name).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_namelist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist).setVisibility(View.VISIBLE);
                this.findViewById(R.id.classify_row_picklist_buttons).setVisibility(View.VISIBLE);
                itemnames = Globals.hshAreas.getHashNames();
                deviceAdapter_namelist = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, itemnames);
                deviceAdapter_namelist.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner_namelist.setAdapter(deviceAdapter_namelist);
                txtFeatureName.requestFocus();
                break;
        }
        this.findViewById(R.id.name_table).refreshDrawableState();
        // No known names clears the name field. This also covers a point when itemnames is still
        // the empty array set in onResume.
        if (itemnames.length == 0) {
            txtFeatureName.setText("");
        }

        // Picking a type different from the file's last classification mode turns auto-shot off.
        if (selection != Globals.cFile.ClassificationMode) {
            Globals.bAutoShot = false;
        }
    }

    /**
     * Adds the trimmed note to the picklist. Empty text and case-insensitive duplicates are
     * ignored, so "tree" is not added when "Tree" exists. The list is then sorted without regard
     * to case, and the file is rewritten before the spinner is reloaded with the new entry
     * selected.
     */
    public void add_to_picklist(View v) {
        String newItem = txtNote.getText().toString().trim();
        if (newItem.length() == 0) return;
        for (String s : picklist) {
            if (s.toUpperCase().equals(newItem.toUpperCase())) return;
        }

        ArrayList<String> values = new ArrayList<String>(Arrays.asList(picklist));
        values.add(newItem);

        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
        // picklist has one slot fewer than values, so toArray returns a new array of the right
        // length.
        picklist = values.toArray(picklist);
        try {
            File f = new File(Globals.MapSmartDataDirString + "picklist.txt");
            // false means the file is overwritten with the whole list, one entry per
            // CRLF-terminated line.
            FileWriter fw = new FileWriter(f, false);
            BufferedWriter bw = new BufferedWriter(fw);
            for (String s : values) {
                if (s.trim().length() == 0) continue;
                bw.append(s);
                bw.append("\r\n");
            }
            bw.close();
            fw.close();

            //reload the list
            deviceAdapter_picklist = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, picklist);
            deviceAdapter_picklist.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner_picklist.setAdapter(deviceAdapter_picklist);
            // getPosition matches with equals, so it finds the exact trimmed text just added.
            spinner_picklist.setSelection(((ArrayAdapter) spinner_picklist.getAdapter()).getPosition(newItem));
            findViewById(R.id.name_table).refreshDrawableState();


        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDPICKLISTFILE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the note text from the picklist after a yes/no confirmation. It does nothing when
     * the text is empty or is not an exact, case-sensitive match for a spinner entry.
     */
    public void delete_picklist(View v) {
        final String doomed_item = txtNote.getText().toString().trim();
        if (doomed_item.length() == 0)
        { return;}
        else if (((ArrayAdapter) spinner_picklist.getAdapter()).getPosition(doomed_item) == -1)
            return;

        final String sQuery = getString(R.string.CAP_DELETEPICKLISTENTRY) + " " + doomed_item + getString(R.string.QRY_QUESTIONMARK);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogView);
        final TextView Prompt = (TextView) dialogView.findViewById(R.id.txtConfirmPrompt);

        alert.setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                    }
                })
                .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    // Empty placeholder; the real handler is attached after show() below.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog a = alert.create();
        a.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is showing, so they are styled here.
                a.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                a.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                a.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                a.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        a.show();

        // The prompt view belongs to the inflated layout, so it can be set after show().
        Prompt.setText(sQuery);

        // the positive button is overridden after show() so the deletion runs here
        a.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                a.dismiss();
                ArrayList<String> values = new ArrayList<String>(Arrays.asList(picklist));
                // remove drops only the first entry equal to the text; the file is then rewritten
                // from the remaining list.
                values.remove(doomed_item);
                picklist = new String[values.size()];
                picklist = values.toArray(picklist);
                try {
                    File f = new File(Globals.MapSmartDataDirString + "picklist.txt");
                    FileWriter fw = new FileWriter(f, false);
                    BufferedWriter bw = new BufferedWriter(fw);
                    for (String s : values) {
                        bw.append(s);
                        bw.append("\r\n");
                    }
                    bw.close();
                    fw.close();

                    //reload the list
                    deviceAdapter_picklist = new ArrayAdapter<String>(DialogClassify.this, R.layout.spinner_dropdown_item, picklist);
                    deviceAdapter_picklist.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinner_picklist.setAdapter(deviceAdapter_picklist);
                    // The note is cleared so the deleted text is not saved with the point.
                    txtNote.setText("");
                    findViewById(R.id.name_table).refreshDrawableState();
                } catch (IOException ex) {
                    Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDPICKLISTFILE, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns true when any field that must be checked is not valid, so submit should stop. Each
     * valid height is copied into IH, TH or OH even when the result is true. The name is checked
     * only while its row is visible and the type is not Point, and the origin height only for
     * baseline and range-range.
     */
    private Boolean ShouldWeCancel() {
        Boolean wecancel = false;
        if (findViewById(R.id.classify_row_name).getVisibility() != View.GONE) {
            if (!txtFeatureName.isValid() && (Globals.record.feature.Type != Feature.Mode.Point)) {
                wecancel = true;
            }
        }
        if (!txtInstHT.isValid()) {
            wecancel = true;} else{   IH = txtInstHT.getValueAsDouble();}

        if (!txtTargetHT.isValid()) {
            wecancel = true;} else {TH = txtTargetHT.getValueAsDouble();}

        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline ||
                Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
            if (!txtOriginHT.isValid()) {
                wecancel = true;} else {OH = txtOriginHT.getValueAsDouble();}

        }
        return wecancel;

    }

    /**
     * Writes the screen's values into Globals.record, recomputes its coordinates and stores a copy
     * in Globals.cLastRecord. That copy later supplies the feature name for the next new point.
     */
    private void SaveData() {
        // A point hides the name row and keeps the empty name set by feature_select.
        if (findViewById(R.id.classify_row_name).getVisibility() == View.VISIBLE)
            Globals.record.feature.Name = txtFeatureName.getText().toString();

        // record the last classification mode
        if (Globals.PDRecIdx == Globals.cFile.MaxPointNumber()) {
            Globals.cFile.ClassificationMode = Globals.record.feature.Type;
        }

        // Baseline stores the origin height as Shot1's target and as the file's RefHeight, with
        // the instrument height on both shots. Radial methods fill Shot1 only. Range-range puts
        // the origin on Shot1 and the target on Shot2. Volume methods write no heights.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                Globals.record.Shot1.InstHt = IH;
                Globals.record.Shot1.TargetHt = OH;
                Globals.cFile.RefHeight = OH;
                Globals.record.Shot2.InstHt = IH;
                Globals.record.Shot2.TargetHt = TH;
                break;
            case stRadialAE:
            case stRadialAZ:
            case stRadialTP:
                Globals.record.Shot1.InstHt = IH;
                Globals.record.Shot1.TargetHt = TH;
                break;
            case stRangeRange:
                Globals.record.Shot1.TargetHt = OH;
                Globals.record.Shot1.InstHt = IH;
                Globals.record.Shot2.TargetHt = TH;
                Globals.record.Shot2.InstHt = IH;
                break;
        }

        // Runs after the heights are stored, so the coordinates use the new values.
        Globals.record.CalcXYZ();

        String sNote = txtNote.getText().toString();

        Globals.LastNote=  sNote == "null"? "" : sNote;
        // LastNote is what onResume shows on the next point when RecallLastNote is on.
        Globals.record.Note = Globals.LastNote;

        //categories and sub cats etc
        Globals.record.Category = this.spinnerCategories.getSelectedItem().toString();
        // -1 means no subcategory is selected, which is stored as an empty string.
        if(this.spinnerSubCategories.getSelectedItemPosition() >-1)
            Globals.record.SubCategory = this.spinnerSubCategories.getSelectedItem().toString();
        else Globals.record.SubCategory  = "";


        String recstring = Globals.record.getStringForm();

        if (Globals.cLastRecord == null) Globals.cLastRecord = new Record();
        Globals.cLastRecord.setStringForm(recstring);

    }


    /**
     * Restores the record from the copy taken in onResume. When returning to the shot screen it
     * also clears the category, subcategory, feature and note. It then goes to the parent screen,
     * clearing the activities above it.
     */
    public void btn_cancel_click(View val) {
        // restore the record as it was when the screen was shown
        Globals.record.setStringForm(cRecordSave.getStringForm());
        if (Globals.EditReturnDestination == Globals.EditReturn.cShotScreen) {
            Globals.record.Category = "";
            Globals.record.SubCategory  = "";
            Globals.record.feature = new Feature();
            Globals.record.Note = "";
        }

        Intent intent = getSupportParentActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Stops on invalid fields, otherwise saves. For a line, curve or area whose name is already in
     * its hash, it goes to DialogConnect without adding the name or writing the file. Otherwise
     * new names are added to their hash, the hashes refreshed and the survey file written before
     * returning to the parent screen.
     */
    public void btn_submit_click(View val) {

        if (ShouldWeCancel()) return;

        SaveData();

        Intent data = getSupportParentActivityIntent();
        Boolean notuniquefeaturename = false;

        switch (Globals.record.feature.Type) {
            case Line:
                if (Globals.hshLines.Hash.containsKey(Globals.record.feature.Name)) {
                    notuniquefeaturename = true;
                } else {
                    HashSupport.HashAdd(Globals.record);
                }

                break;
            case Curve:
                if (Globals.hshCurves.Hash.containsKey(Globals.record.feature.Name)) {
                    notuniquefeaturename = true;
                } else {
                    HashSupport.HashAdd(Globals.record);
                }
                break;
            case Area:
                if (Globals.hshAreas.Hash.containsKey(Globals.record.feature.Name)) {
                    notuniquefeaturename = true;
                }else {
                    HashSupport.HashAdd(Globals.record);
                }
                break;
        }

        hideSoftKeyboard();

        // A duplicate name sends the user to DialogConnect instead of the parent screen.
        if (notuniquefeaturename) {
            data = new Intent(this, DialogConnect.class);
        } else {
                if (bEditing) {
                    // Each listed destination gives the same parent intent as the default set
                    // above, which already handles the point-detail cases.
                    switch (Globals.EditReturnDestination) {
                        case cShotScreen:
                            data = getSupportParentActivityIntent();
                            break;
                        case cPointDetailDescription:
                        case cPointDetailXYZ:
                        case cPointDetailRaw:
                            // carries PDRecIdx, so point detail shows the edited point again
                            data = getSupportParentActivityIntent();
                            break;
                    }
                }


                HashSupport.HashRefresh();

                SurveyFile.WriteFile();
            }

        // cLastRecord is rebuilt after the hash update, so the next point starts from the
        // submitted record.
        String recstring = Globals.record.getStringForm();

            Globals.cLastRecord = new Record();
            Globals.cLastRecord.setStringForm(recstring);



            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(data);

        }


    /**
     * Hides the keyboard only when a view has focus; with no focus, getCurrentFocus is null and
     * the caught exception leaves the token null.
     */
    protected void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        IBinder token = null;
        try {
            token = view.getWindowToken();
        } catch (NullPointerException e) {
        }
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Picks the screen to return to: the main activity by default, else the shot or volume screen
     * for the file's survey method. When editing from any point-detail view, the method returns
     * point detail instead, passing the point index in "PDRecIdx".
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent retval = new Intent(this, ActivityMain.class);

            switch (Globals.cFile.SurveyMethod) {
                case stBaseline:
                    retval = new Intent(this, BL_shotscreen.class);
                    break;
                case stRadialAE:
                    retval = new Intent(this, RAE_shotscreen.class);
                    break;
                case stRadialAZ:
                    retval = new Intent(this, RAZ_shotscreen.class);
                    break;
                case stRadialTP:
                    retval = new Intent(this, RTP_shotscreen.class);
                    break;
                case stRangeRange:
                    retval = new Intent(this, RR_shotscreen.class);
                    break;
                case stVolumeAE:
                    retval = new Intent(this, RAE_volume.class);
                    break;
                case stVolumeAZ:
                    retval = new Intent(this, RAZ_volume.class);
                    break;
                case stVolumeTP:
                    retval = new Intent(this, RTP_volume.class);
                    break;
            }



    if (bEditing) {
        switch (Globals.EditReturnDestination) {
            case cPointDetailDescription:
            case cPointDetailXYZ:
            case cPointDetailRaw:
                retval = new Intent(this, DialogPointDetail.class);
                retval.putExtra("PDRecIdx", Globals.PDRecIdx);
                retval.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            default:
                break;
        }
    }
return retval;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow leaves without saving and, unlike cancel, without restoring the saved
        // copy of the record.
        if (item.getItemId() == android.R.id.home) {
            startActivity(getSupportParentActivityIntent());
            return true;
        }
        // Other menu items go to the shared helper first, then to the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
