/*
 * Holds the latest GPS fix and shows it in an Activity's views. Each optional quality value is
 * paired with a b-prefixed flag that updateGPSstatus checks before using it, and the position
 * views are refreshed only when a fix's HRMS beats the best seen so far. The expected order is
 * startGPS with an Activity, which binds the views, then toggleGPSupdating to turn updates on.
 * After that, updateGPSstatus runs, directly or through updateGPSfields, to push the stored values
 * out, and stopGPS hides the labels and drops the view references. Static helpers list the
 * available providers and convert degree-and-minute strings to decimal degrees.
 */
package com.syvara.mapsmart.SupportClasses;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.GPSprovider;
import com.syvara.mapsmart.Objects.GpsTextView;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;

import java.util.ArrayList;

public class GPS {

    /**
     * Set true only when connectGPSlabels finishes without an exception; cleared by stopGPS.
     */
    public Boolean bGPSEnabled = false;
    /**
     * Gate for updateGPSstatus, which does nothing while this is false.
     */
    public Boolean bGPSUpdating = false;

    public TextView lblGPSstatus;
    public TextView lblSatellites;

    public double altitude = 0;
    public double latitude = 0;
    public double longitude = 0;

    public float hrms = 0;
    /**
     * Best (lowest) HRMS accepted so far; the large start value lets the first reported HRMS
     * through.
     */
    public float hrmsBest = 100000000;
    public Boolean bHRMS = false;

    public float vrms = 0;
    public Boolean bVRMS = false;

    public float mslheight = 0;
    public Boolean bMSLHEIGHT = false;

    public float undulation = 0;
    public Boolean bUNDULATION = false;

    public float ellipsoidalheight = 0;
    public Boolean bELLIPSOIDALHEIGHT = false;

    public int diffstatus = 0;
    public String diffstatusstring = "";
    public Boolean bDIFFSTATUS = false;

    public float diffage = 0;
    public Boolean bDIFFAGE = false;

    public int satellites = 0;
    public Boolean bSATELLITES = false;

    public VEditText txtAntennaHeight;

    public VEditText vtxtAltitude;
    public VEditText vtxtLatitude;
    public VEditText vtxtLongitude;

    public VEditText txtBaselineAZ;

    public GpsTextView txtAltitude;
    public GpsTextView txtLatitude;
    public GpsTextView txtLongitude;

    protected Context mContext;
    protected Activity mAct;

    public GPS() {
        bHRMS = false;
        hrmsBest = 100000000;
        bVRMS = false;
        bMSLHEIGHT = false;
        bUNDULATION = false;
        bELLIPSOIDALHEIGHT = false;
        bDIFFSTATUS = false;
        bDIFFAGE = false;
        bSATELLITES = false;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; the best-HRMS record
     * is reset so the next fix is accepted.
     */
    public void startGPS(Context context) {
        mContext = context;
        mAct = (Activity) mContext;
        connectGPSlabels();
        hrmsBest = 100000000;
        bHRMS = false;
    }

    /**
     * findViewById gives null for views absent from the current layout, and casting null succeeds,
     * so missing views leave null fields that later code checks; a view of another type throws,
     * and bGPSEnabled stays false.
     */
    public void connectGPSlabels() {

        bGPSEnabled = false;

        try {

            txtAltitude = ((GpsTextView) mAct.findViewById(R.id.txtAltitude));
            txtLatitude = ((GpsTextView) mAct.findViewById(R.id.txtLatitude));
            txtLongitude = ((GpsTextView) mAct.findViewById(R.id.txtLongitude));
            txtBaselineAZ = ((VEditText) mAct.findViewById(R.id.txtBaselineAZ));
            txtAntennaHeight = ((VEditText) mAct.findViewById(R.id.txtAntennaHeight));
            vtxtAltitude = ((VEditText) mAct.findViewById(R.id.txtPointAltitude));
            vtxtLatitude = ((VEditText) mAct.findViewById(R.id.txtPointLatitude));
            vtxtLongitude = ((VEditText) mAct.findViewById(R.id.txtPointLongitude));
            lblGPSstatus = ((TextView) mAct.findViewById(R.id.lblGPSstatus));

            if (lblGPSstatus != null) {
                lblGPSstatus.setVisibility(View.VISIBLE);
            }

            lblSatellites = ((TextView) mAct.findViewById(R.id.lblSatellites));
            if (lblSatellites != null) {
                lblSatellites.setVisibility(View.VISIBLE);
            }

            if (lblSatellites != null) {
                lblSatellites.setText("");
            }

            // if we've made it this far, we're good
            bGPSEnabled = true;

        } catch (Exception e) {
            e.printStackTrace();
            bGPSEnabled = false;
        }
    }

    /**
     * lblSatellites keeps its reference here; stopGPS hides it before calling this.
     */
    public void disconnectGPSfromLabels() {
        txtAltitude = null;
        txtLatitude = null;
        txtLongitude = null;
        vtxtAltitude = null;
        vtxtLatitude = null;
        vtxtLongitude = null;
        lblGPSstatus = null;
    }

    public void stopGPS() {
        bGPSEnabled = false;
        bGPSUpdating = false;
        if (lblGPSstatus != null) {
            lblGPSstatus.setVisibility(View.INVISIBLE);
        }
        if (lblSatellites != null) {
            lblSatellites.setVisibility(View.INVISIBLE);
        }
        disconnectGPSfromLabels();
    }

    protected Runnable updateGPSfields = new Runnable() {
        public void run() {
            updateGPSstatus();
        }
    };

    /**
     * Both status labels are used without null checks, so they must exist in the layout. The start
     * branch and the shared tail act on Globals.gps, which is this object's own state only when
     * this object is Globals.gps.
     */
    public void toggleGPSupdating() {
        if (bGPSUpdating) {
            // Pause updates
            bGPSUpdating = false;
            lblGPSstatus.setVisibility(View.INVISIBLE);
            lblSatellites.setVisibility(View.INVISIBLE);
            ((TextView) mAct.findViewById(R.id.btnStartFix)).setText(mContext.getString(R.string.BTN_STARTFIX));
        } else {
            // Start updates
            hrmsBest = (float) 999999.0;
            bHRMS = false;

            txtLatitude.setText("");
            txtLongitude.setText("");
            txtAltitude.setText("");

            ((TextView) mAct.findViewById(R.id.lblGPSstatus)).setText("");

            Globals.gps.lblGPSstatus.setVisibility(View.VISIBLE);
            Globals.gps.lblSatellites.setVisibility(View.VISIBLE);
            ((TextView) mAct.findViewById(R.id.btnStartFix)).setText(mContext.getString(R.string.BTN_PAUSE));
            Globals.gps.bGPSUpdating = true;
        }
        // Runs after a pause as well as a start, so the satellites label shows the
        // looking-for-satellites text in both cases.
        Globals.gps.lblGPSstatus.setText("");
        Globals.gps.lblGPSstatus.invalidate();
        if (Globals.gps.lblSatellites != null) {
            Globals.gps.lblSatellites.setText(R.string.TXT_LOOKINGFORSATELLITES);
        }
        Globals.gps.lblSatellites.invalidate();
        mAct.findViewById(R.id.btnStartFix).invalidate();
    }

    /**
     * Position views change only when HRMS is flagged and strictly lower than hrmsBest; e.g. HRMS
     * 3.2, then 2.5, then 2.8 updates the views twice and leaves the 2.5 fix showing. The status
     * line joins the differential status, the new best HRMS and the VRMS, so an HRMS that does not
     * improve is left out of it.
     */
    public void updateGPSstatus() {

        if (!GPS.this.bGPSUpdating) {
            return;
        }

        String s;

        // The satellite count is shown whenever it is flagged, whether or not the fix improves.
        if (bSATELLITES) {
            s = Integer.toString(satellites) + " " + mContext.getString(R.string.TXT_SATELLITES) + " ";
            if (lblSatellites != null) {
                lblSatellites.setText(s);
                lblSatellites.invalidate();
            }
        }
        s = "";
        try {
            Log.d("GPS", "Update GPS Status");

            if (bDIFFSTATUS) {
                s = diffstatusstring + " ";
            }
            if (bHRMS && hrms < hrmsBest) {
                hrmsBest = hrms;
                s = s + "HRMS: " + Float.toString(hrmsBest) + " ";
                if (txtLatitude != null) {
                    txtLatitude.setValueAsDouble(latitude);
                    txtLatitude.invalidate();
                }
                if (vtxtLatitude != null) {
                    vtxtLatitude.setValueAsDouble(latitude);
                    vtxtLatitude.invalidate();
                }
                if (txtLongitude != null) {
                    txtLongitude.setValueAsDouble(longitude);
                    txtLongitude.invalidate();
                }
                if (vtxtLongitude != null) {
                    vtxtLongitude.setValueAsDouble(longitude);
                    vtxtLongitude.invalidate();
                }
                if (txtAltitude != null) {
                    // Altitude is scaled by 3.28084 when the open file is not in meters, or
                    // LaserData when no file is open, and is then rounded to two places; e.g.
                    // 100.0 becomes 328.08.
                    Double a = altitude * ((Globals.cFile == null ? LaserData.Meters : Globals.cFile.Meters) ? 1.00 : 3.28084);
                    txtAltitude.setValueAsDouble(Utilities.round(a, 2));
                    txtAltitude.invalidate();
                }
                if (vtxtAltitude != null) {
                    Double a = altitude * ((Globals.cFile == null ? LaserData.Meters : Globals.cFile.Meters) ? 1.00 : 3.28084);
                    vtxtAltitude.setValueAsDouble(Utilities.round(a, 2));
                    vtxtAltitude.invalidate();
                }
                // The reference azimuth is the bearing from Globals.record to this fix, read back
                // from the views when they exist, so the altitude used is the rounded and possibly
                // scaled display value; it is stored in Globals.cFile and shown to three decimals.
                if (txtBaselineAZ != null && Globals.cFile != null) {
                    LatLon ll1 = new LatLon(Globals.record);
                    LatLon ll2 = new LatLon(
                            Double.valueOf(txtLatitude != null ? txtLatitude.getValueAsDouble() : Globals.gps.latitude),
                            Double.valueOf(txtLongitude != null ? txtLongitude.getValueAsDouble() : Globals.gps.longitude),
                            Double.valueOf(txtAltitude != null ? txtAltitude.getValueAsDouble() : Globals.gps.altitude)
                    );
                    Globals.cFile.RefAzimuth = ll1.Bearing(ll2);
                    txtBaselineAZ.setText(Utilities.FormatNum(Globals.cFile.RefAzimuth, 3));
                    txtBaselineAZ.invalidate();
                }
                // Screens that listen for fixes (the RR GPS screens) take this one too.
                if (mAct instanceof GPS_location_services.OnGpsUpdateListener) {
                    ((GPS_location_services.OnGpsUpdateListener) mAct).onGpsUpdate();
                }
            }
            if (bVRMS) {
                s = s + "VRMS: " + Float.toString(vrms) + " ";
            }
            // An empty status string leaves the label's previous text in place.
            if (lblGPSstatus != null) {
                if (s.length() > 0) {
                    lblGPSstatus.setText(s);
                    lblGPSstatus.invalidate();
                }
            }

        } catch (Exception e) {
            // Errors are logged and otherwise ignored; views updated before the failure keep their
            // new values.
            Log.d("GPS ERROR", e.getMessage());
            s = e.getMessage();
        }
    }

    // GPS Providers for list

    private static final long MIN_TIME_BETWEEN_UPDATES = 5000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    /**
     * Location Services comes first when the GPS provider is enabled, then one Bluetooth entry per
     * paired device name. A failure in either source is skipped so the other's entries are still
     * returned, and the list can be empty.
     */
    public ArrayList<GPSprovider> getGpsProviders(Context context) {
        ArrayList<GPSprovider> mArrayOfProviders = new ArrayList<>();
        try {
            if (isLocationManagerAvailable(context)) {
                mArrayOfProviders.add(new GPSprovider(GPSprovider.GPSproviderType.LocationServices, "Location Services"));
            }
        } catch (Exception e) {
        }
        try {
            String[] pairedGPSDeviceArray = GPS_bluetooth.getPairedGPSDevices();
            for (String deviceName : pairedGPSDeviceArray) {
                mArrayOfProviders.add(new GPSprovider(GPSprovider.GPSproviderType.Bluetooth, deviceName));
            }
        } catch (Exception e) {
        }
        return mArrayOfProviders;
    }

    /**
     * Needs the GPS provider to be enabled, not just a LocationManager; any exception counts as
     * unavailable.
     */
    public static Boolean isLocationManagerAvailable(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first two characters are whole degrees and the rest are minutes; e.g. "4807.038" with
     * "N" gives 48 + 7.038/60 = 48.1173, and a hemisphere starting with S negates it. Short or
     * non-numeric input throws.
     */
    public static double Latitude2Decimal(String lat, String NS) {
        double latitude = Double.parseDouble(lat.substring(2)) / 60.0 + Double.parseDouble(lat.substring(0, 2));
        if (NS.startsWith("S")) {
            latitude = -latitude;
        }
        return latitude;
    }

    /**
     * Works like the latitude conversion but with three degree digits; e.g. "01131.000" with "E"
     * gives 11 + 31/60 ≈ 11.5167, and a hemisphere starting with W negates it.
     */
    public static double Longitude2Decimal(String Lon, String EW) {
        double longitude = Double.parseDouble(Lon.substring(3)) / 60.0 + Double.parseDouble(Lon.substring(0, 3));
        if (EW.startsWith("W")) {
            longitude = -longitude;
        }
        return longitude;
    }

}
