/*
 * Runs app screens under Robolectric in the order a user reaches them. It keeps one shared
 * controller, front, for the screen in front, so that each newly opened screen first pauses and
 * stops the one before it, as the system would. Most helpers finish by running the main looper, so
 * the listener callbacks, dialogs and started Intents that the app posts are in place before the
 * caller asserts. A flow begins with newFile or pickGpsProvider, which both forget any earlier
 * front. It moves on with started or follow, tap and dialog, and ends with closeFront. GPS fixes
 * go through the shadow LocationManager after locationServicesOn.
 */
package com.syvara.mapsmart.ActivityClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile.SurveyMethodType;
import com.syvara.mapsmart.Objects.SurveyTypeDescriptionCollection;
import com.syvara.mapsmart.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Drives the screens as a user does: the New File form, buttons by their onClick handler, the next screen, its dialogs. */
final class SetupHost {

    /**
     * Controller of the screen last started through open, or null when there is none. Because it
     * is static it outlives a test, which is why newFile and pickGpsProvider clear it before
     * opening anything.
     */
    private static ActivityController<? extends Activity> front;

    /**
     * Runs every task on the main looper that is due now; work scheduled later stays queued, which
     * is why fix advances the clock with idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the New File form and taps Next; returns the form (its started Intent is the first set-up screen). */
    static ActivityNewFile newFile(String name, String laser, SurveyMethodType method, boolean meters, boolean gps, boolean resection) {
        // Clearing front means open below starts the form without pausing anything left from
        // another flow.
        front = null;
        ActivityNewFile nf = open(ActivityNewFile.class, new Intent());
        type(nf, R.id.txtNewFileName, name);
        int d = 0;
        // The index stays 0 when no description has this EnglishName; when several match, the last
        // one wins, e.g. matches at positions 2 and 5 select 5.
        for (int i = 0; i < Globals.laserDescriptions.size(); i++) if (Globals.laserDescriptions.get(i).EnglishName.equals(laser)) d = i;
        ((Spinner) nf.findViewById(R.id.device_spinner)).setSelection(d);
        // Runs the spinner's selection callback, so whatever the form does on a device change has
        // happened before the survey type is set.
        idle();
        // The chosen laser's SurveyClass picks both the survey-type spinner and the list that is
        // searched: the angle or compass variants, or plain Bluetooth for any other class.
        int spinner = R.id.spinner_bluetooth_survey_type;
        SurveyTypeDescriptionCollection types = Globals.bluetoothSurveyDescriptions;
        switch (Globals.laserDescriptions.get(d).SurveyClass) {
            case BluetoothWithAngle: spinner = R.id.spinner_bluetooth_angle_survey_type; types = Globals.bluetoothAngleSurveyDescriptions; break;
            case BluetoothWithCompass: spinner = R.id.spinner_bluetooth_compass_survey_type; types = Globals.bluetoothCompassSurveyDescriptions; break;
            default: break;
        }
        // If no description has this SurveyMethod, the spinner keeps its current selection; if
        // several do, the last is selected.
        for (int i = 0; i < types.size(); i++) if (types.get(i).SurveyMethod == method) ((Spinner) nf.findViewById(spinner)).setSelection(i);
        idle();
        ((CheckBox) nf.findViewById(meters ? R.id.chkMeters : R.id.chkFeet)).setChecked(true);
        ((CheckBox) nf.findViewById(R.id.chkGPS)).setChecked(gps);
        ((CheckBox) nf.findViewById(R.id.chkResection)).setChecked(resection);
        ((CheckBox) nf.findViewById(R.id.chkReminders)).setChecked(false);
        // The Intent that the Next handler starts stays queued for started or follow to read.
        tap(nf, "next");
        return nf;
    }

    /** Starts a screen as the system does: the one in front (in this run's app) pauses and stops first. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Only a controller whose screen belongs to this run's Application is paused and stopped;
        // one left from an earlier test holds a different Application and is left alone.
        if (front != null && front.get().getApplication() == RuntimeEnvironment.getApplication()) front.pause().stop();
        // setup() takes the new screen through create, start and resume and makes it visible, as a
        // launch would.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        front = c;
        idle();
        return c.get();
    }

    /** Starts the screen an Intent names, as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The class is loaded by the name in the Intent's component; a name with no class
            // fails the test as an AssertionError rather than a checked exception.
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the app started last, which must be {@code cls}. */
    static Intent started(Class<?> cls) {
        // Removes one queued Intent from the application's list, so repeated calls read different
        // Intents; null means none is queued since the list was last read or cleared.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Starts the screen the app started last, which must be {@code cls}. */
    static <T extends Activity> T follow(Class<T> cls) {
        // Idling first makes sure an Intent posted by the last action has been queued before it is
        // read.
        idle();
        return open(cls, started(cls));
    }

    /** Taps the view whose android:onClick names {@code handler}. */
    static void tap(Activity a, String handler) {
        // The search starts at the decor view, so a view nested at any depth of the layout can be
        // found.
        View v = byHandler(a.getWindow().getDecorView(), handler);
        assertNotNull("no view calls " + handler, v);
        v.performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search: a view is checked before its children, and children go in
     * index order, so the first match in layout order is returned; returns null when nothing
     * matches.
     */
    private static View byHandler(View v, String handler) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l != null) {
            try {
                // A view whose android:onClick comes from XML carries a listener that keeps the
                // handler name in the field mMethodName, and this compares that field. A listener
                // set in code lacks the field, so getField throws and only that view is skipped;
                // its children are still searched.
                if (handler.equals(ReflectionHelpers.getField(l, "mMethodName"))) return v;
            } catch (RuntimeException notDeclared) {
                // a listener set in code
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = byHandler(((ViewGroup) v).getChildAt(i), handler);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * The id must name an EditText on this screen; otherwise the cast or the lookup fails and the
     * test errors.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads any TextView subclass, including EditText and Button.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The alert dialog shown last, once what the app posted has run. */
    static AlertDialog dialog() {
        // Idles first so a dialog the app posted is already shown; returns null if no alert dialog
        // has been shown.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog d) {
        // Clicks the positive button and then runs whatever its handler posts.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- GPS: Location Services fed through ShadowLocationManager

    /** The GpsStatus calls the app makes on every fix throw under Robolectric's SDK 35; the host answers them. */
    @Implements(LocationManager.class)
    public static class GpsStatusHost extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Reports the listener as added without keeping it, so it never receives status
            // updates.
            return true;
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Returns the caller's GpsStatus when one is given; otherwise returns an empty one
            // from GpsStatus's static createEmpty, called by reflection.
            return status != null ? status : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
        }
    }

    /**
     * The LocationManager of this run's Application; both GPS helpers act on its shadow.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location Services on before the app starts; then, as a user, picks it in the GPS settings. */
    static void locationServicesOn() {
        // Both switches are set: location as a whole, and the GPS provider on its own.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void pickGpsProvider(String name) {
        // Cleared so that the settings screen opens without pausing a screen from another flow.
        front = null;
        DialogGPSSettings g = open(DialogGPSSettings.class, new Intent());
        for (int i = 0; i < Globals.gpsProviders.size(); i++) {
            // The last provider with this Name is selected; an unknown name leaves the default
            // selected, and the assertion below then fails.
            if (Globals.gpsProviders.get(i).Name.equals(name)) ((Spinner) g.findViewById(R.id.spinnerGpsProvider)).setSelection(i);
        }
        tap(g, "save_gps_settings");
        // Confirms that saving reached Globals.gpsProvider.
        assertEquals(name, Globals.gpsProvider.Name);
        // The settings screen is not one the test follows, so it is stopped here, and front is
        // cleared so the next open pauses nothing.
        front.pause().stop();
        front = null;
        // Drops any Intents the settings screen started, so that started and follow read only
        // those from the flow under test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The receiver reports a fix; fixes come at least 5 s apart, as the app asks for. */
    static void fix(double lat, double lon, double altitude, float accuracy) {
        // Advances the main looper clock by 6 s, running whatever falls due. Two fix calls in a
        // row are therefore 6 s apart, more than the 5 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(altitude);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both read after the advance, so the fix carries the
        // current times.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with the shadow manager; the idle that
        // follows runs the app's callbacks.
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }

    /** Stops the screen in front (its GPS or Bluetooth GPS), at the end of a test. */
    static void closeFront() {
        // Afterwards no controller is held, so the next open pauses nothing.
        if (front != null) front.pause().stop();
        front = null;
    }

    /**
     * Never instantiated; every member is static.
     */
    private SetupHost() {
    }
}
