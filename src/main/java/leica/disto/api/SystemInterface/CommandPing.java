/*
 * Parameterless command whose Execute casts the subsystem state to CStateSensor, calls Ping with
 * the inherited context and returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandPing extends CCommandSensor
{
    public CommandPing(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.Ping(_Context);
        return true;
    }
}
