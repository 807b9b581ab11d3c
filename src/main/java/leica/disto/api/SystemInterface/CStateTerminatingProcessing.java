/*
 * Waits for the reply to the set-image-mode action, records the live image as disabled on success,
 * and then moves on to disconnecting the command channel. That transition also happens on error
 * replies, so the sequence continues even when the device rejects the image-mode change. No
 * command context is read, so no result is assembled for a caller here. Timeouts and exceptions
 * follow the same cleanup paths as the other states that wait with the TCP timeout.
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
import leica.disto.api.HardwareInterface.ImageMode;

public class CStateTerminatingProcessing
  extends CStateProcessing
{
  private static CStateTerminatingProcessing _Instance;
  
  public static CStateTerminatingProcessing getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateTerminatingProcessing();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    CActionSetImageMode ActionSet = (CActionSetImageMode)SMContext.GetAction(CActionSetImageMode.ActionID);
    SyncObjectTyped KickActSyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    try
    {
      EInterruptReason Reason = SMContext.WaitOnActionDone(
        KickActSyncObj, 67, InternImpl.getTcpTimeout());
      if (Reason == EInterruptReason.ActionsDone)
      {
        Response Resp = InternImpl.getCommandInterpreter().Translate(KickActSyncObj);
        if (!Resp.getIsError()) {
          // Records LiveImageDisabled as a fixed value rather than the action's own image mode,
          // which appears only in the log messages.
          InternImpl.UpdateImageMode(ImageMode.LiveImageDisabled);
        } else {
          InternImpl.getLogger().Warn(String.format(
            "image mode %1$s failed with error @E%2$04d", new Object[] {ActionSet.getImageMode().toString(), Integer.valueOf(Resp.getErrorCode()) }));
        }
        ActionSet.Done();
        // The disconnect action is passed along as the parameter for the next state.
        SMContext.ChangeState(CStateDisconnectingCommandChannel.getInstance(), SMContext.GetAction(CActionDisconnectCommandChannel.ActionID));
      }
      else if (Reason == EInterruptReason.Timeout)
      {
        InternImpl.getLogger().Error(String.format("image mode %1$s timed out after %2$sms", new Object[] { ActionSet.getImageMode().toString(), Integer.valueOf(InternImpl.getTcpTimeout()) }));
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
      InternImpl.getLogger().Error(String.format("image mode %1$s failed", new Object[] {ActionSet.getImageMode().toString() }), exc);
      // As in the other failure path, the action is released before the cleanup exception is
      // thrown.
      ActionSet.Done();
      InternImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(exc);
    }
  }
}
