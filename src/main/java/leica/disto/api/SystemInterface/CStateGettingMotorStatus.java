/*
 * Finishes a motor-status request: Do waits for the get-motor-status action, translates the reply,
 * gives it to the current command, and returns the engine to Ready. The action and its server sync
 * object come from the context, and the wait is bounded by the sensor's TCP timeout. A timeout is
 * logged and ExceptionTimeout is thrown. A command-interface error ends in a cleanup stop. Any
 * other runtime error is logged, aborts the command interpreter and asks for a re-initialize. The
 * action is marked done on success and on both catch paths.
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

public class CStateGettingMotorStatus extends CStateProcessing
{
  // #region Properties

  private static CStateGettingMotorStatus _Instance;

  public static CStateGettingMotorStatus getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateGettingMotorStatus();
  }

  public static void Delete()
  {
    CStateGettingMotorStatus._Instance = null;
  }

  // #endregion

  // #region Lifecycle

  private CStateGettingMotorStatus()
  {
  }

  // #endregion

  // #region Public Overrides

  @Override
  public void Do( final StateMachineContext context, final Object[] opt )
  {
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    CActionGetMotorStatus value;
    value = (CActionGetMotorStatus) sensorEngineImpl.GetAction( CActionGetMotorStatus.ActionID );
    // Translate reads the reply from this sync object once the action is done.
    SyncObjectTyped syncObj = (SyncObjectTyped) value.GetServerSyncObj();
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    EInterruptReason waitResult;

    try
    {
      // A wait result other than ActionsDone or Timeout matches neither branch, so Do returns with
      // no result and no change of state.
      waitResult =
          context.WaitOnActionDone( syncObj, 67, sensorEngineImpl
              .getTcpTimeout() );

      if( waitResult == EInterruptReason.ActionsDone )
      {
        Response commandResult;
        commandResult = sensorEngineImpl.getCommandInterpreter().Translate( syncObj );
        // The response goes to the command before the error check, so error replies reach the
        // caller too.
        commandSensor.AssembleResult( commandResult );

        if( commandResult.getIsError() )
        {
          // %04d pads the code to four digits; for example, 12 is logged as @E0012.
          sensorEngineImpl.getLogger()
              .Warn(
                  String.format( "get motor status failed with error @E%04d", commandResult
                      .getErrorCode() ) );
        }
        value.Done();
        context.ChangeState( CStateReady.getInstance() );
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger()
            .Error(
                String.format( "get motor status timed out after %1$sms", sensorEngineImpl
                    .getTcpTimeout() ) );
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
      sensorEngineImpl.getLogger().Error( "get motor status failed", ex );
      value.Done();
      // Unlike the command-interface path, this path also aborts the interpreter and asks for a
      // full re-initialize rather than a stop.
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
