/*
 * Waits for the reply to a set-direction command during continuous positioning. The Boolean in
 * args[0] marks a step of an accelerate request: after a successful reply the velocity is then set
 * from the current CommandPositionAccelerate, otherwise the machine returns to CStatePCMoving. A
 * successful reply updates the stored axis direction. After an error the state is CStatePCMoving
 * if any axis is Moving or Stopping, else CStateReady.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.AxisState;

public class CStatePCSettingDirection extends CStatePCPositionContinuous
{
	private static CStatePCSettingDirection _Instance;

	public static CStatePCSettingDirection getInstance()
	{
		return _Instance;
	}

	public static void Create()
	{
		_Instance = new CStatePCSettingDirection();
	}

	public static void Delete()
	{
		_Instance = null;
	}

	public void Do(StateMachineContext context, Object[] args)
	{
		// args must hold a Boolean at index 0; CStatePCMoving passes true from PositionAccelerate
		// and false from SetPositionDirection, and a null would fail when unboxed below.
		Boolean prev = (Boolean)args[0];

		CSensorImplementation si = (CSensorImplementation)context;
		CActionSetPositionDirection actionPosition = (CActionSetPositionDirection)si.GetAction(CActionSetPositionDirection.ActionID);
		SyncObjectTyped syncObj = (SyncObjectTyped)actionPosition.GetServerSyncObj();
		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		EInterruptReason interruptReason = context.WaitOnActionDone(syncObj);

		if(interruptReason == EInterruptReason.ActionsDone)
		{
			Response response = si.getCommandInterpreter().Translate(syncObj);

			commandSensor.AssembleResult(response);

			// handle the response from instrument - if no error proceed to moving.
			if(!response.getIsError())
			{
				// update axis sensor direction
				si.UpdateAxisDirection(actionPosition.getAxis(), actionPosition.getDirection());
				actionPosition.Done();

				if(prev)
				{
					CActionSetPositionVelocity actionPositionVelocity = (CActionSetPositionVelocity)si.GetAction(CActionSetPositionVelocity.ActionID);
					// When prev is true the current command is cast to CommandPositionAccelerate,
					// and axis and velocity are taken from that command rather than from this
					// action.
					actionPositionVelocity.setAxis(((CommandPositionAccelerate)(si.GetCurrentCommandContext())).getAxis());
					actionPositionVelocity.setVelocity(((CommandPositionAccelerate)(si.GetCurrentCommandContext())).getVelocity());
					// prev is passed on as true, so the velocity state then issues a go for an
					// axis that is not already running.
					context.ChangeState(CStatePCSettingVelocity.getInstance(), actionPositionVelocity, new Object[] { prev });
				}
				else
				{
					context.ChangeState(CStatePCMoving.getInstance());
				}
			} 
			else 
			{
				si.getLogger().Warn(String.format("position direction of axis %1$s to %2$s failed with error @E%3$04d", actionPosition.getAxis().toString(), actionPosition.getDirection().toString(), response.getErrorCode()));
				actionPosition.Done();

				// With no axis Moving or Stopping there is nothing left to control, so the machine
				// returns to Ready.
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
