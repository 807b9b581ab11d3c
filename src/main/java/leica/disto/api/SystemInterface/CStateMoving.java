package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.SensorEventMotorStopped;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * State entered once a positioning command has been accepted; it stays here, via
 * ChangeState(this), until no axis is Moving or Stopping.
 */
public class CStateMoving extends CStatePositioning
{
	private static CStateMoving _Instance;
	
    public static CStateMoving getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStateMoving();
	}

	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * Arms a watchdog timer: 20000 ms while any axis moves, 2000 ms otherwise, for an axis that
	 * already stopped before this state was entered.
	 */
	public void Do(StateMachineContext context, Object[] args)
	{
		CSensorImplementation si = (CSensorImplementation)context;

		if(si.IsAxisInState(AxisState.Moving))
		{
			si.StartTimer(20000.0);
		} 
		else 
		{
			// a very short gate timer - just in case some axis went off fast
			si.StartTimer(2000.0);
		}
	}

	/**
	 * Returns true only when the stop event answers the current command, so the caller can drop
	 * events that are ignored.
	 */
	public boolean MotorStopped(StateMachineContext context, SensorEventMotorStopped sem)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		CSensorStateMachineEngine sme = (CSensorStateMachineEngine)context.GetStateMachineEngine();
		CCommandSensor commandContext = (CCommandSensor)context.GetCurrentCommandContext();

		// stop automatic timer
		si.StopTimer();

		si.getLogger().Debug(String.format("CStateMoving::MotorStopped: axis=%1$s errorcode=%2$s", sem.getAxis().toString(), sem.getErrorCode()));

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
			si.SaveLastError(sem.getErrorCode());
			// assemble response
			commandContext.AssembleResult(new Response(ECommand.PositionStop, si.GetLastError()));

			// the event is always accepted once all axes are stopped
			ignoreEvent = false;

			// Only the last axis to stop leads on to the angle measurement, so the position is
			// read once both axes are idle.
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
			else 
			{
				// remember the error for the final response
				si.SaveLastError(sem.getErrorCode());
			}

			// we stay in moving state until all axis are stopped
			context.ChangeState(this);
		}

		return (!ignoreEvent);
	}

	public SensorState GetExternalState()
	{
		return SensorState.Moving;
	}
}
