package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.EPukAction;

// Description: Action that sends a PUK request through the command interpreter
public class CActionPuk extends Action
{
	public static final int ActionID = EActionIdentifiers.Puk.getValue();

	private EPukAction _Action;
	public final EPukAction getPukAction() { return _Action; }
	public final void setPukAction(EPukAction value) { _Action = value; }

	/**
	 * Defaults to zero until setPuk is called; the value is passed through unchanged.
	 */
	private int _Puk;
	public final int getPuk() { return _Puk; }
	public final void setPuk(int value) { _Puk = value; }

	// Constructor
	public CActionPuk(StateMachineContext context)
	{
		super (ActionID, context);
	    // The enum's first constant is the default action until setPukAction is called.
	    _Action = EPukAction.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// Both values are read at execution time, so setters called before the action runs take
		// effect.
		return ((CSensorImplementation) _Context).getCommandInterpreter().Puk(getPukAction(), getPuk());
	}
}
