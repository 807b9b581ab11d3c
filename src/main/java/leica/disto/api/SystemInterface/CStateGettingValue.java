/*
 * Finishes a single get-value request started from another state. Do waits for the get-value
 * action and gives the translated reply to the current command. On success it stores the value
 * named by the action's identifier: operating hours, serial number, pin status or tilt sensitivity
 * mode. It then goes back to the previous state through RestoreHistory instead of moving to Ready.
 * A timeout throws ExceptionTimeout, a command-interface error becomes a cleanup stop, and any
 * other runtime error aborts the interpreter and asks for a re-initialize.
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
import leica.disto.api.HardwareInterface.TiltSensorMode;

public class CStateGettingValue extends CStateProcessing
{
  // #region Properties

  private static CStateGettingValue _Instance;

  public static CStateGettingValue getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateGettingValue();
  }

  public static void Delete()
  {
    CStateGettingValue._Instance = null;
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
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    EInterruptReason waitResult;

    try
    {
      waitResult =
          context.WaitOnActionDone( syncObj, 67, sensorEngineImpl
              .getTcpTimeout() );

      if( waitResult == EInterruptReason.ActionsDone )
      {
        Response commandResult;
        commandResult = sensorEngineImpl.getCommandInterpreter().Translate( syncObj );
        // The reply is delivered whether or not it is an error; only successful replies change
        // sensor data.
        commandSensor.AssembleResult( commandResult );

        if( commandResult.getIsError() )
        {
          // The log names the identifier and pads the code to four digits, as in @E0042 for 42.
          sensorEngineImpl
              .getLogger()
              .Warn(
                  String.format( "get value %1$s failed with error @E%2$04d", value.getID().toString(),
                      commandResult.getErrorCode() ) );
        }
        // The action is marked done before the value is stored; its identifier is still read
        // afterwards.
        value.Done();

        if( !commandResult.getIsError() )
        {
          SensorInterface sensorIf = (SensorInterface) sensorEngineImpl.GetInterface();
          // Identifiers without a case here store nothing.
          switch( value.getID() )
          {
            // Each case casts the result to the type its identifier yields; a type that does not
            // match throws ClassCastException, which the RuntimeException handler turns into a
            // re-initialize.
            case HTime:
              sensorIf.getAccessibleSensorData().setOperatingHours(
                  (Double) commandResult.getResult() );
              break;
            case SN:
              sensorIf.getAccessibleSensorData().setSerialNumber(
                  (Integer) commandResult.getResult() );
              break;
            case PinState:
              sensorEngineImpl.UpdatePinStatus( (Integer) commandResult.getResult() );
              break;

            case TiltSensitivityMode:
              // The raw integer is mapped to a TiltSensorMode through forValue before it is
              // stored.
              sensorEngineImpl.UpdateTiltSensitivityMode( TiltSensorMode.forValue( (Integer) commandResult
                  .getResult() ) );
              break;
          }
        }
        // Going back through the history lets a value be read from any state and then returns
        // there.
        context.RestoreHistory();
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger()
            .Error(
                String.format( "get value %1$s timed out after %2$sms!", value.getID().toString(),
                    sensorEngineImpl.getTcpTimeout() ) );
        // The timeout message includes the identifier and the timeout in milliseconds.
        throw new ExceptionTimeout();
      }
    }
    catch( ExceptionCommandInterface ex )
    {
      throw new ExceptionCleanupStop( ex );
    }
    catch( RuntimeException ex )
    {
      sensorEngineImpl.getLogger().Error( "get value failed", ex );
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
