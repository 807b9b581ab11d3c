package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.PositioningAxis;

// Description: Base class of sensor commands that refer to a positioning axis
public abstract class CCommandPosition extends CCommandSensor
{
	private PositioningAxis _Axis;
	public final PositioningAxis getAxis() { return _Axis; }

	// Constructor
	protected CCommandPosition(StateMachineContext context, PositioningAxis axis)
	{
		super(context);
		_Axis = PositioningAxis.values()[0];
		// The default set just above is always overwritten by the argument, which may be null.
		_Axis = axis;
	}
}
