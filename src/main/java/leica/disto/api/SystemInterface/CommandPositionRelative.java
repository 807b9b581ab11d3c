/*
 * Moves one axis, from CCommandPosition, by a relative angle of a given angle type. Execute
 * registers the command with the context cast to CSensorImplementation before starting the move on
 * the CStateSensor, then returns false, so it stays retained and its completion is signalled later
 * rather than on return.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CommandPositionRelative extends CCommandPosition
{
    private PositioningAngle _AngleType = PositioningAngle.values()[0];
    private double _Angle;

    public CommandPositionRelative(StateMachineContext clientSyncObj, PositioningAxis axis, double angle, PositioningAngle angleType)
    {
    	super(clientSyncObj, axis);
        _Angle = angle;
        _AngleType = angleType;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CSensorImplementation implementation = (CSensorImplementation)_Context;
        CStateSensor stateSensor = (CStateSensor)state;

        // keep this command so that its completion can be signalled later
        implementation.RetainClientSyncObj(this);

        stateSensor.PositionRelative(_Context, getAxis(), _Angle, _AngleType);

        return false;
    }
}
