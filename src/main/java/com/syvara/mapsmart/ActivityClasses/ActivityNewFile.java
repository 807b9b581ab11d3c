/*
 * Collects the settings for a new survey file and then starts the screen that takes its first
 * measurements. The settings are the name, measuring device, survey method, units, heights, GPS,
 * resection and reminders. Choosing a device shows one survey-type row and selects that list's
 * default; choosing a survey type relabels and refills the height fields. Pressing next builds a
 * fresh file with its starting control-point records, while startImport and finishImport load a
 * chosen template and adapt it instead. The chosen values are written into static state on Globals
 * and LaserData, which the launched activities read, and app settings are saved right after the
 * launch.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.LaserDescription;
import com.syvara.mapsmart.Objects.LaserTypeListAdapter;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.RecordCollection;
import com.syvara.mapsmart.Objects.ResultCollection;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.SurveyTypeDescription;
import com.syvara.mapsmart.Objects.SurveyTypeListAdapter;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.GPS_bluetooth;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.File;

/**
 * Activity whose layout wires startImport and next as button handlers (both take a View), so those
 * names must match the layout.
 */
public class ActivityNewFile extends AppCompatActivity {

    /**
     * Device chooser; its position indexes Globals.laserDescriptions, and the chosen entry's
     * SurveyClass decides which of the four survey-type rows below is visible.
     */
    private Spinner spinnerDevice;
    /**
     * One row per device class; assertLaserOptions keeps only the matching row visible and sets
     * the other three to GONE so they take no space.
     */
    private TableRow trBluetooth;
    private TableRow trBluetoothWithAngle;
    private TableRow trBluetoothWithCompass;
    private TableRow trWlan;
    /**
     * Each spinner is backed by its own description list in Globals, and positions are looked up
     * in that same list when the survey is created.
     */
    private Spinner spinnerBluetoothSurveyType;
    private Spinner spinnerBluetoothAngleSurveyType;
    private Spinner spinnerBluetoothCompassSurveyType;
    private Spinner spinnerWlanSurveyType;

    private CheckBox chkMeters;
    private CheckBox chkFeet;
    private CheckBox chkGPS;
    private CheckBox chkResection;
    private CheckBox chkReminders;

    private VEditText txtName;
    private TextView lblCP1TH;
    private VEditText txtCP1TH;
    private TextView lblCP2TH;
    private VEditText txtCP2TH;

    private VEditText txtIH;
    /**
     * Survey type picked most recently in whichever spinner fired last; next and finishImport
     * overwrite it from the spinner that matches the current device class, so a stale value from a
     * hidden spinner is not used.
     */
    private SurveyTypeDescription surveyTypeDescription;
    /**
     * Resection choice captured in startImport and read later by finishImport to pick the first
     * screen; next does not use it and reads Globals.cFile.Resection instead.
     */
    private Boolean bResection=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_file);

        // Compact layout for one specific screen size code: narrower side padding and a smaller
        // reminder checkbox text so the form fits.
        if (Utilities.resize_size == Utilities.resize_size_code.Zeno20) {
            LinearLayout nf = (LinearLayout)findViewById(R.id.new_file_outer_layout);
            nf.setPadding(2,0,2,0);
            CheckBox cb = (CheckBox)findViewById(R.id.chkReminders);
            cb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }

        LinearLayout la = (LinearLayout) findViewById(R.id.new_file_outer_layout);
        Utilities.set_icon_images(la);

        // Clears the current file and last record so no earlier survey leaks into this one;
        // finishImport relies on SurveyFile.ReadFile, and next on its own new SurveyFile, to set
        // Globals.cFile again before it is used.
        Globals.cFile = null;
        Globals.cLastRecord = null;

        txtName = (VEditText) findViewById(R.id.txtNewFileName);

        trBluetooth = (TableRow)findViewById(R.id.bluetooth_survey_type_row);
        spinnerBluetoothSurveyType = (Spinner) findViewById(R.id.spinner_bluetooth_survey_type);

        trBluetoothWithAngle = (TableRow)findViewById(R.id.bluetooth_angle_survey_type_row);
        spinnerBluetoothAngleSurveyType = (Spinner) findViewById(R.id.spinner_bluetooth_angle_survey_type);

        trBluetoothWithCompass = (TableRow)findViewById(R.id.bluetooth_compass_survey_type_row);
        spinnerBluetoothCompassSurveyType = (Spinner) findViewById(R.id.spinner_bluetooth_compass_survey_type);

        trWlan = (TableRow)findViewById(R.id.wlan_survey_type_row);
        spinnerWlanSurveyType = (Spinner) findViewById(R.id.spinner_wlan_survey_type);

        chkFeet = (CheckBox) findViewById(R.id.chkFeet);
        chkMeters = (CheckBox) findViewById(R.id.chkMeters);
        chkGPS = (CheckBox) findViewById(R.id.chkGPS);
        chkReminders = (CheckBox) findViewById(R.id.chkReminders);
        chkResection = (CheckBox) findViewById(R.id.chkResection);

        txtIH = (VEditText) findViewById(R.id.txtIH);
        lblCP1TH = (TextView) findViewById(R.id.cp1THlabel);
        txtCP1TH = (VEditText) findViewById(R.id.txtCP1TH);
        lblCP2TH  = (TextView) findViewById(R.id.cp2THlabel);
        txtCP2TH = (VEditText) findViewById(R.id.txtCP2TH );

        final SurveyTypeListAdapter adapterBluetoothWithAngleSurveyType =
                new SurveyTypeListAdapter(this, Globals.bluetoothAngleSurveyDescriptions);

        adapterBluetoothWithAngleSurveyType.setDropDownViewResource(R.layout.survey_type_list_item);
        spinnerBluetoothAngleSurveyType.setAdapter(adapterBluetoothWithAngleSurveyType);

        // Picking a type here refills the height fields through assertSurveyOptions; the
        // invalidate calls ask the changed views to redraw.
        spinnerBluetoothAngleSurveyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                surveyTypeDescription = Globals.bluetoothAngleSurveyDescriptions.get(position);
                assertSurveyOptions();
                chkResection.invalidate();
                txtCP1TH.invalidate();
                txtCP2TH.invalidate();
            }
            @Override           public void onNothingSelected(AdapterView<?> arg0)            {            }
        });

        final SurveyTypeListAdapter adapterBluetoothWithCompassSurveyType =
                new SurveyTypeListAdapter(this, Globals.bluetoothCompassSurveyDescriptions);

        adapterBluetoothWithCompassSurveyType.setDropDownViewResource(R.layout.survey_type_list_item);
        spinnerBluetoothCompassSurveyType.setAdapter(adapterBluetoothWithCompassSurveyType);

        spinnerBluetoothCompassSurveyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                surveyTypeDescription = Globals.bluetoothCompassSurveyDescriptions.get(position);
                assertSurveyOptions();
                chkResection.invalidate();
                txtCP1TH.invalidate();
                txtCP2TH.invalidate();
            }
            @Override           public void onNothingSelected(AdapterView<?> arg0)            {            }
        });

        final SurveyTypeListAdapter adapterBluetoothSurveyType =
                new SurveyTypeListAdapter(this, Globals.bluetoothSurveyDescriptions);

        adapterBluetoothSurveyType.setDropDownViewResource(R.layout.survey_type_list_item);
        spinnerBluetoothSurveyType.setAdapter(adapterBluetoothSurveyType);
        spinnerBluetoothSurveyType.setSelection(0);

        spinnerBluetoothSurveyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                surveyTypeDescription = Globals.bluetoothSurveyDescriptions.get(position);
                assertSurveyOptions();
                chkResection.invalidate();
                txtCP1TH.invalidate();
                txtCP2TH.invalidate();
            }
            @Override           public void onNothingSelected(AdapterView<?> arg0)            {            }
        });

        final SurveyTypeListAdapter adapterWlanSurveyType =
                new SurveyTypeListAdapter(this, Globals.wlanSurveyDescriptions);

        adapterWlanSurveyType.setDropDownViewResource(R.layout.survey_type_list_item);
        spinnerWlanSurveyType.setAdapter(adapterWlanSurveyType);

        spinnerWlanSurveyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                surveyTypeDescription = Globals.wlanSurveyDescriptions.get(position);

                // Only the two TP methods are handled for this device class, and both use the
                // radial layout; any other method leaves the height fields as they were.
                switch (surveyTypeDescription.SurveyMethod) {
                    case stRadialTP:
                        assertRadialAE();
                        break;

                    case stVolumeTP:
                        assertRadialAE();
                        break;
                }
                chkResection.invalidate();
            }
            @Override           public void onNothingSelected(AdapterView<?> arg0)            {            }
        });

        spinnerDevice = (Spinner) findViewById(R.id.device_spinner);

        final LaserTypeListAdapter adapterLaserType =
                new LaserTypeListAdapter(this, Globals.laserDescriptions);

        adapterLaserType.setDropDownViewResource(R.layout.laser_list_item);
        spinnerDevice.setAdapter(adapterLaserType);

        // Device selection drives the rest of the form: it stores the device in LaserData, then
        // assertLaserOptions shows the right survey row and selects its default entry.
        spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The null check guards against the callback arriving before the survey spinners
                // have been looked up.
                if (spinnerBluetoothSurveyType != null) {
                    LaserData.laserDescription = Globals.laserDescriptions.get(position);

                    assertLaserOptions();

                    chkResection.invalidate();
                    spinnerBluetoothSurveyType.invalidate();
                }
            }
            @Override           public void onNothingSelected(AdapterView<?> arg0)            {            }
        });

        // Restores the device saved in LaserData.LaserModel by matching EnglishName; if nothing
        // matches the spinner stays at position 0, and if several match the last one wins because
        // the loop does not stop.
        for (int i = 0; i < adapterLaserType.getCount(); i++) {
            LaserDescription ld = adapterLaserType.getItem(i);
            if (ld.EnglishName.equals(LaserData.LaserModel)) {
                spinnerDevice.setSelection(i);
            }
        }

        // Feet and meters act as a linked pair. Ticking feet sets Meters false, puts 5.5 in the
        // instrument height and unticks meters. That fires the meters listener, which sets the
        // same values and calls chkFeet.setChecked(true); feet is already checked, so no further
        // callback fires and the pair does not loop.
        chkFeet.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VEditText txtIH = (VEditText) findViewById(R.id.txtIH);
                        LaserData.Meters = !isChecked;
                        txtIH.setValueAsDouble(isChecked ? 5.5 : 1.7);
                        chkMeters.setChecked(!isChecked);
                        chkMeters.invalidate();
                    }
                }
        );

        // Mirror of the feet listener: meters ticked gives 1.7, unticked gives 5.5, and the feet
        // box is set to the opposite state.
        chkMeters.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VEditText txtIH = (VEditText) findViewById(R.id.txtIH);
                        LaserData.Meters = isChecked;
                        txtIH.setValueAsDouble(isChecked ? 1.7 : 5.5);
                        chkFeet.setChecked(!isChecked);
                        chkFeet.invalidate();
                    }
                }
        );

        VEditText txtCP1TH = (VEditText) findViewById(R.id.txtCP1TH);
        // Initial target height comes from the last stored value; selecting a survey type later
        // may replace it with LaserData.RefHeight or TargetHT depending on the method.
        txtCP1TH.setValueAsDouble(LaserData.TargetHT);

        txtIH.setValueAsDouble(LaserData.Meters ?  1.7 : 5.5);
        // GPS is offered only when at least one provider is known; assertRadialAE and
        // assertRadialAZ later make it visible regardless of this count.
        chkGPS.setVisibility(Globals.gpsProviders.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        chkReminders.setChecked(Globals.Reminders);

        // Touching the outer layout, the device spinner or a height field hides the soft keyboard,
        // so tapping away from a text field dismisses it.
        onTapOutsideBehaviour(la);
        onTapOutsideBehaviour(spinnerDevice);
        onTapOutsideBehaviour(spinnerBluetoothSurveyType);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the keyboard open on arrival so the file name can be typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        onTapOutsideBehaviour(txtIH);
        onTapOutsideBehaviour(txtCP1TH);
        onTapOutsideBehaviour(txtCP2TH);

        // Set the table row margins
        boolean bLowDensity = Globals.pixelDensity < 320;
            // Applies extra row margins on low-density or tall screens; for example density 240
            // qualifies, density 480 with height 1920 qualifies, and density 480 with height 1280
            // does not. The single | evaluates both tests, which has no effect here because both
            // are plain comparisons.
            if (bLowDensity | (Globals.pixelHeight > 1280)) {
            LinearLayout.LayoutParams layout0Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layout0Params.setMargins(20, 10, 20, 0);

            // Only direct TableLayout children of the outer layout are visited, and every row in
            // them shares the same LayoutParams object with margins 20, 10, 20, 0.
            for (int t = 0; t < la.getChildCount(); t++) {
                View tView = la.getChildAt(t);
                if (tView instanceof TableLayout) {
                    TableLayout tLayout = (TableLayout) tView;
                    for (int r = 0; r < tLayout.getChildCount(); r++) {
                        View rLayout = tLayout.getChildAt(r);
                        rLayout.setLayoutParams(layout0Params);
                    }
                }
            }
        }
    }

    /**
     * Called from the device spinner listener. It calls the matching assert method directly as
     * well as changing the selection, because setSelection to the position already shown does not
     * fire onItemSelected and the height fields would otherwise keep stale labels.
     */
    private void assertLaserOptions() {

        switch (LaserData.laserDescription.SurveyClass) {

            case BluetoothWithoutAngle:
                trBluetooth.setVisibility(View.VISIBLE);
                trBluetoothWithAngle.setVisibility(View.GONE);
                trBluetoothWithCompass.setVisibility(View.GONE);
                trWlan.setVisibility(View.GONE);
                // Each list carries its own iDefaultIndex; when the selection changes, the
                // spinner's listener runs later and may refine the fields through
                // assertSurveyOptions.
                spinnerBluetoothSurveyType.setSelection(Globals.bluetoothSurveyDescriptions.iDefaultIndex);
                assertRangeRange();
                break;
            case BluetoothWithAngle:
                trBluetooth.setVisibility(View.GONE);
                trBluetoothWithAngle.setVisibility(View.VISIBLE);
                trBluetoothWithCompass.setVisibility(View.GONE);
                trWlan.setVisibility(View.GONE);
                spinnerBluetoothAngleSurveyType.setSelection(Globals.bluetoothAngleSurveyDescriptions.iDefaultIndex);
                assertRadialAE();
                break;
            case BluetoothWithCompass:
                trBluetooth.setVisibility(View.GONE);
                trBluetoothWithAngle.setVisibility(View.GONE);
                trBluetoothWithCompass.setVisibility(View.VISIBLE);
                trWlan.setVisibility(View.GONE);
                spinnerBluetoothCompassSurveyType.setSelection(Globals.bluetoothCompassSurveyDescriptions.iDefaultIndex);
                assertRadialAE();
                break;
            case Wlan:
                trBluetooth.setVisibility(View.GONE);
                trBluetoothWithAngle.setVisibility(View.GONE);
                trBluetoothWithCompass.setVisibility(View.GONE);
                trWlan.setVisibility(View.VISIBLE);
                spinnerWlanSurveyType.setSelection(Globals.wlanSurveyDescriptions.iDefaultIndex);
                assertRadialAE();
                break;
        }
    }

    /**
     * Maps the chosen survey method to a field layout: volume AE and AZ reuse the radial layouts,
     * and the TP methods leave the fields untouched. Nothing happens while no type has been
     * selected yet.
     */
    private void assertSurveyOptions() {
        if (surveyTypeDescription != null) {
            switch (surveyTypeDescription.SurveyMethod) {
                case stRangeRange:
                    assertRangeRange();
                    break;
                case stRadialAE:
                    assertRadialAE();
                    break;
                case stRadialAZ:
                    assertRadialAZ();
                    break;
                case stRadialTP:
                    break;
                case stBaseline:
                    assertBaseline();
                    break;
                case stVolumeAE:
                    assertRadialAE();
                    break;
                case stVolumeAZ:
                    assertRadialAZ();
                    break;
                case stVolumeTP:
                    break;
            }
        }
    }


    /**
     * Baseline uses both height fields: CP1 becomes the origin height filled from
     * LaserData.RefHeight, and CP2 becomes the feature height filled from LaserData.TargetHT.
     * Resection is cleared and hidden, so the checked-and-visible test used when creating the file
     * gives false.
     */
    private void assertBaseline() {
        chkResection.setChecked(false);
        chkResection.setVisibility(View.INVISIBLE);
        lblCP2TH.setVisibility(View.VISIBLE);
        txtCP2TH.setVisibility(View.VISIBLE);
        lblCP1TH.setText(R.string.CAP_ORIGINHEIGHT);
        lblCP2TH.setText(R.string.CAP_FEATUREHT);
        txtIH.setValueAsDouble(LaserData.InstHT);
        txtCP1TH.setValueAsDouble(LaserData.RefHeight);
        txtCP2TH.setValueAsDouble(LaserData.TargetHT);
    }

    /**
     * Radial layout with azimuth: one target height field, resection and GPS offered, and the
     * second height hidden. It sets the same views and values as assertRadialAE.
     */
    private void assertRadialAZ() {
        chkResection.setVisibility(View.VISIBLE);
        chkGPS.setVisibility(View.VISIBLE);
        lblCP2TH.setVisibility(View.INVISIBLE);
        txtCP2TH.setVisibility(View.INVISIBLE);
        lblCP1TH.setText(R.string.CAP_TARGETHT);
        txtIH.setValueAsDouble(LaserData.InstHT);
        txtCP1TH.setValueAsDouble(LaserData.TargetHT);
    }

    /**
     * Radial layout with angles: one target height field filled from LaserData.TargetHT, the
     * second hidden, and resection and GPS shown.
     */
    private void assertRadialAE() {
        chkResection.setVisibility(View.VISIBLE);
        chkGPS.setVisibility(View.VISIBLE);
        lblCP2TH.setVisibility(View.INVISIBLE);
        txtCP2TH.setVisibility(View.INVISIBLE);
        lblCP1TH.setText(R.string.CAP_TARGETHT);
        txtIH.setValueAsDouble(LaserData.InstHT);
        txtCP1TH.setValueAsDouble(LaserData.TargetHT);
    }

    /**
     * Range-range hides the second height but still fills it from LaserData.TargetHT;
     * initRangeRange reads that hidden value as the file's target height, so the field must keep a
     * valid number even though the user cannot see it.
     */
    private void assertRangeRange() {
        lblCP2TH.setVisibility(View.INVISIBLE);
        txtCP2TH.setVisibility(View.INVISIBLE);
        chkResection.setChecked(false);
        chkResection.setVisibility(View.INVISIBLE);
        lblCP1TH.setText(R.string.CAP_CP1TH);
        lblCP2TH.setText(R.string.CAP_CP2TH);
        txtIH.setValueAsDouble(LaserData.InstHT);
        txtCP1TH.setValueAsDouble(LaserData.RefHeight);
        txtCP2TH.setValueAsDouble(LaserData.TargetHT);
    }

    /**
     * Runs after onCreate and on every return to this screen, restoring instrument height, GPS and
     * units from stored state. Setting the unit boxes fires their listeners whenever the state
     * changes, and those overwrite the instrument height with the unit default of 5.5 or 1.7.
     */
    @Override
    public void onResume()  {
        super.onResume();

        txtIH.setValueAsDouble(LaserData.InstHT);
        chkGPS.setChecked(Globals.GPSsurveyFlag);
        chkFeet.setChecked(!LaserData.Meters);
        chkMeters.setChecked(LaserData.Meters);
    }

    /**
     * Attaches a touch listener that hides the soft keyboard; returning false lets the view still
     * handle the touch normally, so spinners open and fields take focus.
     */
    protected void onTapOutsideBehaviour(View tView) {
        if (!(tView instanceof VEditText) || !(tView instanceof Button) || !(tView instanceof Spinner)) {
            tView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(ActivityNewFile.this);
                    return false;
                }
            });
        }
    }

    /**
     * Uses the focused view's window token to hide the keyboard; when nothing has focus it returns
     * without doing anything.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * First step of creating a survey from a template. It validates the name, refuses a name whose
     * file already exists in the data directory, checks the two heights, and records the resection
     * choice. It then shows a dialog listing template names and calls finishImport with the chosen
     * one.
     */
    public void startImport(View tView) {
        VEditText txtFileName = (VEditText) findViewById(R.id.txtNewFileName);
        if (!txtFileName.isValid()) {
            return;
        }

        // Full path is the data directory, then the typed name, then the file suffix; a name like
        // site1 becomes the directory string followed by site1 and the suffix.
        String surveyName = Globals.MapSmartDataDirString+ txtFileName.getText().toString() + Globals.FileSuffix4d;

        File file = new File(surveyName);

        if (file.exists()) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDFILENAME), Toast.LENGTH_LONG).show();
            return;
        }
        if (!txtIH.isValid()) {
            return;
        }
        if (!txtCP1TH.isValid()) {
            return;
        }

        // Resection counts only when the box is both ticked and visible, because some survey
        // methods hide it.
        bResection = chkResection.isChecked() && (chkResection.getVisibility() == View.VISIBLE);

        final String[] templates = SurveyFile.getFileTemplateNames();

        // Without templates there is nothing to import, so the dialog is never shown.
        if (templates.length == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOTEMPLATES), Toast.LENGTH_LONG).show();
            return;
        }

        if (!txtFileName.isValid()) return;

        final LayoutInflater inflater = LayoutInflater.from(this);          final View dialog_layout = inflater.inflate(R.layout.dialog_template_spinner, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final Spinner spinnerTemplates = (Spinner) dialog_layout.findViewById(R.id.spinnerTemplates);

        builder.setView(dialog_layout);
        builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_HIDDEN, 0);
                    }
                }
        ).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, so their styling is applied in the
                // show listener.
                Button buttonCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonCancel.setTextColor(Globals.LTIred);
                buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(Globals.LTIred);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item,  templates);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerTemplates.setAdapter(adapter);

        // getButton returns the positive button only after show(), which is why this handler is
        // attached here; it reads the template at the spinner's current position and then closes
        // the dialog itself.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishImport(templates[spinnerTemplates.getSelectedItemPosition()]);
                alert.dismiss();
            }
        });
    }

    /**
     * Builds the survey from a template. After SurveyFile.ReadFile it expects Globals.cFile and
     * Globals.records to be filled from the template, and it copies the screen's settings over the
     * loaded file. It then starts the first screen for the method, which depends on resection and
     * GPS. Unlike next, it does not set the heights or create control-point records.
     */
    public void finishImport(String fName) {
        SurveyFile.ReadFile(fName);
        Globals.cFile.Name = txtName.getText().toString();

        // Re-reads the device and the survey type from the spinners, because the form may have
        // changed since the last selection callback set surveyTypeDescription.
        LaserData.laserDescription = Globals.laserDescriptions.get(spinnerDevice.getSelectedItemPosition());
        switch (LaserData.laserDescription.SurveyClass) {
            case BluetoothWithoutAngle:
                surveyTypeDescription = Globals.bluetoothSurveyDescriptions.get(spinnerBluetoothSurveyType.getSelectedItemPosition());
                break;
            case BluetoothWithAngle:
                surveyTypeDescription = Globals.bluetoothAngleSurveyDescriptions.get(spinnerBluetoothAngleSurveyType.getSelectedItemPosition());
                break;
            case BluetoothWithCompass:
                surveyTypeDescription = Globals.bluetoothCompassSurveyDescriptions.get(spinnerBluetoothCompassSurveyType.getSelectedItemPosition());
                break;
            case Wlan:
                surveyTypeDescription = Globals.wlanSurveyDescriptions.get(spinnerWlanSurveyType.getSelectedItemPosition());
                break;
        }

        // The second height field is validated only for baseline, the one method that shows it.
        if (surveyTypeDescription.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) if (!txtCP2TH.isValid()) return;

        Globals.cFile.SurveyMethod = surveyTypeDescription.SurveyMethod;

        LaserData.LaserModel = LaserData.laserDescription.EnglishName;
        Globals.cFile.LaserModel = LaserData.LaserModel;

        Globals.GPSsurveyFlag = chkGPS.isChecked();
        Globals.cFile.GPS = Globals.GPSsurveyFlag;

        // When a GPS provider is configured, a new GPS helper of the matching kind is created; if
        // Globals.gpsProvider is null, the existing Globals.gps object is reset instead.
        if (Globals.GPSsurveyFlag) {
            if (Globals.gpsProvider != null) {
                switch (Globals.gpsProvider.gpsProviderType) {
                    case LocationServices:
                        Globals.gps = new GPS_location_services();
                        break;
                    case Bluetooth:
                        Globals.gps = new GPS_bluetooth();
                        break;
                }
            }
            Globals.gps.bHRMS = false;
            Globals.gps.hrmsBest = 999999.0f;
        }

        Globals.cFile.DMS = Globals.DMS;
        LaserData.Meters = chkMeters.isChecked();
        Globals.cFile.Meters = LaserData.Meters;
        Globals.cFile.StoreNotes = Globals.StoreNotes;

        Globals.cFile.Resection = chkResection.isChecked() && (chkResection.getVisibility() == View.VISIBLE);
        CheckBox chkReminders = (CheckBox) findViewById(R.id.chkReminders);
        Globals.cFile.Reminders = chkReminders.isChecked();
        Globals.Reminders = chkReminders.isChecked();
        Globals.cFile.StoreNotes = Globals.StoreNotes;
        Globals.cFile.PlotLabels = Globals.PlotLabels;

        LaserData.Reshoot = false;

        Globals.cFile.InstHT = txtIH.getValueAsDouble();
        LaserData.InstHT = Globals.cFile.InstHT;

        Intent theIntent;

        theIntent = new Intent(this, ActivityMain.class);

        // Records 1 and 2 are read below, so a template must hold at least three records; with
        // fewer, a message is shown and no activity starts.
        if (Globals.records.size() < 3) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDTEMPLATEFILE), Toast.LENGTH_LONG).show();
        } else {

            // With resection on and a template that has one control point, the next two records
            // become control points 2 and 3 and CPmax becomes 3. For example, CPmax 1 gives
            // records[1].CpNum 2, records[2].CpNum 3 and CPmax 3.
            if (Globals.cFile.Resection) {
                if (Globals.cFile.CPmax == 1) {
                    Globals.records.get(1).CpNum = 2;
                    Globals.records.get(2).CpNum = 3;

                    if (Globals.cFile.CPmax < 3) {
                        Globals.cFile.CPmax = 3;
                    }
                }
            }

            // Picks the first screen for the method. With resection on, the TP, AE and AZ methods
            // go to the resection screen, the GPS version when GPS is on; range-range and baseline
            // go straight to their shot screens. Any method not listed keeps the ActivityMain
            // intent.
            switch (Globals.cFile.SurveyMethod) {
                case stRadialTP:
                    if (bResection) {
                        theIntent =
                                Globals.cFile.GPS ?  new Intent(this, RTP_gps_resection_cp1.class) :
                                new Intent(this, RTP_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RTP_shotscreen.class);
                    }
                    break;
                case stVolumeTP:
                    if (bResection) {
                        theIntent =
                                Globals.cFile.GPS ?  new Intent(this, RTP_gps_resection_cp1.class) :
                                        new Intent(this, RTP_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RTP_volume.class);
                    }
                    break;
                case stRangeRange:
                    // Lets the second range-range record be edited in the loaded survey.
                    Globals.records.get(1).ReadOnly = false;
                    theIntent = new Intent(this, RR_shotscreen.class);
                    break;
                case stRadialAE:
                    if (bResection) {
                        theIntent = Globals.cFile.GPS ?  new Intent(this, RAE_gps_resection_cp1.class) :
                                new Intent(this, RAE_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RAE_shotscreen.class);

                    }
                    break;
                case stRadialAZ:
                    if (bResection) {
                        theIntent = Globals.cFile.GPS ?  new Intent(this, RAZ_gps_resection_cp1.class) :
                                new Intent(this, RAZ_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RAZ_shotscreen.class);

                    }
                    break;
                case stBaseline:
                    theIntent = new Intent(this, BL_shotscreen.class);
                    break;
                case stVolumeAE:
                    if (bResection) {
                        theIntent = Globals.cFile.GPS ?  new Intent(this, RAE_gps_resection_cp1.class) :
                                new Intent(this, RAE_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RAE_volume.class);
                    }
                    break;
                case stVolumeAZ:
                    if (bResection) {
                        theIntent = Globals.cFile.GPS ?  new Intent(this, RAZ_gps_resection_cp1.class) :
                                new Intent(this, RAZ_resection_cp1.class);
                    } else {
                        theIntent = new Intent(this, RAZ_volume.class);
                    }
                    break;
            }

            startActivity(theIntent);
            Globals.SaveAppSettings();
        }
    }

    /**
     * Creates a brand-new survey after the same name, file and height checks as startImport. It
     * resets the file, records, results and hash state, copies the form settings into
     * Globals.cFile and LaserData, and lets one init method per survey method seed the records and
     * choose the first screen.
     */
    public void next(View tView) {
        Intent theIntent = new Intent();

        VEditText txtFileName = (VEditText) findViewById(R.id.txtNewFileName);
        if (!txtFileName.isValid()) {
            return;
        }

        String surveyName = Globals.MapSmartDataDirString+ txtFileName.getText().toString() + Globals.FileSuffix4d;

        File file = new File(surveyName);

        if (file.exists()) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDFILENAME), Toast.LENGTH_LONG).show();
            return;
        }

        if (!txtIH.isValid()) {
            return;
        }
        if (!txtCP1TH.isValid()) {
            return;
        }

        // firstly initialize and save all settings to CFile
              Globals.cFile = new SurveyFile();

        Globals.cFile.Name = txtName.getText().toString();

        Globals.PDRecIdx = 0;
        // Fresh collections so the init methods add records starting from an empty list; PDRecIdx
        // returns to the first record.
        Globals.records = new RecordCollection();
        Globals.results = new ResultCollection();
        HashSupport.HashInit();

        LaserData.laserDescription = Globals.laserDescriptions.get(spinnerDevice.getSelectedItemPosition());
        switch (LaserData.laserDescription.SurveyClass) {
            case BluetoothWithoutAngle:
                surveyTypeDescription = Globals.bluetoothSurveyDescriptions.get(spinnerBluetoothSurveyType.getSelectedItemPosition());
                break;
            case BluetoothWithAngle:
                surveyTypeDescription = Globals.bluetoothAngleSurveyDescriptions.get(spinnerBluetoothAngleSurveyType.getSelectedItemPosition());
                break;
            case BluetoothWithCompass:
                surveyTypeDescription = Globals.bluetoothCompassSurveyDescriptions.get(spinnerBluetoothCompassSurveyType.getSelectedItemPosition());
                break;
            case Wlan:
                surveyTypeDescription = Globals.wlanSurveyDescriptions.get(spinnerWlanSurveyType.getSelectedItemPosition());
                break;
        }
        if (surveyTypeDescription.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) if (!txtCP2TH.isValid()) return;

        Globals.cFile.SurveyMethod = surveyTypeDescription.SurveyMethod;

        LaserData.LaserModel = LaserData.laserDescription.EnglishName;
        Globals.cFile.LaserModel = LaserData.LaserModel;

        Globals.GPSsurveyFlag = chkGPS.isChecked();
        Globals.cFile.GPS = Globals.GPSsurveyFlag;

        if (Globals.GPSsurveyFlag) {
            if (Globals.gpsProvider != null) {
                switch (Globals.gpsProvider.gpsProviderType) {
                    case LocationServices:
                        Globals.gps = new GPS_location_services();
                        break;
                    case Bluetooth:
                        Globals.gps = new GPS_bluetooth();
                        break;
                }
            }
            Globals.gps.bHRMS = false;
            Globals.gps.hrmsBest = 999999.0f;
        }

        Globals.cFile.DMS = Globals.DMS;
        LaserData.Meters = chkMeters.isChecked();
        Globals.cFile.Meters = LaserData.Meters;
        Globals.cFile.StoreNotes = Globals.StoreNotes;
       Globals.cFile.Resection = chkResection.isChecked() && (chkResection.getVisibility() == View.VISIBLE);

        CheckBox chkReminders = (CheckBox) findViewById(R.id.chkReminders);
        Globals.cFile.Reminders = chkReminders.isChecked();
        Globals.Reminders = chkReminders.isChecked();
        Globals.cFile.StoreNotes = Globals.StoreNotes;
        Globals.cFile.PlotLabels = Globals.PlotLabels;

        LaserData.Reshoot = false;

        Globals.cFile.InstHT = txtIH.getValueAsDouble();
        LaserData.InstHT = Globals.cFile.InstHT;

        // Paired methods share an init method because their starting records are the same; only
        // the later screens differ.
        switch (surveyTypeDescription.SurveyMethod) {
            case stRadialTP:
            case stVolumeTP:
                theIntent = initRadialTPVolumeTP();
                break;
            case stRangeRange:
                theIntent = initRangeRange();
                break;
            case stRadialAE:
            case stVolumeAE:
                theIntent = initRadialAE();
                break;
            case stRadialAZ:
            case stVolumeAZ:
                theIntent = initRadialAZ();
                break;
            case stBaseline:
                theIntent = initBaselineOffset();
                break;
        }

        // CLEAR_TOP drops any activities above the target if it is already running, NEW_TASK
        // starts it as a new task, and NO_ANIMATION skips the transition.
        theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(theIntent);
        Globals.SaveAppSettings();
    }

    /**
     * Seeds range-range with two control points: record 1 holds the origin with the target height,
     * and record 2 is the reference position. CP1 is 1, CP2 is 2 and CPmax is 2. It returns the
     * GPS origin screen when GPS is on and otherwise the manual CP2 entry screen.
     */
    private Intent initRangeRange() {
        Intent theIntent;

        // Reference height comes from the CP1 field and target height from the hidden CP2 field,
        // which assertRangeRange filled from LaserData.TargetHT.
        Globals.cFile.RefHeight = txtCP1TH.getValueAsDouble();
        LaserData.RefHeight = Globals.cFile.RefHeight;
        Globals.cFile.TargetHT = txtCP2TH.getValueAsDouble();
        LaserData.TargetHT = Globals.cFile.TargetHT;

        Globals.cFile.CP1 = 1;
        Globals.cFile.CP2 = 2;
        Globals.cFile.CPmax =2;
        Globals.cLastRecord = null;

        // first point holds the current origin coordinates
        Globals.cFile.Orientation = Record.OrientationType.Left;
        Globals.record = new Record();
        Globals.record.CP1 = 0;
        Globals.record.setCP2(0);
        Globals.record.CpNum = 1;
        // Point numbers come from the file's allocator in the order the records are created, so
        // the origin is allocated before the second control point.
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Orientation = Record.OrientationType.Left;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.Note = getResources().getString(R.string.TXT_CP1);
        Globals.record.Shot1.TargetHt = LaserData.TargetHT;
        Globals.records.add(Globals.record);

        // second point is the horizontal reference line position
        Globals.record = new Record();
        Globals.record.CP1 = 0;
        Globals.record.setCP2(0);
        Globals.record.CpNum = 2;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Orientation = Record.OrientationType.Left;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.Note = getResources().getString(R.string.TXT_CP2);

        Globals.records.add(Globals.record);

        theIntent = Globals.cFile.GPS ? new Intent(this, RR_gps_origin_step1.class) :
            new Intent(this, RR_origin_enter_cp2.class);

        return theIntent;
    }

    /**
     * Seeds a radial or volume angle survey with an origin record as control point 1. With
     * resection it adds a left and then a right control point whose numbers come from AllocateCP,
     * so the record order is origin, left, right. Reference height is fixed at 0 and the target
     * height is taken from the CP1 field.
     */
    private Intent initRadialAE() {
        Intent theIntent;

        Globals.cFile.RefHeight = 0.0;
        Globals.cFile.TargetHT = txtCP1TH.getValueAsDouble();
        LaserData.TargetHT = Globals.cFile.TargetHT;

        Globals.record = new Record();

        Globals.cFile.CP1 = 1;
        Globals.cFile.ClassificationMode = Feature.Mode.Point;
        Globals.cLastRecord = null;

        Globals.record.CpNum = 1;
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Note = getResources().getString(R.string.TXT_ORIGIN);

        Globals.records.add(Globals.record);

        if (Globals.cFile.Resection) {
            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_LEFTCP);

            Globals.records.add(Globals.record);

            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_RIGHTCP);

            Globals.records.add(Globals.record);

            // With resection the survey starts at the first resection screen; otherwise it starts
            // at the origin screen, using the GPS variant when GPS is on.
            theIntent = Globals.cFile.GPS ? new Intent(this, RAE_gps_resection_cp1.class) :
                    new Intent(this, RAE_resection_cp1.class);

        } else {
            theIntent = Globals.cFile.GPS ? new Intent(this, RAE_gps_origin_step1.class) :
                    new Intent(this, RAE_origin.class);
        }

        return theIntent;
    }

    /**
     * Same seeding as initRadialAE, with origin, then left and right control points when resection
     * is on, but it routes to the azimuth screens.
     */
    private Intent initRadialAZ() {
        Intent theIntent;

        Globals.cFile.RefHeight = 0.0;
        Globals.cFile.TargetHT = txtCP1TH.getValueAsDouble();
        LaserData.TargetHT = Globals.cFile.TargetHT;

        Globals.record = new Record();

        Globals.cFile.CP1 = 1;
        Globals.cFile.ClassificationMode = Feature.Mode.Point;
        Globals.cLastRecord = null;

        Globals.record.CpNum = 1;
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Note = getResources().getString(R.string.TXT_ORIGIN);

        Globals.records.add(Globals.record);

        if (Globals.cFile.Resection) {

            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_LEFTCP);

            Globals.records.add(Globals.record);

            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_RIGHTCP);

            Globals.records.add(Globals.record);

            theIntent = Globals.cFile.GPS ? new Intent(this, RAZ_gps_resection_cp1.class) :
                    new Intent(this, RAZ_resection_cp1.class);
        } else {
            theIntent = Globals.cFile.GPS ? new Intent(this, RAZ_gps_origin.class) :
                    new Intent(this, RAZ_origin.class);
        }

        return theIntent;
    }

    /**
     * Baseline starts with just the origin as control point 1: CP2 is 0 and CPmax is 1. Reference
     * and target heights come from the two visible height fields, both of which were validated in
     * next.
     */
    private Intent initBaselineOffset() {
        Intent theIntent;

        Globals.cFile.RefHeight = txtCP1TH.getValueAsDouble();
        LaserData.RefHeight = Globals.cFile.RefHeight;
        Globals.cFile.TargetHT = txtCP2TH.getValueAsDouble();
        LaserData.TargetHT = Globals.cFile.TargetHT;

        Globals.cFile.CP1 = 1;
        Globals.cFile.CP2 = 0;
        Globals.cFile.CPmax =1;
        Globals.cLastRecord = null;

        Globals.cFile.Orientation = Record.OrientationType.Left;
        Globals.record = new Record();
        Globals.record.CP1 = 0;
        Globals.record.setCP2(0);
        Globals.record.CpNum = 1;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Orientation = Record.OrientationType.Left;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.Note = getResources().getString(R.string.TXT_ORIGIN);

        Globals.records.add(Globals.record);

        theIntent = Globals.cFile.GPS ? new Intent(this, BL_gps_origin_step1.class) :
                new Intent(this, BL_origin.class);

        return theIntent;
    }

    /**
     * Seeds the TP methods the same way as the radial ones, with origin, then left and right
     * control points when resection is on. It returns the TP resection screen or the TP origin
     * screen, with GPS variants.
     */
    private Intent initRadialTPVolumeTP() {
        Intent theIntent;

        Globals.cFile.RefHeight = 0.0;
        Globals.cFile.TargetHT = txtCP1TH.getValueAsDouble();
        LaserData.TargetHT = Globals.cFile.TargetHT;

        Globals.record = new Record();

        Globals.cFile.CP1 = 1;
        Globals.cFile.ClassificationMode = Feature.Mode.Point;
        Globals.cLastRecord = null;

        Globals.record.CpNum = 1;
        Globals.record.Orientation = Record.OrientationType.Fore;
        Globals.record.feature.Type = Feature.Mode.Point;
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.Note = getResources().getString(R.string.TXT_ORIGIN);

        Globals.records.add(Globals.record);

        if (Globals.cFile.Resection) {

            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_LEFTCP);

            Globals.records.add(Globals.record);

            Globals.record = new Record();

            Globals.cFile.ClassificationMode = Feature.Mode.Point;

            Globals.record.CpNum = Globals.cFile.AllocateCP();
            Globals.record.Orientation = Record.OrientationType.Fore;
            Globals.record.feature.Type = Feature.Mode.Point;
            Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
            Globals.record.Note = getResources().getString(R.string.TXT_RIGHTCP);

            Globals.records.add(Globals.record);

            theIntent = Globals.cFile.GPS ? new Intent(this, RTP_gps_resection_cp1.class) :
                    new Intent(this, RTP_resection_cp1.class);
        } else {
            theIntent = Globals.cFile.GPS ? new Intent(this, RTP_gps_origin_step1.class) :
                    new Intent(this, RTP_origin.class);
        }

        return theIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // This sets the menu icon images.

        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Records which screen opened the menu before the shared helper handles the item, so the
        // helper can refer back to this activity.
        Globals.callingClass = "com.syvara.mapsmart.ActivityClasses.ActivityNewFile";

        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }
}
