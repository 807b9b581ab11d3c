package com.syvara.mapsmart.SupportClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.syvara.mapsmart.ActivityClasses.WlanRun;
import com.syvara.mapsmart.ActivityClasses.RTP_origin;
import com.syvara.mapsmart.ActivityClasses.RTP_resection_cp1;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.stubs.StandInInstrument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * The WLAN instrument (the stand-in) found from the laser-status menu, the library initialised
 * to Ready, status icon and battery, disconnect and connect again; the library's paths for an
 * instrument that goes away, an error reply, and a disconnect while events arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class TruPointWLANTest {

    private StandInInstrument standIn;

    @After
    public void tearDown() {
        WlanRun.stop(standIn);
    }

    private RTP_origin originScreen() throws Exception {
        standIn = WlanRun.start();
        return WlanRun.newSurvey(RTP_origin.class, "c21", false, true, false, false, 1.5, 1.6);
    }

    @Test
    public void connectShowsBatteryDisconnectsAndConnectsAgain() throws Exception {
        Activity screen = originScreen();
        assertEquals("nolaser", Globals.truPointWLAN.getLaserStatusIconId());

        WlanRun.connect(screen, standIn);
        assertEquals("batterygood", Globals.truPointWLAN.getLaserStatusIconId());

        // the battery runs down: the app's 32 s battery poll shows it
        standIn.batteryVoltage = 6.5; // level 1 of 4
        WlanRun.idleFor(32000);
        WlanRun.await("battery low", () -> Globals.truPointWLAN.getLaserStatusIconId().equals("batterylow"));

        // disconnect from the same menu item: returns, the instrument is let go
        WlanRun.pressLaserStatus(screen);
        assertNull(Globals.truPointWLAN);
        assertTrue(standIn.awaitConnected(false, 5000));

        // and connect again
        WlanRun.connect(screen, standIn);
    }

    @Test
    public void errorReplyToAPolarShotFillsNothingAndTheNextShotWorks() throws Exception {
        standIn = WlanRun.start();
        RTP_resection_cp1 cp1 = WlanRun.newSurvey(RTP_resection_cp1.class, "err", false, true, false, true, 1.5, 1.6); // resection: CP1 screen
        WlanRun.connect(cp1, standIn);
        EditText sd = cp1.findViewById(R.id.txt_r_SD);
        String before = sd.getText().toString();
        standIn.aim(10, 90, 12.5);
        standIn.failNext("mp", 240);
        WlanRun.click(cp1, R.id.btn_rtp_fire);
        WlanRun.await("error reply", () -> standIn.commands().contains("mp"));
        WlanRun.idleFor(2000);
        assertEquals(before, sd.getText().toString());
        assertEquals(SensorState.Ready, Globals.truPointWLAN.mCurrenState);

        WlanRun.click(cp1, R.id.btn_rtp_fire);
        WlanRun.await("shot", () -> sd.getText().toString().startsWith("12.5"));
    }

    @Test
    public void instrumentGoneMidSurveyThenFoundAgain() throws Exception {
        RTP_origin origin = originScreen();
        WlanRun.connect(origin, standIn);
        standIn.powerOff(); // out of range: the channels are cut
        WlanRun.click(origin, R.id.btn_rtp_fire);
        WlanRun.await("disconnected", () -> Globals.truPointWLAN.mCurrenState == SensorState.Disconnected);
        assertEquals("nolaser", Globals.truPointWLAN.getLaserStatusIconId());
        assertFalse(origin.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);

        standIn.powerOn(); // back in range: the laser-status item searches and connects again
        WlanRun.connect(origin, standIn);
    }

    @Test
    public void disconnectReturnsWhileTheInstrumentSendsEvents() throws Exception {
        Activity screen = originScreen();
        WlanRun.connect(screen, standIn);
        final boolean[] sending = {true};
        Thread events = new Thread(() -> {
            while (sending[0]) {
                try {
                    standIn.sendEvent("EvLev: 1"); // the level sensor reports, again and again
                    Thread.sleep(20);
                } catch (Exception e) {
                    return;
                }
            }
        });
        events.start();
        Thread.sleep(300);
        // the app's disconnect (WLAN_Shutdown, run by the laser-status item), watched from here
        TruPointWLAN wlan = Globals.truPointWLAN;
        Thread disconnect = new Thread(wlan::WLAN_Shutdown);
        disconnect.setDaemon(true);
        disconnect.start();
        disconnect.join(10000);
        sending[0] = false;
        Globals.truPointWLAN = null;
        assertFalse("disconnect hangs", disconnect.isAlive());
        assertTrue(standIn.awaitConnected(false, 5000));
    }
}
