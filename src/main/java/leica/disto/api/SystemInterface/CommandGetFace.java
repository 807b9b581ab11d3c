/*
 * Parameterless command whose Execute casts the state to CStateSensor, calls GetFace with the
 * inherited context and returns true at once.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandGetFace extends CCommandSensor
{
    public CommandGetFace(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.GetFace(_Context);
        return true;
    }
}
