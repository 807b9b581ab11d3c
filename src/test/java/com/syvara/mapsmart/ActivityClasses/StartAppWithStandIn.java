/*
 * Starts the app against a StandInInstrument reached over WLAN and runs one TruPoint survey up to
 * a zeroed angle, through WlanRun. start brings up the instrument, newSurvey passes New File and
 * the licence form, and connect connects from the laser-status menu. stop releases everything in
 * finally. What the screen and the instrument show is printed for a person to read; only the Ready
 * state is asserted.
 */
package com.syvara.mapsmart.ActivityClasses;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * Starts the app with the WLAN instrument stand-in (stubs/.../StandInInstrument): the stand-in on
 * 127.0.0.2, the app's discovery pointed at it, the app started from its launcher intent, then New
 * File behind the licence form, a TruPoint survey, connect from the laser-status menu, angle zeroed.
 * Prints what the screen and the stand-in show. Run: mvn -B test -Dtest=StartAppWithStandIn
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppWithStandIn {

    @Test
    public void runsWithTheStandIn() throws Exception {
        // start returns the running instrument; it is stopped in finally even when a later step
        // fails.
        StandInInstrument standIn = WlanRun.start();
        try {
            RTP_origin origin = WlanRun.newSurvey(RTP_origin.class, "standin", false, true, false, false, 1.5, 1.6);
            System.out.println("== " + origin.getClass().getSimpleName() + ", instrument search sent to "
                    + com.syvara.mapsmart.SupportClasses.TruPointWLAN.BroadcastAddress);
            WlanRun.connect(origin, standIn);
            System.out.println("library state: " + Globals.truPointWLAN.mCurrenState + ", status icon: "
                    + Globals.truPointWLAN.getLaserStatusIconId());
            // Hz 30, vertical 90 (level) and distance 12, the reading the next fire returns.
            standIn.aim(30.0, 90.0, 12.0);
            WlanRun.click(origin, R.id.btn_rtp_fire);
            WlanRun.await("angle zeroed", () -> origin.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
            System.out.println("screen: " + ((TextView) origin.findViewById(R.id.lblPointZeroed)).getText());
            System.out.println("stand-in was sent: " + standIn.commands());
            assertEquals(SensorState.Ready, Globals.truPointWLAN.mCurrenState);
        } finally {
            WlanRun.stop(standIn);
        }
    }
}
