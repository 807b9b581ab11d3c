/*
 * Waits for the reply to a set-velocity command during continuous positioning. A successful reply
 * stores the new velocity for the axis; if args[0] is true and that axis is neither Moving nor
 * Stopping, a go for the same axis follows in CStatePCAccelerating, otherwise the machine returns
 * to CStatePCMoving. After an error the state is CStatePCMoving if any axis is Moving or Stopping,
 * else CStateReady. GetMovingAxis reports which axes are moving.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.ISensorData;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CStatePCSettingVelocity extends CStatePCPositionContinuous
{
	private static CStatePCSettingVelocity _Instance;
	
    public static CStatePCSettingVelocity getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStatePCSettingVelocity();
	}

	public static void Delete()
	{
		_Instance = null;
	}


	public void Do(StateMachineContext context, Object[] args)
	{
		// args[0] is true when this step belongs to an accelerate request, as passed on from
		// CStatePCSettingDirection, and false for a plain velocity change.
		Boolean prev = (Boolean)args[0];

		CSensorImplementation si = (CSensorImplementation)context;
		CActionSetPositionVelocity actionPosition = (CActionSetPositionVelocity)si.GetAction(CActionSetPositionVelocity.ActionID);
		SyncObjectTyped syncObj = (SyncObjectTyped)actionPosition.GetServerSyncObj();
		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		EInterruptReason interruptReason = context.WaitOnActionDone(syncObj);

		if(interruptReason == EInterruptReason.ActionsDone)
		{

			Response response = si.getCommandInterpreter().Translate(syncObj);

			// The reply is added to the command result on both the success and the error path.
			commandSensor.AssembleResult(response);

			// handle the response from instrument - if no error proceed to moving.
			if(!response.getIsError()) // Positioning velocity set
			{
				// The velocity is stored only after the instrument accepted it.
				si.UpdateAxisVelocity(actionPosition.getAxis(), actionPosition.getVelocity());

				// Only the axis of this action is checked: with prev true and Horizontal Stopped a
				// go is issued, while with prev true and Horizontal already Moving only the speed
				// changes and the machine returns to CStatePCMoving.
				if(prev && !(si.IsAxisInState(actionPosition.getAxis(), AxisState.Moving)) && !(si.IsAxisInState(actionPosition.getAxis(), AxisState.Stopping)))
				{
					actionPosition.Done();
					CActionPositionGo actionPositionGo = (CActionPositionGo)si.GetAction(CActionPositionGo.ActionID);
					// The go targets the same axis whose velocity was just set.
					actionPositionGo.setAxis(actionPosition.getAxis());
					context.ChangeState(CStatePCAccelerating.getInstance(), actionPositionGo);
				}
				else
				{
					actionPosition.Done();
					context.ChangeState(CStatePCMoving.getInstance());
				}
			}
			else
			{
				si.getLogger().Warn(String.format("set velocity of axis %1$s to %2$s failed with error @E%3$04d", actionPosition.getAxis().toString(), actionPosition.getVelocity(), response.getErrorCode()));

				// error
				actionPosition.Done();

				// An error keeps the moving state while any axis, not only this one, is Moving or
				// Stopping.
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

	/**
	 * Both axes Moving gives Both, only Horizontal gives Horizontal, only Vertical gives Vertical;
	 * if neither is Moving an UnsupportedOperationException is thrown, so Stopping axes count as
	 * not moving.
	 */
	private PositioningAxis GetMovingAxis(ISensorData sensorData)
	{
		if((sensorData.AxisData(PositioningAxis.Horizontal).getState() == AxisState.Moving) && 
				(sensorData.AxisData(PositioningAxis.Vertical).getState() == AxisState.Moving))
		{
			return PositioningAxis.Both;
		} 
		else if(sensorData.AxisData(PositioningAxis.Horizontal).getState() == AxisState.Moving)
		{
			return PositioningAxis.Horizontal;
		}
		else if(sensorData.AxisData(PositioningAxis.Vertical).getState() == AxisState.Moving)
		{
			return PositioningAxis.Vertical;
		}
		else
		{
			throw new UnsupportedOperationException("no axis is moving!");
		}
	}
}
