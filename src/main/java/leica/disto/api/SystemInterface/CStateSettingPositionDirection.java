/*
 * Waits, with no explicit timeout, for the reply to a set-position-direction request and, on
 * success, copies the requested direction into the cached axis data. Axis Both updates the
 * horizontal and the vertical axis, and any other axis is updated alone. Success or error, the
 * reply becomes the command's result, the action is marked done and the machine returns to Ready.
 * No exceptions are caught here.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CStateSettingPositionDirection
  extends CStateProcessing
{
  private static CStateSettingPositionDirection _Instance;
  
  public static CStateSettingPositionDirection getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateSettingPositionDirection();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    CActionSetPositionDirection ActionSet = (CActionSetPositionDirection)InternImpl.GetAction(CActionSetPositionDirection.ActionID);
    SyncObjectTyped SyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    CCommandSensor CmdContext = (CCommandSensor)SMContext.GetCurrentCommandContext();
    // Uses the overload without an interrupt mask or timeout; if the wait ends for any reason
    // other than ActionsDone, nothing below runs and the state stays as it is.
    EInterruptReason Reason = SMContext.WaitOnActionDone(SyncObj);
    if (Reason == EInterruptReason.ActionsDone)
    {
      Response Resp = InternImpl.getCommandInterpreter().Translate(SyncObj);
      if (!Resp.getIsError())
      {
        SensorInterface Interface = (SensorInterface)InternImpl.GetInterface();
        // Both is handled as two separate writes, one for each axis, with the same direction.
        if (ActionSet.getAxis() == PositioningAxis.Both)
        {
          Interface.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal).setDirection(ActionSet.getDirection());
          Interface.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical).setDirection(ActionSet.getDirection());
        }
        else
        {
          Interface.getAccessibleSensorData().AccessibleAxisData(ActionSet.getAxis()).setDirection(ActionSet.getDirection());
        }
      }
      else
      {
        InternImpl.getLogger().Warn(String.format(
          "position direction %1$s to %2$s failed with error @E%3$04d", new Object[] {ActionSet.getAxis().toString(), ActionSet.getDirection().toString(), Integer.valueOf(Resp.getErrorCode()) }));
      }
      // Assembled for error replies as well, so the command receives the reply whichever branch
      // ran.
      CmdContext.AssembleResult(Resp);
      ActionSet.Done();
      SMContext.ChangeState(CStateReady.getInstance());
    }
  }
}
