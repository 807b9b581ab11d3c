/*
 * Parameterless command whose Execute casts the subsystem state to CStateSensor, calls
 * MeasurePolar with the inherited context and returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandMeasurePolar extends CCommandSensor
{
    public CommandMeasurePolar(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.MeasurePolar(_Context);
        return true;
    }
}
