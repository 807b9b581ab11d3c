/*
 * Handles the reply to a position-stop request for one axis. After a reply the axis is marked
 * Stopping whether or not the device reported an error, the action is completed, and the machine
 * moves to Moving on success or to Ready on error. A timeout logs a warning and raises
 * ExceptionTimeout. Command-interface failures lead to a cleanup stop, and other runtime errors
 * lead to a cleanup initialize after the interpreter is aborted. It derives from CStatePositioning
 * rather than CStateProcessing.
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
import leica.disto.api.HardwareInterface.AxisState;

public class CStateStopping
  extends CStatePositioning
{
  private static CStateStopping _Instance;
  
  public static CStateStopping getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateStopping();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    CActionPositionStop ActionSet = (CActionPositionStop)InternImpl.GetAction(CActionPositionStop.ActionID);
    SyncObjectTyped KickActSyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    CCommandSensor CmdContext = (CCommandSensor)SMContext.GetCurrentCommandContext();
    try
    {
      EInterruptReason Reason = SMContext.WaitOnActionDone(
        KickActSyncObj, 67, InternImpl.getTcpTimeout());
      if (Reason == EInterruptReason.ActionsDone)
      {
        Response Resp = InternImpl.getCommandInterpreter().Translate(KickActSyncObj);
        CmdContext.AssembleResult(Resp);
        // Runs before the error check, so the Stopping state is recorded even for a rejected stop.
        InternImpl.UpdateAxisState(ActionSet.getAxis(), AxisState.Stopping);
        ActionSet.Done();
        if (!Resp.getIsError())
        {
          // A successful stop goes to Moving, not Ready; only a rejected stop returns to Ready
          // directly.
          SMContext.ChangeState(CStateMoving.getInstance());
        }
        else
        {
          InternImpl.getLogger().Warn(String.format(
            "position stop %1$s failed with error @E%2$04d", new Object[] {ActionSet.getAxis().toString(), Integer.valueOf(Resp.getErrorCode()) }));
          
          SMContext.ChangeState(CStateReady.getInstance());
        }
      }
      else if (Reason == EInterruptReason.Timeout)
      {
        // Logged as a warning here, whereas the setting states log their timeouts as errors.
        InternImpl.getLogger().Warn(String.format("position stop %1$s timed out after %2$sms", new Object[] { ActionSet.getAxis().toString(), Integer.valueOf(InternImpl.getTcpTimeout()) }));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      ActionSet.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException exc)
    {
      // This message omits the axis, unlike the timeout and error-reply messages.
      InternImpl.getLogger().Error("position stop failed", exc);
      ActionSet.Done();
      InternImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(exc);
    }
  }
}
