package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.ImageBrightness;

// Description: Action that sets the image brightness through the command interpreter
public class CActionSetImageBrightness extends Action
{
	public static final int ActionID = EActionIdentifiers.SetImageBrightness.getValue();

	private ImageBrightness _ImageBrightness;
	public final ImageBrightness getImageBrightness() { return _ImageBrightness; }
	public final void setImageBrightness(ImageBrightness value) { _ImageBrightness = value; }

	// Constructor
	public CActionSetImageBrightness(StateMachineContext context)
	{
		super (ActionID, context);
		// The returned value is discarded; this call has no effect.
		getImageBrightness();
	    // Defaults to the enum's first constant so the command never receives null unless the
	    // setter stores null.
	    _ImageBrightness = ImageBrightness.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// Sends whatever brightness is stored when the action executes, not when it was created.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetImageBrightness(_ImageBrightness);
	}
}
