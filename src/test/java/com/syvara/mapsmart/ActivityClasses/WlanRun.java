package com.syvara.mapsmart.ActivityClasses;

import static com.syvara.mapsmart.ActivityClasses.SetupHost.follow;
import static com.syvara.mapsmart.ActivityClasses.SetupHost.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * Runs of the WLAN-instrument jobs: the app started behind the licence form, a new TruPoint survey
 * made on the New File form, the stand-in instrument found and connected from the laser-status menu.
 */
public final class WlanRun {

    private WlanRun() {
    }

    /**
     * A loopback address of this run's own (127.7.x.y from the process id), so runs of the suite
     * side by side on one machine do not meet on the stand-in's ports.
     */
    static final String ADDRESS;
    static {
        String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName(); // pid@host
        long pid = Long.parseLong(name.substring(0, name.indexOf('@')));
        ADDRESS = "127.7." + (pid / 250 % 250 + 1) + "." + (pid % 250 + 2);
    }

    /** Starts the app and the stand-in; the app's discovery is pointed at the stand-in. */
    public static StandInInstrument start() throws Exception {
        AppHost.start();
        StandInInstrument standIn = new StandInInstrument(ADDRESS);
        TruPointWLAN.BroadcastAddress = standIn.address();
        return standIn;
    }

    /** Ends the run: the app lets the instrument go (as on exit), the stand-in is switched off. */
    public static void stop(StandInInstrument standIn) {
        try {
            if (Globals.truPointWLAN != null && Globals.truPointWLAN.mSensor != null) {
                Globals.truPointWLAN.WLAN_Shutdown();
            }
        } finally {
            Globals.truPointWLAN = null;
            if (standIn != null) standIn.close();
        }
    }

    /**
     * Fills the New File form for a TruPoint survey (volume: the second WLAN survey type) and
     * presses Next; returns the first set-up screen the app starts, which must be {@code first}.
     */
    public static <T extends Activity> T newSurvey(Class<T> first, String name, boolean volume, boolean meters, boolean gps,
            boolean resection, double ih, double th) {
        ActivityNewFile form = Robolectric.buildActivity(ActivityNewFile.class).setup().get();
        ((EditText) form.findViewById(R.id.txtNewFileName)).setText(name);
        Spinner device = form.findViewById(R.id.device_spinner);
        for (int i = 0; i < Globals.laserDescriptions.size(); i++) {
            if (Globals.laserDescriptions.get(i).EnglishName.equals("TruPoint 300")) device.setSelection(i);
        }
        idle();
        ((Spinner) form.findViewById(R.id.spinner_wlan_survey_type)).setSelection(volume ? 1 : 0);
        idle();
        ((CheckBox) form.findViewById(R.id.chkMeters)).setChecked(meters);
        ((CheckBox) form.findViewById(R.id.chkFeet)).setChecked(!meters);
        ((CheckBox) form.findViewById(R.id.chkGPS)).setChecked(gps);
        ((CheckBox) form.findViewById(R.id.chkResection)).setChecked(resection);
        ((EditText) form.findViewById(R.id.txtIH)).setText(String.valueOf(ih));
        ((EditText) form.findViewById(R.id.txtCP1TH)).setText(String.valueOf(th));
        form.next(form.findViewById(R.id.txtNewFileName));
        return follow(first);
    }

    /** Presses the laser-status item of the screen's action bar. */
    public static void pressLaserStatus(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_laser_status));
    }

    /** Connects from the laser-status menu and waits for the library's Ready. */
    public static void connect(Activity screen, StandInInstrument standIn) {
        pressLaserStatus(screen);
        await("Ready", () -> Globals.truPointWLAN != null && Globals.truPointWLAN.mCurrenState == SensorState.Ready);
    }

    /** Presses a button of the screen. */
    public static void click(Activity screen, int id) {
        View v = screen.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        idle();
    }

    /** Lets time pass on the app's clock (its handlers' delays), running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper and the library's threads until the condition holds, 45 s at most (a
     * search listens 12 s); the app's clock moves as real time does, as on a phone.
     */
    public static void await(String what, BooleanSupplier condition) {
        long last = System.currentTimeMillis();
        long end = last + 45000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, last < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        idle();
    }
}
