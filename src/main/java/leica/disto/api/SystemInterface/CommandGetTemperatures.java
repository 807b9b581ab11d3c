/*
 * Parameterless command whose Execute casts the subsystem state to CStateSensor, requests the
 * temperatures through the inherited context, and returns true immediately.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandGetTemperatures extends CCommandSensor
{
    public CommandGetTemperatures(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.GetTemperatures(_Context);
        return true;
    }
}
