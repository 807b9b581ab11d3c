/*
 * Waits for the reply to a position-go command in continuous positioning and enters CStatePCMoving
 * once the axis has started. On success the axis is marked Moving before the state change, since
 * motor events may be handled before this code runs on. On error the machine still goes to
 * CStatePCMoving when any axis is Moving or Stopping, otherwise to CStateReady. The wait takes no
 * explicit timeout, and any interrupt other than ActionsDone returns without changing state.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.AxisState;

public class CStatePCAccelerating extends CStatePCPositionContinuous
{
	private static CStatePCAccelerating _Instance;
	
    public static CStatePCAccelerating getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStatePCAccelerating();
	}

	public static void Delete()
	{
		_Instance = null;
	}


	@Override
	public void Do(StateMachineContext context, Object[] args)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		// The go action comes from the context, already given its axis by the state that switched
		// here.
		CActionPositionGo actionPosition = (CActionPositionGo)context.GetAction(CActionPositionGo.ActionID);
		SyncObjectTyped syncObj = (SyncObjectTyped)actionPosition.GetServerSyncObj();
		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		EInterruptReason interruptReason = context.WaitOnActionDone(syncObj);

		if(interruptReason == EInterruptReason.ActionsDone)
		{
			Response response = si.getCommandInterpreter().Translate(syncObj);
			// The reply is added to the result before it is checked, so a failed go is still
			// reported.
			commandSensor.AssembleResult(response);

			actionPosition.Done();

			// handle the response from instrument - if no error proceed to moving.
			if(!response.getIsError())
			{
				// the axis must be set to moving now - because the events can become
				// faster than the execution...
				si.UpdateAxisState(actionPosition.getAxis(), AxisState.Moving);

				// Ok proceed to moving state.
				context.ChangeState(CStatePCMoving.getInstance());
			} 
			else 
			{
				si.getLogger().Warn(String.format("position go of axis %1$s failed with error @E%2$04d", actionPosition.getAxis().toString(), response.getErrorCode()));

				// A failed go on one axis keeps the moving state if another axis is still running
				// or stopping.
				if(si.IsAxisInState(AxisState.Moving) || si.IsAxisInState(AxisState.Stopping)) 
				{
					context.ChangeState(CStatePCMoving.getInstance());
				}
				else 
				{
					context.ChangeState(CStateReady.getInstance());
				}
			}
		}
	}
}
