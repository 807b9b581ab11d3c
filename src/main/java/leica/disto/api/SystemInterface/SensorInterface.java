package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EAsyncCallQueue;
import leica.disto.api.AsyncSubsystem.Subsystem;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EDeviceType;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.ILiveImage;
import leica.disto.api.HardwareInterface.ISensorData;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.ISensorEvents;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageResolution;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorEventReceivedHandler;
import leica.disto.api.HardwareInterface.TiltSensorMode;

/**
 * Sensor subsystem that queues commands to the connected device and dispatches sensor events.
 */
public class SensorInterface extends Subsystem implements ISensorEvents
{
    //region Members

    /**
     * Provides access to the sensor data.
     */
    public SensorData _sensorData = new SensorData();

    public final ISensorData getSensorData()
    {
        return _sensorData;
    }

    /**
     * Represents the LiveImage.
     */
    public LiveImage _liveImage;

    public final ILiveImage getLiveImage()
    {
        return _liveImage;
    }

    //endregion

    public SensorInterface()
    {
        // The public constructor always uses the fixed namespace "leica.disto.Api" and an empty
        // type.
        this("leica.disto.Api", "");
    }

    @Override
    public void InitInstance()
    {
        // The implementation must exist before the base initialisation runs, because the base
        // class works on _Implementation and every command below is built from it.
        _Implementation = new CSensorImplementation(this);
        _liveImage = new LiveImage();
        super.InitInstance();
    }

    @Override
    public void ExitInstance()
    {
        // The base class shuts down first and only then is the live image disposed, so nothing
        // still running in the subsystem can reach a disposed image; afterwards getLiveImage
        // returns null.
        super.ExitInstance();
        _liveImage.Dispose();
        _liveImage = null;
    }

    /**
     * Guard for commands the DISTO lD5+ does not support. It throws before anything is queued, so
     * no handle is created and no command reaches the device. The cast assumes InitInstance has
     * already installed a CSensorImplementation.
     */
    private void ThrowExceptionWhenDistoLd5Plus()
    {
        // Check, if the device is a DISTO lD5+.
        if(((CSensorImplementation)_Implementation).getDeviceType() == EDeviceType.DistoLd5Plus)
        {
            // Then throw exception.
            throw new ExceptionUnsupportedCommand();
        }
    }

    // region Connection management functionality

    /**
     * Creates an interface connection to the sensor.
     *
     * @param device Device path used establish connection to the sensor
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> Connect(String device)
    {
        // Connection state changes only when the queued command runs, not when this method
        // returns.
        return ExecuteSensorCommand(new CommandConnect(_Implementation, device));
    }

    /**
     * Disconnects an interface connection from the sensor.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> Disconnect()
    {
        // Queued like every other command, so it runs only after commands issued before it.
        return ExecuteSensorCommand(new CommandDisconnect(_Implementation));
    }

    /**
     * Test if the connection is working.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> Ping()
    {
        return ExecuteSensorCommand(new CommandPing(_Implementation));
    }

    // endregion

    // region Security functionality

    /**
     * Enters a specific code into the sensor.
     *
     * @param code Code that will be checked by the sensor
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> EnterPin(int code)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandPin(_Implementation, EPinAction.Check, code));
    }

    /**
     * Gets the state of the pin code.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetPinStatus()
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // Status and Get carry no code, so -1 is passed in its place.
        return ExecuteSensorCommand(new CommandPin(_Implementation, EPinAction.Status, -1));
    }

    /**
     * Gets the Pin code.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetPin()
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // As with the status query, -1 fills the code slot that Get does not use.
        return ExecuteSensorCommand(new CommandPin(_Implementation, EPinAction.Get, -1));
    }

    public final SyncObjectTyped<Response> SetPin(int code)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandPin(_Implementation, EPinAction.Set, code));
    }

    public final SyncObjectTyped<Response> EnterPuk(int puk)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // The PUK is checked on the device, and the result comes back through the returned handle.
        return ExecuteSensorCommand(new CommandPuk(_Implementation, EPukAction.Check, puk));
    }

    // endregion

    // region Information retrieval functionality

    /**
     * Measures the plane, the DISTO is placed on.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> MeasureIncline()
    {
        // Not limited by device type; it is queued for every device.
        return ExecuteSensorCommand(new CommandMeasureIncline(_Implementation));
    }

    /**
     * Gets the currently active camera side.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetFace()
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandGetFace(_Implementation));
    }

    /**
     * Powers off the device.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PowerOff()
    {
        return ExecuteSensorCommand(new CommandPowerOff(_Implementation));
    }

    /**
     * Gets the value of the WLAN channel.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetWlanChannel()
    {
        return GetValue(EDataIdentifier.WlanChn);
    }

    /**
     * Sets the current WLAN channel.
     *
     * @param c The wlan channel
     * @param backward Legacy support for old backward compatibility
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetWlanChannel(int c, boolean backward)
    {
        // With backward set, the channel is written through the older WlanChannel identifier;
        // otherwise through WlanChn, the same identifier GetWlanChannel reads.
        return SetValue(backward ? EDataIdentifier.WlanChannel : EDataIdentifier.WlanChn, c);
    }

    /**
     * Gets the value of the WLAN frequency.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetWlanFreq()
    {
        return GetValue(EDataIdentifier.WlanFreq);
    }

    /**
     * Gets the WLAN ESSID.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetWlanEssid()
    {
        return GetValue(EDataIdentifier.WlanEssid);
    }

    /**
     * Gets the serial number of the DISTO.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetSerialNumber()
    {
        return GetValue(EDataIdentifier.SN);
    }

    /**
     * Gets the software version and build.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetSoftwareVersion()
    {
        return GetValue(EDataIdentifier.SwVers);
    }

    /**
     * Gets the state of the syserror LED.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetLedSyserror()
    {
        return GetValue(EDataIdentifier.LedSe);
    }

    /**
     * Gets the state of the warning LED.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetLedWarning()
    {
        return GetValue(EDataIdentifier.LedW);
    }

    /**
     * Gets the tilt sensor sensitivity mode.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetTiltSensitivity()
    {
        return GetValue(EDataIdentifier.TiltSensitivityMode);
    }

    /**
     * Sets the tilt sensor sensitivity mode.
     *
     * @param mode The new tilt sensor sensitivity mode
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetTiltSensitivity(TiltSensorMode mode)
    {
        return SetValue(EDataIdentifier.TiltSensitivityMode, mode.getValue());
    }

    // endregion

    // region Measurement functionality

    /**
     * Takes a snapshot with the active camera.
     *
     * @param resolution resolution to store the image
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> Snapshot(ImageResolution resolution)
    {

        // The resolution is passed through unchanged; the image arrives with the response, not as
        // the return value.
        return ExecuteSensorCommand(new CommandImageSnap(_Implementation, resolution));
    }

    /**
     * Takes angle hz/v measurement.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> MeasureAngle()
    {

        return ExecuteSensorCommand(new CommandMeasureAngle(_Implementation));
    }

    /**
     * Takes a distance measurement and two angle measurement (hz and v).
     *
     * @return The async call handle for registering a callback(optional)
     */
    public final SyncObjectTyped<Response> MeasurePolar()
    {
        // One command covers the distance and both angles, so all three belong to the same
        // measurement.
        return ExecuteSensorCommand(new CommandMeasurePolar(_Implementation));
    }

    // endregion

    // region Device configuration functionality

    /**
     * Enables or disables the level mode.
     *
     * @param mode Level mode to be set
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetLevelMode(LevelMode mode)
    {
        // Check, if the level mode is for internal using.
        if (mode == LevelMode.Calibrate)
        {
            // Calibrate is refused here before anything is queued, so callers of this method can
            // only switch the ordinary level modes.
            throw new IllegalArgumentException("LevelMode.Calibrate is for internal use only.");
        }

        return ExecuteSensorCommand(new CommandSetLevelMode(_Implementation, mode));
    }

    /**
     * Enables or disables the laser mode.
     *
     * @param mode Laser mode to be set
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetLaserMode(LaserMode mode)
    {

        return ExecuteSensorCommand(new CommandSetLaserMode(_Implementation, mode));
    }

    // endregion

    // region Image functionality

    /**
     * Enables the live image functionality.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> EnableLiveImage()
    {
        ((CSensorImplementation)_Implementation).setImagePeriod(SystemSettings.getGetImageInterval());

        // The image period is set from SystemSettings before the mode command is queued, so it
        // applies when live images start to arrive.
        return ExecuteSensorCommand(new CommandSetImageMode(_Implementation, ImageMode.LiveImageEnabled));
    }

    /**
     * Disables the live image functionality.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> DisableLiveImage()
    {
        ((CSensorImplementation)_Implementation).setImagePeriod(SystemSettings.getGetImageInterval());

        // Disabling also resets the image period to the configured interval before the mode change
        // is queued.
        return ExecuteSensorCommand(new CommandSetImageMode(_Implementation, ImageMode.LiveImageDisabled));
    }

    /**
     * Sets the image zoom mode.
     *
     * @param zoom The image zoom that will be set
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetImageZoom(ImageZoom zoom)
    {
        return ExecuteSensorCommand(new CommandSetImageZoom(_Implementation, zoom));
    }

    /**
     * Sets the brightness level of the live images.
     *
     * @param brightness Brightness of the image to be set
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetImageBrightness(ImageBrightness brightness)
    {
        return ExecuteSensorCommand(new CommandSetImageBrightness(_Implementation, brightness));
    }

    // endregion

    // region Positioning functionality

    /**
     * Sets the positioning velocity of an axis.
     *
     * @param axis     Axis to set the velocity for
     * @param velocity Velocity level to be set
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetPositioningVelocity(PositioningAxis axis, int velocity)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // The velocity is passed on without a range check here.
        return ExecuteSensorCommand(new CommandSetPositionVelocity(_Implementation, axis, velocity));
    }

    /**
     * Sets the positioning direction of an axis.
     *
     * @param axis      Axis to set the direction for
     * @param direction Direction the axis will rotate (right or left)
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> SetPositioningDirection(PositioningAxis axis, PositioningDirection direction)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandSetPositionDirection(_Implementation, axis, direction));
    }

    /**
     * Starts the positioning immediately.
     *
     * @param axis         Axis to start
     * @param acceleration The acceleration of the axis
     * @param direction    Sets the positioning direction
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionAccelerate(PositioningAxis axis, int acceleration, PositioningDirection direction)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // The acceleration value is not checked here; the device decides whether it is acceptable.
        return ExecuteSensorCommand(new CommandPositionAccelerate(_Implementation, axis, acceleration, direction));
    }

    /**
     * Starts the positioning immediately.
     *
     * @param axis Axis to start with positioning, use axis Hz or V
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> StartPositioning(PositioningAxis axis)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandPositionGo(_Implementation, axis));
    }

    /**
     * Stops the positioning immediately.
     *
     * @param axis Axis to stop
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> StopPositioning(PositioningAxis axis)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // Stop also passes the lD5+ check, so on that device this call throws and does not stop
        // anything.
        return ExecuteSensorCommand(new CommandPositionStop(_Implementation, axis));
    }

    /**
     * Gets the state of the axis motor.
     *
     * @param axis Axis whose motor state is requested
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetMotorStatus(PositioningAxis axis)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandGetMotorStatus(_Implementation, axis));
    }

    /**
     * Starts positioning the Hz or V axis. Corrections considered.
     *
     * @param axis    Axis to set the absolute rotating position, use axis Hz or V only
     * @param degrees The absolute rotating position in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionAbsolute(PositioningAxis axis, double degrees)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // Corrected tells the device to apply its angle corrections; the Ni variants below pass
        // NotCorrected and otherwise build the same command.
        return ExecuteSensorCommand(new CommandPositionAbsolute(_Implementation, axis, degrees, PositioningAngle.Corrected));
    }

    /**
     * Starts positioning the Hz or V axis.
     *
     * @param axis    Axis to set the absolute rotating position, use axis Hz or V only
     * @param degrees The absolute rotating position in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionAbsoluteNi(PositioningAxis axis, double degrees)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // Same command as PositionAbsolute with corrections switched off.
        return ExecuteSensorCommand(new CommandPositionAbsolute(_Implementation, axis, degrees, PositioningAngle.NotCorrected));
    }

    /**
     * Starts positioning both the Hz and V axis at the same time. Corrections considered.
     *
     * @param hz The absolute rotating position in degrees for the Hz axis
     * @param v  The absolute rotating position in degrees for the V axis
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionAbsolute(double hz, double v)
    {

        // Unlike the single-axis overloads, this overload and its Ni variant have no lD5+ check,
        // so the command is always queued and any refusal must come from the device.
        return ExecuteSensorCommand(new CommandPositionAbsoluteHzV(_Implementation, hz, v, PositioningAngle.Corrected));
    }

    /**
     * Starts positioning both the Hz and V axis at the same time.
     *
     * @param hz The absolute rotating position in degrees for the Hz axis
     * @param v  The absolute rotating position in degrees for the V axis
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionAbsoluteNi(double hz, double v)
    {

        return ExecuteSensorCommand(new CommandPositionAbsoluteHzV(_Implementation, hz, v, PositioningAngle.NotCorrected));
    }

    /**
     * Starts positioning the Hz or V axis. Corrections considered.
     *
     * @param axis    Axis to set the relative rotating distance, use axis Hz or V
     * @param degrees The relative rotating distance in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionRelative(PositioningAxis axis, double degrees)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // The degrees are an offset from the current position, not a target.
        return ExecuteSensorCommand(new CommandPositionRelative(_Implementation, axis, degrees, PositioningAngle.Corrected));
    }

    /**
     * Starts positioning the Hz or V axis.
     *
     * @param axis    Axis to set the relative rotating distance, use axis Hz or V
     * @param degrees The relative rotating distance in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionRelativeNi(PositioningAxis axis, double degrees)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandPositionRelative(_Implementation, axis, degrees, PositioningAngle.NotCorrected));
    }

    /**
     * Starts a relative rotating distance both for the Hz and v axis. Corrections considered.
     *
     * @param relHz The relative rotating distance for the Hz axis in degrees
     * @param relV  The relative rotating distance for the V axis in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionRelative(double relHz, double relV)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        // Both axes move in one command, so there is no point where only one axis has been
        // started.
        return ExecuteSensorCommand(new CommandPositionRelativeHzV(_Implementation, relHz, relV, PositioningAngle.Corrected));
    }

    /**
     * Starts a relative rotating distance both for the Hz and v axis.
     *
     * @param relHz The relative rotating distance for the Hz axis in degrees
     * @param relV  The relative rotating distance for the V axis in degrees
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> PositionRelativeNi(double relHz, double relV)
    {
        // Check, if the device is a DISTO lD5+.
        ThrowExceptionWhenDistoLd5Plus();

        return ExecuteSensorCommand(new CommandPositionRelativeHzV(_Implementation, relHz, relV, PositioningAngle.NotCorrected));
    }

    // endregion

    /**
     * Sets a response from async command.
     *
     * @param p Response string
     */
    public final void SetResponse(String p)
    {
        ((CSensorImplementation)_Implementation).getCommandInterpreter().SetResponse(p);
    }

    /**
     * Gets the internal values of the temperature sensors.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetTemperatures()
    {
        // Queued for every device type, with no lD5+ check.
        return ExecuteSensorCommand(new CommandGetTemperatures(_Implementation));
    }

    /**
     * Gets the state of the battery.
     *
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetBatteryState()
    {
        return ExecuteSensorCommand(new CommandGetBatteryState(_Implementation));
    }

    /**
     * Nested constructor using name and type.
     *
     * @param namespace Namespace subsystem.
     * @param type      type of subsystem
     */
    private SensorInterface(String namespace, String type)
    {
        super(namespace, type);
    }

    /**
     * Gets the SensorData for internal use.
     *
     * @return The SensorData object
     */
    public final SensorData getAccessibleSensorData()
    {
        // Returns the concrete SensorData object, unlike getSensorData, which exposes only the
        // ISensorData view; both return the same object.
        return _sensorData;
    }

    /**
     * Sets a value to the connected device.
     *
     * @param identifier The identifier to which a value should be set
     * @param value      The value that should be set
     * @param <T>        Generic top type
     * @return The async call handle for registering a callback (optional)
     */
    public final <T> SyncObjectTyped<Response> SetValue(EDataIdentifier identifier, T value)
    {
        // Generic setter used by the typed setters above; value is passed to the command
        // unchanged, so identifier and value type must match what the device expects.
        return ExecuteSensorCommand(new CommandSetValue<>(_Implementation, identifier, value));
    }

    /**
     * Gets a value from the connected device.
     *
     * @param identifier The identifier for which the value should be asked.
     * @return The async call handle for registering a callback (optional)
     */
    public final SyncObjectTyped<Response> GetValue(EDataIdentifier identifier)
    {
        // Generic getter; the value is delivered in the Response of the returned handle, not
        // returned here.
        return ExecuteSensorCommand(new CommandGetValue(_Implementation, identifier));
    }

    /**
     * Occurs, when the battery state changes.
     */
    public SensorEventReceivedHandler BatteryStateChanged;

    /**
     * Notifies the registered handlers for the BatteryStateChanged event
     *
     * @param e Sensor event data
     */
    public final void NotifyBatteryStateChanged(ISensorEvent e)
    {
        // Handler fields are public and may be null when nothing is registered; then the event is
        // dropped.
        if (BatteryStateChanged != null)
        {
            BatteryStateChanged.OnSensorEventReceived(this, e);
        }
    }

    /**
     * Event, which occur if any remote key was pressed.
     */
    public SensorEventReceivedHandler RemoteControlKeyPressed;

    /**
     * Notifies the registered handlers for the RemoteControlKeyPressed event.
     *
     * @param e Sensor event data
     */
    public final void NotifyRemoteControlKeyPressed(ISensorEvent e)
    {
        // With no handler registered, key presses are dropped without error.
        if (RemoteControlKeyPressed != null)
        {
            RemoteControlKeyPressed.OnSensorEventReceived(this, e);
        }
    }

    /**
     * Event, which occurs for polar measurement events.
     */
    public SensorEventReceivedHandler MeasurePolarEvent;

    /**
     * Notifies the registered handlers for the MeasurePolarEvent event
     *
     * @param e Sensor event data
     */
    public final void NotifyMeasurePolarEvent(ISensorEvent e)
    {
        // Polar events go only to this single handler; a new assignment replaces the old one.
        if (MeasurePolarEvent != null)
        {
            MeasurePolarEvent.OnSensorEventReceived(this, e);
        }
    }

    /**
     * Occurs, when the inclination plane changes.
     */
    public SensorEventReceivedHandler InclinationPlaneChanged;

    /**
     * Notifies the registered handlers for the InclinationPlaneChanged event
     *
     * @param e Sensor event data
     */
    public final void NotifyInclinationPlaneChanged(ISensorEvent e)
    {
        // The event is lost when no handler is set.
        if (InclinationPlaneChanged != null)
        {
            InclinationPlaneChanged.OnSensorEventReceived(this, e);
        }
    }

    /**
     * Event, which occurs when a system message is received.
     */
    public SensorEventReceivedHandler SystemMessageReceived;

    /**
     * Notifies the registered handlers for the SystemMessageReceived event
     *
     * @param e Sensor event data
     */
    public final void NotifySystemMessageReceived(ISensorEvent e)
    {
        // System messages are delivered only when a handler is assigned, otherwise dropped.
        if (SystemMessageReceived != null)
        {
            SystemMessageReceived.OnSensorEventReceived(this, e);
        }
    }

    /**
     * Queues a sensor command and returns its result sync object.
     * @param cmd The sensor command.
     * @return The corresponding sync object.
     */
    private SyncObjectTyped<Response> ExecuteSensorCommand(CCommandSensor cmd)
    {
        // The result handle is taken before the command is queued, so a worker that finishes the
        // command right away still completes the same handle returned to the caller.
        SyncObjectTyped<Response> res = cmd.GetResultSyncObject();
        // Every public command goes through the normal queue, so commands run in the order they
        // were issued; none of these methods waits for the device.
        _Implementation.AddCommand(cmd, EAsyncCallQueue.QueueNormal);

        return res;
    }
}
