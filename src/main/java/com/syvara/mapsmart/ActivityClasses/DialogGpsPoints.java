/*
 * Activity screen for keeping a saved list of GPS points in Globals.gps_points, chosen, reordered,
 * saved or deleted through the form fields and list. On resume it picks a GPS source from
 * Globals.gpsProvider and starts it, and the Start Fix button switches updating on and off through
 * Globals.gps.bGPSUpdating. Clicking a row copies that point into the fields, with pointPosition
 * recording the chosen index (-1 for none). Every change writes the list back with
 * Globals.SaveGpsPoints and rebuilds the adapter. The fields show altitude at antenna level, while
 * stored points hold ground altitude; for example, a stored 100.0 with a 1.8 antenna shows 101.8,
 * and saving 101.8 stores 100.0 again.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.GPS_bluetooth;
import com.syvara.mapsmart.SupportClasses.GPS_location_services;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Assumes Globals.gps is non-null when onCreate runs, because its status labels are assigned
 * straight away.
 */
public class DialogGpsPoints extends AppCompatActivity {

    private ListView lstGPSpoints;
    private TextView btnStartFix;
    /**
     * Antenna height is added to a stored altitude when a point is shown and subtracted when one
     * is saved.
     */
    private VEditText txtAntennaHeight;
    private VEditText txtPointName, vtxtAltitude, vtxtLatitude, vtxtLongitude;
    /**
     * Replaced by a fresh adapter each time the list changes, not updated in place.
     */
    private ArrayAdapter<String> pointsAdapter;
    /**
     * Index into Globals.gps_points of the chosen row; -1 means no row is chosen, and reorder and
     * delete do nothing in that state.
     */
    private int pointPosition;
    /**
     * Row click handlers index Globals.gps_points by list position, so these names are expected to
     * follow the same order as that list.
     */
    private String[] pointnames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_gpspoints);
        // Applies icon images across the whole outer layout before the individual views are looked
        // up.
        Utilities.set_icon_images(findViewById(R.id.gps_points_outer_layout));

        btnStartFix = (TextView) findViewById(R.id.btnStartFix);

        // The status and satellite labels are handed to the shared GPS object, which writes to
        // them while updating.
        Globals.gps.lblGPSstatus = (TextView) findViewById(R.id.lblGPSstatus);
        Globals.gps.lblSatellites = (TextView) findViewById(R.id.lblSatellites);

        vtxtAltitude = (VEditText) findViewById(R.id.txtPointAltitude);
        vtxtLatitude = (VEditText) findViewById(R.id.txtPointLatitude);
        vtxtLongitude = (VEditText) findViewById(R.id.txtPointLongitude);
        txtAntennaHeight = (VEditText) findViewById(R.id.txtAntennaHeight);
        txtPointName = (VEditText) findViewById(R.id.txtPointName);
        pointnames = Utilities.getGPSpointNames(this);
        pointsAdapter = new ArrayAdapter<>(this, R.layout.gps_point_item, R.id.text1, pointnames);

        lstGPSpoints = (ListView) findViewById(R.id.lstGPSpoints);
        lstGPSpoints.setAdapter(pointsAdapter);
        // Nothing is chosen until the user taps a row.
        pointPosition = -1;
        // Same handler as the one reattached in refresh_point_list; any change here should be made
        // in both places.
        lstGPSpoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Pauses live updating first, so the chosen point's coordinates fill the fields
                // instead of a running fix.
                if (Globals.gps.bGPSUpdating) {
                    toggleGPSupdating();
                }
                pointPosition = position;
                LatLon point = Globals.gps_points.get(position);
                txtPointName.setText(point.Name);
                vtxtLatitude.setValueAsDouble(point.Latitude);
                vtxtLongitude.setValueAsDouble(point.Longitude);
                // Shows altitude at antenna level: stored ground altitude plus the current antenna
                // height.
                vtxtAltitude.setValueAsDouble(point.getAltitude() + txtAntennaHeight.getValueAsDouble());
            }
        });

        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }

        onTapOutsideBehaviour(findViewById(R.id.gps_points_outer_layout));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces Globals.gps with a new object for the configured provider type; for any other
        // type, or with no provider, the existing object is kept.
        if (Globals.gpsProvider != null){
            switch (Globals.gpsProvider.gpsProviderType) {
                case LocationServices:
                    Globals.gps = new GPS_location_services();
                    break;
                case Bluetooth:
                    Globals.gps = new GPS_bluetooth();
                    break;
                default:
                    break;
            }
        }

        // Reloaded on each resume so the field matches the current LaserData antenna height.
        txtAntennaHeight.setValueAsDouble(LaserData.AntennaHT);

        // Started on every resume and paired with onPause, which detaches the labels again.
        Globals.gps.startGPS(this);

        Globals.gps.lblGPSstatus.setText("");
        Globals.gps.lblSatellites.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the labels from the shared GPS object, which lives beyond this activity.
        Globals.gps.disconnectGPSfromLabels();
    }

    protected void onTapOutsideBehaviour(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof VEditText) || !(view instanceof Button) || !(view instanceof Spinner)){
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(DialogGpsPoints.this);
                    return false;
                }
            });
        }
    }

    /**
     * Static so it works for any activity; it hides the keyboard of the currently focused window,
     * and any failure is ignored.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
            //e.g. no view currently has focus
        }
    }

    /**
     * Public View-taking entry point for the button; it just calls the private toggle.
     */
    public void toggleGPSupdating(View view) {
        toggleGPSupdating();
    }

    /**
     * Switches live updating on or off and updates the labels and button text to match; it does
     * nothing when Globals.gps is null.
     */
    private void toggleGPSupdating(){
        if (Globals.gps == null) return;

        // Pausing hides the status labels and puts the start caption back on the button.
        if (Globals.gps.bGPSUpdating){
            Globals.gps.bGPSUpdating = false;
            Globals.gps.lblGPSstatus.setVisibility(View.INVISIBLE);
            Globals.gps.lblSatellites.setVisibility(View.INVISIBLE);
            btnStartFix.setText(getString(R.string.BTN_STARTFIX));
        } else {
            // Starting resets the best-value tracking state and clears the three coordinate
            // fields, so old values are not taken for the new fix.
            Globals.gps.hrmsBest = 999999f;
            Globals.gps.bHRMS = false;
            Globals.gps.lblGPSstatus.setVisibility(View.VISIBLE);
            Globals.gps.lblSatellites.setVisibility(View.VISIBLE);
            vtxtLatitude.setText("");
            vtxtLongitude.setText("");
            vtxtAltitude.setText("");
            btnStartFix.setText(getString(R.string.BTN_PAUSE));
            // The flag is set last, after the labels and fields are ready.
            Globals.gps.bGPSUpdating = true;
        }

        // Both paths end with a blank status and the satellite-search message, ready for the next
        // state.
        Globals.gps.lblGPSstatus.setText("");
        Globals.gps.lblGPSstatus.invalidate();
        if (Globals.gps.lblSatellites != null) {
            Globals.gps.lblSatellites.setText(R.string.TXT_LOOKINGFORSATELLITES);
        }
        Globals.gps.lblSatellites.invalidate();
        btnStartFix.invalidate();
    }

    public void shift_dn(View view){
        // No-op with nothing chosen or when the chosen point is already last; for example, with 3
        // points only positions 0 and 1 can move down.
        if (pointPosition == Globals.gps_points.size()-1 || pointPosition == -1){
            return;
        }
        if (Globals.gps.bGPSUpdating) {
            toggleGPSupdating();
        }
        // Remove-then-insert at index+1 swaps the point with its lower neighbour; with [A,B,C] and
        // position 0 this gives [B,A,C].
        final LatLon point = Globals.gps_points.remove(pointPosition);
        final int newPosition = pointPosition + 1;
        Globals.gps_points.add(newPosition,point);
        txtPointName.setText(point.Name);
        vtxtLatitude.setValueAsDouble(point.Latitude);
        vtxtLongitude.setValueAsDouble(point.Longitude);
        vtxtAltitude.setValueAsDouble(point.getAltitude() + txtAntennaHeight.getValueAsDouble());
        Globals.SaveGpsPoints();
        pointnames = Utilities.getGPSpointNames(this);
        pointsAdapter = new ArrayAdapter<>(this, R.layout.gps_point_item, R.id.text1, pointnames);
        lstGPSpoints.setAdapter(pointsAdapter);
        lstGPSpoints.invalidate();
        // Selection is posted so it runs after the new adapter has laid out its rows;
        // pointPosition stays at the old index until then.
        lstGPSpoints.post(new Runnable(){
            @Override
            public void run() {
                lstGPSpoints.requestFocusFromTouch();
                lstGPSpoints.setSelection(newPosition);
                lstGPSpoints.requestFocus();
                pointPosition = newPosition;
            }
        });
    }

    public void shift_up(View view){
        // Covers both no selection (-1) and the first row (0), which cannot move up.
        if (pointPosition < 1){
            return;
        }
        if (Globals.gps.bGPSUpdating) {
            toggleGPSupdating();
        }
        final LatLon point = Globals.gps_points.remove(pointPosition);
        // Mirror of shift_dn: moving index 2 of [A,B,C] gives [A,C,B], and the point stays shown
        // in the fields.
        final int newPosition = pointPosition - 1;
        Globals.gps_points.add(newPosition,point);
        txtPointName.setText(point.Name);
        vtxtLatitude.setValueAsDouble(point.Latitude);
        vtxtLongitude.setValueAsDouble(point.Longitude);
        vtxtAltitude.setValueAsDouble(point.getAltitude() + txtAntennaHeight.getValueAsDouble());
        Globals.SaveGpsPoints();
        pointnames = Utilities.getGPSpointNames(this);
        pointsAdapter = new ArrayAdapter<>(this, R.layout.gps_point_item, R.id.text1, pointnames);
        lstGPSpoints.setAdapter(pointsAdapter);
        lstGPSpoints.invalidate();
        lstGPSpoints.post(new Runnable(){
            @Override
            public void run() {
                lstGPSpoints.requestFocusFromTouch();
                lstGPSpoints.setSelection(newPosition);
                lstGPSpoints.requestFocus();
                pointPosition = newPosition;
            }
        });
    }

    /**
     * Saves the form as a point: every field must pass validation, in this order, or nothing
     * happens.
     */
    public void save_gps_point(View view){
        if (!txtPointName.isValid()) return;
        if (!vtxtAltitude.isValid()) return;
        if (!txtAntennaHeight.isValid()) return;
        if (!vtxtLatitude.isValid()) return;
        if (!vtxtLongitude.isValid()) return;
        // Updating is paused before the fields are read and the point is stored.
        if (Globals.gps.bGPSUpdating) {
            toggleGPSupdating();
        }
        // Exact, case-sensitive name match; the loop checks every point and only records whether
        // any match exists.
        Boolean exists = false;
        final String pointName = txtPointName.getText().toString();
        for ( LatLon point : Globals.gps_points ){
            if (point.Name.equals(pointName)){
                exists = true;
            }
        }

        // A duplicate name asks before overwriting; a new name is added at once with no prompt.
        if (exists){
            //ask to update;
            String s = getString(R.string.QRY_UPDATECOORDINATESFOR) + " " + pointName + getString(R.string.QRY_QUESTIONMARK);
            LayoutInflater layoutInflater = LayoutInflater.from(DialogGpsPoints.this);
            View promptView = layoutInflater.inflate(R.layout.dialog_confirm_yes_no, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DialogGpsPoints.this);
            alertDialogBuilder.setView(promptView);
            final TextView txtPrompt = (TextView) promptView.findViewById(R.id.txtConfirmPrompt);
            // The builder's button handlers are empty; the real actions are attached to the
            // buttons after show(), when they can be looked up.
            alertDialogBuilder.setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).setPositiveButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {}
                    });
            final AlertDialog alert = alertDialogBuilder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });
            alert.show();
            // The prompt text is set on the inflated layout after the dialog is shown.
            txtPrompt.setText(s);

            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            // Confirming dismisses the dialog and then updates the first point with this name.
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    alert.dismiss();
                    commitPoint(pointName,true);
                }
            });

        } else {
            commitPoint(pointName,false);
        }
    }

    /**
     * With boolUpdate true, the first point whose name matches is edited in place; otherwise a new
     * point is built and appended.
     */
    private void commitPoint(String pointName,Boolean boolUpdate){
        LatLon point = new LatLon();
        if (boolUpdate) {
            for ( LatLon candidate : Globals.gps_points ){
                if (candidate.Name.equals(pointName)){
                    point = candidate;
                    break;
                }
            }
        } else {
            point.Name = pointName;

        }
        //The stored altitude is at ground level, so the antenna height is subtracted.
        point.setAltitude(vtxtAltitude.getValueAsDouble() - txtAntennaHeight.getValueAsDouble());
        // Latitude and longitude are stored as typed, with no antenna adjustment.
        point.Latitude = vtxtLatitude.getValueAsDouble();
        point.Longitude = vtxtLongitude.getValueAsDouble();
        // Only new points are appended; updated ones already sit in the list.
        if (!boolUpdate) {
            Globals.gps_points.add(point);
        }
        Globals.SaveGpsPoints();
        // The refresh clears the fields and resets pointPosition to -1, so the saved point is no
        // longer chosen for reorder or delete.
        refresh_point_list();
        // Scrolls to the last row, where a newly added point ends up.
        lstGPSpoints.setSelection(Globals.gps_points.size()-1);
    }

    /**
     * Rebuilds the list after an add, update or delete, clearing the selection and the name and
     * coordinate fields; the antenna height is left unchanged.
     */
    private void refresh_point_list(){
        pointPosition = -1;
        pointnames = Utilities.getGPSpointNames(this);
        pointsAdapter = new ArrayAdapter<>(this, R.layout.gps_point_item, R.id.text1, pointnames);
        lstGPSpoints.setAdapter(pointsAdapter);
        // Reattached with the new adapter; it matches the onCreate handler, including pausing
        // updates and the antenna offset on altitude.
        lstGPSpoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                if (Globals.gps.bGPSUpdating) {
                    toggleGPSupdating();
                }
                pointPosition = position;
                LatLon point = Globals.gps_points.get(position);
                txtPointName.setText(point.Name);
                vtxtLatitude.setValueAsDouble(point.Latitude);
                vtxtLongitude.setValueAsDouble(point.Longitude);
                vtxtAltitude.setValueAsDouble(point.getAltitude() + txtAntennaHeight.getValueAsDouble());
            }
        });
        lstGPSpoints.invalidate();
        txtPointName.setText("");
        txtPointName.invalidate();
        vtxtAltitude.setText("");
        vtxtAltitude.invalidate();
        vtxtLatitude.setText("");
        vtxtLatitude.invalidate();
        vtxtLongitude.setText("");
        vtxtLongitude.invalidate();
    }

    /**
     * Asks before removing the chosen point; with nothing chosen it does nothing.
     */
    public void delete_gps_point(View view){
        if (pointPosition == -1){
            return;
        }
        if (Globals.gps.bGPSUpdating) {
            toggleGPSupdating();
        }

        // The prompt names the point at the current index, read before the dialog opens.
        String s = getString(R.string.QRY_DELETE) + " " + Globals.gps_points.get(pointPosition).Name + getString(R.string.QRY_QUESTIONMARK);
        LayoutInflater layoutInflater = LayoutInflater.from(DialogGpsPoints.this);
        View promptView = layoutInflater.inflate(R.layout.dialog_confirm_yes_no, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DialogGpsPoints.this);
        alertDialogBuilder.setView(promptView);
        final TextView txtPrompt = (TextView) promptView.findViewById(R.id.txtConfirmPrompt);
        alertDialogBuilder.setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {}
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        txtPrompt.setText(s);

        // Only the delete button gets a custom handler; cancel keeps the builder's empty listener
        // and simply closes the dialog.
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                alert.dismiss();
                // Removes by the index held when confirm is pressed, then saves and refreshes,
                // which resets pointPosition to -1.
                Globals.gps_points.remove(pointPosition);
                Globals.SaveGpsPoints();
                refresh_point_list();
            }
        });

    }

    /**
     * Up navigation goes to ActivityMain unless a calling class or a current file points somewhere
     * else.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = new Intent(this, ActivityMain.class);
        // A calling class name is used once: it is cleared whether or not the class loads, and a
        // failed load keeps the ActivityMain intent.
        if (Globals.callingClass != ""){
            try {
                intent = new Intent(this, Class.forName(Globals.callingClass));
                Globals.callingClass = "";
            } catch (Exception e) {
                Globals.callingClass = "";
            }
        }
        else if (Globals.cFile != null) {
            //if Globals.cFile != null,
            //we're here from another activity, so return to it
            intent = Utilities.getReturnIntent(this);
        }
        return intent;
    }
}
