/*
 * Routes action bar menu selections to their screens from one static entry point. Most items start
 * a dialog or activity by class with an intent. The file properties item builds a dialog in place
 * from Globals.cFile and Globals.records. The laser status item toggles a TruPoint WLAN link or
 * reopens the Bluetooth link, depending on the survey method of the current file. The Boolean
 * result tells the caller whether the selection was consumed, and several cases return false,
 * which leaves the caller's own handling to run.
 */
package com.syvara.mapsmart.SupportClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.ActivityClasses.ActivityHelpContents;
import com.syvara.mapsmart.ActivityClasses.ActivitySaveAs;
import com.syvara.mapsmart.ActivityClasses.DialogAboutMapSmart;
import com.syvara.mapsmart.ActivityClasses.DialogCategories;
import com.syvara.mapsmart.ActivityClasses.DialogGPSSettings;
import com.syvara.mapsmart.ActivityClasses.DialogGpsPoints;
import com.syvara.mapsmart.ActivityClasses.DialogMapSmartSettings;
import com.syvara.mapsmart.ActivityClasses.DialogMaterials;
import com.syvara.mapsmart.ActivityClasses.DialogPointDetail;
import com.syvara.mapsmart.ActivityClasses.DialogResults;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * Stateless holder for the static dispatcher; it keeps no fields, so each call reads the current
 * Globals and LaserData state afresh.
 */
public class ActionBarOptionsHelper {

    /**
     * Dispatches an action bar menu item. Returns true when the item is handled here and false
     * when it is not, so the caller can pass it on. Each dialog is started with
     * FLAG_ACTIVITY_NEW_TASK, so the context need not be an Activity; the file properties dialog
     * is shown in the window of the Activity passed as the context.
     */
    public static Boolean handleOnItemSelected(Context context, FragmentManager fm, MenuItem item){
        int id = item.getItemId();

        // Every case returns from inside its own block except laser status, which leaves its block
        // and reaches the return false after it.
        switch (id) {
            // The home item is consumed with no action, so a caller that checks the result does
            // not also act on it.
            case android.R.id.home: {
                return true;
            }
            // Requires Globals.cFile and Globals.records to be set; the units line shows meters or
            // feet according to the file's Meters flag.
            case R.id.action_mapsmart_file_properties: {
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(R.layout.dialog_file_properties, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setView(v);
                ((TextView) v.findViewById(R.id.txtFileName)).setText(Globals.cFile.Name);
                ((TextView) v.findViewById(R.id.txtLaserModel)).setText(Globals.cFile.LaserModel);
                ((TextView) v.findViewById(R.id.txtSurveyType)).setText(Globals.cFile.SurveyMethodString(context));
                ((TextView) v.findViewById(R.id.txtUnits)).setText(context.getResources().getString(Globals.cFile.Meters ? R.string.OPT_METERS : R.string.OPT_FEET));
                ((TextView) v.findViewById(R.id.txtPointCount)).setText(Integer.toString(Globals.records.size()));
                // Not cancelable, so back presses and outside touches leave the dialog open; this
                // listener does nothing, and the button's click handling is replaced after show()
                // below.
                adb.setCancelable(false).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Created but not yet shown, so the window type and show listener below are
                // applied before the dialog appears.
                final AlertDialog alert = adb.create();
                // A context that is not an Activity has no window token, so the window is set to
                // the system alert type. Where that type is not permitted, show() can fail.
                if (!(context instanceof Activity)) {
                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                // Styling runs in the show listener because the dialog's buttons exist only once
                // its views are built; the positive button gets a white background, Globals.LTIred
                // text and 20 dip text.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                        alert.getButton(alert.BUTTON_POSITIVE).setBackgroundColor(Color.WHITE);
                        alert.getButton(alert.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                        alert.getButton(alert.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    }
                });
                alert.show();
                final AlertDialog finalAlert = alert;
                // Set after show(), since getButton gives null before the dialog is shown; this
                // listener replaces the default one and dismisses the dialog itself.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finalAlert.dismiss();
                    }
                });
                return true;
            }
            case R.id.action_help: {
                Intent intent = new Intent(context, ActivityHelpContents.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure to start the activity is caught and dropped, and the item is still
                // reported as handled; the same pattern repeats for each dialog below.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_about: {
                Intent intent = new Intent(context, DialogAboutMapSmart.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            // A null results list returns false with no message, and an empty one shows a long
            // toast and also returns false; only a non-empty list opens the results dialog.
            case R.id.action_results: {
                if (Globals.results == null) {
                    return false;
                }
                if (Globals.results.size() == 0) {
                    // The toast goes through Globals.context rather than the passed context, so
                    // Globals.context must be set.
                    Toast.makeText(Globals.context, Globals.context.getString(R.string.ERR_NORESULTSHAVEBEENSTORED), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    Intent intent = new Intent(context, DialogResults.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    return true;
                }
            }
            case R.id.action_point_detail: {
                Intent intent = new Intent(context, DialogPointDetail.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_laser_status: {
                // TruPoint survey methods use the WLAN link and every other survey method uses the
                // Bluetooth link.
                switch (Globals.cFile.SurveyMethod) {
                    case stRadialTP:
                    case stVolumeTP:
                        // The WLAN object is built lazily; new Handler() binds to the calling
                        // thread's Looper, so this must run on a thread that has one, such as the
                        // UI thread.
                        if (Globals.truPointWLAN == null) {
                            Globals.truPointWLAN = new TruPointWLAN();
                            Globals.truPointWLAN.WLAN_Initialize();
                            Globals.truPointWLAN.connectionHandler = new Handler();
                        }
                        // toggle the TruPoint connection
                        if (Globals.truPointWLAN.mCurrenState == SensorState.Ready){
                            // Shutting down clears Globals.truPointWLAN, so the next selection
                            // creates and initialises a new one; the options menu is then rebuilt
                            // for the new state.
                            Globals.truPointWLAN.WLAN_Shutdown();
                            Globals.truPointWLAN = null;
                            LaserData.appCompatActivity.invalidateOptionsMenu();
                        } else {
                            Globals.truPointWLAN.searchForTruPoint();
                        }
                        break;
                    default:
                        LaserData.closeBT();
                        LaserData.openBT();
                        break;
                }
            }
            // Both survey branches end here, so the laser status item is reported as not handled
            // even after the connection has been toggled.
            return false;
            case R.id.action_mapsmart_settings: {
                Intent intent = new Intent(context, DialogMapSmartSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_gps_settings: {
                Intent intent = new Intent(context, DialogGPSSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_gps_points: {
                Intent intent = new Intent(context, DialogGpsPoints.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_categories: {
                Intent intent = new Intent(context, DialogCategories.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_materials: {
                Intent intent = new Intent(context, DialogMaterials.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
            case R.id.action_save_as: {
                Intent intent = new Intent(context, ActivitySaveAs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
                return true;
            }
        }
        // Ids not listed above are reported as not handled.
        return false;
    }
}
