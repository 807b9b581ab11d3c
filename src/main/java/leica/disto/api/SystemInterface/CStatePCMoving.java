package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.SensorEventMotorStopped;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Idle state of continuous positioning. Direction, velocity, go and stop commands issued while any
 * axis may be moving branch from here and return here afterwards.
 */
public class CStatePCMoving extends CStatePCPositionContinuous
{
	private static CStatePCMoving _Instance;

    public static CStatePCMoving getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStatePCMoving();
	}

	public static void Delete()
	{
		_Instance = null;
	}


	@Override
	public void Do(StateMachineContext context, Object[] args)
	{
		CSensorImplementation si = (CSensorImplementation)context;

		// give a stopping axis a short time to report that it stopped
		if(si.IsAxisInState(AxisState.Stopping))
		{
			si.StartTimer(2000.0);
		}
	}

	@Override
	public boolean MotorStopped(StateMachineContext context, SensorEventMotorStopped sem)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		CSensorStateMachineEngine sme = (CSensorStateMachineEngine)context.GetStateMachineEngine();
		CCommandSensor commandContext = (CCommandSensor)context.GetCurrentCommandContext();

		// stop automatic timer
		si.StopTimer();

		si.getLogger().Debug(String.format("CStatePCMoving::MotorStopped: axis=%1$s errorcode=%2$s", sem.getAxis().toString(), sem.getErrorCode()));

		// if the stop was prior a fire an extra event is sent
		// the already sent event must be ignored by the state.
		boolean ignoreEvent = (sme.getStopBSyncObj() != null);
		// Read before the update below, since that update overwrites the state this flag depends
		// on.
		boolean axisWasStopping = si.IsAxisInState(sem.getAxis(), AxisState.Stopping);

		// update axis state to stopped.
		si.UpdateAxisState(sem.getAxis(), AxisState.Stopped);

		// if all axis are stopped go to the measuring angle state
		if(!si.IsAxisInState(AxisState.Moving) && !si.IsAxisInState(AxisState.Stopping)) 
		{
			// all axis are stopped - actual position should be valid
			// assemble response
			commandContext.AssembleResult(new Response(ECommand.PositionStop, sem.getErrorCode()));

			// the event is always accepted once all axes are stopped
			ignoreEvent = false;

			context.ChangeState(CStateMeasuringAngle.getInstance(), si.GetAction(CActionMeasureAngle.ActionID));
		} 
		else 
		{
			// while some axis is still moving we only accept the event
			// for an axis that was being stopped
			ignoreEvent = ignoreEvent || (!axisWasStopping);
			// the stopping case (simplest case)
			if(!ignoreEvent)
			{
				commandContext.AssembleResult(new Response(ECommand.PositionStop, sem.getErrorCode()));
			}

			// we stay in moving state until all axis are stopped
			context.ChangeState(this);
		}

		return (!ignoreEvent);
	}

	@Override
	public void PositionAccelerate(StateMachineContext context, PositioningAxis axis, int velocity, PositioningDirection direction)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		CActionSetPositionDirection actionPosition = (CActionSetPositionDirection)context.GetAction(CActionSetPositionDirection.ActionID);

		actionPosition.setAxis(axis);
		actionPosition.setDirection(direction);

		// The true flag makes CStatePCSettingDirection continue on to set the velocity and then
		// the go, so one accelerate request turns into three instrument commands.
		context.ChangeState(CStatePCSettingDirection.getInstance(), actionPosition, new Object[] { true });
	}

	@Override
	public boolean PositionStop(StateMachineContext context, PositioningAxis axis)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		CActionPositionStop actionPosition = (CActionPositionStop)context.GetAction(CActionPositionStop.ActionID);

		actionPosition.setAxis(axis);

		context.ChangeState(CStatePCStopping.getInstance(), actionPosition);

		// Returns false, so the outcome is reported later, from the stopping state.
		return false;
	}

	@Override
	public void SetPositionVelocity(StateMachineContext context, PositioningAxis axis, int velocity)
	{
		CSensorImplementation si = (CSensorImplementation)context;

		CActionSetPositionVelocity actionPosition = (CActionSetPositionVelocity)context.GetAction(CActionSetPositionVelocity.ActionID);

		actionPosition.setAxis(axis);
		actionPosition.setVelocity(velocity);

		// False means only the velocity is changed and no go command is issued afterwards.
		context.ChangeState(CStatePCSettingVelocity.getInstance(), actionPosition, new Object[] { false });
	}

	@Override
	public void SetPositionDirection(StateMachineContext context, PositioningAxis axis, PositioningDirection direction)
	{
		CActionSetPositionDirection actionPosition = (CActionSetPositionDirection)context.GetAction(CActionSetPositionDirection.ActionID);

		actionPosition.setAxis(axis);
		actionPosition.setDirection(direction);

		context.ChangeState(CStatePCSettingDirection.getInstance(), actionPosition, new Object[] { false });
	}

	@Override
	public void PositionGo(StateMachineContext context, PositioningAxis axis)
	{
		CSensorImplementation si = (CSensorImplementation)context;

		CActionPositionGo actionPosition = (CActionPositionGo)context.GetAction(CActionPositionGo.ActionID);

		actionPosition.setAxis(axis);

		context.ChangeState(CStatePCAccelerating.getInstance(), actionPosition);
	}

	@Override
	public SensorState GetExternalState()
	{
		return SensorState.Moving;
	}
}
