/*
 * Moves one axis, taken from CCommandPosition, to an absolute angle of a given angle type. Execute
 * first registers this command with the context, cast to CSensorImplementation, then starts the
 * move on the CStateSensor and returns false, so the command is not completed here but remains
 * retained for later signalling.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CommandPositionAbsolute extends CCommandPosition
{
    private PositioningAngle _AngleType = PositioningAngle.values()[0];
    private double _Angle;

    public CommandPositionAbsolute(StateMachineContext clientSyncObj, PositioningAxis axis, double angle, PositioningAngle angleType)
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

        stateSensor.PositionAbsolute(_Context, getAxis(), _Angle, _AngleType);

        // completion is not signalled here
        return false;
    }
}
