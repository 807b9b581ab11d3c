/*
 * Waits for the reply to a set-level-mode request and chooses the next state from the requested
 * mode. On success the mode is recorded through UpdateLevelMode. Suspend or Resume then answer the
 * command and return to Ready, Calibrate moves to level-sensor calibration, and any other mode
 * moves on to reading the level status without assembling a result here. Error replies are logged,
 * answered and end in Ready. Timeouts and exceptions take the same cleanup paths as the laser-mode
 * state.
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
import leica.disto.api.HardwareInterface.LevelMode;

public class CStateSettingLevelMode
  extends CStateProcessing
{
  private static CStateSettingLevelMode _Instance;
  
  public static CStateSettingLevelMode getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateSettingLevelMode();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    CActionSetLevelMode ActionSet = (CActionSetLevelMode)SMContext.GetAction(CActionSetLevelMode.ActionID);
    SyncObjectTyped KickActSyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    CCommandSensor CmdContext = (CCommandSensor)InternImpl.GetCurrentCommandContext();
    try
    {
      EInterruptReason Reason = SMContext.WaitOnActionDone(
        KickActSyncObj, 67, InternImpl.getTcpTimeout());
      if (Reason == EInterruptReason.ActionsDone)
      {
        Response Resp = InternImpl.getCommandInterpreter().Translate(KickActSyncObj);
        // Unlike the laser-mode state, the action is completed before the reply is checked, so
        // every branch below runs with it already released.
        ActionSet.Done();
        if (!Resp.getIsError())
        {
          InternImpl.UpdateLevelMode(ActionSet.getLevelMode());
          // For example, a successful Suspend request is answered at once, while a successful
          // Calibrate request leaves the command unanswered on entering the calibrating state.
          if ((ActionSet.getLevelMode() == LevelMode.Suspend) || (ActionSet.getLevelMode() == LevelMode.Resume))
          {
            CmdContext.AssembleResult(Resp);
            SMContext.ChangeState(CStateReady.getInstance());
          }
          else if (ActionSet.getLevelMode() == LevelMode.Calibrate)
          {
            SMContext.ChangeState(CStateCalibratingLevelSensor.getInstance());
          }
          else
          {
            SMContext.ChangeState(CStateGettingLevelStatus.getInstance());
          }
        }
        else
        {
          InternImpl.getLogger().Warn(String.format(
            "level mode %1$s failed with error @E%2$04d", new Object[] {ActionSet.getLevelMode().toString(), Integer.valueOf(Resp.getErrorCode()) }));
          
          // On error the result is assembled here so the waiting command receives the error reply.
          CmdContext.AssembleResult(Resp);
          // Called on the implementation object, which is the same object as SMContext, so this is
          // the same transition used in the other branches.
          InternImpl.ChangeState(CStateReady.getInstance());
        }
      }
      else if (Reason == EInterruptReason.Timeout)
      {
        InternImpl.getLogger().Error(String.format("level mode %1$s timed out after %2$sms", new Object[] { ActionSet.getLevelMode().toString(), Integer.valueOf(InternImpl.getTcpTimeout()) }));
        throw new ExceptionTimeout();
      }
    }
    catch (ExceptionCommandInterface eci)
    {
      // A command-interface failure becomes a cleanup stop, while any other runtime error also
      // aborts the interpreter and raises a cleanup-initialize request.
      ActionSet.Done();
      throw new ExceptionCleanupStop(eci);
    }
    catch (RuntimeException exc)
    {
      InternImpl.getLogger().Error(String.format("level mode %1$s failed", new Object[] {ActionSet.getLevelMode().toString() }), exc);
      ActionSet.Done();
      InternImpl.getCommandInterpreter().Abort();
      throw new ExceptionCleanupInitialize(exc);
    }
  }
}
