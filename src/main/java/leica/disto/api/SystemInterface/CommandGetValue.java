/*
 * Carries one EDataIdentifier and, on Execute, casts the state to CStateSensor and asks it for the
 * value with that identifier, returning true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CommandGetValue extends CCommandSensor
{
    /**
     * Starts as the first enum constant, but the constructor always overwrites it with the
     * argument, which may be null.
     */
    private EDataIdentifier _Id = EDataIdentifier.values()[0];
    public final EDataIdentifier getID()
    {
        return _Id;
    }

    public CommandGetValue(StateMachineContext clientSyncObj, EDataIdentifier id)
    {
    	super(clientSyncObj);
        _Id = id;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.GetValue(_Context, getID());
        return true;
    }
}
