/*
 * Waits for the reply to a pin status query, stores the returned status on the sensor, and returns
 * to the ready state. The pin and puk processing states enter it with the CActionPin already set
 * to Status and pin -1. The reply updates only the sensor's pin status: no result is assembled for
 * the caller here. Failures are handled the same way as in the other pin states, with a cleanup
 * stop for a bad reply and an interpreter abort plus cleanup initialize otherwise.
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

public class CStateProcessingPinStatus extends CStateProcessing
{
  private static CStateProcessingPinStatus _Instance;

  public static CStateProcessingPinStatus getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateProcessingPinStatus();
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
      if (reason == EInterruptReason.ActionsDone)
      {
        Response response = sensor.getCommandInterpreter().Translate(t);
        // The action is marked done as soon as the reply is translated, before the result is
        // examined.
        actionPin.Done();
        if (!response.getIsError())
        {
          // The result must be an Integer; any other type throws ClassCastException, which the
          // RuntimeException handler turns into an interpreter abort and a cleanup initialize.
          sensor.UpdatePinStatus((Integer) (response.getResult()));
        }
        else
        {
          sensor.getLogger().Warn(String.format("\"pin %1$s\" failed with error @E%2$04d", actionPin.getPinAction(), response.getErrorCode()));
        }
        // The sensor returns to Ready even when the status query reported an error; only the
        // warning records that error, and the stored status is left unchanged.
        context.ChangeState(CStateReady.getInstance());
      }
      else if (reason == EInterruptReason.Timeout)
      {
        sensor.getLogger().Error(
          String.format("\"pin %1$s\" timed out after %2$sms", actionPin.getPinAction(), sensor.getTcpTimeout()));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      sensor.getLogger().Error("pin status failed due to bad reply", eci);
      actionPin.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException re)
    {
      // Like the bad-reply path, this path calls Done first so the action is not left pending, and
      // then aborts the interpreter before rethrowing.
      sensor.getLogger().Error("pin status failed", re);
      actionPin.Done();
      sensor.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(re);
    }
  }
}
