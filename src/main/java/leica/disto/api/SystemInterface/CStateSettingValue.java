/*
 * Sets a generic device value whose Java type selects one of three actions, for Integer, Double or
 * String values. After the reply it answers the command, completes the action and goes back to
 * Ready. Only the tilt-sensitivity setting is also mirrored into the implementation's state on
 * success. No timeout or exception handling is added here.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.TiltSensorMode;

public class CStateSettingValue
  extends CStateProcessing
{
  private static CStateSettingValue _Instance;
  /**
   * Held on the shared singleton and overwritten on every Do call, so it only reflects the command
   * currently being processed.
   */
  private Class _ValueType;
  
  public static CStateSettingValue getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateSettingValue();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
  
  public void Do(StateMachineContext SMContext, Object[] Parameter)
  {
    CSensorImplementation InternImpl = (CSensorImplementation)SMContext;
    CActionSetValue ActionSet;
    // _ValueType is the type of the value the current command sets.
    _ValueType = ((CommandSetValue)SMContext.GetCurrentCommandContext()).getValue().getClass();
    // For example, a command carrying the Integer 3 uses ActionIntegerID, while a Long or any
    // other type throws before any wait starts.
    if (_ValueType == Integer.class) {
      ActionSet = (CActionSetValue)SMContext.GetAction(CActionSetValue.ActionIntegerID);
    } else if (_ValueType == Double.class) {
      ActionSet = (CActionSetValue)SMContext.GetAction(CActionSetValue.ActionDoubleID);
    } else if (_ValueType == String.class) {
      ActionSet = (CActionSetValue)SMContext.GetAction(CActionSetValue.ActionStringID);
    } else {
      throw new UnsupportedOperationException("invalid data type");
    }
    SyncObjectTyped SyncObj = (SyncObjectTyped)ActionSet.GetServerSyncObj();
    CommandSetValue CmdContext = (CommandSetValue)SMContext.GetCurrentCommandContext();
    EInterruptReason Reason = SMContext.WaitOnActionDone(SyncObj);
    if (Reason == EInterruptReason.ActionsDone)
    {
      Response Resp = InternImpl.getCommandInterpreter().Translate(SyncObj);
      CmdContext.AssembleResult(Resp);
      ActionSet.Done();
      if (!Resp.getIsError())
      {
        // Any other data ID changes nothing beyond the reply already assembled.
        switch (ActionSet.getDataID())
        {
        case TiltSensitivityMode: 
          // The value must be an Integer here, otherwise the cast throws ClassCastException.
          InternImpl.UpdateTiltSensitivityMode(TiltSensorMode.forValue((Integer)ActionSet.getValue()));
          break;
        default:
          break;
        }
      }
      else
      {
        InternImpl.getLogger().Warn(String.format(
          "set value %1$s failed with error @E%2$04d", new Object[] {ActionSet.getDataID().toString(), Integer.valueOf(Resp.getErrorCode()) }));
      }
      SMContext.ChangeState(CStateReady.getInstance());
    }
  }
}
