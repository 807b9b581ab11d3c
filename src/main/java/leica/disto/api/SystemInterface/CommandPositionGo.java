/*
 * Axis-bound command whose Execute calls PositionGo on the CStateSensor for the axis held by
 * CCommandPosition and returns true without retaining itself on the context.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CommandPositionGo extends CCommandPosition
{
    public CommandPositionGo(StateMachineContext clientSyncObj, PositioningAxis axis)
    {
    	super(clientSyncObj, axis);    		
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.PositionGo(_Context, getAxis());
        return true;
    }
}
