/*
 * Shared base for busy sensor states that turns each request or event arriving during a command
 * into a transition. Usually it configures one of the context's action objects and changes to the
 * state that waits for that action. Connection loss and initialize-level cleanup shut down
 * monitoring, the UDP client and the live image, then disconnect the command channel. Stop-level
 * cleanup returns to CStateInitialized instead. Level, laser, image and zoom requests go through
 * final helpers. The level and image helpers skip the device round trip when nothing would change
 * and answer the command with a zero-code Response instead. GetExternalState reports Busy.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.State;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.SensorEventBatteryStateChanged;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Common processing sensor state handling interrupts and synchronous state
 * responses.
 */
public abstract class CStateProcessing
    extends
        CStateSensor
{
    @Override
    public void DeviceConnectionLost( StateMachineContext context )
    {
        ((CSensorImplementation)context).getLogger().Warn(
            String.format(
                "handling DeviceConnectionLost in state %1$s due to error",
                context.GetStateMachineEngine().GetCurrentState() ) );
        // The warning names the current state, and recovery is the same full disconnect used by
        // CleanupInitialize.
        _DoDisconnect( context );
    }

    @Override
    public void CleanupInitialize( StateMachineContext context,
                                   RuntimeException e )
    {
        ((CSensorImplementation)context).getLogger().Warn(
            String.format(
                "handling CleanupInitialize in state %1$s due to error",
                context.GetStateMachineEngine().GetCurrentState() ),
            e );
        _DoDisconnect( context );
    }

    @Override
    public void CleanupStop( StateMachineContext context, RuntimeException e )
    {
        ((CSensorImplementation)context).getLogger().Warn(
            String.format(
                "handling CleanupStop in state %1$s due to error",
                context.GetStateMachineEngine().GetCurrentState() ),
            e );
        // Stop-level cleanup keeps the connection and only returns to CStateInitialized.
        context.ChangeState( CStateInitialized.getInstance() );
    }

    @Override
    public void GetBatteryState( StateMachineContext context )
    {
        // The battery-state action held by the context is passed as the parameter of the new
        // state.
        context.ChangeState( CStateGettingBatteryState.getInstance(),
                             context.GetAction( CActionGetBatteryState.ActionID ) );
    }

    @Override
    public void GetValue( StateMachineContext context, EDataIdentifier id )
    {
        CActionGetValue getValueAction =
            (CActionGetValue)context.GetAction( CActionGetValue.ActionID );
        // The get-value action is shared, so its identifier is overwritten here before
        // CStateGettingValue receives it.
        getValueAction.setID( id );
        context.ChangeState( CStateGettingValue.getInstance(),
                             getValueAction );
    }

    @Override
    public boolean PositionStop( StateMachineContext context,
                                 PositioningAxis axis )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;

        // stop a possibly running position timer
        sensor.StopTimer();

        // stop positioning
        CActionPositionStop stopAction =
            (CActionPositionStop)context.GetAction( CActionPositionStop.ActionID );
        // The requested axis is stored on the shared stop action, which is then handed to
        // CStateStopping.
        stopAction.setAxis( axis );
        context.ChangeState( CStateStopping.getInstance(),
                             stopAction );
        // Returns false whichever axis is given.
        return false;
    }

    @Override
    public void ProcessTimer( StateMachineContext context )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        sensor.getLogger().Error(
            String.format(
                "no EvPos event received in %1$sms",
                sensor.getTimerInterval() ) );
        // A timer tick here means no EvPos event came within the timer interval. The timer is
        // stopped so it does not keep firing, and ExceptionCleanupStop is thrown.
        sensor.StopTimer();
        throw new ExceptionCleanupStop();
    }

    @Override
    public void BatteryStateChanged( StateMachineContext context,
                                     SensorEventBatteryStateChanged event )
    {
        // re-use battery state action for proper change to battery state
        context.ChangeState( CStateGettingBatteryState.getInstance(),
                             context.GetAction( CActionGetBatteryState.ActionID ),
                             new Object[] { event } );
    }

    @Override
    public boolean InclinationLevelChanged( StateMachineContext context,
                                            SensorEventInclinationPlaneChanged event )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CCommandSensor sensorCommand =
            (CCommandSensor)context.GetCurrentCommandContext();
        sensor.UpdateInclinationPlaneState( event );
        // The inclination plane state is updated from the event, and the event's error code
        // answers the current command as a LevelMode response. The state then re-enters itself and
        // the method returns true.
        sensorCommand.AssembleResult( new Response(
            ECommand.LevelMode,
            event.getErrorCode() ) );
        context.ChangeState( this );
        return true;
    }

    @Override
    public boolean SystemMessage( StateMachineContext context,
                                  SensorEventSystemMessage event )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        SensorInterface sensorImpl = (SensorInterface)sensor.GetInterface();
        sensor.UpdateSystemMessage( event );
        // There are three outcomes. If OffLevel is set, the state goes to CStateOffLevel.
        // Otherwise, if the level sensor is not initializing, the message is logged and the state
        // re-enters itself. If it is initializing, CStateGettingLevelStatus follows. The method
        // returns false in every case.
        if( sensorImpl.getSensorData().IsSet(
            ESystemWarning.OffLevel ) )
        {
            context.ChangeState( CStateOffLevel.getInstance() );
        }
        else if( !sensorImpl.getSensorData().IsSet(
            ESystemWarning.LevelSensorInitializing ) )
        {
            sensor.getLogger().Warn(
                String.format(
                    "system event (state=%1$s type=%2$s bit=%3$s) received in state %4$s",
                    new Boolean( event.getMessageSet() ).toString(),
                    event.getMessageType().toString(),
                    event.getBitNumber(),
                    sensor.GetCurrentState() ) );
            context.ChangeState( this );
        }
        else
        {
            context.ChangeState( CStateGettingLevelStatus.getInstance() );
        }
        return false;
    }

    @Override
    public boolean SetLevelMode( StateMachineContext context, LevelMode mode )
    {
        return _SetLevelMode( context, mode );
    }

    @Override
    public void SetLaserMode( StateMachineContext context, LaserMode mode )
    {
        _SetLaserMode( context, mode );
    }

    @Override
    public void SetImageMode( StateMachineContext context, ImageMode mode )
    {
        _SetImageMode( context, mode );
    }

    @Override
    public SensorState GetExternalState()
    {
        // Every processing state reports Busy to the outside unless a subclass overrides this.
        return SensorState.Busy;
    }

    private void _DoDisconnect( StateMachineContext context )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        // The steps run in order, and if one throws, the rest are skipped and the error is logged.
        // The finally block still switches to command-channel disconnection.
        try
        {
            // try to close associated subsystems and threads
            sensor.StopDataMonitoring();
            sensor.StopUdpClient();
            // The live image is marked disabled only after the UDP client has been stopped.
            sensor.UpdateImageMode( ImageMode.LiveImageDisabled );
            sensor.StopChannelMonitoring();
        }
        catch( RuntimeException e )
        {
            sensor.getLogger().Error(
                "error while shutting down subsystem services!", e );
        }
        finally
        {
            // switch to command channel disconnection in any case
            context.ChangeState( CStateDisconnectingCommandChannel.getInstance(),
                                 context
                                     .GetAction( CActionDisconnectCommandChannel.ActionID ) );
        }
    }

    /**
     * Stores the mode on the laser action and switches to CStateSettingLaserMode without comparing
     * it to the current mode, unlike the level and image helpers.
     */
    protected final void _SetLaserMode( StateMachineContext context,
                                        LaserMode mode )
    {
        CActionSetLaserMode setLaserModeAction =
            (CActionSetLaserMode)context.GetAction( CActionSetLaserMode.ActionID );
        setLaserModeAction.setLaserMode( mode );
        context.ChangeState( CStateSettingLaserMode.getInstance(),
                             setLaserModeAction );
    }

    protected final boolean _SetLevelMode( StateMachineContext context,
                                           LevelMode mode )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        SensorInterface sensorApi = (SensorInterface)sensor.GetInterface();
        // The result stays true when no change is needed or the new mode is Suspend or Resume. For
        // example, a request equal to the current mode returns true without contacting the device,
        // and Suspend while another mode is set returns true. Any other differing mode returns
        // false.
        boolean switchingLevelMode = true;

        // check whether this level does something useful...
        if( sensorApi.getSensorData().getLevelMode() == mode )
        {
            // no, just signal completion
            CCommandSensor sensorCommand =
                (CCommandSensor)context.GetCurrentCommandContext();
            // For an unchanged mode, the command gets a LevelMode response with code 0 and the
            // state re-enters itself instead of sending anything.
            sensorCommand.AssembleResult( new Response(
                ECommand.LevelMode,
                0 ) );
            context.ChangeState( this );
        }
        else
        {
            // trigger level mode change
            CActionSetLevelMode setLevelModeAction =
                (CActionSetLevelMode)context.GetAction( CActionSetLevelMode.ActionID );
            if( (mode != LevelMode.Suspend) && (mode != LevelMode.Resume) )
                switchingLevelMode = false;
            setLevelModeAction.setLevelMode( mode );
            context.ChangeState( CStateSettingLevelMode.getInstance(),
                                 setLevelModeAction );
        }
        return switchingLevelMode;
    }

    protected final void _SetImageMode( StateMachineContext context,
                                        ImageMode mode )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionSetImageMode setImageModeAction =
            (CActionSetImageMode)context.GetAction( CActionSetImageMode.ActionID );
        setImageModeAction.setImageMode( mode );
        // The device is contacted only when the UDP client's running status disagrees with the
        // request. The mode is stored on the action above in every case.
        if( (mode == ImageMode.LiveImageDisabled)
            && sensor.IsUdpClientRunning() )
        {
            // When disabling, the UDP client is stopped before the state change. When enabling,
            // this method does not start the client.
            sensor.StopUdpClient();
            context.ChangeState( CStateSettingImageMode.getInstance(),
                                 setImageModeAction );
        }
        else if( (mode == ImageMode.LiveImageEnabled)
            && !sensor.IsUdpClientRunning() )
        {
            context.ChangeState( CStateSettingImageMode.getInstance(),
                                 setImageModeAction );
        }
        else
        {
            // A request that matches the client status, such as LiveImageEnabled while the client
            // is already running, is logged as a warning. The command is then answered with a
            // zero-code ImageMode response without contacting the device.
            String udpRunning =
                sensor.IsUdpClientRunning() ? "running" : "stopped";
            sensor.getLogger().Warn(
                String.format(
                    "UDP live image client was in state %1$s when trying to set it to %2$s",
                    udpRunning,
                    mode.name() ) );
            CCommandSensor sensorCommand =
                (CCommandSensor)sensor.GetCurrentCommandContext();
            sensorCommand.AssembleResult( new Response(
                ECommand.ImageMode,
                0 ) );
            context.ChangeState( this );
        }
    }

    protected final void _SetImageZoom( StateMachineContext context,
                                        ImageZoom zoom )
    {
        // trigger image zoom change
        CActionSetImageZoom setImageZoomAction =
            (CActionSetImageZoom)context
                .GetAction( CActionSetImageZoom.ActionID );
        // The zoom is always sent through CStateSettingImageZoom, with no check against the
        // current zoom.
        setImageZoomAction.setImageZoom( zoom );
        context.ChangeState( CStateSettingImageZoom.getInstance(),
                             setImageZoomAction );
    }

    @Override
    public State SaveHistory( StateMachineContext context )
    {
        return this;
    }
}
