/*
 * Waits for the device's reply to a puk command, hands the reply to the caller's command, and then
 * runs a pin status query. Do waits on the CActionPuk's server sync object, translates the reply,
 * assembles it into the current command, and marks the puk action done. It then takes the separate
 * CActionPin, sets it to a status query, and changes to CStateProcessingPinStatus. After a puk,
 * the sensor's stored pin status is therefore refreshed just as after a pin command. Failures are
 * handled as in the pin states.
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

public class CStateProcessingPuk extends CStateProcessing
{
  private static CStateProcessingPuk _Instance;

  public static CStateProcessingPuk getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateProcessingPuk();
  }

  public static void Delete()
  {
    _Instance = null;
  }

  @Override
  public void Do(StateMachineContext context, Object[] arguments)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPuk actionPuk = (CActionPuk) (context.GetAction(CActionPuk.ActionID));
    SyncObjectTyped t = (SyncObjectTyped) (actionPuk.GetServerSyncObj());
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();

    try
    {
      // 67: interrupt on timeout and on actions done
      EInterruptReason reason = context.WaitOnActionDone(t, 67, sensor.getTcpTimeout());
      // Only ActionsDone and Timeout are handled; any other interrupt reason returns with no
      // result and no state change.
      if (reason == EInterruptReason.ActionsDone)
      {
        Response response = sensor.getCommandInterpreter().Translate(t);
        if (response.getIsError())
        {
          sensor.getLogger().Warn(String.format("\"puk %1$s %2$s\" failed with error @E%3$04d", actionPuk.getPukAction(), actionPuk.getPuk(),
            response.getErrorCode()));
        }

        // The result is assembled even on an error response, so the caller receives the error
        // code.
        commandSensor.AssembleResult(response);
        actionPuk.Done();
        // The follow-up uses the pin action, not the puk action: pin -1 with Status turns it into
        // a status query for the pin status state.
        CActionPin actionPin = (CActionPin) context.GetAction(CActionPin.ActionID);
        actionPin.setPin(-1);
        actionPin.setPinAction(EPinAction.Status);
        context.ChangeState(CStateProcessingPinStatus.getInstance(), actionPin);
      }
      else if (reason == EInterruptReason.Timeout)
      {
        sensor.getLogger().Error(String.format("\"puk %1$s %2$s\" timed out after %3$sms", actionPuk.getPukAction(), actionPuk.getPuk(),
          sensor.getTcpTimeout()));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      sensor.getLogger().Error("\"puk\" failed due to bad reply", eci);
      actionPuk.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException re)
    {
      // Both failure paths mark the puk action done before rethrowing; only this one aborts the
      // command interpreter.
      sensor.getLogger().Error("\"puk\" failed", re);
      actionPuk.Done();
      sensor.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(re);
    }
  }
}
