/*
 * Handles the requests and events that reach the sensor while it waits for its level status, and
 * picks the next state from the stored level mode and the incoming data. Laser-mode and
 * position-stop requests are answered at once with code 0, and the state stays as it is. An
 * inclination-plane event can complete a pending level-mode command and go to Ready, start angle
 * measuring, stay here, or abort with ExceptionCleanupStop. A system message leads to the
 * off-level, angle-measuring or calibrating state, or is logged and ignored. A single shared
 * instance is made by Create, read through getInstance and cleared by Delete.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.ESystemMessage;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CStateGettingLevelStatus extends CStateProcessing
{
  // #region Properties

  private static CStateGettingLevelStatus _Instance;

  /**
   * Returns null until Create has run, and null again after Delete.
   */
  public static CStateGettingLevelStatus getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    // Replaces any earlier instance; references fetched before this call still point to the old
    // object.
    _Instance = new CStateGettingLevelStatus();
  }

  public static void Delete()
  {
    CStateGettingLevelStatus._Instance = null;
  }

  // #endregion

  // #region Public Overrides

  @Override
  public void SetLaserMode( final StateMachineContext context, final LaserMode mode )
  {
    // The cast requires the current command context to be a CCommandSensor; any other type throws
    // ClassCastException.
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    // The requested mode is ignored: while the level status is pending, the laser-mode request is
    // answered with code 0 and nothing else.
    commandSensor
        .AssembleResult( new Response( ECommand.LaserMode, 0 ) );
    // Re-entering this same state keeps the wait for the level status going.
    context.ChangeState( this );
  }

  @Override
  public void SetImageZoom( final StateMachineContext context, final ImageZoom zoom )
  {
    _SetImageZoom( context, zoom );
  }

  @Override
  public boolean PositionStop( final StateMachineContext context, final PositioningAxis axis )
  {
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    // The stop is reported with code 0 for any axis and counted as handled.
    commandSensor
        .AssembleResult( new Response( ECommand.PositionStop, 0 ) );
    context.ChangeState( this );
    return true;
  }

  @Override
  public boolean InclinationLevelChanged( final StateMachineContext context,
      final SensorEventInclinationPlaneChanged inclinationPlaneChangedEvent )
  {
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    SensorInterface sensorIf = (SensorInterface) sensorEngineImpl.GetInterface();
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    // The plane state is stored before any check, so it is kept even when a branch below throws.
    sensorEngineImpl.UpdateInclinationPlaneState( inclinationPlaneChangedEvent );

    // Modes Enabled and Resume skip this block and go to the plane-state checks further down;
    // every other mode is decided here.
    if( ( sensorIf.getSensorData().getLevelMode() != LevelMode.Enabled ) &&
        ( sensorIf.getSensorData().getLevelMode() != LevelMode.Resume ) )
    {
      if( sensorIf.getSensorData().getLevelMode() == LevelMode.Disabled )
      {
        // With level mode Disabled, only a Disabled plane is accepted; any other plane state
        // aborts the command.
        if( inclinationPlaneChangedEvent.getState() != InclinationPlaneState.Disabled )
        {
          throw new ExceptionCleanupStop();
        }

        // Angle measuring starts with the measure-angle action as its argument.
        context.ChangeState( CStateMeasuringAngle.getInstance(),
            context.GetAction( CActionMeasureAngle.ActionID ) );
        return true;
      }

      // Past this point only Immediate mode is allowed; any remaining mode aborts.
      if( sensorIf.getSensorData().getLevelMode() != LevelMode.Immediate )
      {
        throw new ExceptionCleanupStop();
      }

      // In Immediate mode, only an Identical plane completes the command.
      if( inclinationPlaneChangedEvent.getState() != InclinationPlaneState.Identical )
      {
        throw new ExceptionCleanupStop();
      }

      // The response takes the event's error code. For example, an Identical event with code 0
      // answers LevelMode with 0, and the engine moves to Ready.
      commandSensor
          .AssembleResult( new Response( ECommand.LevelMode, inclinationPlaneChangedEvent.getErrorCode() ) );
      context.ChangeState( CStateReady.getInstance() );
      return true;
    }

    // With mode Enabled or Resume, an Identical plane starts angle measuring.
    if( inclinationPlaneChangedEvent.getState() == InclinationPlaneState.Identical )
    {
      context.ChangeState( CStateMeasuringAngle.getInstance(),
          context.GetAction( CActionMeasureAngle.ActionID ) );
      return true;
    }

    if( inclinationPlaneChangedEvent.getState() == InclinationPlaneState.Disabled )
    {
      // Storing Disabled makes later plane events take the Disabled branch above.
      sensorEngineImpl.UpdateLevelMode( LevelMode.Disabled );
      context.ChangeState( CStateMeasuringAngle.getInstance(),
          context.GetAction( CActionMeasureAngle.ActionID ) );
      return true;
    }

    // Any other plane state keeps the wait going and returns false, so the event counts as not
    // handled.
    context.ChangeState( this );
    return false;
  }

  /**
   * Returns true only for an OffLevel warning that arrives while the engine holds a level-changed
   * sync object; every other message returns false.
   */
  @Override
  public boolean SystemMessage( final StateMachineContext context, final SensorEventSystemMessage sysMessage )
  {
    boolean hasSyncObject = false;
    boolean eventHandled = false;
    CSensorStateMachineEngine stateMachineEngine =
        (CSensorStateMachineEngine) context.GetStateMachineEngine();
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    SyncObject syncObj = stateMachineEngine.getLevelChangedSyncObj();

    // A non-null level-changed sync object decides whether an OffLevel message also answers the
    // current command with a response.
    if( syncObj != null )
    {
      hasSyncObject = true;
    }

    // The message is stored before it is dispatched, so unhandled types are recorded as well.
    sensorEngineImpl.UpdateSystemMessage( sysMessage );
    if( sysMessage.getMessageType() == ESystemMessage.Warning )
    {
      if( sysMessage.GetSystemWarning() == ESystemWarning.OffLevel )
      {
        // A set OffLevel warning moves the engine to the off-level state; a cleared one starts
        // angle measuring again.
        if( sysMessage.getMessageSet() )
        {
          if( hasSyncObject )
          {
            // The LevelMode response carries the message's error code.
            commandSensor.AssembleResult( new Response( ECommand.LevelMode, sysMessage.getErrorCode() ) );
          }

          context.ChangeState( CStateOffLevel.getInstance() );
        }
        else
        {
          context.ChangeState( CStateMeasuringAngle.getInstance(),
              context.GetAction( CActionMeasureAngle.ActionID ) );
        }
        eventHandled = hasSyncObject;
      }
      else if( sysMessage.GetSystemWarning() == ESystemWarning.LevelSensorInitializing )
      {
        // While the level sensor initializes, the engine stays here and keeps waiting.
        context.ChangeState( this );
      }
      else if( sysMessage.GetSystemWarning() == ESystemWarning.LevelSensorCalibrating )
      {
        // Calibration is handed to the calibrating state.
        context.ChangeState( CStateCalibratingLevelSensor.getInstance() );
      }
      else
      {
        // Any other warning is logged with its set flag, type and bit number, and the state is
        // kept.
        sensorEngineImpl.getLogger().Warn(
            String
                .format(
                    "unhandled system event (state=%1$s type=%2$s bit=%3$s) processed in state StateGettingLevelStatus",
                    new Boolean( sysMessage.getMessageSet() ).toString(),
                    sysMessage.getMessageType().toString(), sysMessage.getBitNumber() ) );
        context.ChangeState( this );
      }
    }
    else
    {
      // Messages that are not warnings are logged the same way and leave the state unchanged.
      sensorEngineImpl.getLogger().Warn(
          String
              .format(
                  "unhandled system event (state=%1$s type=%2$s bit=%3$s) processed in state StateGettingLevelStatus",
                  new Boolean( sysMessage.getMessageSet() ).toString(),
                  sysMessage.getMessageType().toString(), sysMessage.getBitNumber() ) );
      context.ChangeState( this );
    }

    return eventHandled;
  }

  // #endregion

}
