/*
 * Finishes a temperature request: Do waits on the get-temperature action's server sync object for
 * up to the TCP timeout. It then translates the reply, gives it to the current command, marks the
 * action done and moves to Ready. An error reply is still delivered and is only logged with its
 * code. A timeout throws ExceptionTimeout, a command-interface error becomes a cleanup stop, and
 * any other runtime error aborts the interpreter and asks for a re-initialize.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.CommandInterface.Response;

public class CStateGettingTemperatures extends CStateProcessing
{
  // #region Properties

  private static CStateGettingTemperatures _Instance;

  public static CStateGettingTemperatures getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateGettingTemperatures();
  }

  public static void Delete()
  {
    CStateGettingTemperatures._Instance = null;
  }

  // #endregion

  // #region Public Overrides

  @Override
  public void Do( final StateMachineContext context, final Object[] opt )
  {
    CSensorImplementation sensorEngineImpl = (CSensorImplementation) context;
    Action action;
    // The action is held as a plain Action, since only its sync object and Done are used.
    action = context.GetAction( CActionGetTemperature.ActionID );
    SyncObjectTyped syncObj = (SyncObjectTyped) action.GetServerSyncObj();
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    EInterruptReason waitResult;

    try
    {
      waitResult =
          context.WaitOnActionDone( syncObj, 67, sensorEngineImpl
              .getTcpTimeout() );

      // If the wait ends for a reason other than these two, Do returns without a result or a state
      // change.
      if( waitResult == EInterruptReason.ActionsDone )
      {
        Response commandResult;
        commandResult = sensorEngineImpl.getCommandInterpreter().Translate( syncObj );
        commandSensor.AssembleResult( commandResult );

        // The error code is printed padded to four digits; for example, 7 becomes @E0007.
        if( commandResult.getIsError() )
        {
          sensorEngineImpl.getLogger().Warn(
              String.format( "get temperature failed with error @E%04d", commandResult
                  .getErrorCode() ) );
        }
        // Done runs before the state change; both catch paths call it as well.
        action.Done();
        context.ChangeState( CStateReady.getInstance() );
      }
      else if( waitResult == EInterruptReason.Timeout )
      {
        sensorEngineImpl.getLogger().Error(
            String.format( "get temperature timed out after %1$sms", sensorEngineImpl
                .getTcpTimeout() ) );
        throw new ExceptionTimeout();
      }
    }
    catch( ExceptionCommandInterface ex )
    {
      action.Done();
      throw new ExceptionCleanupStop( ex );
    }
    catch( RuntimeException ex )
    {
      sensorEngineImpl.getLogger().Error( "get temperature failed", ex );
      action.Done();
      sensorEngineImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize( ex );
    }
  }

  // #endregion
}
