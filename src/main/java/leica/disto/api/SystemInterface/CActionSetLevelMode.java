package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.LevelMode;

// Description: Action that sets the level mode through the command interpreter
public class CActionSetLevelMode extends Action
{
	public static final int ActionID = EActionIdentifiers.SetLevelMode.getValue();

	private LevelMode _LevelMode;
	public final LevelMode getLevelMode() {return _LevelMode; }
	public final void setLevelMode(LevelMode value) { _LevelMode = value; }

	// Constructor
	public CActionSetLevelMode(StateMachineContext context)
	{
		super (ActionID, context);
		getLevelMode();
		// The enum's first constant is the default until setLevelMode is called.
		_LevelMode =  LevelMode.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// The cast requires the context to be a CSensorImplementation.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetLevelMode(_LevelMode);
	}
}
