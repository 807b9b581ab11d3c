/*
 * Parameterless command whose Execute casts the subsystem state to CStateSensor, triggers an angle
 * measurement for the inherited context and returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandMeasureAngle extends CCommandSensor
{
    public CommandMeasureAngle(StateMachineContext clientSyncObj)
    {
    	super(clientSyncObj);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.MeasureAngle(_Context);
        return true;
    }
}
