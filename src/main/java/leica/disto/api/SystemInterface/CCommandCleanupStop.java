package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

// Description: Command that makes the current state run its cleanup for an exception
public class CCommandCleanupStop extends CCommandSensor
{
	private RuntimeException _ExceptionContext;
	
	// Constructor
	public CCommandCleanupStop(StateMachineContext context, RuntimeException exceptionCleanupStop)
	{
		super (context);
		_ExceptionContext = exceptionCleanupStop;
	}
	
	// Description: Do cleanup stuff when command is executed, call CleanupStop function
	// Input: current state
	// Output: always true
	@Override
	public boolean Execute(SubsystemState state)
	{
		// Any state type may clean up, so no cast to CStateSensor is needed here.
		state.CleanupStop(_Context, _ExceptionContext);
        return true;	
	}	
}
