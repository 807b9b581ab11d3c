/*
 * Drives SensorInterface end to end against a StandInInstrument on its own loopback address.
 * startUp builds a fresh instrument and interface for each test. The test then connects and issues
 * calls; their handles are waited on through call or result, and the checks cover both the
 * returned objects and what the instrument recorded or holds in its fields. Handlers are assigned
 * before connect, and their events go into blocking queues or latches so the test thread can wait
 * for asynchronous delivery. await polls for state changes that land after a call has already
 * returned. tearDown undoes startUp in reverse order.
 */
package leica.disto.api.SystemInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvara.mapsmart.stubs.StandInInstrument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.CParser;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.CommandInterface.SnapshotImage;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventMeasurePolar;
import leica.disto.api.EventInterface.SensorEventRemoteControlKeyPressed;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.GeoMath.SensorIncline;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.ERemoteControlKeyAction;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageResolution;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorState;
import leica.disto.api.HardwareInterface.SensorTemperatures;
import leica.disto.api.HardwareInterface.TiltSensorMode;
import leica.disto.api.HardwareInterface.VerticalAxisFace;
import tangible.RefObject;

/**
 * The library's public calls the app does not use, run as a caller runs them: new
 * SensorInterface(), InitInstance, Startup, Connect to the stand-in instrument, each call,
 * Synchronize, read the result. Angles on the wire and in results are radians.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorInterfaceTest {

    /** A loopback address of its own (not 127.0.0.1, the library's wake-up socket). */
    private static final String ADDRESS = "127.0.0.10";

    /**
     * Recreated before every test, so fields such as pin, tiltHz or systemWarnings do not carry
     * over; tests set them before connect so the instrument answers the connect sequence with
     * them.
     */
    private StandInInstrument standIn;
    private SensorInterface sensor;

    /**
     * Order matters: the instrument must be listening before Connect targets its address, and
     * InitInstance must run before Startup, whose handle is waited on with no bound.
     */
    @Before
    public void startUp() throws Exception {
        standIn = new StandInInstrument(ADDRESS);
        sensor = new SensorInterface();
        sensor.InitInstance();
        sensor.Startup().Synchronize();
    }

    @After
    public void tearDown() {
        // Disconnect is sent only from Ready, so a test that ends Disconnected (powersOff) or in
        // another state goes straight to Shutdown.
        if (sensor.getSensorData().getState() == SensorState.Ready) call(sensor.Disconnect());
        // Shutdown gets the same 20000 ms bound that call uses.
        sensor.Shutdown().Synchronize(20000);
        sensor.ExitInstance();
        standIn.close();
    }

    /**
     * The reply is not checked here, since connectAsksForPin and calibrationEndsWithEvCal expect a
     * state other than Ready after connecting.
     */
    private void connect() {
        call(sensor.Connect(standIn.address()));
    }

    /**
     * Returns the Response as it is, error replies included; tests that expect an error (wrong PIN
     * or PUK) use this instead of result.
     */
    private static Response call(SyncObjectTyped<Response> handle) {
        return handle.SynchronizeWithResult(20000);
    }

    private static Object result(SyncObjectTyped<Response> handle) {
        Response r = call(handle);
        assertFalse("error reply @E" + r.getErrorCode(), r.getIsError());
        return r.getResult();
    }

    /**
     * Checks the condition, then the deadline, then sleeps 20 ms, so the condition gets one last
     * check after the deadline passes; nanoTime keeps the 20 s deadline independent of wall-clock
     * changes.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The tilt values are set before connect. The expected results give ILen = tiltHz, ICross =
     * tiltV and IHz = atan2(tiltV, tiltHz), about -0.4636 rad for 0.002 and -0.001.
     */
    @Test
    public void measuresIncline() {
        standIn.tiltHz = 0.002;
        standIn.tiltV = -0.001;
        connect();

        SensorIncline incline = (SensorIncline) result(sensor.MeasureIncline());
        assertEquals(Math.atan2(-0.001, 0.002), incline.getIHz(), 1e-6);
        assertEquals(0.002, incline.getILen(), 1e-9);
        assertEquals(-0.001, incline.getICross(), 1e-9);
        assertEquals(0, incline.getCompensatorState());
    }

    @Test
    public void positionsAbsoluteAndRelative() {
        connect();

        // one axis: only the horizontal motor turns and reports its stop
        SensorDirection d = (SensorDirection) result(sensor.PositionAbsolute(PositioningAxis.Horizontal, 1.5));
        assertEquals(1.5, d.getHz(), 1e-6);
        // Checks the wire format: the angle is written in exponent form with six decimals, so 1.5
        // becomes 1.500000e+00.
        assertTrue(standIn.commands().contains("pa 21:1.500000e+00"));
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());

        // both axes, relative, not corrected
        d = (SensorDirection) result(sensor.PositionRelativeNi(0.1, -0.2));
        // Relative moves add to the previous position: Hz goes 1.5 + 0.1 = 1.6, and V goes from
        // π/2 to π/2 − 0.2.
        assertEquals(1.6, d.getNiHz(), 1e-6);
        assertEquals(Math.PI / 2 - 0.2, d.getNiV(), 1e-6);
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());
    }

    @Test
    public void movesContinuouslyAndStops() throws Exception {
        connect();

        result(sensor.SetPositioningVelocity(PositioningAxis.Horizontal, 100));
        result(sensor.SetPositioningDirection(PositioningAxis.Horizontal, PositioningDirection.Positive));
        result(sensor.StartPositioning(PositioningAxis.Horizontal));
        // The state is already Moving when StartPositioning's result arrives, before any stop.
        assertEquals(SensorState.Moving, sensor.getSensorData().getState());
        // the stand-in turns 1 mrad per velocity step until the stop
        SensorDirection d = (SensorDirection) result(sensor.StopPositioning(PositioningAxis.Horizontal));
        // Velocity 100 at 1 mrad per step gives 0.1 rad at the stop.
        assertEquals(0.1, d.getHz(), 1e-6);
        // StopPositioning's result can arrive before the state returns to Ready, so the test polls
        // instead of asserting at once.
        await("Ready", () -> sensor.getSensorData().getState() == SensorState.Ready);

        // a second move (the motor timer runs again after a stop)
        result(sensor.PositionAccelerate(PositioningAxis.Vertical, 50, PositioningDirection.Negative));
        d = (SensorDirection) result(sensor.StopPositioning(PositioningAxis.Vertical));
        // 50 steps in the negative direction from π/2 give π/2 − 0.05.
        assertEquals(Math.PI / 2 - 0.05, d.getV(), 1e-6);
        await("Ready", () -> sensor.getSensorData().getState() == SensorState.Ready);
    }

    @Test
    public void readsTemperaturesAndMotorStatus() {
        connect();

        SensorTemperatures t = (SensorTemperatures) result(sensor.GetTemperatures());
        assertEquals(21.5, t.getHzSensor(), 1e-9);
        assertEquals(21.0, t.getVSensor(), 1e-9);
        assertEquals(22.5, t.getEdmSensor(), 1e-9);
        // a whole-number temperature comes as an integer token
        t = (SensorTemperatures) ((Response) new CParser(null).Translate("gt:51:24 52:21.0 53:22.5")).getResult();
        // CParser is run here on a reply string with no connection; the whole-number token 24
        // still parses to 24.0.
        assertEquals(24.0, t.getHzSensor(), 1e-9);

        // With movingV set, the vertical axis reports Moving and the horizontal axis stays
        // Stopped; each query returns a one-element list.
        standIn.movingV = true;
        assertEquals(Arrays.asList(AxisState.Moving), result(sensor.GetMotorStatus(PositioningAxis.Vertical)));
        assertEquals(Arrays.asList(AxisState.Stopped), result(sensor.GetMotorStatus(PositioningAxis.Horizontal)));
    }

    @Test
    public void snapsImage() throws Exception {
        connect();

        SnapshotImage image = (SnapshotImage) result(sensor.Snapshot(ImageResolution.Normal));
        // The image bytes must match the instrument's snapshot exactly, and the crosshair comes
        // back as (32, 24).
        assertArrayEquals(standIn.snapshot(), image.getData());
        assertEquals(32, image.getCrosshair().getX(), 0);
        assertEquals(24, image.getCrosshair().getY(), 0);
    }

    @Test
    public void liveImageWithZoomAndBrightness() throws Exception {
        connect();
        result(sensor.SetImageZoom(ImageZoom.Tele));
        result(sensor.SetImageBrightness(ImageBrightness.Dark));
        assertEquals(ImageZoom.Tele, sensor.getSensorData().getImageZoom());
        assertEquals(ImageBrightness.Dark, sensor.getSensorData().getImageBrightness());
        // The instrument records each setting as one letter: 'T' for Tele and 'D' for Dark, and
        // below, 'S' for the image mode after disabling.
        assertEquals('T', standIn.imageZoom);
        assertEquals('D', standIn.imageBrightness);

        // aim takes degrees (Hz 30, V 80, distance 5), while the live image direction comes back
        // in radians, hence toRadians below.
        standIn.aim(30, 80, 5);
        CountDownLatch frame = new CountDownLatch(1);
        // The handler is set before EnableLiveImage so the first frame cannot be missed; the latch
        // lets the test wait up to 20 s for it.
        sensor._liveImage.LiveImageChanged = (image, direction) -> frame.countDown();
        result(sensor.EnableLiveImage());
        assertEquals(ImageMode.LiveImageEnabled, sensor.getSensorData().getImageMode());
        assertTrue("no live image", frame.await(20, TimeUnit.SECONDS));

        RefObject<SensorDirection> d = new RefObject<>(null);
        RefObject<Point> crosshair = new RefObject<>(null);
        RefObject<VerticalAxisFace> face = new RefObject<>(null);
        RefObject<byte[]> data = new RefObject<>(null);
        RefObject<Integer> length = new RefObject<>(0);
        // Get fills the RefObject out-parameters. Only the first length bytes of data are
        // compared, since copyOf trims the buffer to that length.
        sensor.getLiveImage().Get(d, crosshair, face, data, length);
        assertEquals(Math.toRadians(30), d.argValue.getHz(), 1e-9);
        assertEquals(Math.toRadians(80), d.argValue.getV(), 1e-9);
        assertEquals(32, crosshair.argValue.getX(), 0);
        assertEquals(24, crosshair.argValue.getY(), 0);
        assertEquals(VerticalAxisFace.One, face.argValue);
        assertArrayEquals(standIn.snapshot(), Arrays.copyOf(data.argValue, length.argValue));

        result(sensor.DisableLiveImage());
        assertEquals(ImageMode.LiveImageDisabled, sensor.getSensorData().getImageMode());
        assertEquals('S', standIn.imageMode);
    }

    @Test
    public void disconnectReturnsWhenTheInstrumentGoesAwayDuringLiveImage() throws Exception {
        connect();
        CountDownLatch frame = new CountDownLatch(1);
        sensor._liveImage.LiveImageChanged = (image, direction) -> frame.countDown();
        result(sensor.EnableLiveImage());
        assertTrue("no live image", frame.await(20, TimeUnit.SECONDS));

        // After this there are no more frames and no replies, so the test only requires Disconnect
        // to end, whether it returns or throws ExceptionCleanupStop.
        standIn.powerOff(); // out of range: no more frames
        try {
            call(sensor.Disconnect());
        } catch (ExceptionCleanupStop e) {
            // "im S" goes unanswered: the disconnect ends with an error, but it ends
        }
    }

    @Test
    public void getsAndSetsValues() {
        connect();

        result(sensor.SetValue(EDataIdentifier.AutoHalt, 15));
        result(sensor.SetValue(EDataIdentifier.Text2, "site 7"));
        result(sensor.SetValue(EDataIdentifier.RTime, 1.5));
        // Values keep their boxed type through the round trip: assertEquals compares Integer 15,
        // the String and Double 1.5.
        assertEquals(15, result(sensor.GetValue(EDataIdentifier.AutoHalt)));
        assertEquals("site 7", result(sensor.GetValue(EDataIdentifier.Text2)));
        assertEquals(1.5, result(sensor.GetValue(EDataIdentifier.RTime)));

        result(sensor.SetTiltSensitivity(TiltSensorMode.Disabled));
        assertEquals(TiltSensorMode.Disabled, sensor.getSensorData().getLevelSensitivity());
        // The sensor data holds the enum, while GetTiltSensitivity returns a raw number, 2 for
        // Disabled.
        assertEquals(2, result(sensor.GetTiltSensitivity()));

        // The instrument starts on channel 6, so reading 11 afterwards shows that the set took
        // effect.
        assertEquals(6, result(sensor.GetWlanChannel()));
        result(sensor.SetWlanChannel(11, false));
        assertEquals(11, result(sensor.GetWlanChannel()));
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());
    }

    @Test
    public void setsAndChecksPinAndPuk() {
        connect();

        result(sensor.SetPin(1234));
        assertEquals(1234, result(sensor.GetPin()));
        Response wrong = call(sensor.EnterPin(1111));
        assertTrue(wrong.getIsError());
        // A wrong PIN gives error code 4. The two further wrong attempts below make three in all,
        // which switches the status to 2.
        assertEquals(4, wrong.getErrorCode());
        call(sensor.EnterPin(1111));
        call(sensor.EnterPin(1111));
        assertEquals(2, result(sensor.GetPinStatus())); // three wrong PINs: the PUK is asked for

        // A wrong PUK also gives code 4; the right one resets the PIN status to 0 and leaves the
        // interface Ready.
        assertEquals(4, call(sensor.EnterPuk(11111111)).getErrorCode());
        result(sensor.EnterPuk(12345678));
        assertEquals(0, result(sensor.GetPinStatus()));
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());
    }

    @Test
    public void connectAsksForPin() {
        standIn.pin = 4321;
        connect();
        // A PIN set on the instrument before connect leaves the interface in PinRequired, and a
        // wrong entry keeps it there.
        assertEquals(SensorState.PinRequired, sensor.getSensorData().getState());

        call(sensor.EnterPin(1111));
        assertEquals(SensorState.PinRequired, sensor.getSensorData().getState());
        call(sensor.EnterPin(4321));
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());
    }

    @Test
    public void powersOff() throws Exception {
        connect();

        call(sensor.PowerOff());
        // The state is Disconnected as soon as PowerOff returns, and awaitConnected waits up to
        // 5000 ms for the instrument to see its connection close.
        assertEquals(SensorState.Disconnected, sensor.getSensorData().getState());
        assertTrue(standIn.commands().contains("b"));
        assertTrue(standIn.awaitConnected(false, 5000));
    }

    @Test
    public void eventsReachTheCaller() throws Exception {
        BlockingQueue<ISensorEvent> events = new LinkedBlockingQueue<>();
        // Handlers are set before connect; each one puts its event on the queue, so the polls
        // below read the events in the order they arrived.
        sensor.RemoteControlKeyPressed = (source, e) -> events.add(e);
        sensor.InclinationPlaneChanged = (source, e) -> events.add(e);
        sensor.SystemMessageReceived = (source, e) -> events.add(e);
        connect();

        standIn.sendEvent("EvKey: 3 d");
        SensorEventRemoteControlKeyPressed key = (SensorEventRemoteControlKeyPressed) events.poll(20, TimeUnit.SECONDS);
        // "EvKey: 3 d" becomes key code 3 with action Down.
        assertEquals(3, key.getKey().getCode());
        assertEquals(ERemoteControlKeyAction.Down, key.getAction());

        standIn.sendEvent("EvLev: 2");
        SensorEventInclinationPlaneChanged plane = (SensorEventInclinationPlaneChanged) events.poll(20, TimeUnit.SECONDS);
        assertEquals(InclinationPlaneState.Obsolete, plane.getState());
        // The plane state is stored in the sensor data as well as delivered in the event.
        assertEquals(InclinationPlaneState.Obsolete, sensor.getSensorData().getInclinationPlaneState());

        standIn.sendEvent("EvMsg: sW 0"); // temperature out of range: set
        SensorEventSystemMessage message = (SensorEventSystemMessage) events.poll(20, TimeUnit.SECONDS);
        assertEquals(ESystemWarning.TemperatureOutOfRange, message.GetSystemWarning());
        assertTrue(sensor.getSensorData().IsSet(ESystemWarning.TemperatureOutOfRange));
        standIn.sendEvent("EvMsg: cW 0"); // and cleared
        // This only checks that an event arrived; the cleared flag is then read from the sensor
        // data.
        assertNotNull(events.poll(20, TimeUnit.SECONDS));
        assertFalse(sensor.getSensorData().IsSet(ESystemWarning.TemperatureOutOfRange));
        assertEquals(SensorState.Ready, sensor.getSensorData().getState());
    }

    @Test
    public void keyMeasurementWithPictureRightAfterAnotherEvent() throws Exception {
        BlockingQueue<ISensorEvent> events = new LinkedBlockingQueue<>();
        sensor.InclinationPlaneChanged = (source, e) -> events.add(e);
        sensor.MeasurePolarEvent = (source, e) -> events.add(e);
        connect();

        standIn.aim(30, 80, 5);
        standIn.sendEvent("EvLev: 2"); // the level sensor reports, and at once the user presses the key
        byte[] jpeg = standIn.measureOnKeyWithImage();
        // The level event must come first and the measurement second, even though the key press
        // follows it at once.
        assertTrue(events.poll(20, TimeUnit.SECONDS) instanceof SensorEventInclinationPlaneChanged);
        SensorEventMeasurePolar shot = (SensorEventMeasurePolar) events.poll(20, TimeUnit.SECONDS);
        // The distance 5 comes from aim above, and the image bytes are the JPEG that
        // measureOnKeyWithImage sent.
        assertEquals(5, shot.getSensorPoint().getDist(), 1e-9);
        assertArrayEquals(jpeg, shot.getImage().getData());
    }

    @Test
    public void calibrationEndsWithEvCal() throws Exception {
        standIn.systemWarnings = 0x80; // the level sensor is calibrating
        connect();
        // While that warning is set at connect, the interface stays Busy instead of Ready.
        assertEquals(SensorState.Busy, sensor.getSensorData().getState());

        // Only commands sent after this point are searched, so an "ma" sent during connect cannot
        // satisfy the check below.
        int sent = standIn.commands().size();
        standIn.systemWarnings = 0;
        standIn.sendEvent("EvCal: !");
        await("Ready", () -> sensor.getSensorData().getState() == SensorState.Ready);
        assertTrue(standIn.commands().subList(sent, standIn.commands().size()).contains("ma"));
    }
}
