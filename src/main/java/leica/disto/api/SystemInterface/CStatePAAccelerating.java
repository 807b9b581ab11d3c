/*
 * Waits for the instrument's reply to an absolute-position command and decides whether positioning
 * has started. Do blocks on the action's server sync object, translates the reply, adds it to the
 * current command's result, and on success marks the axis Moving before switching to CStateMoving.
 * Error 0x0c51 is still treated as a start when the command drives the horizontal axis; any other
 * error completes the command and restores the previous state. A timeout raises ExceptionTimeout,
 * and failures while handling the reply are logged and rethrown as cleanup exceptions.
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
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CStatePAAccelerating extends CStatePositioning
{
	private static CStatePAAccelerating _Instance;
	
    public static CStatePAAccelerating getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStatePAAccelerating();
	}

	public static void Delete()
	{
		_Instance = null;
	}

	public void Do(StateMachineContext context, Object[] args)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		CActionPositionAbsolute actionPosition = (CActionPositionAbsolute)si.GetAction(CActionPositionAbsolute.ActionID);
		SyncObjectTyped syncObj = ((SyncObjectTyped)actionPosition.GetServerSyncObj());
		CCommandSensor commandContext = (CCommandSensor)context.GetCurrentCommandContext();

		EInterruptReason interruptReason;

		try 
		{
			// The wait is bounded by the sensor's TCP timeout; an interrupt reason other than
			// ActionsDone or Timeout leaves Do without any state change.
			interruptReason = context.WaitOnActionDone(syncObj, 67, si.getTcpTimeout());

			if(interruptReason == EInterruptReason.ActionsDone) 
			{
				Response response = si.getCommandInterpreter().Translate(syncObj);

				// The reply is added to the command result before branching, so error replies
				// reach the caller as well.
				commandContext.AssembleResult(response);

				actionPosition.Done();
				
				// handle the response from instrument - if no error proceed to moving.
				if(!response.getIsError())
				{
					// the axis must be set to moving now - because the events can become
					// faster than the execution...
					si.UpdateAxisState(actionPosition.getAxis(), AxisState.Moving);

					// proceed to moving state
					context.ChangeState(CStateMoving.getInstance());
				} 
				else if(response.getErrorCode() == 0x0c51 && IsHzMoving(commandContext)) 
				{
					// only the horizontal axis moves
					si.SaveLastError(response.getErrorCode());

					// the axis must be set to moving now - because the events can become
					// faster than the execution...
					si.UpdateAxisState(PositioningAxis.Horizontal, AxisState.Moving);

					// Ok proceed to moving state.
					context.ChangeState(CStateMoving.getInstance());
				} 
				else 
				{
					// error - signal completion of command
					si.getLogger().Warn(String.format("position absolute to Hz=%e, V=%e failed with error @E%04d", actionPosition.getHzAngle(), actionPosition.getVAngle(), response.getErrorCode()));
					// On any other error the waiting command is completed here and the machine
					// returns to the state saved in its history instead of a fixed state.
					commandContext.SignalCompletion();

					context.RestoreHistory();
				}
			} 
			else if(interruptReason == EInterruptReason.Timeout) 
			{
				si.getLogger().Error(String.format("position absolute timed out after %1$sms", si.getTcpTimeout()));
				throw new ExceptionTimeout();
			}
		} 
		catch(ExceptionCommandInterface cie) 
		{
			// A bad reply from the command interface leads to a cleanup with stop; the interpreter
			// is not aborted on this path.
			si.getLogger().Error("bad response from sensor", cie);
			actionPosition.Done();
			throw new ExceptionCleanupStop(cie);
		} 
		catch(RuntimeException e) 
		{
			si.getLogger().Error(String.format("position absolute to Hz=%e, V=%e failed", actionPosition.getHzAngle(), actionPosition.getVAngle()), e);
			actionPosition.Done();
			// For other runtime failures the command interpreter is aborted before the
			// reinitializing cleanup exception is thrown.
			si.getCommandInterpreter().Abort();
			throw new ExceptionCleanupInitialize(e);
		}
	}

	/**
	 * True for a CommandPositionAbsoluteHzV, or for a CommandPositionAbsolute whose axis is Both;
	 * a CommandPositionAbsolute for Vertical alone gives false, so the 0x0c51 error then completes
	 * the command.
	 */
	private boolean IsHzMoving(CCommandSensor commandContext)
	{
		// The conditional cast yields null for any other command type, which makes the getAxis
		// test below short-circuit.
		CommandPositionAbsolute ccsp_cp = (CommandPositionAbsolute)((commandContext instanceof CommandPositionAbsolute) ? commandContext : null);
		// return if accelerating hz axis
		return ((commandContext instanceof CommandPositionAbsoluteHzV) || ((ccsp_cp != null) && (ccsp_cp.getAxis() == PositioningAxis.Both)));
	}
}
