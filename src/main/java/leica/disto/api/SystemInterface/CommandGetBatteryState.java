/*
 * Parameterless command that, when executed, casts the state to CStateSensor and has it query the
 * battery state for the inherited context, then returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandGetBatteryState extends CCommandSensor
{
    public CommandGetBatteryState(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.GetBatteryState(_Context);
        return true;
    }
}
