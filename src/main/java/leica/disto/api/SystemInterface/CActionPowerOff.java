package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// Description: Action that powers off the device through the command interpreter
public class CActionPowerOff extends Action
{
	/**
	 * Identifier passed to the base Action so the engine can tell this action apart from the
	 * others.
	 */
	public static final int ActionID = EActionIdentifiers.PowerOff.getValue();

	// Constructor
	public CActionPowerOff(StateMachineContext context)
	{
		super (ActionID, context);
	}
	
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// The cast assumes the context is always a CSensorImplementation; any other context type
		// throws ClassCastException here.
		return ((CSensorImplementation) _Context).getCommandInterpreter().PowerOff();
	}
}
