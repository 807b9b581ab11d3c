/*
 * Commands one axis, from CCommandPosition, to accelerate with an integer velocity in a
 * PositioningDirection, both exposed through public getters. Execute passes axis, velocity and
 * direction with the inherited context to the CStateSensor and returns true; unlike the absolute
 * and relative moves, it does not retain itself on the context.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;

public class CommandPositionAccelerate extends CCommandPosition
{
    private PositioningDirection _Direction = PositioningDirection.values()[0];
    public final PositioningDirection getDirection()
    {
        return _Direction;
    }

    private int _Velocity;
    public final int getVelocity()
    {
        return _Velocity;
    }

    public CommandPositionAccelerate(StateMachineContext clientSyncObj, PositioningAxis axis, int velocity, PositioningDirection direction)
    {
    	super(clientSyncObj, axis);
        _Velocity = velocity;
        _Direction = direction;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.PositionAccelerate(_Context, getAxis(), getVelocity(), getDirection());
        return true;
    }
}
