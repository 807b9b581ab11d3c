/*
 * Waits for the reply to a pin command issued while security is being configured, then starts a
 * pin status query in the security flow. Do waits on the CActionPin's server sync object,
 * translates the reply, and marks the action done. It then rewrites the same action to Status with
 * pin -1 and changes to CStateSecurityGettingPinStatus. Unlike the ordinary pin state, it
 * assembles no result for the caller, so an error reply is only logged. Failures lead to a cleanup
 * stop for a bad reply, or to an interpreter abort and a cleanup initialize otherwise.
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

public class CStateSecurityCheckingPin extends CStateConfiguringSecurity
{
  private static CStateSecurityCheckingPin _Instance;

  public static CStateSecurityCheckingPin getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateSecurityCheckingPin();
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

    try
    {
      // 67: interrupt on timeout and on actions done
      EInterruptReason reason = context.WaitOnActionDone(t, 67, sensor.getTcpTimeout());
      // Only ActionsDone and Timeout are handled; any other interrupt reason returns without a
      // state change.
      if (reason == EInterruptReason.ActionsDone)
      {
        Response response = sensor.getCommandInterpreter().Translate(t);
        // The action is marked done immediately after translation, before the error flag is
        // checked.
        actionPin.Done();
        // An error reply does not stop the flow: it is logged and the status query still follows.
        if (response.getIsError())
        {
          sensor.getLogger().Warn(String.format("\"pin %1$s %2$s\" failed with error @E%3$04d", actionPin.getPinAction(), actionPin.getPin(), response.getErrorCode()));
        }

        // The same action is reused: pin -1 with Status turns it into a status query for
        // CStateSecurityGettingPinStatus.
        actionPin.setPin(-1);
        actionPin.setPinAction(EPinAction.Status);
        context.ChangeState(CStateSecurityGettingPinStatus.getInstance(), actionPin);
      }
      else if (reason == EInterruptReason.Timeout)
      {
        sensor.getLogger().Error(String.format("\"pin %1$s %2$s\" timed out after %3$sms", actionPin.getPinAction(), actionPin.getPin(), sensor.getTcpTimeout()));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      sensor.getLogger().Error("pin check failed due to bad reply", eci);
      actionPin.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException re)
    {
      // Both failure paths call Done before rethrowing; only this one aborts the command
      // interpreter.
      sensor.getLogger().Error("pin check failed", re);
      actionPin.Done();
      sensor.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(re);
    }
  }
}
