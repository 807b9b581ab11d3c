/*
 * Parameterless command that, on Execute, casts the subsystem state to CStateSensor, calls
 * MeasureIncline through the inherited context and returns true at once.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandMeasureIncline extends CCommandSensor
{
    public CommandMeasureIncline(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.MeasureIncline(_Context);
        return true;
    }
}
