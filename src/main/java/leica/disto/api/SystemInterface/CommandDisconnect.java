/*
 * Command without parameters whose Execute casts the subsystem state to CStateSensor and asks it
 * to disconnect the inherited context, returning true straight away.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandDisconnect extends CCommandSensor
{
    public CommandDisconnect(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.Disconnect(_Context);
        return true;
    }
}
