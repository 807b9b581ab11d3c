/*
 * Axis-bound command built on CCommandPosition: Execute casts the state to CStateSensor and asks
 * for the motor status of the axis stored by the base class, returning true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CommandGetMotorStatus extends CCommandPosition
{
    public CommandGetMotorStatus(StateMachineContext clientSyncObj, PositioningAxis axis)
    {
    	super(clientSyncObj, axis);
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.GetMotorStatus(_Context, getAxis());
        return true;
    }
}
