/*
 * Initialization step that reads the level sensor's tilt sensitivity through the shared get-value
 * action. When the reply has no error and the identifier is TiltSensitivityMode, the integer
 * result is mapped with TiltSensorMode.forValue and stored through UpdateTiltSensitivityMode. An
 * error reply is only logged with its code. The action is then marked done, switched to identifier
 * SN and passed to CStateInitGettingSerialNumber, so initialization goes on either way. A timeout
 * throws ExceptionTimeout, a command-interface error becomes a cleanup stop, and any other runtime
 * error aborts the interpreter and asks for a re-initialize.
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
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.TiltSensorMode;

public class CStateInitGettingLevelSensitivity extends CStateInitializing
{
  // #region Properties

  private static CStateInitGettingLevelSensitivity _Instance;

  public static CStateInitGettingLevelSensitivity getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateInitGettingLevelSensitivity();
  }

  public static void Delete()
  {
    CStateInitGettingLevelSensitivity._Instance = null;
  }

  // #endregion

  // #region Public Overrides

  @Override
  public void Do( final StateMachineContext context, final Object[] opt )
  {
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    CActionGetValue value;
    value = (CActionGetValue) context.GetAction( CActionGetValue.ActionID );
    SyncObjectTyped syncObj = (SyncObjectTyped) value.GetServerSyncObj();
    EInterruptReason waitResult;

    try
    {
      waitResult =
          context.WaitOnActionDone( syncObj, 67, sensorEngineImpl
              .getTcpTimeout() );

      if( waitResult == EInterruptReason.ActionsDone )
      {
        Response commandResult =
            sensorEngineImpl.getCommandInterpreter().Translate( syncObj );

        if( !commandResult.getIsError() )
        {
            // Only TiltSensitivityMode updates the sensor; any other identifier stores nothing.
            switch( value.getID() )
            {
              case TiltSensitivityMode:
                // The result must be an Integer; any other type throws ClassCastException and ends
                // in the re-initialize path.
                sensorEngineImpl.UpdateTiltSensitivityMode( TiltSensorMode.forValue( (Integer) commandResult
                    .getResult() ) );
                break;
            }
        }
        else
        {
          sensorEngineImpl
              .getLogger()
              .Warn(
                  String.format( "get value %1$s failed with error @E%2$04d", value.getID().toString(),
                      commandResult.getErrorCode() ) );
        }
        value.Done();
        // The identifier is reset after Done, so the serial-number state reads with the same
        // action object.
        value.setID( EDataIdentifier.SN );
        context.ChangeState( CStateInitGettingSerialNumber.getInstance(), value );
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger().Error(
            String.format( "get value %1$s timed out after %2$sms", value.getID().toString(),
                sensorEngineImpl.getTcpTimeout() ) );
        throw new ExceptionTimeout();
      }
    }
    catch( ExceptionCommandInterface ex )
    {
      value.Done();
      throw new ExceptionCleanupStop( ex );
    }
    catch( RuntimeException ex )
    {
      // If the exception comes after setID, the log names SN rather than the value that was read.
      sensorEngineImpl.getLogger().Error(
          String.format( "get value %1$s failed", value.getID().toString() ), ex );
      value.Done();
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
