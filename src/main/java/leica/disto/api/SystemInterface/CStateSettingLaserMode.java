/*
 * Waits for the device's reply to a set-laser-mode request, turns it into the current command's
 * result and, on success, stores the new laser mode in the sensor data that the interface exposes.
 * The state machine context is the sensor implementation itself, so one object supplies the
 * action, the command interpreter, the logger and the TCP timeout. After any reply, success or
 * error, the action is marked done and the machine returns through RestoreHistory rather than to a
 * fixed next state.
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

public class CStateSettingLaserMode
  extends CStateProcessing
{
  /**
   * Single shared instance; getInstance returns null until Create runs and again after Delete.
   */
  private static CStateSettingLaserMode _Instance;
  
  public static CStateSettingLaserMode getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateSettingLaserMode();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    SensorInterface Interface = (SensorInterface)InternImpl.GetInterface();
    CActionSetLaserMode ActionSet = (CActionSetLaserMode)SMContext.GetAction(CActionSetLaserMode.ActionID);
    SyncObjectTyped KickActSyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    CCommandSensor CmdContext = (CCommandSensor)SMContext.GetCurrentCommandContext();
    try
    {
      // The wait is bounded by the TCP timeout; any reason other than ActionsDone or Timeout
      // leaves the action open and the state unchanged.
      EInterruptReason Reason = SMContext.WaitOnActionDone(
        KickActSyncObj, 67, InternImpl.getTcpTimeout());
      if (Reason == EInterruptReason.ActionsDone)
      {
        Response Resp = InternImpl.getCommandInterpreter().Translate(KickActSyncObj);
        CmdContext.AssembleResult(Resp);
        // On an error reply the cached laser mode keeps its old value, and only a warning with the
        // four-digit error code is logged.
        if (!Resp.getIsError()) {
          Interface.getAccessibleSensorData().setLaserMode(ActionSet.getLaserMode());
        } else {
          InternImpl.getLogger().Warn(String.format(
            "laser mode %1$s failed with error @E%2$04d", new Object[] {ActionSet.getLaserMode().toString(), Integer.valueOf(Resp.getErrorCode()) }));
        }
        ActionSet.Done();
        SMContext.RestoreHistory();
      }
      else if (Reason == EInterruptReason.Timeout)
      {
        InternImpl.getLogger().Error(String.format("laser mode %1$s timed out after %2$sms", new Object[] { ActionSet.getLaserMode().toString(), Integer.valueOf(InternImpl.getTcpTimeout()) }));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      // Both failure paths mark the action done before the cleanup exception reaches the state
      // machine, so the action is not left pending.
      ActionSet.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException exc)
    {
      InternImpl.getLogger().Error(String.format("laser mode %1$s failed", new Object[] {ActionSet.getLaserMode().toString() }), exc);
      ActionSet.Done();
      InternImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(exc);
    }
  }
}
