package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// Description: Action that sets the positioning velocity of an axis through the command interpreter
public class CActionSetPositionVelocity extends CActionPosition
{
	public static final int ActionID = EActionIdentifiers.SetPositionVelocity.getValue();

	/**
	 * Defaults to zero until setVelocity is called; no range check is made here.
	 */
	private int _Velocity;
	public final int getVelocity() { return _Velocity; }
	public final void setVelocity(int value) { _Velocity = value; }

	// Constructor
	public CActionSetPositionVelocity(StateMachineContext context)
	{
		super (ActionID, context);
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// Sends the inherited axis together with the stored velocity.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetPositionVelocity(getAxis(), _Velocity);
	}
}
