package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.ImageMode;

/**
 * Action that sets the image mode through the command interpreter.
 */
public class CActionSetImageMode extends Action
{
	public static final int ActionID = EActionIdentifiers.SetImageMode.getValue();

	private ImageMode _ImageMode;
	public final ImageMode getImageMode() { return _ImageMode; }
    public final void setImageMode(ImageMode value) { _ImageMode = value; }

	// Constructor
	public CActionSetImageMode(StateMachineContext context)
	{
		super (ActionID, context);
		getImageMode();
	    // The enum's first constant is the default until setImageMode is called.
	    _ImageMode = ImageMode.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// The cast requires the context to be a CSensorImplementation.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetImageMode(getImageMode());
	}
}
