/*
 * Initialization step that reads the battery state. Do waits for the get-battery-state action and
 * translates the reply. On success it stores the state in the sensor data; otherwise it logs the
 * error code. No response is given to a caller. Initialization then goes on in both cases: the
 * set-laser-mode action is fetched, set to Off, and passed to CStateInitSettingLaserMode. A
 * timeout throws ExceptionTimeout, a command-interface error becomes a cleanup stop, and any other
 * runtime error aborts the interpreter and asks for a re-initialize.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.SensorBatteryState;

public class CStateInitGettingBatteryState extends CStateInitializing
{
  // #region Properties

  private static CStateInitGettingBatteryState _Instance;

  public static CStateInitGettingBatteryState getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateInitGettingBatteryState();
  }

  public static void Delete()
  {
    CStateInitGettingBatteryState._Instance = null;
  }

  // #endregion

  // #region Public Overrides

  @Override
  public void Do( final StateMachineContext context, final Object[] opt )
  {
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    CActionGetBatteryState batteryState;
    batteryState =
        (CActionGetBatteryState) context.GetAction( CActionGetBatteryState.ActionID );
    SyncObjectTyped syncObj = (SyncObjectTyped) batteryState.GetServerSyncObj();
    EInterruptReason waitResult;

    try
    {
      // If the wait ends for any reason other than these two, the step returns without moving on.
      waitResult =
          context.WaitOnActionDone( syncObj, 67, sensorEngineImpl
              .getTcpTimeout() );

      if( waitResult == EInterruptReason.ActionsDone )
      {
        Response commandResult =
            sensorEngineImpl.getCommandInterpreter().Translate( syncObj );

        if( !commandResult.getIsError() )
        {
          SensorInterface sensorIf = (SensorInterface) sensorEngineImpl.GetInterface();
          // The result must be a SensorBatteryState; any other type throws ClassCastException and
          // ends in the re-initialize path.
          SensorBatteryState result = (SensorBatteryState) commandResult.getResult();
          sensorIf.getAccessibleSensorData().setBatteryState( result );
        }
        else
        {
          sensorEngineImpl.getLogger().Warn(
              String.format( "get battery failed with error @E%04d", commandResult
                  .getErrorCode() ) );
        }
        // Done runs whether or not the reply was an error, before the next action is prepared.
        batteryState.Done();
        CActionSetLaserMode laserMode = (CActionSetLaserMode) context.GetAction( CActionSetLaserMode.ActionID );
        // The laser mode is set on the action before the state change, because the next state
        // receives this action as its argument.
        laserMode.setLaserMode( LaserMode.Off );
        context.ChangeState( CStateInitSettingLaserMode.getInstance(), laserMode );
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger().Error(
            String.format( "get battery timed out after %1$sms", sensorEngineImpl
                .getTcpTimeout() ) );
        throw new ExceptionTimeout();
      }
    }
    catch( ExceptionCommandInterface ex )
    {
      batteryState.Done();
      throw new ExceptionCleanupStop( ex );
    }
    catch( RuntimeException ex )
    {
      // Errors from preparing the laser-mode step also land here, so they too abort the
      // interpreter and ask for a re-initialize.
      sensorEngineImpl.getLogger().Error( "get battery failed", ex );
      batteryState.Done();
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
