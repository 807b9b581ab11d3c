/*
 * Gets positions from Android's LocationManager GPS provider, copies them into the fields
 * inherited from GPS and posts updateGPSfields to the UI thread. startGPS registers this object
 * for location updates every 5 seconds with no distance minimum, plus a GpsStatus listener whose
 * events recount the listed satellites; stopGPS removes both. Each fix clears the optional-value
 * flags, fills hrms, vrms, heights, differential status and age and the mock provider from the
 * Location extras when present, and falls back to the Location's own accuracy and altitude.
 */
package com.syvara.mapsmart.SupportClasses;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Iterator;

public class GPS_location_services extends GPS implements LocationListener, GpsStatus.Listener {

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; //meters
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000 * 5; // 5 seconds
    public LocationManager locationManager;
    public Location location;
    public GpsStatus mStatus;
    public String mockProvider = "";
    public Boolean bMOCKPROVIDER = false;

    /**
     * Implemented by a context that wants update notice; startGPS takes it from the context it is
     * given.
     */
    public interface OnGpsUpdateListener {
        void onGpsUpdate();
    }

    private OnGpsUpdateListener mOnGpsUpdateListener;

    public void startGPS(Context context)
    {
        super.startGPS(context);
        try
        {
            // A context that does not implement the interface makes the cast throw, which is
            // swallowed and leaves the listener null.
            mOnGpsUpdateListener = (OnGpsUpdateListener) context;
        } catch (Exception e)
        {
        }

        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Registration happens only if the GPS provider is enabled; otherwise bGPSEnabled
            // stays false and no callbacks arrive.
            bGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (bGPSEnabled) {
                // Registration is guarded by the location field being null; stopGPS resets it to
                // null so a later startGPS registers again.
                if (location == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, (LocationListener) this);
                    locationManager.addGpsStatusListener((GpsStatus.Listener) this);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            bGPSEnabled = false;
        }
    }   //   startgps

    public void stopGPS()
    {
        super.stopGPS();
        if (locationManager != null) {
            // Both location updates and the GpsStatus listener are removed here.
            locationManager.removeUpdates(GPS_location_services.this);
            // Like addGpsStatusListener in startGPS, this throws where the GpsStatus APIs are blocked.
            try {
                locationManager.removeGpsStatusListener(GPS_location_services.this);
            } catch (Exception e) {
            }
        }
        location = null;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Passing the previous status lets the manager refill that object instead of creating a
        // new one.
        mStatus = locationManager.getGpsStatus(mStatus);
        // The flag is cleared on every status event, so the count below is stored without being
        // marked as set; only a fix whose extras carry satellites sets it true.
        bSATELLITES = false;
        if (mStatus != null) {
            Iterable<GpsSatellite> myObjects = mStatus.getSatellites();
            if (myObjects != null) {
                Iterator<GpsSatellite> intObject = myObjects.iterator();
                // Every satellite the status lists is counted; if the status or its list is null
                // the previous count stays.
                this.satellites = 0;
                while (intObject.hasNext()) {
                    GpsSatellite b = intObject.next();
                    this.satellites++;
                }
            }
        }
        mAct.runOnUiThread(updateGPSfields);
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the satellite count from the status callback; replaced only when the extras carry a
        // "satellites" value.
        mockProvider = "";
        // Every optional-value flag is cleared first, so a value counts for this fix only if its
        // extra is present and parses.
        bHRMS = false;
        bVRMS = false;
        bMSLHEIGHT = false;
        bUNDULATION = false;
        bELLIPSOIDALHEIGHT = false;
        bDIFFSTATUS = false;
        bDIFFAGE = false;
        bMOCKPROVIDER = false;
        Bundle extras = location.getExtras();
        if (extras != null) {
            if (extras.containsKey("satellites"))
            {
                // String.valueOf accepts an Integer or a String extra alike before parsing.
                String js = String.valueOf(extras.get("satellites"));
                if (js != null) {
                    this.satellites = Integer.parseInt(js);
                    bSATELLITES = true;
                }
            }
            if (extras.containsKey("hrms")) {
                String s = extras.getString("hrms");
                if (s != null) try {
                    hrms = Utilities.round(Float.parseFloat(s), 2);
                    bHRMS = true;
                }
                catch (Exception e){}
            }
            if (extras.containsKey("vrms")) {
                String s = extras.getString("vrms");
                if (s != null) try {
                    vrms = Utilities.round(Float.parseFloat(s), 2);
                    bVRMS = true;
                }
                catch (Exception e){}
            }
            if (extras.containsKey("mslHeight")) {
                String s = extras.getString("mslHeight");
                if (s != null) try {
                    mslheight = Utilities.round(Float.parseFloat(s), 2);
                    bMSLHEIGHT = true;
                } catch (Exception e) {

                }
            }

            // Both spellings of the undulation key are read; when both are present the later
            // "undulation" value wins.
            if (extras.containsKey("ondulation")) {
                String s = extras.getString("ondulation");
                if (s != null) try {
                    undulation = Float.parseFloat(s);
                    bUNDULATION = true;
                    if (bMSLHEIGHT) {
                        // Ellipsoidal height needs an mslHeight from this same fix, parsed above:
                        // 100.25 + 30.5 gives 130.75.
                        ellipsoidalheight = mslheight + undulation;
                        bELLIPSOIDALHEIGHT = true;
                    }
                }
                catch (Exception e){}
            }
            if (extras.containsKey("undulation")) {
                String s = extras.getString("undulation");
                if (s != null) try {
                    undulation = Float.parseFloat(s);
                    bUNDULATION = true;
                    if (bMSLHEIGHT) {
                        ellipsoidalheight = mslheight + undulation;
                        bELLIPSOIDALHEIGHT = true;
                    }
                } catch (Exception e) {
                }
            }

            if (extras.containsKey("diffStatus")) {
                // Codes 1 to 4 map to labels and set the flag; any other code leaves the label
                // empty and the flag false.
                diffstatusstring = "";
                String s = extras.getString("diffStatus");
                if (s != null) try {
                    diffstatus = Integer.parseInt(s);
                    switch (diffstatus) {
                        case 1:
                            diffstatusstring = "GPS_location_services";
                            bDIFFSTATUS = true;
                            break;
                        case 2:
                            diffstatusstring = "DGPS";
                            bDIFFSTATUS = true;
                            break;
                        case 3:
                            diffstatusstring = "Fixed";
                            bDIFFSTATUS = true;
                            break;
                        case 4:
                            diffstatusstring = "Float";
                            bDIFFSTATUS = true;
                            break;
                    }
                } catch (Exception e) {

                }
            }
            if (extras.containsKey("diffAge")) {
                String s = extras.getString("diffAge");
                if (s != null) try {
                    diffage = Float.parseFloat(s);
                    bDIFFAGE = true;
                }
                catch (Exception e){}
            }
            if (extras.containsKey("mockProvider")) {
                mockProvider = extras.getString("mockProvider");
                bMOCKPROVIDER = true;
            }
        }  // endif extras null

        // Without an hrms extra, the Location's accuracy in metres fills it when the fix has one.
        if (bHRMS == false) {
            if (location.hasAccuracy()) {
                hrms = location.getAccuracy();
                bHRMS = true;
            }
        }
        latitude = location.getLatitude();  // Always in decimal degrees
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        // A parsed mslHeight replaces the Location's altitude.
        if (bMSLHEIGHT) altitude = mslheight;
        mAct.runOnUiThread(updateGPSfields);  // update status to user

    }

    /**
     * Builds one line listing every key and value, as "Bundle{ key => value; }Bundle"; a null
     * bundle gives null.
     */
    private String bundle2string(Bundle b) {
        if (b == null) {
            return null;
        } else {
            String string = "Bundle{";
            for (String key : b.keySet()) {
                string += " " + key + " => " + b.get(key) + ";";
            }
            string += " }Bundle";
            return string;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Clears only the flag; mockProvider keeps the last enabled provider name.
        bMOCKPROVIDER = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Any provider being enabled is recorded as the mock provider name.
        mockProvider = provider;
        bMOCKPROVIDER = true;
    }



}  // end class
