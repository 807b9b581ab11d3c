/*
 * Models the idle Ready state of the sensor state machine: it reports SensorState.Ready and turns
 * each incoming request into a state change. Most handlers fetch a preallocated action object from
 * the context by its ActionID, write the request parameters into it, and call ChangeState with the
 * target state and that action. The target state then performs the device exchange. Because action
 * objects are reused, fields a handler does not set keep the values left by earlier calls.
 * Disconnect and PowerOff first stop data and channel monitoring. If the UDP client is running,
 * they route through a state that receives a live-image-disabled image mode action.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.SensorEventMotorStopped;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageResolution;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorState;

public class CStateReady extends CStateProcessing
{
  /**
   * There is one shared state object: getInstance returns null until Create runs and again after
   * Delete.
   */
  private static CStateReady _Instance;

  public static CStateReady getInstance()
  {
    return _Instance;
  }

  public static void Create()
  {
    _Instance = new CStateReady();
  }

  public static void Delete()
  {
    _Instance = null;
  }

  @Override
  public void Disconnect(final StateMachineContext context)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    // Data and channel monitoring are stopped in both branches, before the UDP client is checked.
    sensor.StopDataMonitoring();
    sensor.StopChannelMonitoring();
    // With the UDP client running, the next state is CStateTerminatingProcessing, carrying an
    // image mode action set to LiveImageDisabled; otherwise the command channel is disconnected
    // directly.
    if (sensor.IsUdpClientRunning())
    {
      sensor.StopUdpClient();
      // stop udp client
      CActionSetImageMode set = (CActionSetImageMode) context.GetAction(CActionSetImageMode.ActionID);
      set.setImageMode(ImageMode.LiveImageDisabled);
      context.ChangeState(CStateTerminatingProcessing.getInstance(), set);
    }
    else
    {
      context.ChangeState(CStateDisconnectingCommandChannel.getInstance(), context.GetAction(CActionDisconnectCommandChannel.ActionID));
    }
  }

  @Override
  public void ImageSnap(final StateMachineContext context, final ImageResolution resolution)
  {
    CActionImageSnap snap = (CActionImageSnap) context.GetAction(CActionImageSnap.ActionID);
    // The requested resolution is stored on the shared snap action for CStateGettingImageSnap to
    // use.
    snap.setImageResolution(resolution);
    context.ChangeState(CStateGettingImageSnap.getInstance(), snap);
  }

  @Override
  public void MeasureIncline(final StateMachineContext context)
  {
    context.ChangeState(CStateMeasuringIncline.getInstance(), context.GetAction(CActionMeasureIncline.ActionID));
  }

  @Override
  public void MeasureAngle(final StateMachineContext context)
  {
    context.ChangeState(CStateMeasuringAngle.getInstance(), context.GetAction(CActionMeasureAngle.ActionID));
  }

  @Override
  public void MeasurePolar(final StateMachineContext context)
  {
    context.ChangeState(CStateMeasuringPolar.getInstance(), context.GetAction(CActionMeasurePolar.ActionID));
  }

  @Override
  public SensorState GetExternalState()
  {
    return SensorState.Ready;
  }

  @Override
  public boolean MotorStopped(final StateMachineContext context, final SensorEventMotorStopped eventMotorStopped)
  {
    // A motor stop event in Ready is logged as a warning. A PositionStop response built with 0 is
    // assembled for the current command, the state is re-entered through ChangeState(this), and
    // the method returns true.
    CSensorImplementation sensor = (CSensorImplementation) context;
    CCommandSensor commandSensor = (CCommandSensor) context.GetCurrentCommandContext();
    sensor.getLogger().Warn(
      String.format("CStateReady::MotorStopped: axis=%1$s errorcode=%2$s", eventMotorStopped.getAxis().toString(), eventMotorStopped
        .getErrorCode()));
    commandSensor.AssembleResult(new Response(ECommand.PositionStop, 0));
    context.ChangeState(this);
    return true;
  }

  @Override
  public void PositionAbsolute(final StateMachineContext context, final PositioningAxis axis, final double angle,
    final PositioningAngle angleType)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPositionAbsolute actionPositionAbsolute = (CActionPositionAbsolute) context.GetAction(CActionPositionAbsolute.ActionID);
    actionPositionAbsolute.setAxis(axis);
    actionPositionAbsolute.setAngleType(angleType);
    // Horizontal sets only the Hz angle and Vertical sets only the V angle. The other angle keeps
    // whatever value the reused action held from an earlier call, whereas PositionRelative zeroes
    // it.
    if (axis == PositioningAxis.Horizontal)
    {
      actionPositionAbsolute.setHzAngle(angle);
    }
    else if (axis == PositioningAxis.Vertical)
    {
      actionPositionAbsolute.setVAngle(angle);
    }
    else
    {
      // Any other axis, such as Both, gets the same angle on both axes: V is set first and Hz is
      // copied from it, so an angle of 30 gives Hz 30 and V 30.
      sensor.getLogger().Warn(String.format("trying to position absolute Hz and V by the same angle %1$s", angle));
      actionPositionAbsolute.setVAngle(angle);
      actionPositionAbsolute.setHzAngle(actionPositionAbsolute.getVAngle());
    }
    context.ChangeState(CStatePAAccelerating.getInstance(), actionPositionAbsolute);
  }

  @Override
  public void PositionAbsolute(final StateMachineContext context, final double angleHorizontal, final double angleVertical,
    final PositioningAngle angleType)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPositionAbsolute actionPositionAbsolute = (CActionPositionAbsolute) context.GetAction(CActionPositionAbsolute.ActionID);
    // This overload always uses axis Both with separate angles, for example Hz 90 and V 45.
    actionPositionAbsolute.setAxis(PositioningAxis.Both);
    actionPositionAbsolute.setHzAngle(angleHorizontal);
    actionPositionAbsolute.setVAngle(angleVertical);
    actionPositionAbsolute.setAngleType(angleType);
    context.ChangeState(CStatePAAccelerating.getInstance(), actionPositionAbsolute);
  }

  @Override
  public void PositionGo(final StateMachineContext context, final PositioningAxis axis)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPositionGo actionPositionGo = (CActionPositionGo) context.GetAction(CActionPositionGo.ActionID);
    // Only the axis is written, so any other fields of the go action stay as they were.
    actionPositionGo.setAxis(axis);
    context.ChangeState(CStatePCAccelerating.getInstance(), actionPositionGo);
  }

  @Override
  public void PositionAccelerate(final StateMachineContext context, final PositioningAxis axis, final int acceleration,
    final PositioningDirection direction)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionSetPositionDirection actionSetPositionDirection = (CActionSetPositionDirection) context
      .GetAction(CActionSetPositionDirection.ActionID);
    // The acceleration argument is not written to any action. The direction state is entered with
    // an extra argument array holding true, which the plain SetPositionDirection handler does not
    // pass.
    actionSetPositionDirection.setAxis(axis);
    actionSetPositionDirection.setDirection(direction);
    context.ChangeState(CStatePCSettingDirection.getInstance(), actionSetPositionDirection, new Object[] { true });
  }

  @Override
  public void PositionRelative(final StateMachineContext context, final PositioningAxis axis, final double angle,
    final PositioningAngle angleType)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPositionRelative actionPositionRelative = (CActionPositionRelative) context.GetAction(CActionPositionRelative.ActionID);
    actionPositionRelative.setAxis(axis);
    actionPositionRelative.setAngleType(angleType);
    // Unlike the absolute case, the unused axis is zeroed: Horizontal with angle 10 gives Hz 10
    // and V 0, and Vertical with 10 gives Hz 0 and V 10.
    if (axis == PositioningAxis.Horizontal)
    {
      actionPositionRelative.setHzAngle(angle);
      actionPositionRelative.setVAngle(0);
    }
    else if (axis == PositioningAxis.Vertical)
    {
      actionPositionRelative.setHzAngle(0);
      actionPositionRelative.setVAngle(angle);
    }
    else
    {
      // Any other axis, such as Both, moves both axes by the same angle, with Hz copied from V.
      sensor.getLogger().Warn(String.format("trying to position relative Hz and V by the same angle %1$s", angle));
      actionPositionRelative.setVAngle(angle);
      actionPositionRelative.setHzAngle(actionPositionRelative.getVAngle());
    }
    context.ChangeState(CStatePRAccelerating.getInstance(), actionPositionRelative);
  }

  @Override
  public void PositionRelative(final StateMachineContext context, final double angleHorizontal, final double angleVertical,
    final PositioningAngle angleType)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    CActionPositionRelative actionPositionRelative = (CActionPositionRelative) context.GetAction(CActionPositionRelative.ActionID);
    actionPositionRelative.setAxis(PositioningAxis.Both);
    actionPositionRelative.setHzAngle(angleHorizontal);
    actionPositionRelative.setVAngle(angleVertical);
    actionPositionRelative.setAngleType(angleType);
    context.ChangeState(CStatePRAccelerating.getInstance(), actionPositionRelative);
  }

  @Override
  public void SetPositionDirection(final StateMachineContext context, final PositioningAxis axis, final PositioningDirection direction)
  {
    CActionSetPositionDirection actionSetPositionDirection = (CActionSetPositionDirection) context
      .GetAction(CActionSetPositionDirection.ActionID);
    actionSetPositionDirection.setAxis(axis);
    actionSetPositionDirection.setDirection(direction);
    context.ChangeState(CStateSettingPositionDirection.getInstance(), actionSetPositionDirection);
  }

  @Override
  public void SetPositionVelocity(final StateMachineContext context, final PositioningAxis axis, final int velocity)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    // The action is fetched through sensor rather than context, but sensor is the same object
    // cast, so it is the same action slot.
    CActionSetPositionVelocity actionSetPositionVelocity = (CActionSetPositionVelocity) sensor
      .GetAction(CActionSetPositionVelocity.ActionID);
    actionSetPositionVelocity.setAxis(axis);
    actionSetPositionVelocity.setVelocity(velocity);
    context.ChangeState(CStateSettingPositionVelocity.getInstance(), actionSetPositionVelocity);
  }

  @Override
  public void SetImageBrightness(final StateMachineContext context, final ImageBrightness brightness)
  {
    CActionSetImageBrightness actionSetImageBrightness = (CActionSetImageBrightness) context.GetAction(CActionSetImageBrightness.ActionID);
    actionSetImageBrightness.setImageBrightness(brightness);
    context.ChangeState(CStateSettingImageBrightness.getInstance(), actionSetImageBrightness);
  }

  @Override
  public void SetImageZoom(final StateMachineContext context, final ImageZoom zoom)
  {
    // This handler delegates to the _SetImageZoom helper inherited from the superclass chain,
    // instead of setting an action here.
    _SetImageZoom(context, zoom);
  }

  @Override
  public void PowerOff(final StateMachineContext context)
  {
    CSensorImplementation sensor = (CSensorImplementation) context;
    sensor.StopDataMonitoring();
    sensor.StopChannelMonitoring();
    // Mirrors Disconnect: with the UDP client running, the live-image-disabled action goes to
    // CStatePrePoweringOff; otherwise CStatePoweringOff is entered directly.
    if (sensor.IsUdpClientRunning())
    {
      sensor.StopUdpClient();
      // stop udp client
      CActionSetImageMode set = (CActionSetImageMode) context.GetAction(CActionSetImageMode.ActionID);
      set.setImageMode(ImageMode.LiveImageDisabled);
      context.ChangeState(CStatePrePoweringOff.getInstance(), set);
    }
    else
    {
      context.ChangeState(CStatePoweringOff.getInstance(), context.GetAction(CActionPowerOff.ActionID));
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <T> void SetValue(final StateMachineContext context, final EDataIdentifier identifier, T value)
  {
    // One of three action slots is chosen by the runtime type of value. For example, a boxed 5
    // uses ActionIntegerID, 5.0 uses ActionDoubleID, and "x" uses ActionStringID. A Long, any
    // other type, or null throws UnsupportedOperationException naming the identifier.
    CActionSetValue action = null;
    if (value instanceof Integer)
    {
      action = (CActionSetValue) context.GetAction(CActionSetValue.ActionIntegerID);
    }
    else if (value instanceof Double)
    {
      action = (CActionSetValue) context.GetAction(CActionSetValue.ActionDoubleID);
    }
    else if (value instanceof String)
    {
      action = (CActionSetValue) context.GetAction(CActionSetValue.ActionStringID);
    }
    else
    {
      throw new UnsupportedOperationException("invalid data type for " + identifier.name());
    }

    action.setDataID(identifier);
    action.setValue(value);
    context.ChangeState(CStateSettingValue.getInstance(), action);
  }

  @Override
  public void GetFace(StateMachineContext context)
  {
    context.ChangeState(CStateGettingFace.getInstance(), context.GetAction(CActionGetFace.ActionID));
  }

  @Override
  public void GetMotorStatus(StateMachineContext context, final PositioningAxis axis)
  {
    CActionGetMotorStatus action = (CActionGetMotorStatus) (context.GetAction(CActionGetMotorStatus.ActionID));
    // The requested axis is stored on the shared motor status action before
    // CStateGettingMotorStatus is entered.
    action.setAxis(axis);
    context.ChangeState(CStateGettingMotorStatus.getInstance(), action);
  }

  @Override
  public void Ping(StateMachineContext context)
  {
    context.ChangeState(CStatePinging.getInstance(), context.GetAction(CActionPing.ActionID));
  }

  @Override
  public void Pin(StateMachineContext context, final EPinAction pinAction, final int pin)
  {
    CActionPin actionPin = (CActionPin) context.GetAction(CActionPin.ActionID);
    // These values are read by CStateProcessingPin, which later overwrites them with Status and -1
    // for its follow-up status query.
    actionPin.setPinAction(pinAction);
    actionPin.setPin(pin);
    context.ChangeState(CStateProcessingPin.getInstance(), actionPin);
  }

  @Override
  public void Puk(StateMachineContext context, final EPukAction pukAction, final int puk)
  {
    CActionPuk actionPuk = (CActionPuk) context.GetAction(CActionPuk.ActionID);
    // The puk action keeps these values; CStateProcessingPuk then reuses the pin action, not this
    // one, for the status query.
    actionPuk.setPukAction(pukAction);
    actionPuk.setPuk(puk);
    context.ChangeState(CStateProcessingPuk.getInstance(), actionPuk);
  }

  @Override
  public void GetTemperatures(StateMachineContext context)
  {
    context.ChangeState(CStateGettingTemperatures.getInstance(), context.GetAction(CActionGetTemperature.ActionID));
  }

}
