package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.PositioningDirection;

// Description: Action that sets the positioning direction of an axis through the command interpreter
public class CActionSetPositionDirection extends CActionPosition
{
	public static final int ActionID = EActionIdentifiers.SetPositionDirection.getValue();

	private PositioningDirection _Direction;
	public final PositioningDirection getDirection() { return _Direction; }

	public final void setDirection(PositioningDirection value) { _Direction = value; }

	// Constructor
	public CActionSetPositionDirection(StateMachineContext context)
	{
		super (ActionID, context);
		// The enum's first constant is the default direction; the axis comes from the
		// CActionPosition base.
		_Direction = PositioningDirection.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		 // Both the inherited axis and the direction are read when the action executes, so each
		 // must be set before it runs.
		 return ((CSensorImplementation)_Context).getCommandInterpreter().SetPositionDirection(getAxis(), _Direction);
	}
}
