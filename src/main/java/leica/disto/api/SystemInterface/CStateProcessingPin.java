/*
 * Waits for the device's reply to a pin command, hands that reply to the caller's command, and
 * then starts a pin status query. The shared CActionPin carries both the request and the reply. Do
 * waits on the action's server sync object, translates the reply, assembles it into the current
 * command, and marks the action done. It then rewrites the same action into a status query and
 * changes to CStateProcessingPinStatus. A bad reply ends in a cleanup stop. Any other runtime
 * failure also aborts the command interpreter and ends in a cleanup initialize.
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
import leica.disto.api.HardwareInterface.EPinAction;

public class CStateProcessingPin extends CStateProcessing
{
  /**
   * There is one shared state object: getInstance returns null until Create runs and again after
   * Delete.
   */
  private static CStateProcessingPin _Instance;

  public static CStateProcessingPin getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateProcessingPin();
  }

  public static void Delete()
  {
    _Instance = null;
  }

  @Override
  public void Do(StateMachineContext context, Object[] arguments)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPin actionPin = (CActionPin) (context.GetAction(CActionPin.ActionID));
    SyncObjectTyped t = (SyncObjectTyped) (actionPin.GetServerSyncObj());
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();

    try
    {
      // 67: interrupt on timeout and on actions done
      EInterruptReason reason = context.WaitOnActionDone(t, 67, sensor.getTcpTimeout());
      // Only ActionsDone and Timeout are handled; any other interrupt reason leaves this method
      // with no result assembled and no state change.
      if (reason == EInterruptReason.ActionsDone)
      {
        Response response = sensor.getCommandInterpreter().Translate(t);
        if (response.getIsError())
        {
          sensor.getLogger().Warn(String.format("\"pin %1$s %2$s\" failed with error @E%3$04d", actionPin.getPinAction(), actionPin.getPin(), response.getErrorCode()));
        }

        // The result is assembled even when the response is an error, so the caller gets the error
        // code as well as the logged warning.
        commandSensor.AssembleResult(response);
        actionPin.Done();

        // The finished action is reused for the follow-up query: pin -1 with action Status asks
        // for the current status instead of acting on a pin.
        actionPin.setPin(-1);
        actionPin.setPinAction(EPinAction.Status);
        context.ChangeState(CStateProcessingPinStatus.getInstance(), actionPin);
      }
      else if (reason == EInterruptReason.Timeout)
      {
        sensor.getLogger().Error(String.format("\"pin %1$s %2$s\" timed out after %3$sms", actionPin.getPinAction(), actionPin.getPin(),
          sensor.getTcpTimeout()));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      sensor.getLogger().Error("\"pin\" failed due to bad reply", eci);
      actionPin.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException re)
    {
      // Both failure paths call Done before rethrowing; only this one also aborts the command
      // interpreter.
      sensor.getLogger().Error("\"pin\" failed", re);
      actionPin.Done();
      sensor.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(re);
    }
  }
}
