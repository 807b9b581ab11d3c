/*
 * Initialization step that reads the equipment number through the shared get-value action. When
 * the reply has no error and the identifier is Equipment, the number is stored; an error reply is
 * only logged with its code. The same action object is then reused: after Done its identifier is
 * set to HTime, and it is passed to CStateInitGettingOperationHours, which chains the next read. A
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
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CStateInitGettingEquipmentNumber extends CStateInitializing
{
  // #region Properties

  private static CStateInitGettingEquipmentNumber _Instance;

  public static CStateInitGettingEquipmentNumber getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateInitGettingEquipmentNumber();
  }

  public static void Delete()
  {
    CStateInitGettingEquipmentNumber._Instance = null;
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
          SensorInterface sensorIf = (SensorInterface) sensorEngineImpl.GetInterface();
          // Only Equipment stores a value; any other identifier leaves the sensor data unchanged.
          switch( value.getID() )
          {
            case Equipment:
              // The result must be an Integer; any other type throws ClassCastException, which the
              // RuntimeException handler turns into a re-initialize.
              sensorIf.getAccessibleSensorData().setEquipmentNumber(
                  (Integer) commandResult.getResult() );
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
        // The identifier changes only after Done, so the next state reads operation hours with the
        // same action object.
        value.setID( EDataIdentifier.HTime );
        context.ChangeState( CStateInitGettingOperationHours.getInstance(), value );
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger().Error(
            String.format( "get value %1$s timed out after %2$sms", value.getID().toString(),
                sensorEngineImpl.getTcpTimeout() ) );
        // A timeout leaves the identifier as it was, so the message names the value that was being
        // read.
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
      // If the exception comes after setID, the log names HTime rather than the value that was
      // read.
      sensorEngineImpl.getLogger().Error(
          String.format( "get value %1$s failed", value.getID().toString() ), ex );
      value.Done();
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
