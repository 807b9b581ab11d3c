package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.LaserMode;

// Description: Action that sets the laser mode through the command interpreter
public class CActionSetLaserMode extends Action
{
	public static final int ActionID = EActionIdentifiers.SetLaserMode.getValue();

	private LaserMode _LaserMode;
	public final LaserMode getLaserMode() { return _LaserMode; }
	public final void setLaserMode(LaserMode value) { _LaserMode = value; }


	// Constructor
	public CActionSetLaserMode(StateMachineContext context)
	{
		super (ActionID, context);
		getLaserMode();
		// The enum's first constant is the default until setLaserMode is called.
		_LaserMode = LaserMode.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// The mode stored at execution time is sent, so it may be changed until the action runs.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetLaserMode(_LaserMode);
	}
}
