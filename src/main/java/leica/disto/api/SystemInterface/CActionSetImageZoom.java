package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.ImageZoom;

// Description: Action that sets the image zoom through the command interpreter
public class CActionSetImageZoom extends Action
{
	public static final int ActionID = EActionIdentifiers.SetImageZoom.getValue();

	private ImageZoom _ImageZoom;
	public final ImageZoom getImageZoom() { return _ImageZoom; }
	public final void setImageZoom(ImageZoom value) { _ImageZoom = value; }

	// Constructor
	public CActionSetImageZoom(StateMachineContext context)
	{
		super (ActionID, context);
		getImageZoom();
		// The enum's first constant is the default so a zoom value is always present unless the
		// setter stores null.
		_ImageZoom = ImageZoom.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		// The zoom stored at execution time is sent.
		return ((CSensorImplementation) _Context).getCommandInterpreter().SetImageZoom(_ImageZoom);
	}
}
